package com.almetix.iapppdf.listener;

/**
 * Callback for the locate view's OK and Cancel buttons; both pass the page and the selected
 * rectangle's corners in top-left-origin screen coordinates.
 */
public interface OnClickLocateViewOkBtnListener {

	/**
	 * 点击了 OK 按钮的回调，返回屏幕坐标系信息 ，由使用者将 左上角屏幕坐标系 转换为 默认屏幕坐标系
	 * @param pageNumber 当前页码
	 * @param leftTopX 左上
	 * @param leftTopY 左上
	 * @param rightBottomX 右下
	 * @param rightBottomY 右下
	 */
	void clickOkBtn(int pageNumber,float leftTopX,float leftTopY,float rightBottomX,float rightBottomY);
	/**
	 * 点击了 cancel 按钮的回调
	 * @param pageNumber 当前页码
	 * @param leftTopX 左上
	 * @param leftTopY 左上
	 * @param rightBottomX 右下
	 * @param rightBottomY 右下
	 */
	void clickCancelBtn(int pageNumber, float leftTopX, float leftTopY, float rightBottomX, float rightBottomY);
}
