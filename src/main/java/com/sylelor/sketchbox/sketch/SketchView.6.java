package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;

import app.brush.BrushUtils;
import app.drawing.BrushPoint;
import app.drawing.BrushSettings;
import app.drawing.ItemLists;
import app.drawing.PointerInfo;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;
import geometry.ArcGeometry;
import geometry.LabelPainter;

/**
 * View that turns taps into shape entries appended to the caller's StrokeState lists. Multi-tap
 * tools keep their progress in fields (firstPointSet, cornerLocked, angleToolActive, anchorPoint)
 * between calls.
 */
public class SketchView extends View {

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Constantes da classe
    private final Paint paint;
    private final Paint anglePaint;
    private final Paint fillPaint3;

    // A Activity Main para conseguir referencias e alguns status do fluxo de desenho
    private main host;

    // referências para objetos de interesse
    float touchX;
    float touchY;
    /**
     * pivotX and pivotY are stamped, with layerId, into every PointerInfo created here.
     */
    public float pivotX;
    public float pivotY;

    // objetos Path principais
    Path strokePath;
    Path tempPath = new Path();
    Path helperPath;

    private TouchPoint currentTool; // O ponto atual onde o desenho está ocorrendo
    private PointF lastTouch = new PointF(0,0);
    TouchPoint endPoint;
    private TouchPoint guideA;

    // Pontos registrados no modo contínuo
    ItemLists activeTool;

    public float panY = 0;

    // efeito de linha tracejada
    private PathEffect dashEffect = new DashPathEffect(new float[]{12,4},0);

    // Sistema de medição para o label
    boolean imperialUnits = false;
    boolean dragging = false;
    private boolean firstFrame;
    /**
     * In chain mode this advances to each chord end.
     */
    PointF anchorPoint = new PointF(); // ponto de âncora das ferramentas

    // identificador da camada
    public int layerId;

    Bitmap cachedBitmap;

    // Retângulo de redesenho parcial da tela
    final RectF dirtyRect = new RectF();

    ArrayList labels = new ArrayList(); // Lista de labels dos objetos

    // cor do preenchimento
    int guideColor = Color.LTGRAY;

    boolean inputActive = false;

    // pontos de controle da curva de bezier
    private TouchPoint controlPointA = new TouchPoint();
    private TouchPoint altPathBuffer = new TouchPoint();

    // Parâmetros do objeto Círculo
    private ArcGeometry arcGeometry;

    private Path labelPath = new Path();

    // status do desenho do ponto inicial
    boolean firstPointSet = false;

    boolean alignToGrid = false;

    // eixo do retângulo já definido
    boolean angleToolActive = false;

    // corda do círculo já definida
    boolean cornerLocked = false;

    // ângulo base para o desenho do texto
    private float baseAngle;

    // comprimento usado no rótulo e na seta de medição
    private float measureLength;

    // Parâmetros do objeto retângulo
    private LabelPainter labelPainter;

    // desenha também o preenchimento
    boolean colorChanged;

    boolean arcSelecting = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Métodos das classes

    ///////////////////////////////////////////////////////////////////////////////////////////
    // GERENCIADORES DAS FERRAMENTAS DE FORMAS GEOMÉTRICAS

    // OVAL
    private void handleOvalTouch(float x, float y, ArrayList<StrokeState> paths,
                                 Paint fillPaint, Paint paint, boolean shiftHeld) {
        // Three-tap circle tool. The first tap (multi-point only) stores anchorPoint. The second
        // fixes chord A→B in arcGeometry and sets cornerLocked. The third builds the circle
        // through A, B and the tap. Without multi-point mode the first call goes straight to the
        // chord step, so anchorPoint must already hold the start.
        if (host.ovalMode && !cornerLocked) { // Ferramenta de oval ativa e ainda não definiu os pontos extremos
            tempPath.reset();

            BrushPoint current = computeSnapPoint(x, y, host.snapStep, shiftHeld);

            // inicia o desenho do primeiro ponto
            if (main.toolSettings.isMultiPoint() && firstPointSet == false) {

                helperPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                anchorPoint.set(current.posX, current.posY);
                firstPointSet = true;

                // repassa dados ao array activeTool, se estiver ativado o modo alternativo
                if (host.chainMode) {
                    arcSelecting = true;
                    activeTool.primary.add(new PointF(current.posX, current.posY));
                }

                host.showHint(new Vector2(0, 0), getResources().getString(R.string.oval_3p));

            }

            // define a corda do oval
            else if (!main.toolSettings.isMultiPoint() || firstPointSet) {

                tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                tempPath.lineTo(current.posX, current.posY);
                tempPath.addCircle(anchorPoint.x, anchorPoint.y, 8, Path.Direction.CCW);
                tempPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                helperPath.addPath(tempPath);

                // Locks the chord, so the next tap on this tool takes the circle branch.
                cornerLocked = true;

                // ângulo da corda
                int arcAngle = (int) angleDegrees(anchorPoint, new PointF(x,y));

                // Envia apontamentos temporários para cálculo do arco
                arcGeometry = new ArcGeometry(
                        arcAngle,
                        new PointF(anchorPoint.x, anchorPoint.y),
                        new PointF(current.posX, current.posY));

                // transfere os pontos para o activeTool
                if (host.chainMode) {
                    activeTool.primary.add(new PointF(current.posX, current.posY));
                    // In chain mode the anchor moves to the chord end, so the next shape starts
                    // where this one ended.
                    anchorPoint.set(current.posX, current.posY);

                }

            }
        }

        // conclui o círculo pelo terceiro ponto
        else if (host.ovalMode) {
            host.clearHint();
            cornerLocked = false;
            helperPath.reset();
            tempPath.reset();

            BrushPoint current = computeSnapPoint(x, y, host.snapStep, shiftHeld);

            // Calcula o centro e o raio do círculo que passa pelos três pontos
            float mBissect, mAB, xCenter, yCenter, radius;

            // Detecta a inclinação do eixo AB afim de evitar erros de divisão por zero
            if(arcGeometry.getChordEnd().x == arcGeometry.getChordStart().x){
                // A vertical AB would divide by zero here, so a very large slope approximates it.
                mAB = 1e9f;
            }
            else if(arcGeometry.getChordEnd().y == arcGeometry.getChordStart().y){
                // A horizontal AB gets a tiny non-zero slope instead of 0 because yCenter divides
                // by mAB.
                mAB = 1e-5f;
            }
            else {
                mAB = (arcGeometry.getChordEnd().y - arcGeometry.getChordStart().y) / (arcGeometry.getChordEnd().x - arcGeometry.getChordStart().x);
            }

            // Despite its name this is the slope of BC, from the chord end to the third tap. A
            // vertical BC yields infinity, which is handled below.
            mBissect = (current.posY - arcGeometry.getChordEnd().y ) / (current.posX - arcGeometry.getChordEnd().x);

            // Evita erro a partir da inclinação infinita
            if(Float.isInfinite(mBissect)){
                // Only infinity is replaced, because the centre formula needs finite slopes.
                mBissect = 1e7f;
            }

            // Centro do círculo circunscrito
            xCenter = (mAB * mBissect * (current.posY - arcGeometry.getChordStart().y)
                    + (arcGeometry.getChordEnd().x + current.posX) * mAB
                    - (arcGeometry.getChordEnd().x + arcGeometry.getChordStart().x) * mBissect)
                    / ((mAB - mBissect) * 2);
            // The x formula above and this y give the point where the perpendicular bisectors of
            // AB and BC cross. This y lies on the AB bisector and divides by mAB, so mAB must
            // never be zero. Example A=(0,0), B=(2,0), C=(0,2): mAB is 1e-5, mBissect is −1, and
            // the centre comes out at about (1, 1).
            yCenter = - (xCenter - (arcGeometry.getChordEnd().x + arcGeometry.getChordStart().x) / 2) / mAB + (arcGeometry.getChordEnd().y + arcGeometry.getChordStart().y) / 2;
            // Measured to the chord end B; any of the three points gives the same radius.
            radius = (float) Math.sqrt(Math.pow(arcGeometry.getChordEnd().x - xCenter, 2) + Math.pow(arcGeometry.getChordEnd().y - yCenter, 2));

            // Collinear points give equal slopes and a zero divisor for the centre, so the radius
            // can become infinite. It is capped so addCircle gets a finite value.
            if(Float.isInfinite(radius)){
                radius = 1e7f;
            }

            // desenha o círculo
            strokePath.addCircle(xCenter, yCenter, radius, Path.Direction.CCW );

            // The fill entry is queued before the outline, and both share the same strokePath.
            // fillPaint copies strokePaint first so its width matches the outline before style and
            // colour are overridden.
            if(colorChanged) {
                fillPaint.set(host.strokePaint);
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                fillPaint.setColor(guideColor);
                fillPaint.setAntiAlias(true);

                paths.add(new StrokeState(strokePath, fillPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
            paths.add(new StrokeState(strokePath, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            // In chain mode firstPointSet stays true, so the next tap continues from anchorPoint.
            if(!host.chainMode) {
                firstPointSet = false;
                // reseta a ferramenta
                host.resetTool();
            }

        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // OUTROS UTILITÁRIOS

    // desenha o segmento da curva de bezier e atualiza os pontos de controle
    private void drawCurveHandles(Canvas canvas, Paint paint, float scale, float displ, PointerInfo pointerInfo, int curveId, BrushSettings brushSettings) {
        // The tangent at guideA runs from endPoint toward currentTool, so the curve passes
        // smoothly through guideA.
        Vector2 newTan = new Vector2(currentTool.x - endPoint.x,
                currentTool.y - endPoint.y);
        newTan = newTan.normalize();
        // Incoming handle: one third of the guideA–endPoint distance back along the tangent.
        // Example endPoint (0,0), guideA (30,30), currentTool (60,0): the tangent is (1,0) and the
        // distance is about 42.4, so controlPointA ≈ (15.9, 30).
        controlPointA.x = guideA.x - newTan.vectorX * 1f * (float) (new Vector2(guideA, endPoint).length() / 3.0);
        controlPointA.y = guideA.y - newTan.vectorY * 1f * (float) (new Vector2(guideA, endPoint).length() / 3.0);
        // altPathBuffer still holds the outgoing handle from the previous call, which is why it is
        // updated only after drawing. Curve ids 1, 3, 4 and 5 draw the same stroke; 2 draws with
        // the pattern source.
        switch (curveId) {
            case 1 -> BrushUtils.drawStroke(canvas,endPoint, altPathBuffer, controlPointA, guideA, paint, scale, displ, pointerInfo, brushSettings);
            case 2 -> {
                BrushUtils.drawPatternStroke(firstFrame, canvas, endPoint, altPathBuffer, controlPointA, guideA, paint, scale, displ, pointerInfo, host.patternSource, brushSettings);
                // Only the first pattern segment after firstFrame is set receives true.
                firstFrame = false;
            }
            case 3, 4 -> BrushUtils.drawStroke(canvas,endPoint, altPathBuffer, controlPointA, guideA, paint, scale, displ, pointerInfo, brushSettings);
            case 5 -> BrushUtils.drawStroke(canvas,endPoint, altPathBuffer, controlPointA, guideA, paint, scale, displ, pointerInfo, brushSettings);
        }

        // Outgoing handle for the next segment: one third of the guideA–currentTool distance
        // forward along the tangent. In the example above this gives ≈ (44.1, 30).
        altPathBuffer.x = guideA.x + newTan.vectorX * 1f * (float) (new Vector2(guideA,currentTool).length() / 3.0);
        altPathBuffer.y = guideA.y + newTan.vectorY * 1f * (float) (new Vector2(guideA,currentTool).length() / 3.0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MEDIDORES

    // Labels
    private void addAngleMeasure(float x, float y, ArrayList<StrokeState> paths1, String value, boolean shiftHeld) {
        // Finishes an angle measure: a leader from anchorPoint to the tap with a horizontal shelf
        // under the label, an arrowhead on the ray at measureLength, and the text. A null value is
        // built from the label style.
        tempPath.reset();
        helperPath.reset();

        BrushPoint current = computeSnapPoint(x, y, host.snapStep, shiftHeld);

        host.clearHint();
        alignToGrid = false;

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setColor(main.toolSettings.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.MONOSPACE);
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(main.toolSettings.getLabelStyle().getTextSize());
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);

        Math.sqrt(Math.pow(current.posX - anchorPoint.x, 2) + Math.pow(current.posY - anchorPoint.y, 2));
        float angle      = angleDegrees(anchorPoint, new PointF(current.posX, current.posY));

        if (value == null) {
            // The label style's prefix and suffix become part of the format string applied to
            // lengthScale × measureLength.
            value = String.format(main.toolSettings.getLabelStyle().getPrefix()
                    + decimalFormat(main.toolSettings.getLabelStyle().getDecimals())
                    + main.toolSettings.getLabelStyle().getSuffix(), host.lengthScale * measureLength);
        }

        mTextPaint.measureText(value);

        // Desenha a linha de comprimento
        PointF labelPos;
        // The shelf is 20% wider than the text. 100 px of text gives a 120 px shelf and a label
        // centred 60 px from the tap.
        float marg    = 1.2f;
        // For baseAngle between 90 and 270 the shelf and label go left of the tap, otherwise
        // right.
        if (baseAngle > 90 && baseAngle < 270) {
            strokePath.moveTo(anchorPoint.x, anchorPoint.y);
            strokePath.lineTo(current.posX, current.posY);
            strokePath.lineTo(current.posX - (mTextPaint.measureText(value) * marg), current.posY);

            labelPos = new PointF(current.posX - (mTextPaint.measureText(value) * marg) /2 , current.posY - (mTextPaint.getTextSize()/2)); // novo label para o ângulo de desenho
        }
        else {
            strokePath.moveTo(anchorPoint.x, anchorPoint.y);
            strokePath.lineTo(current.posX, current.posY);
            strokePath.lineTo(current.posX + (mTextPaint.measureText(value) * marg), current.posY);

            labelPos = new PointF(current.posX + (mTextPaint.measureText(value) * marg) /2 , current.posY - (mTextPaint.getTextSize()/2)); // novo label para o ângulo de desenho
        }

        paths1.add(new StrokeState(strokePath, anglePaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // Seta de indicação do ângulo
        Path pathArc = new Path();
        // The arrow tip sits measureLength along the ray. The base corners sit 50 px farther out,
        // turned ±atan(6/(L+50)) so each is about 6 px off the ray. With L = 100 that is ±2.29° at
        // radius 150: a head 50 px long and 12 px wide, pointing back toward the anchor.
        pathArc.moveTo(anchorPoint.x + (float) (measureLength*Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (measureLength*Math.sin(Math.toRadians(angle))));
        pathArc.lineTo(anchorPoint.x + (float) ((measureLength + 50.0)*Math.cos(Math.toRadians(Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0))) + angle))),
                anchorPoint.y + (float) ((measureLength + 50.0)*Math.sin(Math.toRadians(Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0))) + angle))));
        pathArc.lineTo(anchorPoint.x + (float) ((measureLength + 50.0)*Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0)))))),
                anchorPoint.y + (float) ((measureLength + 50.0)*Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0)))))));
        pathArc.lineTo(anchorPoint.x + (float) (measureLength*Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (measureLength*Math.sin(Math.toRadians(angle))));
        pathArc.close();

        paths1.add(new StrokeState(pathArc, fillPaint3, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // Label
        TextLabel labelText = new TextLabel(labelPos, value, -1.0f, mTextPaint);
        paths1.add(new StrokeState(null, null, labelText, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        labelPath.reset();

        // reseta para outro traçado
        if(!host.chainMode) {
            // Outside chain mode the tool restarts from its first tap.
            firstPointSet = false;
            // reseta a ferramenta
            host.resetTool();
        }
    }

    /**
     * Copies the four values instead of keeping rectF, so the caller may reuse its rectangle.
     */
    private void setDirtyRect(RectF rectF) {
        dirtyRect.left = rectF.left;
        dirtyRect.right = rectF.right;
        dirtyRect.top = rectF.top;
        dirtyRect.bottom = rectF.bottom;
    }

    /**
     * Three-tap rectangle tool with the same flow as the circle tool. The first tap sets the
     * anchor, the second fixes the axis in labelPainter and sets angleToolActive, and the third
     * sets the height from the tap.
     */
    private void handleRectTouch(float x, float y, ArrayList<StrokeState> paths1,
                                 Paint fillPaint, Paint paint, boolean shiftHeld) {

        if (host.rectMode && !angleToolActive) { // Ferramenta de retângulo ativa e ainda não definiu os pontos extremos
            tempPath.reset();
            BrushPoint current = computeSnapPoint(x, y, host.snapStep, shiftHeld);

            // Define o primeiro ponto o retângulo
            if (main.toolSettings.isMultiPoint() && firstPointSet == false) {

                helperPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                anchorPoint.set(current.posX, current.posY);
                firstPointSet = true;

                // repassa dados ao array activeTool, se estiver ativado o modo alternativo
                if (host.chainMode) {
                    arcSelecting = true;
                    activeTool.primary.add(new PointF(current.posX, current.posY));
                }

                host.showHint(new Vector2(0, 0), getResources().getString(R.string.rect_3p));

            }

            // define o eixo do retângulo
            else if (!main.toolSettings.isMultiPoint() || firstPointSet) {
                tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                tempPath.lineTo(current.posX, current.posY);
                tempPath.addCircle(anchorPoint.x, anchorPoint.y, 8, Path.Direction.CCW);
                tempPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                helperPath.addPath(tempPath);

                angleToolActive = true;

                int angle = (int) angleDegrees(anchorPoint, new PointF(current.posX, current.posY));

                labelPainter = new LabelPainter(
                        angle,
                        new PointF(anchorPoint.x, anchorPoint.y),
                        new PointF(current.posX, current.posY));

                // transfere os pontos para o activeTool
                if (host.chainMode) {
                    activeTool.primary.add(new PointF(current.posX, current.posY));
                    anchorPoint.set(current.posX, current.posY);

                }

            }
        }

        else if (host.rectMode) {
            host.clearHint();
            angleToolActive = false;
            tempPath.reset();
            helperPath.reset();

            BrushPoint current = computeSnapPoint(x, y, host.snapStep, shiftHeld);

            // constrói o retângulo pegando os apontamentos temporários (eixo de referência)
            strokePath.moveTo(labelPainter.getStart().x, labelPainter.getStart().y);
            strokePath.lineTo(labelPainter.getEnd().x, labelPainter.getEnd().y);

            // Calcula a altura do retângulo
            double rectLenght = Math.sqrt(Math.pow(current.posX - anchorPoint.x, 2) + Math.pow(current.posY - anchorPoint.y, 2));
            // |anchor→tap|·sin(tap angle − axis angle) is the signed perpendicular offset of the
            // tap from the axis line, rounded to whole pixels. Example axis (0,0)→(100,0), tap
            // (50,30): 58.3·sin(30.96°) = 30.
            int heightRect   = Math.round((float) (rectLenght * Math.sin(
                    Math.toRadians(
                            angleDegrees(labelPainter.getStart(),
                                    new PointF(current.posX, current.posY)) - labelPainter.getAngle()))));

            // segunda borda
            labelPainter.setEndCorner(new PointF(labelPainter.getEnd().x - (heightRect * (float) Math.sin(Math.toRadians(labelPainter.getAngle()))) ,
                    (labelPainter.getEnd().y + (heightRect * (float) Math.cos(Math.toRadians(labelPainter.getAngle()))))));
            // Corners shift by (−h·sin θ, h·cos θ), perpendicular to the axis. In the example both
            // get y + 30, giving (100,30) and (0,30).
            strokePath.lineTo(labelPainter.getEndCorner().x, labelPainter.getEndCorner().y);

            // terceira borda
            labelPainter.setStartCorner(new PointF(labelPainter.getStart().x - (heightRect * (float) Math.sin(Math.toRadians(labelPainter.getAngle()))),
                    (labelPainter.getStart().y + (heightRect * (float) Math.cos(Math.toRadians(labelPainter.getAngle()))))));
            strokePath.lineTo(labelPainter.getStartCorner().x, labelPainter.getStartCorner().y);

            // close() adds the fourth edge back to the axis start.
            strokePath.close();

            // Unlike the circle tool, anti-aliasing is not set here, so the fill keeps
            // strokePaint's setting.
            if (colorChanged) {
                fillPaint.set(host.strokePaint);
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                fillPaint.setColor(guideColor);
                paths1.add(new StrokeState(strokePath, fillPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
            paths1.add(new StrokeState(strokePath, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));


            if(!host.chainMode) {
                firstPointSet = false;
                // reseta a ferramenta
                host.resetTool();
            }


        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    // Rótulo de comprimento
    private void addLengthLabel(float length, float x, float y, ArrayList<StrokeState> paths) {
        // Adds a length label: circles at both ends, a 30 px leader from (x, y), a rounded dark
        // box and the text, placed so it stays on screen.
        TextPaint painter = new TextPaint();
        painter.setColor(Color.WHITE);
        painter.setAntiAlias(true);
        painter.setStrokeWidth(1);
        painter.setTextSize(22);

        // Medir a largura da tela
        WindowManager wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // configura o comprimento do label
        String smeasure;
        // length is divided by zoom before unitScale is applied, so the reading does not change
        // with zoom.
        smeasure = " l = " + formatLength(host.unitScale * length / host.zoom, imperialUnits, dragging) + " ";

        float widthLab = painter.measureText(smeasure);

        // define o círculo de âncora
        Path pathMulti = new Path();
        pathMulti.addCircle(anchorPoint.x, anchorPoint.y, host.strokePaint.getStrokeWidth(), Path.Direction.CCW);
        pathMulti.addCircle(x, y, host.strokePaint.getStrokeWidth(), Path.Direction.CCW);

        // define o estilo da linha que desenha os círculos
        Paint pathPainter = new Paint();
        pathPainter.setStyle(Paint.Style.STROKE);
        pathPainter.setStrokeWidth(2);
        pathPainter.setColor(host.strokePaint.getColor());
        pathPainter.setAntiAlias(true);

        paths.add(new StrokeState(pathMulti, pathPainter, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // prepara o ângulo do label
        Path pathLines = new Path();

        // The label flips left only when it would run past the right edge and there is room on the
        // left.
        boolean inverse  = (x >= (widthLab + 30) && x > size.x - widthLab);
        // s1 means there is room above the tap for the box; otherwise the box goes below.
        boolean s1       = (y >= (painter.getTextSize() + 30));
        float line_dist  = 30;
        // This angle is in degrees despite the name. y grows downward, so 315 is up-right, 225
        // up-left, 45 down-right and 135 down-left. At 315 the leader end is (x+21.2, y−21.2).
        float radian     = 315;

        if (inverse) radian = 225;
        if (!s1) {
            if (inverse) radian = 135;
            else radian = 45;
        }

        // A desenhar apontamentos para o line label e ângulos
        pathLines.moveTo(x, y);
        pathLines.lineTo(x + (float) (line_dist * Math.cos(Math.toRadians(radian))), y + (float) (line_dist * Math.sin(Math.toRadians(radian))));

        // configura o aspecto das linhas
        Paint pathT = new Paint();
        pathT.setStyle(Paint.Style.STROKE);
        pathT.setStrokeWidth(2);
        pathT.setColor(Color.BLACK);
        pathT.setAntiAlias(true);

        paths.add(new StrokeState(pathLines, pathT, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // define o fundo do label
        Paint bgrdPainter = new Paint();
        bgrdPainter.setAntiAlias(true);
        bgrdPainter.setStyle(Paint.Style.FILL_AND_STROKE);
        bgrdPainter.setColor(Color.DKGRAY);

        if (inverse) {
            Path pathREx = new Path();

            // Above the tap, the box spans from textSize·16/15 over the leader end down to it
            // (≈23.5 px at size 22). Below the tap, it runs from the leader end down by
            // textSize·4/3 here and textSize·1.5 in the other branch.
            float top    = y + (float) (line_dist * Math.sin(Math.toRadians(radian))) - (s1 ? 1 : 0) * (painter.getTextSize() + painter.getTextSize() / 15);
            float bottom = (s1 ? 0 : 1) * (painter.getTextSize() + painter.getTextSize() / 3);
            pathREx.addPath(BrushUtils.roundedRectPath(x + (float) (line_dist * Math.cos(Math.toRadians(radian))) - widthLab,
                    top,
                    x + (float) (line_dist * Math.cos(Math.toRadians(radian))),
                    y + (float) (line_dist * Math.sin(Math.toRadians(radian))) + bottom,
                    5, 5, false));

            // RIGHT alignment makes the text end at the leader end, inside the box that extends
            // left.
            painter.setTextAlign(Paint.Align.RIGHT);

            paths.add(new StrokeState(pathREx, bgrdPainter, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
        } else {
            Path pathINv = new Path();

            float top2    = y + (float) (line_dist * Math.sin(Math.toRadians(radian))) - (s1 ? 1 : 0) * (painter.getTextSize() + painter.getTextSize() / 15);
            float bottom2 = (s1 ? 0 : 1) * (painter.getTextSize() + painter.getTextSize() / 2);
            pathINv.addPath(BrushUtils.roundedRectPath(x + (float) (line_dist * Math.cos(Math.toRadians(radian))),
                    top2,
                    x + (float) (line_dist * Math.cos(Math.toRadians(radian))) + widthLab,
                    y + (float) (line_dist * Math.sin(Math.toRadians(radian))) + bottom2,
                    6, 6, false));
            painter.setTextAlign(Paint.Align.LEFT);

            paths.add(new StrokeState(pathINv, bgrdPainter, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
        }

        // Label
        float labelY = y + (float) (line_dist * Math.sin(Math.toRadians(radian))) - (s1 ? 1 : 0) * painter.getTextSize() / 2 + (s1 ? 0 : 1) * painter.getTextSize() / 2;
        // The baseline sits half the text size above the leader end when the box is above, and
        // below it otherwise.
        TextLabel labelT = new TextLabel(new PointF(x + (float) (line_dist * Math.cos(Math.toRadians(radian))), labelY), smeasure, -1.0f, painter);
        paths.add(new StrokeState(null, null, labelT, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
    }
}
