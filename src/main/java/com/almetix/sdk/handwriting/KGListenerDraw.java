/*
 * Turns path events from the native handwriting engine into drawing on an Android canvas. Events
 * arrive either one per call or batched through OnCompose, and both routes build the same Path
 * supplied by setPath. A fill draws that path onto the canvas from setCanvas with the paint from
 * setPaint. setCanvas, setPaint and setPath therefore have to be called before the first event.
 */
package com.almetix.sdk.handwriting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

public class KGListenerDraw implements KGHandwritingListener {
    private static final String LOG_TAG = "KGListenerDraw";
    public static final int ID_ONPREPAREPATH = 0;
    public static final int ID_ONADDMOVETO = 1;
    public static final int ID_ONADDBEZIERPATH = 2;
    public static final int ID_ONCLOSEPATH = 3;
    public static final int ID_ONFILLPATH = 4;
    
    private Canvas mCanvas;
    private Paint mPaint;
    private Path curPath;
    
    public KGListenerDraw() {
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
    
    
    @Override
    public void OnFillPath() {
    	// Draws the path built so far, then rewinds it so the next shape starts empty.
    	mCanvas.drawPath(curPath, mPaint);
        curPath.rewind();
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
        // Each index i reads one action code from the first array and its coordinates from the
        // same index of the other arrays. Codes other than the five handled here are skipped. For
        // codes [0,1,2,3,4], the loop rewinds, moves, adds one cubic curve, closes and draws.
        for(int i=0;i<arraysize;i++){
        	switch(isPrepareMoveBezier[i]){
			case ID_ONPREPAREPATH:
				curPath.rewind();
				Log.i(LOG_TAG, "====KGListenerDraw rewind");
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
				// Unlike OnFillPath, the batched fill keeps the path, which is cleared only when a
				// later prepare code arrives.
				mCanvas.drawPath(curPath, mPaint);
				break;
        	}
        }
    }

	@Override
	public void setCanvas(Canvas canvas) {
		mCanvas = canvas;
	}



	@Override
	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	@Override
	public void setPDFStr(StringBuilder pdfStr) {
		
	}



	@Override
	public void setPath(Path path) {
		curPath = path;
	}
}
