// Stand-in for the device's print service (Robolectric has no print shadow): print() drives the adapter as the print spooler does and keeps the output PDF in the app's cache.
package shadow.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

/**
 * Like the spooler: onStart, onLayout with the job's attributes (A4, 300 dpi, colour, no margins
 * where the caller left them out), onWrite of all pages into cache/print/&lt;job id&gt;.pdf, then
 * onFinish. Callbacks may come later on the main looper, as the adapter's AsyncTasks send them.
 * The returned job is queued once the pages are written, failed or cancelled otherwise.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    @RealObject
    private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintAttributes.Builder builder = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        if (attributes != null) {
            if (attributes.getMediaSize() != null) builder.setMediaSize(attributes.getMediaSize());
            if (attributes.getResolution() != null) builder.setResolution(attributes.getResolution());
            if (attributes.getColorMode() != 0) builder.setColorMode(attributes.getColorMode());
            if (attributes.getMinMargins() != null) builder.setMinMargins(attributes.getMinMargins());
        }
        final PrintAttributes jobAttributes = builder.build();

        final PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(jobAttributes);
        info.setState(PrintJobInfo.STATE_CREATED);
        info.setCreationTime(System.currentTimeMillis());
        final File output = output(info.getId());

        final CancellationSignal cancel = new CancellationSignal();
        final PrintDocumentAdapter.WriteResultCallback written = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                info.setPages(pages);
                end(PrintJobInfo.STATE_QUEUED);
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                info.setStatus(error);
                end(PrintJobInfo.STATE_FAILED);
            }

            @Override
            public void onWriteCancelled() {
                end(PrintJobInfo.STATE_CANCELED);
            }

            private void end(int state) {
                info.setState(state);
                adapter.onFinish();
            }
        };
        PrintDocumentAdapter.LayoutResultCallback laidOut = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                info.setDocumentInfo(document);
                output.getParentFile().mkdirs();
                try {
                    final ParcelFileDescriptor fd = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                    // Only ALL_PAGES is ever requested, whatever page range a user could pick in
                    // the real dialog.
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, cancel, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            close(fd);
                            written.onWriteFinished(pages);
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            close(fd);
                            written.onWriteFailed(error);
                        }

                        @Override
                        public void onWriteCancelled() {
                            close(fd);
                            written.onWriteCancelled();
                        }
                    });
                } catch (IOException e) {
                    written.onWriteFailed(e.toString());
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                written.onWriteFailed(error);
            }

            @Override
            public void onLayoutCancelled() {
                written.onWriteCancelled();
            }
        };

        // Unlike Android's PrintManager, which opens the system print dialog and returns while the
        // spooler drives the adapter later, print() here starts and lays out the adapter at once,
        // with no dialog or user choice.
        adapter.onStart();
        Bundle metadata = new Bundle();
        // The real spooler also lays out for its preview with this extra set to true; here there
        // is no preview, so the only layout is for the final output.
        metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
        adapter.onLayout(null, jobAttributes, cancel, laidOut, metadata);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    /** Where the spooler keeps a job's document. */
    public static File output(PrintJobId id) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "print/" + id.flattenToString() + ".pdf");
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            // the document is written or failed already
        }
    }
}
