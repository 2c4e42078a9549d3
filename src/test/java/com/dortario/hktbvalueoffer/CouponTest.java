/*
 * Exercises CouponActivity from the app's launch against the stub server. It covers opening
 * coupons through each tab's group, taking and using them and the answers to repeats, and the shop
 * list, map and back arrows. It also covers the P7 guideline, the sign-in redirect, offline
 * records in the coupon_download and coupon_redeem tables, and the Weibo share screen. Each test
 * signs in as its own user id and stores the launched IndexGroup in index, which open, loaded and
 * until read to find the current screen, so launch must come first. Before each test the online
 * switch and the recorded alert dialogs are reset.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.common.Database;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 8: the coupon screen, from the app's start against the stub API server. */
public class CouponTest extends AppTestSupport {

	private IndexGroup index;

	@Before
	public void start() {
		setOnline(true);
		// Clears the recorded dialogs, so lastMessage cannot return a dialog left over from an
		// earlier test.
		ShadowAlertDialog.reset();
	}

	/** Pushes the coupon into the current tab's group the way that tab's screens do. */
	private Activity open(int id, String origin) {
		Intent intent = new Intent(screen(index), CouponActivity.class);
		intent.putExtra("COUPON_ID", id);
		// QS_VALUE is 1 only when the origin is BRAND, the same value pushBrand uses for brand
		// screens.
		intent.putExtra("QS_VALUE", origin.equals("BRAND") ? 1 : 0);
		intent.putExtra("ACTIVITY", origin);
		ActivityGroup group = group(index);
		// A random key pushes a new entry even when the same coupon is opened again.
		String key = "coupon-" + Math.random();
		// Each group class declares its own push, so the group is cast to its type, and any group
		// that is not one of the first three is treated as a StreamGroup.
		if (group instanceof MainActivityGroup) ((MainActivityGroup) group).push(key, intent);
		else if (group instanceof SearchGroup) ((SearchGroup) group).push(key, intent);
		else if (group instanceof CardbagActivityGroup) ((CardbagActivityGroup) group).push(key, intent);
		else ((StreamGroup) group).push(key, intent);
		return loaded();
	}

	private Activity loaded() {
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			Activity c = screen(index);
			// Either a brand name or the visible empty view marks the page as loaded, which also
			// covers expired coupons that show only a message.
			return c instanceof CouponActivity && (((TextView) c.findViewById(R.id.coupon_brand_name)).length() > 0
					|| c.findViewById(R.id.coupon_empty).getVisibility() == View.VISIBLE);
		}});
		return screen(index);
	}

	/**
	 * Waits for a view id to exist on the current screen, such as the use button that follows a
	 * successful take.
	 */
	private void until(final int id) {
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			return screen(index).findViewById(id) != null;
		}});
	}

	private static String shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Drags the redeem bar's knob to the right and lets go. */
	private static void slide(View bar) {
		// All four events share the down time t; the first MOVE stays at x 0, and the second jumps
		// to 400, where the finger lifts.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] xs = { 0, 0, 400, 400 };
		for (int i = 0; i < 4; i++) bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], xs[i], 10, 0));
	}

	private void use(Activity c, boolean twice) {
		// The use button asks for confirmation first, and the slide is made only after the
		// positive button has been pressed.
		c.findViewById(R.id.coupon_use_coupon_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		slide(c.findViewById(R.id.coupon_notredeemed_scrollbg));
		// A second slide on the same page is what brings the already-redeemed message in the test
		// below.
		if (twice) slide(c.findViewById(R.id.coupon_notredeemed_scrollbg));
		until(R.id.coupon_already_used);
	}

	private static String lastMessage() {
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
		}});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int rows(String table) {
		// The table name is joined into the SQL, so callers pass only the fixed names
		// coupon_download and coupon_redeem.
		Cursor c = new Database(context()).getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void homeGridOpensTheCouponWithImageBrandNameRemainingAndTerms() {
		signIn("uid-coupon-1");
		index = launch();
		AdapterView<?> grid = (AdapterView<?>) screen(index).findViewById(R.id.main_gridView1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final Activity c = loaded();
		String text = shown(c);
		assertTrue(text, text.contains("金满楼茶餐厅\n金满楼茶餐厅 满300减50优惠\n限额100 已領取"));
		assertTrue(text, text.contains("每次消费只可使用一张优惠券。"));
		// The top image's background becomes a BitmapDrawable only once the coupon picture has
		// loaded.
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			return c.findViewById(R.id.coupon_top_img).getBackground() instanceof BitmapDrawable;
		}});
	}

	@Test
	public void takingType2TwiceAnswersAlreadyTakenAndType1TakesByCount() {
		signIn("uid-coupon-2");
		index = launch();
		Activity c = open(7, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		// Two quick clicks on take for coupon 7 bring the already-downloaded answer instead of a
		// second take.
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		assertEquals(c.getString(R.string.Coupon_already_downloaded), lastMessage());
		c = open(8, "COUPON");
		int before = count(c);
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		// For coupon 8 the remaining count read after reopening is one higher than before the
		// take.
		assertEquals(before + 1, count(open(8, "COUPON")));
	}

	@Test
	public void usingType2TwiceAnswersAlreadyUsedAndType1IsUsedByCount() {
		signIn("uid-coupon-3");
		index = launch();
		Activity c = open(9, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		use(c, true);
		assertEquals(c.getString(R.string.Coupon_already_redeemed), lastMessage());
		// Reopening coupon 9 after it is used shows the already-used view.
		assertNotNull(open(9, "COUPON").findViewById(R.id.coupon_already_used));
		c = open(12, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		use(c, false);
	}

	@Test
	public void theAddressButtonListsTheShopsWhoseMapAndBackArrowsLeadBackToTheCoupon() {
		signIn("uid-coupon-4");
		index = launch();
		open(3, "COUPON").findViewById(R.id.coupon_address_btn).performClick();
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			// Waiting for the third shop's phone number makes sure the whole shop list has been
			// drawn.
			return screen(index) instanceof CouponAddressActivity && shown(screen(index)).contains("+852 2101 1222");
		}});
		assertTrue(shown(screen(index)).contains("中环弥敦道17号地铺\n+852 2101 1000\n旺角轩尼诗道18号地铺"));
		((ViewGroup) screen(index).findViewById(R.id.coupon_address_view)).getChildAt(1).performClick();
		idle();
		assertTrue(shown(screen(index)).contains("标记: 旺角轩尼诗道18号地铺"));
		screen(index).findViewById(R.id.location_back_to_main).performClick();
		idle();
		assertTrue(screen(index) instanceof CouponAddressActivity);
		screen(index).findViewById(R.id.coupon_address_back_to_main).performClick();
		// The shop list's back arrow reopens the same coupon, which is id 3.
		assertEquals(3, loaded().getIntent().getIntExtra("COUPON_ID", 0));
	}

	@Test
	public void theBackArrowReturnsToTheScreenOfItsOwnTab() {
		signIn("uid-coupon-5");
		// A link opens the coupon in the home tab (origin NOTIFICATION, as IndexGroup passes it).
		index = launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("hktbo2o://coupon/1")));
		// Tab 0 has no origin because its coupon is already open from the link.
		String[] origins = { null, "SEARCH", "CARDBAG", "STREAM" };
		Class<?>[] roots = { MainActivity.class, SearchActivity.class, CardbagActivity.class, StreamActivity.class };
		for (int tab = 0; tab < 4; tab++) {
			index.getTabHost().setCurrentTab(tab);
			idle();
			(tab == 0 ? loaded() : open(1, origins[tab])).findViewById(R.id.coupon_back_to_main).performClick();
			idle();
			assertEquals(roots[tab], screen(index).getClass());
			// The back arrow shows the tab's root screen and does not switch to another tab.
			assertEquals(tab, index.getTabHost().getCurrentTab());
		}
		// From a brand, also after a visit to the shops.
		index.getTabHost().setCurrentTab(0);
		open(13, "BRAND").findViewById(R.id.coupon_address_btn).performClick();
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			return screen(index) instanceof CouponAddressActivity && shown(screen(index)).contains("+852");
		}});
		screen(index).findViewById(R.id.coupon_address_back_to_main).performClick();
		loaded().findViewById(R.id.coupon_back_to_main).performClick();
		// Coupon 13 was opened from a brand, so its back arrow leads to that brand, which is id 2.
		assertEquals(2, screen(index).getIntent().getIntExtra("BRAND_ID", 0));
		group(index).onBackPressed(); // leaves the brand page before its loading runs on
		// Backing out of the brand returns to the coupon, whose page loads again.
		loaded();
	}

	@Test
	public void theP7GuidelineShowsOnceAndGoesAtATouch() {
		signIn("uid-coupon-6");
		index = launch();
		open(1, "COUPON");
		View p7 = overlay();
		assertNotNull(p7);
		p7.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertNull(overlay());
		open(2, "COUPON");
		// The second coupon does not show the guideline again once it has been dismissed.
		assertNull(overlay());
	}

	private static View overlay() {
		// Scans every window for the one holding the P7 instruction view, the same as overlay in
		// the category tests.
		for (View v : ((ShadowWindowManagerImpl) shadowOf((android.view.WindowManager) context().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v.findViewById(R.id.guide_p7_instruction1) != null) return v;
		}
		return null;
	}

	@Test
	public void signedOutTheTakeButtonOpensTheLogin() {
		index = launch();
		open(1, "COUPON").findViewById(R.id.coupon_get_coupon_btn).performClick();
		// With no user signed in, take starts MainLoginActivity, which is read from the starts
		// recorded on index.
		assertEquals(MainLoginActivity.class.getName(), shadowOf((Activity) index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOutOfStockAndTheExpiredCouponSaySo() {
		signIn("uid-coupon-7");
		index = launch();
		assertNotNull(open(16, "COUPON").findViewById(R.id.coupon_outofstock_text));
		// The out-of-stock coupon shows its notice and no take button.
		assertNull(screen(index).findViewById(R.id.coupon_get_coupon_btn));
		assertEquals("此优惠已经过期\n", shown(open(5, "COUPON")));
	}

	@Test
	public void offlineType1TakeAndUseAreKeptAndTheTakeIsSentOnceOnline() throws Exception {
		signIn("uid-coupon-8");
		index = launch();
		// The remaining count is read online first, as the base for the total checked at the end.
		int before = count(open(4, "COUPON"));
		setOnline(false);
		Activity c = open(4, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		use(c, false);
		// Offline, the take and the use each leave one local row.
		assertEquals(1, rows("coupon_download"));
		assertEquals(1, rows("coupon_redeem"));
		Thread.sleep(1100); // each take time counts once: the online take gets a later one
		setOnline(true);
		c = open(4, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		// The online take sends the queued offline take too, so the download table empties and the
		// count rises by 2: the offline take plus this one.
		assertEquals(0, rows("coupon_download"));
		assertEquals(before + 2, count(open(4, "COUPON")));
	}

	@Test
	public void anOnlineUseOrTakenPageKeepsTheOfflineRecordsOfOtherCoupons() {
		signIn("uid-coupon-9");
		index = launch();
		open(8, "COUPON");
		Activity c = open(12, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		setOnline(false);
		c = open(8, "COUPON");
		c.findViewById(R.id.coupon_get_coupon_btn).performClick();
		until(R.id.coupon_use_coupon_btn);
		use(c, false);
		setOnline(true);
		// Using coupon 12 online leaves coupon 8's offline take and use rows in place.
		use(open(12, "COUPON"), false);
		assertEquals(1, rows("coupon_download"));
		assertEquals(1, rows("coupon_redeem"));
	}

	@Test
	public void theShareScreenRecreatedPostsNoSecondTime() {
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		// Installs a package named com.sina.weibo in the shadow package manager so the share
		// button finds it.
		shadowOf(context().getPackageManager()).installPackage(weibo);
		index = launch();
		open(2, "COUPON").findViewById(R.id.coupon_share_to_weibo_btn).performClick();
		Intent share = shadowOf((Activity) index).getNextStartedActivity();
		// The share screen is built from the intent that the coupon screen started.
		ActivityController<CouponShareToWeiboActivity> sharing = Robolectric.buildActivity(CouponShareToWeiboActivity.class, share).setup();
		idle();
		sharing.recreate();
		idle();
		// One log entry under WeiboShareSDK means the recreated screen did not post again.
		assertEquals(1, ShadowLog.getLogsForTag("WeiboShareSDK").size());
	}

	private static int count(Activity c) {
		String s = ((TextView) c.findViewById(R.id.coupon_remaining)).getText().toString();
		// Parses the text after the last '取'; for example "限额100 已領取37" gives 37.
		return Integer.parseInt(s.substring(s.lastIndexOf('取') + 1));
	}
}
