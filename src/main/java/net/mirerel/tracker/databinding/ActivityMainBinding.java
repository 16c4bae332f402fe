/*
 * Binds the activity_main layout to typed fields. inflate builds the view tree from the layout and
 * hands its root to bind. bind looks up each required child by id, binds the nested login panel
 * through PanelLoginBinding, and passes everything to the private constructor. Once built, every
 * field holds a non-null view. A layout missing any of these views fails in bind instead of giving
 * a partial binding.
 */
package net.mirerel.tracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import net.mirerel.tracker.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root passed to bind and returned by getRoot. bind casts it to LinearLayout, so the
   * layout's root must be one or the cast throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip chipAdminDashboard;

  @NonNull
  public final Chip chipAlerts;

  @NonNull
  public final Chip chipDashboard;

  @NonNull
  public final Chip chipMap;

  @NonNull
  public final FrameLayout contentContainer;

  /**
   * Holds a binding for the included login panel rather than a plain view, so its inner views are
   * reached as loginPanel.signInButton and so on. loginPanel.getRoot() is the view found under the
   * loginPanel id.
   */
  @NonNull
  public final PanelLoginBinding loginPanel;

  @NonNull
  public final ChipGroup navChips;

  @NonNull
  public final LinearLayout webPanel;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull Chip chipAdminDashboard, @NonNull Chip chipAlerts, @NonNull Chip chipDashboard,
      @NonNull Chip chipMap, @NonNull FrameLayout contentContainer,
      @NonNull PanelLoginBinding loginPanel, @NonNull ChipGroup navChips,
      @NonNull LinearLayout webPanel, @NonNull WebView webView) {
    this.rootView = rootView;
    this.chipAdminDashboard = chipAdminDashboard;
    this.chipAlerts = chipAlerts;
    this.chipDashboard = chipDashboard;
    this.chipMap = chipMap;
    this.contentContainer = contentContainer;
    this.loginPanel = loginPanel;
    this.navChips = navChips;
    this.webPanel = webPanel;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater's return value as the inflated root. With true it would
    // return the parent, and bind would search the wrong view. The parent still supplies layout
    // params. When attachToParent is true, parent must be non-null, because addView is called on
    // it directly.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup assigns id before searching, so after a break id still names the view that was
    // not found. Views are checked in the order below, and the first missing one is the one
    // reported.
    missingId: {
      id = R.id.chipAdminDashboard;
      Chip chipAdminDashboard = ViewBindings.findChildViewById(rootView, id);
      if (chipAdminDashboard == null) {
        break missingId;
      }

      id = R.id.chipAlerts;
      Chip chipAlerts = ViewBindings.findChildViewById(rootView, id);
      if (chipAlerts == null) {
        break missingId;
      }

      id = R.id.chipDashboard;
      Chip chipDashboard = ViewBindings.findChildViewById(rootView, id);
      if (chipDashboard == null) {
        break missingId;
      }

      id = R.id.chipMap;
      Chip chipMap = ViewBindings.findChildViewById(rootView, id);
      if (chipMap == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.loginPanel;
      View loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }
      // The panel is bound as soon as its view is found. A view missing inside the panel therefore
      // throws from PanelLoginBinding.bind with that inner id, before navChips, webPanel and
      // webView are checked.
      PanelLoginBinding binding_loginPanel = PanelLoginBinding.bind(loginPanel);

      id = R.id.navChips;
      ChipGroup navChips = ViewBindings.findChildViewById(rootView, id);
      if (navChips == null) {
        break missingId;
      }

      id = R.id.webPanel;
      LinearLayout webPanel = ViewBindings.findChildViewById(rootView, id);
      if (webPanel == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, chipAdminDashboard, chipAlerts,
          chipDashboard, chipMap, contentContainer, binding_loginPanel, navChips, webPanel,
          webView);
    }
    // getResourceName gives the full package:type/entry form. For example, if webView is absent it
    // gives net.mirerel.tracker:id/webView, which the exception message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
