/*
 * Draws the puzzle board with Canvas calls, and passes size changes and touches on to the board's
 * BoardAnimator. onDraw reads the Grid from the animator's game and places everything at cell size
 * cw by ch, shifted by the animator's origin. It draws the cells first, then the grid lines, then
 * the clue numbers: column clues above the board and row clues to its left.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.mimeno.jcross.GA;

/**
 * The Canvas board view of PuzzleRenderer (rendering settings 1 and 2). Its drawing is a plain
 * stand-in for the renderer's own: cells in their colours, crosses, grid lines and the clue
 * numbers, at the board's scroll and cell size. Touches go to the board's BoardAnimator.
 */
public final class CrosswordView extends View {
    public final PuzzleRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrosswordView(PuzzleRenderer renderer, Context context) {
        super(context);
        this.renderer = renderer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes how the board fits, so the animator lays it out again.
        renderer.game.layoutBoard();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return renderer.game.onTouch(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return renderer.game.onGenericMotion(event) || super.onGenericMotionEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BoardAnimator a = renderer.game;
        GA game = a.game;
        Grid g = game.gameState2;
        int[] colors = g.colors;
        // A coloured board is filled with palette entry 0, its alpha forced opaque; a plain board
        // is filled white.
        canvas.drawColor(g.colored ? colors[0] | 0xff000000 : -1);
        float cw = a.cellWidth;
        float ch = a.cellHeight;
        // Until layout gives a positive cell size, only the background is drawn.
        if (cw <= 0 || ch <= 0) return;
        float ox = a.originX;
        float oy = a.originY;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ch * 0.6f);
        for (int y = 0; y < g.height; y++) {
            for (int x = 0; x < g.width; x++) {
                CardState cell = g.getCell(x, y);
                // Screen position is grid position times cell size minus the origin: x 3 with cw
                // 20 and ox 10 starts at 50.
                float l = x * cw - ox;
                float t = y * ch - oy;
                int s = cell.currentState;
                // States 1 and up are filled cells, 0 is a cross, and negative states stay blank.
                if (s >= 1) {
                    paint.setStyle(Paint.Style.FILL);
                    // A state outside the palette, or any filled cell of a plain board, is drawn
                    // opaque black.
                    paint.setColor(g.colored && s < colors.length ? colors[s] | 0xff000000 : -16777216);
                    canvas.drawRect(l, t, l + cw, t + ch, paint);
                } else if (s == 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(-7829368);
                    canvas.drawLine(l + cw * 0.25f, t + ch * 0.25f, l + cw * 0.75f, t + ch * 0.75f, paint);
                    canvas.drawLine(l + cw * 0.75f, t + ch * 0.25f, l + cw * 0.25f, t + ch * 0.75f, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        for (int x = 0; x <= g.width; x++) {
            // Every fifth line, counted from the board edge, is drawn in the darker colour.
            paint.setColor(x % 5 == 0 ? -12566464 : -4144960);
            canvas.drawLine(x * cw - ox, -oy, x * cw - ox, g.height * ch - oy, paint);
        }
        for (int y = 0; y <= g.height; y++) {
            paint.setColor(y % 5 == 0 ? -12566464 : -4144960);
            canvas.drawLine(-ox, y * ch - oy, g.width * cw - ox, y * ch - oy, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int side = 0; side < 2; side++) {
            ClueSet set = g.clueSets[side];
            for (int i = 0; i < set.lines.length; i++) {
                Clue[] clues = set.lines[i].clues;
                for (int k = 0; k < clues.length; k++) {
                    // pos is negative, so clues sit outside the board and the last one, at -1, is
                    // next to it. With 3 clues, clue 0 is centred at -2.5 cells.
                    int pos = k - clues.length;
                    float cx = side == 0 ? (i + 0.5f) * cw - ox : (pos + 0.5f) * cw - ox;
                    float cy = side == 0 ? (pos + 0.5f) * ch - oy : (i + 0.5f) * ch - oy;
                    boolean placed = set.cellOf(i, k).firstState == 1 || set.cellOf(i, k).currentState == 0;
                    int c = g.colored && clues[k].color < colors.length ? colors[clues[k].color] : -16777216;
                    // A placed or crossed-out clue keeps its colour but gets a low alpha, so it
                    // shows faded.
                    paint.setColor(placed ? (c & 0x00ffffff) | 0x60000000 : c | 0xff000000);
                    // drawText positions text by its baseline, so the text is moved down a fifth
                    // of a cell to sit near the cell's centre.
                    canvas.drawText(String.valueOf(clues[k].length), cx, cy + ch * 0.2f, paint);
                }
            }
        }
    }
}
