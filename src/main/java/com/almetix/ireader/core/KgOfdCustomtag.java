/*
 * Wraps a native custom-tag node handle together with the handle of its document, and reads the
 * node's name, text and position through native calls. getChild and getNext return new wrappers on
 * the same document handle, or null when the native side returns 0, so the tree is walked by going
 * down to a child and then across through siblings. getTextRect follows a native chain of
 * highlight records until a 0 handle and groups their rectangles by zero-based page index.
 */
package com.almetix.ireader.core;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文档中的自定义标签节点
 * 
 */
public class KgOfdCustomtag {

	private final String TAG = "KgOfdCustomtag";
	//原生节点句柄
	private long nativeCustomtag;
	//文档句柄
	private long nativeDocHandle;

	/**
	 * 构造函数
	 * 
	 * @param docHandle 文档句柄
	 * @param customtag 指定的节点句柄
	 */
	public KgOfdCustomtag(long docHandle, long customtag){
		this.nativeCustomtag = customtag;
		this.nativeDocHandle = docHandle;
	}

	/**
	 * 获取当前节点的名称
	 * 
	 * @return 返回标题名称
	 */
	public String getTitle() {
		return getCustomtagName(nativeCustomtag);
	}
	
	/**
	 * 获取当前节点的子节点
	 * 
	 * @return 子节点
	 */
	public KgOfdCustomtag getChild() {
		long child = Down(nativeCustomtag);
		if( child != 0 ){
			KgOfdCustomtag customtag = new KgOfdCustomtag(nativeDocHandle, child);
			return customtag;
		}
		return null;
	}
	
	/**
	 * 获取当前节点的下一个节点
	 * 
	 * @return 下一个节点
	 */
	public KgOfdCustomtag getNext() {
		long next = Next(nativeCustomtag);
		if( next != 0 ){
			return new KgOfdCustomtag(nativeDocHandle, next);
		}
		return null;
	}

	
	/**
	 * 获取当前节点的位置
	 * 
	 * @return 当前节点的位置
	 */
	public int[] getPosition() {
		int[] customtagPos = getCustomtagPos(nativeDocHandle, nativeCustomtag);
		if(customtagPos!=null&&customtagPos.length!=0){
			// The first native element is a one-based page number; shifting it makes it a
			// zero-based page index, so 3 becomes 2. Null or empty arrays are returned unchanged.
			customtagPos[0] -= 1;
		}
		return customtagPos;
	}
	
	
	/**
	 * 获取当前节点的文本
	 * @return 当前节点的文本
	 */
	public String getText() {
		return getCustomtagText(nativeDocHandle ,nativeCustomtag);
	}

	public native long Down(long customtagHandle);

	public native long Next(long customtagHandle);

	public native String getCustomtagName(long customtagHandle);

	public native int[] getCustomtagPos(long docHandle, long nativeCustomtag);

	public native String getCustomtagText(long docHandle, long nativeCustomtag);
	
	public native long getHighLight(long docHandle, long nativeCustomtag);
	
	public native float[] getHighLightInfo(long docHandle, long highLight);
	
	public native long getHighLightNext(long docHandle, long highLight);
	
	public native long getHighLightFree(long docHandle, long highLight);

	
	/**
	 * 获取节点文本所在的矩形区域，按页面索引分组
	 * 
	 * @return 页面索引到矩形列表的映射
	 */
	public HashMap<Integer, ArrayList<RectF>> getTextRect(){
		Log.i(TAG, "====getTextRect call");
		HashMap<Integer, ArrayList<RectF>> rects = new HashMap<Integer, ArrayList<RectF>>();
		
		long highLight = getHighLight(nativeDocHandle, nativeCustomtag);
		Log.i(TAG, "====getTextRect hightLightObj:"+highLight);
		while(highLight !=0){
			
			float[] highlightArr = getHighLightInfo(nativeDocHandle, highLight);
			// A null record is skipped, but the chain still advances to the next highlight.
			if(highlightArr!=null){
				// Each record is read as page number, x, y, width, height, and the page is made
				// zero-based before grouping.
				int pageNO = (int)highlightArr[0];
				pageNO = pageNO - 1;
				if(rects.containsKey(pageNO)){
					
					// Width and height are added to the origin to get right and bottom, so x=10
					// with width 50 gives right=60.
					rects.get(pageNO).add(new RectF(highlightArr[1],highlightArr[2],highlightArr[1]+highlightArr[3], highlightArr[2]+highlightArr[4]));
				}else {
					
					ArrayList<RectF> customtagTextList = new ArrayList<RectF>();
					customtagTextList.add(new RectF(highlightArr[1],highlightArr[2],highlightArr[1]+highlightArr[3], highlightArr[2]+highlightArr[4]));
					rects.put(pageNO, customtagTextList);
				}
			}
			highLight = getHighLightNext(nativeDocHandle, highLight);
			Log.i(TAG, "====getTextRect hightLightObj next:"+highLight);
		}
		
		getHighLightFree(nativeDocHandle, highLight);
		return rects;
	}
	
}
