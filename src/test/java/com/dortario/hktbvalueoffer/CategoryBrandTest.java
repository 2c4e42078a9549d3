/*
 * Drives the category, brand, shop list and map screens with Robolectric from the app's launch,
 * using the inherited helpers for launching, idling, waiting and reading view text. Each test
 * starts an IndexGroup and either clicks through to a CategoryActivity or pushes a BrandActivity
 * onto the MainActivityGroup. It then polls the main looper until adapters, pages or bitmaps
 * arrive before asserting. The private helpers at the end wrap the shared steps: opening a
 * category, finding a brand row by id, paging by drag, refreshing by pull, choosing from a picker,
 * and finding a guideline window. Static state that outlives a test is reset before each one.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.CategoryListAdapter.CategoryItem;
import com.dortario.hktbvalueoffer.common.Globals;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 7: category, brand, shop list and map, on the 1080 x 1920 screen the layouts are sized for. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CategoryBrandTest extends AppTestSupport {

	/**
	 * Static fields survive from one test to the next in the same JVM, so the loading flag and the
	 * online switch are put back to their starting values before every test.
	 */
	@Before
	public void reset() {
		Globals.category_list_is_loading = false;
		setOnline(true);
	}

	@Test
	public void categoryButtonListsBrandsShowsP4OnceSwitchesAndOpensABrand() {
		IndexGroup index = launch();
		CategoryActivity cat = openCategory(index, R.id.main_imageView1);
		ListView list = list(cat);
		// The count includes position 0, which none of the helpers here ever casts to
		// CategoryItem; they all start reading at position 1.
		assertEquals(11, list.getCount());
		assertTrue(texts(list).startsWith("百草药房\n中西药品与保健品\n长洲度假屋\n"));
		// Waits for row 1's picture to land in its bp field, so that image loading has run before
		// the guideline overlay is dismissed.
		waitUntil(() -> ((CategoryItem) list.getItemAtPosition(1)).bp != null);
		touch(overlay(R.id.guide_p4_instruction1));
		assertNull(overlay(R.id.guide_p4_instruction1));
		// Switching category replaces the screen, so the new CategoryActivity has to be fetched
		// again through loaded.
		cat.findViewById(R.id.category_imageView2).performClick();
		cat = loaded(index);
		assertEquals("旅游产品", ((TextView) cat.findViewById(R.id.btnselectText1)).getText().toString());
		assertTrue(texts(list(cat)).contains("环岛游船"));
		// The P4 guideline stays gone on the new category screen, so it shows only once.
		assertNull(overlay(R.id.guide_p4_instruction1));
		// Brand rows are matched on the string id of their CategoryItem, and the opened
		// BrandActivity carries it as an int extra.
		BrandActivity brand = openBrand(index, cat, "14");
		assertEquals(14, brand.getIntent().getIntExtra("BRAND_ID", 0));
	}

	@Test
	public void brandShowsBannerIntroUnexpiredCouponsWithTermsAndOpensOne() {
		IndexGroup index = launch();
		BrandActivity brand = brandOne(index);
		ExpandableListView coupons = (ExpandableListView) brand.findViewById(R.id.brand_list);
		assertTrue(texts(brand.findViewById(R.id.brand_introduction)).startsWith("金满楼茶餐厅：港式奶茶与菠萝油。"));
		// page 1 holds coupons 1-10; 5 and 10 have expired
		assertEquals(8, coupons.getExpandableListAdapter().getGroupCount());
		assertFalse(texts(coupons).contains("买一送一"));
		assertTrue(texts(coupons).startsWith("金满楼茶餐厅\n金满楼茶餐厅 满300减50优惠\n限额 100 \n已领取  "));
		// Both images are looked up by address in BrandActivity's static memory cache, so the wait
		// ends only when the banner and the category banner have been fetched.
		waitUntil(() -> BrandActivity.getBitmapFromMemCache("http://tbapi.example/img/brand_banner_1.png") != null
				&& BrandActivity.getBitmapFromMemCache("http://tbapi.example/img/banner_cat1.png") != null);
		touch(overlay(R.id.guide_p5_instruction1));
		// A drag from y 1000 up to 10 scrolls toward the end and asks for the next page, which
		// raises the group count from 8 to 10.
		drag(coupons, 1000, 10);
		waitUntil(() -> coupons.getExpandableListAdapter().getGroupCount() == 10);
		// Pulling at the top reloads page one only, so the count drops back to 8.
		pull(coupons);
		waitUntil(() -> coupons.getExpandableListAdapter().getGroupCount() == 8);
		// Clicking flat position 1 expands that coupon, and its terms then appear among the list's
		// texts.
		coupons.performItemClick(null, 1, 1);
		idle();
		assertTrue(texts(coupons).contains("•优惠期内有效，数量有限，送完即止。\n•每次消费只可使用一张优惠券。\n"));
		// The expanded child's button opens the coupon screen, whose intent carries the coupon id
		// and the origin BRAND.
		coupons.findViewById(R.id.brand_child_view_btn).performClick();
		idle();
		assertEquals(1, screen(index).getIntent().getIntExtra("COUPON_ID", 0));
		assertEquals("BRAND", screen(index).getIntent().getStringExtra("ACTIVITY"));
		group(index).onBackPressed();
		idle();
		assertTrue(screen(index) instanceof BrandActivity);
		// After returning from the coupon, the P5 guideline is not shown a second time.
		assertNull(overlay(R.id.guide_p5_instruction1));
	}

	@Test
	public void shopListOpensAMapCentredOnTheShopAndItsBackArrowReturns() {
		IndexGroup index = launch();
		brandOne(index).findViewById(R.id.brandlocationimg).performClick();
		idle();
		AddressActivity shops = (AddressActivity) screen(index);
		ListView rows = (ListView) shops.findViewById(R.id.address_list);
		assertEquals("中环弥敦道17号地铺\n+852 2101 1000\n旺角轩尼诗道18号地铺\n+852 2101 1111\n沙田广东道19号地铺\n+852 2101 1222\n", texts(rows));
		// Position 2 is the third shop row, and the map that follows is expected to centre on that
		// shop's address.
		rows.performItemClick(null, 2, 2);
		idle();
		LocationActivity map = (LocationActivity) screen(index);
		assertEquals("地图 (类型 1)\n中心: 22.3834, 114.189 缩放 16.0\n标记: 沙田广东道19号地铺 @ 22.3834, 114.189\n",
				texts(map.findViewById(R.id.map)));
		map.findViewById(R.id.location_back_to_main).performClick();
		idle();
		assertTrue(screen(index) instanceof AddressActivity);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBrandWhoseImagesAreNoPicturesListsItsCouponWithoutTermsAndItsShop() {
		// An exception thrown on a background thread would not fail the test by itself, so the
		// handler stores it here for the assertion at the end.
		Throwable[] crash = new Throwable[1];
		// The previous handler is kept so that the finally block can restore it for the tests that
		// follow.
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			IndexGroup index = launch();
			// Brand 300 is opened with its BANNER extra pointing at the API's no-image address.
			BrandActivity brand = pushBrand(index, 300, "http://tbapi.example/index.php/api/no-image");
			ExpandableListView coupons = coupons(brand);
			// settle is used instead of idle because the image work runs on AsyncTask's pool,
			// which idling the looper does not wait for.
			settle();
			assertEquals(1, coupons.getExpandableListAdapter().getGroupCount());
			assertTrue(texts(coupons).contains("无图商户 无条款券"));
			brand.findViewById(R.id.brandlocationimg).performClick();
			settle();
			assertEquals("上环德辅道300号地铺\n+852 2130 0000\n", texts(screen(index).findViewById(R.id.address_list)));
			// Nothing thrown by the brand or shop screens reached the handler.
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBrandLeftWhileItLoadsShowsItsCouponsAndSubBannerOnReturn() {
		IndexGroup index = launch();
		BrandActivity brand = pushBrand(index, 1, null);
		new Instrumentation().callActivityOnPause(index); // the screen goes off while the brand loads
		settle();
		new Instrumentation().callActivityOnResume(index);
		// The coupons loaded while the activity was paused are still in the list after it resumes.
		assertEquals(8, coupons(brand).getExpandableListAdapter().getGroupCount());
		ImageView sub = (ImageView) brand.findViewById(R.id.brand_imageView1);
		// Compares pixel (1, 1) of the sub banner ImageView with the cached banner, which shows
		// that the bitmap loaded during the pause reached the view.
		waitUntil(() -> {
			Bitmap banner = BrandActivity.getBitmapFromMemCache("http://tbapi.example/img/brand_banner_1.png");
			return banner != null && ((BitmapDrawable) sub.getDrawable()).getBitmap().getPixel(1, 1) == banner.getPixel(1, 1);
		});
	}

	@Test
	public void aBrandWithoutShopsPagesOnlineAndFromItsCacheOffline() {
		IndexGroup index = launch();
		// Brand 301 gets an empty BANNER extra, unlike pushBrand's null, which leaves the extra
		// out.
		ExpandableListView coupons = coupons(pushBrand(index, 301, ""));
		drag(coupons, 1000, 10);
		// Paging online takes the list from 10 to 11 groups; both pages are then expected to come
		// from the cache offline.
		waitUntil(() -> coupons.getExpandableListAdapter().getGroupCount() == 11);
		group(index).onBackPressed();
		setOnline(false);
		ExpandableListView offline = coupons(pushBrand(index, 301, ""));
		// Offline, the first page comes from the cache, and the drag below pages from the cache
		// with no server call.
		assertEquals(10, offline.getExpandableListAdapter().getGroupCount());
		drag(offline, 1000, 10);
		assertEquals(11, offline.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheLastPageOnlyAndPullReloadsPageOne() {
		IndexGroup index = launch();
		CategoryActivity cat = openCategory(index, R.id.main_imageView1);
		ListView list = list(cat);
		// A drag from 1200 to 10 scrolls to the end and fetches the next page, which brings the
		// list to 14 entries.
		drag(list, 1200, 10);
		waitUntil(() -> list.getCount() == 14);
		assertEquals("影楼写真", ((CategoryItem) list.getItemAtPosition(13)).category_title);
		// Keeps the latest dialog: if the second drag asked for another page, a new dialog would
		// replace it and the count would change.
		Dialog last = ShadowDialog.getLatestDialog();
		drag(list, 1200, 10);
		assertEquals(last, ShadowDialog.getLatestDialog());
		assertEquals(14, list.getCount());
		// Pulling reloads only page one, so the list returns to 11 entries.
		pull(list);
		waitUntil(() -> list.getCount() == 11);
	}

	@Test
	public void aBrandWithoutAPictureLeavesTheRowsAfterItInPlace() {
		IndexGroup index = launch();
		ListView list = list(openCategory(index, R.id.main_imageView6));
		waitUntil(() -> ((CategoryItem) list.getItemAtPosition(2)).bp != null);
		String rows = "";
		// Builds "id + title " for every row after position 0, so one string shows both the order
		// and the pairing of ids with titles.
		for (int i = 1; i < list.getCount(); i++) {
			rows += ((CategoryItem) list.getItemAtPosition(i)).id + ((CategoryItem) list.getItemAtPosition(i)).category_title + " ";
		}
		assertEquals("28爱心花店 27八达通服务站 26旅游服务中心 ", rows);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUndecodableBrandPictureLeavesTheRowsAfterItTheirOwn() {
		IndexGroup index = launch();
		ListView list = list(openCategory(index, R.id.main_imageView5));
		assertEquals("艾美画廊", ((CategoryItem) list.getItemAtPosition(1)).category_title);
		// Row 4's picture arriving means the rows have had their turn, so row 1, whose picture
		// does not decode, must still have no bitmap.
		waitUntil(() -> ((CategoryItem) list.getItemAtPosition(4)).bp != null);
		assertNull(((CategoryItem) list.getItemAtPosition(1)).bp);
	}

	@Test
	public void pausedWhileAPageLoadsTheListPagesOnAfterwards() {
		IndexGroup index = launch();
		ListView list = list(openCategory(index, R.id.main_imageView1));
		// Selecting the last row puts the list at its end, so the finger drag below asks for a
		// page and shows the paging dialog.
		list.setSelection(list.getCount() - 1);
		idle();
		// fingerDrag does not run the looper afterwards, so the page is still loading when the
		// activity is paused.
		fingerDrag(list, 300, 100);
		Dialog paging = ShadowDialog.getLatestDialog();
		assertTrue(paging.isShowing());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(index);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(index);
		idle();
		// Pausing and resuming closes the paging dialog that was showing.
		assertFalse(paging.isShowing());
		// Paging still reaches 14 afterwards, so the interrupted load did not block later pages.
		drag(list, 1200, 10);
		waitUntil(() -> list.getCount() == 14);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPageArrivingWhileImagesLoadLeavesEachImageInItsOwnRow() throws Exception {
		IndexGroup index = launch();
		ListView list = list(openCategory(index, R.id.main_imageView1));
		drag(list, 1200, 10);
		waitUntil(() -> list.getCount() == 14 && ((CategoryItem) list.getItemAtPosition(13)).bp != null);
		// Compares each row's top-left pixel with the colour the server gives for that row's
		// image_path; the title names the row that fails.
		for (int i = 1; i < 14; i++) {
			CategoryItem item = (CategoryItem) list.getItemAtPosition(i);
			assertEquals(item.category_title, pixel(item.image_path), item.bp.getPixel(0, 0));
		}
	}

	@Test
	public void aNewSortOrSubCategoryPagesAfresh() {
		IndexGroup index = launch();
		CategoryActivity cat = openCategory(index, R.id.main_imageView1);
		ListView list = list(cat);
		// The sort picker and then the sub-category picker each run once: page to 14, choose an
		// entry (position 3 for sort, 0 for sub-category), and expect the list to restart at 11.
		for (int menu : new int[] { R.id.category_sub_menu2, R.id.category_sub_menu1 }) {
			drag(list, 1200, 10);
			waitUntil(() -> list.getCount() == 14);
			pick(cat.findViewById(menu), menu == R.id.category_sub_menu2 ? 3 : 0);
			waitUntil(() -> list.getCount() == 11);
		}
		drag(list, 1200, 10);
		waitUntil(() -> list.getCount() == 14);
	}

	@Test
	public void pickersRequestTheSubCategoryAndSortAndTheBackArrowGoesHome() {
		IndexGroup index = launch();
		CategoryActivity cat = openCategory(index, R.id.main_imageView1);
		ListView list = list(cat);
		// Sub-category position 1 narrows the list to 6 entries, which include one brand and leave
		// out another.
		pick(cat.findViewById(R.id.category_sub_menu1), 1);
		waitUntil(() -> list.getCount() == 6 && texts(list).contains("金满楼茶餐厅") && !texts(list).contains("百草药房"));
		pick(cat.findViewById(R.id.category_sub_menu2), 2);
		waitUntil(() -> texts(list).startsWith("金满楼茶餐厅"));
		// Sort positions 2 and 3 reorder the same 6 entries rather than changing their number.
		pick(cat.findViewById(R.id.category_sub_menu2), 3);
		waitUntil(() -> texts(list).startsWith("山顶咖啡室\n俯瞰维港的咖啡时光\n甜心糖水铺"));
		assertEquals(6, list.getCount());
		pick(cat.findViewById(R.id.category_sub_menu2), 1);
		assertTrue(screen(index) instanceof MainActivity);
		// The category back arrow leads home, and the static stack then holds only the home entry.
		openCategory(index, R.id.main_imageView2).findViewById(R.id.category_back_to_main).performClick();
		idle();
		assertTrue(screen(index) instanceof MainActivity);
		assertEquals(1, MainActivityGroup.stack.size());
	}

	@Test
	public void offlineTheCachedPagesShowAndOnlineAgainTheServerIsAsked() {
		IndexGroup index = launch();
		CategoryActivity cat = openCategory(index, R.id.main_imageView1);
		// Paging online to 14 stores both pages for later offline use.
		drag(list(cat), 1200, 10);
		waitUntil(() -> list(cat).getCount() == 14);
		// Opening brand 1 online stores its coupons, which the offline visit below shows as 8
		// groups.
		BrandActivity online = openBrand(index, cat, "1");
		waitUntil(() -> ((ExpandableListView) online.findViewById(R.id.brand_list)).getExpandableListAdapter() != null);
		group(index).onBackPressed();
		CategoryActivity again = loaded(index);
		pick(again.findViewById(R.id.category_sub_menu1), 1);
		waitUntil(() -> list(again).getCount() == 6);
		again.findViewById(R.id.category_back_to_main).performClick();
		setOnline(false);
		CategoryActivity offline = openCategory(index, R.id.main_imageView1);
		// Offline, page one comes back with 11 entries, and the drag below adds the second page,
		// bringing it to 14.
		assertEquals(11, list(offline).getCount());
		drag(list(offline), 1200, 10);
		assertEquals(14, list(offline).getCount());
		BrandActivity brand = openBrand(index, offline, "1");
		ExpandableListView coupons = (ExpandableListView) brand.findViewById(R.id.brand_list);
		waitUntil(() -> coupons.getExpandableListAdapter() != null);
		assertEquals(8, coupons.getExpandableListAdapter().getGroupCount());
		group(index).onBackPressed();
		// category_imageView4 was never opened online, so offline it has nothing stored and shows
		// the empty view.
		loaded(index).findViewById(R.id.category_imageView4).performClick();
		idle();
		assertEquals(View.VISIBLE, screen(index).findViewById(R.id.category_list_empty).getVisibility());
		setOnline(true);
		// Once online again, category_imageView3 goes to the server and gets 4 entries.
		screen(index).findViewById(R.id.category_imageView3).performClick();
		assertEquals(4, list(loaded(index)).getCount());
	}

	/** The colour of the image that the server gives for this address. */
	private static int pixel(String url) throws java.io.IOException {
		return BitmapFactory.decodeStream(new java.net.URL(url).openStream()).getPixel(0, 0);
	}

	private static CategoryActivity openCategory(IndexGroup index, int button) {
		screen(index).findViewById(button).performClick();
		return loaded(index);
	}

	/**
	 * Idles first so the click's screen change runs, then waits for the list adapter, which is set
	 * only once the page has loaded.
	 */
	private static CategoryActivity loaded(IndexGroup index) {
		idle();
		CategoryActivity cat = (CategoryActivity) screen(index);
		waitUntil(() -> list(cat).getAdapter() != null);
		return cat;
	}

	private static ListView list(CategoryActivity cat) {
		return (ListView) cat.findViewById(R.id.category_list);
	}

	private static BrandActivity brandOne(IndexGroup index) {
		BrandActivity brand = openBrand(index, openCategory(index, R.id.main_imageView1), "1");
		ExpandableListView coupons = (ExpandableListView) brand.findViewById(R.id.brand_list);
		waitUntil(() -> coupons.getExpandableListAdapter() != null);
		return brand;
	}

	private static BrandActivity openBrand(IndexGroup index, CategoryActivity cat, String id) {
		ListView list = list(cat);
		// Clicks every row whose id matches; if none matches, the screen stays the category and
		// the cast below throws ClassCastException.
		for (int i = 1; i < list.getCount(); i++) {
			if (((CategoryItem) list.getItemAtPosition(i)).id.equals(id)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
		return (BrandActivity) screen(index);
	}

	/** Opens a brand as the category list does, or with no banner as the coupon's back arrow does. */
	private static BrandActivity pushBrand(IndexGroup index, int id, String banner) {
		// QS_VALUE 1 matches what the brand screen gets when it is opened from the category list.
		Intent intent = new Intent(context(), BrandActivity.class).putExtra("BRAND_ID", id).putExtra("QS_VALUE", 1);
		((MainActivityGroup) group(index)).push(Globals.genRandomString(), banner == null ? intent : intent.putExtra("BANNER", banner));
		return (BrandActivity) screen(index);
	}

	private static ExpandableListView coupons(BrandActivity brand) {
		ExpandableListView coupons = (ExpandableListView) brand.findViewById(R.id.brand_list);
		waitUntil(() -> coupons.getExpandableListAdapter() != null);
		return coupons;
	}

	/** Runs the main looper until no background task is left; what the screens throw meanwhile fails the test. */
	private static void settle() {
		// In the Android framework AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which
		// exposes the active count and the queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = { 0 };
		// quiet counts polls in a row that find no active task and an empty queue, and a busy poll
		// resets it to 0; polls that go idle, busy, idle, idle, idle give 1, 0, 1, 2, 3 and stop
		// at the third, so a task queued just after another finishes is not missed.
		waitUntil(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) >= 3);
	}

	private static void pick(View button, int position) {
		button.performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		idle();
	}

	/** A finger moved over the view from one height to another and let go. */
	private static void drag(View view, float from, float to) {
		fingerDrag(view, from, to);
		// Runs the main looper for 500 ms of looper time so that the scroll and paging callbacks
		// posted by the gesture run.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static void pull(ListView list) {
		// The list must sit at its top for a downward drag from 10 to 1200 to count as a pull.
		list.setSelection(0);
		idle();
		drag(list, 10, 1200);
	}

	/** The guideline overlay window holding the view with this id, or null. */
	private static View overlay(int id) {
		WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		// Searches every window the shadow window manager holds and returns the window's root
		// view, not the matching child.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view.findViewById(id) != null) {
				return view;
			}
		}
		return null;
	}

	private static void touch(View view) {
		assertNotNull(view);
		// One ACTION_DOWN at (5, 5) is enough for the tests above to see the guideline go.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
	}
}
