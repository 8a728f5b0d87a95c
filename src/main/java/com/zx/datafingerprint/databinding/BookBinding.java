/*
 * Gives typed access to the views of the book layout: a frame container, an operation row, a title
 * bar, and back and download text views. The inflate methods build the tree from R.layout.book and
 * pass its root to bind, which looks each view up by id and stores it. bind rejects the whole
 * layout if any one view is absent, so every public field is set on a returned instance.
 */
package com.zx.datafingerprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zx.datafingerprint.R;

public final class BookBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bookFrame;

  @NonNull
  public final LinearLayout llOperate;

  @NonNull
  public final RelativeLayout tlTitle;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvDownload;

  private BookBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout bookFrame,
      @NonNull LinearLayout llOperate, @NonNull RelativeLayout tlTitle, @NonNull TextView tvBack,
      @NonNull TextView tvDownload) {
    this.rootView = rootView;
    this.bookFrame = bookFrame;
    this.llOperate = llOperate;
    this.tlTitle = tlTitle;
    this.tvBack = tvBack;
    this.tvDownload = tvDownload;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating unattached and adding by hand means bind always receives the layout's own root,
    // not the parent, whatever value attachToParent has.
    View root = inflater.inflate(R.layout.book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.book_frame;
      FrameLayout bookFrame = rootView.findViewById(id);
      if (bookFrame == null) {
        break missingId;
      }

      id = R.id.ll_operate;
      LinearLayout llOperate = rootView.findViewById(id);
      if (llOperate == null) {
        break missingId;
      }

      id = R.id.tl_title;
      RelativeLayout tlTitle = rootView.findViewById(id);
      if (tlTitle == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = rootView.findViewById(id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_download;
      TextView tvDownload = rootView.findViewById(id);
      if (tvDownload == null) {
        break missingId;
      }

      // The RelativeLayout cast holds only when rootView is the book layout's root; any other root
      // type throws ClassCastException.
      return new BookBinding((RelativeLayout) rootView, bookFrame, llOperate, tlTitle, tvBack,
          tvDownload);
    }
    // This line is reached only through a break, so id names the lookup that failed.
    // getResourceName turns it into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
