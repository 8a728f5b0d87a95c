/*
 * Supplies one shared listener per handwriting Type. The lazily created singleton builds all four
 * listeners once in its constructor, and getListener returns those same objects on every call.
 * Because the instances are shared, a canvas, paint, path or text buffer set on a listener by one
 * caller stays in place for the next caller asking for the same Type.
 */
package com.almetix.sdk.handwriting;

import android.util.Log;

/**
 * 
 * 手写功能工厂
 */
public class KGHandwritingFactory {
	private static final String LOG_TAG = "KGHandwritingFactory";
	/**
	 *  手写类型
	 */
	public static enum Type {
		/** 生成PDF */
		SAVEPDF,
		/** 绘制基础 */
		DRAW,
		/** 删除手写 */
		ERASER,
		/** 生成OFD */
		SAVEOFD
	}
	
	private KGHandwritingListener savePDFListener;
	private KGHandwritingListener drawListener;
	private KGHandwritingListener eraserListener;
	private KGHandwritingListener saveOFDListener;
	private static KGHandwritingFactory factoryInstance;
	
	private KGHandwritingFactory() {
		Log.i(LOG_TAG, "====KGHandwritingFactory init");
		savePDFListener = new KGListenerSavePDF();
		drawListener = new KGListenerDraw();
		eraserListener = new KGListenerEraser();
		saveOFDListener = new KGListenerSaveOFD();
	}
	
	/**
	 * 获取手写功能实例
	 */
	public static KGHandwritingFactory getInstance() {
		Log.i(LOG_TAG, "====KGHandwritingFactory getInstance");
		// The first call creates the factory, and later calls return that same instance.
		if(factoryInstance == null) {
			factoryInstance = new KGHandwritingFactory();
		}
		return factoryInstance;
	}
	
	/**
	 * 获取类型
	 * @param type 手写类型
	 * @return
	 */
	public KGHandwritingListener getListener(Type type) {
		if(type == Type.SAVEPDF) {
			return savePDFListener;
		} else if(type == Type.DRAW) {
			Log.i(LOG_TAG, "====KGHandwritingFactory getListener DRAW");
			return drawListener;
		} else if(type == Type.ERASER) {
			return eraserListener;
		} else if(type == Type.SAVEOFD) {
			return saveOFDListener;
		}
		// Reached only when type is null, since every enum constant is matched above.
		return null;
	}
}
