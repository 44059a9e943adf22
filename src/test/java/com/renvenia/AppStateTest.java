/*
 * Unit checks for AppState's helpers, run under Robolectric so Html.fromHtml behaves as it does on
 * a device.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the lesson screen's seek bar, position, audio addresses and translation rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test
    public void progressIsAPercentOfAKnownDurationAndMapsBackToMillis() {
        // C.TIME_UNSET is negative, so an unknown duration reports 0 instead of dividing.
        assertEquals(0, AppState.getProgressPercentage(1000, C.TIME_UNSET));
        assertEquals(50, AppState.getProgressPercentage(2500, 5000));
        // 104 percent clamps to 100.
        assertEquals(100, AppState.getProgressPercentage(5200, 5000));
        assertEquals(2500, AppState.progressToMillis(50, 5000));
        // This would overflow in int arithmetic and passes only because the product is taken in
        // long.
        assertEquals(Integer.MAX_VALUE, AppState.progressToMillis(100, Integer.MAX_VALUE));
        assertEquals("0:00", AppState.formatTime(C.TIME_UNSET));
        // 65999 ms truncates to 65 s.
        assertEquals("1:05", AppState.formatTime(65999));
    }

    @Test
    public void pathsJoinWithOneSlash() {
        assertEquals("http://h/Data/EnglishConversation/Easy/a.mp3",
                AppState.buildPath("http://h/Data/EnglishConversation/", "/Easy/a.mp3"));
        assertEquals("h/a.mp3", AppState.buildPath("h", "a.mp3"));
        // A full address ignores the base.
        assertEquals("http://h/b.mp3", AppState.buildPath("http://g/", "http://h/b.mp3"));
    }

    @Test
    public void plainTextDropsTagsAndEntitiesLineForLine() {
        // &#39; and &quot; decode, <br> adds no line of its own, and the blank middle line stays.
        assertEquals("A: It's \"red\"\n\nB: Yes.", AppState.toPlainText("<b>A:</b> It&#39;s &quot;red&quot;<br>\n\n<i>B:</i> Yes."));
    }
}
