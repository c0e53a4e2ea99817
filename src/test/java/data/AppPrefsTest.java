/*
 * Checks that AppPrefs.put tells every registered subscriber the key it wrote, even when the value
 * repeats, and that getEpgUrls chooses between the playlist's embedded guide list and the user's
 * comma-separated list by the app_epg_preference setting. The subscribers list is static, so
 * tearDown removes the subscriber after each test.
 */
package data;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import com.orhanobut.hawk.Hawk;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final List<String> told = new ArrayList<>();
    private final Consumer<String> subscriber = told::add;

    @After
    public void tearDown() {
        AppPrefs.subscribers.remove(subscriber);
    }

    @Test
    public void everyWriteReachesSubscribers() {
        AppPrefs.subscribers.add(subscriber);
        AppPrefs.put("app_m3u_file_path", "/x.m3u");
        // Writing the same value again still notifies, so told holds the key twice.
        AppPrefs.put("app_m3u_file_path", "/x.m3u");
        AppPrefs.put("app_sidebar_opacity", 2);
        assertEquals(Arrays.asList("app_m3u_file_path", "app_m3u_file_path", "app_sidebar_opacity"), told);
        assertEquals("/x.m3u", AppPrefs.getM3uFilePath());
        assertEquals(2, AppPrefs.getSidebarOpacity());
    }

    @Test
    public void epgUrlsFollowThePreference() {
        // Written through Hawk directly, so no subscriber hears it.
        Hawk.put(AppPrefs.KEY_M3U_EPG_URLS, "http://127.0.0.1/m3u.xml");
        assertEquals(Collections.singletonList("http://127.0.0.1/m3u.xml"), AppPrefs.getEpgUrls());
        // The user list is split on commas and each entry trimmed, dropping the surrounding spaces
        // and the trailing newline.
        AppPrefs.put("app_epg_url", " http://127.0.0.1/a.xml, http://127.0.0.1/b.xml\n");
        assertEquals(Arrays.asList("http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml"), AppPrefs.getEpgUrls());
        AppPrefs.put("app_epg_preference", "m3u");
        assertEquals(Collections.singletonList("http://127.0.0.1/m3u.xml"), AppPrefs.getEpgUrls());
        AppPrefs.put("app_epg_preference", "user");
        AppPrefs.put("app_epg_url", "");
        // With preference user and an empty user entry, the result is empty rather than the
        // embedded list.
        assertEquals(Collections.emptyList(), AppPrefs.getEpgUrls());
    }
}
