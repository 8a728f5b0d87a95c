/*
 * Writes the engine's path geometry as PDF path operators into the StringBuilder supplied through
 * setPDFStr. OnCompose appends moveto (m) and curveto (c) lines, and OnStrokeEnd appends closepath
 * (h) and fill (f), so each stroke becomes one filled shape in the text. The builder must be set
 * before any event that writes to it; the other callbacks and setters do nothing.
 */
package com.almetix.sdk.handwriting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

public class KGListenerSavePDF implements KGHandwritingListener {
    private static final String TAG = "KGListenerSavePDF";
    public static final int ID_ONPREPAREPATH = 0;
    public static final int ID_ONADDMOVETO = 1;
    public static final int ID_ONADDBEZIERPATH = 2;
    public static final int ID_ONCLOSEPATH = 3;
    public static final int ID_ONFILLPATH = 4;
    
    private StringBuilder pdfStr;
    public KGListenerSavePDF() {
        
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
        // Ends the stroke's shape: h closes the current subpath and f fills it. Both are appended
        // on the same line as the last curve.
        pdfStr.append(" h\nf");
    }
    
    @Override
    public void OnCompose(int arraysize, int[] isPrepareMoveBezier, float[] fControlX1, float[] fControlY1, 
                float[] fControlX2, float[] fControlY2, float[] fEndpointX, float[] fEndpointY) {
        String pdf;
        if(arraysize<=0){
            return;
        }
        for(int i=0;i<arraysize;i++){
            switch(isPrepareMoveBezier[i]){
                case ID_ONADDMOVETO:
                	// Only an empty builder omits the leading newline, so the first move starts
                	// the text. For a move to (1, 2), then a curve and a stroke end, the result is
                	// "1.000 2.000 m\n... c h\nf".
                	if( pdfStr.length()<=0 ){
                		pdf = "%.3f %.3f m";
                	} else {
                		pdf = "\n%.3f %.3f m";
                	}
                    // 移动点坐标使用第一组坐标数组
                    pdfStr.append(String.format(pdf, fControlX1[i], fControlY1[i]));
                    break;
                case ID_ONADDBEZIERPATH:
                    pdfStr.append(String.format("\n%.3f %.3f %.3f %.3f %.3f %.3f c", fControlX1[i], fControlY1[i], fControlX2[i], fControlY2[i], fEndpointX[i], fEndpointY[i]));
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
	public void setPDFStr(StringBuilder pdfStr) {
		Log.i(TAG, "====pdf KGListenerSavePDF setPDFStr fun() called");
		this.pdfStr = pdfStr;
	}



	@Override
	public void setPath(Path path) {
		
	}
}
