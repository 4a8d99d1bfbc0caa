/*
 * Tests the floating doodle tool under Robolectric with native graphics, so drawing produces real
 * pixels. The test creates FloatViewService and drags its menu button, checking the window's
 * layout offsets. It then taps the button to open a DoodleDialog. draw picks a shape in the
 * dialog's type list and strokes it with down, two moves and up. Finally the Doodle is rendered to
 * a 200 by 200 bitmap and pixels are sampled inside and outside each shape.
 */
package com.tormevex.rtool.tuyatool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9 job 3: the floating button follows the finger, a tap opens the doodle, which draws the chosen shapes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {

    /**
     * Both down time and event time are now. Idling the main looper afterwards runs any work the
     * view posted, so each assertion sees the result of the touch.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonFollowsTheFingerAndATapOpensTheDoodle() throws Exception {
        FloatViewService service = Robolectric.buildService(FloatViewService.class).create().get();
        assertEquals(FloatViewService.class.getName(), service.getPackageManager()
                .getServiceInfo(new ComponentName(service, FloatViewService.class), 0).name);
        assertTrue(service.menuView.isAttachedToWindow());
        View button = service.menuButton;
        // Half the button width enters the expected x offset. For a 480-pixel screen and an
        // 80-pixel button, a finger at x 100 gives 480 - 100 - 40 = 340.
        int half = button.getMeasuredWidth() / 2;
        touch(button, MotionEvent.ACTION_DOWN, 100, 400);
        // The first move, at the same point as the down, sets the window position that serves as
        // the baseline for the 50-pixel move below.
        touch(button, MotionEvent.ACTION_MOVE, 100, 400);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) service.menuView.getLayoutParams();
        int x = at.x, y = at.y;
        assertEquals(service.getResources().getDisplayMetrics().widthPixels - 100 - half, x);
        // right and down by 50: the offsets from the bottom-right corner shrink by as much
        touch(button, MotionEvent.ACTION_MOVE, 150, 450);
        at = (WindowManager.LayoutParams) service.menuView.getLayoutParams();
        assertEquals(x - 50, at.x);
        assertEquals(y - 50, at.y);
        touch(button, MotionEvent.ACTION_UP, 150, 450);
        assertNull("a drag is no tap", ShadowDialog.getLatestDialog());

        // Down and up at one point with no move between them counts as a tap, unlike the drag just
        // before, and opens the dialog.
        touch(button, MotionEvent.ACTION_DOWN, 150, 450);
        touch(button, MotionEvent.ACTION_UP, 150, 450);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DoodleDialog && dialog.isShowing());
        Doodle doodle = ((DoodleDialog) dialog).doodle;

        // The type numbers are positions in the six-item shape list: 2 gives a rectangle, 5 a
        // filled circle and 0 a path, as the pixel checks below expect.
        draw(dialog, 2, doodle, 20, 20, 120, 80);      // rectangle
        // Half the 60-pixel drag is 30. The point (131, 111) lies about 41 pixels from the checked
        // centre (160, 140), so it must stay white although it is within the drag's square.
        draw(dialog, 5, doodle, 130, 140, 190, 140);   // filled circle
        draw(dialog, 0, doodle, 20, 120, 20, 190);     // path
        // Measuring and laying out by hand at 200 by 200 makes the doodle draw at the bitmap's
        // size, whatever size the dialog gave it.
        doodle.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        doodle.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        doodle.draw(new Canvas(bitmap));
        // (70, 20) is on the top edge of the rectangle dragged from (20, 20) to (120, 80), and
        // (70, 50) is in its middle, so the outline must be stroked, not filled.
        assertEquals(Color.RED, bitmap.getPixel(70, 20));      // rectangle edge
        assertEquals(Color.WHITE, bitmap.getPixel(70, 50));    // inside the outline
        assertEquals(Color.RED, bitmap.getPixel(160, 140));    // circle centre
        assertEquals(Color.WHITE, bitmap.getPixel(131, 111));  // outside the circle, in its box
        // (20, 160) lies on the vertical path from y 120 to 190, while (100, 150) lies outside all
        // three shapes.
        assertEquals(Color.RED, bitmap.getPixel(20, 160));     // along the path
        assertEquals(Color.WHITE, bitmap.getPixel(100, 150));
    }

    /** Picks the shape in the type list, then drags from (x0, y0) to (x1, y1) on the doodle. */
    static void draw(Dialog dialog, int type, Doodle doodle, float x0, float y0, float x1, float y1) {
        // The type button is taken as the first child of the doodle's parent, so the dialog layout
        // must keep it in that position.
        Button typeBtn = (Button) ((ViewGroup) doodle.getParent()).getChildAt(0);
        typeBtn.performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, types.getListView().getCount());
        // The item is picked by list position. The shape list must then close while the doodle
        // dialog stays open for the drag.
        shadowOf(types).clickOnItem(type);
        assertTrue(!types.isShowing() && dialog.isShowing());
        touch(doodle, MotionEvent.ACTION_DOWN, x0, y0);
        touch(doodle, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(doodle, MotionEvent.ACTION_MOVE, x1, y1);
        touch(doodle, MotionEvent.ACTION_UP, x1, y1);
    }
}
