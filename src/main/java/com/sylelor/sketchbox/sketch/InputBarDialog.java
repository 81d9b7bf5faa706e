/*
 * Full-width dialog pinned to the top-left of the screen that shows a caller-supplied layout
 * without a title bar. Callers register a DismissListener and call confirm() to pass the user's
 * confirmation on to it, and refresh() restores focus and redraws after outside code has changed
 * the bar's fields.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Objects;

public class InputBarDialog extends Dialog
{

    private Context context;
    private boolean cancelable = true;
    private boolean dismissOnConfirm = false;
    DismissListener dismissListener;


    public InputBarDialog(final Context context, final int resId)
    {
        super(context, R.style.InputBar);
        this.context = context;
        // Features have to be requested before content is set, so this call must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(resId);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the theme's other window settings, and only width,
        // height and gravity are overridden. requireNonNull throws if the dialog has no window.
        wmlp.copyFrom(Objects.requireNonNull(getWindow()).getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;

        getWindow().setAttributes(wmlp);
    }

    public boolean isInputCancelable()
    {
        return cancelable;
    }

    public void setInputCancelable(final boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    public void setDismissListener(DismissListener listener)
    {
        this.dismissListener = listener;
    }

    public void confirm()
    {
        // setDismissListener must have been called first. confirm() only notifies the listener and
        // does not dismiss the dialog itself.
        dismissListener.onConfirm();
    }

    public void setDismissOnConfirm(final boolean dismissOnConfirm)
    {
        this.dismissOnConfirm = dismissOnConfirm;
    }

    /**
     * Redraws the bar after its fields were set from outside (the view zeroes the dimension fields
     * after each tap); with focus, the field that had the focus takes it again.
     */
    public void refresh(boolean focus)
    {
        View current = getCurrentFocus();
        if (focus && current != null)
        {
            current.requestFocus();
        }
        if (getWindow() != null)
        {
            getWindow().getDecorView().invalidate();
        }
    }

    interface DismissListener
    {
        void onConfirm();
    }
}
