/*
 * Checks the three screens that list lessons: a pack's lesson list, the search over every lesson,
 * and the favourites. Each test reaches its screen through launch or openPack and reads what its
 * RecyclerView shows with rows. It then follows a tapped row's intent to see which extras the
 * lesson screen receives. Search and favourites fill their lists off the main thread, so tests
 * wait for an adapter before reading. After the lesson table is emptied, both screens are checked
 * again and must show an empty list.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.FavoritesActivity;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;

public class LessonListsTest extends AppTestCase {
    @Test
    public void aPackListsItsLessonsMarksTheOpenedOnesAndOpensOne() {
        // Marks lesson ID 2, Colours, as opened before the list loads, so only its opened marker
        // is visible.
        prefs().edit().putBoolean("1-1-2", true).apply();
        LessonActivity lessons = openPack(1, 0);
        RecyclerView list = lessons.findViewById(R.id.lesson_list);

        // A summary joins a conversation's lines with spaces and separates conversations with " ;
        // ", as in Numbers.
        assertEquals("Greetings|A: Hello! B: Hi, how are you? A: I'm fine, thanks.|INVISIBLE, "
                + "Colours|A: What colour is your bag? B: It is \"red\".|VISIBLE, Numbers|A: One, two. B: Three! ; A: Four, five. B: Six!|INVISIBLE",
                rows(list, R.id.summary, R.id.opened));

        row(list, 0).performClick();
        Intent intent = shadowOf(lessons).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Greetings", intent.getStringExtra("Title"));
        // The content extra keeps the line breaks that the summary flattened.
        assertEquals("A: Hello!\nB: Hi, how are you?\nA: I'm fine, thanks.", intent.getStringExtra("Content"));
        assertEquals("greetings.mp3", intent.getStringExtra("AudioSrc"));
        assertEquals("1", intent.getStringExtra("ID"));
        assertEquals("Basics", intent.getStringExtra("PackName"));
        // KeyStore names the pack's key in the preferences; ArrayID lists the pack's lesson IDs in
        // list order, which the lesson screen steps through.
        assertEquals("1-1", intent.getStringExtra("KeyStore"));
        assertEquals(Arrays.asList("1", "2", "3"), intent.getStringArrayListExtra("ArrayID"));
    }

    @Test
    public void searchListsEveryLessonByTitleAndFiltersIgnoringCase() throws InterruptedException {
        MainActivity main = launch();
        main.findViewById(R.id.search_button).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        RecyclerView list = search.findViewById(R.id.itemsList);
        waitFor(() -> list.getAdapter() != null);

        // All six lessons, sorted by title, each with its pack and group in brackets.
        assertEquals("Breakfast|Daily Life [Easy English], Check-in|At the Airport [Travellers], Colours|Basics [Kids], "
                + "Greetings|Basics [Kids], In Class|School [Kids], Numbers|Basics [Kids]", rows(list, R.id.pack_name));

        ((EditText) search.findViewById(R.id.searchField)).setText("GREET");
        // "GREET" still matches "Greetings", so the filter ignores case.
        assertEquals("Greetings|Basics [Kids]", rows(list, R.id.pack_name));
        ((EditText) search.findViewById(R.id.searchField)).setText("");
        row(list, 0).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals("Easy/breakfast.mp3", intent.getStringExtra("AudioSrc"));
        // Here ArrayID follows the search list's order: Breakfast 6, Check-in 5, Colours 2,
        // Greetings 1, In Class 4, Numbers 3.
        assertEquals(Arrays.asList("6", "5", "2", "1", "4", "3"), intent.getStringArrayListExtra("ArrayID"));

        // With no lesson rows left, a new search screen shows an empty list.
        update("DELETE FROM tblDetail");
        main.findViewById(R.id.search_button).performClick();
        RecyclerView none = next(main, SearchActivity.class).findViewById(R.id.itemsList);
        waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getItemCount());
    }

    @Test
    public void favouritesListTheSavedLessonsFilteredAsTheUserTypes() throws InterruptedException {
        // Saved in the order 4, 1, yet listed as Greetings then In Class.
        prefs().edit().putStringSet("Favorites", new HashSet<>(Arrays.asList("4", "1"))).apply();
        MainActivity main = launch();
        main.findViewById(R.id.bookmark_button).performClick();
        FavoritesActivity favorites = next(main, FavoritesActivity.class);
        RecyclerView list = favorites.findViewById(R.id.lesson_list);
        waitFor(() -> list.getAdapter() != null);

        assertEquals("Greetings|Basics [Kids], In Class|School [Kids]", rows(list, R.id.pack_name));

        ((EditText) favorites.findViewById(R.id.search_field)).setText("come in");
        // "come in" is not in the title "In Class", so the filter matches more than titles.
        assertEquals("In Class|School [Kids]", rows(list, R.id.pack_name));
        row(list, 0).performClick();
        assertEquals("4", shadowOf(favorites).getNextStartedActivity().getStringExtra("ID"));

        // Recreated, the screen gets the typed text back before its list.
        Bundle saved = new Bundle();
        // Saves the state as the system would before recreating the screen.
        favorites.onSaveInstanceState(saved);
        // setup(saved) restores the typed text, and the restored list is filtered by it.
        RecyclerView again = Robolectric.buildActivity(FavoritesActivity.class, favorites.getIntent()).setup(saved).get()
                .findViewById(R.id.lesson_list);
        waitFor(() -> again.getAdapter() != null);
        assertEquals("In Class|School [Kids]", rows(again, R.id.pack_name));

        // Emptying the lesson table leaves the saved favourites with nothing to show.
        update("DELETE FROM tblDetail");
        main.findViewById(R.id.bookmark_button).performClick();
        RecyclerView none = next(main, FavoritesActivity.class).findViewById(R.id.lesson_list);
        waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getItemCount());
    }

    /**
     * Each row's title, then the given views' text or visibility, joined by "|".
     */
    private static String rows(RecyclerView list, int... ids) {
        // For example, the Greetings row with R.id.summary and R.id.opened gives "Greetings|A:
        // Hello! …|INVISIBLE".
        StringBuilder shown = new StringBuilder();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Each row is scrolled into view first, so rows beyond the screen still have a view to
            // read.
            View row = row(list, position);
            shown.append(position > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.title)).getText());
            for (int id : ids) {
                // For R.id.opened only visibility counts; GONE is also reported as "INVISIBLE".
                TextView view = row.findViewById(id);
                shown.append("|").append(id == R.id.opened
                        ? (view.getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE") : view.getText());
            }
        }
        return shown.toString();
    }
}
