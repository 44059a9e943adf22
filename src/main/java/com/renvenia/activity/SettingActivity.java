/*
 * Shows a settings menu as a fixed, ordered list of SettingItem rows drawn by SettingAdapter in a
 * ListView. Rows are identified by their icon resource, and rows with icon 0 act as unclickable
 * separators. onCreate measures the audio folder and resolves the remove-ads price from billing
 * details, a cached preference or a default. It then fills the list in an order that clearStorage
 * and onResume rely on through indexes 1 and 3. Row clicks clear stored audio, open the store
 * page, share, start the purchase or compose a support email, and the orientation row's segmented
 * control saves and applies the chosen orientation at once.
 */
package com.renvenia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.renvenia.AppState;
import com.renvenia.PressFeedbackTouchListener;
import com.renvenia.R;
import com.renvenia.segmented.SegmentedRadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import helper.FileUtils;

public class SettingActivity extends AppCompatActivity {
    ListView listView;
    ImageButton backButton;
    /**
     * Order is fixed by onCreate; index 1 is the storage row and index 3 the Remove Ads row.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<>();
    SettingAdapter adapter;
    /**
     * Kept so the anonymous click listener can pass the activity to purchaseRemoveAds.
     */
    Activity activity;
    private void initViews() {
        listView = findViewById(R.id.listItems);
        backButton = findViewById(R.id.imageButton2);

        backButton.setOnTouchListener(new PressFeedbackTouchListener());
    }
    /**
     * Positive-button callback of the clear dialog; a failure is only logged, and the folder is
     * measured again either way so the row shows what is left (0 if the folder no longer exists).
     */
    private void clearStorage(DialogInterface dialog, int which) {
        File directory = new File(AppState.audioPath);
        try {
            FileUtils.clearDirectory(directory);
        } catch (Exception e) {
            Log.e("cleanDirectory", e.getMessage());
            e.printStackTrace();
        }
        long size = directory.exists() ? FileUtils.getSize(directory) : 0;
        String displaySize = FileUtils.formatSize(size);
        // Index 1 is the "Storage used" row
        settingItems.get(1).value = displaySize;
        adapter.notifyDataSetChanged();
    }

    /**
     * One menu row; iconRes doubles as the row's identity for click handling, and 0 marks a
     * separator.
     */
    public class SettingItem{
        public int iconRes;
        public String title;
        public String value;
        public SettingItem(int iconRes, String title, String value){
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
        }
    }
    /**
     * Deletion only happens through the Yes button, which calls clearStorage; No just closes the
     * dialog.
     */
    public void showClearDataDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("Do you want delete all data?");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
            this::clearStorage);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
            (dialogInterface, which) -> dialogInterface.dismiss());
        dialog.show();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setRequestedOrientation(AppState.getScreenOrientation(this));
        activity = this;
        initViews();

        String displaySize;
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        // Falls back to "$4.5" when no price has ever been cached.
        String removeAdsPrice = prefs.getString("removeads", "$4.5");
        // Billing details are consulted only while ads are still enabled and the list has loaded;
        // a "removeads" entry updates both the cache and the price shown.
        if (!AppState.disableAds && AppState.getInstance().skuDetailsList != null) {
          for (SkuDetails details : AppState.getInstance().skuDetailsList) {
            String sku = details.getSku();
            String price = details.getPrice();
            if (sku.equals("removeads")) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("removeads", price);
              editor.apply();
              removeAdsPrice = price;
            }
          }
        }
        File directory = new File(AppState.audioPath);
        long size = directory.exists() ? FileUtils.getSize(directory) : 0;

        displaySize = FileUtils.formatSize(size);

        settingItems.add(new SettingItem(R.drawable.ic_baseline_screen_rotation_24,
            "Screen orientation","" ));
        settingItems.add(new SettingItem(R.drawable.ic_baseline_storage_24,
            "Storage used",displaySize));
        // Separator row: icon 0 makes the adapter draw it as a short header and disable it.
        settingItems.add(new SettingItem(0, "","" ));

        // This is index 3; the check mark means already bought, and onResume compares against the
        // same mark.
        if(AppState.disableAds) {
          settingItems.add(new SettingItem(R.drawable.ic_baseline_attach_money_24,
              "Remove Ads",
              "✔"));
        }else {
          settingItems.add(new SettingItem(R.drawable.ic_baseline_attach_money_24,
              "Remove Ads",
              removeAdsPrice));
        }
        settingItems.add(new SettingItem(0, "","" ));
        settingItems.add(new SettingItem(R.drawable.ic_baseline_rate_review_24,
            "Rate/review app","" ));
        settingItems.add(new SettingItem(R.drawable.ic_baseline_share_24,
            "Share app","" ));
        settingItems.add(new SettingItem(R.drawable.ic_baseline_more_24,
            "More apps ...","" ));
        settingItems.add(new SettingItem(0, "","" ));
        settingItems.add(new SettingItem(R.drawable.ic_baseline_support_24,
            "Email support","" ));

        settingItems.add(new SettingItem(R.drawable.ic_baseline_info_24,
            "Version","1.6.2" ));



        adapter = new SettingAdapter(this,
            R.layout.item_setting_menu,
            settingItems);

        listView.setAdapter(adapter);
        // Each branch tests the clicked row's icon; every handled icon appears on only one row, so
        // at most one action runs, and separators never arrive here because isEnabled rejects
        // them.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(settingItems.get(position).iconRes == R.drawable.ic_baseline_storage_24){
                    showClearDataDialog();
                }
                if(settingItems.get(position).iconRes == R.drawable.ic_baseline_rate_review_24){
                    // Tries the store app's market: link first and falls back to the web page when
                    // no app can handle it.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
                if(settingItems.get(position).iconRes == R.drawable.ic_baseline_share_24){
                    // Sends the app name as subject and the store page link as the shared text.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");

                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(share, "Share..."));
                }

                if(settingItems.get(position).iconRes == R.drawable.ic_baseline_more_24){
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/get_moreapp.php?package=" + getPackageName())));
                }
                if(settingItems.get(position).iconRes == R.drawable.ic_baseline_attach_money_24){
                    // Tapping the row after purchase does nothing.
                    if(!AppState.disableAds) {
                      AppState.getInstance().purchaseRemoveAds(activity);
                    }
                }
                if(settingItems.get(position).iconRes == R.drawable.ic_baseline_support_24){
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",
                    "support@example.com",
                    null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            }
            }
        });
    }
    /**
     * Builds each row from a SettingItem, hiding content for separators and showing the
     * orientation selector only on the orientation row.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> {

        private Context context;

        private List<SettingItem> items;

        private int layoutRes;

        public SettingAdapter (Context context, int resource, List<SettingItem> items) {
            super(context, resource, items);

            this.items = items;
            this.layoutRes = resource;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so the height and background set on
            // separators never carry over to another row.
            View view = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);

            SettingItem item = this.items.get(position);

            ImageView iconView = view.findViewById(R.id.settingImage);
            TextView title = view.findViewById(R.id.settingTitle);
            TextView description = view.findViewById(R.id.settingDescription);
            SegmentedRadioGroup segments = view.findViewById(R.id.segments);

            // Visibility is reset first, since only separators hide these views.
            iconView.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            // Separators get a fixed 40-pixel height, the header background and no icon or text.
            if(item.iconRes == 0){
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = 40;
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.shape_background_header);
                iconView.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
            }else{
                iconView.setImageResource(item.iconRes);
                title.setText(item.title);
                description.setText(item.value);
            }

            // INVISIBLE keeps the selector's space in the layout while hiding it on all but the
            // orientation row.
            segments.setVisibility(View.INVISIBLE);

            if(item.iconRes == R.drawable.ic_baseline_screen_rotation_24) {
                // The saved orientation is checked before the listener is attached, so this
                // initial check does not write the setting back; any value other than landscape or
                // portrait shows as auto.
                switch(AppState.getScreenOrientation(SettingActivity.this)){
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        segments.check(R.id.segment_landscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        segments.check(R.id.segment_portrait);
                        break;
                    default:
                        segments.check(R.id.segment_auto);
                        break;
                }
                segments.setVisibility(View.VISIBLE);
              segments.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Auto maps to SCREEN_ORIENTATION_SENSOR; the stored value is then read back
                    // and applied to this screen at once.
                    if (checkedId == R.id.segment_landscape) {
                        AppState.setScreenOrientation(SettingActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.segment_portrait) {
                        AppState.setScreenOrientation(SettingActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.segment_auto) {
                        AppState.setScreenOrientation(SettingActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    setRequestedOrientation(AppState.getScreenOrientation(SettingActivity.this));
                }
              });
            }

            return view;
        }
        @Override
        public boolean isEnabled(int position) {
            if(this.items.get(position).iconRes == 0) {
                return false;
            }
            return true;
        }
    }
    /**
     * Takes a View so it fits a click-handler signature; it only closes the activity.
     */
    public void finish(View v){
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a purchase that completed while the screen was away and switches row 3 to the
        // check mark once.
        if(AppState.disableAds && !settingItems.get(3).value.equalsIgnoreCase("✔")){
            settingItems.get(3).value = "✔";
            adapter.notifyDataSetChanged();
        }
    }
}
