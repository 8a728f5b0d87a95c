/*
 * Converts a point from zoomed view coordinates into a page's coordinate space. On the first
 * mapPoint it builds pageMatrix from the page crop box and rotation with y flipped, and zoomMatrix
 * from the view bounds and zoom, then inverts both. Each mapPoint then undoes the zoom first and
 * the page transform second.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;

public class PageTransform {
	private Matrix pageMatrix;
	private Matrix zoomMatrix;
	private PageView layout;
	private SPDocument document;
	private boolean initialized = false;
	private float zoom;
	private float[] matrixValues = new float[9];
	private RectF viewBounds;
	
	public PageTransform(SPDocument document) {
		this.document = document;
	}

	/**
	 * Applies only the affine part of m and reuses the shared matrixValues buffer.
	 */
	private void transformPoint(Matrix m, PointF fp, float fx, float fy) {
		m.getValues(matrixValues);
		fp.x = matrixValues[0]*fx+matrixValues[1]*fy+matrixValues[2];
		fp.y = matrixValues[3]*fx+matrixValues[4]*fy+matrixValues[5];
	}
	
	private void toViewSpace(PointF fp) {
		transformPoint(zoomMatrix, fp, fp.x, fp.y);
	}
	
	// Maps a point from unzoomed view space back into page coordinates.
	private void toPageSpace(PointF fp) {
		transformPoint(pageMatrix, fp, fp.x, fp.y);
	}
	
	/**
	 * Zoom and view bounds come from the layout when one is set, otherwise from setZoom and
	 * setViewBounds.
	 */
	private void initMatrices(PointF fp, int page) {
		SPRect pageRect = document.getPageBounds(page, SPBoxEnum.CROP);
		int rotate = (int)document.getPageRotate(page);
		float zoom = 0;
		RectF fpageRect = new RectF(pageRect.llx, pageRect.lly,pageRect.urx, pageRect.ury);
		pageMatrix = buildMatrix(fpageRect, 1, -1, -rotate);
		if (layout != null) {
			viewBounds = layout.getZoomedRect();
			zoom = layout.getScale();
		} else {
			zoom = this.zoom;
		}
		fpageRect.set(0, 0, viewBounds.width(), viewBounds.height());
		zoomMatrix = buildMatrix(fpageRect, zoom, zoom, 0);
		pageMatrix.invert(pageMatrix);
		zoomMatrix.invert(zoomMatrix);
		initialized = true;
	}

	/**
	 * Rotates, scales, then shifts the mapped rect to the origin; mapRect overwrites rect. For
	 * example, crop box 0,0,600,800 with scale 1,-1 and no rotation maps page point 100,700 to
	 * 100,100.
	 */
	Matrix buildMatrix(RectF rect, float x, float y, int rotate) {
		Matrix m1 = new Matrix();
		Matrix m = new Matrix();
		m1.postRotate(rotate);
		m.postScale(x, y);
		m1.postConcat(m);
		m1.mapRect(rect);
		m.reset();
		m.postTranslate(-rect.left, -rect.top);
		m1.postConcat(m);
		m.reset();
		m.postScale(1, 1);
		m1.postConcat(m);
		return m1;
	}
	
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	/**
	 * 映射点坐标,使其诉具体页内
	 * @param fp
	 * @param page
	 */
	public void mapPoint(PointF fp, int page) {
		// The matrices are built once and reused, so a new zoom or page needs
		// setInitialized(false) first.
		if (!initialized) {
			initMatrices(fp, page);
		}
		
		if (initialized){
			toViewSpace(fp);
			toPageSpace(fp);
		}
	}

	public void setViewBounds(RectF vb) {
		viewBounds = vb;
	}

	public void setLayout(PageView view) {
		this.layout = view;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

}
