/*
 * Robolectric tests of the daily-article data manager against the test server. One checks that a
 * fetched category list is cached under that category and under the overall cache, but not under
 * another category. The other toggles the shadow network off and on to show that transferStat
 * reaches the server only when connected, reading the count back through the server's follow-read
 * detail query.
 */
package com.tormevex.rtool.etata;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tormevex.rtool.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TataDataManTest {
    /**
     * Port of the test server, used by views() to query it directly.
     */
    int port;

    @Before
    public void setUp() {
        port = TestEnv.startServer();
    }

    @Test
    public void categoryListIsKeptUnderItsCategory() {
        List<TataActicle> list = TestEnv.call(l -> TataDataMan.getDataMan().listDailyActicleByCategory("meiwen", l));
        assertTrue(list.size() > 0);
        // The cache for the fetched category and the overall cache both hold the same number of
        // articles as the fetch returned.
        assertEquals(list.size(), TataDataMan.getDataMan().loadDailyCacheByCategory("meiwen").size());
        assertEquals(list.size(), TataDataMan.getDataMan().loadDailyCache().size());
        assertEquals(0, TataDataMan.getDataMan().loadDailyCacheByCategory("other").size());
    }

    @Test
    public void statIsSentOnlyWithANetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // No active network. A fixed 300 ms wait follows because a request that must not arrive
        // cannot be polled for.
        shadowOf(cm).setActiveNetworkInfo(null);
        TataDataMan.getDataMan().transferStat("701", "line");
        Thread.sleep(300);
        assertTrue(views().contains("\"views\":0"));

        // The original network is restored, and the same stat must now raise the views count to 1.
        shadowOf(cm).setActiveNetworkInfo(connected);
        TataDataMan.getDataMan().transferStat("701", "line");
        TestEnv.await(() -> views().contains("\"views\":1"));
    }

    String views() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/reader/api.s?h=QueryFollowReadDetailHandler&id=701").openStream()) {
            // The \A delimiter reads the whole stream as one token; spaces are removed so the JSON
            // match ignores formatting.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace(" ", "");
        }
    }
}
