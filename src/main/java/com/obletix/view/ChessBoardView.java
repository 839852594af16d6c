/*
 * Fills the view with a checkerboard in one of ten colour pairs. The constructor builds the pairs
 * from resources and creates two fill paints, and updatePaints copies the selected pair into them.
 * onDraw then tiles the canvas with those paints. Layout-editor previews skip all of this and
 * paint flat green.
 */
package com.obletix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import app.media.DisplayUtils;

import res.ColorRes;

public class ChessBoardView extends View {

    /**
     * One board scheme: firstColor goes to lightPaint and secondColor to darkPaint.
     */
    public class ColorPair {

        int firstColor;
        int secondColor;

        public ColorPair(int firstColor, int secondColor) {
            this.firstColor = firstColor;
            this.secondColor = secondColor;
        }
    }

    /**
     * Holds ten schemes, selected by colorPairIndex. Entries 5 to 9 use the same colour twice, so
     * those boards render as a single flat fill.
     */
    private ColorPair[] colorPairs;
    private int colorPairIndex = 0;

    private Paint lightPaint;
    private Paint darkPaint;

    public ChessBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In edit mode the paints stay null, which is why onDraw never calls drawBoard there.
        if (!isInEditMode()) {

            buildColorPairs();
            colorPairIndex = 0;

            lightPaint = new Paint();
            lightPaint.setStyle(Style.FILL);

            darkPaint = new Paint();
            darkPaint.setStyle(Style.FILL);
            updatePaints();
        }
    }

    private void drawBoard(Canvas canvas) {

        final int canvasHeight = canvas.getHeight();
        final int canvasWidth = canvas.getWidth();
        final int SQUARE_SIZE_DP = 15;
        final int SQUARE_SIZE = DisplayUtils.dpToPx(getContext(), SQUARE_SIZE_DP);

        // One extra row and column cover the remainder. A 100 px wide canvas with 40 px squares
        // gets 1 + 100 / 40 = 3 columns spanning 120 px, and the last one is clipped.
        final int xSquares = 1 + canvasWidth / SQUARE_SIZE;
        final int ySquares = 1 + canvasHeight / SQUARE_SIZE;

        for (int x = 0; x < xSquares; x++) {
            for (int y = 0; y < ySquares; y++) {
                float left = x * SQUARE_SIZE;
                float top = y * SQUARE_SIZE;

                Paint paint;
                // Squares whose column plus row is even take darkPaint, so the top-left square
                // uses the pair's second colour and neighbours alternate.
                if ((x + y) % 2 == 0) {
                    paint = darkPaint;
                } else {
                    paint = lightPaint;
                }

                canvas.drawRect(left, top, left + SQUARE_SIZE, top + SQUARE_SIZE, paint);
            }
        }
    }


    private void buildColorPairs() {

        Resources resources = getResources();

        colorPairs = new ColorPair[]{
                new ColorPair(Color.GRAY, Color.WHITE),
                new ColorPair(resources.getColor(ColorRes.chessBoardPair1Light), resources.getColor(ColorRes.chessBoardPair1Dark)),
                new ColorPair(resources.getColor(ColorRes.chessBoardPair2Light), resources.getColor(ColorRes.chessBoardPair2Dark)),

                new ColorPair(resources.getColor(ColorRes.chessBoardPair3Light), resources.getColor(ColorRes.chessBoardPair3Dark)),
                new ColorPair(resources.getColor(ColorRes.chessBoardPair4Light), resources.getColor(ColorRes.chessBoardPair4Dark)),

                new ColorPair(resources.getColor(ColorRes.chessBoardSolid5), resources.getColor(ColorRes.chessBoardSolid5)),
                new ColorPair(resources.getColor(ColorRes.chessBoardSolid6), resources.getColor(ColorRes.chessBoardSolid6)),
                new ColorPair(resources.getColor(ColorRes.chessBoardSolid7), resources.getColor(ColorRes.chessBoardSolid7)),
                new ColorPair(resources.getColor(ColorRes.chessBoardSolid8), resources.getColor(ColorRes.chessBoardSolid8)),
                new ColorPair(resources.getColor(ColorRes.chessBoardSolid9), resources.getColor(ColorRes.chessBoardSolid9))
        };
    }

    /**
     * Reads colorPairIndex, so it must run after buildColorPairs and after both paints exist.
     */
    private void updatePaints() {
        ColorPair colorPair = colorPairs[colorPairIndex];
        lightPaint.setColor(colorPair.firstColor);
        darkPaint.setColor(colorPair.secondColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (!isInEditMode()) {
            drawBoard(canvas);
        } else {
            canvas.drawColor(Color.GREEN);
        }
    }

    /**
     * index must lie from 0 to 9, otherwise updatePaints throws ArrayIndexOutOfBoundsException;
     * the new colours appear at the next onDraw.
     */
    public void setColorPairIndex(int index) {
        colorPairIndex = index;
        updatePaints();
    }
}
