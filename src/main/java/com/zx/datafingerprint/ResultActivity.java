/*
 * Shows a verification result passed in the intent: the msg extra as text and, when a fileName
 * extra names an existing image file, that image as well. An empty or missing msg shows a fixed
 * failure text and skips the image entirely.
 */
package com.zx.datafingerprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zx.base.BaseActivity;

import java.io.File;

public class ResultActivity extends BaseActivity {
    TextView  tv_result;
    ImageView im_result;
    /**
     * Filled once by initData on each onCreate and given to the TextView as its CharSequence.
     */
    StringBuffer decryptResult = new StringBuffer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        initView();
        initData();
    }

    private void initData() {
        String msg = getIntent().getStringExtra("msg");
        if (TextUtils.isEmpty(msg)) {
            decryptResult.append("验证失败！");
            tv_result.setText(decryptResult);
            return;
        } else {
            Log.e("ResultActivity","msg:" + msg);
            decryptResult.append(msg);
            tv_result.setText(decryptResult);
            if (getIntent().hasExtra("fileName")) {
                String fileName = getIntent().getStringExtra("fileName");
                if (!TextUtils.isEmpty(fileName)) {
                    // The image view keeps its layout visibility unless the file exists and
                    // decodes to a non-null bitmap.
                    if(new File(fileName).exists() ) {
                        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                        if (bitmap != null) {
                            im_result.setImageBitmap(bitmap);
                            im_result.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

        }

    }

    private void initView() {
        tv_result = (TextView) findViewById(R.id.result);
        im_result = (ImageView) findViewById(R.id.result_image);
        TextView tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Maps the pass flag to a fixed label: true gives 验证通过, false gives 验证失败.
     */
    private String getPageResult(boolean isPass) {

        String  pageNum = "验证失败";

        if (isPass) {
            pageNum = "验证通过";
        }

        return pageNum ;

    }

}
