package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * Called before a long-press deletion so the listener can inspect the annotation that is about to
 * be removed.
 */
public interface OnLongPressDeleteListener {

    /**
     * 删除之前的回调，回调参数Annotation 可以安全转换为 SPStringAnnotation 和 SPLayoutAnnotation。
     * 当Annotation为SPLayoutAnnotation的子类是文本框类的Annotation的时候，使用 SPLayoutAnnotation 获取不到文本信息，需要强转 成 SPStringAnnotation
     * @param annotation  将要被删除的 Annotation 信息
     */
    void onDelete( Annotation annotation);
}
