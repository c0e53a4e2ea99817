/*
 * Main-thread browsing state: a private copy of the playlist, the groups derived from it, the
 * favourite names, and the selected group and position. The constructor and setChannels rebuild
 * every group; toggleFavorite saves the names and rebuilds only group 1. The selection is kept as
 * a position inside the selected group and turned into a channel only when asked, through that
 * group's channelIndices; a rebuild does not reset selected, so the same position can then name
 * another channel.
 */
package navigation;

import com.melvedor.player.model.Channel;
import com.orhanobut.hawk.Hawk;

import data.AppPrefs;
import data.ChannelGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The channel list as the guide browses it: group 0 "All", group 1 "Favourites", then the
 * playlist's groups in order of first appearance. Favourites are channel names kept in the prefs
 * store, so they survive a restart. Used on the main thread.
 */
public final class ChannelNavigator {
    /**
     * Stored as favourite names joined by line breaks.
     */
    public static final String KEY_FAVORITES = "app_favorite_channels";

    /** The full playlist in order; a channel's index is its number minus one. */
    public List<Channel> channels = Collections.emptyList();
    /**
     * Always All at index 0 and Favourites at 1, then the named groups.
     */
    public final List<ChannelGroup> groups = new ArrayList<>();
    /**
     * Insertion order is kept, so the saved string lists favourites in the order they were added.
     */
    public final Set<String> favoriteNames = new LinkedHashSet<>();
    public int selectedGroup = 0;
    /** Selected position inside the selected group, -1 for none. */
    public int selected = -1;

    public ChannelNavigator() {
        // An empty stored value splits into one empty name, which is skipped.
        for (String name : Hawk.get(KEY_FAVORITES, "").split("\n")) {
            if (!name.isEmpty()) favoriteNames.add(name);
        }
        rebuildGroups();
    }

    /** Takes a newly loaded playlist (published is the list posted, all the repository's). */
    public void setChannels(List<Channel> published, List<Channel> all) {
        // The posted list is preferred; with both null the playlist becomes empty.
        List<Channel> list = published != null ? published : all;
        // Copied so later changes to the caller's list cannot shift the indices the groups hold.
        channels = list == null ? Collections.<Channel>emptyList() : new ArrayList<>(list);
        rebuildGroups();
    }

    /** Null when out of range. */
    public ChannelGroup getGroup(int index) {
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }

    public void setSelectedGroup(int index) {
        // An out-of-range index is ignored, and the position inside the group is left as it was.
        if (getGroup(index) != null) selectedGroup = index;
    }

    /** Position of a global channel index in the selected group, -1 when it is not there. */
    public int positionOf(int channelIndex) {
        ChannelGroup group = getGroup(selectedGroup);
        // indexOf boxes the int, so this searches for the value rather than treating it as a
        // position.
        return group == null ? -1 : group.channelIndices.indexOf(channelIndex);
    }

    /** Selects a position of the selected group. */
    public void select(int position) {
        // Not range-checked; getSelectedChannel returns null for any position outside the group.
        selected = position;
    }

    /** The selected channel, or null. */
    public Channel getSelectedChannel() {
        ChannelGroup group = getGroup(selectedGroup);
        if (group == null || selected < 0 || selected >= group.channelIndices.size()) return null;
        int index = group.channelIndices.get(selected);
        return index < channels.size() ? channels.get(index) : null;
    }

    /** Adds the channel to the favourites or removes it, saves the set; returns true when it is now a favourite. */
    public boolean toggleFavorite(Channel channel) {
        if (channel == null || channel.name == null) return false;
        // Set.add returns false when the name is already there, so a second call removes it: a
        // toggle.
        boolean added = favoriteNames.add(channel.name);
        if (!added) favoriteNames.remove(channel.name);
        // Going through AppPrefs.put notifies its subscribers with this key.
        AppPrefs.put(KEY_FAVORITES, String.join("\n", favoriteNames));
        // Only the favourites group changes, so the other groups keep their positions.
        rebuildFavorites();
        return added;
    }

    private void rebuildGroups() {
        groups.clear();
        // The fixed groups have no name; isAll and isFavorites identify them.
        ChannelGroup all = new ChannelGroup(null, true, false);
        groups.add(all);
        groups.add(new ChannelGroup(null, false, true));
        // Keeps first-appearance order: groups [News, Sport, News] give News with indices 0 and 2,
        // then Sport with 1.
        Map<String, ChannelGroup> byName = new LinkedHashMap<>();
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = channels.get(i);
            all.channelIndices.add(i);
            // Ungrouped channels are listed in All, and in Favourites when marked.
            if (ch.group == null || ch.group.isEmpty()) continue;
            ChannelGroup g = byName.get(ch.group);
            if (g == null) {
                g = new ChannelGroup(ch.group, false, false);
                byName.put(ch.group, g);
            }
            g.channelIndices.add(i);
        }
        groups.addAll(byName.values());
        rebuildFavorites();
        // Falls back to All when the selected group no longer exists after a reload.
        if (getGroup(selectedGroup) == null) selectedGroup = 0;
    }

    private void rebuildFavorites() {
        ChannelGroup fav = groups.get(1);
        fav.channelIndices.clear();
        for (int i = 0; i < channels.size(); i++) {
            // Matched by name, so every channel with a favourite's name is included, e.g. two
            // unmerged channels of the same name.
            if (favoriteNames.contains(channels.get(i).name)) fav.channelIndices.add(i);
        }
    }
}
