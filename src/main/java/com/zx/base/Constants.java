/*
 * Int constants shared by implementers: item type codes 0 to 8 and request codes 100 to 102.
 */
package com.zx.base;

public interface Constants {
	
	int APP_ITEM_TYPE_CAMERA = 0;
	int APP_ITEM_TYPE_A = 1;
	int APP_ITEM_TYPE_A_ = 2;
	int APP_ITEM_TYPE_B = 3;
	int APP_ITEM_TYPE_C = 4;
	int APP_ITEM_TYPE_D = 5;
	int APP_ITEM_TYPE_E = 6;
	int APP_ITEM_TYPE_F = 7;
	int APP_ITEM_TYPE_H = 8;
	
	
	int REQUEST_CODE_CAPTURE = 100;
	int REQUEST_CODE_CROP = 101;
	int REQUEST_CODE_PHOTO = 102;
	
	
}
