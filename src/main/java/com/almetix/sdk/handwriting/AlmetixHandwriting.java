package com.almetix.sdk.handwriting;

/**
 * Java side of the native handwriting engine. Each method forwards to native code only while the
 * handle is non-zero, so calls before createHandwriting do nothing and getters return false or 0.
 */
public class AlmetixHandwriting {

    /**
     * These codes match the command values the listeners read in OnCompose.
     */
    public static final int ID_ONPREPAREPATH = 0;
    public static final int ID_ONADDMOVETO = 1;
    public static final int ID_ONADDBEZIERPATH = 2;
    public static final int ID_ONCLOSEPATH = 3;
    public static final int ID_ONFILLPATH = 4;
	/**
	 * 手写事件监听 ，书与底层数据进行交互
	 */
	public interface OnLineListener {
		/** 每一笔开始时调用 */
		void OnStrokeBeginning();

		/** 每一笔结束时调用 */
		void OnStrokeEnd();

		/**
		 * 开始绘制路径
		 */
		void OnPreparePath();

		/** 当进行填充路径时调用 */
		void OnFillPath();

		/**
		 * 添加移动到路径
		 * 
		 * @param startX 开始接点 X 坐标
		 * @param startY 开始接点 Y 坐标
		 */
		void OnAddMoveTo(float startX, float startY);

		/**
		 * 添加贝塞尔路径段
		 * 
		 * @param controlX1 第一个控制点X
		 * @param controlY1 第一个控制点Y
		 * @param controlX2 第二个控制点X
		 * @param controlY2 第二个控制点Y
		 * @param pointX    结束控制点X
		 * @param pointY    结束控制点Y
		 */
		void OnAddBezierPath(float controlX1, float controlY1, float controlX2, float controlY2, float pointX, float pointY);

		/** 结束路径 */
		void OnClosePath();

		/**
		 * 绘制顺序定义
		 * @param arraysize 绘制顺序个数
		 * @param type 合成类型
		 * @param fControlX1 移动点X或第一个控制点X
		 * @param fControlY1 移动点Y或第一个控制点Y
		 * @param fControlX2
		 * @param fControlY2
		 * @param fEndpointX
		 * @param fEndpointY
		 */
		void OnCompose(int arraysize, int[] type, float[] fControlX1, float[] fControlY1, 
				float[] fControlX2, float[] fControlY2, float[] fEndpointX, float[] fEndpointY);
	}
    static {
        // Runs when the class loads; if the library is missing, loading the class throws
        // UnsatisfiedLinkError.
        System.loadLibrary("kinggridhandwriting-lib");
    }
	
	/**
	 * Holder idiom: the instance is built on first getInstance call, and class loading makes this
	 * thread-safe.
	 */
	private static class InstanceHolder{
		static AlmetixHandwriting INSTANCE = new AlmetixHandwriting();
	}
	 
	public static AlmetixHandwriting getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Native handle. Zero means no engine exists, and every wrapper checks this before calling
	 * native code.
	 */
	private long mHandler;
	private native boolean         kgGetCompose            (long pHandler);
	private native float           kgGetPenWidth           (long pHandler);
	private native void            kgInvalidate            (long pHandler);
	private native void            kgLineDown              (long pHandler, float x, float y, float p);
	private native void            kgLineMove              (long pHandler, float x, float y, float p, boolean addp);
	private native void            kgLineUp                (long pHandler, float x, float y, float p, boolean addp);
	private native void            kgSetCompose            (long pHandler, boolean compose);
	private native void            kgSetLineListener       (long pHandler, OnLineListener listener);
	private native long            kgCreateHandwriting     ();
	private native void            kgFreeHandwriting       (long pHandler);
	private native void            kgSetPenWidth           (long pHandler, float penWidth);
	
	
    /**
     * The handle is reset to zero after freeing, so a second call, or any other call
     * afterwards, does nothing until createHandwriting is called again.
     */
    public void FreeHandwriting() {
        if (mHandler != 0) {
            kgFreeHandwriting(mHandler);
            mHandler = 0;
        }
    }
    
    /**
     * Overwrites any existing handle without freeing it first, so calling this twice leaks the
     * earlier engine.
     */
    public Boolean createHandwriting () {
        mHandler = kgCreateHandwriting();
        return mHandler != 0;
    }
    
    public boolean getCompose() {
        if (mHandler != 0) {
            return kgGetCompose(mHandler);
        } 
        return false;
    }
    
    public float getPenWidth() {
        if (mHandler != 0) {
            return kgGetPenWidth(mHandler);
        }
        return 0;
    }
    
    public void invalidate() {
        if (mHandler != 0) {
            kgInvalidate(mHandler);
        }
    }
    
    public void lineDown(float x, float y, float p) {
        if (mHandler != 0) {
            kgLineDown(mHandler, x, y, p);
        }
    }
    
    public void lineMove(float x, float y, float p, boolean addp) {
        if (mHandler != 0) {
            kgLineMove(mHandler, x, y, p, addp);
        }
    }
    
    public void lineUp(float x, float y, float p, boolean addp) {
        if (mHandler != 0) {
            kgLineUp(mHandler, x, y, p, addp);
        }
    }
    
    public void setCompose(boolean compose) {
        if (mHandler != 0) {
             kgSetCompose(mHandler, compose);
        }
    }
    
    /**
     * Silently dropped if called before createHandwriting, so create the engine first.
     */
    public void setLineListener(OnLineListener listener) {
        if (mHandler != 0) {
             kgSetLineListener(mHandler, listener);
        }
    }
    
    public void setPenWidth(float penWidth) {
        if (mHandler != 0) {
             kgSetPenWidth(mHandler, penWidth);
        }
    }
    

    
}
