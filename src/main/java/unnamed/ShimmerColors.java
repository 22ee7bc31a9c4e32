/*
 * Paints a moving white gradient band over a view: start stamps the time, and each draw places the
 * band from the elapsed time and requests another frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * The shimmer of a button: a soft white band sweeps across it every 2.5 s.
 */
public final class ShimmerColors {
    private final Paint paint = new Paint();
    private long startTime;
    private float density = 1f;

    public void init(Context context) {
        // The band is 40 dp wide; until init runs, density stays 1 and the band is 40 pixels.
        density = context.getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
    }

    public void start(View view) {
        startTime = System.currentTimeMillis();
        view.invalidate();
    }

    public void draw(Canvas canvas, View view) {
        int w = view.getWidth(), h = view.getHeight();
        // Skipped before layout, while the view has no size.
        if (w == 0 || h == 0) {
            return;
        }
        // Elapsed time wraps every 2500 ms into a phase from 0 up to just under 1.
        float phase = ((System.currentTimeMillis() - startTime) % 2500L) / 2500f;
        float band = 40f * density;
        // The band centre travels from one band width left of the view to one band width past its
        // right edge. With w 200 and band 40, phase 0.5 gives x = -40 + 280 * 0.5 = 100.
        float x = -band + (w + 2 * band) * phase;
        paint.setShader(new LinearGradient(x - band, 0, x + band, 0, new int[] {0x00ffffff, 0x66ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Asks for the next animation frame, so the sweep continues for as long as the view keeps
        // calling draw.
        view.postInvalidateOnAnimation();
    }
}
