/*
 * Puts a search toolbar on screen: a SearchView on the left and previous/next image buttons on the
 * right, all inside one horizontal LinearLayout that is this ViewGroup's single child. A submitted
 * query goes to the shared SPView, whose returned list decides whether the step buttons are
 * enabled and what the toast reports. The buttons then ask the same SPView to step between hits.
 * initViews must run before the container is added, and onMeasure/onLayout stretch that container
 * over the whole view.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.ArrayList;

/**
 * 查询视图，继承自ViewGroup
 */
public class SPSearchTextView extends ViewGroup implements View.OnClickListener {

	private Context context;
	/**
	 * Viewer that runs every search and every step between hits; this view keeps no current-hit
	 * index of its own.
	 */
	private SPView spView;
	private SPDocument document;

	private LinearLayout container;

	private SearchView searchView;
	private ImageButton previousButton;
	/**
	 * Filled by SPLayoutUtil.generateViewId and compared in onClick, so each button must keep the
	 * id it is given in initViews.
	 */
	private int previousButtonId;
	private ImageButton nextButton;
	private int nextButtonId;

	/**
	 * Replaced as a whole by each submitted query, and set to null when spView.searchText returns
	 * null.
	 */
	private ArrayList<RectF> searchResults = new ArrayList<RectF>();

	/**
	 * initViews creates container, so it has to run before addView; the container ends up as the
	 * only child.
	 */
	public SPSearchTextView(Context context, SPView spView, SPDocument document) {
		super(context);

		this.context = context;
		this.spView = spView;
		this.document = document;

		initViews();

		this.addView(container);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		container = new LinearLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout searchTextLayout = new RelativeLayout(context);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				SPLayoutUtil.dip2px(context, 46));
		// Both children are MATCH_PARENT wide with weights 1 and 5, so LinearLayout shares out a
		// negative excess: for a 600 px row, each child starts at 600 and the 600 px overflow is
		// taken back 1/6 and 5/6. The search field ends at 500 px and the buttons at 100 px.
		params1.weight = 1;
		searchTextLayout.setLayoutParams(params1);
		searchTextLayout.setBackgroundDrawable(SPLayoutUtil.getBitmapDrawable(
				context, "top_switcher_background"));

		searchView = new SearchView(context);
		searchView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Expands the SearchView at once, so the text field shows without a tap on the search
		// icon.
		searchView.onActionViewExpanded();
		searchView.setOnQueryTextListener(new SearchQueryListener());
		searchView.setQueryHint("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04aa\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

		LinearLayout switcherLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, SPLayoutUtil.dip2px(context, 46));
		params.weight = 5;
		switcherLayout.setLayoutParams(params);
		switcherLayout.setOrientation(LinearLayout.HORIZONTAL);
		switcherLayout.setBackgroundDrawable(SPLayoutUtil.getBitmapDrawable(
				context, "top_switcher_background"));

		previousButton = new ImageButton(context);
		previousButtonId = SPLayoutUtil.generateViewId();
		LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		prevParams.weight = 1;
		prevParams.gravity = Gravity.CENTER_VERTICAL;
		previousButton.setLayoutParams(prevParams);
		previousButton.setId(previousButtonId);
		previousButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		previousButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context,
				"previous"));
		previousButton.setOnClickListener(this);
		// Both step buttons stay disabled until a submitted query returns a non-null list.
		previousButton.setEnabled(false);

		nextButton = new ImageButton(context);
		nextButtonId = SPLayoutUtil.generateViewId();
		LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextParams.weight = 1;
		nextParams.gravity = Gravity.CENTER_VERTICAL;
		nextButton.setLayoutParams(nextParams);
		nextButton.setId(nextButtonId);
		nextButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		nextButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context,
				"next"));
		nextButton.setOnClickListener(this);
		nextButton.setEnabled(false);

		searchTextLayout.addView(searchView);

		switcherLayout.addView(previousButton);
		switcherLayout.addView(nextButton);

		container.addView(searchTextLayout);
		container.addView(switcherLayout);
	}

	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {
		// Only the two generated ids are handled; any other view reaching this listener is
		// ignored.
		if (v.getId() == previousButtonId) {
			spView.searchTextPrevious(false);
		} else if (v.getId() == nextButtonId) {
			spView.searchTextNext(false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child is made visible and given the full width and height of this view; the layout
		// bounds passed in are not used.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.layout(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is measured with the parent's own specs, and this view then takes the spec
		// sizes, so the container matches this view exactly.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Inflates the layout resource named "sp_popupwindow", looked up by name through SPResource.
	 * It shows that layout as a focusable popup, full width and 150 px high, just below the
	 * clicked view.
	 */
	class PopupWindowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View popupWindowView = inflater.inflate(
					SPResource.getIdByName(context, "layout",
							"sp_popupwindow"), null, false);
			// 创建一个PopupWindow对象
			final PopupWindow popupWindow = new PopupWindow(popupWindowView,
					LayoutParams.MATCH_PARENT, 150, true);
			// 设置PopupWindow获得焦点
			popupWindow.setFocusable(true);
			// 设置PopupWindow可响应触摸
			popupWindow.setTouchable(true);

			popupWindow.showAsDropDown(v);

			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					popupWindow.dismiss();
				}
			});

			// Returning false leaves touches on the popup content unconsumed, so they pass on to
			// the content's normal handling.
			popupWindowView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	/**
	 * 查询文字事件
	 */
	class SearchQueryListener implements SearchView.OnQueryTextListener {

		/**
		 * Returning false lets SearchView do its default handling while the user types; searching
		 * only happens on submit.
		 */
		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}

		/**
		 * Runs the search, sets the step buttons from the result, then hides the keyboard whatever
		 * the outcome, so the PDF is visible again.
		 */
		@Override
		public boolean onQueryTextSubmit(String query) {
			// 判断查询内容是否为空
			if (query != null) {
				// Each search replaces the earlier result list; the second argument is the highlight
				// colour, and 0 keeps the viewer's own colour.
				searchResults = spView.searchText(query, 0);
				// 判断查询结果集，给与相应的界面提示
				if (searchResults == null) {
					Toast.makeText(context, "\u03b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT)
							.show();
					// A null result turns off both buttons, so stepping cannot run against a
					// previous query's hits.
					previousButton.setEnabled(false);
					nextButton.setEnabled(false);
				} else {
					Toast.makeText(context,
							"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + searchResults.size() + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
							Toast.LENGTH_SHORT).show();
					// Any non-null list enables both buttons; its size is the number shown in the
					// toast just above.
					previousButton.setEnabled(true);
					nextButton.setEnabled(true);
				}
			}

			// 关闭软键盘，查找之后隐藏软键盘显示PDF内容
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is closed using the SearchView's window token, so the token has to come
			// from a view that is attached.
			if (imm != null) {
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			}
			// 清除SearchView的焦点
			searchView.clearFocus();

			// Returning true marks the submit as handled, so SearchView takes no default action of
			// its own.
			return true;
		}
	}
}
