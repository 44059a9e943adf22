/*
 * Starts the installed app through its launch intent with AppState.baseUrl pointed at a
 * ContentServer opened for the test. It then waits until the main screen's pack list has an
 * adapter and prints each group with its packs and lesson counts. The server lives only for the
 * try block, so everything that reads from it has to finish inside.
 */
package com.renvenia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ContentServer;

/**
 * The app's start (README): runs the launcher activity in Robolectric, its host, on a fresh install
 * against the stand-in content server, so the first-run download happens, then prints what the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (ContentServer server = ContentServer.start(0)) {
            // Set before launching because the first-run download reads baseUrl.
            AppState.baseUrl = server.url();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.renvenia");
            // The class comes from the manifest's launch intent, so the test follows whichever
            // activity the manifest names.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume and makes it visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            // The first launch downloads the data off the UI thread, then creates the screen again.
            AppTestCase.waitFor(() -> ((ExpandableListView) controller.get().findViewById(R.id.pack_list)).getExpandableListAdapter() != null);
            ExpandableListView list = controller.get().findViewById(R.id.pack_list);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                // Rows are built fresh with a null convertView from the adapter the activity set,
                // so the output matches what the screen would draw.
                System.out.println(text(adapter.getGroupView(group, true, null, list), R.id.group_name));
                for (int pack = 0; pack < adapter.getChildrenCount(group); pack++) {
                    View row = adapter.getChildView(group, pack, false, null, list);
                    System.out.println("    " + text(row, R.id.pack_name) + " " + text(row, R.id.lesson_count));
                }
            }
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
