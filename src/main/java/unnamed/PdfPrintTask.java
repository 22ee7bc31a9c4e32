/*
 * Renders one PDF page on a background thread and writes it to a file descriptor for the print
 * framework. doInBackground creates a PrintedPdfDocument and draws an optional header bitmap, with
 * the footer rotated under it when a header is present, then text lines beside the header and a
 * content bitmap placed by computeMatrix. It then writes the document and closes the document,
 * closes the descriptor and recycles the header, in that order. Cancellation is checked before and
 * after creating the document and after drawing. onPostExecute reports cancelled, finished or
 * failed to the write callback.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A subclass of an AsyncTask that works with PrintedPdfDocument.
 */
public final class PdfPrintTask extends AsyncTask<Void, Void, Throwable> {

    public final Bitmap headerBitmap;
    public final Bitmap footerBitmap;

    public final String text;
    public final boolean isColor;

    public final Bitmap contentBitmap;
    public final PrintAttributes attributes;
    public final CancellationSignal cancellationSignal;
    public final float scale;

    public final ParcelFileDescriptor fileDescriptor;
    public final LayoutState printJob;

    public final PrintDocumentAdapter.WriteResultCallback writeResultCallback;

    public PdfPrintTask(final LayoutState printJob,
                 final CancellationSignal cancellationSignal, final PrintAttributes newPrintAttributes, final PrintAttributes oldPrintAttributes,
                 final float scale, final Bitmap contentBitmap, final Bitmap headerBitmap,
                 final Bitmap footerBitmap, final String text, final boolean isColor,
                 final ParcelFileDescriptor fileDescriptor,
                 final PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
        this.printJob = printJob;
        this.cancellationSignal = cancellationSignal;
        this.attributes = newPrintAttributes;
        this.scale = scale;

        this.contentBitmap = contentBitmap;
        this.headerBitmap = headerBitmap;
        this.footerBitmap = footerBitmap;
        this.text = text;
        this.isColor = isColor;

        this.fileDescriptor = fileDescriptor;

        this.writeResultCallback = writeResultCallback;
    }

    @Override
    public final Throwable doInBackground(Void... params) {
        // Cancelling before any work returns null; onPostExecute checks the cancel flag first, so
        // the callback still reports cancellation.
        if (cancellationSignal.isCanceled()) {
            return null;
        }

        final PrintedPdfDocument document;
        // An error while creating the document is returned at once, since nothing is open yet.
        try {
            document = new PrintedPdfDocument(printJob.context, attributes);
        } catch (final Throwable t) {
            return t;
        }

        if (cancellationSignal.isCanceled()) {
            document.close();
            return null;
        }

        // Each cleanup step keeps its own error, so they are reported by priority: document close
        // first, then descriptor close, then header recycle, and a drawing or write error only
        // last.
        Throwable writeErr = null;
        Throwable fdCloseErr = null;
        Throwable docCloseErr = null;
        Throwable headFootRecycleErr = null;
        try {
            final PdfDocument.Page page = document.startPage(1);
            final RectF pageRect = new RectF(page.getInfo().getContentRect());

            // Margin taken from scale; e.g. scale 10 gives 72 * 10 / 25.4, about 28.35 units on
            // each side.
            final float marginPx = 72 * scale / 25.4f;

            final Canvas canvas = page.getCanvas();

            //paint for the text lines
            final Paint textPaint = new Paint();
            textPaint.setFilterBitmap(true);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTextSize(14);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);

            //paint to make things greyscale
            final Paint mGreyscalePaint = new Paint();
            mGreyscalePaint.setFilterBitmap(true);
            mGreyscalePaint.setAntiAlias(true);
            final ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 maps each pixel to grey, so anything drawn through this paint loses its
            // color.
            colorMatrix.setSaturation(0);
            final ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
            mGreyscalePaint.setColorFilter(colorMatrixColorFilter);

            // The content is asked for at 0.24 per bitmap pixel and shrunk if that would overflow
            // the margins.
            final Matrix contentMatrix = computeMatrix(contentBitmap, pageRect, 0.24f, marginPx);

            final float headerHeight = 38;
            final float headerWidth;
            RectF headerRect = new RectF();
            if (headerBitmap != null) {
                // The header is drawn at a fixed height of 38 with its aspect ratio kept; e.g. a
                // 200x100 header becomes 76 wide.
                headerWidth = headerBitmap.getWidth() * headerHeight / headerBitmap.getHeight();
                headerRect.set(marginPx, marginPx, marginPx + headerWidth, marginPx + headerHeight);
                canvas.drawBitmap(headerBitmap, null, headerRect, mGreyscalePaint);
                if (footerBitmap != null) {
                    // Draw the footer bitmap rotated, below the header on the left
                    final Matrix matrix4 = new Matrix();
                    // After a -90 degree turn the footer's height becomes its drawn width, so
                    // scaling by headerWidth over that height makes it exactly as wide as the
                    // header.
                    float scale2 = headerWidth / footerBitmap.getHeight();
                    float rectWidth1 = footerBitmap.getWidth() * scale2;
                    matrix4.postRotate(-90);
                    matrix4.postScale(scale2, scale2);

                    //rotation pivots around the top-left corner, so this moves it back into place.
                    final float postTranslateX = marginPx;
                    // After the turn and scale the footer spans -rectWidth1 to 0 vertically, so
                    // shifting by rectWidth1 plus 2 puts its top 2 units below the header.
                    final float postTranslateY = marginPx + headerHeight + rectWidth1 + 2;
                    matrix4.postTranslate(postTranslateX, postTranslateY);
                    canvas.drawBitmap(footerBitmap, matrix4, mGreyscalePaint);
                }
            } else {
                headerWidth = 0;
            }

            //Now draw the main text - if it exists!
            final float txt_area_top = (marginPx + 0);
            if (!CommonUtils.isNullOrEmpty(text)) {
                final Rect bounds = new Rect();
                // Lines keep their index, so an empty line is not drawn but still pushes later
                // lines down by 17 units.
                final String[] lines = text.split("\n");
                final int lineHeightPx = 17;
                for (int i = 0; i < lines.length; ++i) {
                    final String line = lines[i];
                    if (!CommonUtils.isNullOrEmpty(line)) {
                        textPaint.getTextBounds(line, 0, line.length(), bounds);
                        // x is 24 units right of the header, or of the margin when there is no
                        // header; subtracting the negative bounds.top puts the line's top, not its
                        // baseline, at its slot.
                        canvas.drawText(line,
                                (marginPx + headerWidth) + 24,
                                (txt_area_top + i * lineHeightPx - bounds.top),
                                textPaint);
                    }
                }
            }

            // Greyscale is used only when the printer asks for monochrome and the content is not
            // marked as color.
            if (attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME &&
                    !isColor) {
                canvas.drawBitmap(contentBitmap, contentMatrix, mGreyscalePaint);
            } else {
                canvas.drawBitmap(contentBitmap, contentMatrix, textPaint);
            }

            // The page has to be finished before the document can be written.
            document.finishPage(page);

            // When cancelled after drawing, nothing is written and cleanup runs in the normal
            // order; the first cleanup error, if any, is returned instead of null.
            if (cancellationSignal.isCanceled()) {
                try {
                    document.close();
                } catch (final Throwable t) {
                    return t;
                }
                if (fileDescriptor != null) {
                    try {
                        try {
                            fileDescriptor.close();
                        } catch (final IOException e) {
                            // ignore
                        }
                    } catch (final Throwable t) {
                        return t;
                    }
                }
                if (headerBitmap != null) {
                    try {
                        headerBitmap.recycle();
                    } catch (final Throwable t) {
                        return t;
                    }
                }

                return null;
            }
            document.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
        } catch (Throwable t) {
            // A drawing or write failure is kept and returned only if every cleanup step succeeds.
            writeErr = t;
        }

        try {
            document.close();
        } catch (final Throwable t) {
            docCloseErr = t;
        }
        if (docCloseErr != null) {
            return docCloseErr;
        }

        try {
            if (fileDescriptor != null) {
                try {
                    // An IOException from closing the descriptor is ignored; only other Throwables
                    // reach fdCloseErr.
                    fileDescriptor.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        } catch (final Throwable t) {
            fdCloseErr = t;
        }
        if (fdCloseErr != null) {
            return fdCloseErr;
        }

        try {
            if (headerBitmap != null) {
                // Recycles the header bitmap, so callers must not draw it again after this task
                // has run.
                headerBitmap.recycle();
            }
        } catch (final Throwable t) {
            headFootRecycleErr = t;
        }
        if (headFootRecycleErr != null) {
            return headFootRecycleErr;
        }
        return writeErr;
    }

    /**
     * Computes the matrix that scales the bitmap and places it inside the page margins.
     */
    private Matrix computeMatrix(final Bitmap bitmap, final RectF pageRect, final float scale, final float margin) {
        final float usablePageHeight = (float) pageRect.height();
        final float usablePageWidth = (float) pageRect.width();

        // in terms of the margins
        final float marginWidth = margin * 2;
        // The vertical space also reserves LayoutState.ITEM_SIZE, the same amount the content is
        // moved down below.
        final float marginHeight = margin * 2 + LayoutState.ITEM_SIZE;
        final float usableDrawSpaceWidth = usablePageWidth - marginWidth;
        final float usableDrawSpaceHeight = usablePageHeight - marginHeight;

        final float widthRatio = (float) (bitmap.getWidth() * scale);
        final float heightRatio = (float) (bitmap.getHeight() * scale);
        final float minRatio;
        // e.g. with 500 by 700 usable, a 1000x1000 bitmap at 0.24 needs 240 by 240 and keeps 0.24;
        // a 3000x1000 one needs 720 wide, so it gets min(500/3000, 700/1000), about 0.167, with
        // its aspect ratio kept.
        if (widthRatio > usableDrawSpaceWidth || heightRatio > usableDrawSpaceHeight) {
            //scale down, it's too big
            minRatio = Math.min(usableDrawSpaceWidth / (float) bitmap.getWidth(),
                    usableDrawSpaceHeight / (float) bitmap.getHeight());
        } else {
            //requested scale, fits fine
            minRatio = scale;
        }
        final Matrix matrix = new Matrix();
        // Scale comes first and translation after, so the margin offsets are in page units and do
        // not shrink with the bitmap.
        matrix.postScale(minRatio, minRatio);

        //move it inside the margins
        matrix.postTranslate(margin, margin + LayoutState.ITEM_SIZE);
        return matrix;
    }

    @Override
    public final void onPostExecute(final Throwable throwable) {
        // The cancel flag is checked first, so a cancelled job reports cancellation even if
        // doInBackground returned an error.
        if (cancellationSignal.isCanceled()) {
            writeResultCallback.onWriteCancelled();
        } else if (throwable == null) {
            writeResultCallback.onWriteFinished(new PageRange[]{
                    PageRange.ALL_PAGES
            });
        } else {
            // Failure is reported with no message; the Throwable is not passed on.
            writeResultCallback.onWriteFailed(null);
        }
    }
}
