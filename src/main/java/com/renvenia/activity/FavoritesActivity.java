/*
 * Lists the lessons whose IDs are in the Favorites string set stored in the MyLessonsFile
 * preferences, with a search field that filters them. onCreate reads that set and starts
 * loadFavorites on a worker thread behind a progress dialog. loadFavorites fills items and hands
 * off to showResults on the UI thread, which builds the adapter and hides the dialog. adapter
 * stays null until then, so code that touches it checks for null first.
 */
package com.renvenia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import data.DatabaseFactory;
import data.ItemListAdapter;

public class FavoritesActivity extends AppCompatActivity {

    EditText searchField;
    /**
     * Replaced in onCreate by the stored set before the worker starts; loadFavorites only reads
     * it.
     */
    Set<String> favoriteSet = new HashSet<>();
    Context context;
    ArrayList<String> lessonIds;
    ImageButton backButton;
    /**
     * Filled on the worker thread, and read on the UI thread only after runOnUiThread hands
     * control to showResults.
     */
    ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    ItemListAdapter adapter;
    ProgressDialog progressDialog;
    RecyclerView recyclerView;

    private void initViews() {
        this.context = this;

        backButton = findViewById(R.id.back_button);
        recyclerView = findViewById(R.id.lesson_list);
        searchField = findViewById(R.id.search_field);

        backButton.setOnTouchListener(new PressFeedbackTouchListener());
        backButton.setOnClickListener(this::onBackClick);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters the list on every change of the search text. Text restored with the
                // screen comes before the list, which showResults then filters by it.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchField.setOnEditorActionListener(this::onSearchAction);
        searchField.setOnFocusChangeListener(this::onSearchFocusChange);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Hides the keyboard on the search key. It returns false in both cases, so the editor's
     * default handling of the action still runs.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            return false;
        }
        return false;
    }

    private void onSearchFocusChange(View v, boolean hasFocus) {
        // Forces the keyboard up when the field gains focus and hides it when focus leaves.
        if(hasFocus) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
        } else {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    private void showResults() {
        adapter = new ItemListAdapter(context, R.layout.ask_view, items);
        adapter.filter(searchField.getText().toString());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Added once, because showResults runs once per loadFavorites and onCreate starts
        // loadFavorites once.
        recyclerView.addItemDecoration(new DividerDecoration(context, RecyclerView.HORIZONTAL));
        recyclerView.addItemDecoration(new SpacingItemDecoration(2));
        // hide keeps the dialog object; onDestroy dismisses it.
        progressDialog.hide();
    }

    private void loadFavorites() {
        // Joins each detail row to its package and group. PackName becomes the pack name followed
        // by the group name in brackets, with any 'For ' removed, so pack Basics in group For
        // Beginners gives Basics [Beginners]. Rows come sorted by title.
        Cursor cursor = AppState.database.rawQuery("" +
                "SELECT T1.*, T3.PackName || ' [' || Replace(T2.PackGroupName, 'For ', '') || ']' AS PackName " +
                " FROM tblDetail T1 INNER JOIN tblPackageGroup T2 ON T1.PackGroupID = T2.PackGroupID " +
                "INNER JOIN tblPackage T3 ON T1.PackGroupID = T3.PackGroupID AND T1.PackID = T3.PackID " +
                "ORDER BY T1.Title", null);
        // Collects the ID of every row, not only the favorites, and gives this same list to each
        // item.
        lessonIds = new ArrayList<String>();
        while (cursor.moveToNext()) {
            lessonIds.add(cursor.getString(cursor.getColumnIndex("ID")));
        }
        // Rewinds to before the first row so that moveToNext in the next loop starts from row one
        // again.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String[] retRecord = new String[6];
            retRecord[0] = cursor.getString(cursor.getColumnIndex("ID"));
            if (favoriteSet.contains(retRecord[0])) {
                retRecord[1] = cursor.getString(cursor.getColumnIndex("Title"));
                retRecord[2] = cursor.getString(cursor.getColumnIndex("Content"));
                retRecord[2] = Html.fromHtml(retRecord[2]).toString();
                // This is a single pass of replaceAll: two newlines become one, but three become
                // two.
                retRecord[2] = retRecord[2].replaceAll("\n\n", "\n").trim();
                // Cuts the text to 250 characters plus '...', so a 400-character summary becomes
                // 253 characters; retRecord[3] keeps the raw content.
                if (retRecord[2].length() > 250) {
                    retRecord[2] = retRecord[2].substring(0, 250) + "...";
                }
                retRecord[3] = cursor.getString(cursor.getColumnIndex("Content"));
                // Each ';'-separated path is cut to the file name after its last '/'; with no '/',
                // lastIndexOf gives -1 and the whole entry is kept. For PackGroupID above 2 each
                // name gets an Easy/ prefix, so a/x.mp3;b/y.mp3 in group 3 becomes
                // Easy/x.mp3;Easy/y.mp3.
                String[] aList = cursor.getString(cursor.getColumnIndex("Audio")).split(";");
                retRecord[4] = "";
                // Key of the form group-pack, such as 3-7, built from the two ID columns.
                String packKey = cursor.getString(cursor.getColumnIndex("PackGroupID")) + "-" + cursor.getString(cursor.getColumnIndex("PackID"));
                for (int j = 0; j < aList.length; j++) {
                    if (j > 0) {
                        retRecord[4] += ";";
                    }
                    String audioFileName = aList[j].substring(aList[j].lastIndexOf("/") + 1);
                    if (cursor.getInt(cursor.getColumnIndex("PackGroupID")) > 2) {
                        retRecord[4] += "Easy/" + audioFileName;
                    } else {
                        retRecord[4] += audioFileName;
                    }
                }
                retRecord[5] = cursor.getString(cursor.getColumnIndex("PackName"));

                items.add(new DownloadItem(retRecord[0], retRecord[1], retRecord[2], retRecord[3], retRecord[4], retRecord[5], packKey, lessonIds));
            }
        }

        cursor.close();

        // Adapter and RecyclerView work must run on the UI thread, not on this worker.
        runOnUiThread(this::showResults);
    }

    public void initData(Bundle savedInstanceState) {
        // Restores the static AppState values that onSaveInstanceState wrote, under the same keys.
        if(savedInstanceState != null) {
            AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppState.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppState.database == null) {
            // Loads SQLCipher's native libraries before the database is opened; both steps are
            // skipped when another screen has already set AppState.database.
            SQLiteDatabase.loadLibs(this);
            AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();
        }

    }

    @Override
    public void onBackPressed() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        // The keyboard is hidden before the default back handling finishes the screen.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);
        // initData runs before the query so that AppState.database is set, and setContentView runs
        // before initViews so that findViewById finds the views.
        initData(savedInstanceState);
        setRequestedOrientation(AppState.getScreenOrientation(this));
        initViews();

        SharedPreferences myLessonsFile = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        favoriteSet = myLessonsFile.getStringSet("Favorites", new HashSet<String>());


        progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");
        // The dialog is shown before the thread starts, so showResults always has a dialog to
        // hide.
        new Thread(this::loadFavorites).start();
    }

    @Override
    public void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppState.getInstance().onActivityResumed(this);
        setRequestedOrientation(AppState.getScreenOrientation(this));
        if(adapter != null) {
            // Redraws the rows from the current item objects.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putBoolean("DisableAds", AppState.disableAds);
    }
}
