/*
 * Prints the pages of an IAppPDFView through the Android print framework by rasterizing each page
 * and placing the bitmaps in a PDF. The framework first calls onLayout, which fixes the page width
 * from A4, saves the chosen print attributes and reports the page count. onWrite then builds a
 * PrintedPdfDocument from those saved attributes, draws every requested page with drawPage and
 * writes the result to the destination descriptor. It finally reports the written pages as merged
 * ranges. Both steps run as AsyncTasks on the thread pool, and a cancellation signal cancels the
 * running task.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.util.SparseIntArray;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KGPdfPrintDocumentAdapter extends PrintDocumentAdapter {
    public static final String TAG = "PageShowActivity";
    private Context context;
    private IAppPDFView pdfView;
    /**
     * Both the layout and write loops walk the zero-based indices 0 to pageCount-1.
     */
    private int pageCount;
    private PrintAttributes printAttributes;
    /**
     * Set by onLayout and read by drawPage, so it stays 0 until a layout has run.
     */
    private int pageWidth;
    /**
     * Non-null codes from doInBackground; a null result marks a cancelled run, which is handled by
     * onCancelled instead of onPostExecute.
     */
    private static final int RESULT_SUCCESS = 2;
    private static final int RESULT_FAILED = 1;

    public KGPdfPrintDocumentAdapter(Context context, IAppPDFView pdfView, int pageCount) {
        super();
        this.pageCount = pageCount;
        this.context = context;
        this.pdfView = pdfView;
    }

    /**
     * Scales the bitmap uniformly to fill the page width. For example, a bitmap 1190 wide with
     * pageWidth 595 gives sx 0.5, so a height of 1684 becomes 842. A null bitmap leaves the page
     * blank.
     */
    private void drawPage(PdfDocument.Page page, int pageIndex) {
        Canvas canvas = page.getCanvas();
        int pagenumber = pageIndex + 1;

        Log.d(TAG, "pagenumber = " + pagenumber);
        Bitmap bitmap = pdfView.pageToBitmap(pagenumber - 1);

        Paint paint = new Paint();
        if (bitmap != null) {
            int iw = bitmap.getWidth();
            int ih = bitmap.getHeight();
            float sx = (float)pageWidth / (float)iw;

            Matrix m = new Matrix();
            m.postScale(sx, sx);

            canvas.drawBitmap(bitmap, m, paint);
        }
    }

    /**
     * Ranges are inclusive at both ends and are compared against zero-based page indices; an empty
     * array matches nothing.
     */
    private boolean isPageInRanges(PageRange[] ranges, int page) {
        for (int i = 0; i < ranges.length; i++) {
            if ((page >= ranges[i].getStart()) &&
                    (page <= ranges[i].getEnd())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges ascending values that differ by at most 1 into one range, and the inner loop advances
     * the outer index. For example, values 0,1,2,5,7,8 give 0-2, then 5-5 because 7-5 is 2, then
     * 7-8. Empty input gives an empty array.
     */
    private PageRange[] buildPageRanges(final SparseIntArray pr) {
        List<PageRange> prs = new ArrayList<PageRange>();
        int s = pr.size();
        for (int i = 0; i < s; i++) {
            int start = pr.valueAt(i);
            int curr = start;
            while (((i+1) < s) &&
                    ((pr.valueAt(i+1) - curr) <= 1)) {
                i++;
                curr = pr.valueAt(i);
            }
            int end = curr;
            prs.add(new PageRange(start, end));
        }
        PageRange[] ret = new PageRange[prs.size()];
        prs.toArray(ret);
        return ret;
    }

    /**
     * The width is computed in points with integer math: A4's 8270 mils times 72, divided by 1000,
     * gives 595.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         final LayoutResultCallback callback,
                         Bundle metadata) {

        // Page width in points, always based on A4
        pageWidth = PrintAttributes.MediaSize.ISO_A4.getWidthMils() * 72 / 1000;
        new AsyncTask<Void, Void, Integer>() {
            // It has no body, so the loop below only polls for cancellation once per page.
            private void layoutPage() {
            }
            @Override
            protected void onPreExecute() {
                // Cancelling the print job cancels this task, so the isCancelled check returns
                // null and onCancelled reports onLayoutCancelled.
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        cancel(true);
                    }
                });
                // Saved on the main thread before the background work starts; onWrite builds its
                // document from this, so a write depends on an earlier layout.
                printAttributes = newAttributes;
            }

            @Override
            protected Integer doInBackground(Void... args) {
                try {
                    for (int i = 0; i < pageCount; i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        layoutPage();
                    }
                } catch (Exception e) {
                    return RESULT_FAILED;
                }

                return RESULT_SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == RESULT_FAILED) {
                    callback.onLayoutFailed(null);
                } else if (result == RESULT_SUCCESS) {
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_view.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pageCount)
                            .build();
                    // false reports that the layout did not change.
                    callback.onLayoutFinished(info, false);
                }
            }

            @Override
            protected void onCancelled(Integer result) {
                callback.onLayoutCancelled();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    @Override
    public void onWrite(final PageRange[] pages,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            private final SparseIntArray pageRanges = new SparseIntArray();
            // Created when the task object is constructed, using the attributes last saved by
            // onLayout; it is closed in onPostExecute or onCancelled.
            private final PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, printAttributes);

            @Override
            protected void onPreExecute() {
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        cancel(true);
                    }
                });

            }

            @Override
            protected Integer doInBackground(Void... args) {
                // Render pages.
                for (int i = 0; i < pageCount; i++) {
                    // Cancelled, just return.
                    if (isCancelled()) {
                        return null;
                    }

                    // Add page if it is in one of the provided ranges.
                    if (isPageInRanges(pages, i)) {
                        // The key is the running count, so keys stay ascending and append is
                        // cheap; the values are the chosen page indices in ascending order, which
                        // buildPageRanges merges later.
                        pageRanges.append(pageRanges.size(), i);
                        // The zero-based source index is passed as the page number, so skipped
                        // pages leave gaps rather than renumbering.
                        PdfDocument.Page page = pdfDocument.startPage(i);
                        drawPage(page, i);
                        pdfDocument.finishPage(page);
                    }
                }

                // Only an IOException from writing becomes RESULT_FAILED; a failure while drawing
                // is not caught here.
                try {
                    // Write the document.
                    pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (IOException e) {
                    return RESULT_FAILED;
                }

                return RESULT_SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == RESULT_FAILED) {
                    callback.onWriteFailed(null);
                } else if (result == RESULT_SUCCESS) {
                    // Reports only the pages actually written; for example, indices 3,4,9 become
                    // ranges 3-4 and 9-9.
                    PageRange[] ranges = buildPageRanges(pageRanges);
                    callback.onWriteFinished(ranges);
                }
                // The document is closed after either callback, which releases it once the task
                // ends.
                pdfDocument.close();
            }

            @Override
            protected void onCancelled(Integer result) {
                callback.onWriteCancelled();
                pdfDocument.close();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
}
