package com.almetix.iapppdf.listener;

/**
 * 该回调是插入盖章，并插入完成后的结果回调，此时并未保存到文档
 */
public interface OnInsertKGSealCompleteListener {

    /**
     * @param isSuccess 是否成功
     * @param pageNumber 当前的页码
     */
    void onResult(boolean isSuccess,  int pageNumber);
}
