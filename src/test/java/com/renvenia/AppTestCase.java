/*
 * Sets up the state every Robolectric test of the app starts from, and the helpers that drive the
 * app the way its user does. Each test gets its own ContentServer, and AppState statics plus
 * DatabaseFactory's cached factories are reset so nothing from an earlier test carries over.
 * Subclasses reach a screen with launch or openPack and follow the intent an activity started with
 * next. They let background threads finish with waitFor, which keeps running the main looper.
 * Between those steps, update and prefs read and change the app's stored data directly.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import data.DatabaseFactory;
import stubs.ContentServer;

/**
 * What the app's tests share: a stand-in content server for each test, the statics that outlive a
 * test in Robolectric's sandbox reset, the app started the way its user starts it, and waits for
 * its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Started before every test and closed after it; its url() is what AppState.baseUrl points at.
     */
    protected ContentServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Each AppState field goes back to the value a test should start from, so a database
        // handle, the ad switch, an audio path or queued downloads from the previous test cannot
        // leak into this one.
        AppState.database = null;
        AppState.disableAds = false;
        AppState.baseUrl = server.url();
        AppState.audioPath = null;
        // Tests read this list to see pending downloads, so it must start empty.
        AppState.downloadTasks = new ArrayList<DownloadTask>();
        // DatabaseFactory keeps its factories in a static map reached here by reflection; clearing
        // it drops whatever the previous test cached there.
        Field factories = DatabaseFactory.class.getDeclaredField("factories");
        factories.setAccessible(true);
        ((Map<?, ?>) factories.get(null)).clear();
    }

    @After
    public void stopServer() {
        // Runs after every test, so each test's server lives only as long as the test.
        server.close();
    }

    /**
     * The launcher activity on a fresh install, once it has downloaded the data and come up again.
     * MainActivity then names the app's own server, so the tests point the app back at the stand-in.
     */
    protected MainActivity launch() {
        // setup() takes the activity through create, start and resume, as a tap on the launcher
        // icon would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The pack list gets an adapter only once the data is in place, so this waits out the
        // first download.
        waitFor(() -> ((ExpandableListView) main.get().findViewById(R.id.pack_list)).getExpandableListAdapter() != null);
        AppState.baseUrl = server.url();
        return main.get();
    }

    /**
     * Changes the downloaded lesson database, as another version of the data would hold.
     */
    protected void update(String sql, Object... args) {
        // Opens the app's own Data.db read-write; tests call this after launch, once the app has
        // written that file.
        SQLiteDatabase data = SQLiteDatabase.openDatabase(context.getDatabasePath("Data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        data.execSQL(sql, args);
        data.close();
    }

    /**
     * The activity that the given one started last, started in turn.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric hands out each started intent once; with none left this is null and
        // getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so the new activity receives every extra the caller put in
        // it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Taps a pack on the main screen and opens its lesson list.
     */
    protected LessonActivity openPack(int group, int pack) {
        MainActivity main = launch();
        ExpandableListView packs = main.findViewById(R.id.pack_list);
        // group and pack are indexes of a group and of its child; the list view needs the flat row
        // index instead.
        int position = packs.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, pack));
        // A null view and id 0 are enough, because the click listener gets the position.
        packs.performItemClick(null, position, 0);
        return next(main, LessonActivity.class);
    }

    protected SharedPreferences prefs() {
        // The preferences file the tests seed and check: lesson progress, favourites and the
        // player settings.
        return context.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls the row at that position into view and returns it.
     */
    protected static View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a layout; idling the looper lets it happen, so the view
        // holder exists and findViewHolderForAdapterPosition does not return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Runs the main looper until the condition holds, giving the app's threads time to work.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of about 10 ms each, so roughly five seconds; a condition that
        // already holds returns without running the looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs what background threads posted to the main thread, such as results that fill a
            // list.
            shadowOf(Looper.getMainLooper()).idle();
            // The paused looper does not let real time pass, so this sleep gives the app's worker
            // threads time to run.
            LockSupport.parkNanos(10_000_000L);
        }
        // A condition still false after the last round fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
