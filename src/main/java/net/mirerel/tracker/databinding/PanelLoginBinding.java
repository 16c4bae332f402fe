/*
 * Binds the panel_login layout: a sign-in form with username and password fields, their input
 * layouts, error and subtitle texts, sign-in, biometric and use-password buttons, and a biometric
 * checkbox. It is used on its own through inflate, and also from ActivityMainBinding.bind, which
 * hands it the view found under the loginPanel id. bind looks up all ten views and wraps them in
 * one binding with final fields, or throws on the first one missing.
 */
package net.mirerel.tracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.mirerel.tracker.R;

public final class PanelLoginBinding implements ViewBinding {
  /**
   * Root given to bind and returned by getRoot. When bound from ActivityMainBinding this is the
   * loginPanel view, so that view must be a ScrollView for the cast in bind to succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton biometricButton;

  @NonNull
  public final MaterialCheckBox biometricCheckbox;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final TextView loginSubtitle;

  /**
   * The editable password text. passwordLayout is its separate TextInputLayout wrapper with its
   * own id, and both must be present for bind to succeed. The username pair works the same way.
   */
  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final MaterialButton signInButton;

  @NonNull
  public final MaterialButton usePasswordButton;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextInputLayout usernameLayout;

  private PanelLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton biometricButton,
      @NonNull MaterialCheckBox biometricCheckbox, @NonNull TextView loginError,
      @NonNull TextView loginSubtitle, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout passwordLayout, @NonNull MaterialButton signInButton,
      @NonNull MaterialButton usePasswordButton, @NonNull TextInputEditText usernameInput,
      @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.biometricButton = biometricButton;
    this.biometricCheckbox = biometricCheckbox;
    this.loginError = loginError;
    this.loginSubtitle = loginSubtitle;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.signInButton = signInButton;
    this.usePasswordButton = usePasswordButton;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the panel root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the panel root itself, which is what bind needs. Attaching is
    // done afterwards with addView, only when requested, and parent must then be non-null.
    View root = inflater.inflate(R.layout.panel_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each id is assigned before its lookup, so a break leaves id on the missing view. When
    // several views are absent, the order here decides which id is reported.
    missingId: {
      id = R.id.biometricButton;
      MaterialButton biometricButton = ViewBindings.findChildViewById(rootView, id);
      if (biometricButton == null) {
        break missingId;
      }

      id = R.id.biometricCheckbox;
      MaterialCheckBox biometricCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (biometricCheckbox == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginSubtitle;
      TextView loginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitle == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.signInButton;
      MaterialButton signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.usePasswordButton;
      MaterialButton usePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (usePasswordButton == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null, so every public field of the new
      // binding is set.
      return new PanelLoginBinding((ScrollView) rootView, biometricButton, biometricCheckbox,
          loginError, loginSubtitle, passwordInput, passwordLayout, signInButton, usePasswordButton,
          usernameInput, usernameLayout);
    }
    // Turns the numeric id into its resource name, such as net.mirerel.tracker:id/usernameLayout,
    // for the exception message. When this panel is bound from ActivityMainBinding, the same
    // exception surfaces through that class's bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
