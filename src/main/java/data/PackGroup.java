/*
 * Plain data for one pack group and its packs, as GroupListAdapter shows them.
 */
package data;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of lesson packs, as MainActivity lists them.
 */
public class PackGroup {
    public int id;
    public String name;
    public List<Pack> packs = new ArrayList<Pack>();

    /**
     * Inner, not static, so each Pack is created through a group, as group.new Pack().
     */
    public class Pack {
        public int id;
        public String name;
        public String lessonCountText;
    }
}
