/*
 * Splits a page into a tree of tiles by halving each node's rectangle into top and bottom children
 * while the node is visible and its estimated area exceeds the limit. Bounds are kept as fractions
 * of the page: each child's unit-square rectangle is mapped into its parent's, and pixel bounds
 * come from scaling by the page layout's pageRect. render grows the tree recursively, and refresh
 * walks the visible, oversized nodes.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class TileNode{
	private static final int MAX_TILE_AREA = 65535;

	private Matrix matrix;
	private TileNode sibling;

	private final PageView pageLayout;
	private Rect pixelBounds;
	private RectF screenBounds;
	private TileNode[] children;

	private final RectF bounds;
	private int depth;
	private SPView view;

	public TileNode(SPView view,PageView pageLayout,TileNode parent,TileNode sibling,RectF bounds,int depth) {
		matrix = new Matrix();
		this.view = view;
		this.pageLayout = pageLayout;
		this.sibling = sibling;
		this.bounds = mapToParent(bounds,parent);
		this.depth = depth;
	}

	/**
	 * For example, parent 0,0,1,0.5 and child 0,0.5,1,1 give 0,0.25,1,0.5.
	 */
	private RectF mapToParent(RectF bounds,TileNode parent){
		if(parent == null){
			return bounds;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(parent.bounds.width(),parent.bounds.height());
		matrix.postTranslate(parent.bounds.left,parent.bounds.top);
		RectF out = new RectF();
		matrix.mapRect(out,bounds);
		return out;
	}

	private void subdivide(){
		if(isTooLarge() && children == null && isVisible()){
			RectF topLeft = new RectF(0,0,1,0.5f);
			RectF bottomLeft = new RectF(0,0.5f,1,1);
			// Depth doubles at each level (1, 2, 4 from a root of 1), and isTooLarge divides by
			// depth squared, so each level cuts the estimated area by four.
			int childDepth = 2 * depth;
			TileNode bottom = new TileNode(view,pageLayout,this,null,bottomLeft,childDepth);
			children = new TileNode[]{
				new TileNode(view,pageLayout,this,bottom,topLeft,childDepth),
				bottom
			};
		}
	}

	private boolean isVisible(){
		return RectF.intersects(view.getViewRect(),getScreenBounds());
	}

	/**
	 * Screen and pixel bounds are computed once and cached, so later changes to pageRect do not
	 * show in them.
	 */
	private RectF getScreenBounds(){
		if(screenBounds == null){
			screenBounds = new RectF(getPixelBounds());
		}
		return screenBounds;
	}

	private Rect getPixelBounds(){
		if(pixelBounds == null){
			matrix.reset();
			matrix.postScale(pageLayout.pageRect.width(),pageLayout.pageRect.height());
			matrix.postTranslate(pageLayout.pageRect.left,pageLayout.pageRect.top);
			RectF f = new RectF();
			matrix.mapRect(f,bounds);
			pixelBounds = new Rect((int)f.left,(int)f.top,(int)f.right,(int)f.bottom);
		}
		return pixelBounds;
	}

	private boolean isTooLarge(){
		float scale = view.getZoom();
		float area = view.getWidth() * scale * pageLayout.toViewY(scale);
		return (area / (depth * depth)) > MAX_TILE_AREA;
	}

	public RectF clipToVisible(RectF bounds){
		return null;
	}

	public void render(){
		subdivide();
		if(children != null){
			for(TileNode node : children){
				node.render();
			}
		}
	}

	public void refresh(TileNode sibling){
		if(isVisible()){
			if(!isTooLarge()){
				getScreenBounds();
			}else if(children != null){
				// Recurses on the children; the sibling argument is ignored.
				children[0].refresh(children[0].sibling);
				children[1].refresh(children[1].sibling);
			}
		}
	}
}
