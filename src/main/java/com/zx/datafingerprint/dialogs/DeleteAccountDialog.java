/*
 * Wraps a BaseDialog built from the delete-account layout binding and reports the user's choice
 * through an ItemSelectListen. The constructor inflates the binding and builds the dialog right
 * away, so callers only need to call show() afterwards. Agreeing closes the dialog and then calls
 * itemSelect(0). Disagreeing only closes it, so the listener gets no call for a refusal.
 */
package com.zx.datafingerprint.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zx.base.views.BaseDialog;
import com.zx.base.views.ItemSelectListen;
import com.zx.datafingerprint.databinding.DialogDeleteAccountBinding;

public class DeleteAccountDialog {
    private Context context;
    private BaseDialog dialog;
    private DialogDeleteAccountBinding binding;
    private ItemSelectListen itemSelectListen;

    public DeleteAccountDialog(Context context, ItemSelectListen itemSelectListen) {
        this.context = context;
        this.itemSelectListen = itemSelectListen;
        binding = DialogDeleteAccountBinding.inflate(LayoutInflater.from(context));
        initDialog();
    }

    private void initDialog() {
        dialog = new BaseDialog(context);
        dialog.contentView(binding.getRoot());
        dialog.canceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        if (window != null) {
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Stretches the window to the full display width in pixels and lets the height follow
            // the content. This step is skipped when the dialog has no window, which leaves the
            // default size.
            window.setLayout(metrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        binding.tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with this dialog already
                // closed, so it can open another dialog straight away.
                dialog.dismiss();
                itemSelectListen.itemSelect(0);
            }
        });
        binding.tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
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
