package templates;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import pc.CollageLayout;

/**
 * One entry of the layout strip: a collage layout and its thumbnail.
 */
public class CollageItem {
    private static final int THUMBNAIL_SIZE = 96;

    private final CollageLayout layout;
    private final boolean marked;

    public CollageItem(CollageLayout layout) {
        this.layout = layout;
        // No layout is locked behind the rewarded ad.
        this.marked = false;
    }

    public CollageLayout getLayout() {
        return layout;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Draws the layout's cells as grey blocks on white, in the layout's aspect ratio. Safe to run
     * off the UI thread.
     */
    public Bitmap createThumbnail() {
        float aspect = layout.getAspectRatio();
        int width = aspect >= 1f ? THUMBNAIL_SIZE : Math.round(THUMBNAIL_SIZE * aspect);
        int height = aspect >= 1f ? Math.round(THUMBNAIL_SIZE / aspect) : THUMBNAIL_SIZE;
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        float inset = Math.max(1f, width / 48f);
        ArrayList rects = layout.computeRects(width, height);
        for (Object o : rects) {
            RectF cell = new RectF((RectF) o);
            cell.inset(inset, inset);
            canvas.drawRect(cell, paint);
        }
        return thumbnail;
    }
}
