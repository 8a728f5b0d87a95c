/*
 * Home screen with one app entry and an About link. The entry opens SelectModeDialog, whose choice
 * starts either the system file picker or one of two scanner activities, each waiting for a
 * result. onActivityResult turns a scanner result or a picked picture into a message and a file
 * name for ResultActivity. A picked PDF or OFD file is opened in PDFNewActivity instead and is not
 * checked.
 */
package com.zx.datafingerprint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.hn.df.decode.CameraxActivity;
import com.hn.df.decode.CaptureActivity;
import com.hn.df.decode.scaning.decode.DFDecodeTool;
import com.hn.df.decode.scaning.util.DocumentUtil;
import com.zx.base.BaseActivity;
import com.zx.base.views.ItemSelectListen;
import com.zx.datafingerprint.databinding.LayoutAppItemBinding;
import com.zx.datafingerprint.dialogs.SelectModeDialog;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import java.io.File;

/**
 * 首页：登录后的应用列表
 */
public class AppListActivity extends BaseActivity {
    /**
     * Request code for the file picker. It must differ from REQUEST_CODE_CAPTURE so
     * onActivityResult can tell the two flows apart.
     */
    private static final int REQUEST_CODE_FILE = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        LinearLayout appList = findViewById(R.id.app_list);
        // Inflating with attach set to true already adds the row to app_list, so no addView call
        // follows.
        LayoutAppItemBinding item = LayoutAppItemBinding.inflate(LayoutInflater.from(this), appList, true);
        item.appIcon.setImageResource(R.drawable.ic_app_check);
        item.appName.setText("数据指纹校验");
        item.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectModeDialog();
            }
        });
        findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppListActivity.this, AboutActivity.class);
                // Makes AboutActivity show its delete-account entry.
                intent.putExtra("isShowDelete", true);
                startActivity(intent);
            }
        });
    }

    private void showSelectModeDialog() {
        new SelectModeDialog(this, new ItemSelectListen() {
            @Override
            public void itemSelect(int position) {
                // Position 0 asks for any openable file. Position 1 opens CameraxActivity and
                // position 2 opens CaptureActivity, both given the stored lic_code. Any other
                // position does nothing.
                if (position == 0) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQUEST_CODE_FILE);
                } else if (position == 1 || position == 2) {
                    Intent intent = new Intent(AppListActivity.this, position == 1 ? CameraxActivity.class : CaptureActivity.class);
                    intent.putExtra("lic_code", SharedPreferenceUtils.getValue("lic_code", ""));
                    startActivityForResult(intent, REQUEST_CODE_CAPTURE);
                }
            }
        }, true).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no Intent, stops here before either branch.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAPTURE) {
            // The scanners answer with result/bitmap, ResultActivity reads msg/fileName
            boolean passed = data.getBooleanExtra(CaptureActivity.EXTRA_RESULT, false);
            // A failed scan sends an empty message. The EXTRA_BITMAP string is passed on as the
            // file name.
            showResult(passed ? "验证通过" : "", data.getStringExtra(CaptureActivity.EXTRA_BITMAP));
        } else if (requestCode == REQUEST_CODE_FILE) {
            // DocumentUtil turns the content Uri into a file path. When it cannot, the user gets a
            // toast and nothing opens.
            String path = DocumentUtil.getPath(this, data.getData());
            if (path == null) {
                showToast("无法打开该文件");
                return;
            }
            // Lower-casing makes the extension test ignore case, so REPORT.PDF also opens in the
            // viewer.
            String name = path.toLowerCase();
            if (name.endsWith(".pdf") || name.endsWith(".ofd")) {
                // PDFNewActivity opens file:// documents (PDF or OFD)
                startActivity(new Intent(this, PDFNewActivity.class).setData(Uri.fromFile(new File(path))));
                return;
            }
            // any other file is a picture of a page, judged here
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // The tool gets the same stored lic_code the scanners receive. A decodeBitmap result
            // above 0 counts as passed; otherwise the tool's error message is shown with the path.
            DFDecodeTool tool = new DFDecodeTool(this, SharedPreferenceUtils.getValue("lic_code", ""));
            showResult(tool.decodeBitmap(bitmap, null) > 0 ? "验证通过" : tool.getErroMessage(), path);
        }
    }

    private void showResult(String msg, String fileName) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("fileName", fileName);
        startActivity(intent);
    }
}
