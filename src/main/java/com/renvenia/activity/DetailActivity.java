/*
 * Plays a lesson's conversation audio with ExoPlayer and shows its text in a WebView, with
 * controls for play and pause, speed, repeat, auto-advance, favorites, translation and picking
 * another lesson of the pack. The first lesson arrives in the Intent; later ones are read by ID
 * from tblDetail in loadConversation, which may run on a worker thread and posts its view and
 * player work through runOnUiThread. A lesson can hold several conversations, split from one
 * content string and one audio field, and the spinner then chooses among them. Next and previous
 * step through those spinner entries before moving to the neighbouring ID in idList. Progress is
 * polled every 500 ms by a Runnable on a Handler, and a finished track either advances or resets
 * the player, depending on the auto-next flag.
 */
package com.renvenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.R;
import com.renvenia.RecyclerItemClickListener;
import com.renvenia.DividerDecoration;
import com.renvenia.SpacingItemDecoration;
import com.renvenia.PressFeedbackTouchListener;
import com.renvenia.AppState;
import com.renvenia.DownloadItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import data.ItemListAdapter;
import data.DatabaseFactory;

public class DetailActivity extends AppCompatActivity implements Player.Listener {
    private Context context;
    private ImageButton backButton;
    private ImageButton playButton;
    private ImageButton autoNextButton;
    private ImageButton favoriteButton;
    private ImageButton slowerButton;
    private ImageButton fasterButton;
    private ImageButton translateButton;
    private ImageButton repeatButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private Button listButton;
    private TextView positionText;
    private TextView speedText;
    /**
     * keyStore has the form "PackGroupID-PackID" once loadConversation has built it, and it is
     * used as a preference key; htmlContent keeps the last page built by showHtmlContent so that
     * reloadWebView can load it on the UI thread.
     */
    private String htmlContent, currentId, title, keyStore, packName;
    private SimpleExoPlayer player;
    /**
     * repeatOn is applied to the player at each startPlayback; autoNextOn is read from and saved
     * to preferences, and it decides what happens when a track ends.
     */
    private boolean repeatOn = false, autoNextOn = false;
    /**
     * Ordered lesson IDs of the pack; the position of currentId in this list decides which lesson
     * next and previous load.
     */
    private ArrayList<String> idList;
    private Spinner conversationSpinner;
    /**
     * audioPaths and contents run in parallel by conversation index, and the spinner offers as
     * many entries as the shorter array has.
     */
    private String[] audioPaths;
    private String[] contents;
    /**
     * The conversation now loaded; onItemSelected compares its URL with currentAudio to avoid
     * reloading the entry already playing.
     */
    private String currentAudio, currentContent;
    private SeekBar seekBar;
    private WebView webView;
    private Handler handler = new Handler();
    /**
     * Shared by lesson loads and translation; each new show replaces the reference, so a dismiss
     * only reaches the latest dialog.
     */
    private Dialog progressDialog;
    /**
     * autoPlay, windowIndex and position are written to and read from the saved instance state
     * bundle.
     */
    private boolean autoPlay = false;
    private int windowIndex = 0;
    private long position = 0;
    /**
     * Counts startPlayback calls; every even count asks AppState for an interstitial.
     */
    private int playCount = 0;
    /**
     * Playback rate, loaded from the AudioSpeed preference and changed in steps of 0.1.
     */
    private float speed = 1;
    private Activity activity = this;
    /**
     * Static, so it is shared by every instance of this activity; it is true between onPause and
     * onResume, and while it is true no interstitial is requested.
     */
    private static boolean paused = false;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Leaving the screen does not stop the player, so it is paused here; onDestroy later
        // releases it.
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        // Setting the player to null in releasePlayer makes the later progress poll and ad
        // callbacks skip their work.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if(paused) {
            paused = false;
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_detail);

        // The database and AppState's static fields must be in place before any lesson is queried.
        this.initDatabase(savedInstanceState);
        setRequestedOrientation(AppState.getScreenOrientation(this));

        AppState.getInstance().initialize(this);
        this.initViews();

        if (savedInstanceState != null) {
            // Values saved by onSaveInstanceState are restored on recreation; a fresh start sets
            // the defaults instead.
            this.autoPlay = savedInstanceState.getBoolean("auto_play");
            this.windowIndex = savedInstanceState.getInt("window");
            this.position = savedInstanceState.getLong("position");
        } else {
            this.resetPlaybackFlags();
        }

        Intent intent = this.getIntent();
        this.title = intent.getStringExtra("Title");
        // Conversations are separated by a line holding only ";", and audio files by ";"; for
        // example "A\n;\nB" and "a.mp3;b.mp3" give two conversations. A missing Content or
        // AudioSrc extra yields null, and split then throws a NullPointerException.
        this.contents = intent.getStringExtra("Content").split("\n;\n");
        this.audioPaths = intent.getStringExtra("AudioSrc").split(";");
        this.currentId = intent.getStringExtra("ID");
        this.packName = intent.getStringExtra("PackName");
        this.keyStore = intent.getStringExtra("KeyStore");
        this.idList = intent.getStringArrayListExtra("ArrayID");

        // Dismissed at the end of loadConversation through dismissLoadingDialog.
        progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");

        // With a single conversation, the spinner stays hidden and the lesson is loaded on a
        // worker thread from the Intent data, without a database read.
        if (audioPaths.length == 1) {
            String audioFileName = audioPaths[0];
            // The audio URL is built from the base URL, the EnglishConversation folder and the
            // file name taken from the Intent.
            this.currentAudio = AppState.buildPath(AppState.baseUrl + "/Data/EnglishConversation/", audioFileName);
            this.currentContent = contents[0];
            new Thread(this::refreshCurrentText).start();
        }
        // With several conversations, the spinner's entry 0 fires onItemSelected, which loads the
        // first conversation on the UI thread without reloading from the database.
        this.resetSpinnerSelection();
    }

    private void initViews() {
        this.context = this;
        this.backButton = findViewById(R.id.back);
        this.playButton = findViewById(R.id.play);
        this.slowerButton = findViewById(R.id.slower);
        this.fasterButton = findViewById(R.id.faster);
        this.translateButton = findViewById(R.id.translate);
        this.favoriteButton = findViewById(R.id.favorite);
        this.autoNextButton = findViewById(R.id.autoNext);
        this.repeatButton = findViewById(R.id.repeat);
        this.nextButton = findViewById(R.id.next);
        this.prevButton = findViewById(R.id.previous);
        this.listButton = findViewById(R.id.listButton);
        this.positionText = findViewById(R.id.position);
        this.speedText = findViewById(R.id.speed);
        this.webView = findViewById(R.id.webView);
        this.seekBar = findViewById(R.id.seekBar);
        this.conversationSpinner = findViewById(R.id.spinner);
        this.backButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.playButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.slowerButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.fasterButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.translateButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.repeatButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.nextButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.prevButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.listButton.setOnTouchListener(new PressFeedbackTouchListener());
        this.listButton.setOnClickListener(view -> this.onListClicked(view));
        // One preferences file holds the language, auto-next, speed, favorites and the per-lesson
        // flags.
        final SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);

        String languageCode = prefs.getString("LanguageCode", "en");
        // The translation target is LanguageCode; with the default "en", the translate button is
        // disabled and dimmed.
        if ("en".equals(languageCode)) {
            this.translateButton.setEnabled(false);
            this.translateButton.setAlpha(0.5f);
        }

        // Auto-next defaults to on when it has never been saved.
        this.autoNextOn = prefs.getBoolean("AutoNext", true);
        if (this.autoNextOn)
            this.autoNextButton.setSelected(true);
        else
            this.autoNextButton.setSelected(false);

        this.speed = prefs.getFloat("AudioSpeed", 1);
        // Locale.ENGLISH keeps a dot as the decimal mark on every device; a speed of 1 shows as
        // "1.0x".
        String formattedSpeed = String.format(Locale.ENGLISH, "%.1f", this.speed) + "x";
        this.speedText.setText(formattedSpeed);

        this.backButton.setOnClickListener(view -> this.onBackClicked(view));
        this.playButton.setOnClickListener(this::togglePlayback);
        this.slowerButton.setOnClickListener(view -> this.decreaseSpeed(prefs, view));
        this.fasterButton.setOnClickListener(view -> this.increaseSpeed(prefs, view));
        this.prevButton.setOnClickListener(this::onPreviousClicked);
        this.nextButton.setOnClickListener(this::onNextClicked);
        this.repeatButton.setOnClickListener(view -> this.toggleRepeat(view));
        this.autoNextButton.setOnClickListener(view -> this.toggleAutoNext(prefs, view));
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops while the thumb is dragged, so the poll does not move it away from
                // the user's finger.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The updater is removed again before startProgressUpdates, so that posting it
                // leaves a single pending chain.
                handler.removeCallbacks(progressUpdater);
                if (DetailActivity.this.player == null) {
                    return;
                }
                int totalDuration = (int) DetailActivity.this.player.getDuration();
                // The bar runs from 0 to 100, as set in startPlayback, and
                // AppState.progressToMillis turns that percentage of the total duration into a
                // seek target in milliseconds.
                int progress = AppState.progressToMillis(seekBar.getProgress(), totalDuration);
                player.seekTo(progress);
                DetailActivity.this.startProgressUpdates();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }
        });
        this.translateButton.setOnClickListener(view -> this.onTranslateClicked(view));
    }

    private void togglePlayback(View view) {
        if (this.player != null) {
            // isPlaying is false while the player is paused or buffering, so either of those
            // states leads to a resume below.
            if (this.player.isPlaying()) {// Check if player is currently playing
                this.player.setPlayWhenReady(false);// Pause playback
                this.playButton.setImageResource(R.drawable.ic_play_arrow_grey_36dp);
            } else if (this.player.getMediaItemCount() == 0) {
                // A track that ended with auto-next off left the player reset, so the
                // conversation is loaded and played again.
                new Thread(this::refreshCurrentText).start();
            } else {
                this.player.setPlayWhenReady(true);// Start playback
                this.playButton.setImageResource(R.drawable.ic_pause_grey_36dp);
            }
        }
    }

    private void savePlaybackState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            // The content position is clamped at 0 so that the saved value is never negative.
            position = Math.max(0, player.getContentPosition());
        }
    }

    private void decreaseSpeed(SharedPreferences prefs, View view) {
        // The speed drops by 0.1 only while it is above 0.3, and only once a player exists. The
        // float steps are inexact, so the value saved to AudioSpeed carries that drift, while the
        // one-decimal display hides it.
        if (this.player != null && this.speed > 0.3f) {
            this.speed -= 0.1f;
            this.player.setPlaybackParameters(new PlaybackParameters(this.speed));
            String formattedSpeed = String.format(Locale.ENGLISH, "%.1f", this.speed) + "x";
            this.speedText.setText(formattedSpeed);
            prefs.edit().putFloat("AudioSpeed", this.speed).apply();
        }
    }

    private void increaseSpeed(SharedPreferences prefs, View view) {
        // The speed rises by 0.1 only while it is below 2.0, and the new value is applied, shown
        // and saved in that order.
        if (this.player != null && this.speed < 2.0f) {
            this.speed += 0.1f;
            this.player.setPlaybackParameters(new PlaybackParameters(this.speed));
            String formattedSpeed = String.format(Locale.ENGLISH, "%.1f", this.speed) + "x";
            this.speedText.setText(formattedSpeed);
            prefs.edit().putFloat("AudioSpeed", this.speed).apply();
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onPreviousClicked(View view) {
        this.playPrevious();
    }

    private void onNextClicked(View view) {
        this.playNext();
    }

    private void toggleRepeat(View view) {
        // When no player exists yet, the flag alone changes, and startPlayback applies it to the
        // next track.
        this.repeatOn = !this.repeatOn;
        // Toggle repeat mode
        if (this.repeatOn) {
            this.repeatButton.setSelected(true);
            if (this.player != null) {
                this.player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
        } else {
            this.repeatButton.setSelected(false);
            if (this.player != null) {
                this.player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        }
    }

    private void toggleAutoNext(SharedPreferences prefs, View view) {
        this.autoNextOn = !this.autoNextOn;
        if (this.autoNextOn)
            this.autoNextButton.setSelected(true);
        else
            this.autoNextButton.setSelected(false);
        // The saved value is the button's selected state, which always matches autoNextOn after
        // the branch above.
        prefs.edit().putBoolean("AutoNext", this.autoNextButton.isSelected()).apply();
    }

    public void playNext() {
        // With several conversations, moving to the next spinner entry comes first; its
        // onItemSelected loads that conversation and the method returns.
        if (this.audioPaths.length > 1) {
            int currentIndex = conversationSpinner.getSelectedItemPosition();
            if (currentIndex < conversationSpinner.getCount() - 1) {
                conversationSpinner.setSelection(currentIndex + 1);
                return;
            }
        }

        // When currentId is missing from idList, indexOf gives -1, so a non-empty list moves to
        // its first ID; at the last ID nothing happens.
        if (this.idList.indexOf(this.currentId) < this.idList.size() - 1) {
            if (this.player != null) {
                // The current audio is stopped before the load, so the old track does not keep
                // playing while the next lesson loads on the worker thread.
                this.player.stop();
            }

            this.currentId = this.idList.get(this.idList.indexOf(this.currentId) + 1);

            progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");
            new Thread(() -> loadNextConversation()).start();
        }
    }

    private void onConversationPicked(ArrayList<DownloadItem> itemList, AlertDialog dialog, View view, int position) {
        try {
            // Stop the current audio and load the selected conversation
            if (this.player != null) {
                this.player.stop();
            }

            // The picked row's ID becomes currentId, and loadConversation(true) then reads that
            // lesson from the database.
            this.currentId = itemList.get(position).getId();
            progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");
            new Thread(this::loadPickedConversation).start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The picker closes even when the load could not be started.
        dialog.dismiss();
    }

    private void reloadWebView() {
        webView.loadUrl("about:blank");
        // The page is loaded from the string built by showHtmlContent, with empty base and history
        // URLs.
        webView.loadDataWithBaseURL("", this.htmlContent, "text/html", "UTF-8", "");
    }

    public void initDatabase(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // AppState's static audio path and ad flag are written back from the bundle saved in
            // onSaveInstanceState, so a recreated process regains them.
            AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppState.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppState.database == null) {
            // SQLCipher's native libraries have to be loaded before its database can be opened;
            // the connection is opened only once and kept in AppState.
            SQLiteDatabase.loadLibs(this);
            AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();
        }
    }

    private void loadNextConversation() {
        this.loadConversation(true);
    }

    public void playPrevious() {
        // With several conversations, the previous spinner entry is chosen when one exists; only
        // from entry 0 does the method move to the previous lesson ID.
        if (this.audioPaths.length > 1) {
            int currentIndex = conversationSpinner.getSelectedItemPosition();
            if (currentIndex > 0) {
                conversationSpinner.setSelection(currentIndex - 1);
                return;
            }
        }

        // At the first ID, or when currentId is missing (indexOf gives -1), nothing happens.
        if (this.idList.indexOf(this.currentId) > 0) {
            if (this.player != null) {
                this.player.stop();
            }

            this.currentId = this.idList.get(this.idList.indexOf(this.currentId) - 1);

            progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");
            new Thread(this::loadPreviousConversation).start();
        }
    }

    private void loadPreviousConversation() {
        this.loadConversation(true);
    }

    private void loadPickedConversation() {
        this.loadConversation(true);
    }

    private void refreshCurrentText() {
        this.loadConversation(false);
    }

    public void loadConversation(boolean reload) {
        // Records currentId under the pack key and sets a flag under the pack key plus ID; for
        // keyStore "3-12" and ID "45", the keys are "3-12" set to "45" and "3-12-45" set to true.
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.keyStore, this.currentId);
        editor.putBoolean(this.keyStore + "-" + this.currentId, true);
        editor.apply();

        // reload is true when currentId changed and the lesson must be read from tblDetail; it is
        // false when currentAudio and currentContent are already set.
        if (reload) {
            if (AppState.database == null) {
                SQLiteDatabase.loadLibs(this);
                AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();
            }

            String queryData = "SELECT * FROM tblDetail WHERE ID = ?;";
            // The ID is bound as a parameter. The lesson must exist, because with no row the
            // column reads that follow throw.
            Cursor cursor = AppState.database.rawQuery(queryData, new String[]{this.currentId});
            cursor.moveToFirst();

            this.title = cursor.getString(cursor.getColumnIndex("Title"));
            this.contents = cursor.getString(cursor.getColumnIndex("Content")).split("\n;\n");
            this.audioPaths = cursor.getString(cursor.getColumnIndex("Audio")).split(";");
            this.keyStore = cursor.getString(cursor.getColumnIndex("PackGroupID")) + "-" + cursor.getString(cursor.getColumnIndex("PackID"));
            int packGroupId = cursor.getInt(cursor.getColumnIndex("PackGroupID"));
            cursor.close();

            // Only the file name after the last "/" is kept, and groups above 2 take the Easy
            // subfolder; "x/a1.mp3" in group 3 becomes base +
            // "/Data/EnglishConversation/Easy/a1.mp3".
            for (int i = 0; i < this.audioPaths.length; i++) {
                String audioFileName = this.audioPaths[i].substring(this.audioPaths[i].lastIndexOf("/") + 1);
                if (packGroupId > 2) {
                    this.audioPaths[i] = AppState.buildPath(AppState.baseUrl + "/Data/EnglishConversation/Easy/", audioFileName);
                } else {
                    this.audioPaths[i] = AppState.buildPath(AppState.baseUrl + "/Data/EnglishConversation/", audioFileName);
                }
            }

            this.currentAudio = this.audioPaths[0];
            this.currentContent = this.contents[0];

            // The spinner is set up for this lesson on entry 0, to match currentAudio and
            // currentContent, which were just taken from index 0.
            runOnUiThread(this::resetSpinnerSelection);
        }

        if (this.audioPaths.length > 1) {
            // A reload starts at entry 0, which the spinner may not show yet.
            showInfoToast(this.title + "\nConversation " + (reload ? 1 : conversationSpinner.getSelectedItemPosition() + 1));
        } else {
            showInfoToast(this.title);
        }

        runOnUiThread(this::updateButtonState);
        // The regex strips everything up to the folder name, so
        // ".../Data/EnglishConversation/Easy/a1.mp3" becomes "Easy/a1.mp3", which is then appended
        // to the local audio directory.
        String audioName = this.currentAudio.replaceAll(".*/Data/EnglishConversation/", "");
        String audioFilePath = AppState.audioPath + audioName;
        File localAudioFile = new File(audioFilePath);

        // A downloaded copy is played first, then the stream when a network is present; with
        // neither, only the error toast appears and the text still loads below.
        if (localAudioFile.exists()) {
            scheduleStartPlayback(audioFilePath, true);
        } else if (AppState.isNetworkAvailable(this.context)) {
            scheduleStartPlayback(this.currentAudio, false);
        } else {
            showErrorToast("No internet connectivity detected. Please reconnect and try again.");
        }

        runOnUiThread(this::configureWebView);

        // Each non-overlapping pair of newlines becomes one, so "a\n\n\nb" turns into "a\n\nb",
        // and doubled quotes become single ones.
        this.currentContent = this.currentContent.trim();
        this.currentContent = this.currentContent.replaceAll("\n\n", "\n");
        this.currentContent = this.currentContent.replaceAll("\"\"", "\"");

        // The new text starts hidden behind a "Show Conversation" button.
        this.showHtmlContent(this.currentContent, false);
        runOnUiThread(this::dismissLoadingDialog);
    }

    /**
     * The spinner is set up for the loaded lesson: hidden for one conversation, else shown on
     * entry 0 with one entry per conversation.
     */
    private void resetSpinnerSelection() {
        // The spinner gets a new adapter and listener on every call, so its entries always match
        // the lesson now loaded.
        if (audioPaths.length > 1) {
            conversationSpinner.setVisibility(View.VISIBLE);
            // With 3 audio files and 2 contents, for example, the spinner offers 2 entries.
            int maxItems = (audioPaths.length > contents.length) ? contents.length : audioPaths.length;
            String[] items = new String[maxItems];
            for (int i = 0; i < items.length; i++) {
                items[i] = "Conversation " + (i + 1);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            conversationSpinner.setAdapter(adapter);
            conversationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The entry's URL is built from the EnglishConversation folder and
                    // audioPaths[position], then compared with currentAudio.
                    String audioFileName = DetailActivity.this.audioPaths[position];
                    String audio = AppState.buildPath(AppState.baseUrl + "/Data/EnglishConversation/", audioFileName);
                    // After loadConversation(true), the new entries report entry 0, which is
                    // already loaded.
                    if (audio.equals(DetailActivity.this.currentAudio)) {
                        return;
                    }
                    // Content and audio are set before loadConversation(false), which plays and
                    // shows whatever these fields hold.
                    DetailActivity.this.currentContent = DetailActivity.this.contents[position];
                    DetailActivity.this.currentAudio = audio;
                    DetailActivity.this.loadConversation(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Selecting entry 0 makes the spinner report it through onItemSelected.
            conversationSpinner.setSelection(0);
        } else {
            conversationSpinner.setVisibility(View.GONE);
        }
    }

    private void updateButtonState() {
        // New text is not translated yet, so the translate toggle is cleared.
        this.translateButton.setSelected(false);
        this.listButton.setText(this.title);
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        // The favorite icon follows whether currentId is in the Favorites set.
        Set<String> favorites = prefs.getStringSet("Favorites", new HashSet<String>());

        if (favorites.contains(this.currentId)) {
            this.favoriteButton.setImageResource(R.drawable.ic_favorite_grey_24dp);
        } else {
            this.favoriteButton.setImageResource(R.drawable.ic_favorite_border_grey_24dp);
        }
    }

    private void configureWebView() {
        // JavaScript must be on for the page's showArticle button to hide and show the
        // conversation.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setTextZoom(110);
    }

    private void dismissLoadingDialog() {
        // Nothing is done when no dialog was shown or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorToast(String message) {
        // Posting to the UI thread lets worker threads such as loadConversation show toasts.
        this.runOnUiThread(() -> showLongToast(message));
    }

    private void showInfoToast(String message) {
        this.runOnUiThread(() -> showShortToast(message));
    }

    private void showLongToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    private void showShortToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
    }

    // Utility function to reset playback flags
    private void resetPlaybackFlags() {
        // autoPlay is set to true, and the window and position are cleared with ExoPlayer's unset
        // markers.
        autoPlay = true;
        windowIndex = C.INDEX_UNSET;
        position = C.TIME_UNSET;
    }

    public void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void scheduleStartPlayback(String audioPath, boolean isLocal) {
        // ExoPlayer and the views are used on the UI thread, where startPlayback also builds the
        // player.
        this.runOnUiThread(() -> this.startPlayback(isLocal, audioPath));
    }

    private void showConversationList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.pick_list, null);
        builder.setView(view);

        TextView textView = view.findViewById(R.id.packName);
        RecyclerView list = view.findViewById(R.id.list);
        textView.setText(this.packName);

        // One bound parameter per ID in the pack
        String[] placeholders = new String[this.idList.size()];
        // One placeholder is made per ID, for example "IN (?, ?, ?)" for three IDs, and the IDs
        // are bound as arguments.
        Arrays.fill(placeholders, "?");
        String queryData = "SELECT * FROM tblDetail WHERE ID IN (" + TextUtils.join(", ", placeholders) + ");";
        Cursor cursor = AppState.database.rawQuery(queryData, this.idList.toArray(new String[0]));
        cursor.moveToFirst();

        ArrayList<DownloadItem> itemList = new ArrayList<>();
        // A do/while reads the first row without checking moveToFirst, so the query must return at
        // least one row.
        do {
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String title = cursor.getString(cursor.getColumnIndex("Title"));
            String summary = cursor.getString(cursor.getColumnIndex("Content"));
            // HTML is stripped and blank lines collapsed for the preview, and the text is cut to
            // 250 characters plus "...".
            summary = Html.fromHtml(summary).toString();
            summary = summary.replaceAll("\n\n", "\n").trim();
            if (summary.length() > 250)
                summary = summary.substring(0, 250) + "...";

            String content = cursor.getString(cursor.getColumnIndex("Content"));
            String audioPathsRaw = cursor.getString(cursor.getColumnIndex("Audio"));
            // The audio field is rebuilt as file names joined by ";", with an "Easy/" prefix when
            // the group part of keyStore is above 2.
            String[] audioPathsSplit = audioPathsRaw.split(";");
            String audioPaths = "";
            for (int i = 0; i < audioPathsSplit.length; i++) {
                if (i > 0)
                    audioPaths += ";";

                String s = audioPathsSplit[i].substring(audioPathsSplit[i].lastIndexOf("/") + 1);
                if (Integer.valueOf(this.keyStore.split("-")[0]) > 2) {
                    audioPaths += "Easy/" + s;
                } else {
                    audioPaths += s;
                }
            }

            itemList.add(new DownloadItem(id, title, summary, content, audioPaths, this.packName, this.keyStore, this.idList));
        } while (cursor.moveToNext());
        cursor.close();

        list.setAdapter(new ItemListAdapter(this, R.layout.list_item, itemList));
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerDecoration(this, RecyclerView.HORIZONTAL));
        list.addItemDecoration(new SpacingItemDecoration(2));
        list.smoothScrollToPosition(this.idList.indexOf(this.currentId));

        // The dialog is created before the touch listener, so that the click lambda can dismiss
        // it.
        AlertDialog dialog = builder.create();

        list.addOnItemTouchListener(new RecyclerItemClickListener(this, (itemView, position) ->
                onConversationPicked(itemList, dialog, itemView, position)));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onListClicked(View view) {
        this.showConversationList();
    }

    private void releasePlayer() {
        if (this.player != null) {
            // After release the player is set to null, and startPlayback builds a new one on its
            // next call.
            this.player.release();
            this.player = null;
        }
    }

    private void onTranslateClicked(View view) {
        // Playback pauses before translating or restoring, so the audio does not run on while the
        // text changes.
        if (this.player != null) {
            this.player.setPlayWhenReady(false);
            this.playButton.setImageResource(R.drawable.ic_play_arrow_grey_36dp);
        }

        if (!this.translateButton.isSelected()) {
            this.translateButton.setSelected(true);
            new TranslateTask().execute();
        } else {
            this.translateButton.setSelected(false);
            // Deselecting brings back the untranslated text, hidden behind its Show button.
            this.showHtmlContent(this.currentContent, false);
        }
    }

    /**
     * Translates the current text off the UI thread, then shows each source line followed by its
     * translated line.
     */
    private class TranslateTask extends AsyncTask<Void, Void, Void> {
        String translation = "";
        String source = "";

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DetailActivity.this, "Translating data", "Please wait...");
        }

        protected Void doInBackground(Void... params) {
            // Translate into the selected language
            this.source = AppState.toPlainText(currentContent);
            final SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
            this.translation = AppState.getInstance().translate(activity, this.source, prefs.getString("LanguageCode", "en"));
            return null;
        }

        protected void onProgressUpdate(Void... unused) {
        }

        /**
         * Pairs lines by index. Source "Hi\nBye" with translation "Salut\nAu revoir" gives "Hi", a
         * grey italic "(Salut)", then "Bye" and "(Au revoir)". Section headings and source lines
         * without a translated partner are shown alone.
         */
        String combineLines(String source, String translation) {
            String[] sourceLines = source.split("\n");
            String[] translationLines = translation.split("\n");

            String combinedLines = "";
            for (int i = 0; i < sourceLines.length; i++) {
                String line = sourceLines[i];
                // Display the original text
                if (translationLines.length > i) {
                    String transLine = translationLines[i];
                    if (line.contains("I. EXAMPLES:") || line.contains("II. DIALOGUES:")) {
                        combinedLines += line + "<BR>";
                    } else {
                        combinedLines += line + "<BR><font color='#696969'><i>(" + transLine + ")</i></font><BR>";
                    }
                } else {
                    combinedLines += line + "<BR>";
                }
            }

            return combinedLines;
        }

        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String[] sourceLines = this.source.split("\n");
            String[] translationLines = this.translation.split("\n");

            // Fewer translated lines than source lines counts as a failed translation; the toggle
            // is cleared and no text changes.
            if (sourceLines.length > translationLines.length) {
                translateButton.setSelected(false);
                showErrorToast("Translation errors! Please check your connection and try again.");
            } else {
                String combinedLines = this.combineLines(this.source, this.translation);
                // Translated text is shown with the conversation already expanded.
                showHtmlContent(combinedLines, true);
            }
        }
    }

    private void showHtmlContent(String content, boolean isShow) {
        // The page's script toggles the display of article1 and switches the button label between
        // Show and Hide.
        this.htmlContent = "<html>";
        this.htmlContent += "<head>";
        this.htmlContent += "<script>";
        this.htmlContent += " function showArticle(iConversation) {";
        this.htmlContent += "  var oArticle = document.getElementById('article' + iConversation);";
        this.htmlContent += "  var oCommand = document.getElementById('btnCommand' + iConversation);";
        this.htmlContent += "  if (oArticle.style.display == 'none') {";
        this.htmlContent += "         oArticle.style.display = 'block';";
        this.htmlContent += "         oCommand.value = 'Hide Conversation'";
        this.htmlContent += "  } else {";
        this.htmlContent += "         oArticle.style.display = 'none';";
        this.htmlContent += "         oCommand.value = 'Show Conversation'";
        this.htmlContent += "  }";
        this.htmlContent += " }";
        this.htmlContent += "</script>";
        this.htmlContent += "</head>";
        this.htmlContent += "<body> ";

        // Newlines become <br> tags; isShow sets whether the block starts visible and which label
        // the button shows.
        content = content.trim().replaceAll("\n", "<br>");
        if (isShow) {
            this.htmlContent += "<table width='100%' border='0'>";
            this.htmlContent += "<tr>";
            this.htmlContent += "<td align='center'><input id='btnCommand1' type='button' onclick='showArticle(1)' value='Hide Conversation'></td>";
            this.htmlContent += "</tr></table>";
            this.htmlContent += "<div id='article1' style='display:block'>";
            this.htmlContent += "<br><b><u>Conversation:</u></b><br>" + content + "<br>";
            this.htmlContent += "</div>";
        } else {
            this.htmlContent += "<table width='100%' border='0'>";
            this.htmlContent += "<tr>";
            this.htmlContent += "<td align='center'><input id='btnCommand1' type='button' onclick='showArticle(1)' value='Show Conversation'></td>";
            this.htmlContent += "</tr></table>";
            this.htmlContent += "<div id='article1' style='display:none'>";
            this.htmlContent += "<br><b><u>Conversation:</u></b><br>" + content + "<br>";
            this.htmlContent += "</div>";
        }
        // The page is built on the calling thread, and only the WebView load is posted to the UI
        // thread.
        this.htmlContent += "<br><br><br><br><br></body></html>";
        this.runOnUiThread(this::reloadWebView);
    }

    private void startPlayback(boolean isLocal, String path) {
        try {
            // One player is built and reused; on later calls, stop clears the previous track
            // before the new item is set.
            if (this.player == null) {
                this.player = new SimpleExoPlayer.Builder(this.context).build();
                this.player.addListener(this);// set listener to player
                this.player.setPlayWhenReady(true);// Auto Play
            } else {
                this.player.stop();
            }

            Uri uri;
            if (isLocal) {
                uri = Uri.fromFile(new File(path));
            } else {
                uri = Uri.parse(path);
            }

            this.playCount++;
            // Every second playback asks for an interstitial unless the activity is paused; the
            // callbacks pause the player while the ad shows and resume it when the ad closes.
            if (this.playCount % 2 == 0 && !paused) {
                AppState.getInstance().showInterstitial(this, new AppState.AdCallback() {
                    @Override
                    public void onClose() {
                        if (DetailActivity.this.player != null) {
                            DetailActivity.this.player.setPlayWhenReady(true); // Resume player after the ad closes.
                        }
                    }

                    @Override
                    public void onDisplay() {
                        if (DetailActivity.this.player != null) {
                            DetailActivity.this.player.setPlayWhenReady(false); // Pause player while the ad is displayed.
                        }
                    }
                });
            }

            MediaItem mediaItem = MediaItem.fromUri(uri);
            // setMediaItem replaces any earlier item, so the player always holds just this track.
            this.player.setMediaItem(mediaItem);
            this.player.prepare();
            this.player.play();

            // A new track gets the current repeat and speed settings, so toggles made before it
            // started still apply.
            if (this.repeatOn)
                this.player.setRepeatMode(Player.REPEAT_MODE_ONE);
            else
                this.player.setRepeatMode(Player.REPEAT_MODE_OFF);

            this.player.setPlaybackParameters(new PlaybackParameters(this.speed));
            this.playButton.setImageResource(R.drawable.ic_pause_grey_36dp);

            this.seekBar.setProgress(0);// Set seekBar to 0
            // A range of 0 to 100 matches the percentages from AppState.getProgressPercentage.
            this.seekBar.setMax(100);
            startProgressUpdates();
        } catch (Exception exception) {
            // On any exception the track does not start and the stack trace is printed.
            exception.printStackTrace();
        }
    }

    /**
     * Updates the time label and bar, then posts itself again every 500 ms while a player exists;
     * once the player is released, the chain ends at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (DetailActivity.this.player != null) {
                long playerDuration = DetailActivity.this.player.getDuration();// Current track's duration
                long playerPosition = DetailActivity.this.player.getCurrentPosition();

                DetailActivity.this.positionText.setText(AppState.formatTime(playerPosition));
                int progress = AppState.getProgressPercentage(playerPosition, playerDuration);
                DetailActivity.this.seekBar.setProgress(progress);

                // At 100 percent the bar goes back to 0, and the play icon returns unless
                // repeat-one is on.
                if (progress == 100) {
                    DetailActivity.this.seekBar.setProgress(0);
                    if (DetailActivity.this.player.getRepeatMode() == Player.REPEAT_MODE_OFF)
                        playButton.setImageResource(R.drawable.ic_play_arrow_grey_36dp);
                }

                handler.postDelayed(this, 500);
            }
        }
    };

    public void startProgressUpdates() {
        // Each call posts one more run of the updater after 500 ms.
        handler.postDelayed(this.progressUpdater, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putBoolean("DisableAds", AppState.disableAds);
        // The player's state is read just before it is written, so the bundle holds current
        // values.
        savePlaybackState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", windowIndex);
        outState.putLong("position", position);
    }

    public void favorite(View view) {
        final SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        // Copy the stored set; modifying it in place would not be persisted
        Set<String> matchIDs = new HashSet<>(prefs.getStringSet("Favorites", new HashSet<String>()));
        if (matchIDs.contains(this.currentId)) {
            matchIDs.remove(this.currentId);
            this.favoriteButton.setImageResource(R.drawable.ic_favorite_border_grey_24dp);
        } else {
            matchIDs.add(this.currentId);
            this.favoriteButton.setImageResource(R.drawable.ic_favorite_grey_24dp);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("Favorites", matchIDs);
        editor.apply();
    }

    // Player.Listener implementation
    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        try {
            // At the end of a track, auto-next moves on through playNext; otherwise the items are
            // cleared, which leaves a media item count of 0 that togglePlayback checks to reload.
            if (playbackState == Player.STATE_ENDED) {
                this.playButton.setImageResource(R.drawable.ic_play_arrow_grey_36dp);
                this.seekBar.setProgress(0);// Reset seekBar to 0

                if (autoNextOn) {
                    this.playNext();// Validate & continue to next track.
                } else {
                    this.player.stop();
                    this.player.clearMediaItems();
                }
            }

            if (playbackState == Player.STATE_BUFFERING) {
                // While buffering, the buffered part is shown as the bar's secondary progress.
                int secondaryProgress = AppState.getProgressPercentage(this.player.getBufferedPosition(), this.player.getDuration()); // Update buffer progress
                seekBar.setSecondaryProgress(secondaryProgress);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // isRecoverableError returns false for every error, so only the playback state is saved
        // here.
        if (isRecoverableError(error)) {
            resetPlaybackFlags();
            this.showHtmlContent(this.currentContent, false);
        } else {
            savePlaybackState();
        }
    }

    /**
     * Returns false for every error it is given.
     */
    private static boolean isRecoverableError(PlaybackException error) {
        return false;
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
        // The playback state is saved only when the jump comes with a player error.
        if (this.player.getPlayerError() != null) {
            savePlaybackState();
        }
    }
}
