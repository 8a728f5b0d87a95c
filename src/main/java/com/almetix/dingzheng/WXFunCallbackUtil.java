/*
 * Keeps one process-wide holder, created on the first getInstance call, for an ExtFuncCallback and
 * a KGActivityCloseListener. Code that sets them and code that reads them later share the same
 * references, and each getter returns null until its setter has run.
 */
package com.almetix.dingzheng;

import com.external.func.callback.api.ExtFuncCallback;

public class WXFunCallbackUtil {
	private static WXFunCallbackUtil wxCallbackUtil;
	private ExtFuncCallback extFuncCallback;
	private KGActivityCloseListener kgListener;
	private WXFunCallbackUtil(){
		
	}
	public static WXFunCallbackUtil getInstance() {
		if (wxCallbackUtil == null) {
			wxCallbackUtil = new WXFunCallbackUtil();
		}
		return wxCallbackUtil;
	}
	
	public ExtFuncCallback getExtFuncCallback() {
		return extFuncCallback;
	}
	public KGActivityCloseListener getKGActivityClosedListener() {
		return kgListener;
	}
	public void setExtFuncCallback(ExtFuncCallback extFuncCallback) {
		this.extFuncCallback = extFuncCallback;
	}
	public void setKGActivityClosedListener(KGActivityCloseListener kgListener) {
		this.kgListener = kgListener;
	}
	
}
