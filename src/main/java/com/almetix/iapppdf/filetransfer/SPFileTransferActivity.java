/*
 * Entry screen of the file transfer feature. It builds a vertical layout in code with an
 * explanatory text and two large buttons: the red one opens SPFileSendActivity and the blue one
 * opens SPFileReceiveActivity, each through a plain intent with no extras.
 */
package com.almetix.iapppdf.filetransfer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

public class SPFileTransferActivity extends Activity
{
    /**
     * Starts the send screen on top of this one; this activity does not finish, so back returns
     * here.
     */
    private View.OnClickListener sendButtonListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			SPFileTransferActivity self = SPFileTransferActivity.this;
			Intent intent = new Intent(self, SPFileSendActivity.class);
			self.startActivity(intent);
		}
	};
	
    /**
     * Starts the receive screen the same way, with no extras, leaving this activity underneath.
     */
    private View.OnClickListener receiveButtonListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			SPFileTransferActivity self = SPFileTransferActivity.this;
			Intent intent = new Intent(self, SPFileReceiveActivity.class);
			self.startActivity(intent);
		}
	};
    
    /**
     * Stacks four rows vertically inside equal padding. weightSum is 1 and the title, send and
     * receive rows each carry weight 0.25, so each of them gets a quarter of the height left after
     * their wrapped content.
     */
    private LinearLayout buildLayout()
    {
    	LinearLayout rootLayout = new LinearLayout(this);
    	LinearLayout titleLayout = new LinearLayout(this);
    	LinearLayout sendLayout = new LinearLayout(this);
    	LinearLayout receiveLayout = new LinearLayout(this);
    	LinearLayout toolBarLayout = new LinearLayout(this);
    	// 根布局
    	LinearLayout.LayoutParams rootParams;
    	rootParams = new LinearLayout.LayoutParams
	    	(
	    		LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.MATCH_PARENT
	    	);
    	// dip2px converts 16dp to pixels for this screen's density, and the result is used as the
    	// padding on all four sides.
    	int leftPadding = SPLayoutUtil.dip2px(this, 16);
    	rootLayout.setLayoutParams(rootParams);
    	rootLayout.setOrientation(LinearLayout.VERTICAL);
    	rootLayout.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);
    	rootLayout.setWeightSum(1);
    	titleLayout.setLayoutParams
    	(
    		new LinearLayout.LayoutParams
    		(
    			LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT,
    			0.25f
    		)
    	);
    	titleLayout.setOrientation(LinearLayout.VERTICAL);
		TextView titleTextView = new TextView(this);
    	LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams
    	(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT
    	);
    	titleTextParams.gravity = Gravity.CENTER_HORIZONTAL;
    	titleTextView.setLayoutParams(titleTextParams);
    	titleTextView.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0328\ufffd\ufffd\u05ff\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd\u05f0\ufffd\ufffdiStylePDF APP\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0328\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd\u036c\u04bbWiFi\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00a3\ufffd\ufffd\ufffd\ufffd\u053d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0377\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0361\ufffd\ufffd\ufffd\u0165\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0577\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0561\ufffd\ufffd\ufffd\u0165\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd");
    	// Sizes in sp follow the user's font scale as well as the density.
    	titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	titleLayout.addView(titleTextView);
    	LinearLayout.LayoutParams sendLayoutParams = new LinearLayout.LayoutParams
    	(
    			LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT,
    			0.25f
    	);
    	sendLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    	sendLayout.setLayoutParams(sendLayoutParams);
    	sendLayout.setOrientation(LinearLayout.VERTICAL);
    	// CENTER gravity on the row centers the button both across the row and within the extra
    	// height the row gets from its weight.
    	sendLayout.setGravity(Gravity.CENTER);
    	LinearLayout.LayoutParams receiveLayoutParams = new LinearLayout.LayoutParams
    	(
    			LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT,
    			0.25f
    	);
    	receiveLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    	receiveLayout.setLayoutParams(receiveLayoutParams);
    	receiveLayout.setOrientation(LinearLayout.VERTICAL);
    	receiveLayout.setGravity(Gravity.CENTER);
    	// 发送按钮
    	Button sendButton = new Button(this);
    	LinearLayout.LayoutParams sendButtonParams = new LinearLayout.LayoutParams
    	(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT
    	);
    	sendButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
    	sendButton.setLayoutParams(sendButtonParams);
    	// This screen passes true to the background builders, while the send screen's buttons pass
    	// false.
    	sendButton.setBackgroundDrawable(SPLayoutUtil.getRedRectBtnBackground(this, true));
    	sendButton.setText("\ufffd\ufffd\ufffd\ufffd");
    	sendButton.setTextColor(Color.WHITE);
    	sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    	sendButton.setOnClickListener(sendButtonListener);
    	// 接收按钮
    	Button receiveButton = new Button(this);
    	LinearLayout.LayoutParams receiveButtonParams = new LinearLayout.LayoutParams
    	(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT
    	);
    	receiveButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
    	receiveButton.setBackgroundDrawable(SPLayoutUtil.getBlueRectBtnBackground(this, true));
    	receiveButton.setText("\ufffd\ufffd\ufffd\ufffd");
    	receiveButton.setTextColor(Color.WHITE);
    	receiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    	receiveButton.setOnClickListener(receiveButtonListener);
    	receiveButton.setLayoutParams(receiveButtonParams);
    	sendLayout.addView(sendButton);
    	receiveLayout.addView(receiveButton);
    	rootLayout.addView(titleLayout);
    	rootLayout.addView(sendLayout);
    	rootLayout.addView(receiveLayout);
    	// toolBarLayout is added with default params, no weight and no children, so it takes none
    	// of the spare height.
    	rootLayout.addView(toolBarLayout);
    	return rootLayout;
    }
    

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is rebuilt on every creation, so the listeners are attached to fresh buttons
		// each time.
		this.setContentView(this.buildLayout());
	}
}
