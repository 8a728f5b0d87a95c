/*
 * Opens one document from the launching intent. The content is a bare FrameLayout that gets an
 * IAppPDFView only when the open succeeds; any failure shows a toast and finishes.
 */
package com.almetix.iapppdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

/**
 * 阅读界面: 在 IAppPDFView 里打开 ACTION_VIEW 意图带来的 file:// 文档 (PDF 或 OFD), 并记入最近打开
 */
public class SPReaderViewActivity extends Activity {
	private IAppPDFView pdfView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);
		Uri document = getIntent().getData();
		// Only file-scheme URIs pass, because the viewer opens documents by path; missing data or
		// any other scheme ends here.
		if (document == null || !"file".equals(document.getScheme())) {
			Toast.makeText(this, "无法打开: " + document, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		pdfView = new IAppPDFView(this);
		pdfView.setUserName("admin");
		// 没有授权码时文档只读
		pdfView.setCopyRight("");
		int result = pdfView.openDocument(document.getPath());
		// 0 means the document opened, and only then is the URI recorded as recent and the view
		// shown. Result 2 gets its own message.
		if (result == 0) {
			new SPViewerPreferences(this).addRecent(document);
			container.addView(pdfView);
		} else {
			Toast.makeText(this, (result == 2 ? "文档已加密: " : "文档无法打开: ") + document.getPath(),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
