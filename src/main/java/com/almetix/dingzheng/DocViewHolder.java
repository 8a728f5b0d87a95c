/*
 * Wraps one inflated RecyclerView item for CommonAdapter and caches child views by id, so repeated
 * binds skip findViewById. The get factory inflates a layout and builds the holder. The setters
 * look up a child through getView, apply one property and return the holder itself, so calls can
 * be chained, for example holder.setText(a, s).setImageResource(b, r).
 */
package com.almetix.dingzheng;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class DocViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> mViews;
    private View mConvertView;
    private Context mContext;

    public DocViewHolder(Context context, View itemView, ViewGroup parent) {
        super(itemView);
        mContext = context;
        mConvertView = itemView;
        mViews = new SparseArray<>();
    }

    /**
     * Inflating with the parent but attachToRoot false applies the parent's layout params while
     * leaving attachment to RecyclerView, which itself adds item views.
     */
    public static DocViewHolder get(Context context, ViewGroup parent,
                                    int layoutId) {
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent,
                false);
        return new DocViewHolder(context, itemView, parent);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        // The first lookup for an id searches the item view and stores the result. Later lookups
        // hit the SparseArray, except that an id not found stores null and is searched again on
        // every call.
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is unchecked, so requesting the wrong view type fails with a ClassCastException
        // at the caller's assignment, not here.
        return (T) view;
    }

    public DocViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public DocViewHolder setChecked(int viewId, boolean checked) {
        CheckBox checkBox = getView(viewId);
        checkBox.setChecked(checked);
        return this;
    }

    /**
     * visible takes one of View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public DocViewHolder setCheckedVisible(int viewId, int visible) {
        CheckBox checkBox = getView(viewId);
        checkBox.setVisibility(visible);
        return this;
    }

    public DocViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public DocViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bm);
        return this;
    }

    /**
     * A later call for the same id replaces the earlier listener, which suits rebinding recycled
     * rows.
     */
    public DocViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
        return this;
    }

}
