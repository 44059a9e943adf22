/*
 * Checks SettingActivity under Robolectric, reached as a user reaches it from MainActivity's
 * settings button, by reading and clicking the rows of its list by position. Billing state is fed
 * in through AppState's skuDetailsList and its onPurchasesUpdated listener, in place of what the
 * store would send. The row helpers at the end build each row afresh from the adapter, so every
 * read reflects the adapter's current data.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class SettingActivityTest extends AppTestCase {
    private SettingActivity openSettings() {
        MainActivity main = launch();
        main.findViewById(R.id.setting_button).performClick();
        return next(main, SettingActivity.class);
    }

    @Test
    public void theChosenOrientationIsKeptAndAppliedOnEveryScreen() {
        SettingActivity settings = openSettings();
        RadioGroup segments = row(settings, 0).findViewById(R.id.segments);
        assertEquals(R.id.segment_auto, segments.getCheckedRadioButtonId());

        // Checking a segment applies at once: the settings screen itself turns to sensor
        // landscape.
        segments.check(R.id.segment_landscape);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.getRequestedOrientation());
        // A lesson screen opened afterwards and a new settings screen both carry the choice, so it
        // is stored, not held only by the first screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, openPack(1, 0).getRequestedOrientation());
        RadioGroup again = row(openSettings(), 0).findViewById(R.id.segments);
        assertEquals(R.id.segment_landscape, again.getCheckedRadioButtonId());
    }

    @Test
    public void clearingTheDownloadedAudioEmptiesTheFolderAndUpdatesTheStorageRow() throws Exception {
        launch();
        // Files go in before settings opens; one sits in a subfolder, so nested files count too:
        // 1024 + 512 = 1536 bytes, shown as 1.5 KB.
        new File(AppState.audioPath + "Easy").mkdirs();
        Files.write(new File(AppState.audioPath + "Easy/breakfast.mp3").toPath(), new byte[1024]);
        Files.write(new File(AppState.audioPath + "greetings.mp3").toPath(), new byte[512]);
        SettingActivity settings = openSettings();
        assertEquals("Storage used: 1.5 KB", text(settings, 1));

        click(settings, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want delete all data?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK click run before the row is read again.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Storage used: 0 B", text(settings, 1));
        // The folder ends with no entries at all, so the Easy subfolder is removed as well as the
        // files.
        assertEquals(0, new File(AppState.audioPath).list().length);
    }

    @Test
    public void removeAdsShowsTheStorePriceThenTheLastKnownOneAndATickOnceBought() throws Exception {
        AppState.getInstance().skuDetailsList = Collections.singletonList(new SkuDetails(
                "{\"productId\":\"removeads\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
        assertEquals("Remove Ads: $1.99", text(openSettings(), 3));
        // With no store details, a new screen still shows $1.99, so the price from the first
        // screen was kept and reused.
        AppState.getInstance().skuDetailsList = null;
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals("Remove Ads: $1.99", text(settings.get(), 3));

        // The store hands the purchases listener a bought "removeads".
        AppState.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"removeads\",\"purchaseState\":1,\"purchaseToken\":\"t\"}", "s")));
        // purchaseState 1 is Billing's PURCHASED; pausing and resuming the open screen is enough
        // for it to show the tick, without rebuilding it.
        settings.pause().resume();

        assertTrue(AppState.disableAds);
        assertEquals("Remove Ads: ✔", text(settings.get(), 3));
    }

    @Test
    public void rateShareMoreAppsAndSupportStartTheirIntentsAndTheVersionShows() {
        SettingActivity settings = openSettings();
        assertEquals("Version: 1.6.2", text(settings, 10));
        assertFalse(((ListView) settings.findViewById(R.id.listItems)).getAdapter().isEnabled(2));

        click(settings, 5);
        // Each click must start exactly one activity, which getNextStartedActivity takes, in
        // order, from Robolectric's record of started intents.
        assertEquals("market://details?id=com.renvenia", shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, 6);
        // The intent the row built is carried as the EXTRA_INTENT of the one actually started.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("English Conversation", share.getStringExtra(Intent.EXTRA_SUBJECT));
        click(settings, 7);
        assertEquals("https://apps.example/get_moreapp.php?package=com.renvenia", shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, 9);
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
    }

    private static View row(SettingActivity settings, int position) {
        ListView list = settings.findViewById(R.id.listItems);
        // A null convertView makes the adapter inflate a fresh row, so reads show its current
        // data, as after the pause and resume above.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(SettingActivity settings, int position) {
        View row = row(settings, position);
        return ((TextView) row.findViewById(R.id.settingTitle)).getText() + ": "
                + ((TextView) row.findViewById(R.id.settingDescription)).getText();
    }

    private static void click(SettingActivity settings, int position) {
        ListView list = settings.findViewById(R.id.listItems);
        // Passes a fresh row as the clicked view and the position as both position and id,
        // reaching the list's item click listener as a tap would.
        list.performItemClick(row(settings, position), position, position);
    }
}
