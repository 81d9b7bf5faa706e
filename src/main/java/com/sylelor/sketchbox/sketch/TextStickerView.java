/*
 * Floating text sticker that the user types into, styles, resizes, rotates and then confirms or
 * cancels. In edit mode the inflated EditText is visible and upright. Outside edit mode the
 * EditText is hidden, and onDraw paints the same text with a StaticLayout at the frame's rotation.
 * The resize anchor and rotate handle get their touch listeners in a task posted to run after
 * layout, and every text change or size step calls resizeToText so the frame fits the text.
 * Confirming hands text, style, size, wrap width and rotation to the TextEditListener. The Context
 * must be a main instance, which is cast to select the sticker and to pick colours.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.ColorPickerDialog;
import callbacks.ColorCallback;

public class TextStickerView extends RelativeLayout
{
    public RelativeLayout rootLayout;
    public EditText textEdit;
    /**
     * These are not assigned in this class. The confirm button passes both values unchanged to
     * onTextConfirmed.
     */
    public int originX;
    public int originY;
    /**
     * Frame width in pixels, changed by anchor drags and by resizeToText. The text wraps at
     * textWidth minus two side margins.
     */
    public float textWidth;
    public float textHeight;
    public TextEditListener listener;
    /**
     * Finger offset from the sticker's centre during a rotate gesture, recomputed on every event.
     */
    float touchOffsetX;
    float touchOffsetY;
    private View confirmButton;
    private View cancelButton;
    private ImageButton increaseButton;
    private ImageButton decreaseButton;
    private ImageButton colorButton;
    private ImageButton labelView;
    private View rotateHandle;
    private ImageButton editButton;
    private ImageButton boldButton;
    private ImageButton italicButton;
    /**
     * Pixel step of the latest anchor move. It is reset to zero when the drag ends, so
     * resizeToText adds nothing outside a drag.
     */
    private int resizeDeltaX = 0;
    private int resizeDeltaY = 0;
    /**
     * Lower bounds in pixels for the frame while it is resized.
     */
    private int minWidth = 600;
    private int minHeight = 400;
    private final RelativeLayout      textLayout;
    /**
     * Angle in degrees set by the rotate handle. It is kept while edit mode shows the text
     * upright, so it can be restored when edit mode ends.
     */
    private float         rotation = 0f;
    /**
     * True while the EditText is shown. onDraw then skips painting the text itself.
     */
    private boolean editing = false;
    /**
     * Style flags read by updateTypeface and onDraw and passed on when the text is confirmed.
     */
    private boolean bold = false;
    private boolean italic = false;
    private float sideMargin;
    /**
     * Pixel size used for the EditText and for the paints in onDraw and countLines.
     */
    private float textSize;
    private int textColor;
    private TextView degreeText;
    private Context context;

    public TextStickerView(Context context, TextEditListener listener, float textSize, int textColor)
    {
        super(context);
        // ViewGroups skip onDraw by default. Without this call the text would not be painted
        // outside edit mode.
        setWillNotDraw(false);
        this.textSize = textSize;
        this.textColor = textColor;
        this.context = context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context
           .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // rootLayout is this sticker itself.
        this.rootLayout = (RelativeLayout) inflater.inflate(R.layout.text_container_new, this);
        this.textLayout = rootLayout.findViewById(R.id.rl_text_layout);
        // 150 dp converted to pixels as the starting frame height.
        textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        textWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.text_frame_width), getResources().getDisplayMetrics());
        // Must run after the fields above are set, because the listeners read textSize, context
        // and listener.
        setupListeners();
    }

    public static void drawMultilineText(Canvas canvas, TextPaint textPaint, float x, float y, float right, String text)
    {
        // The wrap width is the distance from x to the right edge. The
        // rest of the class passes textWidth - sideMargin, giving a wrap width of textWidth - 2 *
        // sideMargin (600 - 2 * 20 = 560). The confirm callback and countLines use that same
        // width, so keep all three in step or wrapping will differ.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int)Math.abs(right - x), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // StaticLayout draws from its own origin, so the canvas is shifted to (x, y) and then
        // restored, leaving later drawing unshifted.
        canvas.save();
        canvas.translate(x, y);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    private void setupListeners()
    {
        // Any touch on the frame makes the host activity select this sticker. Returning false
        // leaves the event unconsumed.
        textLayout.setOnTouchListener(new OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ((main) context).selectTextSticker(TextStickerView.this);
                    return false;
                }
            });
        // Gap in pixels between the frame edge and the text, and also the x of the text origin.
        sideMargin = getResources().getDimension(R.dimen.text_sides_margin);
        degreeText = findViewById(R.id.tv_degree);
        textEdit = rootLayout.findViewById(R.id.tv_text);
        boldButton = findViewById(R.id.ib_text_bold);
        boldButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Both branches flip the flag and reapply the typeface, so each tap toggles
                    // bold.
                    if (bold)
                    {
                        bold = !bold;
                        updateTypeface();
                    }
                    else
                    {
                        bold = !bold;
                        updateTypeface();
                    }
                }
            });
        italicButton = findViewById(R.id.ib_text_italic);
        italicButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Each tap toggles italic in the same way as bold.
                    if (italic)
                    {
                        italic = !italic;
                        updateTypeface();
                    }
                    else
                    {
                        italic = !italic;
                        updateTypeface();
                    }
                }
            });
        labelView = rootLayout.findViewById(R.id.iv_text_label);
        rotateHandle = rootLayout.findViewById(R.id.ib_text_rotate);
        // textSize is applied as raw pixels, not as scaled sp.
        textEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        editButton = findViewById(R.id.ib_text_edit);
        editButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleEditMode();
                }
            });
        textEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Every edit refits the frame to the new number of wrapped lines.
                    resizeToText();
                }
            });
        confirmButton = rootLayout.findViewById(R.id.iv_ok);
        cancelButton = rootLayout.findViewById(R.id.iv_cancel);
        increaseButton = rootLayout.findViewById(R.id.iv_text_more);
        decreaseButton = rootLayout.findViewById(R.id.iv_text_less);
        colorButton = rootLayout.findViewById(R.id.iv_text_color);
        increaseButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The size grows by 2 px per tap with no upper bound, and the frame is then
                    // refitted to the taller lines.
                    textSize = textSize + 2;
                    textEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textEdit.invalidate();
                    resizeToText();
                }
            });
        decreaseButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The size steps down by 2 px and holds once it is exactly 2. For example 6
                    // becomes 4, then 2, then stays at 2.
                    textSize = textSize == 2 ? 2 : textSize - 2;
                    textEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textEdit.invalidate();
                    resizeToText();
                }
            });
        colorButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Picking from the canvas is handed to the host activity. A colour chosen in
                    // the dialog goes through setTextColor, so the EditText and onDraw stay in
                    // agreement.
                    ColorCallback colorCallback = new ColorCallback(){
                        @Override
                        public void onPickFromCanvas()
                        {
                            ((main)context).pickTextColorFromCanvas(true);
                        }

                        @Override
                        public void onColorSelected(boolean dialogReallyShowing, int newColor)
                        {
                            setTextColor(newColor);
                        }
                    };
                    // The current colour is passed for both colour arguments.
                    ColorPickerDialog dialog = new ColorPickerDialog(context, colorCallback, textColor, textColor);
                    dialog.show();
                }
            });
        confirmButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // With empty text the tap does nothing and the sticker stays open.
                    if (textEdit.getText().toString().length() > 0)
                    {
                        // The text origin matches the point onDraw draws from. The width is
                        // textWidth minus both margins, the same wrap width used for drawing, so
                        // the confirmed text wraps as it did here. The container passed is this
                        // sticker itself.
                        listener.onTextConfirmed(originX, originY,
                                                 new PointF(sideMargin, sideMargin + getResources().getDimension(R.dimen.icon_width)),
                                                 textEdit.getText().toString(), textSize, textColor,
                                                 textWidth - 2 * sideMargin, textEdit.getHeight(), rotation, rootLayout, bold, italic);
                    }
                }
            });
        cancelButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The listener receives this sticker as the container.
                    listener.onTextCancelled(rootLayout);
                }
            });
        // Posted so it runs after the first layout. Before that, getHitRect would report empty
        // bounds and the enlarged touch areas would be wrong.
        textLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final Rect delta = new Rect();
                    final Rect rotateRect = new Rect();
                    final View anchor = TextStickerView.this.textLayout.findViewById(R.id.iv_size_anchor);
                    anchor.setEnabled(true);
                    rotateHandle.setEnabled(true);
                    // The same params object is edited on every move and set again, and each set
                    // requests a new layout.
                    final ViewGroup.LayoutParams container = textLayout.getLayoutParams();
                    anchor.setOnTouchListener(new OnTouchListener()
                        {

                            // Raw screen coordinates of the previous event, so each move produces
                            // only the step taken since then.
                            private float lastX = 0;
                            private float lastY = 0;

                            @Override
                            public boolean onTouch(View v, MotionEvent motionEvent)
                            {
                                switch (motionEvent.getAction())
                                {
                                    case MotionEvent.ACTION_DOWN:
                                        lastX = motionEvent.getRawX();
                                        lastY = motionEvent.getRawY();
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        // Deltas are in screen pixels and are not turned into the
                                        // frame's rotated axes.
                                        resizeDeltaX = (int)(motionEvent.getRawX() - lastX);
                                        resizeDeltaY = (int)(motionEvent.getRawY() - lastY);
                                        lastX = motionEvent.getRawX();
                                        lastY = motionEvent.getRawY();
                                        // Height the current lines need: two margins, the lines
                                        // and two icon rows. With margin 20, 3 lines of 50 and
                                        // icon 48 that is 40 + 150 + 96 = 286.
                                        int neededHeight = ((int)sideMargin * 2) + (textEdit.getLineCount() * textEdit.getLineHeight()) + (((int)(getResources().getDimension(R.dimen.icon_width)) * 2));
                                        // The cosine is used only in the test; the width kept is
                                        // the unscaled sum. At rotation 0 with width 620 and a
                                        // step of -30, 590 is below minWidth 600, so the width
                                        // becomes 600.
                                        container.width = (textLayout.getWidth() + resizeDeltaX * Math.cos(Math.toRadians(rotation)) < minWidth) ? minWidth : textLayout.getWidth() + resizeDeltaX;
                                        // the frame never gets lower than the height its text needs
                                        container.height = (textLayout.getHeight() + resizeDeltaY * Math.sin(Math.toRadians(rotation))) >= neededHeight ?
                                            (textLayout.getHeight() + resizeDeltaY >= minHeight ? textLayout.getHeight() + resizeDeltaY : minHeight) : neededHeight;
                                        // Height trace at rotation 0: the sine is 0, so a 500 px
                                        // height passes the test against 286. It then becomes 500
                                        // plus the step, but no less than minHeight 400.
                                        textLayout.setLayoutParams(container);
                                        // onDraw and the confirm button read textWidth, so the
                                        // text rewraps at the new width.
                                        textWidth = container.width;
                                        textLayout.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        // The drag is over: text changes refit the frame without
                                        // its last step.
                                        resizeDeltaX = 0;
                                        resizeDeltaY = 0;
                                        break;
                                }
                                // Consuming ACTION_DOWN is what lets the anchor receive the later
                                // MOVE and UP events of the same gesture.
                                return true;
                            }
                        });
                    // The hit area grows 20 px to the right and bottom and is delegated from the
                    // parent, so touches just outside the anchor still drag it. A View holds one
                    // TouchDelegate, so a later setTouchDelegate on the same parent replaces this
                    // one.
                    anchor.getHitRect(delta);
                    delta.right += 20;
                    delta.bottom += 20;
                    TouchDelegate touchDelegate = new TouchDelegate(delta, anchor);
                    if (View.class.isInstance(anchor.getParent()))
                    {
                        ((View) anchor
                         .getParent()).setTouchDelegate(touchDelegate);
                    }



                    rotateHandle.setOnTouchListener(new OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                // Finger position relative to the sticker's centre. getRawX/Y are
                                // screen coordinates, while getX/Y are relative to the parent, so
                                // the parent's place on the screen is taken off too.
                                int[] parent = new int[2];
                                ((View) getParent()).getLocationOnScreen(parent);
                                // Example: a finger 50 px right of and 50 px above the centre
                                // gives offsets (50, -50).
                                touchOffsetX = (event.getRawX() - parent[0] - getWidth() / 2) - getX();
                                touchOffsetY = (event.getRawY() - parent[1] - getHeight() / 2) - getY();
                                switch (event.getAction())
                                {
                                    case MotionEvent.ACTION_MOVE:
                                        // The four branches turn atan's -90..90 result into an
                                        // angle from 0 to 360, measured clockwise on screen where
                                        // y grows downward. (50, 50) gives 45, (50, -50) gives
                                        // 315, (-50, -50) gives 225 and (-50, 50) gives 135. An
                                        // offset of exactly zero on either axis matches no branch
                                        // and keeps the previous angle.
                                        if (touchOffsetX > 0 && touchOffsetY > 0)
                                        {
                                            float s = touchOffsetY / touchOffsetX;
                                            rotation = new Double(Math.atan(Double.parseDouble(s + "")) * (180 / Math.PI)).floatValue();
                                        }
                                        else if (touchOffsetX > 0 && touchOffsetY < 0)
                                        {
                                            float s = touchOffsetY / touchOffsetX;
                                            rotation = new Double(Math.atan(Double.parseDouble(s + "")) * (180 / Math.PI)).floatValue() + 360;
                                        }
                                        else if (touchOffsetX < 0 && touchOffsetY < 0)
                                        {
                                            float s = touchOffsetY / touchOffsetX;
                                            rotation = new Double(Math.atan(Double.parseDouble(s + "")) * (180 / Math.PI)).floatValue() + 180;
                                        }
                                        else if (touchOffsetX < 0 && touchOffsetY > 0)
                                        {
                                            float s = touchOffsetY / touchOffsetX;
                                            rotation = new Double(Math.atan(Double.parseDouble(s + "")) * (180 / Math.PI)).floatValue() + 180;
                                        }
                                        rotation = Math.round(rotation);
                                        // snap to the right angles within 3 degrees
                                        rotation = (rotation > 357 && rotation < 360) ? 0 : rotation;
                                        rotation = (rotation > 0 && rotation < 3) ? 0 : rotation;
                                        // Example: 89 and 92 snap to 90, while 87 and 93 are kept
                                        // as they are.
                                        rotation = (rotation > 87 && rotation < 93) ? 90 : rotation;
                                        rotation = (rotation > 177 && rotation < 183) ? 180 : rotation;
                                        rotation = (rotation > 267 && rotation < 273) ? 270 : rotation;
                                        // The whole sticker turns, and each button turns back by
                                        // the same angle, so icons and the degree label stay
                                        // upright.
                                        setRotation(rotation);
                                        editButton.setRotation(-rotation);
                                        confirmButton.setRotation(-rotation);
                                        cancelButton.setRotation(-rotation);
                                        increaseButton.setRotation(-rotation);
                                        decreaseButton.setRotation(-rotation);
                                        colorButton.setRotation(-rotation);
                                        italicButton.setRotation(-rotation);
                                        boldButton.setRotation(-rotation);
                                        degreeText.setText(Math.round(rotation) + "\u00b0");
                                        degreeText.setRotation(-rotation);
                                        invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // The degree label shows only while the handle is held.
                                        degreeText.setVisibility(View.INVISIBLE);
                                        break;
                                    case MotionEvent.ACTION_DOWN:
                                        degreeText.setVisibility(View.VISIBLE);
                                        break;
                                }
                                return true;
                            }
                        });
                    rotateHandle.getHitRect(rotateRect);
                    // The rotate handle gets the same 20 px enlargement and delegation as the
                    // anchor.
                    rotateRect.right += 20;
                    rotateRect.bottom += 20;
                    TouchDelegate rotateDelegate = new TouchDelegate(rotateRect, rotateHandle);
                    if (View.class.isInstance(rotateHandle.getParent()))
                    {
                        ((View) rotateHandle
                         .getParent()).setTouchDelegate(rotateDelegate);
                    }
                }
            });


        // Setting the unchanged params again requests a layout of the frame.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textLayout.getLayoutParams();
        textLayout.setLayoutParams(lp);
    }

    /**
     * Entering edit mode shows the EditText and turns the sticker and buttons to 0 degrees so
     * typing is upright. It also hides the confirm button and the rotate handle. Leaving edit mode
     * hides the EditText so onDraw paints the text, and turns everything back to the stored
     * rotation, which edit mode never changes.
     */
    private void toggleEditMode()
    {
        if (editing)
        {
            editing = !editing;
            textEdit.setVisibility(View.INVISIBLE);
            editButton.setImageResource(R.drawable.text_edit);
            setRotation(rotation);
            editButton.setRotation(-rotation);
            confirmButton.setVisibility(View.VISIBLE);
            cancelButton.setRotation(-rotation);
            rotateHandle.setVisibility(View.VISIBLE);
            increaseButton.setRotation(-rotation);
            decreaseButton.setRotation(-rotation);
            colorButton.setRotation(-rotation);
            boldButton.setRotation(-rotation);
            italicButton.setRotation(-rotation);
            invalidate();
        }
        else
        {
            editing =  !editing;
            textEdit.setVisibility(View.VISIBLE);
            editButton.setImageResource(R.drawable.text_edit_finish);
            setRotation(0);
            editButton.setRotation(0);
            confirmButton.setVisibility(View.INVISIBLE);
            cancelButton.setRotation(0);
            rotateHandle.setVisibility(View.INVISIBLE);
            increaseButton.setRotation(0);
            decreaseButton.setRotation(0);
            colorButton.setRotation(0);
            boldButton.setRotation(0);
            italicButton.setRotation(0);
            invalidate();
        }
    }

    /**
     * Maps the two flags to one of the four Typeface styles, with a null family so the default
     * font is used.
     */
    private void updateTypeface()
    {
        if (!bold && !italic)
        {
            textEdit.setTypeface(null, Typeface.NORMAL);
        }
        else if (bold && !italic)
        {
            textEdit.setTypeface(null, Typeface.BOLD);
        }
        else if (!bold && italic)
        {
            textEdit.setTypeface(null, Typeface.ITALIC);
        }
        else if (bold && italic)
        {
            textEdit.setTypeface(null, Typeface.BOLD_ITALIC);
        }
    }

    /**
     * Refits the frame to the text. The width is kept but never goes below minWidth. The height
     * stays at least minHeight and grows further when the wrapped lines need more.
     */
    private void resizeToText()
    {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textLayout.getLayoutParams();
        // Example: a 500 px wide frame becomes 600.
        lp.width = textLayout.getWidth() >= minWidth ? textLayout.getWidth() : minWidth;
        // Lines are counted at lp.width minus both margins, the same wrap width onDraw uses, so
        // the frame grows in step with the drawn text.
        int neededHeight = (((int) sideMargin * 2) + (countLines(0, lp.width - 2 * sideMargin, textEdit.getText().toString())) * textEdit.getLineHeight()) +
                (((int)(getResources().getDimension(R.dimen.icon_width)) * 2));
        // resizeDeltaY is 0 outside a drag. So a 300 px frame whose lines need 286 becomes 400
        // (minHeight), and one whose lines need 450 becomes 450.
        lp.height = (textLayout.getHeight() + resizeDeltaY * Math.sin(Math.toRadians(rotation)) >=
                     neededHeight) ? (textLayout.getHeight() + resizeDeltaY >= minHeight ?
                                      textLayout.getHeight() + resizeDeltaY : minHeight) : neededHeight;
        textLayout.setLayoutParams(lp);
        // Stored so that onDraw and the confirm button see the new size.
        textHeight = lp.height;
        textWidth = lp.width;
        invalidate();
    }

    /**
     * Counts the lines StaticLayout produces for the text at the current size over a width of
     * right minus left. It uses the same spacing arguments as drawMultilineText.
     */
    public int countLines(float left, float right, String text)
    {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(this.textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        StaticLayout layout =  new StaticLayout(text, textPaint, (int)Math.abs(right - left), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        return layout.getLineCount();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);
        // Outside edit mode the text is painted here in the current size, colour and style. It
        // starts at (sideMargin, sideMargin + icon width) and wraps at textWidth minus both
        // margins.
        if (!editing)
        {
            canvas.save();
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            if (!bold && !italic)
            {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
            else if (bold && !italic)
            {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            }
            else if (!bold && italic)
            {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            }
            else if (bold && italic)
            {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            }
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setAntiAlias(true);
            drawMultilineText(canvas, textPaint,
                              sideMargin,
                              sideMargin + getResources().getDimension(R.dimen.icon_width),
                              textWidth - sideMargin,
                              textEdit.getText().toString());
            canvas.restore();
        }
    }

    /**
     * Keeps the field read by onDraw and countLines in step with the EditText, then redraws the
     * sticker, since rootLayout is this view.
     */
    public void setTextColor(int newColor)
    {
        this.textColor = newColor;
        textEdit.setTextColor(newColor);
        rootLayout.invalidate();
    }

    /**
     * Callbacks for the confirm and cancel buttons. Both receive this sticker as the container.
     */
    public interface TextEditListener
    {
        void onTextConfirmed(final int originX, final int originY, final PointF textOrigin, final String text, final float textSize, final int color,
            final float width, final float height, final float rotation, final View container, final boolean bold, final boolean italic);
        void onTextCancelled(View container);
    }
}
