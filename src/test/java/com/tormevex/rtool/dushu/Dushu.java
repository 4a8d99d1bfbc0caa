/*
 * Static helpers shared by the Robolectric tests of this package. idle runs work queued on the
 * main looper, and most helpers call it first so the views, dialogs and started intents they
 * inspect are current. Views are found by their shown text through a recursive search that shows,
 * click and row build on. pick and confirm act on the latest dialog, while opened turns the intent
 * a screen started last into a built, resumed activity. circle creates a circle through
 * DushuDataMan and returns its id.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.tormevex.rtool.TestEnv.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the circle, comment and feed tests: tabs of the launcher, views by text, dialogs, started screens. */
final class Dushu {
    private Dushu() {
    }

    static void idle() {
        // Runs the tasks queued on the main looper so posted UI work happens before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a page of the launcher's pager and returns its fragment. */
    static <T extends Fragment> T tab(BookMallTabActivity launcher, int page, Class<T> type) {
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(page, false);
        // Idling lets the pager attach the page's fragment before the fragment manager is
        // searched; the first attached fragment of the class is returned.
        idle();
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The shown view whose text is the given one (or contains it, with a leading "~"). */
    static View find(View view, String text) {
        // Only shown TextViews match, so hidden views with the same text are skipped; buttons
        // match too, as Button extends TextView.
        if (view instanceof TextView && view.isShown()) {
            String t = ((TextView) view).getText().toString();
            // For example "~人赞" matches "1人赞", while "人赞" without the tilde matches only that
            // exact text.
            if (text.startsWith("~") ? t.contains(text.substring(1)) : t.equals(text)) {
                return view;
            }
        }
        // Searches children depth-first in index order; the first match wins, and null comes back
        // when nothing matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(View root, String text) {
        idle();
        return find(root, text) != null;
    }

    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        idle();
        View v = find(activity.getWindow().getDecorView(), text);
        // Fails with the text as the message when no shown view carries it.
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    /** Taps (or long-presses) the list row showing the text. */
    static void row(ListView list, String text, boolean longPress) {
        idle();
        // Only rows laid out as children are searched, so a row scrolled off screen is not found;
        // the child index plus the first visible position gives the adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (find(child, text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                // A long press calls the list's listener directly, so one must be set; a tap falls
                // back to the row's own click when performItemClick finds no item click listener.
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, child, position, position);
                } else if (!list.performItemClick(child, position, position)) {
                    child.performClick();
                }
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks a line of the open ListDialog. */
    static void pick(String text) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the list as the first child of the dialog's content view; lines are matched by
        // equals against the adapter's items, so those items must be the line strings.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no line " + text);
    }

    /** Presses 确定 in the open ConfirmDialog. */
    static void confirm() {
        idle();
        // Presses the positive button of the latest AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The screen the given one started last, created and resumed. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        idle();
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the screen with that same intent, extras included.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Creates a circle as the signed-in user; returns its id. */
    static Long circle(String name, String remark, String category, String type) {
        // Passes an empty image.
        assertEquals("操作成功", call(l -> DushuDataMan.getDataMan().createGroup(null, name, remark, "", category, type, l)));
        List<DuShuGroup> mine = call(l -> DushuDataMan.getDataMan().listMyGroups(l));
        // The id is taken from the first entry of listMyGroups, so it names the new circle only if
        // that list puts it first.
        return mine.get(0).getId();
    }

    /** The contents of the book messages a list holds (rows off screen too). */
    static List<String> contents(View list) {
        idle();
        // Reads the adapter rather than the child views, so rows off screen count too; items that
        // are not BookMsg are skipped.
        Adapter adapter = ((AdapterView<?>) list).getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof BookMsg) {
                out.add(((BookMsg) adapter.getItem(i)).getContent());
            }
        }
        return out;
    }
}
