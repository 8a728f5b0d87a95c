/*
 * Shows one of two legal texts, chosen by the int extra "type". Type 0 loads a web page into the
 * WebView, and type 1 shows string-resource text in a scrollable TextView. Callers launch it
 * through start, so the extra always sits under the key onCreate reads.
 */
package com.zx.datafingerprint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;

import com.zx.base.BaseActivity;
import com.zx.datafingerprint.databinding.ActivityPrivacyBinding;

public class PrivacyActivity extends BaseActivity {
    private ActivityPrivacyBinding binding;

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPrivacyBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());
        // A missing extra defaults to 0, the web page; values other than 0 or 1 leave both views
        // and the title as the layout defines them.
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 0:
                binding.webView.setVisibility(View.VISIBLE);
                binding.content.setVisibility(View.GONE);
                binding.webView.loadUrl("http://www.app-host.example/assets/html/promise.htm");
                binding.title.setText(R.string.privacy_title);
                break;
            case 1:
                binding.content.setVisibility(View.VISIBLE);
                binding.webView.setVisibility(View.GONE);
                binding.content.setText(R.string.user_content);
                binding.title.setText(R.string.user_title);
                break;
        }
        // ScrollingMovementMethod lets the plain TextView scroll long text; it is applied in both
        // cases, though only case 1 shows the view.
        binding.content.setMovementMethod(ScrollingMovementMethod.getInstance());
        binding.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
