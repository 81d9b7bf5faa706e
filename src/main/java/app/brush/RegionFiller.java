/*
 * Builds the selection mask for a fill. fill copies every pixel into an array once, then either
 * scans the whole array or runs a breadth-first flood from the seed. It tests each pixel with
 * matches and records each hit through add. add also grows bounds, which fill empties first, so
 * getBounds reports only the latest call. Tolerance defaults to 0, so unless setTolerance is
 * called first, only pixels exactly equal to the target color match.
 */
package app.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.BitSet;

/**
 * Finds the pixels of a bitmap whose color is within the tolerance of the target color: the
 * 4-connected region around the seed when contiguous, else every such pixel of the bitmap. The
 * result is a mask, bit y * width + x per pixel; the caller paints it. The canvas and fill color
 * are not used here.
 */
public class RegionFiller {

    private final Bitmap bitmap;
    private final int targetColor;
    private final boolean contiguous;
    private int tolerance;
    private final RectF bounds = new RectF();

    public RegionFiller(Bitmap bitmap, Canvas canvas, int targetColor, int fillColor, boolean contiguous) {
        this.bitmap = bitmap;
        this.targetColor = targetColor;
        this.contiguous = contiguous;
    }

    /**
     * Percent of the full range, 0 to 100, that each of alpha, red, green and blue may differ by.
     */
    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public BitSet fill(int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Turns the percentage into a per-channel difference in the 0 to 255 range, using integer
        // division. For example, 50 gives 50 * 255 / 100 = 127, and 100 gives 255, which lets
        // every pixel match.
        int maxDiff = tolerance * 255 / 100;
        BitSet mask = new BitSet(width * height);
        bounds.setEmpty();
        // A seed off the bitmap returns an empty mask and empty bounds, even in non-contiguous
        // mode, which never uses the seed otherwise.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return mask;
        }
        if (!contiguous) {
            for (int i = 0; i < pixels.length; i++) {
                if (matches(pixels[i], maxDiff)) {
                    add(mask, i, width);
                }
            }
            return mask;
        }
        // seen marks every index once it is queued, so each pixel is queued at most once. This
        // holds even for pixels that fail the test, which keeps the flood from revisiting the
        // region's border.
        BitSet seen = new BitSet(width * height);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * width + x);
        seen.set(y * width + x);
        while (!queue.isEmpty()) {
            int i = queue.poll();
            // A non-matching pixel stays out of the mask, and its neighbours are not queued. This
            // is what stops the region at its edge.
            if (!matches(pixels[i], maxDiff)) {
                continue;
            }
            add(mask, i, width);
            int px = i % width;
            int py = i / width;
            // Each neighbour is -1 when it would leave the bitmap. With width 10, index 9 has px
            // 9, so it gets no right neighbour instead of wrapping to index 10 at the start of the
            // next row.
            int[] next = {px > 0 ? i - 1 : -1, px < width - 1 ? i + 1 : -1, py > 0 ? i - width : -1, py < height - 1 ? i + width : -1};
            for (int n : next) {
                if (n >= 0 && !seen.get(n)) {
                    seen.set(n);
                    queue.add(n);
                }
            }
        }
        return mask;
    }

    /**
     * The bounds of the last fill's pixels; empty when none matched.
     */
    public RectF getBounds() {
        return bounds;
    }

    private boolean matches(int color, int maxDiff) {
        // Compares the four 8-bit channels of the ARGB int one at a time: blue at shift 0, green
        // at 8, red at 16 and alpha at 24. Any single channel over maxDiff rejects the pixel.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((color >>> shift) & 0xff) - ((targetColor >>> shift) & 0xff)) > maxDiff) {
                return false;
            }
        }
        return true;
    }

    private void add(BitSet mask, int i, int width) {
        mask.set(i);
        // Recovers the column and row from the index, the inverse of y * width + x.
        float px = i % width;
        float py = i / width;
        // union takes the pixel as it is while bounds is still empty.
        bounds.union(px, py, px + 1, py + 1);
    }
}
