/*
 * Holds typed references to the views of the air_pods_battery layout: a pods container plus first
 * and second groups, each made of a RelativeLayout, an image and a progress image. inflate builds
 * R.layout.air_pods_battery and hands the result to bind, or a caller can pass an inflated root to
 * bind directly. bind looks up all seven views in order and throws on the first missing one, so a
 * returned instance never holds a null field.
 */
package com.test.airpodspowertool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.test.airpodspowertool.R;

public final class AirPodsBatteryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView firstImg;

  @NonNull
  public final RelativeLayout firstLayout;

  @NonNull
  public final ImageView firstProgress;

  @NonNull
  public final LinearLayout podsLayout;

  @NonNull
  public final ImageView secondImg;

  @NonNull
  public final RelativeLayout secondLayout;

  @NonNull
  public final ImageView secondProgress;

  /**
   * Only bind calls this, and only after every lookup has returned a view.
   */
  private AirPodsBatteryBinding(@NonNull LinearLayout rootView, @NonNull ImageView firstImg,
      @NonNull RelativeLayout firstLayout, @NonNull ImageView firstProgress,
      @NonNull LinearLayout podsLayout, @NonNull ImageView secondImg,
      @NonNull RelativeLayout secondLayout, @NonNull ImageView secondProgress) {
    this.rootView = rootView;
    this.firstImg = firstImg;
    this.firstLayout = firstLayout;
    this.firstProgress = firstProgress;
    this.podsLayout = podsLayout;
    this.secondImg = secondImg;
    this.secondLayout = secondLayout;
    this.secondProgress = secondProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AirPodsBatteryBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached hierarchy, leaving the caller to add getRoot() to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AirPodsBatteryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the inflated root; the parent, if any, only shapes
    // its layout params until it is added below.
    View root = inflater.inflate(R.layout.air_pods_battery, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AirPodsBatteryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null result from any lookup jumps past the return statement to the error path.
    missingId: {
      id = R.id.firstImg;
      ImageView firstImg = rootView.findViewById(id);
      if (firstImg == null) {
        break missingId;
      }

      id = R.id.firstLayout;
      RelativeLayout firstLayout = rootView.findViewById(id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.firstProgress;
      ImageView firstProgress = rootView.findViewById(id);
      if (firstProgress == null) {
        break missingId;
      }

      id = R.id.podsLayout;
      LinearLayout podsLayout = rootView.findViewById(id);
      if (podsLayout == null) {
        break missingId;
      }

      id = R.id.secondImg;
      ImageView secondImg = rootView.findViewById(id);
      if (secondImg == null) {
        break missingId;
      }

      id = R.id.secondLayout;
      RelativeLayout secondLayout = rootView.findViewById(id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.secondProgress;
      ImageView secondProgress = rootView.findViewById(id);
      if (secondProgress == null) {
        break missingId;
      }

      // The root has to be a LinearLayout, or this cast throws ClassCastException.
      return new AirPodsBatteryBinding((LinearLayout) rootView, firstImg, firstLayout, firstProgress,
          podsLayout, secondImg, secondLayout, secondProgress);
    }
    // id is the last id assigned before the break. For example, if podsLayout is missing, the
    // message names R.id.podsLayout, and the three views found before it are discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
