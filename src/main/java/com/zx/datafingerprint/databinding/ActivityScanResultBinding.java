/*
 * Gives typed access to the views of the scan result layout. The inflate methods build the tree
 * from R.layout.activity_scan_result and pass its root to bind. bind finds the result text, the
 * title bar and four text views by id and keeps them in final fields. A root inflated elsewhere
 * can go straight to bind, and the instance holds only the references found there.
 */
package com.zx.datafingerprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zx.datafingerprint.R;

public final class ActivityScanResultBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView result;

  @NonNull
  public final RelativeLayout titleLayout;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvOpen;

  @NonNull
  public final TextView tvReference;

  @NonNull
  public final TextView tvShowInfo;

  private ActivityScanResultBinding(@NonNull RelativeLayout rootView, @NonNull TextView result,
      @NonNull RelativeLayout titleLayout, @NonNull TextView tvBack, @NonNull TextView tvOpen,
      @NonNull TextView tvReference, @NonNull TextView tvShowInfo) {
    this.rootView = rootView;
    this.result = result;
    this.titleLayout = titleLayout;
    this.tvBack = tvBack;
    this.tvOpen = tvOpen;
    this.tvReference = tvReference;
    this.tvShowInfo = tvShowInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If parent is null and attachToParent is true, addView throws NullPointerException. Otherwise
    // the root comes back unattached unless attachToParent asks for it.
    View root = inflater.inflate(R.layout.activity_scan_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanResultBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.result;
      // Lookups run in a fixed order, starting with result, so when several ids are absent the
      // exception names the earliest one in this sequence.
      TextView result = rootView.findViewById(id);
      if (result == null) {
        break missingId;
      }

      id = R.id.title_layout;
      RelativeLayout titleLayout = rootView.findViewById(id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = rootView.findViewById(id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_open;
      TextView tvOpen = rootView.findViewById(id);
      if (tvOpen == null) {
        break missingId;
      }

      id = R.id.tv_reference;
      TextView tvReference = rootView.findViewById(id);
      if (tvReference == null) {
        break missingId;
      }

      id = R.id.tv_show_info;
      TextView tvShowInfo = rootView.findViewById(id);
      if (tvShowInfo == null) {
        break missingId;
      }

      return new ActivityScanResultBinding((RelativeLayout) rootView, result, titleLayout, tvBack,
          tvOpen, tvReference, tvShowInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
