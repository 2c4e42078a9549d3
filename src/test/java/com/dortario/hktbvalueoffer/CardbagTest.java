/*
 * Drives the cardbag tab end to end. Each test signs in its own uid, takes coupons for it through
 * the stub server, launches the app and taps tab 2. It then checks what the list shows online,
 * offline from the cardbag_page cache, across categories, across pages and after pull-to-refresh.
 * Row counts include the pull header, so rows(list, n) waits for n + 1 adapter items and coupon
 * rows start at position 1. Some tests block the background pool with a waiting task to imitate
 * slow picture loads.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The cardbag tab: the signed-in user's taken coupons, by category, paged, cached. */
public class CardbagTest extends AppTestSupport {

	/**
	 * JUnit creates a fresh instance for each test, so every test gets its own latch. The 5 s wait
	 * keeps a test that never counts it down from blocking for long.
	 */
	private final CountDownLatch held = new CountDownLatch(1);

	/**
	 * Twenty-three coupons: with ten per page they make pages of 10, 10 and 3.
	 */
	private static final int[] MANY = {1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13, 14, 15, 17, 18, 19, 22, 23, 24, 25, 27, 28, 29};

	@Before
	public void online() {
		setOnline(true);
	}

	/** Takes the coupons for uid through the server's coupon/download (again answers "taken"). */
	private static void take(String uid, int... coupons) {
		for (int coupon : coupons) {
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("uid", uid));
			p.add(new BasicNameValuePair("coupon", String.valueOf(coupon)));
			Globals.getData(context(), Globals.API_COUPON_DOWNLOAD, p);
		}
	}

	private static Activity openCardbag(IndexGroup index) {
		// Child 2 of the tab widget is the cardbag tab; idling lets its group and screen start.
		index.getTabWidget().getChildAt(2).performClick();
		idle();
		return screen(index);
	}

	private static ListView list(Activity cardbag) {
		return (ListView) cardbag.findViewById(R.id.cardbag_list);
	}

	private static CardbagListAdapter.CardbagItem item(ListView list, int position) {
		// getAdapter returns the header-wrapping adapter, so positions count the header row.
		return (CardbagListAdapter.CardbagItem) list.getAdapter().getItem(position);
	}

	/** Waits until rows 1 to n have their pictures. */
	private static void pictures(final ListView list, final int n) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 1; i <= n; i++) {
					// bp stays null until that row's picture has loaded.
					if (item(list, i).bp == null) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Taps the cardbag tab and holds back the background tasks queued after its page 1 request (its
	 * pictures, as on a slow network) until held is counted down.
	 */
	private Activity openWithPicturesHeldBack() {
		IndexGroup index = launch();
		index.getTabWidget().getChildAt(2).performClick();
		// AsyncTask.execute(Runnable) uses the serial executor. This waiting task therefore runs
		// after the tasks already queued and holds back every task queued later, until held is
		// counted down or 5 s pass.
		AsyncTask.execute(new Runnable() {
			public void run() {
				try {
					held.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		return screen(index);
	}

	/** Waits until the list holds the header row and n coupon rows. */
	private static void rows(final ListView list, final int n) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The extra item is the pull header.
				return list.getAdapter() != null && list.getAdapter().getCount() == n + 1;
			}
		});
	}

	private static void pick(Activity cardbag, int position) {
		cardbag.findViewById(R.id.cardbag_sub_menu1).performClick();
		idle();
		// Chooses an item of the category dialog by its index.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		idle();
	}

	/** A finger drag on the list from y fromY to y toY. */
	private static void drag(ListView list, float fromY, float toY) {
		fingerDrag(list, fromY, toY);
		idle();
	}

	private static String cachedPages(String category) {
		// Reads the cache table directly; the page numbers are joined in order, so pages 1 to 3
		// give "123".
		Cursor c = new Database(context()).getReadableDatabase().query("cardbag_page", new String[] {"page_num"},
				"current_category = ?", new String[] {category}, null, null, "page_num");
		String pages = "";
		while (c.moveToNext()) {
			pages += c.getString(0);
		}
		c.close();
		return pages;
	}

	@Test
	public void signedOutTheTabOpensWeiboLogin() {
		IndexGroup index = launch();
		// Signed out, the tab still shows CardbagActivity, which then starts the login screen.
		assertTrue(openCardbag(index) instanceof CardbagActivity);
		assertEquals(MainLoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listsTakenCouponsAndOneTakenOnTheHomeTab() {
		signIn("uid-cardbag-2");
		take("uid-cardbag-2", 14);
		IndexGroup index = launch();
		ListView list = list(openCardbag(index));
		rows(list, 1);
		assertEquals("甜心糖水铺\n甜心糖水铺 八折优惠\n", texts(list));

		index.getTabWidget().getChildAt(0).performClick();
		idle();
		final GridView grid = (GridView) screen(index).findViewById(R.id.main_gridView1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		});
		// Taps the first coupon of the home grid. The get button has a click listener only once
		// the coupon's details have loaded, so the test waits for it.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final Activity coupon = screen(index);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return coupon.findViewById(R.id.coupon_get_coupon_btn).hasOnClickListeners();
			}
		});
		coupon.findViewById(R.id.coupon_get_coupon_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return coupon.findViewById(R.id.coupon_download_success) != null;
			}
		});

		// Reopening the tab reloads the list; the coupon taken in the app now appears above the
		// one taken earlier.
		final ListView after = list(openCardbag(index));
		rows(after, 2);
		assertEquals("金满楼茶餐厅\n金满楼茶餐厅 满300减50优惠\n甜心糖水铺\n甜心糖水铺 八折优惠\n", texts(after));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((CardbagListAdapter.CardbagItem) after.getAdapter().getItem(2)).bp != null;
			}
		});
	}

	@Test
	public void categoryPickerNarrowsTheList() {
		signIn("uid-cardbag-3");
		take("uid-cardbag-3", 1, 29, 34);
		Activity cardbag = openCardbag(launch());
		rows(list(cardbag), 3);
		pick(cardbag, 2);
		rows(list(cardbag), 1);
		assertEquals("旅游产品\n环岛游船\n环岛游船 满300减50优惠\n", texts(cardbag.getWindow().getDecorView()));
	}

	@Test
	public void theListStillDrawsWhenThePickerIsClosedWithoutAChoice() {
		signIn("uid-cardbag-3");
		take("uid-cardbag-3", 1, 29, 34);
		Activity cardbag = openCardbag(launch());
		ListView list = list(cardbag);
		rows(list, 3);
		cardbag.findViewById(R.id.cardbag_sub_menu1).performClick();
		idle();
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		// draw runs getView for the visible rows; the test passes when drawing throws nothing and
		// only the header row is left.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void scrollingLoadsTheNextPagesUpToTheEndAndPullingReloadsPageOne() throws Exception {
		signIn("uid-cardbag-23");
		take("uid-cardbag-23", MANY);
		ListView list = list(openCardbag(launch()));
		rows(list, 10);
		// Dragging up to the end of the list asks for the next page.
		drag(list, 250, 20);
		rows(list, 20);
		drag(list, 250, 20);
		rows(list, 23);
		drag(list, 250, 20);
		// A third drag at the end, then time for any further request to arrive and be cached.
		Thread.sleep(300);
		idle();
		// 10 + 10 + 3: page 3 is the last one, so no page 4 is asked for (each page is cached).
		assertEquals("123", cachedPages("0"));

		list.setSelection(0);
		idle();
		// Back at the top, a 290 px drag counts as a 145 px pull, beyond the header's height, so
		// page 1 is loaded again and the list drops to 10 rows.
		drag(list, 10, 300);
		rows(list, 10);
	}

	@Test
	public void offlineTheCachedPagesShow() {
		signIn("uid-cardbag-23");
		take("uid-cardbag-23", MANY);
		IndexGroup index = launch();
		ListView list = list(openCardbag(index));
		rows(list, 10);
		drag(list, 250, 20);
		rows(list, 20);

		// Offline, the screens reopened through tabs 0 and 2 take both pages from the cache.
		setOnline(false);
		index.getTabWidget().getChildAt(0).performClick();
		list = list(openCardbag(index));
		rows(list, 10);
		drag(list, 250, 20);
		rows(list, 20);
		// Position 20 is the last row of page 2.
		assertEquals("金满楼茶餐厅 八折优惠", ((CardbagListAdapter.CardbagItem) list.getAdapter().getItem(20)).coupon_name);
	}

	@Test
	public void aRowOpensItsCouponInTheCardbagTabAndTheBackArrowReturns() {
		signIn("uid-cardbag-6");
		take("uid-cardbag-6", 29);
		IndexGroup index = launch();
		ListView list = list(openCardbag(index));
		rows(list, 1);
		// Position 1 is the first coupon row, just below the header.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final Activity coupon = screen(index);
		assertTrue(group(index) instanceof CardbagActivityGroup);
		assertEquals(29, coupon.getIntent().getIntExtra("COUPON_ID", 0));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(coupon.getWindow().getDecorView()).contains("环岛游船 满300减50优惠");
			}
		});
		coupon.findViewById(R.id.coupon_back_to_main).performClick();
		idle();
		assertTrue(screen(index) instanceof CardbagActivity);
		rows(list(screen(index)), 1);
	}

	@Test
	public void expiredCouponsOfACachedPageAreLeftOut() throws Exception {
		// A cached page 1 written by hand: one coupon's expiry has passed and the other's is far
		// ahead. Offline, only the second should show.
		String page = "{\"result\":true,\"data\":{\"total\":2,\"coupon\":["
				+ "{\"id\":1,\"name\":\"金满楼茶餐厅\",\"coupon\":{\"id\":5,\"name\":\"买一送一\",\"expirytime\":\"2013-12-31 23:59:59\"}},"
				+ "{\"id\":1,\"name\":\"金满楼茶餐厅\",\"coupon\":{\"id\":1,\"name\":\"满300减50优惠\",\"expirytime\":\"2099-12-31 23:59:59\"}}]}}";
		ContentValues row = new ContentValues();
		row.put("current_category", "0");
		row.put("page_num", "1");
		row.put("json_data", page);
		row.put("created_at", "2013-12-01 00:00:00");
		new Database(context()).getWritableDatabase().insertOrThrow("cardbag_page", null, row);
		signIn("uid-cardbag-7");
		// Offline the list reads the cache, whose rows are keyed by category and page only, not by
		// uid.
		setOnline(false);
		ListView list = list(openCardbag(launch()));
		rows(list, 1);
		assertEquals("金满楼茶餐厅\n满300减50优惠\n", texts(list));
	}

	@Test
	public void offlineEachCategoryShowsItsOwnCachedPage() {
		signIn("uid-cardbag-3");
		take("uid-cardbag-3", 1, 29, 34);
		IndexGroup index = launch();
		Activity cardbag = openCardbag(index);
		rows(list(cardbag), 3);
		pick(cardbag, 2);
		rows(list(cardbag), 1);

		setOnline(false);
		index.getTabWidget().getChildAt(0).performClick();
		cardbag = openCardbag(index);
		rows(list(cardbag), 3);
		pick(cardbag, 2);
		rows(list(cardbag), 1);
		assertEquals("环岛游船\n环岛游船 满300减50优惠\n", texts(list(cardbag)));
		pick(cardbag, 3);
		// Offline, a category with no cached page shows only the header.
		rows(list(cardbag), 0);
	}

	/** Coupon 200's picture address answers JSON: its row stays bare and the next row gets its picture. */
	@Test
	public void aPictureThatIsNoImageIsSkipped() {
		// Data that is not an image now fails to decode instead of giving a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		signIn("uid-cardbag-200");
		take("uid-cardbag-200", 29, 200);
		final ListView list = list(openCardbag(launch()));
		rows(list, 2);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return item(list, 2).bp != null;
			}
		});
		assertNull(item(list, 1).bp);
	}

	/** The server refuses the first page (no uid); a pull asks again. */
	@Test
	public void aPullAfterARefusedFirstPageAsksAgain() {
		signIn("");
		ListView list = list(openCardbag(launch()));
		Callable<Boolean> answered = new Callable<Boolean>() {
			public Boolean call() {
				// Holds once the latest dialog is no longer showing, that is, once the request has
				// been answered.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		};
		waitUntil(answered);
		// A pull past the header's height asks for page 1 again.
		drag(list, 10, 300);
		waitUntil(answered);
	}

	/** A category picked while page 1's pictures still load gets its own row and picture. */
	@Test
	public void aCategoryPickedWhilePicturesLoadShowsItsOwnRowAndPicture() {
		signIn("uid-cardbag-23");
		take("uid-cardbag-23", MANY);
		Activity cardbag = openWithPicturesHeldBack();
		rows(list(cardbag), 10);
		// The category is picked while the pictures of page 1 are still held back; only then is
		// the pool released.
		pick(cardbag, 2);
		held.countDown();
		rows(list(cardbag), 1);
		pictures(list(cardbag), 1);
		assertEquals("环岛游船\n环岛游船 满300减50优惠\n", texts(list(cardbag)));
	}

	/** Page 2 loaded while page 1's pictures still load: each row keeps its coupon and gets its picture. */
	@Test
	public void pageTwoLoadedWhilePicturesLoadKeepsEachRowsCouponAndPicture() {
		signIn("uid-cardbag-23");
		take("uid-cardbag-23", MANY);
		ListView list = list(openWithPicturesHeldBack());
		rows(list, 10);
		// Page 2 is requested while the pictures of page 1 are still held back.
		drag(list, 250, 20);
		held.countDown();
		rows(list, 20);
		pictures(list, 20);
		assertEquals("甜心糖水铺 买一送一", item(list, 11).coupon_name);
		assertEquals("金满楼茶餐厅 八折优惠", item(list, 20).coupon_name);
	}

	/** A tap on the pull-to-refresh header while the reload is on its way opens no row. */
	@Test
	public void aTapOnTheRefreshingHeaderOpensNothing() {
		signIn("uid-cardbag-23");
		take("uid-cardbag-23", MANY);
		ListView list = list(openWithPicturesHeldBack());
		rows(list, 10);
		drag(list, 10, 300); // the reload waits behind the held tasks
		long t = SystemClock.uptimeMillis();
		// A tap at y 10 lands on the header row, which the list's performItemClick drops.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 10, 0));
		// One second of looper time, so any click the tap caused would have had time to open a
		// screen.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		held.countDown();
		rows(list, 10);
	}
}
