/*
 * Holds typed references to the views of the activity_main layout, so callers can use them without
 * their own id lookups. An instance comes either from inflate, which builds R.layout.activity_main
 * and passes the result to bind, or from calling bind on a root that is already inflated. bind
 * finds seven child views by id in a fixed order and throws on the first one that is absent, so
 * every field of a returned instance is non-null.
 */
package com.test.airpodspowertool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.test.airpodspowertool.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button checkPermission;

  @NonNull
  public final CheckBox ckbx;

  @NonNull
  public final TextView permissionBackground;

  @NonNull
  public final TextView permissionBattery;

  @NonNull
  public final LinearLayout permissionLayout;

  @NonNull
  public final TextView permissionLocation;

  @NonNull
  public final Button startBtn;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after all seven
   * lookups have succeeded.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button checkPermission,
      @NonNull CheckBox ckbx, @NonNull TextView permissionBackground,
      @NonNull TextView permissionBattery, @NonNull LinearLayout permissionLayout,
      @NonNull TextView permissionLocation, @NonNull Button startBtn) {
    this.rootView = rootView;
    this.checkPermission = checkPermission;
    this.ckbx = ckbx;
    this.permissionBackground = permissionBackground;
    this.permissionBattery = permissionBattery;
    this.permissionLayout = permissionLayout;
    this.permissionLocation = permissionLocation;
    this.startBtn = startBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is nothing to attach to, so attachToParent must be false here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that inflate returns the layout's own root rather than
    // the parent. The parent still supplies layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any failed lookup leaves this block early and reaches the error path. The end of the block
    // is never reached normally, because its last step returns.
    missingId: {
      id = R.id.checkPermission;
      Button checkPermission = rootView.findViewById(id);
      if (checkPermission == null) {
        break missingId;
      }

      id = R.id.ckbx;
      CheckBox ckbx = rootView.findViewById(id);
      if (ckbx == null) {
        break missingId;
      }

      id = R.id.permissionBackground;
      TextView permissionBackground = rootView.findViewById(id);
      if (permissionBackground == null) {
        break missingId;
      }

      id = R.id.permissionBattery;
      TextView permissionBattery = rootView.findViewById(id);
      if (permissionBattery == null) {
        break missingId;
      }

      id = R.id.permissionLayout;
      LinearLayout permissionLayout = rootView.findViewById(id);
      if (permissionLayout == null) {
        break missingId;
      }

      id = R.id.permissionLocation;
      TextView permissionLocation = rootView.findViewById(id);
      if (permissionLocation == null) {
        break missingId;
      }

      id = R.id.startBtn;
      Button startBtn = rootView.findViewById(id);
      if (startBtn == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other view type makes this cast throw
      // ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, checkPermission, ckbx,
          permissionBackground, permissionBattery, permissionLayout, permissionLocation, startBtn);
    }
    // id still holds the id of the first view that was not found. For example, if ckbx is absent,
    // id equals R.id.ckbx and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
