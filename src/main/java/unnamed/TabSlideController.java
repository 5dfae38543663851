/*
 * Moves, shows and hides a floating action button in step with a tabbed pager, and launches a
 * screen when it is tapped. Page and scroll events reach onPageSelected and onScrollStateChanged,
 * which track currentPosition, scrollState and settling. Once no scroll is in progress and
 * positionOffset is zero, updateFabForTab places the button for the selected MainTab through
 * slideFabTo and shows or hides it. A tap shrinks the button with animateFabOut, and that
 * animation's end callback starts the activity for the current tab.
 */
package unnamed;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.DialpadActivity;

import java.util.List;

import net.vtr.softphone.R;

public final class TabSlideController {
	private static final int FADE_DURATION_MS = 125;
	private static final int SCROLL_DRAGGING = 1;
	private static final int SCROLL_IDLE = 0;
	private static final int SCROLL_SETTLING = 2;
	private static final int SLIDE_DURATION_MS = 200;

	/**
	 * Index into tabs of the selected page; it starts at 0, the first tab.
	 */
	public int currentPosition = SCROLL_IDLE;

	public final FloatingActionButton fab;

	/**
	 * Set while an animated slide runs; slideFabTo ignores requests until an animation end clears
	 * it.
	 */
	boolean translating = false;

	private final int fabMarginRight;
	private final int fabWidth;

	public float positionOffset = 0f;

	public int scrollState = SCROLL_IDLE;

	/**
	 * True from a dragging-to-settling change until settling reaches idle, so isScrolling still
	 * reports a scroll after the finger lifts.
	 */
	public boolean settling = false;

	private final Interpolator slideInterpolator;
	private final int screenWidth;

    final Activity activity;

    final Bundle extras;

    public final List<MainTab> tabs;

	public TabSlideController(Activity activity, List<MainTab> tabs) {
		this.activity = activity;
		this.tabs = tabs;

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;

		fabWidth = activity.getResources().getDimensionPixelSize(R.dimen.fab_width);
		fabMarginRight = activity.getResources().getDimensionPixelOffset(R.dimen.fab_margin_right);

		slideInterpolator = PathInterpolatorCompat.create(0.4f, 0.2f);
		fab = activity.findViewById(R.id.fab_mainpager);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Taps during a drag or settle are ignored; otherwise the button shrinks and the
				// end callback opens the tab's screen.
				if(!isScrolling()) {
					animateFabOut(true);
				}
			}
		});
		// Built once here and passed to every dialpad launch from animateFabOut.
		this.extras = ActivityOptionsCompat.makeSceneTransitionAnimation(this.activity).toBundle();
	}
	
    private void translateFabForScroll(int position, float positionOffset) {
		this.positionOffset = positionOffset;

		// Only a scroll away from the call log tab moves the button along: offset 0.5 moves it
		// half of the centred shift from fabOffsetFor(2).
		if(tabs.get(position) == MainTab.CALLLOGS && isScrolling()) {
			fab.setTranslationX(positionOffset * fabOffsetFor(2));
		}
	}
	
	public final void onPageSelected(int newPosition) {
        this.currentPosition = newPosition;
        
        // A selection made mid-scroll only changes the icon; the button is placed when
        // onScrollStateChanged sees the scroll end.
        if((!isScrolling() && this.positionOffset == 0)) {
        	updateFabForTab(newPosition, true);
        }
        
        updateFabIcon(newPosition);
	}

	private void onScrollStateChanged(int scrollState) {
		// A settle counts only when it follows a drag, so a settle that starts from idle leaves
		// the flag false.
		if(this.scrollState == SCROLL_DRAGGING && scrollState == SCROLL_SETTLING) {
			this.settling = true;
		} else if(this.scrollState == SCROLL_SETTLING && scrollState == SCROLL_IDLE) {
			this.settling = false;
		}

		this.scrollState = scrollState;
		
		// When the scroll ends, the button snaps to the slot of the selected page without
		// animation.
		if((!isScrolling() && this.positionOffset == 0)) {
			updateFabForTab(currentPosition, false);
		}
	}

	public final boolean isScrolling() {
		return this.settling || this.scrollState == SCROLL_DRAGGING;
	}

	public final void selectPage(int position) {
		onPageSelected(position);
		// If onPageSelected began an animated slide, translating is set, so this second
		// placement's slideFabTo returns early and only showFab acts.
		updateFabForTab(position, false);
	}

	private void hideFab() {
		animateFabOut(false);
	}

	/**
	 * While disabled (search open) the button is shrunk away and takes no clicks; enabling places
	 * it again for the selected tab.
	 */
	public final void setEnabled(boolean enabled) {
		fab.setEnabled(enabled);
		if(enabled) {
			updateFabForTab(currentPosition, false);
		} else {
			hideFab();
		}
	}

	/**
	 * Back to the resting state of the selected tab, e.g. after the search is closed.
	 */
	public final void reset() {
		this.positionOffset = 0f;
		setEnabled(true);
	}

	public final void animateFabOut(final boolean hide) {
		if(fab != null) {
			fab.animate()
					.scaleX(0)
					.scaleY(0)
					.alpha(0)
					.setDuration(FADE_DURATION_MS)
					.setInterpolator(new LinearInterpolator())
					.setListener(new Animator.AnimatorListener() {
						@Override
						public final void onAnimationCancel(Animator p1) {}

						@Override
						public final void onAnimationEnd(Animator p1) {
							translating = false;
							// ViewPropertyAnimator keeps its listener for later animations, so it
							// is cleared here to stop the next animation from running this launch
							// logic again.
							fab.animate().setListener(null);
							// Only a tap passes hide as true; hideFab passes false, so a button
							// hidden that way opens nothing.
							if(hide) {
								MainTab tab = tabs.get(currentPosition);
								switch(tab) {
									// Call log and contacts both open the dialpad with the same
									// internal call mode extra and the shared transition bundle.
									case CALLLOGS:
										Intent intent = new Intent(activity, DialpadActivity.class);
										String s = DialpadFragment.CallMode.CALL_START_INTERNAL.toString();
										intent.putExtra("extra_phone_type", s);
										ActivityCompat.startActivity(activity, intent, extras);
										break;
                                    case CONTACTS:
										Intent intent2 = new Intent(activity, DialpadActivity.class);
										String s2 = DialpadFragment.CallMode.CALL_START_INTERNAL.toString();
										intent2.putExtra("extra_phone_type", s2);
										ActivityCompat.startActivity(activity, intent2, extras);
										break;
									case MESSAGES:
										activity.startActivity(new Intent(activity, ChatActivity.class));
										break;
									case SETTINGS:

										break;
								}
							}
						}

						@Override
						public final void onAnimationRepeat(Animator p1) {}

						@Override
						public final void onAnimationStart(Animator p1) {}
					}).start();
		}
	}

	public final void showFab() {
		if(fab != null) {
			fab.animate()
					.scaleX(1)
					.scaleY(1)
					.alpha(1)
					.setDuration(FADE_DURATION_MS)
					.setInterpolator(new LinearInterpolator())
					.start();
		}
	}

	private void updateFabIcon(int tabPosition) {
		MainTab tab = tabs.get(tabPosition);
		// Settings has no case here, so its icon stays as the previous tab left it.
		switch(tab) {
			case CALLLOGS:
				fab.setImageResource(R.drawable.fab_dialpad);

				break;
            case CONTACTS:
                fab.setImageResource(R.drawable.fab_dialpad);

                break;
			case MESSAGES:
				fab.setImageResource(R.drawable.fab_new_message);

				break;
		}
	}

	public final void updateFabForTab(int position, boolean slide) {
		MainTab tab = tabs.get(position);
		// Call log keeps the button at its resting slot 0, contacts and messages centre it at slot
		// 2, and settings hides it.
		switch(tab) {
			case CALLLOGS:
				slideFabTo(0, slide);

				showFab();

				break;
			case CONTACTS:
				slideFabTo(2, slide);

				showFab();

				break;
			case MESSAGES:
				slideFabTo(2, slide);

				showFab();

				break;
			case SETTINGS:
				hideFab();

				break;
		}
	}

	private void slideFabTo(int newPosition, boolean animate) {
		// A zero screen width or a running animated slide drops the request rather than queuing
		// it.
		if(this.screenWidth == 0 || this.translating) {
			return;
		}

		float translateX = fabOffsetFor(newPosition);
		if(animate) {
			this.translating = true;

			fab.animate()
					.translationX(translateX + 0)
					.translationY(0)
					.setInterpolator(slideInterpolator)
					.setDuration(SLIDE_DURATION_MS)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public final void onAnimationCancel(Animator p1) {}

						@Override
						public final void onAnimationEnd(Animator p1) {
							translating = false;
						}

						@Override
						public final void onAnimationRepeat(Animator p1) {}

						@Override
						public final void onAnimationStart(Animator p1) {}
					}).start();
		} else {
			fab.animate()
					.translationX(translateX + 0)
					.translationY(0)
					.setDuration(0)
					.start();
		}
	}

	// Horizontal shift of the FAB: slot 0 stays put, slot 1 moves a quarter screen, slot 2 centres it.
	public final float fabOffsetFor(int tabPosition) {
		switch(tabPosition) {
			case 0:
				return (float) 0;
			case 1:
				return (float) (screenWidth / 4);
			case 2:
				// Example: a 1080 px screen, a 168 px button and a 48 px margin give 540 - 84 - 48
				// = 408 px; integer division truncates each term.
				return (float) ((screenWidth / 2) - (fabWidth / 2) - fabMarginRight);
		}
		return (float) 0;
	}
}
