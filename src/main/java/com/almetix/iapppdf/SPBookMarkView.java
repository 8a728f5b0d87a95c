/*
 * Shows a document's outline as a collapsible tree list and moves the viewer to the bookmark the
 * user taps. The constructor flattens the bookmark tree into datas through enumbookmark. Each
 * entry gets a numeric id and its parent's id. An SPSimpleTreeAdapter is then built over that
 * list, and tree clicks are wired to gotoDestination followed by the OnFinishedListener. onMeasure
 * and onLayout give every child the view's full size.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.bookmarkview.SPFileBean;
import com.almetix.iapppdf.bookmarkview.SPNode;
import com.almetix.iapppdf.bookmarkview.SPSimpleTreeAdapter;
import com.almetix.iapppdf.bookmarkview.SPTreeListViewAdapter;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.ArrayList;
import java.util.List;

public class SPBookMarkView extends ViewGroup {
    private Context context;
    private SPDocument document;
    private SPView view;
    private SPBookmark bookmark;
    private ListView listView;
    private SPTreeListViewAdapter<SPFileBean> adapter;
    /**
     * Last id handed out; it is never reset, so ids stay unique across the whole tree, starting at
     * 1.
     */
    private int n = 0;
    private OnFinishedListener finishedListener;
    /**
     * Flat list in depth-first pre-order; top-level entries have parent id 0.
     */
    private List<SPFileBean> datas = new ArrayList<SPFileBean>();
    private RelativeLayout main;

    public interface OnFinishedListener {
        /**
         * Receives the inner white layout, not this view, after a bookmark with a destination was
         * followed.
         */
        void OnFinished(View v);
    }

    public SPBookMarkView(Context context, SPDocument document, SPView view) {
        super(context);
        this.context = context;
        this.document = document;
        this.view = view;
        bookmark = document.getBookmarks();
        LayoutInflater inflater = LayoutInflater.from(context);
        main = new RelativeLayout(this.context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);
        main.setBackgroundColor(Color.WHITE);

        listView = new ListView(this.context);
        LayoutParams params2 = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(params2);
        listView.setDivider(new ColorDrawable(Color.parseColor("#aaaaaa")));
        listView.setDividerHeight(SPLayoutUtil.dip2px(this.context, 1));
        main.addView(listView);

        addView(main);

        // Must run before the adapter is built, since the adapter is created over datas.
        enumbookmark(bookmark, 0);

        try {
            adapter = new SPSimpleTreeAdapter<SPFileBean>(listView, this.context,
                    this.datas, 0, this.view);
        } catch (Exception e) {

            e.printStackTrace();
        }
        listView.setAdapter(adapter);
        adapter.setOnTreeNodeClickListener(new SPTreeListViewAdapter.OnTreeNodeClickListener() {
            @Override
            public void onClick(SPNode node, int position) {
                SPBookmark bookmark = node.getBookmark();
                Toast.makeText(SPBookMarkView.this.context, bookmark.getTitle(), Toast.LENGTH_SHORT).show();
                SPDestination dest = bookmark.getDest();
                // A bookmark without a destination only shows its title as a toast, and the
                // listener is not called.
                if (dest != null) {
                    view.gotoDestination(dest);
                    if (finishedListener != null) {
                        finishedListener.OnFinished(main);
                    }
                }


            }
        });


    }

    /**
     * Pre-order walk: each node is numbered, then its children are walked with that number as
     * parent, then its next sibling with the same parent. Example: A with child B and sibling C
     * gives A(1,0), B(2,1), C(3,0). Siblings are also reached by recursion, so stack depth grows
     * with both the depth of the tree and the length of a sibling chain.
     */
    public void enumbookmark(SPBookmark bookmark, int pid) {
        if (bookmark == null) {
            return;
        }
        ++this.n;

        SPBookmark child = bookmark.getChild();

        datas.add(new SPFileBean(this.n, pid, bookmark.getTitle(), bookmark));

        if (child != null) {
            enumbookmark(child, this.n);
        }

        enumbookmark(bookmark.getNext(), pid);
    }


    /**
     * Every child is forced visible and stretched to the full bounds of this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            childView.setVisibility(View.VISIBLE);
            childView.layout(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Children get the parent's measure specs unchanged, matching the full-size layout in
     * onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            childView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * May be set after construction, because the click handler checks for null only when a click
     * happens.
     */
    public void setOnFinishedListener(OnFinishedListener listener) {
        this.finishedListener = listener;

    }

}
