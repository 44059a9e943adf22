/*
 * Lists pack groups with their packs and offers language, favorites, search and settings actions.
 * onCreate checks the ValidData preference; without it, the screen shows either a blocking
 * no-internet dialog or a download on a worker thread, then returns early. With valid data it
 * initializes AppState, sets the audio folder, and loads the groups and language lists before
 * building views, because initViews reads them.
 */
package com.renvenia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.AppState;
import com.renvenia.DownloadTask;
import com.renvenia.PressFeedbackTouchListener;
import com.renvenia.R;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import data.DatabaseFactory;
import data.GroupListAdapter;
import data.PackGroup;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it outlives recreation of this screen; it is zero until the first back press.
     */
    private static long lastBackPress;
    private List<PackGroup> groups;
    private ExpandableListView lessonList;
    private ProgressDialog progressDialog;
    public Button languageButton;
    /**
     * languageNames and languageCodes are parallel lists: the same index gives a language's name
     * and its code.
     */
    public List<String> languageNames = new ArrayList<String>();
    public List<String> languageCodes = new ArrayList<String>();

    private void initViews() {
        languageButton = findViewById(R.id.main_language_button);
        ImageButton bookmarkButton = findViewById(R.id.bookmark_button);
        ImageButton searchButton = findViewById(R.id.search_button);
        ImageButton settingButton = findViewById(R.id.setting_button);

        bookmarkButton.setOnTouchListener(new PressFeedbackTouchListener());
        searchButton.setOnTouchListener(new PressFeedbackTouchListener());
        settingButton.setOnTouchListener(new PressFeedbackTouchListener());
        languageButton.setOnTouchListener(new PressFeedbackTouchListener());

        lessonList = findViewById(R.id.pack_list);
        GroupListAdapter adapter = new GroupListAdapter(this, lessonList, groups);
        lessonList.setAdapter(adapter);

        lessonList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    //navigate to the lessons list
                    Intent i = new Intent(MainActivity.this, LessonActivity.class);
                    // These extras match what LessonActivity reads: PackID and PackName come from
                    // the tapped pack, and PackGroupID from its group.
                    i.putExtra("PackID", groups.get(groupPosition).packs.get(childPosition).id);
                    i.putExtra("PackGroupID", groups.get(groupPosition).id);
                    i.putExtra("PackName", groups.get(groupPosition).packs.get(childPosition).name);
                    startActivity(i);
                    // true marks the click as handled.
                    return true;
                }
            });

        // Every group starts expanded.
        for (int i = 0; i < groups.size(); i++) {
            lessonList.expandGroup(i);
        }

        languageButton.setOnClickListener(this::showLanguageDialog);

        SharedPreferences myLessonsFile = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        String code = myLessonsFile.getString("LanguageCode", "en");

        // Needs the saved code (default en) to appear in languageCodes; its index then picks the
        // matching name.
        languageButton.setText(languageNames.get(languageCodes.indexOf(code)));
    }

    private void showLanguageDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog lists names, and onLanguageSelected uses the chosen position to index
        // languageCodes.
        builder.setItems(languageNames.toArray(new CharSequence[languageNames.size()]), this::onLanguageSelected);
        builder.show();
    }

    private void onLanguageSelected(DialogInterface dialog, int pos) {
        SharedPreferences myLessonsFile = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = myLessonsFile.edit();
        editor.putString("LanguageCode", languageCodes.get(pos));
        // apply saves in the background, while the button text changes at once.
        editor.apply();
        languageButton.setText(languageNames.get(pos));
    }

    private void onNoInternetOk(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Once the data is downloaded (ValidData set), the screen is created again and loads it; a
     * failed download closes the app.
     */
    private void downloadData() {
        // Blocks this worker thread until AppState reports whether the download succeeded.
        boolean downloaded = AppState.getInstance().downloadData(this);
        // onDestroy closes the dialog on both ways out.
        runOnUiThread(() -> {
            if(downloaded) {
                recreate();
            } else {
                finish();
            }
        });
    }

    private void loadData() {
        languageCodes = AppState.getInstance().getLanguages(true);
        languageNames = AppState.getInstance().getLanguages(false);

        // Opens the database on every data load, unlike the other screens, which open it only when
        // AppState.database is null.
        SQLiteDatabase.loadLibs(this);
        AppState.database = DatabaseFactory.getInstance(this, "Data.db").getDatabase();

        Cursor cursor = AppState.database.rawQuery("SELECT * FROM tblPackageGroup ORDER BY PackGroupName", null);
        groups = new ArrayList<PackGroup>();

        cursor.moveToFirst();
        // The do-while uses the row selected by moveToFirst, so at least one group row is needed.
        do {
            PackGroup group = new PackGroup();
            group.id = cursor.getInt(cursor.getColumnIndex("PackGroupID"));
            group.name = cursor.getString(cursor.getColumnIndex("PackGroupName"));
            // The inner join with tblDetail counts lessons per pack, so a pack with no lessons
            // gets no row; a count of 12 gives the text (12 lessons).
            Cursor packCursor = AppState.database.rawQuery("SELECT T1.*, count(T2.ID) cNumber FROM tblPackage as T1 INNER JOIN tblDetail as T2 ON T1.PackID = T2.PackID AND T1.PackGroupID = T2.PackGroupID WHERE T1.PackGroupID = " + group.id + " GROUP BY T1.PackID;", null);
            while(packCursor.moveToNext()) {
                    // Pack is an inner class, so each one needs its enclosing group instance.
                    PackGroup.Pack pack = group.new Pack();
                    pack.id = packCursor.getInt(packCursor.getColumnIndex("PackID"));
                    pack.name = packCursor.getString(packCursor.getColumnIndex("PackName"));
                    pack.lessonCountText = "(" + packCursor.getInt(packCursor.getColumnIndex("cNumber")) + " lessons)";
                    group.packs.add(pack);
            }

            packCursor.close();

            groups.add(group);
        } while(cursor.moveToNext());
        cursor.close();
        // Starts an empty task list, which onBackPressed later cancels and clears.
        AppState.downloadTasks = new ArrayList<DownloadTask>();
    }

    public void favorite(View v) {
        Intent i = new Intent(this, FavoritesActivity.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Exits only on a second press within 3 seconds. A press at 10000 ms shows the toast; a
        // second one at 11500 ms exits, because 13000 is later than 11500.
        if (lastBackPress + 3000 > System.currentTimeMillis()) {
            try {
                // Each task is flagged as cancelled and then the list is emptied; any exception is
                // printed and the exit goes on.
                for (DownloadTask dTask : AppState.downloadTasks) {
                    dTask.cancelled = true;
                }
                AppState.downloadTasks.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onBackPressed();
            // From API 21 the task is also removed from the recents list.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }

        // Updated on every press, including the one that exits.
        lastBackPress = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if(!AppState.disableAds) {
            AppState.getInstance().initAds(this);
        }

        AppState.getInstance().setup(this);

        SharedPreferences myLessonsFile = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        boolean validData = myLessonsFile.getBoolean("ValidData", false);

        // Without ValidData, the early returns skip AppState initialization, loadData and
        // initViews, so the screen shows only the dialog.
        if(!validData) {
            if(!AppState.isNetworkAvailable(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please connect to the internet and try again!")
                        .setCancelable(false)
                        .setPositiveButton("Ok", this::onNoInternetOk);
                builder.show();
                return;
            } else {
                // The download runs on a worker thread behind a non-cancelable dialog; downloadData
                // then creates the screen again or closes the app.
                progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");
                new Thread(this::downloadData).start();
                return;
            }
        }

        AppState.getInstance().initialize(this);

        try {
            // getExternalFilesDir can return null when storage is unavailable; the resulting
            // exception falls back to the cache folder.
            AppState.audioPath  = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        } catch (Exception e) {
            AppState.audioPath = getCacheDir().getPath();
            e.printStackTrace();
        }

        // Ensures a trailing slash so file names can be appended directly.
        if(!AppState.audioPath.endsWith("/")) {
            AppState.audioPath += "/";
        }

        AppState.baseUrl = "https://server.example";

        loadData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The dialog exists only when onCreate took the download path.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppState.getInstance().onActivityResumed(this);

        // Orientation is set again on every resume, not only at creation.
        setRequestedOrientation(AppState.getScreenOrientation(this));
    }

    /**
     * Like favorite and setting, this public method takes a View so it can serve as a click
     * handler; each one only opens its screen.
     */
    public void search(View v) {
        Intent i = new Intent(this, SearchActivity.class);
        startActivity(i);
    }

    public void setting(View v) {
        Intent i = new Intent(this, SettingActivity.class);
        startActivity(i);
    }
}
