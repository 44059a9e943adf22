/*
 * Checks the download button on each row of a pack's lesson list. A press fetches every audio file
 * of that lesson into AppState.audioPath, shows a progress bar while it works, and switches the
 * icon to the done drawable at the end. Each download sits in AppState.downloadTasks as a
 * DownloadTask until it finishes, fails or is cancelled. That is why the tests wait either on the
 * icon or on that list becoming empty.
 */
package com.renvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.LessonActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

public class DownloadTest extends AppTestCase {
    @Test
    public void aRowDownloadFetchesTheLessonsAudioAndShowsItsState() throws Exception {
        RecyclerView list = openPack(1, 0).findViewById(R.id.lesson_list);
        // Numbers, at position 2, has two audio files, so one press has to fetch both.
        View numbers = row(list, 2);

        numbers.findViewById(R.id.download_button).performClick();
        // The bar shows as soon as the button is pressed, before any file arrives.
        assertEquals(View.VISIBLE, numbers.findViewById(R.id.progress_bar).getVisibility());
        waitFor(() -> icon(numbers) == R.drawable.ic_download_done);

        assertEquals(View.GONE, numbers.findViewById(R.id.progress_bar).getVisibility());
        for (String name : new String[] {"numbers1.mp3", "numbers2.mp3"}) {
            // Byte-for-byte against the files the test server serves from stubs/server/audio.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/audio", name)),
                    Files.readAllBytes(Paths.get(AppState.audioPath + name)));
        }
        // A finished download leaves the queue.
        assertTrue(AppState.downloadTasks.isEmpty());
        // A new list finds the files already there.
        LessonActivity again = openPack(1, 0);
        // The icons come from which files already exist: Numbers was downloaded, Greetings was
        // not.
        assertEquals(R.drawable.ic_download_done, icon(row(again.findViewById(R.id.lesson_list), 2)));
        assertEquals(R.drawable.ic_download, icon(row(again.findViewById(R.id.lesson_list), 0)));
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndCanBeTriedAgain() throws Exception {
        // Group 0, pack 0, position 0 is Breakfast, whose audio lives in the Easy subfolder.
        RecyclerView list = openPack(0, 0).findViewById(R.id.lesson_list);
        View breakfast = row(list, 0);
        // Nothing is served under this path, so the download fails.
        AppState.baseUrl = server.url() + "/missing";

        breakfast.findViewById(R.id.download_button).performClick();
        waitFor(AppState.downloadTasks::isEmpty);

        assertEquals(R.drawable.ic_download, icon(breakfast));
        assertEquals(View.GONE, breakfast.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(new File(AppState.audioPath + "Easy/breakfast.mp3").exists());
        // Neither the finished file nor a .part file is left behind.
        assertFalse(new File(AppState.audioPath + "Easy/breakfast.mp3.part").exists());

        // With the real address back, the same row's button works again.
        AppState.baseUrl = server.url();
        breakfast.findViewById(R.id.download_button).performClick();
        waitFor(() -> icon(breakfast) == R.drawable.ic_download_done);
        assertTrue(new File(AppState.audioPath + "Easy/breakfast.mp3").exists());
    }

    @Test
    public void downloadsRunOneAfterAnotherAndACancelledOneFetchesNothing() throws Exception {
        RecyclerView list = openPack(1, 0).findViewById(R.id.lesson_list);
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this task holds it until the latch
        // opens, and the download pressed next has to wait behind it.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        row(list, 0).findViewById(R.id.download_button).performClick();
        // The waiting download is the only entry in the queue.
        DownloadTask queued = AppState.downloadTasks.get(0);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.progress_bar).getVisibility());
        // Set while the task still waits, so when it runs it must fetch nothing.
        queued.cancelled = true;
        // Frees the executor so the cancelled task runs and removes itself from the queue.
        busy.countDown();
        waitFor(AppState.downloadTasks::isEmpty);

        assertEquals(R.drawable.ic_download, icon(row(list, 0)));
        assertFalse(new File(AppState.audioPath + "greetings.mp3").exists());
    }

    private static int icon(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.download_button)).getDrawable()).getCreatedFromResId();
    }
}
