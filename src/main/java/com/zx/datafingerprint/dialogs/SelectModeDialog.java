/*
 * Offers a choice of source in a BaseDialog and reports the pick as an index through an
 * ItemSelectListen: local is 0, photo is 1 and scan is 2. Each option closes the dialog before
 * calling back. The scan option is hidden unless the three-argument constructor is given true.
 */
package com.zx.datafingerprint.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zx.base.views.BaseDialog;
import com.zx.base.views.ItemSelectListen;
import com.zx.datafingerprint.databinding.DialogSelectModeBinding;

public class SelectModeDialog {
    private Context context;
    private BaseDialog dialog;
    private DialogSelectModeBinding binding;
    private ItemSelectListen itemSelectListen;
    /**
     * This flag is set once in the constructor and read only while initDialog() runs, so changing
     * it later has no effect.
     */
    private boolean showScan;

    public SelectModeDialog(Context context, ItemSelectListen itemSelectListen, boolean showScan) {
        this.context = context;
        this.itemSelectListen = itemSelectListen;
        this.showScan = showScan;
        binding = DialogSelectModeBinding.inflate(LayoutInflater.from(context));
        initDialog();
    }

    public SelectModeDialog(Context context, ItemSelectListen itemSelectListen) {
        this(context, itemSelectListen, false);
    }

    private void initDialog() {
        dialog = new BaseDialog(context);
        dialog.contentView(binding.getRoot());
        // Closing the dialog in any way other than tapping an option gives the listener no
        // itemSelect call.
        dialog.canceledOnTouchOutside(true);
        binding.tvSelectLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(0);
            }
        });
        binding.tvSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(1);
            }
        });
        if (showScan) {
            binding.tvSelectScan.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the scan row from the layout so no empty gap is left. Its click
            // listener is still attached below, but the row cannot be tapped while it is gone.
            binding.tvSelectScan.setVisibility(View.GONE);
        }
        binding.tvSelectScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                itemSelectListen.itemSelect(2);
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
