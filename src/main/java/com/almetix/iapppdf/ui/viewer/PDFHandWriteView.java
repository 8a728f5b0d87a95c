/*
 * A handwriting canvas built on AlmeTixView that adds wrappers for erase, undo, redo and clear,
 * and keeps an erasing flag next to the view's erasure mode. Pen color, type and width are read
 * from the "pen_info" SharedPreferences under three key names that can be replaced at runtime. An
 * AlmetixSignConfig is built in each constructor with the key values current at that moment and
 * opens the pen settings window. resetPenSetting asks that config for the XML defaults under the
 * current keys and pushes them into the view through setPenInfo.
 */
package com.almetix.iapppdf.ui.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.almetix.iapppdf.AlmetixSignConfig;
import com.almetix.kinggridsign.AlmeTixView;

public class PDFHandWriteView extends AlmeTixView
{
    
    private static final String logTag = "PDFHandwritingController";
    
	public static final int TYPE_BALLPEN = 0;
	public static final int TYPE_BRUSHPEN = 1;
	public static final int TYPE_PENCIL = 2;
	public static final int TYPE_WATERPEN = 3;
	
	/**
	 * Mirrors only the mode set through doEarseHandwriteInfo and cancelEarseHandwriteInfo, and
	 * getEarseState reports it.
	 */
	private boolean erasing;
	
	private Context context;
	private AlmetixSignConfig signConfig;
	private String penMaxSizeKey = "penMaxSize";
	private String penColorKey = "penColor";
	private String penTypeKey = "penType";
	

    public PDFHandWriteView(Context context)
    {
        super(context);
        initSignConfig(context);
    }
    
    public PDFHandWriteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSignConfig(context);
    }

	/**
	 * Both constructors call this after super, so signConfig is set before any other method of
	 * this class runs.
	 */
	private void initSignConfig(Context context)
	{
		this.context = context;
        signConfig = new AlmetixSignConfig(this.context , this, penMaxSizeKey, penColorKey, penTypeKey, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
    
    public boolean canSave()
    {
        // Saving is allowed once the view holds any strokes, judged by the inherited isEmpty.
        return !this.isEmpty();
    }
    
    public void cancelEarseHandwriteInfo()
    {
    	this.erasing = false;
        this.setErasureMode(false);
    }
    
    public void doClearHandwriteInfo()
    {
        this.clear();
    }
    
    public void doEarseHandwriteInfo()
    {
    	this.erasing = true;
        this.setErasureMode(true);
    }
    
    public void doRedoHandwriteInfo()
    {
    	this.redo();
    }
    
    /**
     * 打开画笔设置界面
     */
    public void doSettingHandwriteInfo()
    {
    	signConfig.showSettingWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    public void doUndoHandwriteInfo()
    {
    	this.undo();
    }
    
    public boolean getEarseState()
    {
        return erasing;
    }
    
	@Override
	public int getPenColor()
	{
		SharedPreferences pen_info = context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		// A stored 0 is mapped to Color.BLACK, so a saved value of 0 reads back as 0xFF000000,
		// while any other stored color is returned unchanged.
		int penColor = pen_info.getInt(penColorKey, Color.BLACK) == 0 ? Color.BLACK : pen_info.getInt(penColorKey, Color.BLACK);
		return penColor;
	}
	
	@Override
	public int getPenType()
	{
		SharedPreferences pen_info = context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		// A stored 0 already equals TYPE_BALLPEN, so both arms give the stored value or the ball
		// pen default.
		int penType = pen_info.getInt(penTypeKey, TYPE_BALLPEN) == 0 ? TYPE_BALLPEN : pen_info.getInt(penTypeKey, TYPE_BALLPEN);
		return penType;
	}

	protected float getPenWidth()
	{
		SharedPreferences pen_info = context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		// Widths below 2 fall back to 10: a stored 1.5 returns 10, a stored 3 returns 3, and a
		// missing key returns 10.
		float penSize = pen_info.getFloat(penMaxSizeKey, (float) 10.0) < 2 ? 10 : pen_info.getFloat(penMaxSizeKey, (float) 10.0);
		return penSize;
	}
    
    public void resetPenSetting()
    {
        int pencolor = Color.BLACK;
        int pentype = TYPE_BALLPEN;
        // These values apply only when signConfig is null, and the constructors always set it, so
        // the XML values normally win.
        float penwidth = 31.949999f;
        if(signConfig != null){
            penwidth = signConfig.getPenMaxSizeFromXML(penMaxSizeKey);
            pencolor = signConfig.getPenColorFromXML(penColorKey);
            pentype = signConfig.getPenTypeFromXML(penTypeKey);
        }
        this.setPenInfo(penwidth, pencolor, pentype);
    }
   
    public void setCopyRight(Activity activity, String userName)
    {
        // The display label is built from the static IAppPDFView.mUserName.
        this.setAuthorization(activity, context, userName, "1", "", "用户名："+IAppPDFView.mUserName);
    }
    
	public void setPenInfo(float size, int color, int type){
		this.setPenColor(color);
		this.setPenSize(size);
		this.setPenType(type);
	}

	/**
	 * The parameters arrive as type, size, color; the new keys affect later getter calls and
	 * resetPenSetting but not the values already given to signConfig.
	 */
	public void setPenSettingInfoName(String penTypeKey, String penMaxSizeKey, String penColorKey)
	{
		this.penTypeKey = penTypeKey;
		this.penMaxSizeKey = penMaxSizeKey;
		this.penColorKey = penColorKey;
	}
	
}
