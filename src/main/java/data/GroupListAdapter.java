/*
 * Feeds an ExpandableListView from a list of PackGroup objects: each group becomes a top row and
 * its packs become child rows, with ids taken straight from the data. Rows are inflated from
 * item_group and item_pack or reused from convertView. Every bind sets all the text fields, so a
 * reused row shows nothing left over from its last use.
 */
package data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvenia.R;

import java.util.List;

/**
 * The main screen's list: a row per pack group, and under it a row per pack with its lesson count.
 */
public class GroupListAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final ExpandableListView listView;
    /**
     * Read on every call and not copied, so the adapter follows changes made to this list.
     */
    private final List<PackGroup> groups;

    public GroupListAdapter(Activity activity, ExpandableListView listView, List<PackGroup> groups) {
        this.activity = activity;
        this.listView = listView;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).packs.size();
    }

    @Override
    public PackGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public PackGroup.Pack getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).packs.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the data; hasStableIds returning false tells the list not to rely on them
        // across data changes.
        return groups.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given one; otherwise inflates it without attaching, since
        // the list attaches rows itself.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_group, listView, false);
        ((TextView) view.findViewById(R.id.group_name)).setText(getGroup(groupPosition).name);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_pack, listView, false);
        PackGroup.Pack pack = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.pack_name)).setText(pack.name);
        ((TextView) view.findViewById(R.id.lesson_count)).setText(pack.lessonCountText);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets the list report clicks on pack rows.
        return true;
    }
}
