package com.almetix.iapppdf.listener;

/**
 * 该回调是修改盖章或者数字签名之后触发
 */
public interface OnKGSealGetNewHashListener {

    /**
     * 印章验证成功之后，修改了印章的内容，被修改的Hash 会通过此方法的参数回传,修改了多个章，会多次触发此回调
     * @param oldHash    旧的印章hash
     * @param newHash    新的印章hash
     * @return   如果SDK能允许用户修改，请将新的印章hash返回，用于替换客服自己的数字签名的信息中的hash值
     *           如果SDK不允许使用者修改，请将旧的印章hash返回，这样可以避免重新签名的步骤，体验更好
     */
    String onGetNewHash(String oldHash, String newHash);
}
