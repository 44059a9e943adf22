/*
 * Holds the process-wide state and helpers behind every screen, reached through static fields and
 * one lazily created instance. Screens set database and audioPath, every server call reads
 * baseUrl, and running DownloadTask objects are tracked in downloadTasks. The instance owns the
 * billing client. Once setup connects, both store queries and live purchase events pass through
 * onPurchasesUpdated, the only place disableAds turns true, and the ad calls read that flag before
 * loading or showing anything. downloadData and translate block on the network, so they belong off
 * the UI thread.
 */
package com.renvenia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * State shared by all screens: the open database, where audio is kept, the content server, running
 * downloads, ads and the "removeads" purchase, plus the helpers the screens share.
 */
public class AppState implements PurchasesUpdatedListener {
    /**
     * Lets a screen react to an interstitial; neither method is called when showInterstitial
     * returns early with no ad.
     */
    public interface AdCallback {
        void onClose();

        void onDisplay();
    }

    /**
     * Preferences file for the orientation and the ValidData flag; ItemListAdapter reads its
     * per-lesson opened flags from the same name written as a literal.
     */
    private static final String PREFS = "MyLessonsFile";
    private static final String REMOVE_ADS = "removeads";
    /**
     * Parallel lists: the name at each index belongs to the code at that index, for example index
     * 1 pairs "vi" with Vietnamese, so the two must be edited together.
     */
    private static final List<String> LANGUAGE_CODES = Arrays.asList("en", "vi", "fr", "es", "de", "ja", "ko", "zh");
    private static final List<String> LANGUAGE_NAMES = Arrays.asList("English", "Vietnamese", "French", "Spanish", "German", "Japanese", "Korean", "Chinese");
    private static AppState instance;

    public static net.sqlcipher.database.SQLiteDatabase database;
    public static String audioPath;
    public static boolean disableAds = false;
    /**
     * The content server. downloadData runs before MainActivity sets it.
     */
    public static String baseUrl = "https://server.example";
    /**
     * Tasks add themselves in onPreExecute and remove themselves in onPostExecute, so the list
     * holds every task from execute until it finishes, queued ones included.
     */
    public static List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Null until the billing library answers.
     */
    public List<SkuDetails> skuDetailsList;
    /**
     * Null until setup runs; onActivityResumed, purchaseRemoveAds and the acknowledge step check
     * it before use.
     */
    private BillingClient billingClient;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Falls back to the sensor-driven orientation when nothing has been stored yet.
     */
    public static int getScreenOrientation(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("ScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setScreenOrientation(Context context, int orientation) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("ScreenOrientation", orientation).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Joins the two with one "/" between, so "a/" and "/b.mp3" give "a/b.mp3". A whole address
     * ("http://h/b.mp3") comes back as it is.
     */
    public static String buildPath(String base, String fileName) {
        if (fileName.contains("://")) {
            return fileName;
        }
        // The anchored patterns collapse a run of slashes at the join, and a missing slash is
        // added, so "h" and "a.mp3" give "h/a.mp3"; slashes inside either part are kept.
        return base.replaceAll("/+$", "") + "/" + fileName.replaceAll("^/+", "");
    }

    /**
     * 0 to 100, and 0 while the duration is unknown.
     */
    public static int getProgressPercentage(long positionMs, long durationMs) {
        if (durationMs <= 0) {
            return 0;
        }
        // Multiplies in long before dividing and then clamps, so 5200 of 5000 ms gives 104 and
        // then 100, and a negative position gives 0.
        return (int) Math.max(0, Math.min(100, positionMs * 100 / durationMs));
    }

    public static int progressToMillis(int percent, int durationMs) {
        // Widens to long before multiplying, so 100 times Integer.MAX_VALUE does not overflow; for
        // percents 0 to 100 the result fits back in int, e.g. 50 of 5000 gives 2500.
        return (int) ((long) percent * durationMs / 100);
    }

    /**
     * Minutes and seconds, for example 65000 gives "1:05".
     */
    public static String formatTime(long ms) {
        // Negative input counts as 0 and milliseconds are truncated, so 65999 gives 65 seconds,
        // "1:05"; Locale.ENGLISH keeps the digits ASCII.
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Strips the HTML tags and entities of each line, keeping one output line per input line.
     */
    public static String toPlainText(String content) {
        // The limit -1 keeps trailing empty strings, so "a\n" yields two lines and the output
        // keeps the input's line count.
        String[] lines = content.split("\n", -1);
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                plain.append("\n");
            }
            // Tags are removed before Html.fromHtml so markup such as <br> cannot add line breaks
            // of its own; fromHtml is left only to decode entities such as &quot;.
            plain.append(Html.fromHtml(lines[i].replaceAll("<[^>]*>", "")).toString());
        }
        return plain.toString();
    }

    /**
     * The languages the translation takes, English first: their codes, or their names, in the same
     * order.
     */
    public List<String> getLanguages(boolean codes) {
        // A fresh copy on every call, so a caller may change it without touching the constants.
        return new ArrayList<String>(codes ? LANGUAGE_CODES : LANGUAGE_NAMES);
    }

    /**
     * Downloads the lesson database to the path DatabaseFactory opens, then sets ValidData. False on
     * any failure, leaving no partial file. One download at a time, as a recreated screen may start
     * another.
     */
    public synchronized boolean downloadData(Activity activity) {
        File target = activity.getDatabasePath("Data.db");
        File partial = new File(target.getPath() + ".part");
        try {
            // The databases folder may not exist yet on a fresh install, and FileOutputStream
            // fails without it.
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/Data/Data.db").openConnection();
            // An HTTP error status makes getInputStream throw, which ends in the catch and returns
            // false.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                copy(in, out);
            } finally {
                connection.disconnect();
            }
            // Copying into the .part file and renaming only after a full copy means the real path
            // never holds a truncated database.
            if (!partial.renameTo(target)) {
                throw new java.io.IOException("Can't move " + partial + " to " + target);
            }
            // Written only after the rename succeeds, so ValidData is never set by a partial
            // download.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("ValidData", true).apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever part was written; a database from an earlier download stays as it
            // was.
            partial.delete();
            return false;
        }
    }

    /**
     * Has the content server translate the text; the answer has one line per line of the text, or
     * is "" on any failure.
     */
    public String translate(Activity activity, String text, String languageCode) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/translate").openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Form-encoded POST with the fields lang and text, both URL-encoded as UTF-8 so
                // line breaks and non-ASCII text survive.
                String body = "lang=" + URLEncoder.encode(languageCode, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    copy(in, answer);
                }
                // The whole answer is buffered before decoding, so a multi-byte character split
                // across two reads still decodes correctly.
                return answer.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream; it neither flushes nor closes, leaving that to
     * the callers' try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public void initAds(Activity activity) {
        // Initializes the ad SDK for interstitials only, the one type initialize and
        // showInterstitial use.
        Appodeal.initialize(activity, Appodeal.INTERSTITIAL);
    }

    /**
     * Loads an interstitial for this activity, unless ads are removed.
     */
    public void initialize(Activity activity) {
        if (!disableAds) {
            Appodeal.cache(activity, Appodeal.INTERSTITIAL);
        }
    }

    public void showInterstitial(final Activity activity, final AdCallback callback) {
        // Returns without calling either callback when ads are removed or nothing is loaded yet,
        // so callers cannot rely on onClose to continue their flow.
        if (disableAds || !Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            return;
        }
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialShown() {
                callback.onDisplay();
            }

            @Override
            public void onInterstitialClosed() {
                callback.onClose();
                // Starts loading the next interstitial as soon as one closes, so one can be ready
                // for the next call.
                initialize(activity);
            }
        });
        Appodeal.show(activity, Appodeal.INTERSTITIAL);
    }

    /**
     * Connects to the store; once connected, reads the "removeads" details and the owned purchases.
     */
    public void setup(Activity activity) {
        // Built on the application context so the client does not hold the activity; purchase
        // results come back to this instance through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // After a failed connection nothing is queried, skuDetailsList stays null and
                // purchaseRemoveAds does nothing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(REMOVE_ADS))
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, (result, details) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        skuDetailsList = details;
                    }
                });
                // Reads the purchases already owned, so an earlier removeads purchase disables ads
                // again on each launch; disableAds itself is never stored.
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * A purchase completed while away is picked up when a screen comes back.
     */
    public void onActivityResumed(Activity activity) {
        // Skips when setup has not run or the client is not connected.
        if (billingClient != null && billingClient.isReady()) {
            queryPurchases();
        }
    }

    private void queryPurchases() {
        // Sends owned purchases through onPurchasesUpdated, so past and new purchases take the
        // same path.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
    }

    public void purchaseRemoveAds(Activity activity) {
        // Does nothing until setup has run and the details query has answered OK.
        if (billingClient == null || skuDetailsList == null) {
            return;
        }
        for (SkuDetails details : skuDetailsList) {
            if (REMOVE_ADS.equals(details.getSku())) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase comes back with a non-OK code and changes nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases don't count; only the PURCHASED state removes ads.
            if (purchase.getSkus().contains(REMOVE_ADS) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                disableAds = true;
                // The acknowledge result is ignored; a purchase still unacknowledged is tried
                // again on the next query, since it reaches this point again.
                if (!purchase.isAcknowledged() && billingClient != null) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                }
            }
        }
    }
}
