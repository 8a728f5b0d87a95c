/*
 * Opens the document named by the launching intent's file URI in an IAppPDFView, and adds the view
 * to the layout's container only when opening succeeds.
 */
package com.almetix.iapppdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.zx.base.R;

public class DocumentActivity extends Activity {

	private FrameLayout container;
	private String documentPath;
	private IAppPDFView pdfView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903045);
		container = (FrameLayout) findViewById(R.id.accessibility_custom_action_23);
		Uri data = getIntent().getData();

		// Only a "file" scheme sets documentPath; any other scheme leaves it null when it reaches
		// openDocument.
		if (data.getScheme().equals("file")) {
			documentPath = data.getPath();
		}
		
		pdfView = new IAppPDFView(this);
		pdfView.setUserName("admin");
		
		pdfView.setCopyRight(getCopyRight());
		pdfView.setReadMode(1);
		int rtn = pdfView.openDocument(documentPath);
		if (rtn == 0) {
			container.addView(pdfView);
			pdfView.setSupportEbenT7Mode(true);
			pdfView.setVectorSign(true);
			pdfView.setOnPageLoadFinishListener(new OnPageLoadFinishListener() {

				@Override
				public void onPageLoadFinish() {
				}
			});
		}

	}
	private String getCopyRight() {
		String key = "";
		return key;
	}
}
