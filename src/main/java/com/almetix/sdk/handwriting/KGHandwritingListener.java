package com.almetix.sdk.handwriting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * 手写事件监听
 */
public interface KGHandwritingListener extends AlmetixHandwriting.OnLineListener {
    /**
     * 设置画布
     * @param canvas 画布
     */
    public void setCanvas(Canvas canvas);

    /**
     * 设置画笔
     * @param paint 画笔
     */
    public void setPaint(Paint paint);

    /**
     * 设置路径
     * @param path
     */
    public void setPath(Path path);

    /**
     * 设置PDF内容
     * @param stringBuilder
     */
    public void setPDFStr(StringBuilder stringBuilder);
}
