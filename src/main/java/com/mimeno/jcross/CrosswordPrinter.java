/*
 * Prints one PDF page through the Android print framework. print() copies the current settings
 * into finals, so later setter calls do not change a job that has already started. It then opens a
 * job whose adapter keeps the attributes from the latest layout pass and passes them to writePdf
 * on each write. writePdf renders on a background task. It draws a header image, an optional side
 * image and the text lines at the top, then the puzzle bitmap placed by computeMatrix below a
 * fixed title band. It reports the result to the framework callback on the main thread.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.mimeno.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;

public class CrosswordPrinter {

	/**
	 * Placement rule read by computeMatrix. 1 fits the bitmap inside the area and centres it. 2
	 * scales by the larger axis ratio so the bitmap covers the area, then centres it. Any other
	 * value keeps the default-density size, scaling down only if it would overflow.
	 */
	protected int fitMode;
	protected boolean color;
	protected boolean grayscale;
	protected boolean portrait;
	protected float marginMm;

	private final Context context;

	protected boolean scaleSupported;
	protected boolean nativeMargins;

	static final float titleOffset = Math.max(53.0f, 51.0f) + 6.0f;

	CrosswordPrinter(Context context) {

		fitMode = 0;
		color = false;
		grayscale = false;
		portrait = true;
		marginMm = 0.0f;
		this.context = context;

		// Set from the API level: below 23 only scaleSupported is cleared, on 23 both are cleared,
		// and from 24 both stay set.
		scaleSupported = true;
		nativeMargins = true;

		if (Build.VERSION.SDK_INT < 24) {
			if (Build.VERSION.SDK_INT >= 23) {
				nativeMargins = false;
				scaleSupported = false;
			}
			else {
				scaleSupported = false;
			}
		}

	}

	/**
	 * density is pixels per inch, so defDensity is points per pixel, and a density of 0 counts as
	 * 72. Example: content 560x800 pt, 10 pt margin, 1000x1000 px at density 144. The available
	 * area is 540x721 and defDensity is 0.5. At that scale the bitmap is 500x500 and fits, so mode
	 * 0 keeps 0.5, mode 1 takes min(0.54, 0.721) and mode 2 takes 0.721.
	 */
	private Matrix computeMatrix(Bitmap bitmap, float density, RectF contentRect, int fitMode, float marginPt) {

		float defDensity = 72.0f / (density == 0.0f ? 72.0f : density);

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		float scale;

		float actualWidth = bitmapWidth;
		float actualHeight = bitmapHeight;

		float availableWidth = contentRect.width() - marginPt * 2.0f;
		float availableHeight = contentRect.height() - marginPt * 2.0f - titleOffset;

		if (fitMode == 1 || fitMode == 2
				|| (actualWidth * defDensity) > availableWidth || (actualHeight * defDensity) > availableHeight) {
			float scaleX = (availableWidth / actualWidth);
			float scaleY = (availableHeight / actualHeight);
			if (fitMode == 2)
				scale = Math.max(scaleX, scaleY);
			else
				scale = Math.min(scaleX, scaleY);
		}
		else
			scale = defDensity;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// center in the available area
		if (fitMode == 1 || fitMode == 2) {
			// Leftover space is split evenly; in mode 2 it is negative on one axis, so the bitmap
			// overhangs both sides equally. Mode 0 is not centred even when scaled down.
			matrix.postTranslate(
					(availableWidth - actualWidth * scale) / 2.0f,
					(availableHeight - actualHeight * scale) / 2.0f
			);
		}

		matrix.postTranslate(marginPt, marginPt + titleOffset);

		return matrix;

	}

	public static boolean isAvailable() {
		return true;
	}

	@SuppressWarnings("deprecation")
	private void writePdf(final PrintAttributes printAttributes, final int fitMode,
			final boolean grayscale, final String title, final Bitmap bitmap, final float defDensity, final float marginMm,
			final ParcelFileDescriptor fileDescriptor, final CancellationSignal signal,
			final PrintDocumentAdapter.WriteResultCallback callback) {

		final PrintAttributes pa;

		// Without native margins the document gets zero minimum margins, and the requested content
		// rectangle is applied by hand further down.
		if (nativeMargins) {
			pa = printAttributes;
		}
		else {
			pa = copyAttributes(printAttributes)
					.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
					.build();
		}

		// Both header images are decoded before the background task starts; a null image simply
		// skips its drawing.
		final Bitmap hb = BitmapFactory.decodeResource(context.getResources(), ResourceIds.printHeaderImage);
		final Bitmap gb = BitmapFactory.decodeResource(context.getResources(), ResourceIds.printHeaderSideImage);

		// doInBackground never throws: any failure is returned as the result and reported from
		// onPostExecute on the main thread.
		new AsyncTask<Void, Void, Throwable>() {

			@Override
			protected Throwable doInBackground(Void... args) {
				try {
					return renderPdf(args);
				} catch (Throwable throwable) {
					return throwable;
				}
			}

			protected Throwable renderPdf(Void... args) throws IOException {

				// Cancellation is checked before the document, before the page and before writing.
				// Each early return gives null, and reportResult then reports cancellation because
				// it tests the signal first.
				if (signal.isCanceled())
					return null;

				PrintedPdfDocument document = new PrintedPdfDocument(context, pa);

				try {

					if (signal.isCanceled())
						return null;

					PdfDocument.Page page = document.startPage(1);

					RectF contentRect;

					if (nativeMargins)
						contentRect = new RectF(page.getInfo().getContentRect());
					else {
						// A throwaway document built from the original attributes is used only to
						// read the content rectangle those attributes produce.
						PrintedPdfDocument pdf2 = new PrintedPdfDocument(context, printAttributes);
						PdfDocument.Page page2 = pdf2.startPage(1);
						contentRect = new RectF(page2.getInfo().getContentRect());
						pdf2.finishPage(page2);
						pdf2.close();
					}

					// Millimetres to points at 72 per inch: 10 mm gives about 28.35 pt.
					float marginPt = marginMm * 72.0f / 25.4f;

					Canvas canvas = page.getCanvas();

					Paint bmpPaint = new Paint();
					bmpPaint.setFilterBitmap(true);
					bmpPaint.setAntiAlias(true);
					bmpPaint.setSubpixelText(true);
					bmpPaint.setTextSize(14.0f);
					bmpPaint.setTextAlign(Paint.Align.LEFT);
					bmpPaint.setColor(Color.BLACK);

					Paint bmpPaint1 = new Paint();
					bmpPaint1.setFilterBitmap(true);
					bmpPaint1.setAntiAlias(true);

					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0.0f); // GRAYSCALE
					bmpPaint1.setColorFilter(
							new ColorMatrixColorFilter(cm)); // Convert image to grayscale

					Matrix matrix = computeMatrix(bitmap, defDensity, contentRect, fitMode, marginPt);

					if (!nativeMargins) {
						// shift canvas
						canvas.clipRect(contentRect);
						canvas.translate(contentRect.left, contentRect.top);
					}

					// draw title
					{
						RectF white = new RectF();

						float dst_w;

						if (hb != null) {

							// The header is 38 pt high with its width kept in proportion: a
							// 200x100 image becomes 76 pt wide.
							final float dst_h = 38;

							dst_w = hb.getWidth() * dst_h / hb.getHeight();

							float titleBottom = dst_h + marginPt;

							white.set(marginPt, marginPt, marginPt + dst_w, titleBottom);

							canvas.drawBitmap(hb, null, white, bmpPaint1);

							if (gb != null) {

								// The side image is turned a quarter anticlockwise and scaled so
								// its rotated width matches the header. Rotation leaves it above
								// the origin, so shifting by its rotated height puts its top edge
								// 2 pt below the header, aligned to the header's left edge.
								Matrix matrix1 = new Matrix();
								float scale = dst_w / gb.getHeight();
								float d_h = gb.getWidth() * scale;

								matrix1.postRotate(-90.0f); // anticlockwise
								matrix1.postScale(scale, scale);

								matrix1.postTranslate(marginPt, titleBottom + d_h + 2.0f);

								canvas.drawBitmap(gb, matrix1, bmpPaint1);

							}

						}
						else
							dst_w = 0.0f;

						// text
						if (!Util.isEmptyString(title)) {

							Rect bounds = new Rect();

							// Each line sits 24 pt right of the header and 17 pt below the
							// previous slot; empty lines are skipped but keep their slot.
							String[] sa = title.split("\n");

							for (int i = 0; i < sa.length; ++i) {
								String text = sa[i];
								if (!Util.isEmptyString(text)) {
									float t_x = marginPt + dst_w + 24.0f;
									float t_y = marginPt + 0.0f + i * 17.0f;
									blackText(text, bounds);
									canvas.drawText(text, t_x, t_y - bounds.top, bmpPaint);
								}
							}

						}

					}

					// The bitmap is desaturated only when the chosen colour mode is monochrome and
					// the grayscale option is off; header images always are.
					Paint bmpPaint2 = (pa.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME && !grayscale ? bmpPaint1 : bmpPaint);

					canvas.drawBitmap(bitmap, matrix, bmpPaint2);
					document.finishPage(page);

					if (signal.isCanceled())
						return null;

					document.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));

				}
				finally {
					document.close();
					if (fileDescriptor != null) {
						try {
							fileDescriptor.close();
						} catch (IOException ignored) {
						}
					}
					if (hb != null) hb.recycle();
				}

				return null;

			}

			private Paint textPaint;

			private void blackText(String text, Rect bounds) {
			}

			protected void reportResult(Throwable throwable) {
				if (signal.isCanceled())
					callback.onWriteCancelled();
				else {
					if (throwable == null)
						callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
					else
						callback.onWriteFailed(null);
				}
			}

			@Override
			protected void onPostExecute(Throwable throwable) {
				reportResult(throwable);
			}

		}.execute();

	}

	/**
	 * Copies the attributes field by field so one field can be overridden. Colour and duplex are
	 * copied only when non-zero, and duplex only from API 23.
	 */
	protected PrintAttributes.Builder copyAttributes(PrintAttributes printAttributes) {
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		builder
				.setMediaSize(printAttributes.getMediaSize())
				.setResolution(printAttributes.getResolution())
				.setMinMargins(printAttributes.getMinMargins());
		// 0 - color: invalid
		if (printAttributes.getColorMode() != 0)
			builder.setColorMode(printAttributes.getColorMode());
		// 0 - duplex: invalid
		if (Build.VERSION.SDK_INT >= 23 /* BUILD_VERSION_CODES.M */ && printAttributes.getDuplexMode() != 0)
			builder.setDuplexMode(printAttributes.getDuplexMode());
		return builder;
	}

	/**
	 * Does nothing unless the bitmap has pixels and the title is non-empty. title names the print
	 * job, while text supplies the header lines.
	 */
	public void print(final String title, final String text, final Bitmap bitmap,
			final float defaultDensity, final Runnable onFinish) {

		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
			return;

		if (Util.isEmptyString(title))
			return;

		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

		PrintAttributes.MediaSize mediaSize = portrait ? PrintAttributes.MediaSize.UNKNOWN_PORTRAIT : PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
		int colorMode = color ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;

		PrintAttributes printAttributes = new PrintAttributes.Builder()
				.setMediaSize(mediaSize)
				.setColorMode(colorMode)
				.build();

		final float marginMm = this.marginMm;
		final int fitMode = this.fitMode;
		final boolean grayscale = this.grayscale;

		printManager.print(title, new PrintDocumentAdapter() {

			private PrintAttributes printAttributes;

			@Override
			public void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes,
					CancellationSignal signal, LayoutResultCallback callback, Bundle meta) {
				// onWrite renders with these latest attributes; the document always has one page,
				// and the requested page ranges are not consulted.
				printAttributes = newPrintAttributes;
				PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(title)
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(1)
						.build();
				callback.onLayoutFinished(pdi, !newPrintAttributes.equals(oldPrintAttributes));
			}

			@Override
			public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor fileDescriptor,
					CancellationSignal signal, WriteResultCallback callback) {
				writePdf(printAttributes, fitMode, grayscale, text, bitmap, defaultDensity, marginMm, fileDescriptor, signal, callback);
			}

			@Override
			public void onFinish() {
				if (onFinish != null)
					onFinish.run();
			}

		}, printAttributes);

	}

	public void setColorOptions(boolean color, boolean grayscale) {
		this.color = color;
		this.grayscale = grayscale;
	}

	public void setMarginMm(float marginMm) {
		this.marginMm = marginMm;
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

}
