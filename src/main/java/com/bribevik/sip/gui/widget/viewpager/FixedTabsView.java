/*
 * Builds a horizontal row of tabs for a ViewPager, one per page, and keeps the row in step with
 * the pager. Tab views come from the EmojiTabProvider, while the page count comes from the pager's
 * own adapter. Each view is wrapped in a TabBadgeView stored at its page position, so badges can
 * be shown or hidden by position. Taps switch the pager page, page selection updates the selected
 * tab, and when scrolling settles the current page is sent to an optional Handler.
 */
package com.bribevik.sip.gui.widget.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.vtr.softphone.R;

import unnamed.AppConfig;
import unnamed.EmojiTabProvider;
import unnamed.TabBadgeView;
import unnamed.UiEvent;
import unnamed.ValueChecks;
import unnamed.ViewPagerTabButton;

public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private final Context context;

    private Handler handler;

    private final ArrayList<TabBadgeView> tabs = new ArrayList<>();

    private EmojiTabProvider adapter;

    private final Drawable separatorDrawable;
    private int separatorColor = 0xFF636363;
    private int separatorMarginTop = 12;
    private int separatorMarginBottom = 21;
    private ViewPager viewPager;
    private int currentPage;

    public FixedTabsView(final Context context) {
        this(context, null);
    }

    public FixedTabsView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedTabsView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);

        this.context = context;

        // Divider colour, margins and drawable come from the ViewPagerExtensions attributes,
        // falling back to the field defaults. The TypedArray must be recycled after reading.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerExtensions, defStyle, 0);

        separatorColor = ta.getColor(R.styleable.ViewPagerExtensions_dividerColor, separatorColor);
        separatorMarginTop = ta.getDimensionPixelSize(R.styleable.ViewPagerExtensions_dividerMarginTop, separatorMarginTop);
        separatorMarginBottom = ta.getDimensionPixelSize(R.styleable.ViewPagerExtensions_dividerMarginBottom, separatorMarginBottom);
        separatorDrawable = ta.getDrawable(R.styleable.ViewPagerExtensions_dividerDrawable);

        ta.recycle();

        currentPage = 0;

        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    public void setAdapter(EmojiTabProvider adapter) {
        this.adapter = adapter;

        // Tabs are built only once both the pager and the adapter are set, whichever setter is
        // called last.
        if (viewPager != null && this.adapter != null) {
            populateTabs();
        }
    }

    public void setViewPager(final ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.setOnPageChangeListener(this);

        if (this.viewPager != null && adapter != null) {
            populateTabs();
        }
    }

    private void populateTabs() {
        // Rebuilding starts from an empty row, so repeated calls do not duplicate tabs.
        removeAllViews();
        tabs.clear();

        if (adapter == null) {
            return;
        }

        // For 3 pages this adds tab, divider, tab, divider, tab: five children. The tabs list
        // holds three entries whose indices match page numbers.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final View view = adapter.createTab(i);
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(view);
            TabBadgeView tab = new TabBadgeView(context, view);
            tabs.add(tab);
            if (i != viewPager.getAdapter().getCount() - 1) {
                addView(getSeparator());
            }
            // Copied into a final local so the click listener captures this tab's page.
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(position);
                }
            });
        }

        // Marks the pager's current page as selected right after the row is built.
        updateSelection(viewPager.getCurrentItem());
    }

    public final void showTabBadge(final int position, final String text) {
        // Badges are ignored entirely when the badge counter setting is off. Positions outside the
        // tab list, and text that ValueChecks.hasText rejects, are also ignored.
        if (!AppConfig.getInstance().isShowNotificationBadgeCounter()) {
            return;
        }
        if (position < tabs.size() && position >=0 ) {
            if (tabs.get(position) != null && ValueChecks.hasText(text)) {
                TabBadgeView tab = tabs.get(position);
                tab.setText(text);
                tab.showBadge(false, null);
            }
        }
    }

    public final void hideTabBadge(final int position) {
        if (!AppConfig.getInstance().isShowNotificationBadgeCounter()) {
            return;
        }
        if (position < tabs.size() && position >=0 ) {
            if (tabs.get(position) != null) {
                TabBadgeView tab = tabs.get(position);
                tab.hideBadge(false, null);
            }
        }
    }

    @Override
    public final void onPageScrolled(final int position, final float offset, final int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
        // Only a settled scroll is reported, with currentPage from the last onPageSelected call as
        // the message object. A swipe therefore yields one PAGE_CHANGED message and none while
        // moving.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(UiEvent.PAGE_CHANGED.ordinal(), currentPage));
            }
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        currentPage = position;
        updateSelection(position);
    }

    private View getSeparator() {
        View view = new View(context);
        // A 1-pixel-wide, full-height divider inset by the top and bottom margins. A drawable,
        // when given, is used instead of the colour.
        LayoutParams params = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        params.setMargins(0, separatorMarginTop, 0, separatorMarginBottom);
        view.setLayoutParams(params);
        if (separatorDrawable != null) {
            view.setBackgroundDrawable(separatorDrawable);
        } else {
            view.setBackgroundColor(separatorColor);
        }
        return view;
    }

    private void updateSelection(final int position) {
        // slideNum counts only tabs whose target is a ViewPagerTabButton or
        // ViewPagerTabImageButton. Position is matched against the order among those tabs, and
        // other tabs are left unchanged.
        int slideNum = 0;
        for (int i = 0; i < tabs.size(); i++) {
            TabBadgeView tab = tabs.get(i);
            if (tab != null) {
                if (tab.getTarget() instanceof ViewPagerTabButton ||
                        tab.getTarget() instanceof ViewPagerTabImageButton) {
                    tab.getTarget().setSelected(slideNum == position);
                    slideNum++;
                }
            }
        }
    }
}
