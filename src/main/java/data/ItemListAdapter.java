/*
 * Binds DownloadItem lessons to RecyclerView rows; one adapter serves several screens through the
 * layout passed in, and views a layout lacks are skipped. allItems keeps the full list while items
 * holds the rows shown, which filter rebuilds. Each bound item remembers its row's button and
 * progress bar, so DownloadTask can redraw the row through showState. A tap on the row opens
 * DetailActivity with the lesson's data, and the button starts a DownloadTask.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.AppState;
import com.renvenia.DownloadItem;
import com.renvenia.DownloadTask;
import com.renvenia.PressFeedbackTouchListener;
import com.renvenia.R;
import com.renvenia.activity.DetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lesson rows for the lesson list, favourites, search and the lesson picker. Each row layout holds
 * the views its screen shows; a tap opens the lesson, and the download button fetches its audio.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
    private final Context context;
    private final int layoutRes;
    private final ArrayList<DownloadItem> allItems;
    /**
     * A copy of allItems that filter clears and refills; allItems itself is never changed here.
     */
    private final ArrayList<DownloadItem> items;

    public ItemListAdapter(Context context, int layoutRes, ArrayList<DownloadItem> items) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.allItems = items;
        this.items = new ArrayList<DownloadItem>(items);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Every view but title may be null when the screen's layout lacks that id, and binding
         * checks each before use.
         */
        final TextView title, summary, packName, opened;
        final ImageButton downloadButton;
        final ProgressBar progressBar;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            summary = view.findViewById(R.id.summary);
            packName = view.findViewById(R.id.pack_name);
            opened = view.findViewById(R.id.opened);
            downloadButton = view.findViewById(R.id.download_button);
            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        holder.title.setText(item.getTitle());
        if (holder.summary != null) {
            holder.summary.setText(item.getSummary());
        }
        if (holder.packName != null) {
            holder.packName.setText(item.getPackName());
        }
        if (holder.opened != null) {
            // The flag key joins pack id and lesson id, so pack 3, lesson 7 reads "3-7".
            boolean opened = context.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE)
                    .getBoolean(item.getPackId() + "-" + item.getId(), false);
            holder.opened.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.downloadButton != null) {
            // Audio already on disk from an earlier run marks a NOT_STARTED item COMPLETE; items
            // in any other state keep theirs.
            if (item.getStatus() == DownloadItem.DownloadState.NOT_STARTED && isDownloaded(item)) {
                item.setStatus(DownloadItem.DownloadState.COMPLETE);
            }
            // Attaching this row's views lets a running task update whichever row shows the item
            // now.
            item.setButton(holder.downloadButton);
            item.setProgressBar(holder.progressBar);
            showState(item);
            holder.downloadButton.setOnTouchListener(new PressFeedbackTouchListener());
            holder.downloadButton.setOnClickListener(v -> download(item));
        }
        holder.itemView.setOnClickListener(v -> open(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the rows whose title or summary holds the text, ignoring case; empty text shows all.
     */
    public void filter(String text) {
        // Locale.ROOT keeps the lowercasing the same whatever the device locale, for example with
        // the Turkish dotted and dotless i.
        String query = text.toLowerCase(Locale.ROOT);
        items.clear();
        for (DownloadItem item : allItems) {
            if (item.getTitle().toLowerCase(Locale.ROOT).contains(query)
                    || item.getSummary().toLowerCase(Locale.ROOT).contains(query)) {
                items.add(item);
            }
        }
        // Redraws everything, since rows can come and go anywhere in the list.
        notifyDataSetChanged();
    }

    private void open(DownloadItem item) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("Title", item.getTitle());
        intent.putExtra("Content", item.getContent());
        intent.putExtra("AudioSrc", item.getAudio());
        intent.putExtra("ID", item.getId());
        intent.putExtra("PackName", item.getPackName());
        // KeyStore carries the pack id and ArrayID the list from getIds.
        intent.putExtra("KeyStore", item.getPackId());
        intent.putStringArrayListExtra("ArrayID", item.getIds());
        context.startActivity(intent);
    }

    private void download(DownloadItem item) {
        DownloadItem.DownloadState status = item.getStatus();
        // Taps while QUEUED, DOWNLOADING or COMPLETE do nothing, so this button never starts a
        // second task for a busy or finished item.
        if (status == DownloadItem.DownloadState.NOT_STARTED || status == DownloadItem.DownloadState.FAILED) {
            new DownloadTask(item).execute();
        }
    }

    private static boolean isDownloaded(DownloadItem item) {
        // Every listed file must exist under audioPath; one missing file means not downloaded.
        for (String name : item.getAudio().split(";")) {
            if (!new File(AppState.audioPath + name).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the item's download state on the button and progress bar attached to it.
     */
    public static void showState(DownloadItem item) {
        DownloadItem.DownloadState status = item.getStatus();
        ImageButton button = item.getButton();
        ProgressBar progressBar = item.getProgressBar();
        if (button != null) {
            button.setImageResource(status == DownloadItem.DownloadState.COMPLETE ? R.drawable.ic_download_done : R.drawable.ic_download);
        }
        if (progressBar != null) {
            // The bar shows only while queued or downloading, and the done icon only on COMPLETE.
            boolean busy = status == DownloadItem.DownloadState.QUEUED || status == DownloadItem.DownloadState.DOWNLOADING;
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
            progressBar.setProgress(item.getProgress());
        }
    }
}
