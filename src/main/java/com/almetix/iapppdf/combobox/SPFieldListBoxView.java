/*
 * Shows the choices of a combo-box or list-box form field as an overlay over an SPView. initView
 * converts the field rectangle from page user space to view coordinates and loads the choices into
 * an SPComboBoxAdapter. It places a ListView below the field for a combo box, or exactly over it
 * for a list box. Tapping an item writes that choice into the field and refreshes the current page
 * in both the document and the view, and a list box then calls the close listener. A down touch
 * outside the field rectangle also calls that listener, which the caller sets through
 * setCloseListBoxListener.
 */
package com.almetix.iapppdf.combobox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFieldInfo;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;

public class SPFieldListBoxView extends ViewGroup {
    private static final String TAG = "SPListBoxView";
    private Context context;
    private SPDocument document;
    private SPField field;
    private SPRect rect;
    private SPView view;

    private RelativeLayout container;
    private ListView listView;
    private SPComboBoxAdapter adapter;
    /**
     * Starts as an empty array so the adapter still has a valid zero-length list when the field
     * has no choices.
     */
    private String[] items = new String[0];
    /**
     * Stays -1 until initView sets it from findIndex.
     */
    private int selectedIndex = -1;
    /**
     * The field value at the moment the box opened; it is only written to the log.
     */
    private String lastValue;
    private SPFieldInfo fieldInfo;
    /**
     * The field rectangle in unscrolled view coordinates, used for placing the list and for the
     * outside-touch test.
     */
    private RectF fieldRect;

    private ListBoxCloseListener closeListener;

    public SPFieldListBoxView(final Context context,
                              SPView view,
                              SPDocument document,
                              SPField field) {
        super(context);
        this.context = context;
        this.view = view;
        this.document = document;
        this.field = field;
        this.lastValue = this.field.getValue();
        this.rect = this.field.getRect();
        initView();
    }

    /**
     * Linear scan that returns the index of the last item equal to value, or 0 when nothing
     * matches; for items {"A","B","A"} and "A" it returns 2.
     */
    private int findIndex(String value) {
        int id = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].compareTo(value) == 0) {
                id = i;
            }
        }
        return id;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // The upper-left corner (llx, ury) and the lower-right corner (urx, lly) become the
        // left/top and right/bottom of fieldRect once they are converted to view space.
        float[] corner = new float[2];
        corner[0] = rect.llx;
        corner[1] = rect.ury;
        float[] corner1 = new float[2];
        corner1[0] = rect.urx;
        corner1[1] = rect.lly;
        // coordinateUserToView writes the converted point back into the same array.
        view.coordinateUserToView(field.getPageIndex(), corner);
        view.coordinateUserToView(field.getPageIndex(), corner1);
        fieldRect = new RectF(corner[0], corner[1], corner1[0], corner1[1]);
        Log.d(TAG, "====mFieldViewRect:(" + fieldRect.left + ", " + fieldRect.top
                + ", " + fieldRect.right + ", " + fieldRect.bottom + ")");
        // setData keeps items unchanged when the field has no choices, so the list stays empty.
        setData(field.getComboxContent());
        // The adapter gets this same array, so the item indexes in the click handler match the
        // rows.
        adapter = new SPComboBoxAdapter(context, items);
        selectedIndex = findIndex(field.getValue());
        fieldInfo = field.getFieldInfo();
        Log.d(TAG, "====ListBox fontSize:" + fieldInfo.mFontsize);
        adapter.setFontSize(fieldInfo.mFontsize);
        adapter.setSelectId(selectedIndex);
        container = new RelativeLayout(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        listView = new ListView(context);
        int width = 0;
        int height = 0;
        // A combo box keeps the field's width and lets the list grow to its content height. A list
        // box takes the field's exact size. Any other type leaves both at 0.
        if (field.getType() == SPFields.FieldType.COMBOX.ordinal()) {
            width = (int) fieldRect.width();
            height = LayoutParams.WRAP_CONTENT;
        } else if (field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
            width = (int) fieldRect.width();
            height = (int) fieldRect.height();
        }
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
        if (field.getType() == SPFields.FieldType.COMBOX.ordinal()) {
            // The scroll offset is subtracted because fieldRect includes it. For example, a field
            // at left 300 with scrollX 100 gets a left margin of 200. A combo box starts at the
            // field's bottom edge and a list box at its top.
            params1.setMargins((int) fieldRect.left - view.getScrollX(), (int) fieldRect.bottom - view.getScrollY(), 0, 0);
        } else if (field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
            params1.setMargins((int) fieldRect.left - view.getScrollX(), (int) fieldRect.top - view.getScrollY(), 0, 0);
        }
        listView.setLayoutParams(params1);
        listView.setCacheColorHint(Color.BLACK);
        listView.setFadingEdgeLength(0);
        listView.setPadding(
                SPLayoutUtil.dip2px(context, 2),
                0,
                SPLayoutUtil.dip2px(context, 2),
                0);
        listView.setBackgroundDrawable(SPLayoutUtil.getListBoxBG(context));
        container.addView(listView);
        addView(container);
        // Single choice mode makes the ListView track one checked row.
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With a null document the field is not written, but the adapter is still notified
                // and a list box still closes.
                if (document != null) {
                    Log.d(TAG, "====mLastFieldValue: " + lastValue);
                    Log.d(TAG, "====select data: " + items[position]);
                    field.setValue(items[position]);
                    // The document page is redrawn first and then the view refreshes the same
                    // current page, so the new value shows up.
                    document.refreshPage(SPFieldListBoxView.this.view.getCurrentPage(), false);
                    SPFieldListBoxView.this.view.refresh(SPFieldListBoxView.this.view.getCurrentPage());
                }
                adapter.notifyDataSetChanged();
                // A combo box stays open after a pick, while a list box closes at once.
                if (field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
                    if (closeListener != null) {
                        closeListener.closeListBox();
                    }
                }
            }
        });
    }

    /**
     * A null or empty array leaves the current items in place.
     */
    private void setData(String[] items) {
        if (items != null && items.length > 0) {
            this.items = items;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child fills the whole view. The ListView is then positioned inside the container
        // through its margins.
        int childCounts = this.getChildCount();
        for (int i = 0; i < childCounts; i++) {
            View childView = this.getChildAt(i);
            childView.setVisibility(View.VISIBLE);
            childView.layout(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with the parent's own specs, matching the full-size layout in
        // onLayout.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            childView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // x and y are relative to this view. The scroll offset is added to match fieldRect, so a
        // touch at (50, 60) with scroll (0, 400) is tested at (50, 460).
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A touch outside the field rectangle (in the scrolled page) closes the box;
                // returning true consumes every touch so nothing reaches the page beneath.
                if (!fieldRect.contains(x + view.getScrollX(), y + view.getScrollY())) {
                    if (closeListener != null) {
                        closeListener.closeListBox();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return true;
    }

    /**
     * Without a listener, neither an outside touch nor a list-box pick closes anything.
     */
    public void setCloseListBoxListener(ListBoxCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Called after a list-box pick or after a down touch outside the field.
     */
    public interface ListBoxCloseListener {
        void closeListBox();
    }
}
