/*
 * Writes each collected handwriting session as a stamp annotation on its page. saveHandwriting
 * walks the SPHandwritingInfo list and passes each one's strokes and bounds to writeAnnotation.
 * writeAnnotation turns the padded dirty rect into user-space bounds and builds a PDF content
 * stream with one marked-content block per stroke. It attaches the stream to a new stamp either as
 * vector data relative to the box's lower-left corner or as an appearance in absolute coordinates.
 * The pageIndex and saveRelativeVector fields are set by saveHandwriting before each
 * writeAnnotation call, which reads them.
 */
package com.almetix.iapppdf.handwritingutil;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;

import java.io.FileOutputStream;
import java.util.LinkedList;

/**
 *
 * SPHandwritingUtils.class
 * 提供手写批注保存图章工具类
 */

public class SPHandwritingUtils {
    public final static String LOG_TAG = "SPHandwritingUtils";
    private SPView view;
    private LinkedList<SPHandwritingInfo> infos = new LinkedList<>();
    /**
     * Stays -1 until a save runs, and saveHandwriting returns it unchanged when the list is empty.
     */
    private int pageIndex = -1;
    private boolean multiplyBlend;
    private boolean saveRelativeVector = true;//使用向量方式保存手写

    public SPHandwritingUtils(SPView view, LinkedList<SPHandwritingInfo> infos, boolean multiplyBlend) {
        this.view = view;
        this.infos = infos;
        this.multiplyBlend = multiplyBlend;
    }

    /**
     * 保存手写批注
     *
     * @param userName    批注标题
     * @param uniqueName  批注ＩＤ
     * @param annotInfo   批注信息
     */
    private void writeAnnotation(
            int pageIndex,
            LinkedList<SPStrokeTimedPoint> listStroke,
            RectF rect,
            float maxPenWidth,
            int pencolor,
            String userName,
            String uniqueName,
            String annotInfo,
            boolean isRelative
    ) {
        // Holds the width string of the current subpath, so a width change can be detected and a
        // new subpath started.
        String lastPressure = "";
        StringBuilder sbuf = new StringBuilder("");
        PointF pointF = new PointF(rect.left, rect.bottom);//左下角点
        PointF pointF2 = new PointF(rect.right, rect.top); //右上角点

        //包围盒按笔宽扩大
        float extra = maxPenWidth * 2.0f;
        // The padding is twice the largest pen width in input coordinates, so wide lines at the
        // edges stay inside the box. The swaps below order the converted corners whatever flip or
        // rotation the conversion applied.
        PointF pointMinF = new PointF(rect.left - extra, rect.bottom + extra);
        PointF pointMaxF = new PointF(rect.right + extra, rect.top - extra);

        //坐标系统
        if (isRelative) {
            //屏幕相对坐标转换－－用户坐标
            view.coordinateViewToUser(this.pageIndex, pointMinF);
            view.coordinateViewToUser(this.pageIndex, pointMaxF);
            view.coordinateViewToUser(this.pageIndex, pointF);
            view.coordinateViewToUser(this.pageIndex, pointF2);
        } else {
            //PDF页面坐标系
            float pnt[] = new float[2];//用户坐标系统的点
            SPPage page = view.getDocument().getPages().getPage(this.pageIndex);

            // The page view aspect ratio serves as the zoom for the device-to-page step. If
            // page.load fails, the four points stay in input coordinates.
            float zoom = view.getPageViewAspectRatio(this.pageIndex) * 1;

            boolean result = page.load();
            if (result) {
                pnt[0] = pointMinF.x;
                pnt[1] = pointMinF.y;

                page.transformDevToPage(zoom, 0L, pnt);
                page.transformPointPageToUser(pnt);
                pointMinF.set(pnt[0], pnt[1]);
                pnt[0] = pointMaxF.x;
                pnt[1] = pointMaxF.y;
                page.transformDevToPage(zoom, 0L, pnt);
                page.transformPointPageToUser(pnt);
                pointMaxF.set(pnt[0], pnt[1]);
                pnt[0] = pointF.x;
                pnt[1] = pointF.y;
                page.transformDevToPage(zoom, 0L, pnt);
                page.transformPointPageToUser(pnt);
                pointF.set(pnt[0], pnt[1]);
                pnt[0] = pointF2.x;
                pnt[1] = pointF2.y;
                page.transformDevToPage(zoom, 0L, pnt);
                page.transformPointPageToUser(pnt);
                pointF2.set(pnt[0], pnt[1]);
            }
        }
        //保证最小点在左下，最大点在右上
        if (pointMinF.x > pointMaxF.x) {
            float x = pointMinF.x;
            pointMinF.x = pointMaxF.x;
            pointMaxF.x = x;
        }
        if (pointMinF.y > pointMaxF.y) {
            float y = pointMinF.y;
            pointMinF.y = pointMaxF.y;
            pointMaxF.y = y;
        }

        if (pointF.x > pointF2.x) {
            float x = pointF.x;
            pointF.x = pointF2.x;
            pointF2.x = x;
        }
        if (pointF.y > pointF2.y) {
            float y = pointF.y;
            pointF.y = pointF2.y;
            pointF2.y = y;
        }
        // Each point's converted coordinates are replaced in place by offsets from the padded
        // box's lower-left corner, and all other fields are kept. The info's strokes hold these
        // relative values afterwards.
        if (saveRelativeVector) {
            //转换为相对包围盒左下角的坐标
            for (SPStrokeTimedPoint spStroke : listStroke) {
                for (SPTimedPoint point : spStroke.getTimedPoints()) {
                    float x = point.x;
                    float y = point.y;
                    float cvtX = point.cvtX;
                    float cvtY = point.cvtY;
                    float relX = cvtX - pointMinF.x;
                    float relY = cvtY - pointMinF.y;
                    point.update(x, y, point.p, relX, relY, point.action, point.tool);
                }
            }
        }


        Log.d(LOG_TAG, "Save------1");
        /* 保存时操作，直接保存为
         *  /Handwriting BMC
         *  r g b RG
         *  r g b rg
         *  1 j 1 J
         *  width  w
         *  x y     m
         *  x y     l
         *  S f
         *                                           */
        sbuf.append("q\n");
        try {
            int isFirst = 1;/*第一个笔画的情况比较特殊，没有前后笔迹*/
            for (SPStrokeTimedPoint spStroke : listStroke) {
                int c = spStroke.getStrokeColor();
                // Channels are scaled to 0..1 before two-decimal formatting; for instance, 255
                // gives 1.0 and 51 gives 0.2.
                float r = ((float) Color.red(c)) / 255;  /* normalized */
                float g = ((float) Color.green(c)) / 255;
                float b = ((float) Color.blue(c)) / 255;

                //笔画分解！！
                sbuf.append("/Handwriting BMC\n");
                sbuf.append(SPTimedPoint.fastFormat(r, 2));/*r*/
                sbuf.append(" ");
                sbuf.append(SPTimedPoint.fastFormat(g, 2));/*g*/
                sbuf.append(" ");
                sbuf.append(SPTimedPoint.fastFormat(b, 2));/*b*/
                sbuf.append(" RG\n");
                sbuf.append(SPTimedPoint.fastFormat(r, 2));/*r*/
                sbuf.append(" ");
                sbuf.append(SPTimedPoint.fastFormat(g, 2));/*g*/
                sbuf.append(" ");
                sbuf.append(SPTimedPoint.fastFormat(b, 2));/*b*/
                // RG and rg set the stroke and fill colors to the same values, and 1 j 1 J selects
                // round line joins and caps.
                sbuf.append(" rg\n 1 j 1 J\n");
                isFirst = 1;


                for (SPTimedPoint current : spStroke.getTimedPoints()) {
                    // Each ACTION_DOWN point begins a new subpath; the previous one is closed with
                    // S f except before the first one of each stroke.
                    if (current.action == MotionEvent.ACTION_DOWN) {
                        if (isFirst == 0) {/*第一次不需要“S f”*/
                            sbuf.append("S f\n");
                        }
                        sbuf.append(current.sp);/*width*/
                        sbuf.append(" w\n");
                        sbuf.append(current.scoor);/*x y*/
                        sbuf.append(" m\n");
                        lastPressure = current.sp;
                    } else {
                        // A path has a single width, so when the width string changes the path
                        // ends at this point and a new one starts there with the new width,
                        // keeping the line unbroken. Widths 1.2, 1.2, 1.5 give: 1.2 w, m, l, l, S
                        // f, 1.5 w, m.
                        if (lastPressure.compareTo(current.sp) == 0) {
                            sbuf.append(current.scoor);/*x y*/
                            sbuf.append(" l\n");
                        } else {
                            sbuf.append(current.scoor)/*x y*/.append(" l\nS f\n");/*画线*/
                            sbuf.append(current.sp);/*width*/
                            sbuf.append(" w\n");
                            sbuf.append(current.scoor);/*x y*/
                            sbuf.append(" m\n");
                            lastPressure = current.sp;
                        }
                    }
                    isFirst = 0;
                }
                // The final S f strokes the stroke's last subpath before its color changes.
                if (isFirst == 0) {
                    sbuf.append("S f\n");
                }
                sbuf.append("EMC\n");
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while building the stream shows a toast and writes no
            // annotation.
            ToastUtils.showToast(view.getContext(), SPStringConstant.OUT_OF_MEMORY);
            return;
        }

        // The q ... Q pair saves and restores the graphics state around the whole stream, so its
        // colors and widths stay inside it.
        sbuf.append("Q");

        Log.d(LOG_TAG, "Save------2");

        //save data to pdf.
        SPPage page = view.getDocument().getPages().getPage(this.pageIndex);

        // Nothing is written when the page is not found. Otherwise the page is freed and refreshed
        // after the annotation is set up.
        if (page != null) {
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            if (multiplyBlend) {
                annot.setBlendMode("Multiply");
            }
            annot.setTitle(userName);
            annot.setUniqueName(uniqueName);
            annot.setAnnotInfo(annotInfo);
            annot.setAnnotID(null);
            if (view.getAnnotLock()) {
                annot.setLock(true);
            }

            // Vector mode uses the padded box as the annotation rectangle together with the
            // box-relative stream. Otherwise the stream, encoded in the platform default charset,
            // is set as an appearance in absolute coordinates.
            if (saveRelativeVector) {
                Log.i(LOG_TAG, "====handwriteUtil saveVectorData call.");
                Log.i(LOG_TAG, "====1 pointMinF:" + pointMinF);
                Log.i(LOG_TAG, "====1 pointMaxF:" + pointMaxF);
                annot.setRect(new float[]{pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y});
                annot.setVertorData(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, sbuf.toString());
            } else {
                annot.setFormApByAbsoluteCoordinate(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, sbuf.toString().getBytes());
            }
            page.free();

            view.getDocument().refreshPage(this.pageIndex, false);
        }

        Log.d(LOG_TAG, "Save------3");

    }

    /**
     * Writes the string as UTF-8, replacing any existing file; any exception is printed and
     * swallowed.
     */
    private void writeStringToFile(String sbuf, String filePath) {
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            out.write(sbuf.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last saved page index. It returns -1 as soon as an info with no strokes is met:
     * infos before it are already written and later ones are skipped.
     */
    public int saveHandwriting() {
        if (infos.size() == 0) {
            return pageIndex;
        }
        for (SPHandwritingInfo info : infos) {
            pageIndex = info.getPageIndex();
            LinkedList<SPStrokeTimedPoint> listStroke = info.getStrokes();
            if (listStroke.size() == 0) {
                return -1;
            }
            // Taken from each info before writing, because writeAnnotation reads the field rather
            // than a parameter.
            saveRelativeVector = info.isSaveRelativeVector();
            writeAnnotation(
                    pageIndex,
                    listStroke,
                    info.getDirtyRect(),
                    info.getMaxPenWidth(),
                    info.getPenColor(),
                    info.getUserName(),
                    info.getUniqueName(),
                    info.getAnnotInfo(),
                    info.isRelativeCoordinate()
            );
        }
        return pageIndex;
    }
}
