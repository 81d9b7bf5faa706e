/*
 * Handles the shape toolbar callbacks for the main activity: picking freehand or curve drawing,
 * toggling the line, oval, rectangle and circle submenus, and opening the shape settings dialog.
 * Each submenu is a VertMenuView built on its first tap and kept in a field of the activity. Later
 * taps add it back to mainLayout or remove it, so the same view and its button listeners are
 * reused. Tool state such as the multiline flag, toolSelected and shapesMode lives on the activity
 * and is shared with the per-button listeners, each of which is built with this object. The
 * settings dialog copies every setting into a one-element array held by its listeners, and
 * ApplyOptionsListener gets those arrays for the OK button.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylelor.sketchbox.sketch.menu.BasicShapesMenu;
import com.sylelor.sketchbox.sketch.menu.VertMenuView;

class ToolbarListener implements BasicShapesMenu.ShapeListener {
    /**
     * The activity that every handler reads and changes; submenus, layout and tool flags are
     * stored there rather than here.
     */
    final main activity;

    ToolbarListener(main activity) {
        this.activity = activity;
    }

    /**
     * With hold false, subMenus[0] is taken off mainLayout and its slot cleared, which closes that
     * submenu; with hold true it stays on screen. The tool then becomes the shapes tool, using the
     * shared shapeStrokeWidth, with penMode off on the drawing view.
     */
    @Override
    public void onFreehand(boolean hold, View v) {
        if (!hold) {
            activity.mainLayout.removeView(activity.subMenus[0]);
            activity.subMenus[0] = null;
        }
        activity.resetTools();
        activity.selectTool("shapes");
        activity.strokePaint.setStrokeWidth(main.shapeStrokeWidth);
        activity.drawingView.penMode = false;
        activity.highlightToolButton(v, null);
        activity.refreshToolbar();
        // shapesMode is set after refreshToolbar, so the refresh still sees its previous value.
        activity.shapesMode = true;
    }

    /**
     * Closes subMenus[0] the same way as onFreehand but selects the ballPen tool, leaving stroke
     * width, penMode and shapesMode as they are.
     */
    @Override
    public void onCurve(boolean hold, View v) {
        if (!hold) {
            activity.mainLayout.removeView(activity.subMenus[0]);
            activity.subMenus[0] = null;
        }
        activity.resetTools();
        activity.selectTool("ballPen");
        activity.highlightToolButton(v, null);
        activity.refreshToolbar();
    }

    /**
     * Toggles the line submenu in three cases: it is built and shown if it has never been made,
     * added back if it exists but is not a child of mainLayout, and removed if it is showing.
     * hideOtherMenus runs first and is given lineMenu, which is still null on the first tap.
     */
    @Override
    public void onLine(View v) {
        activity.hideOtherMenus(activity.lineMenu);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        ((View) v.getParent().getParent()).getLocationInWindow(location);
        // The window position comes from the button's grandparent, and getLeft is relative to its
        // parent. The left margin therefore lines up with the button only while the parent starts
        // at the grandparent's left edge.
        menuParams.leftMargin = location[0] + v.getLeft();

        if (activity.lineMenu == null) {
            activity.lineMenu = new VertMenuView(activity);
            ImageButton multilineButton = new ImageButton(activity);
            ImageButton lineButton = new ImageButton(activity);

            // Each button is a square of icon_width pixels, with margins of 3 px on top and 2 px
            // at the bottom; setMargins takes pixels, not dp.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) activity.getResources()
                    .getDimension(R.dimen.icon_width), (int) activity.getResources()
                    .getDimension(R.dimen.icon_width));
            p.setMargins(0, 3, 0, 2);
            // Multiline is added before line, and that sets the order of contentLayout's children.
            activity.lineMenu.contentLayout.addView(multilineButton, p);
            activity.lineMenu.contentLayout.addView(lineButton, p);

            lineButton.setImageResource(R.drawable.ic_action_image_line);
            multilineButton.setImageResource(R.drawable.ic_action_multyline);

            multilineButton.setBackgroundResource(R.drawable.button_2state);
            lineButton.setBackgroundResource(R.drawable.button_2state);

            // The lambdas call the private handlers below, which pass activity.lineMenu to
            // selectMenuTool. lineMenu is assigned above, so it is set before any click can
            // arrive.
            lineButton.setOnClickListener(v1 -> onLineToolClick(v1));
            multilineButton.setOnClickListener(view -> onMultilineToolClick(view));

            // show the submenu above the button if it fits, otherwise below it
            menuParams.topMargin = location[1] - activity.lineMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ?
                    location[1] - activity.lineMenu.contentLayout.getChildCount() *
                            (int) activity.getResources().getDimension(R.dimen.icon_width) - 18 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            // The margin set just above has to come after the buttons are added, because it uses
            // getChildCount. Example with icon_width 48 px: a button at y 300 gives 300 - 2 * 48 =
            // 204, which is positive, so the menu goes above at 204 - 18 = 186. At y 80 the result
            // is -16, so it goes below at 80 + 48 + 3 = 131.
            activity.mainLayout.addView(activity.lineMenu, menuParams);

        } else if (activity.mainLayout.indexOfChild(activity.lineMenu) == -1) {

            // When the menu is added back, both margins are worked out again from the button's
            // current window position, so the menu follows the button if the toolbar has moved.
            menuParams.topMargin = location[1] - activity.lineMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ? location[1] - activity.lineMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) - 18 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.lineMenu, menuParams);

        } else activity.mainLayout.removeView(activity.lineMenu);
    }

    /**
     * Selects the plain line tool from the line menu and sets toolSelected; unlike multiline, it
     * asks for no confirmation.
     */
    private void onLineToolClick(View v) {
        activity.selectMenuTool(v, activity.lineMenu);
        activity.toolSelected = true;
    }

    /**
     * While a multiline is in progress, a tap asks whether to start a new one instead of switching
     * straight away. Yes goes to DismissAndResetCanvasListener and no goes to
     * DismissOnlyClickListener, and both are built with this object.
     */
    private void onMultilineToolClick(View v) {
        if (activity.multilineStarted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setTitle(null);
            builder.setMessage(R.string.start_new);
            builder.setPositiveButton(R.string.yes, new DismissAndResetCanvasListener(this));
            builder.setNegativeButton(R.string.no, new DismissOnlyClickListener(this));
            builder.show();
        } else {
            activity.selectMenuTool(v, activity.lineMenu);
            // multilineStarted is set before startMultiline, so later taps on this button take the
            // confirmation branch above until the flag is cleared.
            activity.multilineStarted = true;
            activity.toolSelected = true;
            activity.startMultiline();
        }
    }

    /**
     * Uses the same toggle pattern as onLine for the oval submenu. Its buttons depend on the
     * workspace setting at the moment the menu is first built, and the re-add branch reuses that
     * view with its buttons unchanged.
     */
    @Override
    public void onOval(View v) {
        activity.hideOtherMenus(activity.ovalMenu);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        ((View) v.getParent().getParent()).getLocationInWindow(location);
        menuParams.leftMargin = location[0] + v.getLeft();

        if (activity.ovalMenu == null) {
            activity.ovalMenu = new VertMenuView(activity);
            ImageButton ovalTwoPointsButton = new ImageButton(activity);
            ImageButton ovalThreePointsButton = new ImageButton(activity);
            ImageButton ellipseOneButton = new ImageButton(activity);
            ImageButton ellipseTwoButton = new ImageButton(activity);
            ImageButton ovalOnePointButton = new ImageButton(activity);
            ImageButton isoEllipseTwoButton = new ImageButton(activity);
            ImageButton isoEllipseOneButton = new ImageButton(activity);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) activity.getResources()
                    .getDimension(R.dimen.icon_width), (int) activity.getResources()
                    .getDimension(R.dimen.icon_width));
            p.setMargins(0, 3, 0, 2);
            // Workspace 1 adds only the two isometric ellipse buttons; any other value adds the
            // five Cartesian ones in the order listed. The count chosen here is the one the top
            // margin uses.
            if (main.settings.getWorkspace() == 1) {
                activity.ovalMenu.contentLayout.addView(isoEllipseOneButton, p);
                activity.ovalMenu.contentLayout.addView(isoEllipseTwoButton, p);
            } else {
                activity.ovalMenu.contentLayout.addView(ellipseTwoButton, p);
                activity.ovalMenu.contentLayout.addView(ellipseOneButton, p);
                activity.ovalMenu.contentLayout.addView(ovalTwoPointsButton, p);
                activity.ovalMenu.contentLayout.addView(ovalThreePointsButton, p);
                activity.ovalMenu.contentLayout.addView(ovalOnePointButton, p);
            }


            isoEllipseOneButton.setImageResource(R.drawable.ic_iso_ellips_1);
            isoEllipseTwoButton.setImageResource(R.drawable.ic_iso_ellips_2);
            ellipseTwoButton.setImageResource(R.drawable.ic_ellips_2);
            ellipseOneButton.setImageResource(R.drawable.ic_ellips_1);
            ovalTwoPointsButton.setImageResource(R.drawable.oval_2points);
            ovalThreePointsButton.setImageResource(R.drawable.oval_3points);
            ovalOnePointButton.setImageResource(R.drawable.oval_1points);

            isoEllipseOneButton.setBackgroundResource(R.drawable.button_2state);
            isoEllipseTwoButton.setBackgroundResource(R.drawable.button_2state);
            ellipseTwoButton.setBackgroundResource(R.drawable.button_2state);
            ellipseOneButton.setBackgroundResource(R.drawable.button_2state);
            ovalTwoPointsButton.setBackgroundResource(R.drawable.button_2state);
            ovalThreePointsButton.setBackgroundResource(R.drawable.button_2state);
            ovalOnePointButton.setBackgroundResource(R.drawable.button_2state);
            ovalOnePointButton.setOnClickListener(new OvalOnePointClickListener(this));
            ovalTwoPointsButton.setOnClickListener(new OvalTwoPointsClickListener(this));
            ovalThreePointsButton.setOnClickListener(new OvalThreePointsClickListener(this));
            ellipseOneButton.setOnClickListener(new EllipseOneClickListener(this));
            ellipseTwoButton.setOnClickListener(new EllipseTwoClickListener(this));
            isoEllipseTwoButton.setOnClickListener(new IsoEllipseTwoClickListener(this));
            isoEllipseOneButton.setOnClickListener(new IsoEllipseOneClickListener(this));
            // Example with icon_width 48 px and five Cartesian buttons: a button at y 200 gives
            // 200 - 240 = -40, which is not positive, so the menu goes below at 200 + 48 + 3 =
            // 251. In workspace 1 the count is 2, which gives 200 - 96 - 18 = 86, above the
            // button.
            menuParams.topMargin = location[1] - activity.ovalMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ?
                    location[1] - activity.ovalMenu.contentLayout.getChildCount() *
                            (int) activity.getResources().getDimension(R.dimen.icon_width) - 18 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.ovalMenu, menuParams);

        } else if (activity.mainLayout.indexOfChild(activity.ovalMenu) == -1) {

            // The child count is read from the existing menu, so the placement still matches the
            // workspace the menu was built for.
            menuParams.topMargin = location[1] - activity.ovalMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ? location[1] - activity.ovalMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) - 18 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.ovalMenu, menuParams);
        } else {
            // A tap while the oval menu is showing closes it; the view stays in ovalMenu for the
            // next tap.
            activity.mainLayout.removeView(activity.ovalMenu);
        }
    }

    /**
     * Toggles the rectangle submenu the same way, with the button set again chosen by the
     * workspace when the menu is built.
     */
    @Override
    public void onRect(View v) {
        activity.hideOtherMenus(activity.rectMenu);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        ((View) v.getParent().getParent()).getLocationInWindow(location);
        menuParams.leftMargin = location[0] + v.getLeft();

        if (activity.rectMenu == null) {
            activity.rectMenu = new VertMenuView(activity);
            ImageButton isoRectTwoButton = new ImageButton(activity);
            ImageButton isoRectButton = new ImageButton(activity);
            ImageButton rectThreePointsButton = new ImageButton(activity);
            ImageButton rectTwoPointsButton = new ImageButton(activity);
            ImageButton rectOnePointButton = new ImageButton(activity);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) activity.getResources()
                    .getDimension(R.dimen.icon_width), (int) activity.getResources()
                    .getDimension(R.dimen.icon_width));
            p.setMargins(0, 3, 0, 2);
            // Workspace 1 adds two isometric rectangle buttons. Any other value adds three
            // point-based ones: three-point first, then one-point, then two-point.
            if (main.settings.getWorkspace() == 1) {
                activity.rectMenu.contentLayout.addView(isoRectTwoButton, p);
                activity.rectMenu.contentLayout.addView(isoRectButton, p);
            } else {
                activity.rectMenu.contentLayout.addView(rectThreePointsButton, p);
                activity.rectMenu.contentLayout.addView(rectOnePointButton, p);
                activity.rectMenu.contentLayout.addView(rectTwoPointsButton, p);
            }

            isoRectTwoButton.setImageResource(R.drawable.ic_iso_rect_2);
            isoRectButton.setImageResource(R.drawable.ic_iso_rect);
            rectTwoPointsButton.setImageResource(R.drawable.rect_2points);
            rectThreePointsButton.setImageResource(R.drawable.rect_3points);
            rectOnePointButton.setImageResource(R.drawable.rect_1points);

            isoRectTwoButton.setBackgroundResource(R.drawable.button_2state);
            isoRectButton.setBackgroundResource(R.drawable.button_2state);
            rectTwoPointsButton.setBackgroundResource(R.drawable.button_2state);
            rectThreePointsButton.setBackgroundResource(R.drawable.button_2state);
            rectOnePointButton.setBackgroundResource(R.drawable.button_2state);
            rectOnePointButton.setOnClickListener(new RectOnePointClickListener(this));
            rectTwoPointsButton.setOnClickListener(new RectTwoPointsClickListener(this));
            rectThreePointsButton.setOnClickListener(new RectThreePointsClickListener(this));
            isoRectButton.setOnClickListener(new IsoRectClickListener(this));
            isoRectTwoButton.setOnClickListener(new IsoRectTwoClickListener(this));
            // Example with icon_width 48 px and three buttons: a button at y 400 gives 400 - 144 =
            // 256, so the menu sits above at 256 - 18 = 238.
            menuParams.topMargin = location[1] - activity.rectMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ?
                    location[1] - activity.rectMenu.contentLayout.getChildCount() *
                            (int) activity.getResources().getDimension(R.dimen.icon_width) - 18 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.rectMenu, menuParams);

        } else if (activity.mainLayout.indexOfChild(activity.rectMenu) == -1) {

            menuParams.topMargin = location[1] - activity.rectMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ?
                    location[1] - activity.rectMenu.contentLayout.getChildCount() *
                            (int) activity.getResources().getDimension(R.dimen.icon_width) - 18 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.rectMenu, menuParams);

        } else {
            // A tap while the rectangle menu is showing removes it, and rectMenu is kept for
            // reuse.
            activity.mainLayout.removeView(activity.rectMenu);
        }
    }

    /**
     * Toggles the circle submenu, whose buttons do not depend on the workspace. Its offset above
     * the button is 13 px, where the other menus use 18.
     */
    @Override
    public void onCircle(View v) {
        activity.hideOtherMenus(activity.circleMenu);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        ((View) v.getParent().getParent()).getLocationInWindow(location);
        menuParams.leftMargin = location[0] + v.getLeft();
        if (activity.circleMenu == null) {
            activity.circleMenu = new VertMenuView(activity);
            ImageButton circleTwoPointsButton = new ImageButton(activity);
            ImageButton arcThreePointsButton = new ImageButton(activity);
            ImageButton circleButton = new ImageButton(activity);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) activity.getResources()
                    .getDimension(R.dimen.icon_width), (int) activity.getResources()
                    .getDimension(R.dimen.icon_width));
            p.setMargins(0, 3, 0, 2);
            // The menu holds the arc and circle buttons, so the placement below uses a child count
            // of 2.
            activity.circleMenu.contentLayout.addView(arcThreePointsButton, p);
            activity.circleMenu.contentLayout.addView(circleButton, p);

            circleTwoPointsButton.setImageResource(R.drawable.oval_2points);
            arcThreePointsButton.setImageResource(R.drawable.arc_3points);
            circleButton.setImageResource(R.drawable.circul);

            circleTwoPointsButton.setBackgroundResource(R.drawable.button_2state);
            arcThreePointsButton.setBackgroundResource(R.drawable.button_2state);
            circleButton.setBackgroundResource(R.drawable.button_2state);
            circleButton.setOnClickListener(new CircleClickListener(this));
            circleTwoPointsButton.setOnClickListener(new CircleTwoPointsClickListener(this));
            arcThreePointsButton.setOnClickListener(new ArcThreePointsClickListener(this));
            // Example with icon_width 48 px: a button at y 300 gives 300 - 96 = 204, so the menu
            // goes above at 204 - 13 = 191. At y 50 it goes below at 50 + 48 + 3 = 101.
            menuParams.topMargin = location[1] - activity.circleMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ?
                    location[1] - activity.circleMenu.contentLayout.getChildCount() *
                            (int) activity.getResources().getDimension(R.dimen.icon_width) - 13 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.circleMenu, menuParams);

        } else if (activity.mainLayout.indexOfChild(activity.circleMenu) == -1) {

            menuParams.topMargin = location[1] - activity.circleMenu.contentLayout.getChildCount() *
                    (int) activity.getResources().getDimension(R.dimen.icon_width) > 0
                    ?
                    location[1] - activity.circleMenu.contentLayout.getChildCount() *
                            (int) activity.getResources().getDimension(R.dimen.icon_width) - 13 :
                    location[1] + (int) activity.getResources().getDimension(R.dimen.icon_width) + 3;
            activity.mainLayout.addView(activity.circleMenu, menuParams);

        } else {
            // Removing the menu keeps circleMenu, so the next tap adds back the same view.
            activity.mainLayout.removeView(activity.circleMenu);
        }
    }

    /**
     * Builds a new Dialog on every call, showing eight checkboxes and a workspace image. OK hands
     * the values to ApplyOptionsListener, and cancel goes to DismissDialogClickListener.
     */
    @Override
    public void onSettings(boolean hold, View v) {  // do settings
        final Dialog d = new Dialog(activity, R.style.RoundedDialog);
        d.setContentView(R.layout.shapes_settings);
        d.setTitle(R.string.set_dash_size);
        CheckBox cbUsePencils = (CheckBox) d.findViewById(R.id.cb_use_pencils);
        CheckBox cbIsExtended = (CheckBox) d.findViewById(R.id.cb_is_extended);
        CheckBox cbShowNguides = (CheckBox) d.findViewById(R.id.cb_show_nguides);
        CheckBox cbShowIsoNguides = (CheckBox) d.findViewById(R.id.cb_show_iso_nguides);
        CheckBox cbSnapToDirection = (CheckBox) d.findViewById(R.id.cb_snap_to_direction);
        CheckBox cbSnapToIsoDirection = (CheckBox) d.findViewById(R.id.cb_snap_to_iso_direction);
        CheckBox cbSnapToGrid = (CheckBox) d.findViewById(R.id.cb_snap_to_grid);
        CheckBox cbSnapToGeometry = (CheckBox) d.findViewById(R.id.cb_snap_to_geometry);
        // Each setting is held in a one-element final array. Its checkbox listener and
        // ApplyOptionsListener both receive the same array, so a change the checkbox listener
        // makes is visible when OK is pressed.
        final boolean[] usePencils = {main.settings.isUsePencils()};
        final boolean[] isExtended = {main.settings.isExtendedMode()};
        final boolean[] showNguides = {main.settings.isShowNGuides()};
        final boolean[] showIsoNguides = {main.settings.isShowNIsoGuides()};
        final boolean[] snapToDirection = {main.settings.isSnapToDirection()};
        final boolean[] snapToIsoDirection = {main.settings.isSnapToIsoDirection()};
        final boolean[] snapToGrid = {main.settings.isSnapToGrid()};
        final boolean[] snapToGeometry = {main.settings.isSnapToGeometry()};
        // Each box is checked before its listener is attached, so setting the initial state does
        // not trigger the listener.
        cbUsePencils.setChecked(usePencils[0]);
        cbUsePencils.setOnCheckedChangeListener(new FirstCheckStateListener(this, usePencils));
        cbIsExtended.setChecked(isExtended[0]);
        cbIsExtended.setOnCheckedChangeListener(new SecondCheckStateListener(this, isExtended));
        cbShowNguides.setChecked(showNguides[0]);
        cbShowNguides.setOnCheckedChangeListener(new ThirdCheckStateListener(this, showNguides));
        cbShowIsoNguides.setChecked(showIsoNguides[0]);
        cbShowIsoNguides.setOnCheckedChangeListener(new FourthCheckStateListener(this, showIsoNguides));
        cbSnapToDirection.setChecked(snapToDirection[0]);
        cbSnapToDirection.setOnCheckedChangeListener(new FifthCheckStateListener(this, snapToDirection));
        cbSnapToIsoDirection.setChecked(snapToIsoDirection[0]);
        cbSnapToIsoDirection.setOnCheckedChangeListener(new SixthCheckStateListener(this, snapToIsoDirection));
        cbSnapToGrid.setChecked(snapToGrid[0]);
        cbSnapToGrid.setOnCheckedChangeListener(new SeventhCheckStateListener(this, snapToGrid));
        cbSnapToGeometry.setChecked(snapToGeometry[0]);
        cbSnapToGeometry.setOnCheckedChangeListener(new EighthCheckStateListener(this, snapToGeometry));

        // The workspace value gets the same kind of one-element cell, shared by the toggle
        // listener and ApplyOptionsListener.
        final int[] coordSwitch = new int[1];
        coordSwitch[0] = main.settings.getWorkspace();
        final ImageView coordSwitchView = (ImageView) d.findViewById(R.id.iv_coord_switch);
        // Value 1 shows the isometric picture; 0 and any other value show the Cartesian one.
        switch (coordSwitch[0]) {
            case 0:
                coordSwitchView.setImageResource(R.drawable.cartesian);
                break;
            case 1:
                coordSwitchView.setImageResource(R.drawable.isometric);
                break;
            default:
                coordSwitchView.setImageResource(R.drawable.cartesian);
        }
        // The toggle listener is given both the workspace cell and the image view it was set up
        // with.
        coordSwitchView.setOnClickListener(new ToggleIsometricImageListener(this,coordSwitch,coordSwitchView));
        Button btnOk = (Button) d.findViewById(R.id.btn_size_ok);
        // The arguments run in a different order from the checkboxes above: coordSwitch comes
        // fourth, snap to geometry comes before snap to grid, and the two iso cells come last. A
        // new setting must go in at matching positions here and in the constructor.
        ApplyOptionsListener optionsApplier = new ApplyOptionsListener(this, usePencils, isExtended, showNguides, coordSwitch, snapToDirection, snapToGeometry, snapToGrid, d, showIsoNguides, snapToIsoDirection);
        btnOk.setOnClickListener(optionsApplier);
        Button btnCancel = (Button) d.findViewById(R.id.btn_size_cancel);
        // Cancel's listener gets the dialog but none of the setting cells.
        btnCancel.setOnClickListener(new DismissDialogClickListener(this, d));
        // The dialog is shown only after every view and listener is in place.
        d.show();
    }


}
