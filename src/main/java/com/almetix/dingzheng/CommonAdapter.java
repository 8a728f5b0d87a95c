/*
 * A generic RecyclerView adapter base in which subclasses implement convert to fill a
 * DocViewHolder for each item in mDatas. The four-argument constructor adds a footer row after the
 * data, inflated from its own layout and never passed to convert. The last position always reports
 * view type 1, and that type selects the footer layout only when a footer was configured.
 */
package com.almetix.dingzheng;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class CommonAdapter<T> extends
        RecyclerView.Adapter<DocViewHolder> {
    protected LayoutInflater mInflater;
    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;
    protected boolean hasFootView = false;
    protected int mFootViewId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mDatas = datas;
    }

    public CommonAdapter(Context context, int layoutId, int footViewId, List<T> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mDatas = datas;
        mFootViewId = footViewId;
        hasFootView = true;
    }

    @Override
    public DocViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Without a footer, type 1 still falls through to the normal item layout, so the last data
        // row renders normally.
        if (hasFootView && viewType == 1) {
            return DocViewHolder.get(mContext, parent, mFootViewId);
        }
        return DocViewHolder.get(mContext, parent, mLayoutId);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items and a footer, getItemCount is 4, so position 3 is type 1 and positions 0 to
        // 2 keep the default type.
        if (position == getItemCount() - 1)
            return 1;
        else
            return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(DocViewHolder holder, int position) {
        // The footer row is skipped because mDatas has no entry at its index; with 3 items,
        // mDatas.get(3) would throw.
        if (hasFootView && getItemViewType(position) == 1) {

        } else {
            convert(holder, mDatas.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        if (hasFootView) {
            // A null list yields 0 rows, so no footer is shown either.
            return mDatas != null ? mDatas.size() + 1 : 0;
        } else {
            return mDatas != null ? mDatas.size() : 0;
        }
    }

    public abstract void convert(DocViewHolder holder, T t, int position);

}
