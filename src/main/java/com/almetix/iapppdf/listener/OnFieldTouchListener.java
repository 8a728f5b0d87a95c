package com.almetix.iapppdf.listener;

import android.graphics.PointF;

import com.almetix.iapppdf.Field;

/**
 * Field被点击事件监听
 */
public interface OnFieldTouchListener {
    /**
     * 单指点击含有 Field 的 View 后，会触发此方法，各个事件的触发条件如下：
     * String field：长按点击可触发，并自动调用软键盘，点击确定后返回 field string，选项字段返回所点击位置的字符串，如：第2行第4列触发返回 24
     * Date field：一次点击即可触发，返回固定格式的 String ,如：2012/12/12
     * CheckBox field：一次点击即可触发，返回 "选中"或"取消"
     * Option field：一次点击即可触发，返回所点击位置的字符串，如：第2行第4列触发返回 24
     * 生僻字 field：长按点击可触发，并自动调用生僻字输入界面，返回生僻字内部编码
     * @param field 如果是没有 Field 或者 Field 为SignerField时，不会被回调。
     * @param inViewPoint 被点击的点在view中的坐标，坐标系为Android系统坐标系
     */
    void onFieldTouch(Field field, PointF inViewPoint);
}
