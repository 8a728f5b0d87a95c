/*
 * Gives typed access to the dialog_select_mode layout and its three text views, with ids
 * tv_select_local, tv_select_photo and tv_select_scan. Both inflate methods read
 * R.layout.dialog_select_mode and defer to bind. bind looks the three views up by id and builds
 * the instance only if all are found.
 */
package com.zx.datafingerprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.zx.datafingerprint.R;

public final class DialogSelectModeBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, typed as ConstraintLayout to match the cast in
   * bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvSelectLocal;

  @NonNull
  public final TextView tvSelectPhoto;

  @NonNull
  public final TextView tvSelectScan;

  private DialogSelectModeBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvSelectLocal, @NonNull TextView tvSelectPhoto,
      @NonNull TextView tvSelectScan) {
    this.rootView = rootView;
    this.tvSelectLocal = tvSelectLocal;
    this.tvSelectPhoto = tvSelectPhoto;
    this.tvSelectScan = tvSelectScan;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If a parent is given and attachToParent is false, the root gets the parent's layout params
    // but stays detached. If attachToParent is true, the root is added as the parent's last child.
    View root = inflater.inflate(R.layout.dialog_select_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectModeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order decides which id the exception reports when more than one is absent:
      // tv_select_local is checked first and tv_select_scan last.
      id = R.id.tv_select_local;
      TextView tvSelectLocal = rootView.findViewById(id);
      if (tvSelectLocal == null) {
        break missingId;
      }

      id = R.id.tv_select_photo;
      TextView tvSelectPhoto = rootView.findViewById(id);
      if (tvSelectPhoto == null) {
        break missingId;
      }

      id = R.id.tv_select_scan;
      TextView tvSelectScan = rootView.findViewById(id);
      if (tvSelectScan == null) {
        break missingId;
      }

      return new DialogSelectModeBinding((ConstraintLayout) rootView, tvSelectLocal, tvSelectPhoto,
          tvSelectScan);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
