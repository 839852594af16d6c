/*
 * A View that covers its whole canvas with a checkerboard of grey and white squares, each 15 dp on
 * a side. In the layout editor it skips the squares and fills the canvas with green. The
 * constructor creates the two paints only outside edit mode, and onDraw uses them only outside
 * edit mode.
 */
package com.obletix.addons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ChessBoardView extends View {

    public ChessBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In edit mode both paints stay null, and onDraw never reaches the code that uses them.
        if (!isInEditMode()) {
            this.grayPaint = new Paint();
            this.grayPaint.setStyle(Paint.Style.FILL);
            this.grayPaint.setColor(Color.GRAY);

            this.whitePaint = new Paint();
            this.whitePaint.setStyle(Paint.Style.FILL);
            this.whitePaint.setColor(Color.WHITE);
        }
    }

    private static final int rectSizeDp = 15;
    private Paint grayPaint, whitePaint;

    /**
     * Multiplies dp by the display density and adds 0.5 before the int cast, which rounds to the
     * nearest pixel; e.g. 15 dp at density 2.625 gives 39.375 + 0.5 = 39.875, which becomes 39.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5);
    }

    private void drawTransparentBackground(Canvas canvas) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        int chessSize = dpToPx(getContext(), rectSizeDp);
        // The +1 covers a leftover partial square at the edge; e.g. width 100 with 39 px squares
        // gives 100 / 39 = 2, plus 1 makes 3 columns spanning 117 px, and the last 17 px fall
        // outside the canvas.
        int noHorizontal = (width / chessSize) + 1;
        int noVertical = (height / chessSize) + 1;
        for (int i = 0; i < noHorizontal; i++) {
            for (int j = 0; j < noVertical; j++) {
                float left = chessSize * i;
                float top = chessSize * j;
                float right = left + chessSize;
                float bottom = top + chessSize;

                Paint p = grayPaint;
                // Even i + j gets white, so the top-left square (0,0) is white and each neighbour
                // alternates with grey.
                if ((i + j) % 2 == 0) {
                    p = whitePaint;
                }
                canvas.drawRect(left, top, right, bottom, p);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            this.drawTransparentBackground(canvas);
        } else {
            canvas.drawColor(Color.GREEN);
        }
    }

}
