/*
 * Asks the user to confirm an update choice in a BaseDialog and passes agreement on through an
 * ItemSelectListen. Construction inflates the binding and builds the dialog, leaving show() as the
 * only call a caller needs. Agree closes the dialog and then calls itemSelect(0). Disagree only
 * closes it, so the listener never hears of a refusal.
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
import com.zx.datafingerprint.databinding.DialogUpdateSelectBinding;

public class UpdateSelectDialog {
    private Context context;
    private BaseDialog dialog;
    private DialogUpdateSelectBinding binding;
    private ItemSelectListen itemSelectListen;


    public UpdateSelectDialog(Context context, ItemSelectListen itemSelectListen) {
        this.context = context;
        this.itemSelectListen = itemSelectListen;
        binding = DialogUpdateSelectBinding.inflate(LayoutInflater.from(context));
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
            // The dialog spans the display width in pixels, with its height wrapped to the
            // content. When there is no window, the size is left as it is.
            window.setLayout(metrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        binding.tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(0);
            }
        });
        binding.tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through the class's own dismiss(), which closes the same dialog that
                // the agree handler closes directly.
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
