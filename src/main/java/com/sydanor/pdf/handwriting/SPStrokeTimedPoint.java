package com.sydanor.pdf.handwriting;

import java.util.LinkedList;

/**
 * Page strokes.
 */
public class SPStrokeTimedPoint {
	private int strokeColor;       // Stroke color.
	private int penType;           // Pen type.
	/**
	 * Points keep insertion order, which is the drawing order of the stroke.
	 */
	private LinkedList<SPTimedPoint> timedPoints = new LinkedList<SPTimedPoint>();
	
	/**
	 * Adds to regular trajectories.
	 * @param p Point.
	 * @return Returns true if adds to list, otherwise false.
	 */
	public boolean add(SPTimedPoint p){
		// A LinkedList accepts null and duplicates, so this always returns true.
		return timedPoints.add(p);
	}
	
	/**
	 * Empties the list of regular trajectories.
	 */
	public void clear(){
		timedPoints.clear();
	}
	
	/**
	 * Gets the pen type.
	 * @return The type of the pen.
	 */
	public int getPenType(){
		return penType;
	}
	
	/**
	 * Gets the stroke color.
	 * @return Stroke color.
	 */
	public int getStrokeColor(){
		return strokeColor;
	}
	
	/**
	 * Gets a list of regular trajectories.
	 * @return A list of regular trajectories.
	 */
	public LinkedList<SPTimedPoint> getTimedPoints(){
		// This is the live list, not a copy; changes made by callers alter this stroke.
		return timedPoints;
	}
	
	/**
	 * Sets up the pen type.
	 * @param penType The pen type.
	 */
	public void setPenType(int penType){
		this.penType = penType;
	}
	
	public void setStrokeColor(int strokeColor){
		this.strokeColor = strokeColor;
	}
}
