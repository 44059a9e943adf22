/*
 * Loads every joined detail row from the app's shared encrypted database on a background thread
 * and turns each into a DownloadItem with a short plain-text abstract and rewritten audio names.
 * It then binds them, on the UI thread, to a RecyclerView whose adapter is filtered by the search
 * field. onCreate restores saved AppState values, opens the database if needed, wires the views,
 * shows a blocking progress dialog and starts loadData. loadData ends by posting setupList, which
 * builds the adapter and hides the dialog. The soft keyboard is shown or hidden on focus changes,
 * on the search action and on back.
 */
package com.renvenia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.AppState;
import com.renvenia.DividerDecoration;
import com.renvenia.DownloadItem;
import com.renvenia.PressFeedbackTouchListener;
import com.renvenia.R;
import com.renvenia.SpacingItemDecoration;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import data.DatabaseFactory;
import data.ItemListAdapter;

public class SearchActivity extends AppCompatActivity {
    ImageButton backButton;
    RecyclerView resultList;
    EditText searchField;
    ProgressDialog loadingDialog;
    ItemListAdapter adapter;
    /**
     * Every ID in query order, gathered before any item is built; the same list instance is passed
     * to each DownloadItem.
     */
    ArrayList<String> ids;

    /**
     * Filled on the loader thread; the adapter only sees it once setupList runs on the UI thread.
     */
    ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

    Context context;
    /**
     * Must run before the loader thread starts, because setupList reads searchField and
     * resultList.
     */
    private void initViews(){
      context = this;
      backButton = findViewById(R.id.imageButton2);
      resultList = findViewById(R.id.itemsList);
      searchField = findViewById(R.id.searchField);

      backButton.setOnTouchListener(new PressFeedbackTouchListener());
      backButton.setOnClickListener(v -> onBackButtonClick(v));

      searchField.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Filters on every keystroke. The adapter exists only after setupList runs, and the
          // non-cancelable loading dialog shown in onCreate covers the screen until then; text
          // restored with the screen comes before it, and setupList filters by that.
          if (adapter != null) {
            adapter.filter(s.toString());
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {}
      });

      searchField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId,event));
      searchField.setOnFocusChangeListener((v,hasFocus) -> onSearchFocusChange(v,hasFocus));
    }

    private void onBackButtonClick(View v){
      onBackPressed();
    }

    /**
     * Returning false leaves the action unconsumed, so the editor's default handling still runs
     * after the keyboard is hidden.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Hide soft keyboard
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
      }
      return false;
    }

    private void onSearchFocusChange(View v, boolean hasFocus){
      if (hasFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Show soft keyboard
        imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
      } else {
        //Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
      }
    }

    /**
     * Applies the current search text before attaching the adapter, so text already in the field
     * when loading finishes is honoured.
     */
    private void setupList() {
      adapter = new ItemListAdapter(context, R.layout.item_download_simple, items );
      adapter.filter(searchField.getText().toString());
      resultList.setAdapter(adapter);
      resultList.setLayoutManager(new LinearLayoutManager(context));
      resultList.addItemDecoration(new DividerDecoration(context, RecyclerView.HORIZONTAL));
      resultList.addItemDecoration(new SpacingItemDecoration(2));
      loadingDialog.hide();
    }

    private void loadData(){
      // PackName is the package name plus the group name in brackets with "For " removed, so
      // package "Verbs" in group "For Kids" becomes "Verbs [Kids]"; rows are sorted by Title.
      Cursor c = AppState.database.rawQuery("SELECT T1.*, T3.PackName || ' [' || Replace(T2.PackGroupName, 'For ', '') || ']' AS PackName " +
          " FROM tblDetail T1 INNER JOIN tblPackageGroup T2 ON T1.PackGroupID = T2.PackGroupID" +
          " INNER JOIN tblPackage T3 ON T1.PackGroupID = T3.PackGroupID AND T1.PackID = T3.PackID" +
          " ORDER BY T1.Title", null );

        ids = new ArrayList<>();
        while (c.moveToNext()) {
          ids.add(c.getString(c.getColumnIndex("ID")));
        }
        // Rewinds to before the first row so the second loop's moveToNext starts again at row one.
        c.moveToPosition(-1);
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("ID"));
                String title = c.getString(c.getColumnIndex("Title"));
                String abstractText = c.getString(c.getColumnIndex("Content"));
                // Strips HTML to text, turns each pair of newlines into one and trims; text over
                // 250 characters is cut to 250 plus "...", so a 300-character abstract becomes 253
                // characters.
                abstractText = Html.fromHtml(abstractText).toString();
                abstractText = abstractText.replaceAll("\n\n", "\n").trim();
                if(abstractText.length() > 250){
                  abstractText = abstractText.substring(0, 250) + "...";
                }

                // Unlike the abstract, the full content is kept as the raw HTML column.
                String content = c.getString(c.getColumnIndex("Content"));
                String audioFiles = c.getString(c.getColumnIndex("Audio"));

                // Audio holds semicolon-separated paths; each is reduced to the part after its
                // last "/" (an entry with no "/" is kept whole, since -1 + 1 is 0) and rejoined
                // with ";".
                String[] audios = audioFiles.split(";");

                String audio = "";
                // Key of the form "groupId-packId", for example "3-12".
                String packKey = c.getString(c.getColumnIndex("PackGroupID")) + "-" +
                    c.getString(c.getColumnIndex("PackID"));

                for(int i = 0; i < audios.length; i++){
                  if(i > 0){
                    audio += ";";
                  }
                  String aud = audios[i].substring(audios[i].lastIndexOf("/") + 1);
                  // Groups with ID above 2 get an "Easy/" prefix, so "x/a.mp3;y/b.mp3" in group 3
                  // becomes "Easy/a.mp3;Easy/b.mp3".
                  if(c.getInt(c.getColumnIndex("PackGroupID")) > 2) {
                    audio += "Easy/" + aud;
                  }else{
                    audio += aud;
                  }

                }
                String packName = c.getString(c.getColumnIndex("PackName"));
                items.add(new DownloadItem(id, title, abstractText, content, audio, packName, packKey, ids));
            }
            c.close();
            // View work must happen on the UI thread, so the list setup is posted there once all
            // items exist.
            runOnUiThread(() -> setupList());

    }

    /**
     * Restores the values onSaveInstanceState writes, then opens the database only when AppState
     * has none, loading the SQLCipher native libraries before the first open.
     */
    public void initDatabase(Bundle savedInstanceState) {
      if (savedInstanceState != null) {
        // Get SAVED Data
        AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
        AppState.disableAds = savedInstanceState.getBoolean("DisableAds", false);
      }
      if (AppState.database == null) {
        // Init Database
        SQLiteDatabase.loadLibs(this);
        AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();
      }
    }

    @Override
    public void onBackPressed() {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      //Hide soft keyboard
      imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
      super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The database has to be open before the loader thread queries it.
        initDatabase(savedInstanceState);
        setRequestedOrientation(AppState.getScreenOrientation(this));

        initViews();

       // The dialog is created before the thread starts, so setupList always has a dialog to hide.
       loadingDialog = ProgressDialog.show(this,
            "Loading data",
            "Please wait...");
       new Thread(()->loadData()).start();
    }

    @Override
    public void onDestroy() {
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save data for states
        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putBoolean("DisableAds", AppState.disableAds);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation is reapplied because the settings screen can change it, and existing rows
        // are redrawn when returning; the adapter is still null while loading is in progress.
        AppState.getInstance().onActivityResumed(this);
        setRequestedOrientation(AppState.getScreenOrientation(this));
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
    }
}
