package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

/**
 * Prints the board picture of the tools menu's print item (ToolsMenuClickListener 3): one page,
 * written by PdfPrintTask with the title under the picture. The layout part is that of the anonymous
 * adapter in com.mimeno.jcross.CrosswordPrinter.print, which callers cannot name; onFinish recycles the picture.
 */
public final class PrintAdapter extends PrintDocumentAdapter {
    final LayoutState job;
    final boolean color;
    final String title;
    final Bitmap bitmap;
    /** Page margin in millimetres (PdfPrintTask's scale). */
    final float marginMm;
    final Runnable onFinish;

    private PrintAttributes printAttributes;
    private PrintAttributes oldAttributes;

    public PrintAdapter(LayoutState job, boolean color, String title, Bitmap bitmap, float marginMm, Runnable onFinish) {
        this.job = job;
        this.color = color;
        this.title = title;
        this.bitmap = bitmap;
        this.marginMm = marginMm;
        this.onFinish = onFinish;
    }

    @Override
    public void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes,
                         CancellationSignal signal, LayoutResultCallback callback, Bundle meta) {
        // Kept for onWrite, which gets no attributes of its own.
        printAttributes = newPrintAttributes;
        oldAttributes = oldPrintAttributes;
        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("Nonogram")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // Reports a layout change only when the attributes differ.
        callback.onLayoutFinished(pdi, !newPrintAttributes.equals(oldPrintAttributes));
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor fileDescriptor,
                        CancellationSignal signal, WriteResultCallback callback) {
        new PdfPrintTask(job, signal, printAttributes, oldAttributes, marginMm, bitmap, null, null, title,
                color && printAttributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR, fileDescriptor, callback).execute();
    }

    @Override
    public void onFinish() {
        if (onFinish != null)
            onFinish.run();
    }
}
