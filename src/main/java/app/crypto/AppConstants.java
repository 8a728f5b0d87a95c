/*
 * Groups shared timeouts, keys, flag strings, a file name and result codes as interface fields,
 * which Java makes implicitly public, static and final.
 */
package app.crypto;

/**
 * 应用程序配置常量
 * Application Configuration Constants
 */
public interface AppConstants {

	public int TIMEOUT_SHORT = 300;
	public int TIMEOUT_MEDIUM = 3000;
	public int TIMEOUT_LONG = 5000;

	public String SPECIAL_CHARS = "REPLACE_WITH_KEY_0";
	public String SECRET_KEY_PRIMARY = "REPLACE_WITH_KEY_1";
	public String SECRET_KEY_ALT = "REPLACE_WITH_KEY_2";
	public String DATE_PATTERN = "yyyy-MM-dd";
	public String VALUE_ONE = "1";
	public String EMPTY_STRING = "";
	public String VALUE_ZERO = "0";

	public String FLAG_ONE = "1";
	public String VALUE_TWO = "2";
	public String VALUE_THREE = "3";
	public String LICENSE_FILE_NAME = "iApp.lic";

	/**
	 * These int and String fields are compile-time constants, so they are inlined into callers,
	 * and changing a value means recompiling the classes that use it.
	 */
	public int RESULT_CODE_100 = 100;
	public int RESULT_CODE_101 = 101;
	public int RESULT_CODE_102 = 102;
	public int RESULT_CODE_103 = 103;
	public int RESULT_CODE_104 = 104;
	public int RESULT_CODE_105 = 105;
	public int RESULT_CODE_106 = 106;
	public int RESULT_CODE_107 = 107;
	public int RESULT_CODE_108 = 108;
	public int RESULT_CODE_109 = 109;
	public int RESULT_CODE_110 = 110;
	public int RESULT_CODE_111 = 111;
	public int RESULT_CODE_200 = 200;
	public int RESULT_CODE_201 = 201;
	public int RESULT_CODE_202 = 202;
}
