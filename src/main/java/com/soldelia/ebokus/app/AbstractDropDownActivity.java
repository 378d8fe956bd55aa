/*
 * Base for activities shown as a drop-down panel that points at the button that opened them. The
 * launching code calls setLocationOnScreen to store the button's screen position and size in the
 * intent. The subclass calls initialize, which installs the shared layout and moves the pointer
 * triangle under that button. A touch outside mLayout closes the activity. The window is made
 * immersive on create and each time it regains focus, unless a subclass turns this off.
 */
package com.soldelia.ebokus.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.util.Util;

public abstract class AbstractDropDownActivity extends Activity {

    /**
     * Placeholder in the shared layout into which the subclass inflates its own content.
     */
    protected ViewStub stub;

    /**
     * Panel whose screen bounds decide whether a touch counts as outside; the subclass must set it
     * before any touch arrives, because onTouchEvent reads it.
     */
    protected LinearLayout mLayout;

    private LinearLayout triangleLayout;

    // Intent data names.
    public static final String INTENT_BUTTON_ANCHOR_X = "anchorX";
    public static final String INTENT_BUTTON_ANCHOR_Y = "anchorY";
    public static final String INTENT_BUTTON_ANCHOR_WIDTH = "anchorWidth";
    public static final String INTENT_BUTTON_ANCHOR_HEIGHT = "anchorHeight";
    public static final String INTENT_RESULT_DATA = "resultData";

    // This array is here to hold temporary location of each UI element in the view
    private final int[] location = new int[2];

    private int anchorX;
    private int anchorY;
    private int anchorHeight;

    /**
     * Result intent kept for subclasses to fill; this class only creates it.
     */
    protected Intent resultIntent = new Intent();

    private int rawX;
    private int rawY;
    private Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isActivityImmersive()) {
            ImmersiveHelper.setImmersive(this);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses call this to install the shared layout. setPosition must run after
     * setContentView, because it reads the triangle's layout params.
     */
    protected void initialize() {
        setContentView(R.layout.abstract_drop_down);

        stub = (ViewStub) findViewById(R.id.dropDownViewStub);
        triangleLayout = (LinearLayout) findViewById(R.id.reader_pointer_lin_layout);

        setPosition();
    }

    private void setPosition() {
        Intent data = getIntent();

        // A missing extra falls back to 0, which puts the pointer at the top-left edge.
        anchorX = data.getIntExtra(INTENT_BUTTON_ANCHOR_X, 0);
        anchorY = data.getIntExtra(INTENT_BUTTON_ANCHOR_Y, 0);
        anchorHeight = data.getIntExtra(INTENT_BUTTON_ANCHOR_HEIGHT, 0);

        // Below API 19 only half the anchor height is added, from 19 on the full height
        anchorY += anchorHeight / (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 2 : 1);

        // The params are changed in place. The left margin is anchorX plus 6 dp in pixels. With
        // anchorY 100 and height 40, the top margin is 120 below API 19 and 140 from API 19 on.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) triangleLayout.getLayoutParams();

        // Position pointer-triangle
        layoutParams.setMargins(anchorX + (int) Util.dipsToPixels(this, 6), anchorY, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw event coordinates and mLayout's bounds are both measured in screen space, so
        // they can be compared directly. Returning false leaves the event unconsumed.
        mLayout.getLocationOnScreen(location);

        rect = new Rect(location[0], location[1], location[0] + mLayout.getWidth(), location[1] + mLayout.getHeight());

        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();

        if (!rect.contains(rawX, rawY)) {
            finish();
        }
        return false;
    }

    /**
     * Attaches the view's on-screen position and size to the intent for use by the launched activity.
     */
    public static void setLocationOnScreen(View view, Intent intent) {
        int[] onScreenCoordinates = new int[2];

        view.getLocationOnScreen(onScreenCoordinates);

        intent.putExtra(INTENT_BUTTON_ANCHOR_X, onScreenCoordinates[0]);
        intent.putExtra(INTENT_BUTTON_ANCHOR_Y, onScreenCoordinates[1]);
        intent.putExtra(INTENT_BUTTON_ANCHOR_WIDTH, view.getWidth());
        intent.putExtra(INTENT_BUTTON_ANCHOR_HEIGHT, view.getHeight());
    }

    /**
     * Override to return false to skip immersive mode both in onCreate and when focus returns.
     */
    protected boolean isActivityImmersive() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is applied again each time the window regains focus, not only at
        // creation.
        if (hasFocus && isActivityImmersive()) {
            ImmersiveHelper.setImmersive(this);
        }
    }
}
