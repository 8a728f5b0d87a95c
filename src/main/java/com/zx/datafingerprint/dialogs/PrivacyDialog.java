/*
 * Presents the privacy terms in a BaseDialog sized to most of the screen, with two tappable links
 * and accept and decline buttons that report through an ItemSelectListen. The constructor inflates
 * the binding, wires the buttons, then fills in the content, so everything is ready before show().
 * Decline sends itemSelect(0) and accept sends itemSelect(1), each after the dialog is closed.
 */
package com.zx.datafingerprint.dialogs;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.zx.base.views.BaseDialog;
import com.zx.base.views.ItemSelectListen;
import com.zx.datafingerprint.PrivacyActivity;
import com.zx.datafingerprint.R;
import com.zx.datafingerprint.databinding.DialogPrivacyBinding;

public class PrivacyDialog {
    private Context context;
    private BaseDialog dialog;
    private DialogPrivacyBinding binding;
    private ItemSelectListen itemSelectListen;

    private PrivacyDialog() {

    }

    public PrivacyDialog(Context context, ItemSelectListen itemSelectListen) {
        this.context = context;
        this.itemSelectListen = itemSelectListen;
        binding = DialogPrivacyBinding.inflate(LayoutInflater.from(context));
        initDialog();
        initData();
    }

    private void initData() {
        // Despite its name, this view takes plain text and a movement method, so the long
        // privacy_content text can scroll inside it.
        binding.webView.setMovementMethod(ScrollingMovementMethod.getInstance());
        binding.webView.setText(R.string.privacy_content);
        SpannableString spannableString = new SpannableString(context.getString(R.string.privacy_once));
        // Links characters 2 to 7 of privacy_once, because the end index 8 is exclusive; tapping
        // them opens PrivacyActivity with 1. The span at 9 to 14 opens it with 0. These offsets
        // must match the string resource in every locale. Otherwise the links land on the wrong
        // words, and setSpan throws if the string is shorter than 15 characters.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.e("zxg", "用户协议Click");
                PrivacyActivity.start(context, 1);
            }
        }, 2, 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.e("zxg", "隐私政策Click");
                PrivacyActivity.start(context, 0);
            }
        }, 9, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        binding.privacyTip.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans would still be drawn but would never
        // receive taps.
        binding.privacyTip.setMovementMethod(LinkMovementMethod.getInstance());
        binding.webView2.loadUrl("http://www.vendor.example/assets/html/promise.htm");
    }

    private void initDialog() {
        dialog = new BaseDialog(context);
        dialog.contentView(binding.getRoot());
        dialog.canceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        if (window != null) {
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Height is four fifths of the display height. Multiplying before dividing keeps
            // integer precision: for example 2000 * 4 / 5 = 1600, whereas 4 / 5 alone would be 0.
            window.setLayout(metrics.widthPixels, metrics.heightPixels * 4 / 5);
        }

        binding.tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(0);
            }
        });
        binding.tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(1);
            }
        });
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
