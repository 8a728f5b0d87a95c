package com.almetix.iapppdf.listener;

/**
 * 删除签名接口（撤销或重做处理后返回）
 *
 */
public interface OnDeleteSignatureListener {

	/**
	 * 返回签名索引：0-原有签名，其余-新增签名（在第N次签名）
	 * @param signatureIndex
	 */
	void onDeleteSignature(int signatureIndex);
}
