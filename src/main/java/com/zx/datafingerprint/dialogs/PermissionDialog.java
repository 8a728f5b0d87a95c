/*
 * Shows a permission prompt in a BaseDialog and tells an ItemSelectListen when the user agrees.
 * The binding is inflated and the dialog built in the constructor, and then show() displays it.
 * Only the agree button gets a listener here, and it calls itemSelect(0) after closing the dialog.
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
import com.zx.datafingerprint.databinding.DialogPermissionBinding;

public class PermissionDialog {
    private Context context;
    private BaseDialog dialog;
    private DialogPermissionBinding binding;
    private ItemSelectListen itemSelectListen;

    public PermissionDialog(Context context, ItemSelectListen itemSelectListen) {
        this.context = context;
        this.itemSelectListen = itemSelectListen;
        binding = DialogPermissionBinding.inflate(LayoutInflater.from(context));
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
            // The dialog spans the full screen width and takes the height of its content. If
            // getWindow() returns null, the default size stays.
            window.setLayout(metrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        binding.tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(0);
            }
        });
    }

    public void show() {
        // The null check makes show() and dismiss() do nothing if the dialog was never built.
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
