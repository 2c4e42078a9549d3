/*
 * Base for Robolectric tests that run the real app against a stub HTTP server. launch walks from
 * SplashScreen to IndexGroup as a user would, and group and screen look through two levels of
 * LocalActivityManager to reach the visible tab screen. signIn, setOnline and fingerDrag set up
 * state or input. The app's loads run on AsyncTask's real thread pool, so tests use waitUntil to
 * poll the main looper. finishBackgroundWork drains that pool after every test.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubApiServer;

/** Starts the stub API server and the app the way the launcher does, and reads what it shows. */
@RunWith(HostShadows.Runner.class)
public abstract class AppTestSupport {

	@BeforeClass
	public static void startServer() {
		// A download cancelled with cancel(true) interrupts its hosts-file lookup; the JVM would
		// then cache "unknown host" for 10 s and fail every later call.
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
		// One server serves every test of the class.
		StubApiServer.start();
	}

	/**
	 * Lets the background work that a test started (loads, image chains) finish within that test,
	 * so that none of it lands on the screens of the next one.
	 */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		// The cast holds because AsyncTask's default pool executor is a ThreadPoolExecutor; its
		// counts show when loads are still running or queued.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		// Needs three quiet checks in a row, 20 ms apart; any active or queued task resets the
		// count to 0. After 10 s it gives up without failing the test.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			try {
				// Idling delivers finished results to the screens, which can queue more tasks.
				// Exceptions from screens of a finished test are only printed, so teardown cannot
				// fail it.
				idle();
			} catch (RuntimeException e) {
				System.out.println("after the test: " + e);
			}
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches SplashScreen with the given intent, lets its 3 s pass and starts what it opens. */
	protected static IndexGroup launch(Intent launchIntent) {
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launchIntent).setup().get();
		// Advances 3000 ms of looper time, not wall-clock time, so the splash's delayed step runs
		// at once.
		ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Robolectric does not start the next activity itself; the recorded intent is used to
		// build IndexGroup directly.
		Intent next = shadowOf(splash).getNextStartedActivity();
		IndexGroup index = Robolectric.buildActivity(IndexGroup.class, next).setup().get();
		idle();
		return index;
	}

	protected static IndexGroup launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/** The group activity of the current tab. */
	protected static ActivityGroup group(IndexGroup index) {
		// The tab host's current child is itself a group, whose own manager holds the stacked
		// screens.
		return (ActivityGroup) index.getLocalActivityManager().getCurrentActivity();
	}

	/** The screen on top of the current tab's group. */
	protected static Activity screen(IndexGroup index) {
		return group(index).getLocalActivityManager().getCurrentActivity();
	}

	protected static void signIn(String uid) {
		// Stores a token and uid the way a finished login would. The app's requests then read them
		// back through the same keeper; an empty uid is stored as well.
		AccessTokenKeeper.keepAccessToken(context(), new Oauth2AccessToken("token-" + uid, "86400"), uid);
	}

	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online keeps the current active network or creates a connected Wi-Fi one. Offline sets
		// none, which NetworkConnection reports as false.
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getActiveNetworkInfo() == null
				? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
				: cm.getActiveNetworkInfo() : null);
	}

	/** A finger moved over the view from one height to another and let go; nothing is idled. */
	protected static void fingerDrag(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// One down, ten moves and one up, all at x 50 and 10 ms apart, with y stepping evenly. For
		// example, from 250 to 20 each step is -23. dispatchTouchEvent sends them through the
		// list's onTouchEvent, so the pull header sees them too.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, to, 0));
	}

	protected static void idle() {
		// Runs only the main-looper tasks that are due now; work on background threads goes on by
		// itself.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks go on meanwhile). */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Wall-clock timeout of 15 s. The sleep gives background threads time to progress, and an
		// exception from the condition becomes an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in 15 s");
	}

	/** Every text that the view tree shows, one per line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Both INVISIBLE and GONE subtrees are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Texts come depth first in child order, so expected strings
		// depend on the order of views in the layout.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
