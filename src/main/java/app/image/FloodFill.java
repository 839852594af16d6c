/*
 * Performs a scanline flood fill over a pixel array copied from a bitmap by setBitmap. floodFill
 * fills the horizontal run containing the start pixel and queues it as a Segment. For each queued
 * run, it checks the pixels directly above and below every column, then fills and queues any
 * matching, unvisited run it finds, until the queue empties. The array is then written back to the
 * bitmap. Matching compares red, green and blue against the target within a per-channel tolerance
 * and ignores alpha. The pixel array persists between calls, so successive fills build on earlier
 * ones.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFill {

    protected Bitmap bitmap = null;
    /**
     * The allowed difference per channel; the default 0 matches only the exact target color.
     */
    protected int[] tolerance = new int[]{0,0,0,0};
    protected int width = 0;
    protected int height = 0;
    protected int[] pixels = null;
    protected int fillColor = 0;
    protected int[] targetRgba = new int[]{-1, -1, -1, -1};
    protected Queue queue;
    /**
     * Marks filled pixels, so a fill color that itself matches the target is not filled again and
     * the fill ends.
     */
    protected boolean[] visited;

    public FloodFill(Bitmap bitmap, int targetColor, int fillColor) {
        setBitmap(bitmap);
        setFillColor(fillColor);
        setTargetColor(targetColor);
    }
    protected class Segment{
        public int start;
        public int end;
        public int row;

        public Segment(int start, int end, int row){
            this.start = start;
            this.end = end;
            this.row = row;
        }
    }
    /**
     * With a target red of 100 and a tolerance of 10, red values 90 through 110 pass; green and
     * blue must pass in the same way.
     */
    protected boolean isWithinTolerance(int pixelIndex) {
        int colorToMatch = pixels[pixelIndex];
        int r = (colorToMatch >>> 16) & 0xff;
        int g = (colorToMatch >>> 8) & 0xff;
        int b = colorToMatch & 0xff;

        boolean isWithinRed = (r >= targetRgba[0] - tolerance[0] && r <= targetRgba[0] + tolerance[0]);
        boolean isWithinGreen = (g >= targetRgba[1] - tolerance[1] && g <= targetRgba[1] + tolerance[1]);
        boolean isWithinBlue = (b >= targetRgba[2] - tolerance[2] && b <= targetRgba[2] + tolerance[2]);

        return (isWithinRed && isWithinGreen && isWithinBlue);
    }
    /**
     * Fills leftward and rightward from (col, row) while pixels are unvisited and match, then
     * queues the span. The starting pixel is filled without any test, so callers check it first.
     */
    protected void fillSegment(int col, int row) {
        int startIndex = row * width + col;
        int endIndex = row * width + col;

        int x_west, x_east;
        int i;

        x_west = col;
        i = startIndex;
        do {
            pixels[i] = fillColor;
            visited[i] = true;

            // The column test runs before the array reads, so the index never wraps into the
            // previous row or reaches -1.
            x_west--;
            i--;

        } while (x_west >= 0 && !visited[i] && isWithinTolerance(i));

        // The loop stops one past the last filled pixel, so stepping back gives the inclusive edge
        // of the span.
        x_west++;
        i = endIndex;

        x_east = col;
        do {
            pixels[i] = fillColor;
            visited[i] = true;

            x_east++;
            i++;

        } while (x_east < width && !visited[i] && isWithinTolerance(i));

        x_east--;
        queue.offer(new Segment(x_west, x_east, row));
    }
    /**
     * Flood-fills the image starting at the given pixel, matching colors
     * within the tolerance of the target color.
     *
     * @param x the column of the starting pixel
     * @param y the row of the starting pixel
     */
    public void floodFill(int x, int y) {
        resetState();

        Segment segment;

        if (targetRgba[0] == -1) {
            int colorToMatch = pixels[y * width + x];
            targetRgba[0] = (colorToMatch >> 16) & 0xFF;
            targetRgba[1] = (colorToMatch >> 8) & 0xFF;
            targetRgba[2] = (colorToMatch & 0xFF);
            targetRgba[3] = (colorToMatch >> 24) & 0xFF;
        }
        fillSegment(x, y);

        // Each dequeued span is scanned column by column; north and south advance with col, so
        // they always index the pixels directly above and below it.
        while (queue.size() > 0) {
            segment = (Segment) queue.remove();
            int i;

            int startIndex = segment.row * width + segment.start;
            int north = startIndex - width;
            int south = startIndex + width;

            int x_east = segment.end;
            int col = segment.start;

            int northRow = segment.row - 1;
            int southRow = segment.row + 1;

            while (col <= x_east) {
                i = col;

                // These row checks keep north and south inside the array on the first and last
                // rows.
                if (segment.row > 0) {
                    if (!visited[north] && isWithinTolerance(north)) fillSegment(i, northRow);
                }

                if (segment.row < height - 1) {
                    if (!visited[south] && isWithinTolerance(south)) fillSegment(i, southRow);
                }
                col++;
                north++;
                south++;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
    protected void resetState() {
        visited = new boolean[pixels.length];
        queue = new LinkedList();
    }
    public void setTargetColor(int targetColor) {
        targetRgba[0] = Color.red(targetColor);
        targetRgba[1] = Color.green(targetColor);
        targetRgba[2] = Color.blue(targetColor);
        targetRgba[3] = Color.alpha(targetColor);
    }
    public void setTolerance(int tolerance) {
        this.tolerance = new int[]{tolerance,tolerance,tolerance,tolerance};
    }

    public void setBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.bitmap = bitmap;
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }
    public Bitmap getBitmap(){
        return bitmap;
    }
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
