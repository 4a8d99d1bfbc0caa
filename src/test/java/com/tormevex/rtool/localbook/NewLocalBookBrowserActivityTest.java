/*
 * Exercises NewLocalBookBrowserActivity on a three-chapter text book. Taps on the right and left
 * of the sliding layout turn chapters, a centre tap shows the menu, and the chapter panel jumps to
 * a chapter and stores the place in BookDataMan. The night button saves the mode in SystemDataMan
 * and restarts the reader. Each reader is built from the intent that the previous screen started,
 * through started.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.SystemDataMan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the sliding reader turns chapters by taps, jumps from its chapter panel (saving the place) and switches day/night. */
@RunWith(RobolectricTestRunner.class)
public class NewLocalBookBrowserActivityTest {
    File book;

    @Before
    public void setUp() throws Exception {
        Books.reset();
        book = Books.txt(Books.dir("Books"), "三章.txt", "UTF-8", 5, "第一章 甲", "第二章 乙", "第三章 丙");
    }

    /**
     * The start can come after background work, so this waits until an intent is pending and then
     * builds the reader from it.
     */
    static NewLocalBookBrowserActivity started(Activity from) {
        TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(NewLocalBookBrowserActivity.class, intent).setup().get();
    }

    /**
     * x is a fraction of the display width, so 0.1, 0.5 and 0.9 hit the left, centre and right.
     * Down and up share one point and are 50 ms apart, so together they read as a tap.
     */
    static void tap(NewLocalBookBrowserActivity a, float part) {
        float x = a.getResources().getDisplayMetrics().widthPixels * part;
        long t = SystemClock.uptimeMillis();
        a.mSlidingLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        a.mSlidingLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
    }

    static String info(Activity a) {
        return LocalBookBrowserActivityTest.text(a, R.id.chapterInfo);
    }

    @Test
    public void slidesJumpsSavesAndSwitchesDayNight() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewLocalBookBrowserActivity.open(book.getPath(), host);
        NewLocalBookBrowserActivity a = started(host);
        assertEquals("三章", LocalBookBrowserActivityTest.text(a, R.id.bannerTitle));
        assertEquals("第1/3章 第一章 甲", info(a));
        // A tap at the right moves from chapter 1 to chapter 2.
        tap(a, 0.9f);
        assertEquals("第2/3章 第二章 乙", info(a));

        // A centre tap opens the menu with its title bar.
        tap(a, 0.5f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.titleContainer).getVisibility());
        a.findViewById(R.id.pageBtn).performClick();
        assertEquals(View.VISIBLE, a.pageSettings.getVisibility());
        ListView panel = (ListView) a.findViewById(R.id.navigationList);
        // Panel position 3 lands on chapter index 2, and the saved last position of 2 below
        // confirms it.
        panel.performItemClick(null, 3, 3);
        assertEquals("第3/3章 第三章 丙", info(a));
        assertEquals(View.GONE, a.pageSettings.getVisibility());
        // The place is saved asynchronously, so the test waits until BookDataMan reports index 2.
        TestEnv.await(() -> BookDataMan.getBookDataMan().getlocalBookInfo(book.getPath()).getLastPos() == 2);
        tap(a, 0.1f);
        assertEquals("第2/3章 第二章 乙", info(a));

        // night mode is saved and the book reopens at the saved chapter
        tap(a, 0.5f);
        // Switching to night stores 1 as the mode, finishes this reader and starts a new one.
        a.findViewById(R.id.yejianmoshi).performClick();
        assertEquals(1, SystemDataMan.getSystemDataMan().getDayNight());
        assertTrue(a.isFinishing());
        NewLocalBookBrowserActivity b = started(a);
        // The new reader opens at chapter 3, the place saved by the panel jump, even though the
        // last tap had moved to chapter 2.
        assertEquals("第3/3章 第三章 丙", info(b));
        assertEquals("日间", LocalBookBrowserActivityTest.text(b, R.id.moshiText));
    }
}
