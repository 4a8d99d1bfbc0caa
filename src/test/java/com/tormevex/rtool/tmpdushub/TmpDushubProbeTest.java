package com.tormevex.rtool.tmpdushub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.dushu.BookMallTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// scratch probe by dushu-b, deleted after use
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpDushubProbeTest {
    @Test
    public void pages() throws Exception {
        TestEnv.startServer();
        TestEnv.login("dushub-probe", "探针");
        final Object[] r = new Object[2];
        com.tormevex.rtool.common.dta.HttpModuleHandleListener l0 = new com.tormevex.rtool.common.dta.HttpModuleHandleListener() {
            public void onComplete(Object t, Object o) { r[0] = o; }
            public void onFail(Object t, String m) { r[0] = "fail " + m; }
        };
        com.tormevex.rtool.dushu.DushuDataMan.getDataMan().createGroup(null, "唐诗圈", "读唐诗", "", "文学", "古典", l0);
        TestEnv.await(() -> r[0] != null);
        System.out.println("create: " + r[0]);
        r[0] = null;
        com.tormevex.rtool.dushu.DushuDataMan.getDataMan().shareBookComment("好书一本", "1", null, l0);
        TestEnv.await(() -> r[0] != null);
        System.out.println("comment: " + r[0]);
        BookMallTabActivity a = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int p = 2; p <= 5; p++) {
            pager.setCurrentItem(p, false);
            final long end = System.currentTimeMillis() + 3000;
            TestEnv.await(() -> System.currentTimeMillis() > end);
            shot(a.getWindow().getDecorView(), "page" + p);
        }
        View web = a.findViewById(R.id.webTab);
        web.performClick();
        final long end = System.currentTimeMillis() + 3000;
        TestEnv.await(() -> System.currentTimeMillis() > end);
        shot(a.getWindow().getDecorView(), "page5near");
        System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("pos: " + com.tormevex.rtool.dushu.PositionMgr.getPositionMgr(a).getPosition());
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("frag: " + f + " hint=" + (f == null ? null : f.getUserVisibleHint()));
    }

    static void shot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target-dushub/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": " + texts(root));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof android.widget.TextView && view.isShown() && ((android.widget.TextView) view).getText().length() > 0) {
            out.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
