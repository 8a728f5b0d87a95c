/*
 * Lays a shape-drawing surface and a toolbar of four shape buttons over a PDF view, and saves what
 * was drawn as page annotations. Picking a button stores the shape kind in mDrawShape, passes it
 * to the drawing surface and removes the toolbar, so only the surface stays on screen. On save,
 * each collected shape's view-space points are converted to page user coordinates and written as a
 * red line, square, circle or arrow-ended line annotation. The drawing surface is then removed and
 * the confirm listener, if set, is called.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.graphicannotview.SPGraphicAnnotView;
import com.almetix.iapppdf.graphicannotview.SPShape;
import com.almetix.iapppdf.util.SPLayoutUtil;

public class SPGraphicAnnotViews extends ViewGroup {

	private RelativeLayout rootLayout;
	private ImageButton lineButton;
    private ImageButton rectButton;
    private ImageButton ovalButton;
    private ImageButton arrowButton;

    private ImageButton extraButton1;
    private ImageButton extraButton2;
	/**
	 * May stay null; both save paths check it before calling.
	 */
	private OnClickConfirmListener confirmListener;
	private Context context;


    /**
     * Built with this group passed in, and holds the shapes that saveShapes reads.
     */
    private SPGraphicAnnotView annotView;
	private SPView pdfView;
	/**
	 * saveShapes maps LINE and ARROW to line annotations, RECT to a square annotation and OVAL to
	 * a circle annotation.
	 */
	public enum DrawShape {
		LINE, RECT, OVAL, ARROW
	}
	public interface OnClickConfirmListener{
		public void onClickConofirm();
	}
	
	/**
	 * Order matters: annotView is added first, then initView builds rootLayout, which is only then
	 * added. The toolbar becomes the later child and is drawn above the drawing surface.
	 */
	public SPGraphicAnnotViews(Context context, SPView pdfView) {
		super(context);
		this.context = context;
		this.pdfView = pdfView;
		annotView = new SPGraphicAnnotView(this.context,this);
		this.addView(annotView);
		initView();
		this.addView(rootLayout);
	}

    /**
     * For each shape, the page index comes from the start point while it is still in view
     * coordinates, and both points are then converted against that same page. A shape dragged
     * across pages is therefore placed on the page where it started.
     */
    private void saveShapes() {
        for (SPShape shape : annotView.getShapes()) {
            PointF start = shape.getStartPointF();
            PointF end = shape.getEndPointF();
            int pageIndex = pdfView.pageIndexFromPoint(start);
            //图形保存到页面上
            pdfView.coordinateViewToUser(pageIndex, start);
            pdfView.coordinateViewToUser(pageIndex, end);
            SPDocument doc;
            SPPage page;
            SPAnnotation annot;
            if (shape.getDrawShape() == DrawShape.LINE) {

                doc = pdfView.getDocument();
                page = doc.getPages().getPage(pageIndex);
                // A missing page skips this shape entirely, including the appearance update and
                // refresh below.
                if (page == null) continue;

                annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_LINE);
                System.out.println("====save p:" + start.x + "," + start.y + "," + end.x + "," + end.y);
                annot.setAnnotLine(start.x, start.y, end.x, end.y);
                annot.setColor(new float[]{1, 0, 0});

            } else if (shape.getDrawShape() == DrawShape.RECT) {
                //图形保存到页面上
                doc = pdfView.getDocument();
                page = doc.getPages().getPage(pageIndex);
                if (page == null) continue;

                annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_SQUARE);
                System.out.println("====save p:" + start.x + "," + start.y + "," + end.x + "," + end.y);
                // Sorts the corners so the rect array is min x, min y, max x, max y. A drag from
                // (300,100) to (100,250) gives [100,100,300,250]. The swap writes into the shape's
                // own PointF objects.
                if (start.x > end.x) {
                    float t = start.x;
                    start.x = end.x;
                    end.x = t;
                }
                if (start.y > end.y) {
                    float t = start.y;
                    start.y = end.y;
                    end.y = t;
                }
                annot.setRect(new float[]{start.x, start.y, end.x, end.y});
                annot.setColor(new float[]{1, 0, 0});
            } else if (shape.getDrawShape() == DrawShape.OVAL) {
                //图形保存到页面上
                doc = pdfView.getDocument();
                page = doc.getPages().getPage(pageIndex);
                if (page == null) continue;

                annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_CIRCLE);
                System.out.println("====save p:" + start.x + "," + start.y + "," + end.x + "," + end.y);
                // Same corner sorting as the rectangle branch, so the circle's bounding box is
                // never inverted.
                if (start.x > end.x) {
                    float t = start.x;
                    start.x = end.x;
                    end.x = t;
                }
                if (start.y > end.y) {
                    float t = start.y;
                    start.y = end.y;
                    end.y = t;
                }
                annot.setRect(new float[]{start.x, start.y, end.x, end.y});
                annot.setColor(new float[]{1, 0, 0});
            } else if (shape.getDrawShape() == DrawShape.ARROW) {
                doc = pdfView.getDocument();
                page = doc.getPages().getPage(pageIndex);
                if (page == null) continue;

                // An arrow is a line annotation with no ending at the start point and an open
                // arrowhead at the end point.
                annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_LINE);
                System.out.println("====save p:" + start.x + "," + start.y + "," + end.x + "," + end.y);
                annot.setAnnotLine(start.x, start.y, end.x, end.y);
                annot.setAnnotLineStyle(SPAnnotation.LineStyle.LE_None, SPAnnotation.LineStyle.LE_OpenArrow);
                annot.setColor(new float[]{1, 0, 0});

            } else {
                // A shape with any other drawShape value, such as null, is skipped before the
                // shared steps below.
                continue;
            }
            // Runs after geometry and colour are set, so the generated appearance reflects them.
            // The page is then freed and re-rendered, first in the document and then in the view.
            annot.updateAppearance();
            page.free();
            doc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        }
    }

	/**
	 * Performs the same steps in the same order as saveAndExit.
	 */
	private OnClickListener saveClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			System.out.println("=====save 1");
			saveShapes();
			removeViewInLayout(annotView);
			if (confirmListener != null) {
				confirmListener.onClickConofirm();
			}
		}
	};

	private OnClickListener emptyClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * removeViewInLayout does not request a new layout, so invalidate is called to redraw without
	 * the toolbar. The three listeners below follow the same pattern for the other shapes.
	 */
	private OnClickListener lineClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mDrawShape = DrawShape.LINE;
			annotView.setDrawShape(mDrawShape);
			removeViewInLayout(rootLayout);
            SPGraphicAnnotViews.this.invalidate();
		}
	};

    private OnClickListener rectClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDrawShape = DrawShape.RECT;
            annotView.setDrawShape(mDrawShape);
            removeViewInLayout(rootLayout);
            SPGraphicAnnotViews.this.invalidate();
        }
    };

    private OnClickListener ovalClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDrawShape = DrawShape.OVAL;
            annotView.setDrawShape(mDrawShape);
            removeViewInLayout(rootLayout);
            SPGraphicAnnotViews.this.invalidate();
        }
    };

    private OnClickListener arrowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDrawShape = DrawShape.ARROW;
            annotView.setDrawShape(mDrawShape);
            removeViewInLayout(rootLayout);
            SPGraphicAnnotViews.this.invalidate();
        }
    };

    /**
     * Stays null until a shape button is pressed.
     */
    public DrawShape mDrawShape;

	//定义view

	public void initView() {

        // The toolbar is a 32dp horizontal strip inside a full-size RelativeLayout; with no
        // positioning rules it sits at the top.
        rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		LinearLayout rootLin = new LinearLayout(context);
		LayoutParams rlplis = new LayoutParams(LayoutParams.FILL_PARENT,SPLayoutUtil.dip2px(context, 32));
		rootLin.setLayoutParams(rlplis);
		rootLin.setOrientation(LinearLayout.HORIZONTAL);
        rootLin.setBackgroundDrawable(SPLayoutUtil.getBitmapDrawable(context,"top_switcher_background"));
		rootLin.setGravity(Gravity.CENTER_HORIZONTAL);
        int w = SPLayoutUtil.dip2px(context, 24);

        // One LayoutParams instance is shared by all four buttons. Each button is 24dp, and weight
        // 1 splits any spare strip width equally among them.
        LinearLayout.LayoutParams llplis = new LinearLayout.LayoutParams(w, w);
        llplis.gravity = Gravity.CENTER_VERTICAL;
        llplis.weight = 1;

		lineButton = new ImageButton(context);
        lineButton.setLayoutParams(llplis);
		lineButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		lineButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context,"graphic_line"));
		lineButton.setOnClickListener(lineClickListener);

        rectButton = new ImageButton(context);
        rectButton.setLayoutParams(llplis);
        rectButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
        rectButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context,"graphic_rect"));
        rectButton.setOnClickListener(rectClickListener);

        ovalButton = new ImageButton(context);
        ovalButton.setLayoutParams(llplis);
        ovalButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
        ovalButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context,"graphic_circle"));
        ovalButton.setOnClickListener(ovalClickListener);

        arrowButton = new ImageButton(context);
        arrowButton.setLayoutParams(llplis);
        arrowButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
        arrowButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context,"graphic_arrow"));
        arrowButton.setOnClickListener(arrowClickListener);


		rootLin.addView(lineButton);
        rootLin.addView(rectButton);
        rootLin.addView(ovalButton);
        rootLin.addView(arrowButton);
		rootLayout.addView(rootLin);

	}

    /**
     * Every child gets the full bounds of this group and is forced visible. This is why the
     * toolbar layout overlays the drawing surface instead of sitting beside it.
     */
    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3,
                            int arg4) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            v.setVisibility(VISIBLE);
            v.layout(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Each child is measured with this group's own specs unchanged, matching the full-size
     * placement in onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

	/**
	 * Shapes are written to the document before the drawing surface is removed, and the listener
	 * is notified last.
	 */
	public void saveAndExit(){
		saveShapes();
		removeViewInLayout(annotView);
		if (confirmListener != null) {
			confirmListener.onClickConofirm();
		}
	}

	/**
	 * This overloads View's setOnClickListener with a different parameter type. It only stores the
	 * confirm callback and does not make this view clickable.
	 */
	public void setOnClickListener(OnClickConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}
	
}
