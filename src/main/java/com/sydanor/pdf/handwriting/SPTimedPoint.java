package com.sydanor.pdf.handwriting;

/**
 * The points on the page.
 */
public class SPTimedPoint {
	/**
	 * Index by precision; only precisions 0 to 6 fit, larger ones throw an index exception.
	 */
	public static final int[] POW10=new int[]{1,10,100,1000,10000,100000,1000000};  // Power 10.
	public float x;                   // Page relative X.
	public float y;                   // Page relative Y.
	public float cvtX;                // Page page relative X.
	public float cvtY;                // Page page relative Y.
	public float p;                   // Pressure.
	public long timestamp;            // Timestamp.
	public int action;				  // MotionEvent of action.
	public int tool;	              // MotionEvent of tool.
	public static final int precision = 1;
	public String sp;				  // String pressure.
	public String scoor;			  // String of coordinate.

	/**
	 * Sets the coordinates, time stamp on this point.
	 * @param x Page relative X.
	 * @param y Page relative Y.
	 * @param pressure The pressure of the point.
	 * @param cvtX Page page relative X.
	 * @param cvtY Page page relative Y.
	 * @param action MotionEvent of action.
	 * @param tool MotionEvent of tool.
	 */
	public SPTimedPoint(float x, float y,float pressure,float cvtX,float cvtY,int action,int tool) {
		this.x = x;
		this.y = y;
		this.p = pressure;
		this.cvtX = cvtX;
		this.cvtY = cvtY;
		this.action = action;
		this.tool = tool;
		this.timestamp = System.currentTimeMillis();
		
		// Text forms are computed once here; writing x, y or p directly later leaves sp and scoor
		// stale.
		this.sp = fastFormat(pressure,precision);
		// With precision 1, cvtX 12.34 and cvtY 5.06 give "12.3 5.1".
		this.scoor = fastFormat(cvtX,precision)+" "+fastFormat(cvtY,precision);
	}
	
	public SPTimedPoint(float x, float y,float pressure,int action,int tool) {
		this.x = x;
		this.y = y;
		this.p = pressure;
		this.action = action;
		this.tool = tool;
		this.timestamp = System.currentTimeMillis();
		
		this.sp = fastFormat(pressure,precision);
		// This form has no converted coordinates, so scoor is built from x and y and cvtX, cvtY
		// stay 0.
		this.scoor = fastFormat(x,precision)+" "+fastFormat(y,precision);
	}
	
	/**
	 * Sets the coordinates, pressure, timestamp and state.
	 * @param x Page relative X.
	 * @param y Page relative Y.
	 * @param pressure The pressure of the point.
	 * @param timestamp Time stamp.
	 * @param action MotionEvent of action.
	 * @param tool MotionEvent of tool.
	 */
	public SPTimedPoint(float x, float y,float pressure,long timestamp,int action,int tool) {
		this.x = x;
		this.y = y;
		this.p = pressure;
		this.action = action;
		this.tool = tool;
		this.timestamp = timestamp;
		
		this.sp = fastFormat(pressure,precision);
		this.scoor = fastFormat(x,precision)+" "+fastFormat(y,precision);
	}
	
	/**
	 * Fast function of formatting floating point numbers. 
	 * @param d A double value.
	 * @param precision Mantissa precision.
	 * @return Return a string.
	 */
	public static String fastFormat(double d,int precision){
		StringBuilder sb = new StringBuilder();
		// Sign is written first and the magnitude rounded, so -0.04 at precision 1 prints "-0.0".
		if(d<0){
			sb.append('-');
			d=-d;
		}
		int prec = POW10[precision];
		// Adding 0.5 before the cast rounds half up on the magnitude, e.g. 2.35 at precision 1
		// gives 24, then "2.4".
		long lng = (long) (d*prec+0.5);
		// The integer part comes from dividing by 10^precision; 24 / 10 gives "2.".
		sb.append(lng/prec).append('.');
		lng%=prec;
		// Pads leading zeros of the fraction so 1.05 at precision 2 prints "1.05", not "1.5".
		for(int i=precision-1;i>0;i--){
			if(lng<POW10[i]){
				sb.append('0');
			}else {
				break;
			}
		}
		sb.append(lng);
		return sb.toString();
	}
	
	/**
	 * The Euclidean distance between two points.
	 * @param endPoint Another point.
	 * @return Distance between points.
	 */
	public float distanceTo(SPTimedPoint endPoint){
		return (float)Math.sqrt(Math.pow(endPoint.x-x,2)+Math.pow(endPoint.y-y,2));
	}

	public void update(float x, float y,float pressure,float cvtX,float cvtY,int action,int tool){
		this.x = x;
		this.y = y;
		this.p = pressure;
		this.cvtX = cvtX;
		this.cvtY = cvtY;
		this.action = action;
		this.tool = tool;
		this.timestamp = System.currentTimeMillis();

		this.sp = fastFormat(pressure,precision);
		// Keeps sp and scoor in step with the new values, as the constructors do.
		this.scoor = fastFormat(cvtX,precision)+" "+fastFormat(cvtY,precision);
	}
	
	public void update(float x, float y,float pressure,int action,int tool){
		this.x = x;
		this.y = y;
		this.p = pressure;
		this.action = action;
		this.tool = tool;
		this.timestamp = System.currentTimeMillis();

		this.sp = fastFormat(pressure,precision);
		this.scoor = fastFormat(x,precision)+" "+fastFormat(y,precision);
	}
	
	public void update(float x, float y,float pressure,long timestamp,int action,int tool){
		this.x = x;
		this.y = y;
		this.p = pressure;
		this.action = action;
		this.tool = tool;
		this.timestamp = timestamp;

		this.sp = fastFormat(pressure,precision);
		this.scoor = fastFormat(x,precision)+" "+fastFormat(y,precision);
	}
	
	/**
	 * The speed from a point to this point.
	 * @param startPoint Starting point.
	 * @return Return a speed.
	 * @see #distanceTo(SPTimedPoint)
	 */
	public float velocityFrom(SPTimedPoint startPoint){
		// Timestamps are milliseconds, so the result is distance per millisecond; equal timestamps
		// divide by zero and give infinity or NaN.
		return distanceTo(startPoint)/(this.timestamp-startPoint.timestamp);
	}
}
