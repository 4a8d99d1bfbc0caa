/*
 * Robolectric tests of the local-book import screen. It has a scan page that lists books found in
 * storage under folder header rows, and a manual page that browses folders. setUp writes two large
 * books, a small .txt and a large .txt in a hidden folder. openScreen launches the screen and
 * waits until its second page has a view. The other helpers reach into the pages, tap rows by
 * path, confirm the import dialog and read the shelf's titles. The tests cover a scan and import
 * with the last scan shown again, the grouping of every book under its own folder, and manual
 * browsing with Back, a size limit and import.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.localbook.data.LocalBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the import screen (two pages, done button), the storage scan and the manual folder browser. */
@RunWith(RobolectricTestRunner.class)
public class LoadLocalBookActivityTest {
    /**
     * The Books folder in external storage where setUp writes the files.
     */
    File books;

    @Before
    public void setUp() throws Exception {
        Books.reset();
        books = Books.dir("Books");
        // Two chapters of 120 lines make this file large enough for the scan; the three-line 短篇
        // below and the file in the hidden .hide folder are the ones the scan must leave out.
        Books.txt(books, "长篇.txt", "UTF-8", 120, "第一章 起", "第二章 落");
        Books.epub(books, "wang.epub", "辋川集");
        Books.txt(books, "短篇.txt", "UTF-8", 3, "第一章 小");
        Books.txt(Books.dir(".hide"), "藏.txt", "UTF-8", 120, "第一章 藏");
    }

    static LoadLocalBookActivity openScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller's tag travels as the fromWhere extra, checked on the next line.
        LocalBookForwardHelper.toLoadLocalBookActivity(host, "ShareAndNearFragment");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("ShareAndNearFragment", intent.getStringExtra("fromWhere"));
        LoadLocalBookActivity activity = Robolectric.buildActivity(LoadLocalBookActivity.class, intent).setup().get();
        // The second page is created asynchronously; page(activity, 1, ...) would fail until its
        // view exists.
        TestEnv.await(() -> activity.adapter.getItem(1).getView() != null);
        return activity;
    }

    static View page(LoadLocalBookActivity activity, int i, int id) {
        return activity.adapter.getItem(i).getView().findViewById(id);
    }

    /** Taps the file row of the path, as the list shows it. */
    static void tapRow(ListView list, String path) {
        // Matches the adapter item, a path string, and clicks a freshly bound row view; fails the
        // test if no row has that path.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (path.equals(list.getAdapter().getItem(i))) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + path);
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message check ensures the positive button pressed belongs to the import
        // confirmation.
        assertEquals("确定导入选中的图书吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static List<String> shelf() {
        List<String> titles = new ArrayList<String>();
        // Reads titles straight from the shelf database, independent of any screen.
        for (LocalBook book : HSQLDataMan.getDbDataManager().listLocalBooks()) {
            titles.add(book.getTitle());
        }
        return titles;
    }

    @Test
    public void scansSelectsAndImportsThenShowsTheLastScanAgain() {
        LoadLocalBookActivity activity = openScreen();
        page(activity, 0, R.id.btn_scanFile).performClick();
        TextView count = (TextView) page(activity, 0, R.id.scanCountsText);
        TestEnv.await(() -> count.getText().toString().startsWith("共扫描"));
        assertEquals("完成扫描", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) page(activity, 0, R.id.fileList);
        String txt = new File(books, "长篇.txt").getPath(), epub = new File(books, "wang.epub").getPath();
        // the folder header (marked for its row type) first, then its books; small and hidden files are left out
        assertEquals("#1#2#3##a" + books.getPath() + "/", list.getAdapter().getItem(0));
        assertEquals(new HashSet<Object>(Arrays.asList(txt, epub)),
                new HashSet<Object>(Arrays.asList(list.getAdapter().getItem(1), list.getAdapter().getItem(2))));
        // Three rows: the header and the two large books; 短篇 and the hidden book are not listed.
        assertEquals(3, list.getAdapter().getCount());

        tapRow(list, txt);
        tapRow(list, epub);
        // a picked row bound again (scrolled away and back) still shows its tick
        int at = txt.equals(list.getAdapter().getItem(1)) ? 1 : 2;
        assertTrue(((CheckBox) list.getAdapter().getView(at, null, list).findViewById(R.id.saveIV)).isChecked());
        Button load = (Button) page(activity, 0, R.id.btn_loadtoshelf);
        // The button counts the picks: two rows tapped gives 导入图书(2).
        assertEquals("导入图书(2)", load.getText().toString());
        load.performClick();
        confirm();
        // The screen finishes right after confirming while the import continues, hence the wait on
        // the shelf.
        assertTrue(activity.isFinishing());
        TestEnv.await(() -> shelf().size() == 2);
        // The .txt is titled by its file name without extension; the EPUB by its dc:title.
        assertEquals(new HashSet<String>(Arrays.asList("长篇", "辋川集")), new HashSet<String>(shelf()));

        LoadLocalBookActivity again = openScreen();
        // A second visit shows the saved scan at once, so the empty view is hidden and the same
        // three rows return.
        assertEquals(View.GONE, page(again, 0, R.id.emptyLL).getVisibility());
        ListView list2 = (ListView) page(again, 0, R.id.fileList);
        assertEquals(3, list2.getAdapter().getCount());
        View row = list2.getAdapter().getView(1, null, list2);
        // Row 1 is a book already on the shelf, so its loaded label is visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.loadedText).getVisibility());
        again.findViewById(R.id.btn_completed).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void scanListsEachBookUnderItsOwnFolder() throws Exception {
        // books and sub-folders with books made in turn, so the folder's listing mixes them
        File lib = Books.dir("Lib");
        for (int i = 0; i < 4; i++) {
            // Each file has 240 lines, so every one is large enough to be listed by the scan.
            Books.txt(lib, i + ".txt", "UTF-8", 240, "第一章");
            Books.txt(Books.dir("Lib/sub" + i), i + ".txt", "UTF-8", 240, "第一章");
        }
        LoadLocalBookActivity activity = openScreen();
        page(activity, 0, R.id.btn_scanFile).performClick();
        TextView count = (TextView) page(activity, 0, R.id.scanCountsText);
        TestEnv.await(() -> count.getText().toString().startsWith("共扫描"));
        ListView list = (ListView) page(activity, 0, R.id.fileList);
        String folder = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = (String) list.getAdapter().getItem(i);
            if (row.startsWith("#1#2#3##a")) {
                // The folder header prefix is 9 characters; stripping it leaves the folder path
                // with its trailing slash.
                folder = row.substring(9);
            } else {
                // Each book row's parent plus "/" must equal the last header seen, with the row
                // itself as the failure message.
                assertEquals(row, new File(row).getParent() + "/", folder);
            }
        }
        // Books: header and two books; Lib: header and four; each sub-folder: header and one
        assertEquals(16, list.getAdapter().getCount());
    }

    @Test
    public void browsesFoldersBackGoesUpAndImportsThePick() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(books, "巨.txt"), "rw")) {
            // One byte past 5 MiB, 5242881 bytes, so the manual page refuses the file as too big.
            big.setLength(5 * 1024 * 1024 + 1);
        }
        LoadLocalBookActivity activity = openScreen();
        // The manual tab moves the pager to page 1 and shows its underline.
        activity.findViewById(R.id.manualAddLocalBookTab).performClick();
        assertEquals(1, activity.contentPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedLine2).getVisibility());
        ListView list = (ListView) page(activity, 1, R.id.fileList);
        TextView path = (TextView) page(activity, 1, R.id.titleText);
        // The path title shown at the start of browsing, kept to check that Back returns to it.
        String root = path.getText().toString();
        int folder = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keeps the index of the Books header row while checking that no listed entry lies in
            // the hidden folder.
            folder = ("#1#2#3##a" + books.getPath() + "/").equals(list.getAdapter().getItem(i)) ? i : folder;
            assertFalse(String.valueOf(list.getAdapter().getItem(i)).contains(".hide"));
        }
        list.performItemClick(null, folder, folder);
        // Inside a folder, the title shows its path without the trailing slash; 4 rows matches the
        // four files now in Books.
        assertEquals(books.getPath(), path.getText().toString());
        assertEquals(4, list.getAdapter().getCount());

        tapRow(list, new File(books, "巨.txt").getPath());
        // The refused file is not counted, so after picking 短篇 the button shows 1.
        assertEquals("文件太大，暂不收藏", ShadowToast.getTextOfLatestToast());
        tapRow(list, new File(books, "短篇.txt").getPath());
        assertEquals("导入图书(1)", ((Button) page(activity, 1, R.id.btn_loadtoshelf)).getText().toString());

        // Back walks up one folder and drops the pick; the screen stays
        back(activity);
        assertEquals(root, path.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals("导入图书(0)", ((Button) page(activity, 1, R.id.btn_loadtoshelf)).getText().toString());
        // Back at the root, then into the folder again: Back still walks up
        back(activity);
        // The same index is reused because the root listing has not changed.
        list.performItemClick(null, folder, folder);
        back(activity);
        assertEquals(root, path.getText().toString());

        list.performItemClick(null, folder, folder);
        tapRow(list, new File(books, "短篇.txt").getPath());
        page(activity, 1, R.id.btn_loadtoshelf).performClick();
        confirm();
        // Exactly one book, the small 短篇, is shelved; the manual page imports files that the scan
        // leaves out.
        assertEquals(Arrays.asList("短篇"), shelf());
    }
}
