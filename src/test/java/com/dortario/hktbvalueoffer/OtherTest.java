/*
 * Covers the other tab under Robolectric: its settings rows, the apps page, the terms page,
 * guideline reset, version check, Weibo login and logout, and sharing a coupon. Tests open the tab
 * with openOther, which switches away first so that OtherGroup starts fresh. They then tap rows by
 * position through tapRow and read the started intents, the toasts and the database. The settings
 * rows are indexed 0 to 6, and several tests rely on that order. Login and logout also talk to the
 * server through Globals.getData, and devices() checks which device ids it holds for a uid. Waits
 * mix short looper idles with polling, because the database and server updates finish in the
 * background.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.Globals;
import com.sina.weibo.sdk.exception.WeiboException;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 12: the other tab, Weibo login and logout, sharing a coupon. */
public class OtherTest extends AppTestSupport {

	/** Taps the search tab, then the other tab (which starts OtherGroup afresh), and returns its screen. */
	private static Activity openOther(IndexGroup index) {
		// Switching to the search tab first means the tap on tab 4 changes tabs, so the other tab
		// starts over instead of staying on a screen left open earlier.
		index.getTabWidget().getChildAt(1).performClick();
		index.getTabWidget().getChildAt(4).performClick();
		idle();
		return screen(index);
	}

	private static void tapRow(Activity other, int position) {
		ListView list = (ListView) other.findViewById(R.id.user_settings);
		// Rows past the laid-out children do not exist yet, so one is built from the adapter for
		// the click.
		View row = position < list.getChildCount() ? list.getChildAt(position) : list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		idle();
	}

	private static ImageView rowIcon(Activity other, int position, int id) {
		// Works only for rows that have been laid out, such as rows 2 and 3 in a fresh list.
		return (ImageView) ((ListView) other.findViewById(R.id.user_settings)).getChildAt(position).findViewById(id);
	}

	private static int drawn(ImageView icon) {
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static void waitFor(Callable<Boolean> condition) {
		// Ten 10 ms idles let the posted work run before waitUntil starts polling.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		waitUntil(condition);
	}

	/** The intent started last (the shadow keeps them newest first); drops the older ones. */
	private static Intent lastStarted(Activity activity) {
		// The first intent taken is kept; the empty loop then drains the rest, so each later call
		// sees only intents started afterwards.
		Intent last = shadowOf(activity).getNextStartedActivity();
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		return last;
	}

	private static String query(String sql) {
		Database db = new Database(context());
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		// The last row, unlike readDb in HomeTest, which takes the first.
		String value = c.moveToLast() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/**
	 * The value is bound as the single parameter, so user ids need no quoting.
	 */
	private static void exec(String sql, String value) {
		Database db = new Database(context());
		db.getWritableDatabase().execSQL(sql, new Object[] { value });
		db.close();
	}

	/** The device ids that the server holds for uid (asked by registering a probe id). */
	private static String devices(String uid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("dt", "probe"));
		return Globals.getData(context(), Globals.API_UPDATE_NOTIFICATION_KEY, params).optJSONObject("data").optString("devices");
	}

	private static View guidelineOverlay(Activity activity) {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// The page-8 guide overlay is found by its instruction view among the window manager's
			// views.
			if (view.findViewById(R.id.guide_p8_instruction1) != null) {
				return view;
			}
		}
		return null;
	}

	@Test
	public void otherTabRowsOpenTheAppsTheScannerAndTheTerms() {
		IndexGroup index = launch();
		Activity other = openOther(index);
		// Seven settings rows: 0 apps, 1 scanner, 2 notifications, 3 login, 4 update, 5 terms, 6
		// guideline reset.
		assertEquals(7, ((ListView) other.findViewById(R.id.user_settings)).getAdapter().getCount());
		assertTrue(texts(other.getWindow().getDecorView()).contains("微博登录"));

		tapRow(other, 0);
		Activity apps = screen(index);
		int[] tiles = { R.id.other_app_imageView1, R.id.other_app_imageView2, R.id.other_app_imageView3,
				R.id.other_app_imageView4, R.id.other_app_imageView5, R.id.other_app_imageView6, R.id.other_app_imageView7 };
		for (int tile : tiles) {
			apps.findViewById(tile).performClick();
			// Draining after each tap ties each link to its own tile.
			Intent link = lastStarted(index);
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertTrue(link.getDataString().startsWith("http"));
		}
		apps.findViewById(R.id.other_app_back_to_main).performClick();
		idle();
		assertTrue(screen(index) instanceof OtherActivity);

		tapRow(screen(index), 1);
		assertTrue(screen(index) instanceof BarcodeScanningActivity);

		// The scanner replaced the tab's screen, so the tab is reopened before tapping the terms
		// row.
		other = openOther(index);
		tapRow(other, 5);
		WebView terms = (WebView) screen(index).findViewById(R.id.clause_webView1);
		assertEquals("file:///android_asset/tnc.html", shadowOf(terms).getLastLoadedUrl());

		// the terms page's back button leaves no screens of the emptied stack alive
		Activity clause = screen(index);
		clause.findViewById(R.id.other_clause_back_to_main).performClick();
		idle();
		assertTrue(screen(index) instanceof OtherActivity);
		assertTrue(clause.isDestroyed() && other.isDestroyed());
	}

	@Test
	public void aRecycledRowShowsItsOwnTextAndImages() {
		ListView list = (ListView) openOther(launch()).findViewById(R.id.user_settings);
		// Row 2's view is passed back as the convert view for row 0, so the adapter has to reset
		// the arrow and the toggle image it reuses.
		View row = list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list);
		assertEquals("其他应用程序", ((android.widget.TextView) row.findViewById(R.id.tv_item)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.other_activity_arrow_imageView1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.other_activity_imageView1).getVisibility());
	}

	@Test
	public void tappingTheOtherTabOnTheTermsOrTheScannerReturnsToItsRoot() {
		IndexGroup index = launch();
		// Row 5 is the terms page and row 1 is the scanner; each is left by tapping the other tab
		// again.
		for (int row : new int[] { 5, 1 }) {
			tapRow(openOther(index), row);
			// Drains the intent started by the row, so the next read sees only what the tab tap
			// started.
			lastStarted(index);
			index.getTabWidget().getChildAt(4).performClick();
			Intent again = shadowOf((Activity) index).getNextStartedActivity();
			// A missing relaunch fails with null instead of throwing.
			assertEquals("OTHER", again == null ? null : again.getStringExtra("ONCLICK"));
		}
	}

	@Test
	public void guidelineP8ShowsOnceAndResetBringsAllEightBack() {
		IndexGroup index = launch();
		Activity other = openOther(index);
		View overlay = guidelineOverlay(other);
		// One touch dismisses the page-8 overlay and marks it as read.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNull(guidelineOverlay(other));
		other = openOther(index);
		assertNull(guidelineOverlay(other));

		// Row 6 resets the guidelines.
		tapRow(other, 6);
		assertEquals("指引已被重置", ShadowToast.getTextOfLatestToast());
		// Counts rows where any of the eight pages is still marked true; 0 means every page is
		// unread again.
		assertEquals("0", query("SELECT COUNT(*) FROM guideline WHERE 'true' IN (guideline_read_p1, guideline_read_p2,"
				+ " guideline_read_p3, guideline_read_p4, guideline_read_p5, guideline_read_p6, guideline_read_p7, guideline_read_p8)"));
		assertTrue(guidelineOverlay(openOther(index)) != null);
	}

	@Test
	public void loginKeepsTheTokenRegistersTheDeviceAndReturnsToTheTabs() {
		// A stored token would make row 3 log out instead of logging in.
		AccessTokenKeeper.clear(context());
		IndexGroup index = launch();
		// Offline only after launch, so the home page has already loaded.
		setOnline(false);
		Activity other = openOther(index);
		tapRow(other, 3);
		assertEquals("请先连接网络再登录", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.setting_btn_off, drawn(rowIcon(other, 3, R.id.other_activity_login_out_imageView1)));
		setOnline(true);

		// Registers a device id first, so that login has one to bind to the uid.
		GCMServerUtilities.register(context(), "dt-other-login");
		other = openOther(index);
		tapRow(other, 3);
		// the known gap: the click sets the login row's own icon
		assertEquals(R.drawable.setting_btn_on, drawn(rowIcon(other, 3, R.id.other_activity_login_out_imageView1)));
		// one login screen, on its own and not in the tab
		assertTrue(screen(index) instanceof OtherActivity);
		Intent login = lastStarted(index);
		assertEquals(MainLoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is built from the started intent, outside the tab host.
		Robolectric.buildActivity(MainLoginActivity.class, login).setup();

		// The user's notification row is written in the background after login.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "true".equals(query("SELECT notify_status FROM notification_status WHERE user_id = '2013000001'"));
			}
		});
		assertEquals("2013000001", AccessTokenKeeper.readUid(context()));
		assertTrue(devices("2013000001").contains("dt-other-login"));
		assertTrue(AccessTokenKeeper.readAccessToken(context()).isSessionValid());
		// A finished login starts IndexGroup again.
		Intent back = lastStarted(index);
		assertEquals(IndexGroup.class.getName(), back.getComponent().getClassName());
		index = Robolectric.buildActivity(IndexGroup.class, back).setup().get();
		assertTrue(texts(openOther(index).getWindow().getDecorView()).contains("微博登出"));
	}

	@Test
	public void logoutDropsTheDeviceTurnsNotificationsOffAndClearsTheToken() {
		signIn("uid-other-out");
		IndexGroup index = launch();
		GCMServerUtilities.register(context(), "dt-other-out");
		assertTrue(devices("uid-other-out").contains("dt-other-out"));
		// A stored true status for this user, which logout must turn to false.
		exec("INSERT INTO notification_status (user_id, notify_status, created_at) VALUES (?, 'true', '2014-01-01')", "uid-other-out");
		tapRow(openOther(index), 3);

		assertEquals("已成功登出", ShadowToast.getTextOfLatestToast());
		assertFalse(AccessTokenKeeper.readAccessToken(context()).isSessionValid());
		assertTrue(texts(screen(index).getWindow().getDecorView()).contains("微博登录"));
		// Logout leaves only the root screen on the other tab's static stack.
		assertEquals(1, OtherGroup.stack.size());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "false".equals(query("SELECT notify_status FROM notification_status WHERE user_id = 'uid-other-out'"))
						&& !devices("uid-other-out").contains("dt-other-out");
			}
		});
	}

	@Test
	public void aFailedWeiboLoginSaysSoAndReturnsToTheTabs() {
		MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
		// The listener is an inner class, so it is created on the activity instance.
		login.new AuthDialogListener().onWeiboException(new WeiboException());
		assertEquals("微博登入失败。", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals(IndexGroup.class.getName(), lastStarted(login).getComponent().getClassName());
	}

	@Test
	public void shareSendsTheCouponToTheWeiboAppAndShowsTheResult() {
		// A package record with this name makes the app treat the Weibo client as installed.
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		shadowOf(context().getPackageManager()).installPackage(weibo);
		Intent share = openShare();
		Activity sharing = Robolectric.buildActivity(CouponShareToWeiboActivity.class, share).setup().get();
		idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(IndexGroup.class.getName(), lastStarted(sharing).getComponent().getClassName());
	}

	@Test
	public void shareWithoutTheWeiboAppOffersToInstallIt() {
		Activity sharing = Robolectric.buildActivity(CouponShareToWeiboActivity.class, openShare()).setup().get();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("尚未安装微博客户端，现在安装吗？", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the offer opens the client's store page.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.sina.weibo&hl=cn"), lastStarted(sharing).getData());
		assertTrue(sharing.isFinishing());
	}

	/** Opens coupon 2 from a link, taps its share button and returns the intent it starts. */
	private static Intent openShare() {
		IndexGroup index = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("hktbo2o://coupon/2")));
		final Activity coupon = screen(index);
		// Share is tapped only after the coupon's name has loaded, since the share intent carries
		// that name.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(coupon.getWindow().getDecorView()).contains("免费升级优惠");
			}
		});
		coupon.findViewById(R.id.coupon_share_to_weibo_btn).performClick();
		Intent share = lastStarted(index);
		assertEquals("金满楼茶餐厅 免费升级优惠", share.getStringExtra("COUPON_NAME"));
		assertEquals(2, share.getIntExtra("COUPON_ID", 0));
		return share;
	}

	@Test
	public void notificationStateIsStoredPerUser() {
		signIn("uid-other-a");
		IndexGroup index = launch();
		// Row 2 toggles notifications for the signed-in user.
		tapRow(openOther(index), 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "true".equals(query("SELECT notify_status FROM notification_status WHERE user_id = 'uid-other-a'"));
			}
		});
		// One more idle lets the row redraw its icon from the stored status.
		idle();
		assertEquals(R.drawable.setting_btn_on, drawn(rowIcon(screen(index), 2, R.id.other_activity_imageView1)));

		signIn("uid-other-b");
		// Another user has no row yet, so the toggle shows off.
		assertEquals(R.drawable.setting_btn_off, drawn(rowIcon(openOther(index), 2, R.id.other_activity_imageView1)));
	}

	@Test
	public void checkForUpdateComparesTheServerVersionWithTheAppsVersion() {
		IndexGroup index = launch();
		Activity other = openOther(index);
		tapRow(other, 4);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已是最新版本".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Changing the installed versionName changes the result of the next check, which the test
		// then expects to report an update.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "0.9";
		tapRow(other, 4);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "有新版本可供更新".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
