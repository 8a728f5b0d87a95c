/*
 * Shows a horizontal strip of page thumbnails in a popup dropped below a parent view.
 * showPopWindow builds the list through initPopWindowView, sizes the popup to the list's measured
 * height and keeps it until dismiss clears it. Each item binds a page bitmap and its one-based
 * number and marks the entry whose adapter position equals currentPage. Taps go to the listener
 * registered through setOnPagePopItemClickListener, so that listener must be set before a tap to
 * receive it.
 */
package com.almetix.dingzheng;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PagesPop {
	private static final String TAG = PagesPop.class.getSimpleName();
	private Context context;
	private View parent;
	private PopupWindow mPopWindow;
	
	private int pagesViewWidth;
	private CommonAdapter<PDFPagesInfo> mAdapter;
	private ArrayList<PDFPagesInfo> pages;
	private RecyclerView mRecyclerView;
	/**
	 * Adapter position of the highlighted page. It is compared with list positions, not with page
	 * indices, and a negative value skips the initial scroll.
	 */
	private int currentPage;
	
	private OnPagePopItemClickListener onPagePopItemClickListener;
	

	public PagesPop(Context context, View parent, ArrayList<PDFPagesInfo> pages,int currentPage,int pagesViewWidth) {
		this.context = context;
		this.parent = parent;
		this.pages = pages;
		this.currentPage = currentPage;
		this.pagesViewWidth = pagesViewWidth;
	}


	
	
	/**
	 * Inflates the popup layout and wires the horizontal list and its adapter. It runs afresh on
	 * every showPopWindow, so each show gets a new view and adapter over the same pages list.
	 */
	private View initPopWindowView() {
		LinearLayout menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pages_pop, null);
		mRecyclerView = (RecyclerView) menuView.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		mRecyclerView.setLayoutManager(layoutManager);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


		List<String> datas = new ArrayList<>();
		for(int i= 0;i<20;i++){
		    datas.add(i+"");
        }
        mAdapter = new CommonAdapter<PDFPagesInfo>(context,R.layout.pages_item, pages) {
            @Override
            public void convert(DocViewHolder holder, final PDFPagesInfo pdfPagesInfo,final int position) {
                holder.setImageBitmap(R.id.pages_image,pdfPagesInfo.getBitmap());
                // Page indices are zero-based, so index 0 is shown as "1".
                holder.setText(R.id.pages_no,String.valueOf(pdfPagesInfo.getPageIndex() + 1));
				if(currentPage == position){
					((ImageView) holder.getView(R.id.pages_image)).setSelected(true);
					((TextView) holder.getView(R.id.pages_no)).setTextColor(context.getResources().getColor(R.color.pages_border));
				}else {
					((ImageView) holder.getView(R.id.pages_image)).setSelected(false);
					((TextView) holder.getView(R.id.pages_no)).setTextColor(Color.BLACK);
				}
				holder.setOnClickListener(R.id.pages_image, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(onPagePopItemClickListener != null){
						    Rect rect = new Rect();
						    mRecyclerView.getGlobalVisibleRect(rect);
						    // The value passed on is the list's visible width in pixels: a rect
						    // from 0 to 1080 gives 1080, not a page count.
						    int x = rect.right - rect.left;
							onPagePopItemClickListener.onPopItemClicked(position,x);
						}
					}
				});
            }

        };

        mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		if(currentPage>=0) {
			mRecyclerView.scrollToPosition(currentPage);
			// Places the current page's item pagesViewWidth/2 pixels from the start edge; for a
			// width of 800 that is 400 px in.
			layoutManager.scrollToPositionWithOffset(currentPage, pagesViewWidth/2);
		}
		return menuView;
	}
	
	public void dismiss() {
		if (mPopWindow != null) {
			mPopWindow.dismiss();
			mPopWindow = null;
		}
	}
	
	public PopupWindow getPopWindow() {
		return mPopWindow;
	}
	
	public boolean isShowing() {
		if (mPopWindow != null) {
			return mPopWindow.isShowing();
		}
		return false;
	}

	public void setOnPagePopItemClickListener(OnPagePopItemClickListener o){
	    onPagePopItemClickListener = o;
    }
	public void showPopWindow() {
		View menuView = initPopWindowView();
		// Measuring with unspecified specs gives the layout's natural height. That height becomes
		// the popup height, while the width fills the parent.
		menuView.measure(0, 0);
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		mPopWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, menuView.getMeasuredHeight());
		// A transparent background, together with outside-touchable and focusable, lets a touch
		// outside the popup close it.
		mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setFocusable(true);
		mPopWindow.showAsDropDown(parent, 0, 0);
	}

	public interface OnPagePopItemClickListener{
	    /**
	     * The second argument receives the thumbnail list's visible width, whatever its name
	     * suggests.
	     */
	    void onPopItemClicked(int position,int pagesViewWidth);
    }
}
