/*
 * Makes Allocation and ScriptIntrinsicBlur work on plain Bitmaps through Robolectric shadows.
 * createFromBitmap records its bitmap on the new Allocation's shadow. setInput reads that bitmap
 * back, forEach blurs it into the output allocation's bitmap, and copyTo copies an allocation's
 * bitmap into a caller's bitmap. setInput must therefore come before forEach, and the blurred
 * pixels stay in the output allocation's bitmap until copyTo reads them.
 */
package com.sylelor.sketchbox.sketch.host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's RenderScript blur, a host part the app can't have under Robolectric
 * (there RenderScript runs but computes nothing). It covers only what BrushUtils.blurBitmap calls:
 * an Allocation holds its bitmap, ScriptIntrinsicBlur box-blurs the input into the output with the
 * given radius. RenderScript.create/destroy and Element stay Robolectric's own (they already run).
 * Registered for every run in src/test/resources/robolectric.properties.
 */
public final class RenderScriptStandIn {

    private RenderScriptStandIn() {
    }

    @Implements(Allocation.class)
    public static class ShadowAllocation {
        /**
         * Left package-visible so the blur shadow can read it through Shadow.extract; it stays
         * null for an Allocation not made by createFromBitmap.
         */
        Bitmap bitmap;

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
            // Shadow.newInstanceOf builds the Allocation without running its constructor.
            Allocation allocation = Shadow.newInstanceOf(Allocation.class);
            ((ShadowAllocation) Shadow.extract(allocation)).bitmap = b;
            return allocation;
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            // Only the overlapping top-left region is copied; a 100×80 source into a 90×90 bitmap
            // copies 90×80 and leaves the rest of b as it was.
            int w = Math.min(bitmap.getWidth(), b.getWidth());
            int h = Math.min(bitmap.getHeight(), b.getHeight());
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            b.setPixels(pixels, 0, w, 0, 0, w, h);
        }
    }

    @Implements(ScriptIntrinsicBlur.class)
    public static class ShadowScriptIntrinsicBlur {
        private Bitmap input;
        /**
         * Used when setRadius is never called.
         */
        private int radius = 5;

        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
            return Shadow.newInstanceOf(ScriptIntrinsicBlur.class);
        }

        @Implementation
        protected void setInput(Allocation ain) {
            input = ((ShadowAllocation) Shadow.extract(ain)).bitmap;
        }

        @Implementation
        protected void setRadius(float r) {
            if (r <= 0 || r > 25) {
                throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
            }
            // The range check runs on the float, so 0.5 passes but truncates to 0. With radius 0
            // each value is averaged with itself alone and comes out unchanged.
            radius = (int) r;
        }

        /** A box blur of the input's premultiplied pixels, rows then columns, edges clamped. */
        @Implementation
        protected void forEach(Allocation aout) {
            Bitmap out = ((ShadowAllocation) Shadow.extract(aout)).bitmap;
            int w = Math.min(input.getWidth(), out.getWidth());
            int h = Math.min(input.getHeight(), out.getHeight());
            int[] pixels = new int[w * h];
            input.getPixels(pixels, 0, w, 0, 0, w, h);
            float[][] channels = new float[4][w * h];
            for (int i = 0; i < pixels.length; i++) {
                // Colour is multiplied by alpha before blurring, so transparent pixels add no
                // colour to their opaque neighbours.
                float alpha = (pixels[i] >>> 24) / 255f;
                channels[0][i] = pixels[i] >>> 24;
                channels[1][i] = (pixels[i] >> 16 & 255) * alpha;
                channels[2][i] = (pixels[i] >> 8 & 255) * alpha;
                channels[3][i] = (pixels[i] & 255) * alpha;
            }
            for (float[] channel : channels) {
                blur(channel, w, h, 1, w);
                blur(channel, h, w, w, 1);
            }
            for (int i = 0; i < pixels.length; i++) {
                int a = Math.round(channels[0][i]);
                // Dividing by alpha undoes the premultiplication; fully transparent pixels come
                // out black, avoiding a division by zero. For example, alpha 128 with
                // premultiplied red 64 gives 64·255/128 ≈ 128.
                float scale = a == 0 ? 0 : 255f / a;
                pixels[i] = a << 24 | channel(channels[1][i] * scale) << 16 | channel(channels[2][i] * scale) << 8 | channel(channels[3][i] * scale);
            }
            out.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        /** Averages each line of `count` values over 2 * radius + 1 neighbours. */
        private void blur(float[] values, int count, int lines, int step, int lineStep) {
            // The line is copied first because its averages are written back into values;
            // otherwise later positions would average values already blurred.
            float[] line = new float[count];
            for (int l = 0; l < lines; l++) {
                for (int i = 0; i < count; i++) {
                    line[i] = values[l * lineStep + i * step];
                }
                for (int i = 0; i < count; i++) {
                    float sum = 0;
                    for (int k = -radius; k <= radius; k++) {
                        // Clamping repeats the edge value; with radius 2, position 0 sums line[0]
                        // three times plus line[1] and line[2].
                        sum += line[Math.max(0, Math.min(count - 1, i + k))];
                    }
                    values[l * lineStep + i * step] = sum / (2 * radius + 1);
                }
            }
        }

        private static int channel(float value) {
            // Rounds, then limits the result to 0–255, since un-premultiplying can overshoot 255.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
