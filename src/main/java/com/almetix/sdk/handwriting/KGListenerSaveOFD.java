/*
 * Writes the engine's path geometry as text commands into a StringBuilder supplied through
 * setPDFStr. Only OnCompose produces output; every single-event callback and the canvas, paint and
 * path setters do nothing. The builder must be set before the first OnCompose call, and it keeps
 * accumulating across calls until its owner clears it.
 */
package com.almetix.sdk.handwriting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

/**
 * OFD保存
 */
public class KGListenerSaveOFD implements KGHandwritingListener {
    private static final String LOG_TAG = "KGListenerSaveOFD";
    public static final int ID_ONPREPAREPATH = 0;
    public static final int ID_ONADDMOVETO = 1;
    public static final int ID_ONADDBEZIERPATH = 2;
    public static final int ID_ONCLOSEPATH = 3;
    public static final int ID_ONFILLPATH = 4;
    
    private StringBuilder ofdStr;
	
    public KGListenerSaveOFD() {
        
    }
    @Override
    public void OnStrokeBeginning() {
    }
    
    @Override
    public void OnPreparePath() {
    }
    
    @Override
    public void OnAddMoveTo(float fStartX, float fStartY) {
    }
    
    @Override
    public void OnAddBezierPath(float fControlX1, float fControlY1 , float fControlX2 , float fControlY2 , float fEndpointX , float fEndpointY ) {
    }
    
    @Override
    public void OnClosePath() {
    }
    
    
    @Override
    public void OnFillPath() {
    }
    
    @Override
    public void OnStrokeEnd() {
    }
    
    @Override
    public void OnCompose(int arraysize, int[] isPrepareMoveBezier, float[] fControlX1, float[] fControlY1, 
                float[] fControlX2, float[] fControlY2, float[] fEndpointX, float[] fEndpointY) {
        String ofd;
        if(arraysize<=0){
            return;
        }
        // Only move (1) and Bezier (2) codes write text; prepare, close and fill codes are
        // skipped.
        for(int i=0;i<arraysize;i++){
            switch(isPrepareMoveBezier[i]){
                case ID_ONADDMOVETO:
                	// The newline prefix depends on the shared builder, not on this call, so a
                	// move goes on its own line whenever anything has already been written. For a
                	// move to (1, 2) followed by a curve, an empty builder gets "M 1.000 2.000\nB
                	// c1x c1y c2x c2y ex ey", with three decimals per value.
                	if( ofdStr.length()<=0 ){
                		ofd = "M %.3f %.3f";
                	} else {
                		ofd = "\nM %.3f %.3f";
                	}
                    // 移动点坐标使用第一组坐标数组
                    ofdStr.append(String.format(ofd, fControlX1[i], fControlY1[i]));
                    break;
                case ID_ONADDBEZIERPATH:
                    ofdStr.append(String.format("\nB %.3f %.3f %.3f %.3f %.3f %.3f", fControlX1[i], fControlY1[i], fControlX2[i], fControlY2[i], fEndpointX[i], fEndpointY[i]));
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
		
	}
	@Override
	public void setPDFStr(StringBuilder ofdStr) {
		Log.i(LOG_TAG, "====pdf KGListenerSaveOFD setPDFStr fun() called");
		this.ofdStr = ofdStr;
	}
}
