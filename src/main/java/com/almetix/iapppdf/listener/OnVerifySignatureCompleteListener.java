package com.almetix.iapppdf.listener;

/**
 * 该回调是单个签名验证结果的回调接口
 */
public interface OnVerifySignatureCompleteListener {


    /**
     * 开始印章验证
     * @param verify                 验证结果  true-成功,false-失败
     * @param stampName             签章名称
     * @param pageNumber            页码
     */
    void onVerifySignature(boolean verify, String stampName, int pageNumber);
}
