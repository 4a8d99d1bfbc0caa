/*
 * Builds the launcher BookMallTabActivity, checks its tab titles against
 * BookMallTabActivity.TITLES in order, and waits until the window shows "论語" loaded from the stub
 * server. It then prints the tab titles and the first page's texts, and lays the window out at
 * 1080×1920. It draws that layout into a bitmap and saves it as target/launcher.png, asserting the
 * file is not empty. Drawing real pixels relies on Robolectric's NATIVE graphics mode, set on the
 * class.
 */
package com.tormevex.rtool.dushu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher shows its tabs and the shelf; also the README's start command (prints and saves a PNG). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookMallTabActivityTest {

    @Before
    public void setUp() {
        TestEnv.startServer();
    }

    @Test
    public void launcherShowsItsTabsAndTheShelf() throws Exception {
        final BookMallTabActivity activity = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        // The tabs view's first child holds one TextView per tab. Reading them in child order
        // means the comparison checks their order as well as their titles.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList(BookMallTabActivity.TITLES), titles);
        TestEnv.await(() -> TestEnv.texts(activity.getWindow().getDecorView()).contains("论语"));

        View root = activity.getWindow().getDecorView();
        System.out.println("tabs: " + titles);
        System.out.println("first page: " + TestEnv.texts(activity.findViewById(R.id.pager)));
        // Exact measure specs followed by layout give the window a fixed 1080×1920 frame before
        // drawing, whatever the test display's size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory, and the printed
        // absolute path shows where the file landed.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
