/*
 * Builds the erase outline from the native engine's path events into the Path given through
 * setPath, without drawing anything. Single events and batched OnCompose calls edit that Path the
 * same way the drawing listener does, but fill events are ignored, so the finished outline stays
 * in the Path for the code that supplied it. The canvas, paint and text buffer setters do nothing,
 * and setPath must be called before the first event.
 */
package com.almetix.sdk.handwriting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

public class KGListenerEraser implements KGHandwritingListener {
    public static final int ID_ONPREPAREPATH = 0;
    public static final int ID_ONADDMOVETO = 1;
    public static final int ID_ONADDBEZIERPATH = 2;
    public static final int ID_ONCLOSEPATH = 3;
    public static final int ID_ONFILLPATH = 4;
    
    private Path curPath;
    
    public KGListenerEraser() {
    }
    

    
    @Override
    public void OnStrokeBeginning() {
    }
    
    @Override
    public void OnPreparePath() {
		curPath.rewind();
    }
    
    @Override
    public void OnAddMoveTo(float fStartX, float fStartY) {
    	curPath.moveTo(fStartX, fStartY);
    }
    
    @Override
    public void OnAddBezierPath(float fControlX1, float fControlY1 , float fControlX2 , float fControlY2 , float fEndpointX , float fEndpointY ) {
    	curPath.cubicTo(fControlX1, fControlY1, fControlX2, fControlY2, fEndpointX, fEndpointY);
    }
    
    @Override
    public void OnClosePath() {
    	curPath.close();
    }
    
    
    /**
     * Left empty, so a fill request keeps the outline instead of clearing or drawing it.
     */
    @Override
    public void OnFillPath() {
    }
    
    @Override
    public void OnStrokeEnd() {
    }
    
    @Override
    public void OnCompose(int arraysize, int[] isPrepareMoveBezier, float[] fControlX1, float[] fControlY1, 
                float[] fControlX2, float[] fControlY2, float[] fEndpointX, float[] fEndpointY) {
    	if(arraysize<=0){
    		return;
    	}
        // Action codes are read per index. A move uses the first coordinate pair, a curve uses all
        // three pairs, and unhandled codes are skipped.
        for(int i=0;i<arraysize;i++){
        	switch(isPrepareMoveBezier[i]){
			case ID_ONPREPAREPATH:
				curPath.rewind();
				Log.i("KGListenerEraser", "====KGListenerEraser rewind");
				break;
			case ID_ONADDMOVETO:
				// 移动点坐标使用第一组坐标数组
				curPath.moveTo(fControlX1[i], fControlY1[i]);
				break;
			case ID_ONADDBEZIERPATH:
				curPath.cubicTo(fControlX1[i], fControlY1[i], fControlX2[i], fControlY2[i], fEndpointX[i], fEndpointY[i]);
				break;
			case ID_ONCLOSEPATH:
				curPath.close();
				break;
			case ID_ONFILLPATH:
				break;
        	}
        }
    }



	@Override
	public void setCanvas(Canvas canvas) {
		
	}



	@Override
	public void setPaint(Paint paint) {
		
	}



	@Override
	public void setPath(Path path) {
		curPath = path;
	}


	@Override
	public void setPDFStr(StringBuilder pdfStr) {
		
	}
}
