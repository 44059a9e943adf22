/*
 * Shows the lessons of one pack, named by the PackGroupID, PackID and PackName extras of the
 * starting Intent. onCreate queries the rows on the UI thread, turns each one into a DownloadItem
 * and binds the list at once. On each resume the list is refreshed and then scrolled to the lesson
 * saved under this pack's key in MyLessonsFile.
 */
package com.renvenia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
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

public class LessonActivity extends AppCompatActivity {

    ItemListAdapter adapter;
    ArrayList<String> lessonIds;
    /**
     * Has the form group-pack, such as 3-7; it is the preference key for the saved lesson and the
     * key stored in each item.
     */
    String packKey;
    ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    ImageButton backButton;
    RecyclerView lessonList;
    TextView titleView;

    private void initViews() {
        backButton = findViewById(R.id.back_button);
        titleView = findViewById(R.id.main_title_lesson);
        lessonList = findViewById(R.id.lesson_list);

        backButton.setOnTouchListener(new PressFeedbackTouchListener());
        backButton.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }


    private void scrollToSavedLesson() {
        SharedPreferences myLessonsFile = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        // The value is read only when the key is present. It is a lesson ID, and indexOf maps it
        // to an adapter position because lessonIds and items follow the same row order.
        if (myLessonsFile.contains(packKey)) {
            String saved = myLessonsFile.getString(packKey, "1");
            lessonList.smoothScrollToPosition(lessonIds.indexOf(saved));
        }
    }


    public void initData(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restores the static AppState values that onSaveInstanceState wrote, under the same
            // keys.
            AppState.audioPath   = savedInstanceState.getString("AUDIO_PATH");
            AppState.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppState.database == null) {
            // Loads SQLCipher's native libraries and opens the database, only when no screen has
            // opened it yet.
            SQLiteDatabase.loadLibs(this);
            AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson);
        initData(savedInstanceState);
        setRequestedOrientation(AppState.getScreenOrientation(this));
        initViews();

        Intent myIntent = getIntent();
        // Both IDs default to 0 when the extra is missing.
        int packGroupId = myIntent.getIntExtra("PackGroupID", 0);
        int packId = myIntent.getIntExtra("PackID", 0);
        String packName = myIntent.getStringExtra("PackName");

        if (AppState.database == null) {
            SQLiteDatabase.loadLibs(this);
            AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();
        }
        // There is no ORDER BY, so rows come in whatever order SQLite returns them; both passes
        // below read the same cursor, which keeps lessonIds and items aligned.
        Cursor cursor = AppState.database.rawQuery("SELECT * FROM tblDetail WHERE PackGroupID = " + packGroupId + " AND PackID = " + packId + ";", null);
        cursor.moveToFirst();
        lessonIds = new ArrayList<String>();
        // The do-while reads the row selected by moveToFirst before any check, so the pack must
        // have at least one detail row.
        do {
            lessonIds.add(cursor.getString(cursor.getColumnIndex("ID")));
        } while(cursor.moveToNext());

        // Rewinds to the first row for the second pass.
        cursor.moveToFirst();
        packKey = packGroupId + "-" + packId;

        do {
            String[] retRecord = new String[5];
            retRecord[0] = cursor.getString(cursor.getColumnIndex("ID"));
            retRecord[1] = cursor.getString(cursor.getColumnIndex("Title"));
            retRecord[2] = cursor.getString(cursor.getColumnIndex("Content"));
            retRecord[2] = Html.fromHtml(retRecord[2]).toString();
            // HTML becomes plain text, double newlines shrink and the result is trimmed; text
            // longer than 250 characters is cut and ends with '...'.
            retRecord[2] = retRecord[2].replaceAll("\n\n", "\n").trim();

            if (retRecord[2].length() > 250) {
                retRecord[2] = retRecord[2].substring(0, 250) + "...";
            }
            retRecord[3] = cursor.getString(cursor.getColumnIndex("Content"));
            String[] aList = cursor.getString(cursor.getColumnIndex("Audio")).split(";");
            retRecord[4] = "";
            for (int j = 0; j < aList.length; j++) {
                if (j > 0) {
                    retRecord[4] += ";";
                }
                String audioFileName = aList[j].substring(aList[j].lastIndexOf("/") + 1);
                // The Easy/ prefix depends on the group ID from the Intent, so group 3 turns
                // a/x.mp3 into Easy/x.mp3 while group 2 keeps x.mp3.
                if (packGroupId > 2) {
                    retRecord[4] += "Easy/" + audioFileName;
                } else {
                    retRecord[4] += audioFileName;
                }
            }
            // Every item gets the pack name from the Intent and the same lessonIds list.
            items.add(new DownloadItem(retRecord[0], retRecord[1], retRecord[2], retRecord[3], retRecord[4], packName, packKey, lessonIds));
        } while(cursor.moveToNext());

        cursor.close();
        titleView.setText(packName);

        adapter = new ItemListAdapter(this, R.layout.item_view, items);

        lessonList.setAdapter(adapter);
        lessonList.setLayoutManager(new LinearLayoutManager(this));
        lessonList.addItemDecoration(new DividerDecoration(this, RecyclerView.HORIZONTAL));
        lessonList.addItemDecoration(new SpacingItemDecoration(2));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppState.getInstance().onActivityResumed(this);

        setRequestedOrientation(AppState.getScreenOrientation(this));

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Posted to the list's queue, so the scroll runs after onResume returns.
        lessonList.post(this::scrollToSavedLesson);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putBoolean("DisableAds", AppState.disableAds);
    }

}
