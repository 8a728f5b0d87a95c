/*
 * Gives typed access to the privacy dialog layout: a tip text, agree and disagree texts, a text
 * view with id webView, and a WebView with id webView2. The inflate methods build the tree from
 * R.layout.dialog_privacy and pass its root to bind. bind finds all five views by id and stores
 * them, throwing on the first one absent.
 */
package com.zx.datafingerprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zx.datafingerprint.R;

public final class DialogPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView privacyTip;

  @NonNull
  public final TextView tvAgree;

  @NonNull
  public final TextView tvDisagree;

  @NonNull
  public final TextView webView;

  @NonNull
  public final WebView webView2;

  private DialogPrivacyBinding(@NonNull LinearLayout rootView, @NonNull TextView privacyTip,
      @NonNull TextView tvAgree, @NonNull TextView tvDisagree, @NonNull TextView webView,
      @NonNull WebView webView2) {
    this.rootView = rootView;
    this.privacyTip = privacyTip;
    this.tvAgree = tvAgree;
    this.tvDisagree = tvDisagree;
    this.webView = webView;
    this.webView2 = webView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    // The root comes back with no parent and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.privacy_tip;
      TextView privacyTip = rootView.findViewById(id);
      if (privacyTip == null) {
        break missingId;
      }

      id = R.id.tv_agree;
      TextView tvAgree = rootView.findViewById(id);
      if (tvAgree == null) {
        break missingId;
      }

      id = R.id.tv_disagree;
      TextView tvDisagree = rootView.findViewById(id);
      if (tvDisagree == null) {
        break missingId;
      }

      id = R.id.webView;
      TextView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webView2;
      // This id is checked last, so a layout missing both webView and webView2 reports webView. A
      // view with this id that is not a WebView throws ClassCastException at the assignment.
      WebView webView2 = rootView.findViewById(id);
      if (webView2 == null) {
        break missingId;
      }

      // The cast succeeds only for a LinearLayout root.
      return new DialogPrivacyBinding((LinearLayout) rootView, privacyTip, tvAgree, tvDisagree,
          webView, webView2);
    }
    // getResourceName gives the full package:type/entry name, which becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
