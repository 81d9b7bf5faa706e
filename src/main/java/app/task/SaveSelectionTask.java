/*
 * Commits a moved or rotated selection into the layer on a background thread and records it for
 * undo. renderSelection maps the selection rectangle into canvas coordinates and draws the source
 * bitmap onto tempCanvas. It then works out a region around the area the selection can sweep when
 * turned about the pivot, crops that region from the layer and overlay bitmaps, and writes both
 * crops into one file whose name goes into a HistoryStep. onPreExecute disables the OK control and
 * spins a progress icon, and finish restores them and invalidates the views. The Context must be a
 * main activity, since several steps cast it.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.drawing.BrushSettings;
import app.drawing.HistoryStep;
import app.drawing.PersistedBitmap;
import app.drawing.PointerInfo;
import app.drawing.StrokeState;

import com.sylelor.sketchbox.sketch.SketchView;
import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.UUID;

public class SaveSelectionTask extends AsyncTask<Context, Void, Void> {
    private Context context;
    private Rect bounds;
    private Bitmap layerBitmap;
    private Bitmap selectionBitmap;
    private Bitmap cropBitmap;
    private Bitmap overlayBitmap;
    private Canvas mainCanvas;
    private Canvas tempCanvas;
    private int canvasWidth;
    private int canvasHeight;
    private float zoom;
    private RectF position;
    private Bitmap sourceBitmap;
    private boolean visible;
    private int layerIndex;
    private int projectId;
    private final RelativeLayout container;
    private TextView degreeText;
    private final FrameLayout okFrame;
    private ImageView runIcon;
    private ImageButton okButton;
    private SketchView transform;
    private PointerInfo viewRotation;

    /**
     * All four views are looked up in the given layout here, so it must contain tv_degree, fl_ok,
     * iv_run and iv_ok for onPreExecute and finish to work.
     */
    public SaveSelectionTask(Context context, SketchView transform,
            Bitmap sourceBitmap, float zoom, RectF position, int canvasWidth,
            int canvasHeight, Bitmap layerBitmap, Bitmap overlayBitmap,
            Canvas canvas, Canvas tempCanvas, int layerIndex, int projectId,
            RelativeLayout view, PointerInfo viewRotation) {
        this.context = context;
        this.transform = transform;
        this.sourceBitmap = sourceBitmap;
        this.zoom = zoom;
        this.position = position;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.layerBitmap = layerBitmap;
        this.overlayBitmap = overlayBitmap;
        this.tempCanvas = tempCanvas;
        this.mainCanvas = canvas;
        this.layerIndex = layerIndex;
        this.projectId = projectId;
        this.container = view;
        this.degreeText = (TextView) view.findViewById(R.id.tv_degree);
        this.okFrame = (FrameLayout) view.findViewById(R.id.fl_ok);
        this.runIcon = (ImageView) view.findViewById(R.id.iv_run);
        this.okButton = (ImageButton) view.findViewById(R.id.iv_ok);
        this.viewRotation = viewRotation;
    }

    /**
     * Draws each StrokeState onto tempCanvas, turning the canvas about the effect's position
     * first. Each rotation is undone after drawing, so the canvas matrix is back where it started
     * before the next state.
     */
    private void drawLayers(ArrayList<StrokeState> layers, Canvas tempCanvas) {
        for (StrokeState x : layers) {
            tempCanvas.rotate(x.getEffect().getCanvasRotation(), x.getEffect().getPosition().x, x.getEffect().getPosition().y);
            if (x.getBitmap() != null) {
                // A non-zero repeat angle draws rotated copies. With start angle 10, repeat angle
                // 30 and count 3, the canvas turns to 10, then to 40 and 70 with a copy drawn at
                // each of the last two, and the two undo steps turn it back by 60 and then by 10.
                if (x.getEffect().getRepeatAngle() != 0) {
                    tempCanvas.rotate(x.getEffect().getStartAngle(), x.getEffect().getPosition().x, x.getEffect().getPosition().y);
                    if (x.getEffect().getRepeatCount() > 1) {
                        for (int i = 1; i < x.getEffect().getRepeatCount(); i++) {
                            tempCanvas.rotate(x.getEffect().getRepeatAngle(), x.getEffect().getPosition().x, x.getEffect().getPosition().y);
                            // Bitmaps held on disk are skipped, and repeated copies use a default
                            // Paint rather than the state's own.
                            if (!x.getBitmap().isOnDisk()) {
                                tempCanvas.drawBitmap(x.getBitmap().getBitmap(), null, x.getBitmap().getBounds(), new Paint());
                            }
                        }
                    }
                    tempCanvas.rotate(-(x.getEffect().getRepeatAngle() * (x.getEffect().getRepeatCount() - 1)), x.getEffect().getPosition().x, x.getEffect().getPosition().y);
                    tempCanvas.rotate(-x.getEffect().getStartAngle(), x.getEffect().getPosition().x, x.getEffect().getPosition().y);
                } else if (!x.getBitmap().isOnDisk()) {
                    tempCanvas.drawBitmap(x.getBitmap().getBitmap(), null, x.getBitmap().getBounds(), x.getPaint());
                }
            }
            tempCanvas.rotate(-x.getEffect().getCanvasRotation(), x.getEffect().getPosition().x, x.getEffect().getPosition().y);
        }
    }

    /**
     * Copies a RectF into the reused bounds Rect; the int casts truncate toward zero, so 12.9
     * becomes 12.
     */
    private void setBounds(RectF bnd) {
        if (bounds == null) {
            bounds = new Rect();
        }
        bounds.left = (int) bnd.left;
        bounds.right = (int) bnd.right;
        bounds.top = (int) bnd.top;
        bounds.bottom = (int) bnd.bottom;
    }

    protected Void renderSelection(Context... params) {
        Paint p = new Paint();
        p.setAlpha(255);
        // Maps position from screen to canvas coordinates and modifies the caller's RectF in
        // place. With left 100, panX 20 and zoom 2, the new left is 60.
        position.set(
                (position.left + transform.panX) / transform.zoom,
                (position.top + transform.panY) / transform.zoom,
                (position.right + transform.panX) / transform.zoom,
                (position.bottom + transform.panY) / transform.zoom);
        // Wraps the source bitmap in a single StrokeState placed at the mapped position with the
        // view rotation, so drawLayers draws it with the same rotation steps it uses for strokes.
        ArrayList<StrokeState> states = new ArrayList();
        
        states.add(new StrokeState(null, p, null, new PersistedBitmap(
                this.sourceBitmap, null, this.position), null, this.viewRotation));
        drawLayers(states, this.tempCanvas);
        // The source bitmap is recycled once drawn and must not be used again by the caller.
        this.sourceBitmap.recycle();
        Path pathHull = new Path();
        float pointX = transform.pivotX;
        float pointY = transform.pivotY;
        // Two circles centred on the pivot pass through the top-left and bottom-right corners of
        // position. The union of their bounding squares covers where those corners can go when the
        // selection turns about the pivot. With the pivot at (50,50) and a corner at (50,20), the
        // radius is 30 and the square spans 20 to 80.
        float radius = (float) Math.sqrt(
                Math.pow(pointX - this.position.left, 2) +
                Math.pow(pointY - this.position.top, 2));
        pathHull.addCircle(pointX, pointY, radius,
                Path.Direction.CCW);
        Path pathOne = new Path();
        pointX = this.transform.pivotX;
        pathOne.addCircle(pointX, this.transform.pivotY, (float) Math.sqrt(
                 Math.pow(pointX - this.position.right, 2) +
                 Math.pow(this.transform.pivotY - this.position.bottom, 2)),
                Path.Direction.CCW);
        RectF boundsOne = new RectF();
        pathHull.computeBounds(boundsOne, true);
        RectF boundsTwo = new RectF();
        pathOne.computeBounds(boundsTwo, true);
        boundsOne.union(boundsTwo);
        setBounds(boundsOne);
                 
        if (transform.layerId != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(transform.layerId, transform.panX, transform.panY);
            matrix.mapRect(new RectF(this.bounds));
        }
        // The crop is padded by the current brush size on each side, with left and top clamped at
        // 0: left 5 with size 10 gives newLeft 0, while left 100 gives 90.
        BrushSettings brush = ((main) this.context).getBrushSettings();
        int newLeft = this.bounds.left - brush.getCurrentSize() <= 0 ? 0 : this.bounds.left - brush.getCurrentSize();
        int newTop = this.bounds.top - brush.getCurrentSize() <= 0 ? 0 : this.bounds.top - brush.getCurrentSize();
        // pathSum first tests the right edge against the canvas width, and is then reused below as
        // the crop height.
        int pathSum = this.bounds.left + this.bounds.width() + brush.getCurrentSize();
        int newWidth;
        // With left 100, width 50, brush size 10 and canvas width 1000, the right edge 160 fits,
        // so newWidth is 50 plus 20, which is 70.
        if (pathSum >= this.canvasWidth) {
            newWidth = this.canvasWidth - this.bounds.left + brush.getCurrentSize();
        } else {
            newWidth = this.bounds.width() + (brush.getCurrentSize() * 2);
        }
        if (this.bounds.top + this.bounds.height() + brush.getCurrentSize() >= this.canvasHeight) {
            pathSum = (this.canvasHeight - this.bounds.top) + brush.getCurrentSize();
        } else {
            pathSum = this.bounds.height() + (brush.getCurrentSize() * 2);
        }
        // selectBounds, which the HistoryStep records, takes the padded sizes as they stand before
        // the clamps below.
        Rect selectBounds = new Rect(newLeft, newTop, newLeft + newWidth, newTop + pathSum);
        if (newWidth > this.canvasWidth) {
            newWidth = this.canvasWidth;
        }
        if (pathSum > this.canvasHeight) {
            pathSum = this.canvasHeight;
        }
        // Both crops take the same region, one from the overlay and one from the layer;
        // Bitmap.createBitmap throws IllegalArgumentException if that region reaches past the
        // source bitmap's edge.
        this.cropBitmap = Bitmap.createBitmap(this.overlayBitmap, newLeft, newTop, newWidth, pathSum);
        this.selectionBitmap = Bitmap.createBitmap(this.layerBitmap, newLeft, newTop, newWidth, pathSum);
        this.mainCanvas.drawBitmap(this.selectionBitmap, (float) newLeft, (float) newTop, new Paint());
        // CLEAR mode wipes every pixel of tempCanvas to transparent, removing the source bitmap
        // drawn onto it earlier.
        this.tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The random UUID keeps file names apart, so repeated saves for the same layer and project
        // do not overwrite one another; layer 2 of project 7 gives 2-7- followed by the UUID.
        String fileName = this.layerIndex + "-" + this.projectId + "-" + UUID.randomUUID();

        try {
            // The file uses the same layout SaveLayerBitmapTask writes: the PNG length and the
            // four bounds as 4-byte big-endian ints, one visibility byte at offset 20, the layer
            // crop's PNG at 21, and the overlay crop's PNG after it.
            RandomAccessFile raFile = new RandomAccessFile(this.context.getFilesDir().getPath() + File.separator + fileName, "rw");
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            this.selectionBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
            byte[] bArray = bs.toByteArray();
            int offset = 0;
            raFile.seek(0);
            raFile.write(toBytes(bArray.length));
            offset = 0 + 4;
            raFile.seek(4);
            // The header stores the unpadded swept bounds, while the PNGs hold the padded crop.
            raFile.write(toBytes(this.bounds.left));
            offset += 4;
            raFile.seek(8);
            raFile.write(toBytes(this.bounds.top));
            offset += 4;
            raFile.seek(12);
            raFile.write(toBytes(this.bounds.right));
            offset += 4;
            raFile.seek(16);
            raFile.write(toBytes(this.bounds.bottom));
            offset += 4;
            raFile.seek(20);
            raFile.write(this.visible ? 1 : 0);
            offset++;
            raFile.seek(21);
            raFile.write(bArray);
            offset += bArray.length;
            this.selectionBitmap.recycle();
            bs = new ByteArrayOutputStream();
            this.cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
            bArray = bs.toByteArray();
            raFile.seek(offset);
            raFile.write(bArray);
            raFile.close();
            // Each crop is recycled once compressed. The history step and changed flag are set
            // only when the whole file was written, since an IOException skips them.
            this.cropBitmap.recycle();
            ((main) this.context).addHistoryStep(new HistoryStep(fileName, this.layerIndex, selectBounds, this.visible));
            ((main) this.context).setChanged(true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Runs on the main thread before the work; the OK frame stays disabled and the button greyed
     * until finish restores them.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        this.okFrame.setEnabled(false);
        this.okButton.setBackgroundResource(R.drawable.button_copy_grey);
        this.runIcon.setVisibility(View.VISIBLE);
        // The listener shrinks the icon to 0x0 when the animation ends.
        this.runIcon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.runIcon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.container.requestLayout();
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.rotate_smooth);
        this.runIcon.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                SaveSelectionTask.this.runIcon.getLayoutParams().height = 0;
                SaveSelectionTask.this.runIcon.getLayoutParams().width = 0;
                SaveSelectionTask.this.container.requestLayout();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected Void doInBackground(Context[] params) {
        return renderSelection(params);
    }

    /**
     * Same big-endian split as in SaveLayerBitmapTask: -1 becomes four 0xFF bytes.
     */
    byte[] toBytes(int i)
    {
      byte[] result = new byte[4];

      result[0] = (byte) (i >> 24);
      result[1] = (byte) (i >> 16);
      result[2] = (byte) (i >> 8);
      result[3] = (byte) i;

      return result;
    }
    
    protected void onPostExecute(Void result) {
        finish(result);
    }
    
    /**
     * Restores the button image, stops the icon's animation and re-enables the OK frame. It then
     * invalidates the drawing view, and also the selection view when a selection is active, so
     * both redraw from the changed bitmaps.
     */
    protected void finish(Void result) {
        this.okButton.setBackgroundResource(R.drawable.ic_vector_copycont_paste);
        if (this.runIcon.getAnimation() != null) {
            this.runIcon.getAnimation().cancel();
        }
        this.okFrame.setEnabled(true);
        if (((main) this.context).isSelectionActive()) {
            ((main) this.context).getSelectionView().invalidate();
        }
        ((main) this.context).getDrawingView().invalidate();
    }
}
