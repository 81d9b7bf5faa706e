/*
 * Shows a bitmap as a movable sticker inside a parent layout, with a border, four icons and a
 * flare handle that slides on a vertical track. One touch listener picks a mode on each press by
 * hit-testing the flare rectangles and icon areas. On move it then drags a flare, rotates, resizes
 * or moves the view. On release it rescales the flare offset, renders a rotated copy, or asks for
 * removal. onDraw reads flare one's position back to set the image's alpha, so the touch code and
 * the drawing share flareRectOne, and results leave the view only through StickerListener.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatDrawableManager;

public class StickerView extends View {

    /**
     * Flare icon drawn into flareRectOne; its width is used for both sides of the flare
     * rectangles, in the constructor and on every move.
     */
    private final Bitmap flareBitmap;
    ColorMatrix colorMatrix;
    ColorMatrixColorFilter colorFilter;
    private Bitmap sourceBitmap;
    private float rotationDegrees = 0f;
    /**
     * Opacity from 0 to 255, worked out in onDraw from flare one's height on its track; the copy
     * step passes the latest value to onCapture.
     */
    private int alpha;
    private StickerListener listener;
    private boolean removing;
    private boolean copying;
    /**
     * startHeight and startWidth hold the size at the start of the current resize gesture, or the
     * constructor values until the first one; scaleY and scaleX compare against them.
     */
    private int startHeight;
    private int startWidth;
    private boolean resizing;
    /**
     * Inset in pixels between the view's edge and the image rectangle; the hit areas and the flare
     * column are measured from it too.
     */
    private int padding = 50;

    Context context;

    /**
     * width and height are used here because getWidth and getHeight are still zero before the
     * first layout; resizing later keeps each side from going below a quarter of these values.
     */
    public StickerView(final Context context, int width, int height, Bitmap bitmap, StickerListener listener) {

        super(context);
        this.listener = listener;
        this.context = context;
        sourceBitmap = bitmap;
        startHeight = height;
        startWidth = width;

        iconSize = (int) context.getResources().getDimension(R.dimen.icon_width_16);
        flareBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_image_flare);

        // Flare one starts at the top of its track, y = height/6, centred at seven eighths of
        // width minus padding; with integer division a width of 450 gives 400/8*7 = 350, and flare
        // two at six eighths gives 300. A flare at the track top gives full opacity in onDraw.
        flareRectOne = new RectF(
                (width - padding) / 8 * 7 - flareBitmap.getWidth() / 2,
                height / 6 - flareBitmap.getWidth() / 2,
                (width - padding) / 8 * 7 + flareBitmap.getWidth() / 2,
                height / 6 + flareBitmap.getWidth() / 2
        );
        flareRectTwo = new RectF(
                (width - padding) / 8 * 6 - flareBitmap.getWidth() / 2,
                height / 6 - flareBitmap.getWidth() / 2,
                (width - padding) / 8 * 6 + flareBitmap.getWidth() / 2,
                height / 6 + flareBitmap.getWidth() / 2
        );

        colorMatrix = new ColorMatrix();
        colorFilter = new ColorMatrixColorFilter(colorMatrix);

        this.setOnTouchListener(new OnTouchListener() {

            // startX and startY hold the view's position minus the raw touch point at the press,
            // so a drag keeps the finger's grab offset: view at 200 and press at raw 250 give -50,
            // and a move to raw 300 puts the view at 250.
            private float startX = 0;
            private float startY = 0;
            // Raw point of the previous resize event; each move takes the difference and then
            // updates these, so the size grows by small steps.
            private float lastRawX = 0;
            private int moveDx;
            private int moveDy;
            private float lastRawY = 0;
            private float dragOffsetY = 0;
            private float dragOffsetFlare = 0;
            private boolean touchActive = false;
            // state kept between touch events
            float posX = 0;
            float posY = 0;
            // scaleDeltaY is the distance of flare one's centre below the track top, in pixels of
            // the view's current height.
            float scaleDeltaY = 0;
            float extraOffset = 0;
            // flareTwoOffset is kept between gestures, so a new drag of flare two continues from
            // where the last one ended.
            float flareTwoOffset = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Hit areas are rebuilt on every event from the current size: a strip 30 plus
                // padding wide at the middle of the right edge for rotating, the bottom-right
                // corner for resizing, and squares of twice the padding at the top left for
                // copying and the top right for removing.
                RectF rotateRect = new RectF(getWidth() - 30 - padding, getHeight() / 2 - 30, getWidth(), getHeight() / 2 + 30);
                RectF resizeRect = new RectF(getWidth() - 30 - padding, getHeight() - 30 - padding , getWidth(), getHeight());
                RectF copyRect = new RectF(0, 0, padding * 2, padding * 2);
                RectF removeRect = new RectF(getWidth() - padding * 2, 0, getWidth(), padding * 2);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Every press first clears all mode flags, so each gesture has at most one
                        // mode, and a plain drag is the fallback.
                        draggingFlareOne = false;
                        draggingFlareTwo = false;
                        rotating = false;
                        resizing = false;
                        copying = false;
                        removing = false;

                        // The flares are tested before the icon areas, which decides overlaps:
                        // with a 400×400 view flare one is centred near (301, 66), inside the
                        // remove square 300..400 × 0..100, so a press there drags the flare.
                        if (flareRectOne.contains(event.getX(), event.getY())) {

                            dragOffsetY = scaleDeltaY - event.getY();
                            draggingFlareOne = true;
                        } else if (flareRectTwo.contains(event.getX(), event.getY())) {

                            // dragOffsetFlare is the stored offset minus the press point, so
                            // during the move event.getY() + dragOffsetFlare shifts the flare by
                            // the finger's travel instead of jumping it to the finger.
                            dragOffsetFlare = flareTwoOffset - event.getY();
                            draggingFlareTwo = true;
                        } else if (rotateRect.contains(event.getX(), event.getY())) {

                            rotating = true;
                        } else if (resizeRect.contains(event.getX(), event.getY())) {

                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();
                            // The size at the press is the base for scaleY and scaleX during this
                            // resize.
                            startHeight = getHeight();
                            startWidth = getWidth();
                            resizing = true;
                        } else if (copyRect.contains(event.getX(), event.getY())) {

                            copying = true;
                        } else if (removeRect.contains(event.getX(), event.getY())) {

                            removing = true;
                        } else {

                            startX = v.getX() - event.getRawX();
                            startY = v.getY() - event.getRawY();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (draggingFlareOne) {

                            // The flare's centre is kept on the track from height/6 to height -
                            // height/6; a finger above or below snaps it to that end, and a y
                            // exactly on a bound matches no branch, so the flare stays where it
                            // was.
                            if (event.getY() < getHeight() / 6) {
                                flareRectOne.set(new RectF(
                                        (getWidth() - padding) / 8 * 7 - flareBitmap.getWidth() / 2,
                                        getHeight() / 6 - flareBitmap.getWidth() / 2,
                                        (getWidth() - padding) / 8 * 7 + flareBitmap.getWidth() / 2,
                                        getHeight() / 6 + flareBitmap.getWidth() / 2
                                ));
                                invalidate();
                            } else if (event.getY() > getHeight() - getHeight() / 6) {
                                flareRectOne.set(new RectF(
                                        (getWidth() - padding) / 8 * 7 - flareBitmap.getWidth() / 2,
                                        getHeight() - getHeight() / 6 - flareBitmap.getWidth() / 2,
                                        (getWidth() - padding) / 8 * 7 + flareBitmap.getWidth() / 2,
                                        getHeight() - getHeight() / 6 + flareBitmap.getWidth() / 2
                                ));
                                invalidate();
                            } else if (event.getY() > getHeight() / 6 && event.getY() < getHeight() - getHeight() / 6){

                                // The offset is the finger's distance below the track top, so the
                                // flare's centre follows the finger; with height 600 a finger at y
                                // 250 gives 250 - 100 = 150.
                                scaleDeltaY = (int)(event.getY() - getHeight() / 6);

                                    flareRectOne.set(new RectF(
                                            (getWidth() - padding) / 8 * 7 - flareBitmap.getWidth() / 2,
                                            getHeight() / 6 - flareBitmap.getWidth() / 2 + scaleDeltaY,
                                            (getWidth() - padding) / 8 * 7 + flareBitmap.getWidth() / 2,
                                            getHeight() / 6 + flareBitmap.getWidth() / 2 + scaleDeltaY
                                    ));
                                    invalidate();
                            }

                        } else if (draggingFlareTwo) {

                            // Same clamping to the track as for flare one.
                            if (event.getY() < getHeight() / 6) {
                                flareRectTwo.set(new RectF(
                                        (getWidth() - padding) / 8 * 6 - flareBitmap.getWidth() / 2,
                                        getHeight() / 6 - flareBitmap.getWidth() / 2,
                                        (getWidth() - padding) / 8 * 6 + flareBitmap.getWidth() / 2,
                                        getHeight() / 6 + flareBitmap.getWidth() / 2
                                ));
                                invalidate();
                            } else if (event.getY() > getHeight() - getHeight() / 6) {
                                flareRectTwo.set(new RectF(
                                        (getWidth() - padding) / 8 * 6 - flareBitmap.getWidth() / 2,
                                        getHeight() - getHeight() / 6 - flareBitmap.getWidth() / 2,
                                        (getWidth() - padding) / 8 * 6 + flareBitmap.getWidth() / 2,
                                        getHeight() - getHeight() / 6 + flareBitmap.getWidth() / 2
                                ));
                                invalidate();
                            } else if (event.getY() > getHeight() / 6 && event.getY() < getHeight() - getHeight() / 6){

                                flareTwoOffset = (int)(event.getY() + dragOffsetFlare);

                                flareRectTwo.set(new RectF(
                                        (getWidth() - padding) / 8 * 6 - flareBitmap.getWidth() / 2,
                                        getHeight() / 6 - flareBitmap.getWidth() / 2 + flareTwoOffset ,
                                        (getWidth() - padding) / 8 * 6 + flareBitmap.getWidth() / 2,
                                        getHeight() / 6 + flareBitmap.getWidth() / 2 + flareTwoOffset
                                ));
                                invalidate();
                            }

                        } else if (rotating) {

                            // Finger position relative to the view's centre, used to derive the
                            // rotation angle. The raw point is on the screen and getX/Y in the
                            // parent, so the parent's place on the screen is taken off.
                            int[] parent = new int[2];
                            ((View) getParent()).getLocationOnScreen(parent);
                            float x = event.getRawX() - parent[0] - getWidth() / 2 - getX();
                            float y = event.getRawY() - parent[1] - getHeight() / 2 - getY();

                            // Each quadrant's arctangent is shifted so the result falls in 0..360.
                            // When x or y is exactly zero, the previous angle is kept.
                            if (x > 0 && y > 0) {
                                // Screen y grows downward, so angles grow clockwise from the
                                // right, where the rotate icon sits, which matches setRotation; x
                                // 100, y 100 gives 45, x 100, y -100 gives -45 + 360 = 315, x
                                // -100, y -100 gives 45 + 180 = 225, and x -100, y 100 gives -45 +
                                // 180 = 135.
                                rotationDegrees = (float) (Math.atan(Double.parseDouble(Float.valueOf(y / x).toString())) * (180 / Math.PI));
                            } else if (x > 0 && y < 0) {
                                rotationDegrees = (float) (Math.atan(Double.parseDouble(Float.valueOf(y / x).toString())) * (180 / Math.PI)) + 360;
                            } else if (x < 0 && y < 0) {
                                rotationDegrees = (float) (Math.atan(Double.parseDouble(Float.valueOf(y / x).toString())) * (180 / Math.PI)) + 180;
                            } else if (x < 0 && y > 0) {
                                rotationDegrees = (float) (Math.atan(Double.parseDouble(Float.valueOf(y / x).toString())) * (180 / Math.PI)) + 180;
                            }

                            // Rounding to whole degrees makes the snap ranges below exact: 358,
                            // 359, 1 and 2 become 0, 88 to 92 become 90, and the same holds around
                            // 180 and 270, while a rounded 360 stays 360.
                            rotationDegrees = Math.round(rotationDegrees);

                            if (rotationDegrees > 357 && rotationDegrees < 360 || rotationDegrees > 0 && rotationDegrees < 3)
                                rotationDegrees = 0;
                            if (rotationDegrees > 87 && rotationDegrees < 93) rotationDegrees = 90;
                            if (rotationDegrees > 177 && rotationDegrees < 183) rotationDegrees = 180;
                            if (rotationDegrees > 267 && rotationDegrees < 273) rotationDegrees = 270;

                            setRotation(rotationDegrees);
                            invalidate();

                        } else if (resizing) {

                            // Differences since the previous move event in raw screen pixels, so
                            // the view's own movement during the gesture does not enter the size
                            // change.
                            moveDx = (int) (event.getRawX() - lastRawX);
                            moveDy = (int) (event.getRawY() - lastRawY);
                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();

                            ViewGroup.LayoutParams layoutParams = getLayoutParams();

                            // A step that would take a side below a quarter of its constructor
                            // size is dropped for that event; with a constructor width of 400 this
                            // step does not shrink the width below 100.
                            layoutParams.width = getWidth() + moveDx < width / 4 ? getWidth() : getWidth() + moveDx;
                            layoutParams.height = getHeight() + moveDy < height / 4 ? getHeight() : getHeight() + moveDy;

                            // scaleY is start height over new height, so dividing the flare offset
                            // by it scales the offset with the view: start 400 and new 800 give
                            // 0.5, and an offset of 100 becomes 200, the same fraction of the
                            // track.
                            scaleY = (float) startHeight / (float) layoutParams.height;
                            scaleX = (float) startWidth / (float) layoutParams.width;
                            setLayoutParams(layoutParams);

                            flareRectOne.set(new RectF(
                                    (getWidth() - padding) / 8 * 7 - flareBitmap.getWidth() / 2,
                                    getHeight() / 6 - flareBitmap.getWidth() / 2 + scaleDeltaY / scaleY,
                                    (getWidth() - padding) / 8 * 7 + flareBitmap.getWidth() / 2,
                                    getHeight() / 6 + flareBitmap.getWidth() / 2 + scaleDeltaY / scaleY
                            ));
                            invalidate();

                        } else if (!removing && !copying) {

                            posX = (int) (event.getRawX() + startX);
                            posY = (int) (event.getRawY() + startY);
                            v.setX((int) posX);
                            v.setY((int) posY);
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        if (resizing) {

                            // The scaled offset is stored when the finger lifts, so the next flare
                            // drag or resize starts from the new height.
                            scaleDeltaY = scaleDeltaY / scaleY;

                        }else if (copying) {

                            // r is twice the half-diagonal, so an r×r square holds the view at any
                            // angle; for 300×400 the halves 150 and 200 give sqrt(62500) = 250 and
                            // r = 500.
                            int r = (int) (Math.sqrt(getWidth() / 2 * (getWidth() / 2) + getHeight() / 2 * (getHeight() / 2)) * 2);

                            Bitmap bmp = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);

                            // The source is scaled to the inner image area, each axis on its own,
                            // to match what onDraw shows; a 100×100 source in a 300×400 view with
                            // padding 50 gives sX 2 and sY 3.
                            float sX = (float)(getWidth() - padding * 2) / sourceBitmap.getWidth();
                            float sY = (float)(getHeight() - padding * 2) / sourceBitmap.getHeight();

                                Matrix scaleMatrix = new Matrix();
                                scaleMatrix.postScale(sX, sY);
                                Bitmap dest = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), scaleMatrix, true);

                                    Matrix matrix = new Matrix();
                                    // Rotating the canvas about the square's centre and drawing
                                    // the scaled image centred there reproduces the angle shown on
                                    // screen within the square.
                                    matrix.postRotate(rotationDegrees, r / 2, r / 2);

                            canvas.setMatrix(matrix);
                            canvas.drawBitmap(dest,
                                    r / 2 - dest.getWidth() / 2,
                                    r / 2 - dest.getHeight() / 2,
                                    new Paint());

                                    // x and y are how far the view's box sits inside the square:
                                    // 500/2 - 150 = 100 and 500/2 - 200 = 50 in the example, so
                                    // the rectangle passed on is the square centred on the view's
                                    // centre in parent coordinates.
                                    int x = r / 2 - getWidth() / 2;
                                    int y = r / 2 - getHeight() / 2;

                            // The copy is drawn with a plain Paint, so alpha reaches the listener
                            // only as a separate argument, with the angle and the square's place.
                            listener.onCapture(v, bmp, alpha, rotationDegrees, new RectF(getX() - x, getY() - y, getX() + r - x, getY() + r - y));

                        } else if (removing)
                            listener.onRemove(v);
                        break;

                    default:
                        break;
                }
                // Returning true claims the whole gesture, so move and up events keep arriving
                // after the press.
                return true;
            }
        });
    }

    /**
     * Draws the flare bitmap scaled into flareRectOne; onDraw calls it last, so the handle sits
     * above the image and icons.
     */
    private void drawHandles(Canvas canvas){

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(flareBitmap, null, flareRectOne, paint);
    }

    /**
     * Flare positions in view coordinates, changed in place with set; the vertical centre of flare
     * one is what onDraw turns into alpha.
     */
    private RectF flareRectOne, flareRectTwo;

    /**
     * Side in pixels of each drawn icon, from a dimension resource; the touch hit areas are sized
     * from padding and 30 instead.
     */
    private final int iconSize;

    /**
     * Mode flags for the current gesture, set on a press and cleared on the next press.
     */
    private boolean draggingFlareOne = false, draggingFlareTwo = false, rotating = false;
    /**
     * Start size over new size from the latest resize; 1 means no change.
     */
    float scaleY = 1, scaleX = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);


        //regulate Alpha
        int a = (int) (255 - 255 * (flareRectOne.top + flareRectOne.height() / 2 - getHeight() / 6) / (getHeight() / 6 * 4));
        alpha = a <= 255 ? a : 255;
        alpha = alpha >= 0 ? alpha : 0;
        paint.setAlpha(alpha);

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.BLACK);
        paint2.setStrokeWidth(2);
        paint2.setStyle(Paint.Style.STROKE);

        // The image and its 2-pixel black border share the inset rectangle; only the image takes
        // the flare's alpha, so the border stays opaque.
        canvas.drawBitmap(sourceBitmap, null, new RectF(padding, padding, getWidth() - padding, getHeight() - padding ), paint);
        canvas.drawRect(padding, padding, getWidth() - padding, getHeight() - padding , paint2);



        // Icons are placed to match the touch areas: rotate at the middle of the right edge,
        // resize dots at the bottom right, paste for copying at the top left and cancel for
        // removing at the top right, each inset by half an icon; save and restore undo each
        // translation before the next.
        Drawable d = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_vector_rotate);
        d.setBounds(0, 0 , iconSize, iconSize);
        canvas.save();
        canvas.translate(getWidth() - iconSize - iconSize / 2f, getHeight() / 2f - iconSize / 2f);
        d.draw(canvas);
        canvas.restore();


        d = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_vector_copycont_corner_dots);
        d.setBounds(0, 0 , iconSize, iconSize);
        canvas.save();
        canvas.translate(getWidth() - iconSize - iconSize / 2f, getHeight() - iconSize - iconSize / 2f);
        d.draw(canvas);
        canvas.restore();

        paint = new Paint();
        paint.setAntiAlias(true);
        d = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_vector_copycont_paste);
        d.setBounds(0, 0 , iconSize, iconSize);
        canvas.save();
        canvas.translate(iconSize / 2f, iconSize / 2f);
        d.draw(canvas);
        canvas.restore();

        d = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_vector_copycont_cancel);
        d.setBounds(0, 0 , iconSize, iconSize);
        canvas.save();
        canvas.translate(getWidth() - iconSize - iconSize / 2f, iconSize / 2f);
        d.draw(canvas);
        canvas.restore();

        drawHandles(canvas);
    }

    /**
     * Callbacks for the sticker's results: onRemove comes on release after a press in the remove
     * area, and onCapture on release after a press in the copy area, with the rendered square, the
     * alpha, the angle and the square's place in parent coordinates.
     */
    public interface StickerListener {

        public void onRemove(View v);

        public void onCapture(View v, Bitmap dest, int alpha, float rotationDegrees, RectF rectF);
    }
}
