/*
 * Holds the module's shared constants: annotation subtype names and type codes, signature and
 * location modes, annotation flag bits, storage paths, broadcast actions, handler message codes
 * and error codes. Because this is an interface, every field is implicitly public static final,
 * and the path fields are computed once, when the interface is first initialized.
 */
package com.almetix.iapppdf.util;

import android.os.Environment;

public interface AlmetixConstant {

	final String VERSION = "V4.1.0.132_20210212A";
	
	/**
	 * ANNOT_SUBTYPE_RECT holds Square, not Rect. JsonAnnotUtil compares against the literals
	 * Stamp, Text and Sound directly rather than reading these constants, so changing a value here
	 * does not change that matching.
	 */
	String ANNOT_SUBTYPE_STAMP = "Stamp";
	String ANNOT_SUBTYPE_RECT = "Square";
	String ANNOT_SUBTYPE_LINE = "Line";
	String ANNOT_SUBTYPE_TEXT = "Text";
	String ANNOT_SUBTYPE_POSTIL = "Postil";
	String ANNOT_SUBTYPE_SIGN = "Sign";
	String ANNOT_SUBTYPE_SOUND = "Sound";
	String ANNOT_SUBTYPE_CONVERT2SIGNATURE = "Convert2Signature";
	String ANNOT_SUBTYPE_ADDSEAL = "GoldGrid:AddSeal";


	final int TYPE_ANNOT_STAMP = 1;
	final int TYPE_ANNOT_TEXT = 2;
	final int TYPE_ANNOT_SIGNATURE = 3;
	final int TYPE_ANNOT_SOUND = 4;
	final int TYPE_ANNOT_FREETEXT = 5;


	final int SIGNATURE_NOT = 0;
	final int SIGNATURE_CLIENT = 1;
	final int SIGNATURE_SERVERCONVERT = 2;

	final int SIGNATURE_LOCATION_MODE_FIELD = 0; // 根据签名域
	final int SIGNATURE_LOCATION_MODE_TEXT = 1; // 文本&&文本相对签名章位置
	/**
	 * Each flag is a single bit: 1 shifted left by the index in its trailing comment. Flags
	 * therefore combine with bitwise OR, for example PRINT | READ_ONLY is 8 | 128 = 136, and a
	 * flag is tested with value & flag != 0.
	 */
	final int SP_ANNOT_FLAG_UNKNOWN = 1; // 0
	final int SP_ANNOT_FLAG_INVISIBLE = 2; // 1
	final int SP_ANNOT_FLAG_HIDDEN = 4; // 2
	final int SP_ANNOT_FLAG_PRINT = 8; // 3
	final int SP_ANNOT_FLAG_NO_ZOOM = 16; // 4
	final int SP_ANNOT_FLAG_NO_ROTATE = 32; // 5
	final int SP_ANNOT_FLAG_NO_VIEW = 64; // 6
	final int SP_ANNOT_FLAG_READ_ONLY = 128; // 7
	final int SP_ANNOT_FLAG_LOCKED = 256; // 8
	final int SP_ANNOT_FLAG_TOGGLE_NO_VIEW = 512; // 9
	final int SP_ANNOT_FLAG_LOCKED_CONTENTS = 1024; // 10

	/**
	 * Resolved from the external storage directory once, at initialization. JsonAnnotUtil uses it
	 * as the root that stamp image paths must lie under and as the parent of its tempsignatures
	 * folder.
	 */
	final String FILEDIR_PATH = Environment.getExternalStorageDirectory().getPath().toString()
			+ "/kgpdffiles";// sd卡路径
	final String OFD_FONT_PATH = FILEDIR_PATH + "/font"; // 字体路径

	/**
	 * The message codes 29 and 40 to 48 share one int space, so a new message code must not reuse
	 * any of them.
	 */
	final int MSG_LOAD_ANNOT_LIST = 29;
	final int MSG_WHAT_GETTHUNMAILCOMPLETE = 48;
	final String BROADCAST_SAVEAS = "com.almetix.iapppdf.broadcast.saveaspdf";
	final String BROADCAST_SAVE = "com.almetix.iapppdf.broadcast.savepdf";
	final String BROADCAST_SAVESIGNFINISH = "com.almetix.iapppdf.broadcast.savesignfinish";
	final String KEY_LOAD_ANNOT_LIST = "annot_list";

	/**
	 * 700 by 525 is a 4:3 ratio, since 700/175 = 4 and 525/175 = 3.
	 */
	final int HANDWRITE_VIEW_WIDTH = 700;
	final int HANDWRITE_VIEW_HEIGHT = 525;

	public static final int MSG_CERTDATA_RECEIVE_COMPLETE = 40;

	public static final int MSG_SIGNDATA_RECEIVE_COMPLETE = 41;

	public static final int MSG_OPEN_SIGNATURE_PDF = 43;

	public static final int MSG_REFRESH_SIGNATURE_PDF = 44;

	public static final int MSG_SAVE_SIGN_AND_DISMISS_DIALOG = 45;

	public static final int MSG_DISMISS_DIALOG = 46;
	
	public static final int MSG_CANNOT_SAVE_AS_ONLYREAD = 47;

	/** 声音标注样式(标准样式) */
	public static final int SOUND_ANNOT_STYLE_STANDARD = 0;
	/** 声音标注样式(微信样式) */
	public static final int SOUND_ANNOT_STYLE_WECHAT = 1;

	// 设置标注错误码常量
	public static final int SEAL_ERROR_PAGENO_INVALID = 3001;
	/** X、Y、width或height参数非法 */
	public static final int SEAL_ERROR_LOCATION_AND_SIZE_IS_NULL = 3002;
	/**
	 * The seal error codes fill 3001 to 3013 without gaps and do not overlap the PFX codes 301 to
	 * 305 or the 2001 to 2102 codes below.
	 */
	public static final int SEAL_ERROR_PAGE_NUM_NOT_MATCH_INFO_NUM = 3003;
	public static final int SEAL_ERROR_EXCEPTION = 3004;
	public static final int SEAL_ERROR_OBJ_NULL = 3005;
	/** 不支持的标注类型 */
	public static final int SEAL_ERROR_NOT_SEAL_TYPE = 3006;
	/** 签章图片路径不存在 */
	public static final int SEAL_ERROR_IMAGE_PATH_NOT_EXIST = 3007;
	public static final int SEAL_ERROR_PAGE_NOT_ENOUGH = 3008;
	/** 签章关键字无法找到 */
	public static final int SEAL_ERROR_TEXT_NOT_FIND = 3009;
	/** 删除时用户不匹配 */
	public static final int SEAL_ERROR_DELETE_USER_DISMATCH = 3010;
	public static final int SEAL_ERROR_KEYSN_NOT_COMPARE = 3011;
	public static final int SEAL_ERROR_NETWORK = 3012;
	/** 非可删除标注 */
	public static final int SEAL_ERROR_DELETE_NO_PERMISSION = 3013;

	/** PFX数字证书口令错误 */
	public static final int PFX_PWD_ERROR = 301;
	/** PFX数字证书格式错误 */
	public static final int PFX_CERT_FORMAT_ERROR = 302;
	/** 底层库算法错误 */
	public static final int PFX_ALGO_ERROR = 303;
	/** PFX文件不存在 */
	public static final int PFX_FILE_NOT_FOUND = 304;
	/** PFX文件读取错误 */
	public static final int PFX_READ_ERROR = 305;

	public static final int VERTORDATA_CUT_FINISHED = 2001;
	public static final int VERTORDATA_DIFFERENTUSER = 2004;
	public static final int VERTORDATA_INSERT_FINISHED = 2101;
	public static final int VERTORDATA_INSERT_ERROR = 2102;

}
