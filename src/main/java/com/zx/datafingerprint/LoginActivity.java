/*
 * Login screen that gates entry to the app list. On first launch it asks for privacy consent and
 * pre-fills the last username. On submit it requires the terms checkbox and both fields to be
 * non-empty, then sends the credentials through Retrofit. A successful reply stores the returned
 * token, the username and the login time in shared preferences and replaces this screen with
 * AppListActivity. The privacy flag, username, token and login time are the state it shares with
 * the rest of the app through SharedPreferenceUtils.
 */
package com.zx.datafingerprint;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zx.base.BaseActivity;
import com.zx.base.views.ItemSelectListen;
import com.zx.datafingerprint.dialogs.PrivacyDialog;
import com.zx.datafingerprint.entities.LoginRespone;
import com.zx.datafingerprint.net.RetrofitManager;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    private CheckBox cbPrivacy;
    private EditText etUsername;
    private EditText etPassword;
    /**
     * Session lifetime in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, compared in isRelogin
     * against the elapsed time since the stored loginTime.
     */
    private long RELOGIN_TIME = 24 * 60 * 60 * 1000;//默认1天

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView must run before initData, because initView assigns etUsername, which initData
        // writes the saved username into.
        initView();
        initData();
        // The privacy flag is stored only when the dialog reports a non-zero position, so the
        // dialog reappears on every launch until consent is given.
        if (!SharedPreferenceUtils.getValue("privacy", false)) {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        new PrivacyDialog(this, new ItemSelectListen() {
            @Override
            public void itemSelect(int position) {
                // Position 0 closes the login screen without storing consent; any other position
                // records consent so later launches skip the dialog.
                if (position == 0) {
                    finish();
                } else {
                    SharedPreferenceUtils.putValue("privacy", true);
                }
            }
        }).show();
    }

    //登录超过1天，或缺少APP_ID、APP_SECRET时需要重新登录
    private boolean isRelogin() {
        // A missing loginTime reads as 0, so now - 0 exceeds one day and a fresh install must log
        // in; within one day the session still counts as expired when either stored app credential
        // is empty.
        long now = System.currentTimeMillis();
        long loginTime = SharedPreferenceUtils.getValue("loginTime", 0L);
        if (now - loginTime > RELOGIN_TIME) {
            return true;
        } else {
            if (TextUtils.isEmpty(SharedPreferenceUtils.getValue("APP_ID", "")) || TextUtils.isEmpty(SharedPreferenceUtils.getValue("APP_SECRET", ""))) {
                return true;
            }
        }
        return false;
    }

    private void initData() {
        etUsername.setText(SharedPreferenceUtils.getValue("username", ""));
    }

    private void initView() {
        cbPrivacy = findViewById(R.id.cb_privacy);
        TextView tvTip = findViewById(R.id.tv_privacy_tip);
        // The span offsets below index into this resource text, so rewording the string means
        // adjusting them as well.
        SpannableString spannableString = new SpannableString(getString(R.string.privacy));
        ClickableSpan clickableSpanA = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(LoginActivity.this, 1);
            }
        };
        ClickableSpan clickableSpanB = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(LoginActivity.this, 0);
            }
        };
        // Characters 7 to 12 (end index 13 is exclusive) open the text page (type 1), and
        // characters 14 to 19 open the web page (type 0).
        spannableString.setSpan(clickableSpanA, 7, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpanB, 14, 20, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvTip.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
        tvTip.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AboutActivity.class);
                intent.putExtra("isShowDelete", false);
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login proceeds only with the terms box ticked; the empty-field check happens
                // afterwards in doLogin.
                if (cbPrivacy.isChecked()) {
                    doLogin();
                } else {
                    showToast("请同意服务条款");
                }
            }
        });
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        //显示软件版本号
        ((TextView) findViewById(R.id.tv_version)).setText("V" + getVersionName(this));
    }

    /**
     * 获取当前版本号
     */
    public static String getVersionName(Context context) {
        // Falls back to an empty string when the package lookup fails, so the version label then
        // reads just "V".
        String versionName = "";
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("update", e.getMessage());
        }
        return versionName;
    }

    private void doLogin() {
        String username = etUsername.getEditableText().toString();
        String password = etPassword.getEditableText().toString();
        // If either field is empty, the method stops here with a toast and makes no network call.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入用户名或密码", Toast.LENGTH_SHORT).show();
        } else {
            login(username, password);
        }
    }

    //1.获取token
    private void login(final String userName, final String password) {
        // Both callbacks close this dialog first, so every outcome of the request dismisses it.
        showProcessDialog(this, "提示", "正在登录，请稍后。。。");
        retrofit2.Call<LoginRespone> loginService = RetrofitManager.getRetrofit().create(ApiService.class).login(
                userName, password);
        loginService.enqueue(new Callback<LoginRespone>() {
            @Override
            public void onResponse(retrofit2.Call<LoginRespone> call, Response<LoginRespone> response) {//请求成功回调
                closeProgressDialog();
                // Success needs two checks: HTTP status 200, then a body code of 200 with non-null
                // data; a null body just closes the dialog with no message.
                if (response.code() == 200) {
                    LoginRespone respone = response.body();
                    if (respone != null) {
                        if (respone.code == 200 && respone.data != null) {
                            // The body's data is kept as the token, and the loginTime written
                            // below is where isRelogin's one-day window starts.
                            SharedPreferenceUtils.putValue("token", respone.data);
                            SharedPreferenceUtils.putValue("username", userName);
                            SharedPreferenceUtils.putValue("password", "");
                            SharedPreferenceUtils.putValue("loginTime", System.currentTimeMillis());
                            startActivity(new Intent(LoginActivity.this, AppListActivity.class));
                            // Finishing removes the login screen from the back stack, so pressing
                            // back in AppListActivity does not return here.
                            finish();
                        } else {
                            showToast(respone.message);
                        }
                    }
                } else {
                    // A non-200 HTTP status shows the response's status message instead of the
                    // body's message.
                    showToast(response.message());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<LoginRespone> call, Throwable t) {
                closeProgressDialog();
                // Network or conversion failures surface only as the exception message in a toast.
                showToast(t.getMessage());
            }
        });
    }
}
