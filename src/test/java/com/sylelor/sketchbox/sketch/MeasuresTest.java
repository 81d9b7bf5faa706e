/*
 * Drives an opened 400 by 400 project through the dimension and map-tool buttons, feeding taps and
 * strokes in canvas pixels through AppDriver. It then checks three things: the label texts found
 * among drawingView.drawOps, ink on the layer, and, when one appears, the value that the
 * InputBarDialog proposes. Each test starts from the project that openProject makes, and pick
 * opens a menu only when its tool button is absent, so picks in a row work whether or not a touch
 * closed the menu. The compass test adds fake accelerometer and magnetic sensors through
 * Robolectric's shadow sensor manager before picking the tool, then sends them readings.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import app.drawing.StrokeState;
import app.drawing.TextLabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dimensions (linear, angular, radial and their settings) and the map tools (length, area, vector,
 * compass) drawn by touches on an opened project in pixels: their labels read the input points.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasuresTest {

    /**
     * The activity under test. The radial-scale test replaces it with a project opened with its
     * own unit, dpi and scale.
     */
    private main editor;

    @Before
    public void openProject() {
        // A 400 by 400 canvas, which keeps countInk's sampling from 1 to 397 inside the layer
        // bitmap.
        editor = AppDriver.newProject(400, 400);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        // Runs the queued main-looper work so that a menu or dialog opened by the click exists
        // before the next findViewById.
        AppDriver.idle();
    }

    /** A tool button of the dimensions or map tools menu, opening the menu when a touch closed it. */
    private void pick(int menuButton, int tool) {
        // The tool button is not found while its menu is detached, so the menu button is clicked
        // first in that case.
        if (editor.findViewById(tool) == null) {
            click(menuButton);
        }
        click(tool);
    }

    private void tap(float... xy) {
        // The xy values are a flat list of x, y pairs in canvas pixels.
        AppDriver.tapOnCanvas(editor.drawingView, xy);
    }

    private boolean ink(int x, int y) {
        return AppDriver.inkAt(editor, x, y);
    }

    /** The texts of the labels that the last touch (or its value prompt) put on the canvas. */
    private List<String> labels() {
        List<String> texts = new ArrayList<>();
        // Every op's settings are read in drawOps order. Ops whose getSettings is null carry no
        // label and are skipped.
        for (Object o : editor.drawingView.drawOps) {
            TextLabel label = ((StrokeState) o).getSettings();
            if (label != null) {
                texts.add(label.getText());
            }
        }
        return texts;
    }

    /** The value prompt: its proposed value, then accepted as it stands. */
    private String acceptPrompt() {
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a showing InputBarDialog, so a missing prompt is
        // reported here and not as a cast error.
        assertTrue(prompt instanceof InputBarDialog && prompt.isShowing());
        // The field is read before accept is clicked, so the return value is the proposed value,
        // not anything changed afterwards.
        String value = ((EditText) prompt.findViewById(R.id.et_value)).getText().toString();
        prompt.findViewById(R.id.ib_accept_values).performClick();
        AppDriver.idle();
        return value;
    }

    @Test
    public void linearDimensionPromptsForItsLengthAndDrawsIt() {
        pick(R.id.ib_dimensions, R.id.ib_linear_dim);
        // Two points on row 300 that are 250 - 50 = 200 px apart, hence "200.00px".
        tap(50, 300, 250, 300);
        assertEquals("200.00px", acceptPrompt());
        assertEquals(List.of("200.00px"), labels());
        // Points 10 px inside either end must be inked, so the dimension line spans the measured
        // length.
        assertTrue(ink(60, 300) && ink(240, 300));
    }

    @Test
    public void dimensionSettingsChangeTheNextLabel() {
        pick(R.id.ib_dimensions, R.id.ib_settings_dim);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Toggles the prompt option; the assertFalse further down shows that it turns the value
        // prompt off.
        settings.findViewById(R.id.cb_promp_input).performClick();
        ((EditText) settings.findViewById(R.id.et_lin_affix)).setText("L=");
        ((EditText) settings.findViewById(R.id.et_lin_suffix)).setText(" mm");
        ((Spinner) settings.findViewById(R.id.sp_lin_format)).setSelection(0);
        NumberPicker size = settings.findViewById(R.id.np_lin_size);
        // setValue would not fire the picker's listener, so the listener is called directly with
        // 40, the text size checked below.
        shadowOf(size).getOnValueChangeListener().onValueChange(size, size.getValue(), 40);
        AppDriver.idle();
        settings.findViewById(R.id.btn_dim_ok).performClick();
        AppDriver.idle();

        pick(R.id.ib_dimensions, R.id.ib_linear_dim);
        tap(50, 300, 150, 300);
        // The newest dialog may still be the settings dialog. This only requires that no
        // InputBarDialog followed.
        assertFalse("no prompt", ShadowDialog.getLatestDialog() instanceof InputBarDialog);
        // The length is 150 - 50 = 100 px, wrapped in the affix "L=" and the suffix " mm".
        assertEquals(List.of("L=100 mm"), labels());
        TextLabel label = ((StrokeState) editor.drawingView.drawOps.get(editor.drawingView.drawOps.size() - 1)).getSettings();
        assertEquals(40f, label.getPaint().getTextSize(), 0f);

        pick(R.id.ib_dimensions, R.id.ib_radius_dim);
        // Centre 200,200 and circle point 250,200 give a radius of 50. The linear settings apply
        // here too, giving "L=50 mm".
        tap(200, 200, 250, 200, 280, 230);
        assertEquals(List.of("L=50 mm"), labels());
    }

    @Test
    public void angularAndRadialDimensionsReadTheirAngleAndRadius() {
        pick(R.id.ib_dimensions, R.id.ib_arc_dim);
        tap(300, 100, 200, 100);        // a point on the first side, then the vertex
        // Each point of the stroke lies about 100 px from the vertex, sweeping from the first side
        // (east of the vertex) to 200,200, straight below it, so the angle is 90°.
        AppDriver.strokeOnCanvas(editor.drawingView, 300, 102, 300, 110, 271, 171, 200, 200);
        assertEquals("90.00°", acceptPrompt());
        assertEquals(List.of("90.00°"), labels());
        // 294,134 lies 94 px right of and 34 px below the vertex, about 100 px away, on the drawn
        // arc.
        assertTrue(ink(294, 134));

        pick(R.id.ib_dimensions, R.id.ib_radius_dim);
        tap(200, 300, 250, 300, 280, 330);  // centre, a point of the circle, where the label goes
        assertEquals("R50.00px", acceptPrompt());
        assertEquals(List.of("R50.00px"), labels());
        assertTrue(ink(240, 315));
    }

    @Test
    public void radialDimensionProposesItsRadiusInTheProjectsUnitAtItsScale() {
        // Millimetres at 100 dpi, scale 1:10: a radius of 50 px is 12.7 mm, 127 mm at the scale.
        editor = AppDriver.open(AppDriver.createProject(AppDriver.launch(), "Plan", 400, 400, -1, form -> {
            ((Spinner) form.findViewById(R.id.sp_unit)).setSelection(0);
            ((Spinner) form.findViewById(R.id.sp_dpi)).setSelection(2);
            ((Spinner) form.findViewById(R.id.sp_scale)).setSelection(1);
        }));
        // The same three taps as in the pixel test, so only the project's unit, dpi and scale
        // change the proposed value.
        pick(R.id.ib_dimensions, R.id.ib_radius_dim);
        tap(200, 300, 250, 300, 280, 330);
        assertEquals("R127.00mm", acceptPrompt());
    }

    @Test
    public void lengthAndAreaMeasures() {
        pick(R.id.ib_map_tools, R.id.ib_get_odometer);
        // The stroke runs 100 px along row 50, and the label reads it as 100m.
        AppDriver.strokeOnCanvas(editor.drawingView, 50, 50, 100, 50, 150, 50);
        assertEquals(List.of(" l = 100m "), labels());
        assertTrue(ink(120, 50));

        pick(R.id.ib_map_tools, R.id.ib_get_area);
        // A 100 by 100 px square, labelled 10000m2.
        AppDriver.strokeOnCanvas(editor.drawingView, 200, 200, 300, 200, 300, 300, 200, 300);
        assertEquals(List.of(" 10000m2 "), labels());
        assertTrue(ink(250, 300));
    }

    @Test
    public void vectorBearingTurnsWithTheCompassHeading() {
        pick(R.id.ib_map_tools, R.id.ib_get_vector);
        // From 100,300 straight up to 100,200, which reads 0° before any compass heading is set.
        tap(100, 300, 100, 200);
        assertEquals(List.of("0°"), labels());
        assertTrue(ink(100, 250));

        SensorManager sensors = (SensorManager) editor.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // Both sensors are added before the compass is picked, so getDefaultSensor finds them when
        // the tool registers its listeners.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        pick(R.id.ib_map_tools, R.id.ib_get_compass);
        // lying flat, the field to the left of the device's top: heading east, 90°
        android.hardware.SensorEvent flat = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.8f}).build();
        shadow.sendSensorEventToListeners(flat);
        // Until the field's first reading, the panel shows one "No Sensor" label however many readings come.
        android.view.View panel = (android.view.View) editor.findViewById(R.id.rl_shape_layout).getParent().getParent();
        // The panel is drawn after one gravity reading and again after two more. sameAs compares
        // the pixels, so an extra stacked label would fail.
        Bitmap once = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new android.graphics.Canvas(once));
        shadow.sendSensorEventToListeners(flat);
        shadow.sendSensorEventToListeners(flat);
        Bitmap thrice = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new android.graphics.Canvas(thrice));
        assertTrue(once.sameAs(thrice));
        // The first field reading lets the tool compute a heading together with the earlier
        // gravity reading.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{-20, 0, -40}).build());
        AppDriver.idle();
        // Ink is counted before and after OK. More than 200 newly opaque samples show that the
        // dial image reached the layer.
        int before = countInk();
        click(R.id.iv_ok);
        assertTrue("the dial is pasted on the layer", countInk() > before + 200);

        pick(R.id.ib_map_tools, R.id.ib_get_vector);
        // The same upward vector as before now reads 90°, the compass heading just applied.
        tap(300, 300, 300, 200);
        assertEquals(List.of("90°"), labels());

        pick(R.id.ib_map_tools, R.id.ib_get_google_map);
        // The map tool starts a VIEW intent whose data uses the geo scheme.
        Intent map = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
    }

    private int countInk() {
        int n = 0;
        // Samples every second pixel from 1 to 397 on both axes: 199 × 199 = 39601 points. The >>>
        // 24 shift takes the alpha without sign extension, and only alpha above 96 counts as ink.
        for (int y = 1; y < 399; y += 2) {
            for (int x = 1; x < 399; x += 2) {
                n += editor.drawingView.baseBitmap.getPixel(x, y) >>> 24 > 96 ? 1 : 0;
            }
        }
        return n;
    }
}
