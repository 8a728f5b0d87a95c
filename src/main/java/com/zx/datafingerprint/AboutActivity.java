/*
 * Shows the app version and a back button. When the caller sets the isShowDelete extra, it also
 * shows a delete-account entry. Confirming that entry in DeleteAccountDialog blanks the stored
 * token, username and password, then starts over at LoginActivity.
 */
package com.zx.datafingerprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zx.base.BaseActivity;
import com.zx.base.views.ItemSelectListen;
import com.zx.datafingerprint.dialogs.DeleteAccountDialog;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_version)).setText("V" + LoginActivity.getVersionName(this));
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View tvDelete = findViewById(R.id.tv_delete);
        // The entry is hidden by default and shown only when the extra is true, as AppListActivity
        // sets it.
        tvDelete.setVisibility(getIntent().getBooleanExtra("isShowDelete", false) ? View.VISIBLE : View.GONE);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any position the dialog reports leads to the same sign-out steps.
                new DeleteAccountDialog(AboutActivity.this, new ItemSelectListen() {
                    @Override
                    public void itemSelect(int position) {
                        //注销：清除本机保存的账号信息，回到登录页
                        SharedPreferenceUtils.putValue("token", "");
                        SharedPreferenceUtils.putValue("username", "");
                        SharedPreferenceUtils.putValue("password", "");
                        Intent intent = new Intent(AboutActivity.this, LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                        // Back on the login screen cannot return to the signed-in pages.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }).show();
            }
        });
    }
}
