/*
 * Robolectric tests that drive the search tab through its views and check results through the list
 * adapter and the log. open launches the app and taps tab index 1. search types a keyword and
 * clicks the button, and settle then waits until the loading dialog that was latest at that moment
 * has closed. Rows are counted and read through the adapter, skipping the pull-to-refresh header
 * at position 0. lastParams finds the last request form among log lines tagged "Params". Because
 * settle looks at the latest dialog when it is called, an action must run the looper before
 * settling, or the wait would be on an older dialog.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The search tab, on a phone-sized screen (the list pages only when taller than half of it). */
@Config(qualifiers = "w360dp-h640dp")
public class SearchTest extends AppTestSupport {

	/**
	 * Runs the looper after the tap so the tab's activity exists before the group and screen are
	 * checked; fails unless the current group is a SearchGroup.
	 */
	private SearchActivity open() {
		IndexGroup index = launch();
		index.getTabWidget().getChildAt(1).performClick();
		idle();
		assertTrue(group(index) instanceof SearchGroup);
		return (SearchActivity) screen(index);
	}

	private static ListView list(SearchActivity s) {
		return (ListView) s.findViewById(R.id.search_list);
	}

	private static boolean shown(SearchActivity s, int id) {
		return s.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Rows of the list (the pull-to-refresh header is row 0). */
	private static int rows(SearchActivity s) {
		// getCount includes the header, so the header plus 10 results gives 10; before any search
		// the list has no adapter and the answer is 0.
		return list(s).getAdapter() == null ? 0 : list(s).getAdapter().getCount() - 1;
	}

	private static SearchListAdapter.SearchItem item(SearchActivity s, int i) {
		// Adds one to skip the header, so item(s, 0) is the first result.
		return (SearchListAdapter.SearchItem) list(s).getAdapter().getItem(i + 1);
	}

	private static String row(SearchActivity s, int i) {
		// Joins name and coupon_name with a bar so one assertEquals checks both.
		return item(s, i).name + "|" + item(s, i).coupon_name;
	}

	private static void type(SearchActivity s, String word) {
		EditText box = (EditText) s.findViewById(R.id.textkeyword);
		box.requestFocus();
		box.setText(word);
	}

	private static void search(SearchActivity s, String word) {
		type(s, word);
		s.findViewById(R.id.search_btn).performClick();
		settle();
	}

	/** Waits while the loading dialog shows. */
	private static void settle() {
		// The dialog is fixed when settle starts; if it is not a ProgressDialog (for example the
		// alert an empty keyword raises, or no dialog at all), the wait ends at once.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !(progress instanceof ProgressDialog) || !progress.isShowing();
			}
		});
	}

	private static void drag(ListView l, float from, float to) {
		fingerDrag(l, from, to);
		// Runs the looper first so that a loading dialog the drag opens is already the latest one
		// when settle picks it.
		idle();
		settle();
	}

	private static void scrollToEnd(SearchActivity s) {
		// Selecting the last position brings the list's end on screen, so the upward drag from y
		// 300 to 100 that follows pulls past it and asks for the next page.
		list(s).setSelection(list(s).getCount() - 1);
		idle();
		drag(list(s), 300, 100);
	}

	/** Picks item i of each picker dialog in turn. */
	private static void pick(SearchActivity s, int... items) {
		s.findViewById(R.id.btnselect).performClick();
		for (int i : items) {
			// Each click answers the dialog shown last, so the items name one choice per level:
			// pick(s, 2, 1) picks item 2 of the first list, then item 1 of the list that choice
			// opens.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			idle();
		}
		settle();
	}

	/** The form of the last search request sent. */
	private static String lastParams() {
		String last = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Params")) {
			// Later matches overwrite earlier ones, so the latest request wins; lines without
			// text= are skipped, and with none the result is empty, which the contains checks then
			// print as their failure message.
			last = item.msg.contains("text=") ? item.msg : last;
		}
		return last;
	}

	@Test
	public void keywordListsMatchingCouponsAndAnEmptyOneIsRefused() {
		final SearchActivity s = open();
		assertTrue(shown(s, R.id.search_list_init));
		search(s, "");
		// An empty keyword raises an alert with the Search_no_keyword text, and the list gets no
		// rows.
		assertEquals(s.getString(R.string.Search_no_keyword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, rows(s));

		type(s, "金满楼");
		((EditText) s.findViewById(R.id.textkeyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertEquals(10, rows(s));
		assertFalse(shown(s, R.id.search_list_init));
		// Images arrive after the rows, so the texts are read only once the first result's image
		// is set; child 1 is the first result because child 0 is the header.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) list(s).getChildAt(1).findViewById(R.id.search_img)).getDrawable() != null;
			}
		});
		String first = texts(list(s).getChildAt(1));
		assertTrue(first, first.startsWith("金满楼茶餐厅\n金满楼茶餐厅 满300减50优惠\n限额 100\n已领取 "));
		assertFalse(texts(list(s).getChildAt(2)).contains("限额"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUndecodableImageLeavesItsRowBareAndTheNextImageInItsOwnRow() {
		final SearchActivity s = open();
		search(s, "画廊");
		assertEquals(2, rows(s));
		// Waits for row 1's bitmap; row 0's must then still be null, so the failed decode left its
		// own row empty and row 1's image did not land there.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return item(s, 1).bp != null;
			}
		});
		assertEquals(null, item(s, 0).bp);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNewSearchWhileImagesLoadPutsEachImageInItsOwnRow() throws Exception {
		final SearchActivity s = open();
		// The second search goes out before the first one's images have loaded.
		type(s, "折");
		// No settle here, so the second search is sent while the first search's images are still
		// on their way.
		s.findViewById(R.id.search_btn).performClick();
		search(s, "金满楼");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return item(s, rows(s) - 1).bp != null;
			}
		});
		for (int i = 0; i < rows(s); i++) {
			// Each row's first pixel must equal that of the image fetched straight from its own
			// image_path; a late image from the first search in a row fails with that row's
			// coupon_name as the message.
			assertEquals(item(s, i).coupon_name, pixel(item(s, i).image_path), item(s, i).bp.getPixel(0, 0));
		}
	}

	@Test
	public void pausedWhileAPageLoadsTheSearchPagesOnAfterwards() {
		SearchActivity s = open();
		search(s, "优惠");
		list(s).setSelection(list(s).getCount() - 1);
		idle();
		// No settle after this drag, so the page-2 load is still running and its dialog still
		// showing when the host is paused.
		fingerDrag(list(s), 300, 100);
		Dialog paging = ShadowDialog.getLatestDialog();
		assertTrue(paging.isShowing());
		// The SearchActivity sits in the SearchGroup, which sits in the IndexGroup; that outer
		// activity is the one paused and resumed.
		Activity index = s.getParent().getParent();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(index);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(index);
		idle();
		assertFalse(paging.isShowing());
		// After the interrupted load, the next scroll still asks for page 2 and the list reaches
		// 20 rows, so the lost page is fetched again rather than skipped.
		scrollToEnd(s);
		assertTrue(lastParams(), lastParams().contains("page=2"));
		assertEquals(20, rows(s));
	}

	/** The colour of the image that the server gives for this address. */
	private static int pixel(String url) throws java.io.IOException {
		// Fetches and decodes the image the server serves, so the expected colour comes from the
		// server rather than being written into the test.
		return BitmapFactory.decodeStream(new java.net.URL(url).openStream()).getPixel(0, 0);
	}

	@Test
	public void districtPickerSearchesAgainWithTheRegionsCode() {
		SearchActivity s = open();
		search(s, "优惠");
		// Picks item 2 of the first picker and item 0 of the second; the new request carries
		// location=10001 and the picker button then shows 全国.
		pick(s, 2, 0);
		assertTrue(lastParams(), lastParams().contains("location=10001"));
		assertEquals("全国", ((TextView) s.findViewById(R.id.btnselectText)).getText().toString());
		assertEquals(4, rows(s));
		assertEquals("飞鸿航空|飞鸿航空 九折优惠", row(s, 2));

		pick(s, 2, 1);
		assertTrue(lastParams(), lastParams().contains("location=86"));
		assertEquals(3, rows(s));
		assertEquals("南方机票中心|南方机票中心 赠送小礼品", row(s, 2));

		// Three choices open three nested pickers; the search for that region gives one row.
		pick(s, 1, 1, 5);
		assertTrue(lastParams(), lastParams().contains("location=6"));
		assertEquals(1, rows(s));
		assertEquals("老街烧腊|老街烧腊 买一送一", row(s, 0));
	}

	@Test
	public void backOutOfTheSecondDistrictListLeavesATouchableList() {
		SearchActivity s = open();
		search(s, "优惠");
		// The tap point, 5 px below the second result row's top, is taken before any dialog opens.
		int y = list(s).getChildAt(2).getTop() + 5;
		pick(s, 1);
		// Backs out of the second list, the one that item 1 of the first list opened.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point are sent straight to the list.
		list(s).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		list(s).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
		idle();
		assertEquals(0, rows(s));
	}

	@Test
	public void scrollingLoadsTheNextPageAndPullingDownReloadsTheFirst() {
		final SearchActivity s = open();
		search(s, "优惠");
		assertEquals(10, rows(s));
		scrollToEnd(s);
		assertEquals(20, rows(s));
		assertTrue(lastParams(), lastParams().contains("page=2"));

		list(s).setSelection(0);
		idle();
		// At the top, a downward drag from y 10 to 400 is the pull to refresh; it replaces the 20
		// rows with page 1's 10, so the wait is for the count to come back to 10.
		drag(list(s), 10, 400);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(s) == 10;
			}
		});
		assertTrue(lastParams(), lastParams().contains("page=1"));
	}

	@Test
	public void aRowOpensItsCouponInTheSearchTabAndTheBackArrowReturns() {
		SearchActivity s = open();
		search(s, "金满楼");
		SearchGroup group = (SearchGroup) s.getParent();
		ListView l = list(s);
		// Position 2 is the second result because the header is position 0; the coupon id arrives
		// as the COUPON_ID extra, read as 0 if missing.
		l.performItemClick(l.getChildAt(2), 2, 2);
		idle();
		// The coupon opens in the SearchGroup's own LocalActivityManager, so the search tab stays
		// current.
		CouponActivity coupon = (CouponActivity) group.getLocalActivityManager().getCurrentActivity();
		assertEquals(2, coupon.getIntent().getIntExtra("COUPON_ID", 0));
		// Waits out the coupon's loading dialog before pressing its back arrow.
		settle();
		coupon.findViewById(R.id.coupon_back_to_main).performClick();
		idle();
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof SearchActivity);
	}

	@Test
	public void noResultShowsTheEmptyViewAndTheP6GuidelineShowsOnce() {
		SearchActivity s = open();
		search(s, "无此优惠券");
		assertTrue(shown(s, R.id.search_list_empty));
		assertFalse(shown(s, R.id.search_list));
		View overlay = guideline(s);
		assertNotNull(overlay);
		// A single ACTION_DOWN on the overlay removes it.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(null, guideline(s));
		search(s, "金满楼");
		assertTrue(shown(s, R.id.search_list));
		// The next search, this time with results, does not bring the guideline back.
		assertEquals(null, guideline(s));
	}

	private static View guideline(SearchActivity s) {
		WindowManager wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
		// Looks through the views that Robolectric's window manager holds for the one containing
		// guide_p6_instruction1; null when there is none.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.guide_p6_instruction1) != null) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void pagingStopsAtTheLastPageAndANewKeywordStartsAtPageOne() {
		SearchActivity s = open();
		search(s, "优惠");
		for (int i = 0; i < 5; i++) {
			// The first four scrolls bring pages 2 to 5, 10+10+10+10+3 = 43 rows; the fifth asks
			// for nothing, so the last form still says page=5.
			scrollToEnd(s);
		}
		assertEquals(43, rows(s));
		assertTrue(lastParams(), lastParams().contains("page=5"));

		search(s, "折");
		// A new keyword starts again at page 1 with 10 rows; one scroll then adds its other 9
		// results, 19 in all.
		assertTrue(lastParams(), lastParams().contains("page=1"));
		assertEquals(10, rows(s));
		scrollToEnd(s);
		assertEquals(19, rows(s));
	}
}
