/*
 * Builds a side panel of up to three columns: groups, the channels of one group, and one channel's
 * program guide split by day. It also tracks which column holds focus. showGroup fills the channel
 * column from channelSource and picks a channel. showGroup and selectChannelAt then ask the EPG
 * manager for that channel's guide and call refreshPrograms, which buckets programs into day
 * offsets, shows one day and picks a program to highlight. Focus lives in focusPanel plus each
 * adapter's focused flag, and the focus methods keep them in step. List positions map to channel
 * indices through the parallel channels and channelIds lists, so both are replaced together.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvedor.player.R;
import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;

import data.AppPrefs;
import data.ChannelGroup;
import epg.EpgTime;
import navigation.ChannelNavigator;
import overlay.GuidePanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class ChannelGuideView extends FrameLayout implements GuidePanel {
    public static final int DEFAULT_INDEX = 0;

    public final ChannelNavigator channelSource;
    public final LinearLayout groupColumn;
    public final RecyclerView groupList;
    public final LinearLayout channelColumn;
    public final TextView channelTitle;
    public final RecyclerView channelList;
    public final TextView emptyMessage;
    public final LinearLayout programColumn;
    public final RecyclerView programList;
    public final TextView prevDayButton;
    public final TextView dayLabel;
    public final TextView nextDayButton;
    public final GroupAdapter groupAdapter;
    public final ChannelAdapter channelAdapter;
    public final MarqueeHelper marqueeHelper;
    public ProgramAdapter programAdapter;

    public EpgManager epgManager;
    public ActivityKeyHandler channelSelectedListener;
    public ActivityTouchHandler programClickListener;
    /**
     * Built by showGroup from the group's indices; getSelectedChannel reads it at the position
     * found in channelIds.
     */
    public ArrayList channels = new ArrayList();
    /**
     * Indices into channelSource.channels for the browsed group, in group order;
     * selectedChannelNumber and currentChannelId hold values from this list, not positions in it.
     */
    public ArrayList channelIds = new ArrayList();
    public int browsedGroupIndex = DEFAULT_INDEX;
    public int currentChannelId = 0;
    /**
     * An entry of channelIds (a channel index), or -1 when the browsed group is empty.
     */
    public int selectedChannelNumber = 0;
    public int selectedProgramIndex = 0;
    /**
     * Day shown in the program column, counted from today: 0 is today, -1 yesterday, 1 tomorrow.
     */
    public int focusedDayOffset = 0;
    /**
     * When positive, refreshPrograms highlights the program around this time instead of the
     * current time.
     */
    public long programFocusTime = 0;
    /**
     * Sorted offsets, within -6 to 1, of days that have programs for the selected channel; rebuilt
     * by refreshPrograms and stepped through by moveDay.
     */
    public ArrayList dayOffsets = new ArrayList();
    /**
     * Mirrors the program column's visibility; focusProgramColumn will not move focus while it is
     * false.
     */
    public boolean programsVisible = false;
    public BrowseCategory focusPanel = BrowseCategory.CHANNELS;

    public ChannelGuideView(Context context, ChannelNavigator channelSource) {
        super(context);
        this.marqueeHelper = new MarqueeHelper();
        this.channelSource = channelSource;

        // The width wraps, so hidden columns collapse the panel.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);

        LinearLayout threeColumn = new LinearLayout(context);
        threeColumn.setOrientation(LinearLayout.HORIZONTAL);
        threeColumn.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Group list (left column, hidden by default).
        this.groupColumn = new LinearLayout(context);
        this.groupColumn.setOrientation(LinearLayout.VERTICAL);
        // Fixed widths of 176, 240 and 372 dp give a panel of at most 788 dp; with the group and
        // program columns gone, the wrapping panel shrinks to the 240 dp channel column.
        this.groupColumn.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(176), ViewGroup.LayoutParams.MATCH_PARENT));
        this.groupColumn.setVisibility(View.GONE);

        TextView groupLabel = new TextView(context);
        groupLabel.setText(R.string.groups);
        groupLabel.setTextColor(-16718337);
        groupLabel.setTextSize(15f);
        groupLabel.setTypeface(Typeface.DEFAULT_BOLD);
        groupLabel.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        groupLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.groupColumn.addView(groupLabel);

        this.groupList = new RecyclerView(context, null);
        this.groupList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        this.groupList.setLayoutManager(new CenteredLinearLayoutManager());
        this.groupList.setBackgroundColor(Color.TRANSPARENT);
        // The lists do not take focus themselves; the active column is kept instead in focusPanel
        // and the adapters' focused flags, which the focus methods set.
        this.groupList.setFocusable(false);
        this.groupColumn.addView(this.groupList);
        threeColumn.addView(this.groupColumn);

        // Channel list.
        this.channelColumn = new LinearLayout(context);
        this.channelColumn.setOrientation(LinearLayout.VERTICAL);
        this.channelColumn.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(240), ViewGroup.LayoutParams.MATCH_PARENT));

        this.channelTitle = new TextView(context);
        this.channelTitle.setText(R.string.channel_list);
        this.channelTitle.setTextColor(-16718337);
        this.channelTitle.setTextSize(15f);
        this.channelTitle.setTypeface(Typeface.DEFAULT_BOLD);
        this.channelTitle.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        this.channelTitle.setSingleLine();
        this.channelTitle.setEllipsize(TextUtils.TruncateAt.END);
        this.channelTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.channelColumn.addView(this.channelTitle);

        this.channelList = new RecyclerView(context, null);
        this.channelList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        this.channelList.setLayoutManager(new CenteredLinearLayoutManager());
        this.channelList.setBackgroundColor(Color.TRANSPARENT);
        this.channelList.setFocusable(false);
        this.channelColumn.addView(this.channelList);

        this.emptyMessage = new TextView(context);
        this.emptyMessage.setTextColor(-6710887);
        this.emptyMessage.setTextSize(13f);
        this.emptyMessage.setGravity(Gravity.CENTER);
        this.emptyMessage.setPadding(dpToPx(16), dpToPx(24), dpToPx(16), dpToPx(16));
        // Shares the column with channelList at the same weight; showGroup makes exactly one of
        // the two visible.
        this.emptyMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        this.emptyMessage.setVisibility(View.GONE);
        this.channelColumn.addView(this.emptyMessage);
        threeColumn.addView(this.channelColumn);

        // Program list (right column, hidden by default).
        this.programColumn = new LinearLayout(context);
        this.programColumn.setOrientation(LinearLayout.VERTICAL);
        this.programColumn.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(372), ViewGroup.LayoutParams.MATCH_PARENT));
        this.programColumn.setVisibility(View.GONE);

        LinearLayout dateTabBar = new LinearLayout(context);
        dateTabBar.setOrientation(LinearLayout.HORIZONTAL);
        dateTabBar.setGravity(Gravity.CENTER_VERTICAL);
        dateTabBar.setBackgroundResource(R.drawable.bg_date_tabs_bar);
        LinearLayout.LayoutParams tabBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36));
        tabBarParams.setMargins(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(4));
        dateTabBar.setLayoutParams(tabBarParams);
        dateTabBar.setPadding(dpToPx(3), dpToPx(2), dpToPx(3), dpToPx(2));

        // The day buttons and label start empty; refreshPrograms sets their text, color and
        // clickability.
        this.prevDayButton = new TextView(context);
        this.prevDayButton.setGravity(Gravity.CENTER);
        this.prevDayButton.setTextSize(11f);
        this.prevDayButton.setTextColor(-7035976);
        this.prevDayButton.setSingleLine(true);
        this.prevDayButton.setOnClickListener(new StepClickListener(this, 0));
        dateTabBar.addView(this.prevDayButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        this.dayLabel = new TextView(context);
        this.dayLabel.setGravity(Gravity.CENTER);
        this.dayLabel.setTextSize(12f);
        this.dayLabel.setTypeface(Typeface.DEFAULT_BOLD);
        this.dayLabel.setTextColor(-16718337);
        this.dayLabel.setBackgroundResource(R.drawable.bg_date_capsule);
        this.dayLabel.setSingleLine(true);
        // The weights 1, 1.25 and 1 split what is left after margins and padding: a 372 dp column
        // loses 20 dp of margins and 6 dp of padding, leaving 346 dp, so the day label gets about
        // 133 dp and each neighbor about 106 dp.
        dateTabBar.addView(this.dayLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.25f));

        this.nextDayButton = new TextView(context);
        this.nextDayButton.setGravity(Gravity.CENTER);
        this.nextDayButton.setTextSize(11f);
        this.nextDayButton.setTextColor(-7035976);
        this.nextDayButton.setSingleLine(true);
        this.nextDayButton.setOnClickListener(new StepClickListener(this, 1));
        dateTabBar.addView(this.nextDayButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        this.programColumn.addView(dateTabBar);

        this.programList = new RecyclerView(context, null);
        this.programList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        this.programList.setLayoutManager(new CenteredLinearLayoutManager());
        this.programList.setBackgroundColor(Color.TRANSPARENT);
        this.programList.setFocusable(false);
        this.programColumn.addView(this.programList);
        threeColumn.addView(this.programColumn);

        addView(threeColumn);
        // Runs only after all three columns exist, since it colors each of them.
        applyTheme();

        this.groupAdapter = new GroupAdapter(context, channelSource);
        this.groupList.setAdapter(this.groupAdapter);

        this.channelAdapter = new ChannelAdapter(context, channelSource, this.marqueeHelper);
        this.channelList.setAdapter(this.channelAdapter);

        // Each ItemClickHandler gets its own number: 0 for groups, 1 for channels, and 2 for
        // programs in refreshPrograms.
        this.groupAdapter.listener = new ItemClickHandler(this, 0);
        this.channelAdapter.listener = new ItemClickHandler(this, 1);
    }

    public static String groupLabel(Context context, ChannelGroup group) {
        // Favorites is checked first, so a group flagged both as favorites and as all gets the
        // starred label; any other group shows its own name.
        if (group.isFavorites) {
            return "★ " + context.getString(R.string.group_favorites);
        }
        return group.isAll ? context.getString(R.string.group_all) : group.name;
    }

    private void setGroupColumnVisible(boolean visible) {
        if (groupColumn == null) return;
        // Acts only on a real change. On showing, it scrolls to the browsed group, since a scroll
        // asked for while the column was gone may not have taken effect.
        if (groupColumn.getVisibility() == View.VISIBLE != visible) {
            groupColumn.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                scrollToCenter(groupList, browsedGroupIndex, 44);
            }
        }
    }

    private void setProgramsFocused(boolean focused) {
        // No-op until refreshPrograms has installed a ProgramAdapter; the adapter is refreshed
        // only when its flag actually changes.
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = programList.getAdapter();
        if (adapter instanceof ProgramAdapter) {
            ProgramAdapter programAdapter = (ProgramAdapter)adapter;
            if (programAdapter.focused != focused) {
                programAdapter.focused = focused;
                programAdapter.refresh();
            }
        }
    }

    public final void applyTheme() {
        // Values 1 and 2 get their own column colors; any other value, 0 included, falls to the
        // last set. Only 2 paints the panel's own background, and the others leave it transparent
        // behind the colored columns.
        int theme = AppPrefs.getSidebarOpacity();
        setAlpha(1.0f);
        int channelColor;
        int programColor;
        int groupColor;
        if (theme == 1) {
            setBackgroundColor(Color.TRANSPARENT);
            channelColor = -536014566;
            programColor = -435679980;
            groupColor = -653191651;
        } else if (theme == 2) {
            setBackgroundColor(-15920870);
            channelColor = -15920870;
            programColor = -16249580;
            groupColor = -15657443;
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            channelColor = -1290989286;
            programColor = -1073214188;
            groupColor = -1508829667;
        }
        if (channelColumn != null) {
            channelColumn.setBackgroundColor(channelColor);
        }
        if (programColumn != null) {
            programColumn.setBackgroundColor(programColor);
        }
        if (groupColumn != null) {
            groupColumn.setBackgroundColor(groupColor);
        }
    }

    public final void confirmSelectedChannel() {
        // Plays the highlighted channel by handing its index to the activity reached through the
        // listener, which must be a MainActivityCallbacks or the cast fails. Nothing happens
        // without a listener or a selected channel, as in an empty group where
        // selectedChannelNumber is -1. A pending action on the activity runs after playChannel,
        // and only then is its flag cleared.
        Channel channel = getSelectedChannel();
        if (channelSelectedListener != null && channel != null) {
            int channelIndex = selectedChannelNumber;
            MainActivity activity = ((MainActivityCallbacks)channelSelectedListener).activity;
            activity.currentIndex = channelIndex;
            activity.playChannel(channelIndex);
            if (activity.hasPendingAction) {
                activity.runPendingAction();
                activity.hasPendingAction = false;
            }
        }
    }
    public final int dpToPx(int dp) {
        // Rounds density times dp to the nearest pixel: at density 1.5, 11 dp gives 16.5, rounded
        // to 17 px; at 2.0, 176 dp gives 352 px.
        return Math.round(getContext().getResources().getDisplayMetrics().density * ((float)dp));
    }

    /**
     * Offsets -1, 0 and 1 get a relative word before the date; others show only the date, e.g. -3
     * gives just "MM-dd".
     */
    public final String formatDayLabel(int dayOffset) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so offset -1 on January 1 yields 12-31.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        String date = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(cal.getTime());
        if (dayOffset == 0) {
            return getContext().getString(R.string.day_today) + " " + date;
        }
        if (dayOffset == -1) {
            return getContext().getString(R.string.day_yesterday) + " " + date;
        }
        if (dayOffset == 1) {
            return getContext().getString(R.string.day_tomorrow) + " " + date;
        }
        return date;
    }

    public final void hideProgramColumn() {
        if (programColumn == null) return;
        programColumn.setVisibility(View.GONE);
        programsVisible = false;
        // Focus left on a hidden column would have nowhere visible to act, so it moves back to the
        // channels when the programs held it.
        if (focusPanel == BrowseCategory.PROGRAMS) {
            focusChannelColumn();
        }
    }

    public final void focusChannelColumn() {
        // Hides groups, clears the group and program focus flags and sets the channel flag,
        // refreshing each adapter only when its flag changes. The runnable is posted to the list
        // rather than run at once, so it runs on a later pass of the main thread.
        focusPanel = BrowseCategory.CHANNELS;
        setGroupColumnVisible(false);
        if (groupAdapter.focused) {
            groupAdapter.focused = false;
            groupAdapter.refresh();
        }
        if (!channelAdapter.focused) {
            channelAdapter.focused = true;
            channelAdapter.refresh();
        }
        setProgramsFocused(false);
        channelList.post(new androidx.activity.TargetRunnable(13, channelAdapter));
    }

    public int getBrowsedGroupIndex() {
        return browsedGroupIndex;
    }

    public BrowseCategory getFocusPanel() {
        return focusPanel;
    }

    public Channel getSelectedChannel() {
        // A selectedChannelNumber of -1, or a number not in the browsed group, gives indexOf -1
        // and so null.
        int pos = channelIds.indexOf(selectedChannelNumber);
        return pos >= 0 && pos < channels.size() ? (Channel)channels.get(pos) : null;
    }

    public int getSelectedChannelIndex() {
        return selectedChannelNumber;
    }

    public EpgManager.Program getSelectedProgram() {
        // Null until refreshPrograms installs a ProgramAdapter, and null when selectedProgramIndex
        // falls outside the shown day's list.
        RecyclerView.Adapter adapter = programList.getAdapter();
        if (adapter instanceof ProgramAdapter) {
            ProgramAdapter programAdapter = (ProgramAdapter)adapter;
            if (selectedProgramIndex >= 0) {
                ArrayList programs = programAdapter.programs;
                if (selectedProgramIndex < programs.size()) {
                    return (EpgManager.Program)programs.get(selectedProgramIndex);
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    public final void focusGroupColumn() {
        // Focus on groups shows the group column and clears the channel and program flags,
        // refreshing each adapter only on change.
        focusPanel = BrowseCategory.GROUPS;
        setGroupColumnVisible(true);
        if (!groupAdapter.focused) {
            groupAdapter.focused = true;
            groupAdapter.refresh();
        }
        if (channelAdapter.focused) {
            channelAdapter.focused = false;
            channelAdapter.refresh();
        }
        setProgramsFocused(false);
    }

    public final void focusProgramColumn() {
        // Returns early while no program column is shown, so focus is not moved onto a hidden
        // column; the posted runnable gets the adapter made by the latest refreshPrograms.
        if (!programsVisible) return;
        focusPanel = BrowseCategory.PROGRAMS;
        setGroupColumnVisible(false);
        if (groupAdapter.focused) {
            groupAdapter.focused = false;
            groupAdapter.refresh();
        }
        if (channelAdapter.focused) {
            channelAdapter.focused = false;
            channelAdapter.refresh();
        }
        setProgramsFocused(true);
        programList.post(new androidx.activity.TargetRunnable(15, programAdapter));
    }

    public final boolean moveDay(int delta) {
        int newIndex;
        // Steps through dayOffsets by position, not by value, clamped to its ends. It returns
        // false when there are no days, when the focused day is not in the list, or when clamping
        // leaves the position unchanged. With [-2, -1, 0, 1] and day 1 focused, +1 clamps back to
        // position 3 and returns false, while -2 moves to position 1, day -1, and reloads. Missing
        // days are skipped: from -3 in [-5, -3, 0], +1 goes to 0.
        if (dayOffsets == null || dayOffsets.isEmpty()) {
            newIndex = -1;
        } else {
            int current = dayOffsets.indexOf(focusedDayOffset);
            if (current < 0) {
                newIndex = -1;
            } else {
                int target = Math.max(0, Math.min(dayOffsets.size() - 1, current + delta));
                newIndex = target != current ? target : -1;
            }
        }
        if (newIndex < 0) return false;
        focusedDayOffset = ((Integer)dayOffsets.get(newIndex)).intValue();
        refreshPrograms();
        return true;
    }

    public final void refreshPrograms() {
        Channel selected = getSelectedChannel();
        // Does nothing without a selected channel or an EPG manager; a channel with no programs at
        // all hides the column.
        if (selected == null||epgManager == null||programColumn == null) return;

        List programs = epgManager.getPrograms(selected);
        if (programs.isEmpty()) {
            hideProgramColumn();
            return;
        }

        // Offsets are differences of EpgTime.dayIndex values. The TreeSet sorts them and drops
        // duplicates, and only offsets from six days back through tomorrow are kept.
        long today = EpgTime.dayIndex(System.currentTimeMillis());
        TreeSet offsets = new TreeSet();
        Iterator iterator = programs.iterator();
        while (iterator.hasNext()) {
            int offset = (int)(EpgTime.dayIndex(((EpgManager.Program) iterator.next()).startTime) - today);
            if (offset >= -6 && offset <= 1) {
                offsets.add(Integer.valueOf(offset));
            }
        }

        dayOffsets = new ArrayList(offsets);
        // A focused day with no programs is replaced by today when present (or when no day
        // qualifies), otherwise by the day nearest today. Ties go to the earlier day because only
        // a strictly smaller distance replaces: for [-3, -2, 1] the pick goes -3, then -2, then 1;
        // for [-1, 1] it stays -1.
        if (!dayOffsets.contains(focusedDayOffset)) {
            focusedDayOffset = dayOffsets.isEmpty() || dayOffsets.contains(0) ? 0 : ((Integer)dayOffsets.get(0)).intValue();
            for (Integer offset : (ArrayList<Integer>)dayOffsets) {
                if (Math.abs(offset) < Math.abs(focusedDayOffset)) {
                    focusedDayOffset = offset;
                }
            }
        }

        // Only programs starting on the focused day are listed.
        long targetDay = EpgTime.dayIndex(System.currentTimeMillis()) + focusedDayOffset;
        ArrayList filtered = new ArrayList();
        iterator = programs.iterator();
        while (iterator.hasNext()) {
            EpgManager.Program program = (EpgManager.Program) iterator.next();
            if (EpgTime.dayIndex(program.startTime) == targetDay) {
                filtered.add(program);
            }
        }

        // A fresh adapter is made on every refresh; its focus flag is synced below from
        // focusPanel.
        programAdapter = new ProgramAdapter(getContext(), filtered, marqueeHelper);
        programAdapter.channel = selected;
        programAdapter.refresh();
        programAdapter.clickListener = new ItemClickHandler(this, 2);
        programList.setAdapter(programAdapter);
        programColumn.setVisibility(View.VISIBLE);
        programsVisible = true;

        // Highlighting by time applies only when the focused day is the focus time's own day;
        // otherwise the first program is highlighted.
        long focusTime = programFocusTime > 0 ? programFocusTime : System.currentTimeMillis();
        int focusIndex = 0;
        if (focusedDayOffset == (int)(EpgTime.dayIndex(focusTime) - today)) {
            // The airing program wins; otherwise the last one started before the focus time.
            for (int i = 0; i < filtered.size(); i++) {
                // With programs 10:00–11:00, 11:00–12:00 and 12:00–13:00, a focus time of 11:30
                // stops at the second as airing. 13:30 runs through all three and keeps the last,
                // and a time before 10:00 keeps 0. The break at the first later start holds only
                // if filtered is in start-time order.
                EpgManager.Program p = (EpgManager.Program)filtered.get(i);
                if (focusTime >= p.startTime && focusTime < p.endTime) {
                    focusIndex = i;
                    break;
                }
                if (p.startTime <= focusTime) {
                    focusIndex = i;
                } else {
                    break;
                }
            }
        }

        // getSelectedProgram reads this index, so it is kept equal to the adapter's selected
        // position.
        selectedProgramIndex = focusIndex;
        programAdapter.setSelectedPosition(focusIndex);
        boolean panelFocused = (focusPanel == BrowseCategory.PROGRAMS);
        if (programAdapter.focused != panelFocused) {
            programAdapter.focused = panelFocused;
            programAdapter.refresh();
        }
        scrollToCenter(programList, focusIndex, 40);

        if (dayLabel == null) return;
        int prevOffset = focusedDayOffset - 1;
        int nextOffset = focusedDayOffset + 1;
        dayLabel.setText(formatDayLabel(focusedDayOffset));
        // Neighbor buttons always show the adjacent date, but are clickable and in the active
        // color only when that day is in dayOffsets; at day -6 the previous button shows day -7's
        // date and is disabled.
        if (prevDayButton != null) {
            boolean hasPrev = dayOffsets.contains(prevOffset);
            prevDayButton.setText(formatDayLabel(prevOffset));
            prevDayButton.setTextColor(hasPrev ? -7035976 : -12102295);
            prevDayButton.setClickable(hasPrev);
        }
        if (nextDayButton != null) {
            boolean hasNext = dayOffsets.contains(nextOffset);
            nextDayButton.setText(formatDayLabel(nextOffset));
            nextDayButton.setTextColor(hasNext ? -7035976 : -12102295);
            nextDayButton.setClickable(hasNext);
        }
    }

    /**
     * Negative positions and layout managers that are not linear are ignored. Before layout, when
     * the height is 0, the call retries after a post while the list is shown.
     */
    public final void scrollToCenter(final RecyclerView view, final int position, final int offset) {
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        if (position < 0 || !(lm instanceof LinearLayoutManager)) return;
        final LinearLayoutManager llm = (LinearLayoutManager)lm;
        if (view.getHeight() == 0) {
            // A hidden guide is never laid out: retrying then would spin; opening it scrolls again.
            if (view.isShown()) view.post(new Runnable() {
                     @Override
                     public void run() {
                         scrollToCenter(view, position, offset);
                     }
                 });
            return;
        }

        // Adapter positions of the first and last visible rows, scanned from each end of the
        // children; -1 when none is found.
        View firstChild = llm.findOneVisibleChild(0, llm.getChildCount(), false);
        int firstVisible = firstChild == null ? -1 : RecyclerView.LayoutManager.getPosition(firstChild);
        View lastChild = llm.findOneVisibleChild(llm.getChildCount() - 1, -1, false);
        int lastVisible = lastChild == null ? -1 : RecyclerView.LayoutManager.getPosition(lastChild);
        // A target within one row of the visible range is smooth-scrolled into view: with rows 10
        // to 18 visible, 9 through 19 scroll smoothly and 25 jumps.
        if (firstVisible != -1 && position >= firstVisible - 1 && position <= lastVisible + 1) {
            view.smoothScrollToPosition(position);
            return;
        }

        // Far from the visible range: jump so the item lands near the middle.
        int padding = Math.max(0, (view.getHeight() - dpToPx(offset)) / 2);
        llm.mPendingScrollPosition = position;
        llm.mPendingScrollPositionOffset = padding;
        a3.SavedState state = llm.mPendingSavedState;
        if (state != null) {
            state.mAnchorPosition = -1;
        }
        llm.requestLayout();
    }

    public final void selectChannelAt(int index) {
        // index is a position in the channel list; out-of-range positions are ignored. The old and
        // new hover rows are redrawn, and the guide is requested before the program column is
        // rebuilt from what the manager holds at that moment.
        if (index >= 0 && index < channelIds.size()) {
            int oldIndex = channelIds.indexOf(selectedChannelNumber);
            selectedChannelNumber = ((Integer)channelIds.get(index)).intValue();
            channelAdapter.hoverIndex = index;
            if (oldIndex >= 0) {
                channelAdapter.refreshItem(oldIndex);
            }
            if (index >= 0) {
                channelAdapter.refreshItem(index);
            }
            scrollToCenter(channelList, index, 60);

            Channel selected = getSelectedChannel();
            if (selected == null) {
                hideProgramColumn();
            } else {
                if (epgManager != null) {
                    epgManager.requestGuide(selected);
                }
                refreshPrograms();
            }
        }
    }
    public final void showGroup(int groupIndex, int focusChannelNumber) {
        // A missing group falls back to index 1, and if that is missing too nothing changes.
        // focusChannelNumber is a channel index: with members [4, 7, 9], 7 selects position 1,
        // while an absent 5 falls back to position 0, channel 4.
        ChannelGroup group = channelSource.getGroup(groupIndex);
        if (group == null) {
            groupIndex = 1;
            group = channelSource.getGroup(1);
            if (group == null) return;
        }

        browsedGroupIndex = groupIndex;
        // Mirror the group's members locally and in order.
        ArrayList groupChannels = new ArrayList();
        ChannelGroup sourceGroup = channelSource.getGroup(groupIndex);
        if (sourceGroup != null) {
            Iterator iterator = sourceGroup.channelIndices.iterator();
            while (iterator.hasNext()) {
                int idx = ((Integer) iterator.next()).intValue();
                // Indices outside channelSource.channels are skipped rather than read.
                if (idx >= 0 && idx < ((List) channelSource.channels).size()) {
                    groupChannels.add((Channel) ((List) channelSource.channels).get(idx));
                }
            }
        }

        channels = groupChannels;
        channelIds = new ArrayList(group.channelIndices);
        channelTitle.setText(groupLabel(getContext(), group));
        // Only the old and new group rows are redrawn.
        int oldGroup = groupAdapter.selectedIndex;
        if (oldGroup != groupIndex) {
            groupAdapter.selectedIndex = groupIndex;
            groupAdapter.refreshItem(oldGroup);
            groupAdapter.refreshItem(groupAdapter.selectedIndex);
        }

        scrollToCenter(groupList, groupIndex, 44);
        int targetChannelPos = channelIds.indexOf(focusChannelNumber);
        if (targetChannelPos < 0) targetChannelPos = 0;
        boolean isEmpty = channels.isEmpty();
        // -1 marks no selection in an empty group.
        selectedChannelNumber = isEmpty ? -1 : ((Integer)channelIds.get(targetChannelPos)).intValue();
        // The playing channel's row is marked only if that channel belongs to this group;
        // otherwise currentPos is -1.
        int currentPos = channelIds.indexOf(currentChannelId);
        // The adapter gets its own copies of both lists, so later reassignment of the view's lists
        // does not change what it shows.
        channelAdapter.channels = new ArrayList(channels);
        channelAdapter.numbers = new ArrayList(channelIds);
        channelAdapter.selectedIndex = currentPos;
        channelAdapter.hoverIndex = isEmpty ? -1 : targetChannelPos;
        channelAdapter.refresh();

        // Empty groups show a message instead of a list.
        emptyMessage.setText(group.isFavorites ? R.string.favorites_empty : R.string.group_empty);
        emptyMessage.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        channelList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (isEmpty) {
            hideProgramColumn();
            return;
        }

        scrollToCenter(channelList, targetChannelPos, 60);
        Channel selected = getSelectedChannel();
        if (selected == null) {
            hideProgramColumn();
        } else {
            if (epgManager != null) {
                epgManager.requestGuide(selected);
            }
            refreshPrograms();
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The marquee stops whenever the panel becomes invisible or gone.
        if (visibility != View.VISIBLE) {
            marqueeHelper.stopMarquee();
        }
    }

    public void setCurrentChannel(int number) {
        // Kept even when the channel is not in the browsed group, so a later showGroup can mark
        // it; until then pos is -1 and no row is marked.
        currentChannelId = number;
        int pos = channelIds.indexOf(number);
        int oldPos = channelAdapter.selectedIndex;
        channelAdapter.selectedIndex = pos;
        if (oldPos >= 0) {
            channelAdapter.refreshItem(oldPos);
        }
        if (channelAdapter.selectedIndex >= 0) {
            channelAdapter.refreshItem(channelAdapter.selectedIndex);
        }
    }

    public void setEpgManager(EpgManager epgManager) {
        this.epgManager = epgManager;
        // A null manager is passed to the channel adapter too, and then nothing is registered.
        channelAdapter.epgManager = epgManager;
        channelAdapter.refresh();
        if (this.epgManager != null) {
            // A new KeyCallbackRef is made on each call, so the contains check stops double
            // registration only if KeyCallbackRef compares equal by content.
            KeyCallbackRef listener = new KeyCallbackRef(this, 0);
            if (!this.epgManager.listeners.contains(listener)) {
                this.epgManager.listeners.add(listener);
            }
        }
    }

    public void setOnChannelSelectedListener(ActivityKeyHandler listener) {
        this.channelSelectedListener = listener;
    }

    public void setOnProgramClickListener(ActivityTouchHandler listener) {
        this.programClickListener = listener;
    }

    public void setProgramFocusTime(long timestamp) {
        // The timestamp is always stored, but one outside six days back through tomorrow leaves
        // the focused day alone. For example, a timestamp three days ahead keeps the current day,
        // and refreshPrograms then highlights by time only if that day matches.
        programFocusTime = timestamp;
        long today = EpgTime.dayIndex(System.currentTimeMillis());
        int targetOffset = (int)(EpgTime.dayIndex(timestamp) - today);
        if (targetOffset >= -6 && targetOffset <= 1) {
            focusedDayOffset = targetOffset;
        }
        refreshPrograms();
    }
}
