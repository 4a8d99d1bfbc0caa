/*
 * Checks AdPositionDataMan and UKeepDataMan against the stub server started before each test.
 * getPositionIds answers from a cache that holds [3] for a position before any fetch. A successful
 * fetchPositionIds replaces that entry with the server's list. A 404 instead comes back as a
 * failure string and leaves the cached [3] in place. The kept-value test sends a bookmark and
 * polls the signed-in user's record until it counts one kept value.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.common.dta.SuperDataMan;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Ad position ids (fetched from the positions file and cached) and kept values (UKeepHandler), as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class DataManTest {
    final AdPositionDataMan ads = AdPositionDataMan.getInstance();

    @Before
    public void setUp() {
        TestEnv.startServer();
    }

    Object fetch(String position) {
        // TestEnv.call turns the listener callback into a return value: the list on success, the
        // failure text otherwise.
        return TestEnv.call(l -> ads.fetchPositionIds(position, l));
    }

    @Test
    public void positionIdsAreFetchedAndCached() {
        assertEquals(Collections.singletonList(3), ads.getPositionIds("index"));
        assertEquals(Arrays.asList(3, 5, 7), fetch("index"));
        assertEquals(Arrays.asList(3, 5, 7), ads.getPositionIds("index"));

        assertEquals("fail: HTTP 404", fetch("nowhere"));
        assertEquals(Collections.singletonList(3), ads.getPositionIds("nowhere"));
    }

    @Test
    public void keptValuesReachTheSignedInUsersRecord() throws Exception {
        TestEnv.login("QQ-KEEP", "收藏者");
        UKeepDataMan.getInstance().sendUKeepData("{\"bookId\":1,\"page\":12}", "bookmark");
        TestEnv.await(() -> credit().contains("\"keepCount\":1"));
    }

    /** The signed-in user's record as the server keeps it (the session is the app's shared client's). */
    static String credit() throws Exception {
        String url = SuperDataMan.serverUrl("http://api.example/dushuapi/api.s?h=QueryDetailUserCreditHandler");
        // The request goes through the app's shared client, so it carries the login's session
        // cookie; the server uses that to tell whose record to return.
        return EntityUtils.toString(SuperDataMan.getHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8");
    }
}
