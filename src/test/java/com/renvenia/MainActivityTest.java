/*
 * Checks MainActivity under Robolectric by starting it, acting on its views as a user would, and
 * reading back views, dialogs, toasts and shared preferences. Covered are the first-launch
 * download and grouped pack list, opening a pack, the offline and failed-download paths, the
 * language picker, the double back press and the dimming of pressed buttons. Static AppState
 * fields and Robolectric shadows are set before the activity is built, so that they are in place
 * when it starts.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestCase {
    @Test
    public void firstLaunchDownloadsTheLessonsAndListsGroupsWithTheirPacks() {
        ExpandableListView list = launch().findViewById(R.id.pack_list);

        // ValidData is how the tests tell a completed download from a failed one: true here, still
        // false after the offline and failed-download tests below.
        assertTrue(prefs().getBoolean("ValidData", false));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        // Every group must already be expanded; all of them are written out as "Group: Pack (n
        // lessons);" so that one compare checks names, counts and order together.
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            assertTrue(list.isGroupExpanded(group));
            shown.append(text(adapter.getGroupView(group, true, null, list), R.id.group_name)).append(":");
            for (int pack = 0; pack < adapter.getChildrenCount(group); pack++) {
                android.view.View row = adapter.getChildView(group, pack, false, null, list);
                shown.append(" ").append(text(row, R.id.pack_name)).append(" ").append(text(row, R.id.lesson_count));
            }
            shown.append(";");
        }
        // Name order; the Hotel pack has no lessons and is left out.
        assertEquals("Easy English: Daily Life (1 lessons);For Kids: Basics (3 lessons) School (1 lessons);"
                + "For Travellers: At the Airport (1 lessons);", shown.toString());

        // A fresh activity re-reads the data after one group's lessons are deleted; the count
        // stays 3, so that group keeps its header with no child rows.
        update("DELETE FROM tblDetail WHERE PackGroupID = ?", 2);
        list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.pack_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(2)); // no pack has lessons
    }

    @Test
    public void tappingAPackOpensItsLessonList() {
        // School is the second pack of For Kids, the second group in name order; the extras below
        // are IDs from the data, which need not match those places in the list.
        LessonActivity lessons = openPack(1, 1);

        Intent intent = lessons.getIntent();
        assertEquals(1, intent.getIntExtra("PackGroupID", 0));
        assertEquals(2, intent.getIntExtra("PackID", 0));
        assertEquals("School", ((TextView) lessons.findViewById(R.id.main_title_lesson)).getText().toString());
    }

    @Test
    public void offlineFirstLaunchAsksForTheInternetAndOkClosesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; this must be set before the
        // activity is built, because the dialog appears as soon as setup returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please connect to the internet and try again!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted to the main thread, after which the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("ValidData", false));
    }

    @Test
    public void aSlowDownloadLeavesTheScreenFreeAndAFailedOneClosesTheAppWithoutValidData() throws Exception {
        // The server holds its answer until the test has seen the loading dialog, so setup
        // returning here shows the download did not block the main thread.
        CountDownLatch shown = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The 30-second cap stops the handler from waiting forever if an assertion fails
                // before the count down.
                shown.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A 500 with length -1 sends no body, so the download fails.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        AppState.baseUrl = "http://127.0.0.1:" + slow.getAddress().getPort();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "Loading data" while the server answers
        shown.countDown();
        // The failed answer must end with the activity finishing, and must leave no Data.db file
        // behind.
        waitFor(main::isFinishing);
        slow.stop(0);
        assertFalse(prefs().getBoolean("ValidData", false));
        assertFalse(context.getDatabasePath("Data.db").exists());
    }

    @Test
    public void theChosenLessonLanguageIsSavedAndShown() {
        MainActivity main = launch();
        Button language = main.findViewById(R.id.main_language_button);
        assertEquals("English", language.getText().toString());

        language.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppState.getInstance().getLanguages(false).size(), dialog.getListView().getAdapter().getCount());
        // Position 1 is Vietnamese; it shows on the button and is saved as "vi" under
        // LanguageCode, whose default is "en".
        dialog.getListView().performItemClick(null, 1, 1);

        assertEquals("Vietnamese", language.getText().toString());
        assertEquals("vi", prefs().getString("LanguageCode", "en"));
    }

    @Test
    public void aSecondBackPressWithinThreeSecondsCancelsDownloadsAndExits() {
        MainActivity main = launch();
        DownloadTask running = new DownloadTask(new DownloadItem("1", "Greetings", "", "", "greetings.mp3", "Basics", "1-1", null));
        AppState.downloadTasks.add(running);

        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The second press comes at once, well inside three seconds, and must cancel each task,
        // empty the list and finish.
        main.onBackPressed();
        assertTrue(running.cancelled);
        assertTrue(AppState.downloadTasks.isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pressedButtonsDimTillReleasedOrTillAScrollCancelsThePress() {
        MainActivity main = launch();
        ImageButton search = main.findViewById(R.id.search_button);
        Button language = main.findViewById(R.id.main_language_button);

        // The ImageButton dims through a color filter with alpha 155, the Button through a view
        // alpha of 0.7.
        touch(search, MotionEvent.ACTION_DOWN);
        touch(language, MotionEvent.ACTION_DOWN);
        assertEquals(155, Color.alpha(((PorterDuffColorFilter) search.getColorFilter()).getColor()));
        assertEquals(0.7f, language.getAlpha(), 0);
        // ACTION_CANCEL, sent when a scrolling parent takes over the touch, must undo the dimming
        // just as ACTION_UP does.
        touch(search, MotionEvent.ACTION_CANCEL);
        touch(language, MotionEvent.ACTION_UP);
        assertEquals(0, Color.alpha(((PorterDuffColorFilter) search.getColorFilter()).getColor()));
        assertEquals(1f, language.getAlpha(), 0);
    }

    private static void touch(android.view.View view, int action) {
        // Down and event time 0, at point (1, 1), no meta state, through the view's normal touch
        // dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
