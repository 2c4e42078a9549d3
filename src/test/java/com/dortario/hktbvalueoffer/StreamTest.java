/*
 * Robolectric tests of the stream tab, tab index 3, which holds a system list and a friends list
 * that stream_sub_menu2 switches to. open taps the tab without running the looper, so a test can
 * act while the first page is still on its way. settled then waits until the list has rows and the
 * latest dialog has closed. Each list has a row at position 0 ahead of the messages, so 11 rows
 * means a full page of 10 messages. Each test signs in with its own user id, and setOnline(false)
 * shows what comes from the cache.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StreamTest extends AppTestSupport {

	/** Taps the stream tab; its first page is on its way (the main looper has not run since). */
	private static StreamActivity open(IndexGroup index) {
		// No idle after the tap, so the caller's next step happens before the first page's answer
		// is handled.
		index.getTabWidget().getChildAt(3).performClick();
		return (StreamActivity) screen(index);
	}

	/** Waits until the list has rows and the loading dialog (shown until every row's image is done) is gone. */
	private static ListView settled(StreamActivity stream, int id) {
		final ListView list = (ListView) stream.findViewById(id);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// More than one row means at least one message past position 0; the latest dialog
				// is looked up on each check, so it follows whichever dialog opened last.
				return list.getCount() > 1 && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return list;
	}

	/** A finger drag over the list from one height to another, then let go. */
	private static void drag(ListView list, float from, float to) {
		fingerDrag(list, from, to);
		idle();
	}

	private static String row(ListView list, int position) {
		// Builds a fresh view for the position through the adapter, so rows off screen can be read
		// too.
		return texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void signedOutTheTabOpensTheWeiboLogin() {
		IndexGroup index = launch();
		// Clears activities started earlier, so the next one read is the one that opening the tab
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		assertTrue(open(index) != null && group(index) instanceof StreamGroup);
		assertEquals(MainLoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInShowsSystemMessagesThenTheFriendsOnes() {
		signIn("uid-stream-1");
		StreamActivity stream = open(launch());
		final ListView system = (ListView) stream.findViewById(R.id.stream_list_system);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return system.getCount() == 11;
			}
		});
		assertEquals("2013-09-20 10:00:00\n新优惠：甜心糖水铺 八折优惠，立即领取！\n", row(system, 1));
		stream.findViewById(R.id.stream_sub_menu2).performClick(); // while the system images still load
		ListView friends = settled(stream, R.id.stream_list_friends);
		// Choosing the friends sub-tab hides the system list, even though its images were still
		// loading.
		assertFalse(system.isShown());
		assertEquals("2013-09-21 20:00:00\n小明领取了金满楼茶餐厅 满300减50优惠\n", row(friends, 1));
	}

	@Test
	public void scrollLoadsPageTwoPullReloadsAndOfflineShowsTheCache() {
		signIn("uid-stream-2");
		StreamActivity stream = open(launch());
		final ListView page = (ListView) stream.findViewById(R.id.stream_list_system);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page.getCount() == 11;
			}
		});
		drag(page, 10, 450); // while page 1's images still load
		// The pull at the top reloads page 1 in place of the rows it had, so the count stays 11.
		assertEquals(11, settled(stream, R.id.stream_list_system).getCount());
		assertEquals("2013-09-20 10:00:00\n新优惠：甜心糖水铺 八折优惠，立即领取！\n", row(page, 1));
		// The long upward drag reaches the end and brings page 2: 13 rows are position 0, 10
		// messages and 2 more.
		drag(page, 250, -2000);
		assertEquals(13, settled(stream, R.id.stream_list_system).getCount());

		setOnline(false);
		// A new launch while offline still shows page 1 and, after the scroll, page 2, both from
		// what the online run stored.
		ListView list = settled(open(launch()), R.id.stream_list_system);
		assertEquals(11, list.getCount());
		drag(list, 250, -2000);
		assertEquals(13, list.getCount());
		assertTrue(row(list, 12).contains("满300减50"));
	}

	@Test
	public void aLinkedMessageOpensItsCouponAndTheBackArrowReturns() {
		signIn("uid-stream-3");
		IndexGroup index = launch();
		ListView list = settled(open(index), R.id.stream_list_system);
		list.performItemClick(list.getChildAt(2), 2, 2); // text-only, no coupon
		// The row without a coupon opens nothing, so the stream screen stays.
		assertTrue(screen(index) instanceof StreamActivity);
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		final CouponActivity coupon = (CouponActivity) screen(index);
		assertTrue(group(index) instanceof StreamGroup);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(coupon.getWindow().getDecorView()).contains("甜心糖水铺");
			}
		});
		coupon.findViewById(R.id.coupon_back_to_main).performClick();
		idle();
		assertEquals(11, settled((StreamActivity) screen(index), R.id.stream_list_system).getCount());
		// After going back, StreamGroup.stack holds a single entry.
		assertEquals(1, StreamGroup.stack.size());
	}

	/** Type 3 gets the picture row, 2 the text row, 1, 4 and 5 the thumbnail row; text-only rows keep their place. */
	@Test
	public void rowsFollowTheirTypeAndTextOnlyRowsKeepTheirPlace() {
		signIn("uid-stream-4");
		ListView list = settled(open(launch()), R.id.stream_list_system);
		String[] types = { "1", "2", "3", "4", "5", "1", "2", "3", "1", "4" };
		for (int i = 1; i <= 10; i++) {
			StreamListAdapter.StreamItem item = (StreamListAdapter.StreamItem) list.getItemAtPosition(i);
			assertEquals(types[i - 1], item.type);
			// Once settled, exactly the rows with a non-empty image_path have a bitmap.
			assertEquals(item.image_path.length() > 0, item.bp != null);
			View view = list.getAdapter().getView(i, null, list);
			assertEquals(item.type.equals("3"), view.findViewById(R.id.stream_img_3) != null);
			assertEquals(item.type.equals("2"), view.findViewById(R.id.stream_descriptions_1) != null);
			// The type must be one of the characters of "145", so types 1, 4 and 5 share the
			// thumbnail layout.
			assertEquals("145".contains(item.type), view.findViewById(R.id.stream_img_2) != null);
		}
		assertEquals("2013-09-12 10:00:00\n温馨提示：优惠券到期前记得使用。\n", row(list, 9));
	}

	/** Friends: 11 messages, so page 2 holds one and a further scroll asks for nothing. */
	@Test
	public void pagingStopsAtTheLastPage() {
		signIn("uid-stream-5");
		StreamActivity stream = open(launch());
		stream.findViewById(R.id.stream_sub_menu2).performClick(); // before the system page has arrived
		ListView list = settled(stream, R.id.stream_list_friends);
		drag(list, 250, -2000);
		list = settled(stream, R.id.stream_list_friends);
		// 11 friend messages give page 1's 10 plus page 2's 1; with position 0 that makes 12 rows.
		assertEquals(12, list.getCount());
		drag(list, 250, -2000);
		// No dialog after the further scroll means no request went out past the last page.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(12, list.getCount());
	}

	/** Offline, only what was cached shows: system page 1, but neither its page 2 nor the friends' page. */
	@Test
	public void theCacheIsKeptPerSubTabAndPage() {
		signIn("uid-stream-6");
		// The online run stores system page 1 only; it neither scrolls nor opens the friends
		// sub-tab.
		settled(open(launch()), R.id.stream_list_system);
		setOnline(false);
		StreamActivity stream = open(launch());
		ListView list = settled(stream, R.id.stream_list_system);
		drag(list, 250, -2000);
		// Page 2 was never stored, so offline the scroll adds nothing.
		assertEquals(11, list.getCount());
		stream.findViewById(R.id.stream_sub_menu2).performClick();
		idle();
		// The friends list stays empty offline because it was never loaded online.
		assertEquals(0, ((ListView) stream.findViewById(R.id.stream_list_friends)).getCount());
	}

	/** The network drops before page 2 is asked for: the failed page closes the loading dialog. */
	@Test
	public void aFailedNextPageClosesTheLoadingDialogAndIsAskedForAgain() {
		signIn("uid-stream-7");
		StreamActivity stream = open(launch());
		ListView list = settled(stream, R.id.stream_list_system);
		setOnline(false);
		drag(list, 250, -2000);
		// The failed page-2 request closes the dialog, so settled returns with page 1's 11 rows.
		assertEquals(11, settled(stream, R.id.stream_list_system).getCount());
		setOnline(true); // the failed page is asked for again
		drag(list, 250, -2000);
		// Back online, the same scroll asks for page 2 and gets its 2 messages.
		assertEquals(13, settled(stream, R.id.stream_list_system).getCount());
	}
}
