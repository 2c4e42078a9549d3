/*
 * Drives the app end to end under Robolectric, from the splash screen through the first-run
 * prompts to the home tab, the tab bar and Back. Each test builds activities from the intents that
 * earlier screens started, and then polls with waitUntil until loaded data shows up. Static state
 * in Globals and in the activity-group stacks outlives each test, so reset() clears the Globals
 * fields the tests depend on. The private helpers at the end find the home grid once its pictures
 * have loaded, the privacy dialog and overlay windows, and the exit status of a call to
 * System.exit.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;

import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.Globals;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 6: start, first run, the home tab, tabs and Back. */
public class HomeTest extends AppTestSupport {

	/**
	 * Globals fields are static and outlive a test, so clearing them keeps one test's preset home
	 * data, privacy flag or coupon id from steering the next.
	 */
	@Before
	public void reset() {
		Globals.index_jsonobj = null;
		Globals.is_privacy_showed = false;
		Globals.coupon_activity_id = 0;
	}

	@Test
	public void splashWaitsThreeSecondsThenOpensTheLinkedCouponInTheHomeTab() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("hktbo2o://coupon/14"))).setup().get();
		// At 2900 ms the splash has started nothing; the next 100 ms reaches 3000 ms, and only
		// then does the index intent appear.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// The started intent still carries the link, so IndexGroup is built from it to check that
		// the home tab opens coupon 14.
		final IndexGroup index = Robolectric.buildActivity(IndexGroup.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		assertTrue(splash.isFinishing());
		assertEquals(5, index.getTabWidget().getTabCount());
		assertTrue(group(index) instanceof MainActivityGroup);
		assertEquals(14, screen(index).getIntent().getIntExtra("COUPON_ID", 0));
		// The coupon's details load in the background, so the test polls the screen's text instead
		// of asserting once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(screen(index).getWindow().getDecorView()).contains("甜心糖水铺");
			}
		});
	}

	@Test
	public void firstRunAsksForTheTermsOnceThenShowsThreeGuidelines() {
		IndexGroup index = launch();
		homeGrid(index);
		// The home grid is waited for first, so that the privacy dialog has surely been shown by
		// then.
		Dialog dialog = privacyDialog();
		// Accepting with the box unchecked only shows a toast and leaves the dialog open.
		dialog.findViewById(R.id.custom_alert_button1).performClick();
		assertEquals("请先同意条款及细则", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.custom_alert_confirm)).setChecked(true);
		dialog.findViewById(R.id.custom_alert_button1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("false", readDb("SELECT first_time FROM privacy"));
		List<View> windows = windows(index);
		// The guide overlay is the topmost window; for example, with 2 windows base is 1, and the
		// count drops back to 1 once the overlay is gone.
		int base = windows.size() - 1;
		assertTrue(windows.get(base).findViewById(R.id.guide_p1_instruction1) != null);
		// Each touch moves to the next guide page in the same window slot, and the third touch
		// removes it.
		touch(windows.get(base));
		assertTrue(windows(index).get(base).findViewById(R.id.guide_p2_instruction1) != null);
		touch(windows(index).get(base));
		touch(windows(index).get(base));
		assertEquals(base, windows(index).size());
		// The columns are concatenated into one string so that a single query checks all three
		// pages.
		assertEquals("true|true|true", readDb("SELECT guideline_read_p1 || '|' || guideline_read_p2 || '|' || guideline_read_p3 FROM guideline"));
		launch();
		// A second launch must not prompt again, because first_time is now false.
		assertNull(privacyDialog());
	}

	@Test
	public void homeShowsBannerUnexpiredCouponsAndSixCategoryButtons() {
		IndexGroup index = launch();
		GridView grid = homeGrid(index);
		Activity home = screen(index);
		String shown = texts(grid);
		// The adapter count for this home data, checked again after an offline reload.
		assertEquals(7, grid.getAdapter().getCount());
		assertTrue(shown.contains("甜心糖水铺 八折"));
		assertFalse(shown.contains("买一送一")); // coupon 5 expired in 2013
		home.findViewById(R.id.header_title).performClick();
		assertEquals("http://tbapi.example/page/home.html",
				shadowOf(index.getApplication()).getNextStartedActivity().getDataString());
		// The view argument may be null here; position 2 is the cell for coupon 14.
		grid.performItemClick(null, 2, 2);
		assertTrue(screen(index) instanceof CouponActivity);
		assertEquals(14, screen(index).getIntent().getIntExtra("COUPON_ID", 0));
		int[] buttons = { R.id.main_imageView1, R.id.main_imageView2, R.id.main_imageView3,
				R.id.main_imageView4, R.id.main_imageView5, R.id.main_imageView6 };
		// Button i+1 opens CategoryActivity with VALUE i+1; for example, main_imageView3 gives
		// VALUE 3.
		for (int i = 0; i < 6; i++) {
			home.findViewById(buttons[i]).performClick();
			assertTrue(screen(index) instanceof CategoryActivity);
			assertEquals(i + 1, screen(index).getIntent().getIntExtra("VALUE", 0));
		}
	}

	@Test
	public void theHomeImageCacheCountsItsBitmapsInKilobytes() {
		homeGrid(launch());
		LruCache<String, Bitmap> cache = GlobalResources.getInstance().getResourceMainImageCache();
		int kilobytes = 0;
		for (Bitmap b : cache.snapshot().values()) {
			// Per-bitmap kilobytes with integer division, as a kilobyte-counting sizeOf would sum
			// them; a 180×180 ARGB_8888 bitmap gives 720*180/1024 = 126.
			kilobytes += b.getRowBytes() * b.getHeight() / 1024;
		}
		// Without an overridden sizeOf, LruCache counts 1 per entry, so the total would equal the
		// entry count.
		assertTrue(kilobytes > cache.snapshot().size());
		assertEquals(kilobytes, cache.size());
	}

	@Test
	public void tabsShowTheirRootsAndBackWalksTheTabStackThenQuits() {
		IndexGroup index = launch();
		assertTrue(screen(index) instanceof MainActivity);
		GridView grid = homeGrid(index);
		grid.performItemClick(null, 0, 0);
		assertTrue(screen(index) instanceof CouponActivity);
		back(index);
		assertTrue(screen(index) instanceof MainActivity);
		// After Back only the root screen remains on the static stack.
		assertEquals(1, MainActivityGroup.stack.size());

		homeGrid(index).performItemClick(null, 0, 0);
		// Tapping the current tab while off its root empties the stack and restarts IndexGroup
		// with ONCLICK INDEX instead of switching tabs.
		index.getTabWidget().getChildAt(0).performClick(); // the current tab, off its root
		assertTrue(MainActivityGroup.stack.isEmpty());
		Intent again = shadowOf((Activity) index).getNextStartedActivity();
		assertEquals("INDEX", again.getStringExtra("ONCLICK"));
		final IndexGroup relaunched = Robolectric.buildActivity(IndexGroup.class, again).setup().get();
		assertTrue(screen(relaunched) instanceof MainActivity);

		Class<?>[] roots = { SearchGroup.class, CardbagActivityGroup.class, StreamGroup.class, OtherGroup.class };
		for (int i = 0; i < 4; i++) {
			// Tabs 1 to 4 map in order to the groups in roots; tab 0 is home.
			relaunched.getTabWidget().getChildAt(i + 1).performClick();
			assertEquals(roots[i], group(relaunched).getClass());
		}
		relaunched.getTabWidget().getChildAt(0).performClick();
		assertTrue(screen(relaunched) instanceof MainActivity);
		// Back on the home root leaves the app with status 0.
		assertEquals(0, exitStatus(new Runnable() {
			public void run() {
				back(relaunched);
			}
		}));
	}

	@Test
	public void offlineHomeShowsTheCachedPageOrElseTheEmptyView() {
		// The first offline launch has no cached page, so the empty view shows.
		setOnline(false);
		Activity home = screen(launch());
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_list_empty).getVisibility());
		setOnline(true);
		// One online load fills the cache that the later offline launch reads.
		homeGrid(launch());
		setOnline(false);
		GridView cached = homeGrid(launch());
		assertEquals(7, cached.getAdapter().getCount());
		assertTrue(texts(cached).contains("机场酒店 送礼品"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real bytes, so a page decodes to no picture
	public void aCouponPictureThatIsNoImageLeavesItsCellBlankAndTheOthersLoad() throws Exception {
		// Coupon 1's picture address returns a page and not an image, so it decodes to nothing;
		// coupon 14 is last, which lets homeGrid's wait on the last cell finish.
		Globals.index_jsonobj = new JSONObject("{result:true,data:{banner:'',coupon:["
				+ "{coupon:{id:1,expirytime:'2099-12-31 23:59:59',imgpath:'http://tbapi.example/page/home.html'}},"
				+ "{coupon:{id:14,expirytime:'2099-12-31 23:59:59',imgpath:'http://tbapi.example/img/coupon_14.png'}}]}}");
		GridView grid = homeGrid(launch());
		assertEquals(2, grid.getAdapter().getCount());
		assertNull(((MainGridView.Item) grid.getAdapter().getItem(0)).bp);
		// Also cleared here, even though reset() clears it before every test.
		Globals.index_jsonobj = null;
	}

	@Test
	public void leavingWhileTheHomePageLoadsLoadsItOnReturn() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Exactly 3000 ms, the splash delay traced in the first test.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		// Built with create, start and resume, without setup, so the page load is still pending
		// when the activity is paused.
		ActivityController<IndexGroup> app = Robolectric.buildActivity(IndexGroup.class,
				shadowOf(splash).getNextStartedActivity()).create().start().resume();
		app.pause().stop().restart().resume(); // the Home key, then back, before the page arrives
		assertEquals(7, homeGrid(app.get()).getAdapter().getCount());
	}

	@Test
	public void declineQuitsAndKeepsTheTermsUnaccepted() {
		launch();
		final Dialog dialog = privacyDialog();
		// Decline must call System.exit(0); exitStatus turns that call into the returned status.
		assertEquals(0, exitStatus(new Runnable() {
			public void run() {
				dialog.findViewById(R.id.custom_alert_button2).performClick();
			}
		}));
		// first_time stays true, so the prompt appears again on the next start.
		assertEquals("true", readDb("SELECT first_time FROM privacy"));
	}

	@Test
	public void aNotificationLaunchOpensTheStreamTab() {
		IndexGroup index = launch(new Intent(Intent.ACTION_MAIN).putExtra("NOTIFICATION", true));
		// Tab index 3 is the stream tab.
		assertEquals(3, index.getTabHost().getCurrentTab());
		assertTrue(group(index) instanceof StreamGroup);
	}

	/** The home grid, once every coupon picture has arrived. */
	private static GridView homeGrid(IndexGroup index) {
		// Fetched again from the current screen on each call, because a relaunch replaces the
		// activity.
		final GridView grid = (GridView) screen(index).findViewById(R.id.main_gridView1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the home data arrives.
				int n = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
				// The last cell's bitmap is taken as the sign that loading has finished.
				return n > 0 && ((MainGridView.Item) grid.getAdapter().getItem(n - 1)).bp != null;
			}
		});
		// Grid cells exist only after layout; a 1080×4000 box lets every cell be created, so
		// texts() and item clicks can reach them.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 4000);
		return grid;
	}

	private static Dialog privacyDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The privacy dialog is the showing one that has custom_alert_button1; null means no
			// prompt.
			if (d.isShowing() && d.findViewById(R.id.custom_alert_button1) != null) {
				return d;
			}
		}
		return null;
	}

	private static void back(Activity index) {
		// Both halves are sent, because Back is handled when the key is released after a tracked
		// press.
		index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static List<View> windows(Activity activity) {
		WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		// Robolectric records every view added through the window manager, overlays included,
		// newest last.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static void touch(View view) {
		// A single down event at (1,1) is enough for the guide overlay to react.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static String readDb(String sql) {
		Cursor c = new Database(context()).getReadableDatabase().rawQuery(sql, null);
		try {
			// First row, first column; null when the query returns no rows.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Runs the action and answers the status that it passed to System.exit. */
	@SuppressWarnings("removal")
	private static int exitStatus(Runnable action) {
		// The manager is swapped only for this call and restored in finally, even when the action
		// fails.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so installing the manager blocks nothing but
			// exit.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// The message is "exit " plus the status; dropping its 5 characters turns "exit 0"
			// into 0.
			return Integer.parseInt(e.getMessage().substring(5));
		} finally {
			System.setSecurityManager(old);
		}
		// Reached only if the action returned without calling exit; the return value that follows
		// only satisfies the compiler.
		fail("the app did not quit");
		return -1;
	}
}
