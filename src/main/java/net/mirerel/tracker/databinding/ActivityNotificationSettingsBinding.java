/*
 * Binds the activity_notification_settings layout. inflate creates the views and passes the root
 * to bind, which finds two sound buttons, the sound summary text and three switches by id and
 * stores them in final fields. bind either returns a binding with all six views set or throws,
 * naming the first id it could not find.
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
import com.google.android.material.materialswitch.MaterialSwitch;

import net.mirerel.tracker.R;

public final class ActivityNotificationSettingsBinding implements ViewBinding {
  /**
   * bind casts the root to ScrollView. A layout with any other root type fails there with
   * ClassCastException, after all six views have been found.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonChooseSound;

  @NonNull
  public final MaterialButton buttonDefaultSound;

  @NonNull
  public final TextView soundSummary;

  @NonNull
  public final MaterialSwitch switchHighPriority;

  @NonNull
  public final MaterialSwitch switchNotificationsEnabled;

  @NonNull
  public final MaterialSwitch switchVibrate;

  private ActivityNotificationSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonChooseSound, @NonNull MaterialButton buttonDefaultSound,
      @NonNull TextView soundSummary, @NonNull MaterialSwitch switchHighPriority,
      @NonNull MaterialSwitch switchNotificationsEnabled, @NonNull MaterialSwitch switchVibrate) {
    this.rootView = rootView;
    this.buttonChooseSound = buttonChooseSound;
    this.buttonDefaultSound = buttonDefaultSound;
    this.soundSummary = soundSummary;
    this.switchHighPriority = switchHighPriority;
    this.switchNotificationsEnabled = switchNotificationsEnabled;
    this.switchVibrate = switchVibrate;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotificationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotificationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout root. With true the inflater would return
    // the parent instead, and bind would search the wrong view. The parent still supplies layout
    // params for the root.
    View root = inflater.inflate(R.layout.activity_notification_settings, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotificationSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before every lookup, so after a break it still names the view that was missing.
    // Checks run top to bottom and stop at the first null.
    missingId: {
      id = R.id.buttonChooseSound;
      MaterialButton buttonChooseSound = ViewBindings.findChildViewById(rootView, id);
      if (buttonChooseSound == null) {
        break missingId;
      }

      id = R.id.buttonDefaultSound;
      MaterialButton buttonDefaultSound = ViewBindings.findChildViewById(rootView, id);
      if (buttonDefaultSound == null) {
        break missingId;
      }

      id = R.id.soundSummary;
      TextView soundSummary = ViewBindings.findChildViewById(rootView, id);
      if (soundSummary == null) {
        break missingId;
      }

      id = R.id.switchHighPriority;
      MaterialSwitch switchHighPriority = ViewBindings.findChildViewById(rootView, id);
      if (switchHighPriority == null) {
        break missingId;
      }

      id = R.id.switchNotificationsEnabled;
      MaterialSwitch switchNotificationsEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchNotificationsEnabled == null) {
        break missingId;
      }

      id = R.id.switchVibrate;
      MaterialSwitch switchVibrate = ViewBindings.findChildViewById(rootView, id);
      if (switchVibrate == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null views, so no field of the new binding
      // is ever null.
      return new ActivityNotificationSettingsBinding((ScrollView) rootView, buttonChooseSound,
          buttonDefaultSound, soundSummary, switchHighPriority, switchNotificationsEnabled,
          switchVibrate);
    }
    // For a missing switchVibrate this yields net.mirerel.tracker:id/switchVibrate, and the
    // exception reads "Missing required view with ID: " followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
