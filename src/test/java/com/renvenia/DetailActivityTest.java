/*
 * Drives the lesson screen, DetailActivity, through its controls and checks what it shows, plays
 * and saves. Each test reaches the screen the way a user does, through openPack and a tapped
 * lesson row. It then reads the results from Robolectric shadows: the HTML last loaded into the
 * WebView, the URI of the player's current media item, toasts, dialogs, button icons and the
 * shared preferences. Loading and translating a lesson run off the main thread behind a dialog. So
 * every step that changes the lesson is followed by settle, or by load, which also waits until the
 * expected audio is current.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.LessonActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

public class DetailActivityTest extends AppTestCase {
    /**
     * Compared in full with the latest toast, so any change to the app's offline message fails the
     * test.
     */
    private static final String OFFLINE = "No internet connectivity detected. Please reconnect and try again.";
    private static final String SPINNER = "robolectric.useRealSpinnerSelection";

    /** Robolectric's legacy spinner also reports a selection at once, not only at layout as Android does. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty(SPINNER, "true");
    }

    @After
    public void legacySpinnerSelection() {
        // Cleared after each test so other test classes keep Robolectric's default spinner
        // behaviour.
        System.clearProperty(SPINNER);
    }

    @Test
    public void aLessonShowsItsTextAndTitleStreamsItsAudioAndIsSavedAsOpened() throws Exception {
        // Group 1, pack 0 is Basics, whose lessons are Greetings, Colours and Numbers in that
        // order; position 0 is Greetings.
        DetailActivity detail = open(1, 0, 0);

        // The conversation starts hidden, so its button offers to show it.
        assertTrue(page(detail).contains("value='Show Conversation'"));
        assertTrue(page(detail).contains("'display:none'><br><b><u>Conversation:</u></b><br>A: Hello!<br>B: Hi, how are you?<br>A: I'm fine, thanks.<br></div>"));
        assertEquals("Greetings", toast());
        assertEquals("Greetings", text(detail, R.id.listButton));
        // Greetings has a single audio file, so there is no conversation to pick and the spinner
        // stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.spinner).getVisibility());
        // No local copy exists, so the audio streams from the test server's lesson folder.
        assertEquals(server.url() + "/Data/EnglishConversation/greetings.mp3", audio(detail));
        // For Greetings, which is ID 1 and first in the pack, "1-1" holds "1" and "1-1-1" marks it
        // as opened.
        assertEquals("1", prefs().getString("1-1", null));
        assertTrue(prefs().getBoolean("1-1-1", false));
        assertFalse(detail.findViewById(R.id.translate).isEnabled()); // English: nothing to translate
    }

    @Test
    public void aDownloadedCopyPlaysOfflineAndWithoutOneTheUserIsAskedToReconnect() throws Exception {
        LessonActivity lessons = openPack(1, 0);
        // The copy can be empty, because the screen picks it just because a file with the lesson's
        // name exists in AppState.audioPath.
        File copy = new File(AppState.audioPath + "greetings.mp3");
        assertTrue(copy.createNewFile());
        // A null active network is how the app sees no connectivity.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DetailActivity detail = open(lessons, 0);
        assertEquals(Uri.fromFile(copy).toString(), audio(detail));

        // Colours has no local copy, so going there offline toasts instead of streaming.
        click(detail, R.id.next);
        waitFor(() -> OFFLINE.equals(toast()));
        settle();
        assertEquals(Uri.fromFile(copy).toString(), audio(detail)); // nothing streamed
        // The text and the saved position still move on, even though the audio stays on the
        // Greetings copy.
        assertTrue(page(detail).contains("What colour is your bag?"));
        assertEquals("2", prefs().getString("1-1", null));
    }

    @Test
    public void nextAndPreviousGoThroughTheConversationsThenTheListAndStopAtBothEnds() throws Exception {
        // Numbers, at position 2, has two conversations, so the spinner lists two entries and each
        // toast names the conversation.
        DetailActivity detail = open(1, 0, 2);
        Spinner spinner = detail.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Numbers\nConversation 1", toast());
        assertTrue(audio(detail).endsWith("/numbers1.mp3"));

        // Inside a lesson, next steps to its next conversation before it moves on to the next
        // lesson.
        click(detail, R.id.next);
        load(detail, "/numbers2.mp3");
        assertEquals("Numbers\nConversation 2", toast());
        assertTrue(page(detail).contains("<br>A: Four, five.<br>B: Six!<br></div>"));
        nothingMoves(detail, R.id.next); // Numbers is the pack's last lesson

        // Two presses of previous go from conversation 2 to conversation 1, then out to Colours,
        // where the spinner hides again.
        click(detail, R.id.previous);
        load(detail, "/numbers1.mp3");
        click(detail, R.id.previous);
        load(detail, "/colours.mp3");
        assertEquals("Colours", toast());
        assertEquals(View.GONE, spinner.getVisibility());

        // The toast count before these presses, so the test can show that each press toasts
        // exactly once.
        int toasts = ShadowToast.shownToastCount();
        click(detail, R.id.next); // back into Numbers: the spinner is set up for it again
        load(detail, "/numbers1.mp3");
        assertEquals("Numbers\nConversation 1", toast());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getAdapter().getCount());
        click(detail, R.id.next);
        load(detail, "/numbers2.mp3");
        // Lets any late work posted by either press run, so a stray second load would show in the
        // assertions below.
        idle(100);
        assertEquals(server.url() + "/Data/EnglishConversation/numbers2.mp3", audio(detail));
        assertEquals(toasts + 2, ShadowToast.shownToastCount()); // one a press
        assertEquals("Numbers\nConversation 2", toast());

        click(detail, R.id.previous);
        load(detail, "/numbers1.mp3");
        click(detail, R.id.previous);
        load(detail, "/colours.mp3");
        click(detail, R.id.previous);
        load(detail, "/greetings.mp3");
        // Back on Greetings, the saved position is "1" again.
        assertEquals("1", prefs().getString("1-1", null));
        nothingMoves(detail, R.id.previous);
    }

    @Test
    public void nextLeavesALessonWithMoreAudioThanTextFromItsLastConversation() throws Exception {
        LessonActivity lessons = openPack(1, 0);
        // Gives Colours (ID 2) two audio files while its text keeps one conversation, so the
        // spinner follows the text and lists only one entry.
        update("UPDATE tblDetail SET Audio = ? WHERE ID = ?", "colours.mp3;numbers2.mp3", 2);
        // The lesson list is already open, but the changed row is read when next moves to Colours.
        DetailActivity detail = open(lessons, 0);
        click(detail, R.id.next);
        load(detail, "/colours.mp3");
        assertEquals(1, ((Spinner) detail.findViewById(R.id.spinner)).getAdapter().getCount());

        // From that single listed conversation, next goes on to Numbers rather than to Colours'
        // second audio file.
        click(detail, R.id.next);
        load(detail, "/numbers1.mp3");
    }

    @Test
    public void theListButtonPicksALessonOfThePackInPlace() throws Exception {
        DetailActivity detail = open(1, 0, 0);
        // Opens a dialog that lists the pack's lessons under the pack name.
        click(detail, R.id.listButton);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("Basics", ((TextView) picker.findViewById(R.id.packName)).getText().toString());
        RecyclerView list = picker.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());

        View row = row(list, 1);
        // Touch events at the row's centre, the way a finger taps, rather than performClick on the
        // row.
        tap(list, (row.getLeft() + row.getRight()) / 2f, (row.getTop() + row.getBottom()) / 2f);
        load(detail, "/colours.mp3");

        assertFalse(picker.isShowing());
        // The lesson changes inside the same screen and no new activity is started.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals("Colours", toast());
        assertEquals("Colours", text(detail, R.id.listButton));
        assertEquals("2", prefs().getString("1-1", null));
    }

    @Test
    public void speedStepsByATenthWithinItsLimitsAndIsKeptForTheNextSession() throws Exception {
        DetailActivity detail = open(1, 0, 0);
        assertEquals("1.0x", text(detail, R.id.speed));
        // Each press moves the speed by 0.1, so 1.0 becomes 0.9.
        click(detail, R.id.slower);
        assertEquals("0.9x", text(detail, R.id.speed));

        // 0.9 plus fifteen steps of 0.1 would be 2.4, but the speed stops at 2.0.
        for (int i = 0; i < 15; i++) click(detail, R.id.faster);
        assertEquals("2.0x", text(detail, R.id.speed));
        assertEquals(2.0f, player(detail).getPlaybackParameters().speed, 0.01f);
        // Twenty-five steps down from 2.0 would go below zero, but the speed stops at 0.3.
        for (int i = 0; i < 25; i++) click(detail, R.id.slower);
        assertEquals("0.3x", text(detail, R.id.speed));
        // Saved under AudioSpeed, so a later screen starts at 0.3.
        assertEquals(0.3f, prefs().getFloat("AudioSpeed", 1), 0.01f);

        // A fresh activity from the same intent, as on the user's next visit to the lesson.
        DetailActivity again = reopen(detail);
        assertEquals("0.3x", text(again, R.id.speed));
        assertEquals(0.3f, player(again).getPlaybackParameters().speed, 0.01f);
    }

    @Test
    public void repeatSwitchesThePlayerBetweenRepeatOneAndOff() throws Exception {
        DetailActivity detail = open(1, 0, 0);
        View repeat = detail.findViewById(R.id.repeat);
        // Each press flips the button's selected state and sets the player's repeat mode to match.
        repeat.performClick();
        assertTrue(repeat.isSelected());
        assertEquals(Player.REPEAT_MODE_ONE, player(detail).getRepeatMode());
        repeat.performClick();
        assertFalse(repeat.isSelected());
        assertEquals(Player.REPEAT_MODE_OFF, player(detail).getRepeatMode());
    }

    @Test
    public void autoNextIsKeptAndDecidesWhatTheEndOfATrackDoes() throws Exception {
        DetailActivity detail = open(1, 0, 0);
        View autoNext = detail.findViewById(R.id.autoNext);
        // On by default, so the end of a track moves on to the next lesson.
        assertTrue(autoNext.isSelected());
        // Called directly, as the player would call it when Greetings finishes; Colours loads
        // next.
        detail.onPlaybackStateChanged(Player.STATE_ENDED);
        load(detail, "/colours.mp3");

        autoNext.performClick();
        assertFalse(autoNext.isSelected());
        assertFalse(prefs().getBoolean("AutoNext", true));
        // With the setting off, the end of a track empties the player and shows the play icon
        // instead.
        detail.onPlaybackStateChanged(Player.STATE_ENDED);
        settle();
        assertEquals(Player.STATE_IDLE, player(detail).getPlaybackState());
        assertEquals(0, player(detail).getMediaItemCount());
        assertEquals(R.drawable.ic_play_arrow_grey_36dp, icon(detail, R.id.play));
        // Play loads the current lesson's audio again and starts it.
        click(detail, R.id.play);
        load(detail, "/colours.mp3");
        assertTrue(player(detail).getPlayWhenReady());

        // Kept under AutoNext, so a new screen starts with it off.
        assertFalse(reopen(detail).findViewById(R.id.autoNext).isSelected());
    }

    @Test
    public void thePositionFollowsThePlayerAndLettingGoOfTheSeekBarSeeksIt() throws Exception {
        DetailActivity detail = open(1, 0, 0);
        SeekBar bar = detail.findViewById(R.id.seekBar);
        player(detail).seekTo(65_000); // stands for playback having reached 1:05
        // Gives the screen time to read the player's position and show it as minutes and seconds.
        idle(500);
        assertEquals("1:05", text(detail, R.id.position));

        // The placeholder has no known duration: any point of the bar is 0 ms.
        tap(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals(0, player(detail).getCurrentPosition());
        idle(500);
        assertEquals("0:00", text(detail, R.id.position));
    }

    @Test
    public void theHeartTogglesTheLessonInTheFavouritesAndItsIcon() throws Exception {
        DetailActivity detail = open(1, 0, 0);
        // The outlined heart means the lesson is not a favourite.
        assertEquals(R.drawable.ic_favorite_border_grey_24dp, icon(detail, R.id.favorite));

        click(detail, R.id.favorite);
        // Favourites are kept as a set of lesson IDs in string form.
        assertEquals(Collections.singleton("1"), prefs().getStringSet("Favorites", null));
        assertEquals(R.drawable.ic_favorite_grey_24dp, icon(detail, R.id.favorite));
        DetailActivity again = reopen(detail);
        assertEquals(R.drawable.ic_favorite_grey_24dp, icon(again, R.id.favorite));

        click(again, R.id.favorite);
        // Removing the last favourite leaves an empty set rather than removing the key.
        assertEquals(Collections.emptySet(), prefs().getStringSet("Favorites", null));
        assertEquals(R.drawable.ic_favorite_border_grey_24dp, icon(again, R.id.favorite));
    }

    @Test
    public void translatePairsLinesButNotHeadersAndPausesThenShowsTheOriginalAndPlayResumes() throws Exception {
        // LanguageCode names the language to translate into; group 2, pack 0, position 0 is the
        // Check-in lesson.
        prefs().edit().putString("LanguageCode", "vi").commit();
        DetailActivity detail = open(2, 0, 0);
        View translate = detail.findViewById(R.id.translate);

        // Translating also shows the conversation and pauses the player.
        translate.performClick();
        settle();
        assertTrue(page(detail).contains("value='Hide Conversation'"));
        // Dialogue lines get their translation through vi(), but the numbered headers do not; the
        // translated page separates lines with <BR> instead of <br>.
        assertTrue(page(detail).contains("'display:block'><br><b><u>Conversation:</u></b><br>I. EXAMPLES:<BR>" + vi("A: Your passport, please.")
                + "II. DIALOGUES:<BR>" + vi("A: Window or aisle?") + vi("B: Window, please.") + "<br></div>"));
        assertTrue(translate.isSelected());
        assertFalse(player(detail).getPlayWhenReady());
        assertEquals(R.drawable.ic_play_arrow_grey_36dp, icon(detail, R.id.play));

        // A second press puts back the original text, with the conversation hidden again.
        translate.performClick();
        settle();
        assertFalse(translate.isSelected());
        assertTrue(page(detail).contains("'display:none'><br><b><u>Conversation:</u></b><br>I. EXAMPLES:<br>A: Your passport, please.<br>II. DIALOGUES:<br>A: Window or aisle?<br>"));

        // Play picks up again after the translation paused it.
        click(detail, R.id.play);
        assertTrue(player(detail).getPlayWhenReady());
        assertEquals(R.drawable.ic_pause_grey_36dp, icon(detail, R.id.play));
    }

    @Test
    public void aFailedTranslationToastsAndKeepsTheOriginal() throws Exception {
        prefs().edit().putString("LanguageCode", "vi").commit();
        DetailActivity detail = open(1, 0, 0);
        String original = page(detail);
        // The server has nothing under this path, so the translation request fails.
        AppState.baseUrl = server.url() + "/missing";

        click(detail, R.id.translate);
        settle();
        assertEquals("Translation errors! Please check your connection and try again.", toast());
        assertFalse(detail.findViewById(R.id.translate).isSelected());
        // The page is left exactly as it was before the press.
        assertEquals(original, page(detail));
    }

    @Test
    public void everySecondPlaybackShowsAnAdPausingThePlayerTillItClosesUnlessAdsAreRemoved() throws Exception {
        DetailActivity detail = open(1, 0, 2); // playback 1
        assertTrue(player(detail).getPlayWhenReady());
        click(detail, R.id.next);
        load(detail, "/numbers2.mp3"); // playback 2
        // The second playback shows an ad, and the player waits while it is up.
        assertFalse(player(detail).getPlayWhenReady());
        // Running the looper for DISPLAY_MILLIS lets the ad close, and closing it resumes the
        // player.
        idle(Appodeal.DISPLAY_MILLIS);
        assertTrue(player(detail).getPlayWhenReady());

        // With ads removed, playback 4, which would otherwise show an ad, plays straight away.
        AppState.disableAds = true;
        click(detail, R.id.previous);
        load(detail, "/numbers1.mp3"); // playback 3
        click(detail, R.id.previous);
        load(detail, "/colours.mp3"); // playback 4
        assertTrue(player(detail).getPlayWhenReady());
    }

    private DetailActivity open(int group, int pack, int position) throws InterruptedException {
        return open(openPack(group, pack), position);
    }

    private DetailActivity open(LessonActivity lessons, int position) throws InterruptedException {
        // The row is tapped, the started activity is built from its intent, and then the test
        // waits for its loading dialog.
        row(lessons.findViewById(R.id.lesson_list), position).performClick();
        DetailActivity detail = next(lessons, DetailActivity.class);
        settle();
        return detail;
    }

    private DetailActivity reopen(DetailActivity detail) throws InterruptedException {
        // Same intent, so the lesson and its extras are the same as before.
        DetailActivity again = Robolectric.buildActivity(DetailActivity.class, detail.getIntent()).setup().get();
        settle();
        return again;
    }

    /** Waits for the last loading or translating dialog to close. */
    private static void settle() throws InterruptedException {
        // Assumes a dialog has been shown; with none, getLatestDialog gives null and the check
        // throws.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void load(DetailActivity detail, String audio) throws InterruptedException {
        // String.valueOf turns a missing media item into "null", so the wait keeps polling instead
        // of throwing.
        waitFor(() -> String.valueOf(audio(detail)).endsWith(audio) && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void nothingMoves(DetailActivity detail, int button) throws InterruptedException {
        String audio = audio(detail);
        int toasts = ShadowToast.shownToastCount();
        click(detail, button);
        // Real time first, so a load that a background thread might start has a chance to begin;
        // then the looper runs.
        Thread.sleep(100);
        idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(audio, audio(detail));
    }

    private static void idle(long millis) {
        // Moves Robolectric's clock forward by that much and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap; both events share the
        // gesture's start time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String vi(String line) {
        // One dialogue line as the translated page shows it: the line, then its "[vi]" translation
        // in grey italics, each followed by <BR>.
        return line + "<BR><font color='#696969'><i>([vi] " + line + ")</i></font><BR>";
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(DetailActivity detail, int id) {
        detail.findViewById(id).performClick();
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int icon(DetailActivity detail, int id) {
        // The resource the drawable was created from, so icons can be compared by resource id.
        return shadowOf(((ImageButton) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String page(DetailActivity detail) {
        // Tests compare the HTML handed to loadDataWithBaseURL, not what the WebView renders.
        return shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static String audio(DetailActivity detail) {
        MediaItem item = player(detail).getCurrentMediaItem();
        // Null when the player holds no item, such as after a track ends with auto-next off.
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    private static SimpleExoPlayer player(DetailActivity detail) {
        // The screen's player is read through its field named "player".
        return ReflectionHelpers.getField(detail, "player");
    }
}
