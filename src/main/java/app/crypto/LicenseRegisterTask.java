/*
 * Validates a license code by decrypting it to a yyyy-MM-dd end date and comparing that date with
 * today, returning one status code and message in a SparseArray. A single instance is kept.
 * doInBackground checks the code given at creation, while checkLicense checks whatever code it is
 * passed.
 */
package app.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.hn.commonauthority.AppRegister;

/** * 描述:异步任务 */ 
public class LicenseRegisterTask extends AppRegister{

	private static String licCode;
	private static LicenseRegisterTask instance = null;
	
	/**
	 * Only the first call's arguments are used; later calls return the existing instance
	 * unchanged.
	 */
	public static LicenseRegisterTask getInstance(Context paramContext,String license_Code){
		if(instance == null) {
			instance = new LicenseRegisterTask(paramContext, license_Code);
		}
		return instance;
	}
	
	private LicenseRegisterTask(Context paramContext,String license_Code) { 
		if(AppRegister.DEBUG) {
			Log.v("AppRegister", "AppRegisterTask");
		}
		// licCode is static, so it holds the code of the single instance.
		licCode = license_Code;
		init();
	}
	

	private void init() {
		
	}

	public SparseArray<String> checkLicense(String licCode) {
		return validateLicense(licCode);
	}
	
	/** 
	 * 校验序列号，返回状态码及提示信息
	 * @param licCode 序列号
	 * @return 状态码与提示信息
	 */
	private SparseArray<String> validateLicense(String licCode) {
		SparseArray<String> resultSA = new SparseArray<String>();
		// These defaults are returned when decryption yields an empty result or when anything
		// throws.
		int returnState = 110;
		String message = "序列号异常！";
		try {
			String returnstr = AesUtil2.decryptString(licCode,"LICENSE_KEY_HERE",0);
			if (!TextUtils.isEmpty(returnstr)) {
				long daysRemaining = NetUtil.daysBetween(returnstr, NetUtil.formatDate("yyyy-MM-dd"));
				Log.e("AppRegister", "validDays:"+daysRemaining);
				// An end date 10 days away gives 10 and falls into the last branch, while today or
				// any past date gives a value below 1.
				if (daysRemaining < 1) {
					returnState = 102;
					message = "使用已到期，请联系供应商！";
				}else if(daysRemaining>30) {
					returnState = 201;
					message = "";
				}else {
					returnState = 200;
					message = "使用即将到期，请联系供应商！";
				}
			}
		} catch (Exception ex) {
			Log.e("AppRegister", "doAppRegister_hasLicCode(...) error:"+ex.toString());
		}
		resultSA.put(returnState,message);
		return resultSA;
	}
	
	/** 
	 * 后台操作
	 * */ 
	@Override
	public SparseArray<String> doInBackground(Void... arg0) {
		
		if (!TextUtils.isEmpty(licCode)) {
			if(AppRegister.DEBUG) {
				Log.v("AppRegister", "doAppRegister(...) has licCode");
			}
			return validateLicense(licCode);
		}
		
		SparseArray<String> resultSA = new SparseArray<String>();
		// A null or empty stored code skips validation and returns this single entry.
		resultSA.put(107, "");
		
		return resultSA;
	}
}
