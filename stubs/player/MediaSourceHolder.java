// Stand-in for the media engine library: one media source in the playlist with its latest timeline.
package player;

import timeline.Timeline;

public class MediaSourceHolder {
    public Timeline timeline;
}
