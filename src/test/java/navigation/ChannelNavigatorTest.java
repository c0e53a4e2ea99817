/*
 * Checks how ChannelNavigator builds groups from a parsed playlist and keeps favourites by channel
 * name across new navigators. The playlist holds four channels: One and Four in group B, Three in
 * group A and Loose with no group. setChannels must run before groups, favourites or positions are
 * used, and positions count within the selected group.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvedor.player.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.ChannelRepository;

@RunWith(RobolectricTestRunner.class)
public class ChannelNavigatorTest {
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"B\",One\nhttp://127.0.0.1/1\n"
            + "#EXTINF:-1,Loose\nhttp://127.0.0.1/2\n"
            + "#EXTINF:-1 group-title=\"A\",Three\nhttp://127.0.0.1/3\n"
            + "#EXTINF:-1 group-title=\"B\",Four\nhttp://127.0.0.1/4\n";

    @Test
    public void groupsAndFavouritesSurviveANewNavigator() {
        List<Channel> channels = ChannelRepository.parse(PLAYLIST, true, new ArrayList<>());
        ChannelNavigator nav = new ChannelNavigator();
        nav.setChannels(channels, channels);
        // The groups are All, Favourites, B and A; B comes before A in first-seen order, and Loose
        // adds no group of its own.
        assertEquals(4, nav.groups.size());
        assertTrue(nav.getGroup(0).isAll);
        assertEquals(Arrays.asList(0, 1, 2, 3), nav.getGroup(0).channelIndices);
        assertTrue(nav.getGroup(1).isFavorites);
        assertEquals("B", nav.getGroup(2).name);
        assertEquals(Arrays.asList(0, 3), nav.getGroup(2).channelIndices);
        assertEquals("A", nav.getGroup(3).name);
        // An index past the last group gives null rather than an exception.
        assertNull(nav.getGroup(4));

        // true means the channel was added to the favourites.
        assertTrue(nav.toggleFavorite(channels.get(3)));
        assertEquals(Arrays.asList(3), nav.getGroup(1).channelIndices);

        // A new navigator sees "Four" after setChannels, so favourites are stored by name outside
        // the navigator object.
        ChannelNavigator restarted = new ChannelNavigator();
        restarted.setChannels(channels, channels);
        assertTrue(restarted.favoriteNames.contains("Four"));
        assertEquals(Arrays.asList(3), restarted.getGroup(1).channelIndices);
        // Toggling an existing favourite removes it and returns false; the removal is stored too,
        // so the next navigator starts with none.
        assertFalse(restarted.toggleFavorite(channels.get(3)));
        assertTrue(new ChannelNavigator().favoriteNames.isEmpty());
    }

    @Test
    public void positionsAreInTheSelectedGroup() {
        List<Channel> channels = ChannelRepository.parse(PLAYLIST, true, new ArrayList<>());
        ChannelNavigator nav = new ChannelNavigator();
        nav.setChannels(channels, channels);
        // In the All group channel index 3 is at position 3; in group B, whose indices are 0 and
        // 3, it is at position 1, and channel 1, absent from B, gives -1.
        assertEquals(3, nav.positionOf(3));
        nav.setSelectedGroup(2);
        assertEquals(1, nav.positionOf(3));
        assertEquals(-1, nav.positionOf(1));
        // Position 1 of group B is channel index 3, which is Four.
        nav.select(1);
        assertEquals("Four", nav.getSelectedChannel().name);
    }
}
