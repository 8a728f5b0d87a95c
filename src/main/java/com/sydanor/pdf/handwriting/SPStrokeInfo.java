package com.sydanor.pdf.handwriting;

/**
 * Page strokes.
 */
public class SPStrokeInfo {
	/**
	 * The index is stored as given; nothing here checks it against the document's page count.
	 */
	private int pageIndex;
	private SPStrokeTimedPoint stroke;

	/**
	 * Sets the page index and strokes.
	 * @param pageIndex Page index number.
	 * @param stroke Strokes.
	 */
	public SPStrokeInfo(int pageIndex,SPStrokeTimedPoint stroke){
		this.pageIndex = pageIndex;
		// The stroke is held by reference, so later edits to its points show through this object.
		this.stroke = stroke;
	}
	
	/**
	 * Gets the page index.
	 * @return Page index.
	 */
	public int getPageIndex(){
		return this.pageIndex;
	}
	
	/**
	 * Gets strokes.
	 * @return Strokes.
	 */
	public SPStrokeTimedPoint getStroke(){
		return this.stroke;
	}
	
	/**
	 * Sets up the page index.
	 * @param pageIndex Page index.
	 */
	public void setPageIndex(int pageIndex){
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Sets up strokes.
	 * @param stroke Strokes.
	 */
	public void setStroke(SPStrokeTimedPoint stroke){
		this.stroke = stroke;
	}
}
