/*
 * Turns accelerometer and magnetometer readings into a heading and draws it as a resizable compass
 * dial with confirm and cancel buttons. onSensorChanged keeps the latest reading of each sensor,
 * turns them into an azimuth from 0 to under 360 degrees and calls drawCompass. drawCompass
 * rebuilds the shared shapes list of paths and a text label from dialWidth and dialHeight, and
 * onDraw renders that list. Sensor listening starts when the view is attached to a window and
 * stops when it is detached. The OK button passes shapes and the truncated azimuth to the
 * CompassListener, and dragging the size anchor resizes the dial square and rebuilds its circle
 * path.
 */
package app.compass;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylelor.sketchbox.sketch.R;

import java.util.ArrayList;

import app.drawing.StrokeState;
import app.drawing.TextLabel;

// must implement SensorEventListener to receive compass updates
public class CompassView extends RelativeLayout implements SensorEventListener {

   /**
    * Outline paint for the dial circle, the heading line and the fixed reference line.
    */
   private final Paint blackPaint = new Paint();
   private final Paint redPaint = new Paint();
   private final Paint bluePaint = new Paint();
   private final TextPaint textPaint = new TextPaint();
   public RelativeLayout container;
   private Context context;
   public CompassListener listener;
   private Sensor accelerometer;
   private Sensor magnetometer;
   /**
    * The latest values array from each sensor; a heading is computed only once both are non-null.
    */
   private float[] accelValues;
   private float[] magnetValues;
   private final RelativeLayout shapeLayout;
   /**
    * Pixel size of the dial; all geometry in drawCompass and buildCirclePath derives from these,
    * and the resize handler keeps them equal.
    */
   public float dialHeight;
   public float dialWidth;
   /**
    * Rebuilt by buildCirclePath whenever the dial size changes, and reused by every drawCompass
    * call.
    */
   private Path circlePath;
    /**
     * Rebuilt on each sensor update; onDraw casts every entry to StrokeState, so nothing else may
     * be added.
     */
    private ArrayList shapes = new ArrayList();
   /**
    * Last computed heading in degrees, read by the OK handler.
    */
   private float azimuth = 0;

   private SensorManager sensorManager;


   /**
    * The context must be an Activity because of the cast below. container and shapeLayout must be
    * set before setupListeners runs, since it looks up child views inside them.
    */
   public CompassView(Context c, CompassListener listener) {
      super(c);
      // A ViewGroup skips onDraw by default; without this line the shapes would never be painted.
      setWillNotDraw(false);
      context = c;
      this.listener = listener;

      // use an opaque black paint with an outline effect (stroke)
      blackPaint.setColor(Color.BLACK);
      blackPaint.setAntiAlias(true);
      blackPaint.setStrokeWidth(4);
      blackPaint.setStyle(Paint.Style.STROKE);

      // use a red opaque paint
      redPaint.setColor(Color.RED);
      redPaint.setAntiAlias(true);
      redPaint.setStrokeWidth(4);
      redPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      // use a blue opaque paint
      bluePaint.setColor(Color.BLUE);
      bluePaint.setAntiAlias(true);
      bluePaint.setStrokeWidth(4);
      bluePaint.setStyle(Paint.Style.FILL_AND_STROKE);

      // use a red opaque text paint
      textPaint.setColor(Color.RED);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setStrokeWidth(1);
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      // get the sensor manager
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

      // see if the sensors we need are available
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // getDefaultSensor returns null when the device has no such sensor.
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

      // instantiate and load the xml layout for this view
      LayoutInflater layoutInflater = (LayoutInflater)((Activity)c).getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // With a non-null root, inflate attaches the layout to this view and returns the root, so
      // container is this view itself.
      container = (RelativeLayout)layoutInflater.inflate(R.layout.compass_container, this);
      shapeLayout = (RelativeLayout)container.findViewById(R.id.rl_shape_layout);

      // 150 dp converted to pixels; at a density of 2.0 this gives 300 px.
      dialHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
      dialWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());

       setupListeners();
   }

    /**
     * Horizontal centering depends on the paint's alignment (textPaint uses CENTER). The baseline
     * is shifted by the midpoint of the text bounds: with top -20, bottom 4 and y 100, the
     * baseline is 108, so the glyphs span 88 to 112, centered on 100.
     */
    private void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        float xPos = x; // center x
        float yPos = y - ((r.bottom + r.top) / 2.0f); // center y
        canvas.drawText(text, xPos, yPos, paint);
    }

   private void buildCirclePath() {
      circlePath = new Path();
      // Centered circle whose radius, dialHeight/6, matches innerRadius in drawCompass, so the
      // needle lines start at its edge; a 300 px dial gives center (150,150) and radius 50.
      circlePath.addCircle(dialWidth/2, dialHeight/2, dialHeight/6, Path.Direction.CW);
   }

   private void setupListeners() {
      final Paint p = new Paint();
      p.setColor(Color.BLACK);
      p.setAntiAlias(true);
      p.setStrokeWidth(4);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setStrokeCap(Paint.Cap.ROUND);

      final ImageView ivOK = (ImageView)container.findViewById(R.id.iv_ok);
      final ImageView ivCancel = (ImageView)container.findViewById(R.id.iv_cancel);

      ivOK.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // The cast truncates, so 359.7 is reported as 359.
            listener.onOk(shapes, (int) azimuth);
         }
      });

      ivCancel.setOnClickListener(new OnClickListener(){
         public void onClick(View v) {
            listener.onCancel();
         }
      });

      // Deferred until shapeLayout has been laid out, so the anchor's hit rect holds real bounds.
      shapeLayout.post(new Runnable() {
         public void run() {
            Rect rect = new Rect();
            final ImageView sizeAnchor = (ImageView)shapeLayout.findViewById(R.id.iv_size_anchor);
            sizeAnchor.setEnabled(true);
            // One LayoutParams object is fetched here and changed on every move event.
            final ViewGroup.LayoutParams layoutParams =
                  shapeLayout.getLayoutParams();

            // Raw screen coordinates are used, so the anchor moving along with the resized layout
            // does not distort the deltas.
            sizeAnchor.setOnTouchListener(new OnTouchListener() {

               private int deltaX = 0;
               private int deltaY = 0;
               private float lastX = 0;
               private float lastY = 0;

               @Override
               public boolean onTouch(View v, MotionEvent event) {

                  switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                     lastX = event.getRawX();
                     lastY = event.getRawY();
                     break;

                  case MotionEvent.ACTION_MOVE:
                     // Only horizontal drag changes the size: with lastX 500 and a raw X of 530,
                     // deltaX is 30, and a 300 px layout becomes 330 x 330.
                     deltaX = (int) (event.getRawX() - lastX);
                     deltaY = (int) (event.getRawY() - lastY);
                     lastX = event.getRawX();
                     lastY = event.getRawY();

                     // keep the dial square while resizing
                     layoutParams.width  = shapeLayout.getWidth() + deltaX;
                     layoutParams.height = layoutParams.width;
                     shapeLayout.setLayoutParams(layoutParams);
                     // The new size takes effect at once for the circle path; the other shapes use
                     // it on the next sensor event.
                     dialHeight = layoutParams.height;
                     dialWidth = layoutParams.width;
                     buildCirclePath();
                     container.invalidate();

                     break;
                  }
                  // Consuming every event, including ACTION_DOWN, is what makes the following
                  // ACTION_MOVE events reach this listener.
                  return true;
               }
            });

            // enlarge the touch area of the size anchor
            sizeAnchor.getHitRect(rect);
            // The anchor's touch area grows 200 px to the right and downward; the TouchDelegate on
            // its parent routes touches in that area to the anchor.
            rect.right += 200;
            rect.bottom += 200;
            TouchDelegate ts = new TouchDelegate(rect, sizeAnchor);
            if(View.class.isInstance(sizeAnchor.getParent())) {
               ((View) sizeAnchor.getParent()).setTouchDelegate(ts);
            }
         }
      });
      // Runs immediately, so circlePath exists before the first drawCompass call adds it to
      // shapes.
      buildCirclePath();
   }

   /**
    * A point at angle d and distance r from the center is (cx - r·sin d, cy - r·cos d), so 0
    * points straight up and 90 points left; the blue parts sit on that side and the red parts on
    * the opposite side. For a 300 px dial at 90 degrees, the blue tip lands at about (7.1, 150).
    */
   public void drawCompass(float degrees) {

      // Each call replaces the previous frame instead of adding to it.
      shapes.clear();

      float radius;

        // The radius comes from the smaller side, divided by 2.1 to keep the tip just inside the
        // edge; 300 px gives 142.86 instead of 150.
        if (dialWidth > dialHeight) {
            radius = dialHeight/2.1f;
        } else {
            radius = dialWidth/2.1f;
        }

      // For a 300 px dial: innerRadius 50, outerRadius 75, upperTickLevel 25.
      float innerRadius = dialHeight/6f;

      float outerRadius = dialHeight/4f;

      float upperTickLevel = dialHeight/12f;

      // draw the circle of the compass dial using blackPaint
      shapes.add(new StrokeState(circlePath, blackPaint, null, null, null));

      // draw a black line from small radius to large radius for current angle
      Path p = new Path();
      p.moveTo((float) (dialWidth/2 - 1 * innerRadius * Math.sin(Math.toRadians(degrees))),
              (float) (dialHeight/2 - 1 * innerRadius * Math.cos(Math.toRadians(degrees))));
      p.lineTo((float) (dialWidth/2 - 1 * radius * Math.sin(Math.toRadians(degrees))),
              (float) (dialHeight/2 - 1 * radius * Math.cos(Math.toRadians(degrees))));
      shapes.add(new StrokeState(p, blackPaint, null, null, null));

      // draw a black line across the compass dial
      p = new Path();
      // Fixed reference at angle 0, running from 50 to about 142.9 px above the center and the
      // same distance below; it does not rotate with the heading.
      p.moveTo((float) (dialWidth/2 - 1 * innerRadius * Math.sin(Math.toRadians(0))),
            (float) (dialHeight/2 - 1 * innerRadius * Math.cos(Math.toRadians(0))));
      p.lineTo((float) (dialWidth/2 - 1 * radius * Math.sin(Math.toRadians(0))),
            (float) (dialHeight/2 - 1 * radius * Math.cos(Math.toRadians(0))));
      p.moveTo((float) (dialWidth/2 + 1 * innerRadius * Math.sin(Math.toRadians(0))),
            (float) (dialHeight/2 + 1 * innerRadius * Math.cos(Math.toRadians(0))));
      p.lineTo((float) (dialWidth/2 + 1 * radius * Math.sin(Math.toRadians(0))),
            (float) (dialHeight/2 + 1 * radius * Math.cos(Math.toRadians(0))));
      shapes.add(new StrokeState(p, blackPaint, null, null, null));

      // draw blue triangle
      p = new Path();
      // Closed triangle with its tip at the full radius on the heading and its base corners at
      // outerRadius, 5 degrees to either side.
      p.moveTo((float) (dialWidth / 2 - radius * Math.sin(Math.toRadians(degrees))),
            (float) (dialHeight / 2 - radius * Math.cos(Math.toRadians(degrees))));

      p.lineTo((float) (dialWidth / 2 - outerRadius * Math.sin(Math.toRadians(degrees + 5))),
            (float) (dialHeight / 2 - outerRadius * Math.cos(Math.toRadians(degrees + 5))));

      p.lineTo((float) (dialWidth / 2 - outerRadius * Math.sin(Math.toRadians(degrees - 5))),
            (float) (dialHeight / 2 - outerRadius * Math.cos(Math.toRadians(degrees - 5))));

      p.lineTo((float) (dialWidth / 2 - radius * Math.sin(Math.toRadians(degrees))),
            (float) (dialHeight / 2 - radius * Math.cos(Math.toRadians(degrees))));

      p.close();
      shapes.add(new StrokeState(p, bluePaint, null, null, null));

      // draw red line from small radius towards the red triangle
      p = new Path();
      // The plus signs place this line opposite the blue tip; it stops at radius - upperTickLevel,
      // where the red arrowhead's notch sits.
      p.moveTo((float) (dialWidth / 2 + innerRadius * Math.sin(Math.toRadians(degrees))),
            (float) (dialHeight / 2 + innerRadius * Math.cos(Math.toRadians(degrees))));
      p.lineTo((float) (dialWidth / 2 + (radius - upperTickLevel) * Math.sin(Math.toRadians(degrees))),
            (float) (dialHeight / 2 + (radius - upperTickLevel) * Math.cos(Math.toRadians(degrees))));
      shapes.add(new StrokeState(p, redPaint, null, null, null));

      // draw red triangle
      p = new Path();
      // Arrowhead outline: a start at outerRadius, two points at plus and minus 4 degrees reaching
      // out to radius, a notch back at radius - upperTickLevel, and a return to the start.
      p.moveTo((float) (dialWidth / 2 + outerRadius * Math.sin(Math.toRadians(degrees))),
            (float) (dialHeight / 2 + outerRadius * Math.cos(Math.toRadians(degrees))));

      p.lineTo((float) (dialWidth / 2 + (outerRadius + upperTickLevel) * Math.sin(Math.toRadians(degrees + 4))),
            (float) (dialHeight / 2 + (outerRadius + upperTickLevel) * Math.cos(Math.toRadians(degrees + 4))));

      p.lineTo((float) (dialWidth / 2 + radius * Math.sin(Math.toRadians(degrees + 4))),
            (float) (dialHeight / 2 + radius * Math.cos(Math.toRadians(degrees + 4))));

      p.lineTo((float) (dialWidth / 2 + (radius - upperTickLevel) * Math.sin(Math.toRadians(degrees))),
            (float) (dialHeight / 2 + (radius - upperTickLevel) * Math.cos(Math.toRadians(degrees))));

      p.lineTo((float) (dialWidth / 2 + radius * Math.sin(Math.toRadians(degrees - 4))),
            (float) (dialHeight / 2 + radius * Math.cos(Math.toRadians(degrees - 4))));

      p.lineTo((float) (dialWidth / 2 + (outerRadius + upperTickLevel) * Math.sin(Math.toRadians(degrees - 4))),
            (float) (dialHeight / 2 + (outerRadius + upperTickLevel) * Math.cos(Math.toRadians(degrees - 4))));

      p.lineTo((float) (dialWidth / 2 + outerRadius * Math.sin(Math.toRadians(degrees))),
              (float) (dialHeight / 2 + outerRadius * Math.cos(Math.toRadians(degrees))));

      p.close();
      shapes.add(new StrokeState(p, redPaint, null, null, null));

      // draw the text for the angle
      textPaint.setTextSize(dialWidth/12);
      // A heading of 123.6 becomes the label "124°"; both coordinates use dialWidth/2, which is
      // the center while the dial is square.
      shapes.add(new StrokeState(null, null, new TextLabel(new PointF(dialWidth/2, dialWidth/2), String.valueOf(Math.round(degrees)) + "\u00b0", -1, textPaint), null, null));

      // Schedules onDraw to render the rebuilt list.
      invalidate();
   }

   // this method required to implement SensorEventListener
   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   /**
    * Events are delivered at the UI-rate delay only while the view is attached.
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // register sensor listeners to start receiving events
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
      sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      // detach this view from listening to sensor events
      sensorManager.unregisterListener(this);
   }

   @Override
   protected void onDraw(Canvas c) {
      super.onDraw(c);


      for (Object s : shapes) {
          StrokeState stroke = (StrokeState) s;
          // An entry whose settings, bitmap and extra are all null is drawn as a path; otherwise
          // only its settings label, if any, is drawn as centered text.
          if (stroke.getSettings() == null && stroke.getBitmap() == null && stroke.getExtra() == null) {
              c.drawPath(stroke.getPath(), stroke.getPaint());
          } else {
              if (stroke.getSettings() != null) {
                  drawCenteredText(c, stroke.getSettings().getText(), stroke.getSettings().getPosition().x, stroke.getSettings().getPosition().y, stroke.getSettings().getPaint());
              }
          }
      }

   }

   // this method required to implement SensorEventListener -- gets called for every sensor event
   @Override
   public void onSensorChanged(SensorEvent evt) {

      // if we got information from the accelerometer, make note
      if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
         accelValues = evt.values;
      }

      // if we got information from the magnetometer, make note
      if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
         magnetValues = evt.values;
      }

      // if we have values from sensors, proceed with calculation
      if ((accelValues != null) && (magnetValues != null)) {

         // get the rotation array that we will get from the rotation matrix
         float[] R = new float[9];

         // this temp array is necessary for the function
         float[] I = new float[9];

         // calculate the rotation matrix
         if ( SensorManager.getRotationMatrix(R, I, accelValues, magnetValues)) {

            // get the orientation from the rotation matrix
            float[] orientation = new float[3];
            orientation = SensorManager.getOrientation(R, orientation);

            // get value for azimuth so we can draw compass
            azimuth = (float) Math.toDegrees(orientation[0]);

            // adjust azimuth to a 360 degree orientation
            if (azimuth < 0) {
               azimuth = (360 - Math.abs(azimuth));
            }

            drawCompass(azimuth);

         }
      } else {
         // our sensors do not provide values, make this information known to user
         textPaint.setAntiAlias(true);
         // A fixed size of 24 px, not scaled with the dial or the display density.
         textPaint.setTextSize(24);

         shapes.clear();
         shapes.add(new StrokeState(null, null, new TextLabel(new PointF(dialWidth/2, dialWidth/2), "No Sensor", -1, textPaint), null, null));

         invalidate();

      }
   }

   // communication with view listener
   public interface CompassListener {
       /**
        * Receives the same list object that the view keeps clearing and refilling on sensor
        * events.
        */
       void onOk(ArrayList shapes, int degree);
      void onCancel();
   }
}
