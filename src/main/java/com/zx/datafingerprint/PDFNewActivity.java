package com.zx.datafingerprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.zx.base.BaseActivity;
import com.zx.datafingerprint.databinding.BookBinding;

import java.io.File;

/**
 * 演示viewer打开本地pdf文件。
 */
public class PDFNewActivity extends BaseActivity  {

    /**
     * Passed to IAppPDFView.setCopyRight before openDocument is called.
     */
    private static final String copyRight = "SxD/phFsuhBWZSmMVtSjKZmm/c/3zSMrkV2Bbj5tznTbalOoU/SoNEHp4A/HvseYNfrq0k/tYu9aiVnc45auDzHJ9ymw8oH48HggOjYvytC/M6iAKDk2CYDvnU/qVpSow1Lyf/gCcnnf/q/UnniWd073/v12IkrJrHbDJVKS5FJwgmOThQp8xrADhCx0m3Vm4qE3BpMNjVZfdPNXM5iqz53ypMrnEAwwOzZZo9SKIPMuiv2lLV+jXsHRW/NsP++8ijwdRN5DJvjNNb+F6d9C5Yoda0PzvjE3nxFlcnfI0hGbrSK5GKUFsbzlOfst4Tw8aDRHsJ6pt6j/+d/X9e8+78z9HWJBD2poF5ZEPR/HBNgbF0ZEwnpZaRCbPbCj8vJ0gg8PD2ShCG6WqnSTBLjEXOXJ3D0Wd3JUF58oECziEZwXClB3IH51FLBMPzpjEQgqCKn3C3pfVeswSdgonrMj05KAI1E/gWliOXyEb8hWtheihCdOnzQ4ubqFklltVx5PXuIBqY3XNN9b9R4rLq8fQi5ZZB592gJjxky2YJVZLMQ=";
    /**
     * Static, so onCreate resets it to null before reading the intent.
     */
    private static String mFilePath;
    private IAppPDFView mPdfView;
    /**
     * Set from the path suffix: true only for names ending in ".ofd".
     */
    private boolean isOFD = false;
    private  String fileName;
    private BookBinding binding;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BookBinding.inflate(LayoutInflater.from(PDFNewActivity.this));
        setContentView(binding.getRoot());
        mContext = this;
        Intent intent = getIntent();
        Uri intentUri = intent.getData();
        mFilePath = null;
        if ("file".equals(intentUri.getScheme())) {
            mFilePath = intentUri.getPath();
            if (!TextUtils.isEmpty(mFilePath))
                fileName = new File(mFilePath).getName();
        }
        if (TextUtils.isEmpty(mFilePath)) {
            Toast.makeText(this, R.string.error_file, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Always true here, because empty paths already returned above.
        if (!mFilePath.equals("")) {
            if (mFilePath.endsWith(".ofd")) {
                isOFD = true;
            } else {
                isOFD = false;
            }
        }
        // initView runs before mPdfView exists; the save listener reads mPdfView only when tapped,
        // after onCreate has assigned it.
        initView();
        //new一个pdf对象
        mPdfView = new IAppPDFView(this);
        //设置打开pdf文件用户名
        String username = "admin";
        mPdfView.setUserName(username);
        // 设置授权码
        mPdfView.setCopyRight(copyRight);
        //打开文件
        int result = mPdfView.openDocument(mFilePath);
        // Result 2 shows the password dialog, 0 draws and 3 reports damage; any other value leaves
        // the frame empty and shows no message.
        if (result == 2)
            //判断是否为加密文档
            handlePassword();
        if (result == 0) {
            //判断为正常
            drawView();
        } else if (result == 3) {
            //文件已损坏
            showDocumentDamaged();
        }

    }

    private void initView() {
        binding.tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        binding.tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves into the root of external storage under the source file's name; if that
                // name is empty, it uses 校验结果 followed by the current millisecond time and .pdf.
                String destinationPath = Environment.getExternalStorageDirectory() + "/";
                if (TextUtils.isEmpty(fileName)) {
                    destinationPath += "校验结果" + String.valueOf(System.currentTimeMillis()) + ".pdf";
                } else {
                    destinationPath += fileName;
                }
                File file = new File(destinationPath);
                // An existing file at the target is removed first so saveAsDocument writes a new
                // copy; a return of 0 counts as success.
                if (file.exists())
                    file.delete();
                if (0 == mPdfView.saveAsDocument(destinationPath))
                    Toast.makeText(PDFNewActivity.this, "文件保存路径：" + destinationPath, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(PDFNewActivity.this, "文件下载失败，请检查App存储权限", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 加密文档密码处理
     */
    public void handlePassword() {
        // A new field is built on every call, so a retry after a wrong password starts empty.
        final EditText passwordText = new EditText(this);
        passwordText.setInputType(0x00000080);
        TransformationMethod myPasswordTransformationMethod = new PasswordTransformationMethod();
        passwordText.setTransformationMethod(myPasswordTransformationMethod);

        AlertDialog.Builder dlgBdr = new AlertDialog.Builder(this,
                android.app.AlertDialog.THEME_HOLO_LIGHT);
        dlgBdr.setTitle(R.string.enter_password);
        dlgBdr.setView(passwordText);
        AlertDialog dlg = dlgBdr.create();
        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The typed code is checked against the same mFilePath; any result other
                        // than 0 goes to showOpenDocumentFailed, whose OK button calls back into
                        // this prompt.
                        String code = passwordText.getText().toString();
                        //键入密码验证
                        if (0 == mPdfView.openAuthenticateDocument(
                                mFilePath, code)) {
                            // 绘图操作
                            drawView();
                        } else {
                            showOpenDocumentFailed();
                        }
                    }

                });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling closes the viewer, because the document stays unopened.
                        finish();
                    }

                });
        dlg.show();
    }

    private void drawView() {
        // Reached only after an open returns 0, and each open path calls it at most once, so the
        // view is attached a single time.
        binding.bookFrame.addView(mPdfView);
    }

    /**
     * 文档已损坏展示
     */
    public void showDocumentDamaged() {
        TextView textView = new TextView(mContext);
        textView.setText(getString(R.string.error_file));
        textView.setTextColor(Color.BLACK);
        textView.setHeight(100);
        textView.setGravity(Gravity.CENTER);

        AlertDialog.Builder dlgBdr = new AlertDialog.Builder(mContext,
                android.app.AlertDialog.THEME_HOLO_LIGHT);
        dlgBdr.setView(textView);
        dlgBdr.setTitle("错误");
        dlgBdr.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK is the only button on this dialog, and it ends the activity.
                        mPdfView = null;
                        finish();
                    }
                });
        dlgBdr.show();
    }

    /**
     * 文档打开失败展示
     */
    public void showOpenDocumentFailed() {
        TextView textView = new TextView(mContext);
        textView.setText(R.string.password_error);
        textView.setTextColor(Color.BLACK);
        textView.setHeight(100);
        textView.setGravity(Gravity.CENTER);
        AlertDialog.Builder dlgBdr = new AlertDialog.Builder(mContext,
                android.app.AlertDialog.THEME_HOLO_LIGHT);
        dlgBdr.setView(textView);
        dlgBdr.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK reopens the password prompt, which closes the retry loop with
                        // handlePassword.
                        handlePassword();
                    }
                })

                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPdfView = null;
                                finish();
                            }
                        });
        dlgBdr.show();

    }

}
