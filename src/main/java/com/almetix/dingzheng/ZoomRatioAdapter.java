/*
 * Feeds six zoom ratio string resources into an AdapterView and highlights the one that matches
 * the page ratio given at construction. The ratio is turned into a string resource ID once.
 * getView then compares each item's ID with it to pick the text color.
 */
package com.almetix.dingzheng;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ZoomRatioAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private int curRatioValue;
    /**
     * Items are string resource IDs, not numbers; getItem returns the ID and getView sets it as
     * the row text.
     */
    private int[] ratioValue = new int[] { R.string.ratio_100,  R.string.ratio_125,  R.string.ratio_150, R.string.ratio_175,
    		R.string.ratio_200, R.string.ratio_300};

    public ZoomRatioAdapter(Context context, float pageRatio) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.curRatioValue = getCurRatioValue(pageRatio);
    }
    
    /**
     * Matches the float's decimal text exactly: 1.5f prints as "1.5" and selects ratio_150, and 2f
     * prints as "2.0". Any value not listed, such as 1.3f, falls back to ratio_100.
     */
    private int getCurRatioValue(float pageRatio){
    	int curValue = R.string.ratio_100;
    	String valueStr = String.valueOf(pageRatio);
    	if(valueStr.equals("1.0")){
    		curValue = R.string.ratio_100;
    	}else if(valueStr.equals("1.25")){
    		curValue = R.string.ratio_125;
    	}else if(valueStr.equals("1.5")){
    		curValue = R.string.ratio_150;
    	}else if(valueStr.equals("1.75")){
    		curValue = R.string.ratio_175;
    	}else if(valueStr.equals("2.0")){
    		curValue = R.string.ratio_200;
    	}else if(valueStr.equals("3.0")){
    		curValue = R.string.ratio_300;
    	}
    	
    	return curValue;
    }

    @Override
    public int getCount() {
        return ratioValue.length;
    }

    @Override
    public Object getItem(int position) {
        return ratioValue[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row and the holder stored in its tag, and inflates and tags a new row
        // only when none is passed in.
        ViewHolder holder = null;

        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.zoom_ratio_item,
                    parent, false);
            holder.name = (TextView) view.findViewById(R.id.zoom_ratio);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(ratioValue[position]);
        // Only the row whose ID equals the constructor's choice gets the highlight. Every other
        // row is reset, which matters because recycled rows keep their old color.
        if(ratioValue[position] == curRatioValue){
        	holder.name.setTextColor(context.getResources().getColor(R.color.font_blue));
        }else{
        	holder.name.setTextColor(context.getResources().getColor(R.color.tv_defalut));
        }

        return view;

    }

    public class ViewHolder {
        public TextView name;
    }

}
