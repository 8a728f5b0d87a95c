package com.almetix.ireader.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Java wrapper around one native annotation handle. Every call passes mNativeAnnot to native code,
 * so once deleteAnnot has set it to 0 the object must not be used again. mPage supplies the
 * document handle used when pixmaps are freed.
 */
public class KgOfdAnnotation{

	private final static String LOG_TAG="KgOfdAnnotation";

	private long mNativeAnnot;
	private KgOfdPage mPage;
	
	public KgOfdAnnotation (long annotation, KgOfdPage page){
		mNativeAnnot = annotation;
		mPage = page;
	}
	
	/**
	 * 判断批注是否被隐藏
	 * @return 是否被隐藏
	 */
	public boolean isAnnotHide() {
		// The native flag is a long. It is narrowed to int before the test, so only the low 32
		// bits decide the result. The same applies to the other three flag getters.
		return (int)isHide(mNativeAnnot) != 0 ;
	}
	
	/**
	 * 判断批注是否被标记为可打印
	 * @return 是否打印，是--true，不是--false
	 */
	public boolean isAnnotPrint() {
		return (int)isPrint(mNativeAnnot) != 0;
	}
	
	/**
	 * 判断批注是否只读
	 * @return 是否只读， 是--true，不是--false
	 */
	public boolean isAnnotReadOnly() {
		return (int)isReadOnly(mNativeAnnot) != 0;
	}
	
	/**
	 *  判断批注是否被显示
	 * @return 是否显示，是--true，不是--false
	 */
	public boolean isAnnotVisable() {
		return (int)isVisable(mNativeAnnot) != 0;
	}
	
	
	/**
	 * 获取批注所在页面的索引号
	 * @return 页面索引
	 */
	public int getPageIndex() {
		// Native page numbers start at 1. Subtracting 1 gives a 0-based index, so 1 becomes 0.
		return (int)(getPageNumber(mNativeAnnot) - 1);
	}
	
	/**
	 * 获取批注的类型
	 * @return 批注的类型
	 */
	public int getAnnotType() {
		return getType(mNativeAnnot);
	}
	
	/**
	 * 获取批注的名字
	 * @return 批注的名字
	 */
	public String getTitle() {
		return getCreator(mNativeAnnot);
	}
	
	/**
	 * 获取批注的创建时间 格式D:yyyymmddhhmmss
	 * @return 时间字符串
	 */
	public String getCreationDate() {
		return getDate(mNativeAnnot);
	}
	
	
	/**
	 * 获取批注的矩形
	 * @return 矩形的坐标
	 */
	public float[] getAnnotRect() {
		return getRect(mNativeAnnot);
	}
	
	
	/**
	 * 获取批注内容（文字类型的批注）
	 * @return 批注内容
	 */
	public String getAnnotContents() {
		return getContents(mNativeAnnot);
	}
	
	/**
	 * 获取备注（文字类型的批注）
	 * @return 批注备注
	 */
	public String getAnnotRemark() {
		return getRemark(mNativeAnnot);
	}
	
	/**
	 * 获取批注透明度
	 * @return 透明度0-1
	 */
	public float getAnnotAlpha() {
		return getAlpha(mNativeAnnot);
	}
	
	/**
	 * 获取批注的线信息（手绘批注）
	 * @return 路径信息
	 */
	public String getAnnotPath() {
		return getPath(mNativeAnnot);
	}
	
	/**
	 * 当前位置是否在批注上 只支持手绘批注
	 * @param x 点的x坐标
	 * @param y 点的y坐标
	 * @return 当前点在批注上返回笔迹号，不在批注上返回-1
	 */
	public long isAtLine(int x, int y) {
		return atLine(mNativeAnnot, x, y);
	}
	
	/**
	 * 将批注的图片数据保存为JPEG文件
	 * @param path 保存批注图片的文件路径
	 * @return 0-成功，-1-失败
	 */
	public long saveToJPEG(String path) {
	
	long result = -1L;
	// A return of 0 means there is no picture data. In that case nothing is allocated and nothing
	// needs freeing, and the method returns -1.
	long pixmap = getPictureData(mNativeAnnot);
	if (pixmap != 0)
	{
		KgOfdPixmap pixMap1 = new KgOfdPixmap(pixmap);
		int width = (int) pixMap1.getPixWidth();
		int	height = (int)	pixMap1.getPixHeight();
		ByteBuffer pixelData = pixMap1.getPixByteData();
		// An empty buffer skips bitmap creation but still reaches freePixmap below, so the native
		// pixmap is released in both cases.
		if(pixelData.capacity()!=0) {
			// The pixel data is assumed to be width*height in 16-bit ARGB_4444 layout.
			// copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap needs.
			Bitmap pictureBitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			pictureBitmap.copyPixelsFromBuffer(pixelData);
			result = -1L;
			if(saveBitmap2File(path, pictureBitmap, Bitmap.CompressFormat.JPEG, true)) {
				result = 0L;
			}
		}
	    // The pixmap has to be freed through the owning document handle, which is why mPage is
	    // held.
	    pixMap1.freePixmap(mPage.getDocumentHandle());
	  }
		
	return result;
	}	

	

	/**
	 * 将图片保存到文件
	 * @param filepath 保存的文件路径
	 * @param bitmap	保存的图片
	 * @param format	保存的格式
	 * @param bNeedPadBC	是否需要添加背景
	 * @return 是否保存成功， 是-- true，否--false
	 */
	private boolean saveBitmap2File(String filepath, Bitmap bitmap,Bitmap.CompressFormat format,boolean bNeedPadBC) {
		
		File file = new File(filepath);
		// A bare file name has a null parent, and new File(null) then throws NullPointerException.
		File path = new File(file.getParent());    
		if (!path.exists()) {   // 不存在
		
			path.mkdirs();  // 建立目录
		}
		
		File fp = new File(filepath);
		if ( !fp.exists() ) {
			try {
				fp.createNewFile();     
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		Bitmap saveBitmap=null;
		// JPEG has no alpha channel, so transparent pixels are first painted over a white
		// background. Otherwise they would not come out white in the saved file.
		if (Bitmap.CompressFormat.JPEG==format&&bNeedPadBC) {
			saveBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);  
		    Canvas canvas = new Canvas(saveBitmap);
		    canvas.drawColor(Color.WHITE);
		    canvas.drawBitmap(bitmap, 0, 0, null);
		}

		try {
		
			    FileOutputStream out = new FileOutputStream(fp);
			    if(null!=saveBitmap){
			    	// 75 is the JPEG quality on a 0 to 100 scale. PNG ignores this value.
			    	saveBitmap.compress(format, 75, out);
			    }else{
			    	bitmap.compress(format, 75, out);
			    }
			    
			    // An exception in compress skips close(), so the stream stays open on that path.
			    out.close();
			    if(null!=saveBitmap){
			    	saveBitmap.recycle();
			    	saveBitmap = null;
			    }
			    bitmap.recycle();
			    bitmap = null;
			    System.gc();	 
			    return true;
	    } catch (Exception e) {
	    	e.printStackTrace();   
	    } 

		return false;
	}
	
	/**
	 * 获取批注的类型
	 * @param handle	批注句柄
	 * @return 类型
	 */
	public native int getType(long handle);	
	/**
	 * 获取批注的创建时间 格式D:yyyymmddhhmmss
	 * @param handle	批注句柄
	 * @return 时间字符串
	 */
	public native String getDate(long handle);
	
	/**
	 * 获取批注所在的页码，从1开始
	 * @param handle	批注句柄
	 * @return 页码
	 */
	public native long getPageNumber(long handle);	
	
	/**
	 * 获取批注的创建者
	 * @param handle	批注句柄
	 * @return 批注的创建者
	 */
	public native String getCreator(long handle);
	
	/**
	 * 获取批注是否隐藏
	 * @param handle	批注句柄
	 * @return 非0表示隐藏
	 */
	public native long isHide(long handle);
	
	/**
	 * 获取批注是否只读
	 * @param handle	批注句柄
	 * @return 非0表示只读
	 */
	public native long isReadOnly(long handle);
	
	/**
	 * 获取批注是否可见
	 * @param handle	批注句柄
	 * @return 非0表示可见
	 */
	public native long isVisable(long handle);
	
	/**
	 * 获取批注是否可打印
	 * @param handle	批注句柄
	 * @return 非0表示可打印
	 */
	public native long isPrint(long handle);
	
	/**
	 * 获取批注内容（文字类型的批注）
	 * @param handle	批注句柄
	 * @return 批注内容
	 */
	public native String getContents(long handle);
	
	/**
	 * 获取备注（文字类型的批注）
	 * @param handle	批注句柄
	 * @return 批注备注
	 */
	public native String getRemark(long handle);
	
	/**
	 * 获取批注的矩形
	 * @param handle	批注句柄
	 * @return 矩形的坐标
	 */
	public native float[] getRect(long handle);

	/**
	 * 获取批注透明度
	 * @param handle	批注句柄
	 * @return 透明度0-1
	 */
	public native float getAlpha(long handle);
	
	/**
	 * 获取批注字体颜色
	 * @param handle	批注句柄
	 * @return 颜色分量，取值0-1，依次对应R,G,B,A
	 */
	public native float[] getFillColor(long handle);
	
	/**
	 * 获取批注字体大小
	 * @param handle	批注句柄
	 * @return 字体大小
	 */
	public native long getFontSize(long handle);
	
	/**
	 * 获取批注的图片数据
	 * @param handle	批注句柄
	 * @return pixMap句柄
	 */
	public native long getPictureData(long handle);
	
	/**
	 * 获取批注的线信息（手绘批注）
	 * @param handle	批注句柄
	 * @return 路径信息
	 */
	public native String getPath(long handle);
	
	/**
	 * 获取本Annot整本文档中的下一条Annot
	 * @param handle	批注句柄
	 * @return 批注句柄
	 */
	public native long queryNext(long handle);

	/**
	 * 获取本Annot整本文档中的上一条Annot
	 * @param handle	批注句柄
	 * @return 批注句柄
	 */
	public native long queryPrev(long handle);
	
	/**
	 * 设置批注字体大小
	 * @param handle	批注句柄
	 * @param size		字体大小
	 * @return 0-成功，其它-失败。
	 */
	public native long setFontSize(long handle, float size);
	
	/**
	 * 当前位置是否在批注上 只支持手绘批注
	 * @param handle	批注句柄
	 * @param x	点的X坐标
	 * @param y 点的y坐标
	 * @return 返回当前批注上笔迹号，如未找到返回-1
	 */
	public native long atLine(long handle, int x, int y);
	
	/**
	 * 获取批注文字是否倾斜
	 * @param handle	批注句柄
	 * @return 是否倾斜
	 */
	public native int getItalic(long handle);
	
	/**
	 * 获取批注文字的粗细
	 * @param handle	批注句柄
	 * @return 字体粗细
	 */
	public native int getWeight(long handle);
	
	/**
	 * 获取批注的位置
	 * @param handle	批注句柄
	 * @return  批注的位置
	 */
	public native float[] getPosition(long handle);
	
	/**
	 * 移动批注
	 * @param handle	批注句柄
	 * @param x			移动后的X
	 * @param y			移动后的Y
	 */
	public native long move(long handle, float x,float y);
	/**
	 * 设置手绘批注的路径
	 * @param handle	批注句柄
	 * @param lineData	路径的坐标
	 * @return 0-成功，其它-失败。
	 */
	public native long setLinePath(long handle, float[] lineData);

	/**
	 * 设置图片批注的数据
	 * @param handle	批注句柄
	 * @param d		图片数据
	 * @param w		图片宽度
	 * @param h		图片高度
	 * @return 0-成功，其它-失败。
	 */
	public native long setPictureData( long handle, byte[] d, int w, int h);
	
	/**
	 * 设置批注的矩形区域
	 * @param handle	批注句柄
	 * @param rect		新的矩形区域
	 * @return 0-成功，其它-失败。
	 */
	public native long setRect( long handle, float[] rect);
	
	/**
	 * 设置批注的可打印属性
	 * @param handle	批注句柄
	 * @param value		是否可打印
	 * @return 0-成功，其它-失败。
	 */
	
	public native long setPrint(long handle,int value);
	
	
	/**
	 * 设置批注的可编辑属性
	 * @param handle	批注句柄
	 * @param value		是否只读
	 * @return 0-成功，其它-失败。
	 */
	
	public native long setReadOnly(long handle,int value);
	
	
	/**
	 * 设置批注的是否显示
	 * @param handle	批注句柄
	 * @param value		是否显示
	 * @return 0-成功，其它-失败。
	 */
	public native long setVisable(long handle,int value);
	
	
	/**
	 * 设置批注是否隐藏
	 * @param handle	批注句柄
	 * @param value		是否隐藏
	 * @return 0-成功，其它-失败。
	 */
	public native long setHide(long handle,int value);
	
	
	/**
	 * 设置批注的备注
	 * @param handle	批注句柄
	 * @param remark	备注
	 * @return 0-成功，其它-失败。
	 */
	public native long setRemark(long handle,String remark);
	
	
	/**
	 * 刷新描边颜色
	 * @param handle	批注句柄
	 * @param rgb		颜色Rgb[3] 取值0-1 0-1 0-1分别对应R,G,B
	 * @param count		数量
	 * @return 0-成功，其它-失败。
	 */
	public native long setStrokeColor(long handle, float[] rgb, int count);
	
	
	/**
	 * 刷新批注颜色
	 * @param handle	批注句柄
	 * @param rgb		颜色Rgb[3] 取值0-1 0-1 0-1分别对应R,G,B
	 * @param count		数量
	 * @return 0-成功，其它-失败。
	 */
	public native long setFillColor( long handle, float[] rgb, int count);
	
	
	/**
	 * 刷新填充颜色（文字批注）
	 * @param handle	批注句柄
	 * @param rgb		颜色Rgb[3] 取值0-1 0-1 0-1分别对应R,G,B
	 * @param componentscount	数量
	 * @param strContentsWithStyle	子节点的句柄
	 */
	public native long setFillColorWithId(long handle, float[] rgb, int componentscount, long strContentsWithStyle);
	
	
	/**
	 * 刷新批注透明度
	 * @param handle	批注句柄
	 * @param alpha		透明度0-1
	 * @return 0-成功，其它-失败。
	 */
	public native long setAlpha(long handle, float alpha);
	
	
	/**
	 * 设置批注字体名
	 * @param handle	批注句柄
	 * @param fontName	批注字体名
	 * @return 0-成功，其它-失败。
	 */
	public native long setFont(long handle ,String fontName);
	
	
	/**
	 * 附加子节点
	 * @param handle	批注句柄
	 * @param tagName	节点名
	 * @return 新建子节点的句柄
	 */
	public native long appendSubNode(long handle,String tagName);
	
	
	/**
	 * 设置文字批注子节点的内容
	 * @param annotHandle	批注句柄
	 * @param contents		文字内容
	 * @param nodeHandle	子节点的句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setContentsWithId(long annotHandle, String contents, long nodeHandle);
	
	
	/**
	 * 设置文字批注子节点的字体大小
	 * @param annotHandle	批注句柄
	 * @param fontSize		字体大小
	 * @param nodeHandle	子节点的句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setFontSizeWithId(long annotHandle, float fontSize, long nodeHandle);
	
	
	
	/**
	 * 设置文字批注子节点的字体名称
	 * @param annotHandle	批注句柄
	 * @param font			字体名
	 * @param nodeHandle	子节点的句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setFontWithId(long annotHandle, String font, long nodeHandle);
	
	
	/**
	 * 设置文字批注子节点是否倾斜
	 * @param annotHandle	批注句柄
	 * @param isItalictal	文字是否倾斜
	 * @param codePos		子节点句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setItalicWithId(long annotHandle, int isItalictal, long codePos);
	
	/**
	 * 设置文字批注子节点的字体粗细
	 * @param annotHandle	批注句柄
	 * @param weight		字体粗细
	 * @param codePos		子节点的句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setWeightWithId(long annotHandle, int weight, long codePos);
	
	
	/**
	 * 设置文字批注子节点的位置
	 * @param annotHandle	批注句柄
	 * @param x				X坐标
	 * @param y				Y坐标
	 * @param codePos		子节点的句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setTextCodePositionWithId(long annotHandle, float x,float y, long codePos);
	
	/**
	 * 设置文字批注子节点的矩形区域
	 * @param annotHandle	批注句柄
	 * @param rect			矩形区域
	 * @param nodeHandle	子节点句柄
	 * @return 0-成功，其它-失败。
	 */
	public native long setRectWithID(long annotHandle, float[] rect,long nodeHandle);
	
	
	/**
	 * 删除批注及其子节点
	 * @param handle		批注句柄
	 * 
	 * @return 删除批注及其子节点的结果值
	 */
	public native long delete(long handle);
	
	/**
	 * 设置批注的组合ID
	 * @param annotHandle	批注句柄
	 * @param idx			组合ID
	 * @return 结果值
	 */
	public native long setCompositeID(long annotHandle,int idx );
	
	/**
	 * 设置批注的位置
	 * @param handle		批注句柄
	 * @param rect			位置
	 * @return 结果值
	 */
	public native float setPosition(long handle, float[] rect);
	
	
	/**
	 * 设置文字/手绘批注
	 * @param handle		批注句柄
	 * @param contents		文字内容
	 * @return 0-成功，其它-失败。
	 */
	public native long setContents(long handle, String contents);
	
	/**
	 * 设置批注的名字
	 * @param handle		批注句柄
	 * @param name			名字
	 * @return 0-成功，其它-失败。
	 */
	public native long setCreator(long handle, String name);
	
	
	/**
	 * 设置批注的创建时间 格式D:yyyymmddhhmmss
	 * @param handle		批注句柄
	 * @param createDate	创建时间
	 * @return 0-成功，其它-失败。
	 */
	public native long setDate(long handle, String createDate); 
	
	
	/**
	 * 设置笔迹粗细
	 * @param handle		批注句柄
	 * @param pathWidth		笔迹粗细
	 * @return 0-成功，其它-失败。
	 */		
	public native long setWidth( long handle, float pathWidth);

	/**
	 * 设置批注的路径
	 * @param handle		批注句柄
	 * @param path			路径信息
	 * @return 0-成功，其它-失败。
	 */
	public native long setPath(long handle, String path);

	/**
	 * 设置批注文字的粗细
	 * @param handle		批注句柄
	 * @param weight		字体粗细
	 * @return 0-成功，其它-失败。
	 */
	public native long setWeight(long handle, int weight);

	 
	public int getAnnotFontColor() {
		
		// Default of opaque black. It is replaced on both branches below, so it is never what gets
		// returned.
		int color = 0xff000000;
		// Native code returns R, G, B, A components in the 0 to 1 range. At least four entries are
		// required, because rgb[3] is read below.
		float[] rgb = getFillColor(mNativeAnnot);
		
		for (int i = 0; i < rgb.length; i++) {
			// Scales to the 0 to 255 range, e.g. 0.5 becomes 127.5, which the (int) cast below
			// truncates to 127.
			rgb[i] *= 255;
		}
		// Compared after scaling, so the native no-alpha value of -1 is matched as -255. Any
		// other alpha value goes through Color.argb.
		if(rgb[3]!=-255){
			color = Color.argb((int)rgb[3],(int)rgb[0], (int)rgb[1], (int)rgb[2]);
		}else{
			color = Color.rgb((int)rgb[0], (int)rgb[1], (int)rgb[2]);
		}
		return color;
	}
	public int getAnnotFontSize() {
		return (int)getFontSize(mNativeAnnot);
	}
	public int getAnnotTextItalic() {
		return getItalic(mNativeAnnot);
	}
	public int getAnnotTextWeight() {
		return getWeight(mNativeAnnot);
	}
	public void moveAnnot(float x,float y) {
		move(mNativeAnnot, x, y);
	}
	public void setAnnotLinePath(float[] lineData) {
		long ret = setLinePath(mNativeAnnot, lineData);
		Log.i(LOG_TAG, "====setAnnotLinePath:"+ret);
	}
	/**
	 * The next annotation of this page (the wrapper reuses this page's mPage). A native 0 means
	 * the end, which is returned as null.
	 */
	public KgOfdAnnotation getNext() {
		long handle = queryNext(mNativeAnnot);
		if(handle!=0){
			KgOfdAnnotation kgAnnotation = new KgOfdAnnotation(handle, mPage);
			return kgAnnotation;
		}
		return null;
	}
	public KgOfdAnnotation getPre() {
		long handle = queryPrev(mNativeAnnot);
		if(handle!=0){
			KgOfdAnnotation kgAnnotation = new KgOfdAnnotation(handle, mPage);
			return kgAnnotation;
		}
		return null;
	}
	public void setAnnotPictureData(byte[] d,int w, int h) {
		long ret = setPictureData(mNativeAnnot, d, w, h);
		Log.i(LOG_TAG, "====setAnnotPictureData ret:"+ret);
	}
	public void setAnnotPrint(boolean bprint) {
		// True is passed to native code as -1, meaning all bits set. The three setters that follow
		// use the same encoding.
		int value = bprint ? -1 : 0;
		setPrint(mNativeAnnot, value);
	}
	public void setAnnotReadOnly(boolean bReadOnly) {
		int value = bReadOnly ? -1 : 0;
		setReadOnly(mNativeAnnot, value);
	}
	public void setAnnotVisable(boolean bVisable) {
		int value = bVisable ? -1 : 0;
		setVisable(mNativeAnnot, value);
	}
	public void setAnnotHide(boolean bHide) {
		int value = bHide ? -1 : 0;
		setHide(mNativeAnnot, value);
	}
	public void setAnnotRect(float[] rect) {
		long ret = setRect(mNativeAnnot, rect);
		Log.i(LOG_TAG, "====setAnnotRect ret:"+ret);
	}
	public void setAnnotRemark(String remark) {
		setRemark(mNativeAnnot, remark);
	}
	public void setAnnotAlpha(float alpha) {
		setAlpha(mNativeAnnot, alpha);
	}
	public void setAnnotContents(String contents) {
		setContents(mNativeAnnot, contents);
	}
	
	public void setCreationDate(String date) {
		long ret = setDate(mNativeAnnot, date);
		Log.i(LOG_TAG, "====setCreationDate ret:"+ret);
	}
	
	public void setTitle(String title) {
		long ret = setCreator(mNativeAnnot, title);
		Log.i(LOG_TAG, "====setTitle ret:"+ret);
	}
	
	public void setAnnotCompositeID(int idx) {
		setCompositeID(mNativeAnnot, idx);
	}
	public void setAnnotPathColor(int color) {
		
		// Only R, G and B are sent, with count 3, so the alpha of color is dropped. Each channel
		// is scaled to 0 to 1, e.g. 255 becomes 1.0.
		float[] rgb = new float[3];
		rgb[0] = (float) Color.red(color) / 255;
		rgb[1] = (float) Color.green(color) / 255;
		rgb[2] = (float) Color.blue(color) / 255;
		setStrokeColor(mNativeAnnot, rgb, 3);
	}
	public void setAnnotPathWidth(float width) {
		setWidth(mNativeAnnot, width);
	}
	public void setAnnotPath(String path) {
		setPath(mNativeAnnot, path);
	}
	public void setAnnotFont(String fontName){
		if(TextUtils.isEmpty(fontName)){
			// Null or empty names fall back to the default font "黑体". setAnnotFontWithId below
			// does the same.
			fontName = "黑体";
		}
		setFont(mNativeAnnot, fontName);
	}
	public void setAnnotFontSize(float fontSize){
		setFontSize(mNativeAnnot, fontSize);
	}
	public void setAnnotFontColor(int color){
		float[] rgb = new float[3];
		rgb[0] = (float) Color.red(color) / 255;
		rgb[1] = (float) Color.green(color) / 255;
		rgb[2] = (float) Color.blue(color) / 255;
		long ret = setFillColor(mNativeAnnot, rgb, 3);
	}
	public void setAnnotColorWithId(int color, long strContentsWithStyle) {
		float[] rgb = new float[3];
		rgb[0] = (float) Color.red(color) / 255;
		rgb[1] = (float) Color.green(color) / 255;
		rgb[2] = (float) Color.blue(color) / 255;
		long ret = setFillColorWithId(mNativeAnnot, rgb, 3, strContentsWithStyle);
	}
	public void setAnnotFontSizeWithId(float fontSize, long strContentsWithStyle){
		setFontSizeWithId(mNativeAnnot, fontSize, strContentsWithStyle);
	}
	public void setAnnotFontWithId(String font, long strContentsWithStyle){
		if(TextUtils.isEmpty(font)){
			font = "黑体";
		}
		setFontWithId(mNativeAnnot, font, strContentsWithStyle);
	}
	public void setAnnotItalicWithId(boolean italic, long strContentsWithStyle){
		// Italic is encoded here as 1 or 0, unlike the -1 or 0 used by the flag setters above.
		setItalicWithId(mNativeAnnot, italic==true?1:0, strContentsWithStyle);
	}
	public void setAnnotWeightWithId(int weight, long strContentsWithStyle){
		setWeightWithId(mNativeAnnot, weight, strContentsWithStyle);
	}
	public void setAnnotTextCodePositionWithId(float x, float y, long strContentsWithStyle){
		setTextCodePositionWithId(mNativeAnnot, x,y, strContentsWithStyle);
	}
	public void setAnnotRectWithId(float[] rect, long strContentsWithStyle){
		setRectWithID(mNativeAnnot, rect, strContentsWithStyle);
	}
	public void setAnnotContentsWithId(String contents, long strContentsWithStyle){
		setContentsWithId(mNativeAnnot, contents, strContentsWithStyle);
	}
	public long annotAppendSubNode(String nodeName){
		return appendSubNode(mNativeAnnot, nodeName);
	}
	public void setAnnotTextWeight(int paducent){
		setWeight(mNativeAnnot, paducent);
	}
	public long deleteAnnot() {
		long wReturn = delete(mNativeAnnot);
		Log.i(LOG_TAG, "====annot delete result: "+wReturn);
		// The handle is cleared after the native delete so that later calls pass 0 rather than a
		// freed handle. The returned value is native code's result, which is not checked here.
		mNativeAnnot = 0;
		return wReturn;
	}
	
}
