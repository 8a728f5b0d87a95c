/*
 * Supplies the rows for a list of strings. Each row is a RelativeLayout holding one black,
 * vertically centred TextView. A ViewHolder kept in the row's tag lets recycled rows skip building
 * views. A font size given through setFontSize is applied in sp units to every row when it is
 * nonzero.
 */
package com.almetix.iapppdf.combobox;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SPComboBoxAdapter extends BaseAdapter {
    private int selectId;
    private Context context;
    private String[] items;
    /**
     * Zero means each row keeps the TextView's own default text size.
     */
    private float fontSize;

    /**
     * Stored as the row's tag so a recycled row hands back its label without a view lookup.
     */
    class ViewHolder {
        private TextView label;
    }

    public SPComboBoxAdapter(Context context, String[] items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position in the array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        RelativeLayout container;
        // A recycled view is assumed to be a row built here, since its tag is cast to ViewHolder
        // and the view is cast to RelativeLayout.
        if (convertView == null) {
            holder = new ViewHolder();
            container = new RelativeLayout(context);
            TextView labelText = new TextView(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelText.setLayoutParams(params);
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextColor(Color.BLACK);
            container.addView(labelText);
            holder.label = labelText;
            container.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            container = (RelativeLayout) convertView;
        }
        // Text and size are set on every call, so a recycled row never keeps the label of the item
        // it showed before.
        holder.label.setText(items[position]);
        if (fontSize != 0) {
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        return container;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setSelectId(int i) {
        selectId = i;
    }

}
