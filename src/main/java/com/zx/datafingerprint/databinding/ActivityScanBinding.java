/*
 * Gives typed access to the views of the scan screen layout. Both inflate methods build the tree
 * from R.layout.activity_scan and hand its root to bind. bind can also be called directly on a
 * root inflated elsewhere. It finds the back button, capture view, capture container, camera
 * preview and button row by id. Every path ends in the same lookups, so a layout lacking any of
 * the five ids fails at once instead of when a field is first used.
 */
package com.zx.datafingerprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.hn.df.decode.scaning.view.CaptureView;
import com.zx.datafingerprint.R;

public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final CaptureView cvCapture;

  @NonNull
  public final RelativeLayout layoutCapture;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final RelativeLayout rlBtn;

  private ActivityScanBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull CaptureView cvCapture, @NonNull RelativeLayout layoutCapture,
      @NonNull PreviewView previewView, @NonNull RelativeLayout rlBtn) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.cvCapture = cvCapture;
    this.layoutCapture = layoutCapture;
    this.previewView = previewView;
    this.rlBtn = rlBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards keeps root as the layout's
    // own top view, while a non-null parent still supplies its layout params. If attachToParent is
    // true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.cv_capture;
      CaptureView cvCapture = rootView.findViewById(id);
      if (cvCapture == null) {
        break missingId;
      }

      id = R.id.layout_capture;
      RelativeLayout layoutCapture = rootView.findViewById(id);
      if (layoutCapture == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.rl_btn;
      RelativeLayout rlBtn = rootView.findViewById(id);
      if (rlBtn == null) {
        break missingId;
      }

      // The cast requires rootView to be this layout's ConstraintLayout root; any other root type
      // throws ClassCastException.
      return new ActivityScanBinding((ConstraintLayout) rootView, btnBack, cvCapture, layoutCapture,
          previewView, rlBtn);
    }
    // Example: if only rl_btn is absent, the first four lookups succeed and id still holds
    // R.id.rl_btn. Its full resource name then ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
