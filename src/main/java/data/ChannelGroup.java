/*
 * Plain holder for one guide group; the owner fills channelIndices after construction, and the
 * list is mutable and exposed directly, so whoever builds the group must clear it before
 * refilling.
 */
package data;

import java.util.ArrayList;
import java.util.List;

/** A group of the guide: All, Favourites or one playlist group, as indices into the channel list. */
public final class ChannelGroup {
    public final String name;
    public final boolean isAll;
    public final boolean isFavorites;
    /** Global channel indices (the channel number minus one), in playlist order. */
    public final List<Integer> channelIndices = new ArrayList<>();

    public ChannelGroup(String name, boolean isAll, boolean isFavorites) {
        this.name = name;
        this.isAll = isAll;
        this.isFavorites = isFavorites;
    }
}
