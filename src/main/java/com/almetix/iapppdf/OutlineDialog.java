/*
 * Shows the outline entries in a full-screen list under a custom title bar that has a close button
 * and a heading. Tapping an entry closes the dialog and asks the viewer to jump to it. OFD
 * custom-tag entries use custom-tag navigation, and every other entry uses outline navigation.
 */
package com.almetix.iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.zx.datafingerprint.R;

import java.util.List;

/**
 * 弹出目录对话框
 *
 */
public class OutlineDialog extends Dialog implements AdapterView.OnItemClickListener {
	/**
	 * Entries handed unchanged to OutlineAdapter when the dialog is created.
	 */
	final List<OutlineLink> outlines;
	final Context context;
	final IAppPDFView pdfView;

	public OutlineDialog(Context context, IAppPDFView pdfView, List<OutlineLink> outlines) {
		super(context);
		this.context = context;
		this.pdfView = pdfView;
		this.outlines = outlines;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Window features must be requested before setContentView, because Android rejects feature
		// requests once content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		ListView view = new ListView(getContext());
		view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		setContentView(view);

		// 设置自定义titlebar
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 2130903052);

		// The custom title layout supplies both views looked up here; the button under
		// adjust_width only dismisses the dialog.
		Button adjustWidthCancel = (Button) this.findViewById(R.id.adjust_width);
		adjustWidthCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OutlineDialog.this.dismiss();
			}
		});

		TextView adjustHeightTextview = (TextView) this.findViewById(R.id.adjust_height);
		adjustHeightTextview.setText("标题");// 设置headview的标题

		view.setAdapter(new OutlineAdapter(context, pdfView, outlines));
		view.setOnItemClickListener(this);
	}

	/**
	 * Dismisses first, then takes the tapped entry from the adapter, which must return OutlineLink
	 * items, and routes it by its object type.
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
		dismiss();
		Adapter adapter = adapterview.getAdapter();
		OutlineLink link = (OutlineLink) adapter.getItem(i);
		if (link.getObjectType() == OutlineLink.ObjectType.OFDCUSTOMTAG) {
			pdfView.gotoCustomtagItem(link);
		} else {
			pdfView.gotoOutlineItem(link);
		}
	}

}
