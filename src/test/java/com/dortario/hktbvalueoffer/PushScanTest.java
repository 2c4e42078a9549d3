/*
 * Runs the push flow of GCMIntentService and the QR scanner of the other tab under Robolectric.
 * Push tests build the service from a GCM-style intent, wait for the one notification it posts,
 * and then build IndexGroup from that notification's saved intent to check the routing. Scanner
 * tests open the scanner row, draw a QR code into an NV21 preview frame, and hand the frame to the
 * shadowed camera. Globals.coupon_activity_id is static, so it is cleared both before and after
 * each test.
 */
package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.Globals;
import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push registration and messages (GCMIntentService), and the QR scanner of the other tab. */
public class PushScanTest extends AppTestSupport {

	/**
	 * Clearing after the test as well keeps a coupon id set here from leaking into other test
	 * classes.
	 */
	@Before
	@After
	public void reset() {
		Globals.coupon_activity_id = 0;
	}

	// 1. Registration: the home screen registers; the id is stored and reaches setting/dtandroid.
	@Test
	public void homeStartRegistersAndSendsTheIdToTheServer() throws Exception {
		signIn("uid-push-1");
		launch();
		// Launching starts the registration service; its intent is run here, because services do
		// not start on their own under Robolectric.
		runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		final String regId = GCMRegistrar.getRegistrationId(context());
		waitUntil(new Callable<Boolean>() {
			// Both the stored id and the server's device list for the uid must include the id.
			public Boolean call() throws Exception { return regId.equals(storedRegId()) && serverDevices("uid-push-1").contains(regId); }
		});
	}

	// 2. A coupon message shows its picture and text; tapping it opens that coupon in the home tab.
	@Test
	public void couponMessageNotifiesAndOpensTheCoupon() {
		Notification n = push("新优惠到了", "http://tbapi.example/img/coupon_3.png", "coupon", "3");
		// The RemoteViews are inflated into a real view, so their text and image can be read.
		View shown = n.contentView.apply(context(), null);
		// Only the message text shows.
		assertEquals("新优惠到了\n", texts(shown));
		assertEquals(180, picture(shown).getWidth());

		// The saved intent of the notification's PendingIntent is what a tap would launch.
		IndexGroup index = Robolectric.buildActivity(IndexGroup.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		idle();
		assertTrue(group(index) instanceof MainActivityGroup);
		assertTrue(screen(index) instanceof CouponActivity);
		assertEquals(3, screen(index).getIntent().getIntExtra("COUPON_ID", 0));
	}

	// Routing: without a coupon (and a picture) the default icon shows and the app opens on the stream tab.
	@Test
	public void messageWithoutCouponOpensTheStreamTab() {
		// No picture and an empty location: the default icon and the stream tab.
		Notification n = push("本周精选", null, "", null);
		Bitmap icon = BitmapFactory.decodeResource(context().getResources(), R.drawable.notification_icon);
		// sameAs compares pixels, proving that the default icon was used.
		assertTrue(icon.sameAs(picture(n.contentView.apply(context(), null))));

		IndexGroup index = launch(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(3, index.getTabHost().getCurrentTab());
		assertTrue(group(index) instanceof StreamGroup);
	}

	// 3. A scanned hktbo2o link opens the coupon in the other tab; its back arrow stays in that tab.
	@Test
	public void scannedCouponLinkOpensTheCouponInTheOtherTab() throws Exception {
		IndexGroup index = launch();
		scan(openScanner(index), "hktbo2o://coupon/4");
		Activity coupon = screen(index);
		assertTrue(group(index) instanceof OtherGroup);
		assertTrue(coupon instanceof CouponActivity);
		assertEquals(4, coupon.getIntent().getIntExtra("COUPON_ID", 0));
		// ACTIVITY BARCODE marks the scanner as the origin, so the back arrow returns to the other
		// tab.
		assertEquals("BARCODE", coupon.getIntent().getStringExtra("ACTIVITY"));

		coupon.findViewById(R.id.coupon_back_to_main).performClick();
		idle();
		assertEquals(4, index.getTabHost().getCurrentTab());
		assertTrue(screen(index) instanceof OtherActivity);
	}

	// Parsing: a redirect link on another host is not a coupon (Rescanning, scanning goes on);
	// the shared redirect link opens its coupon.
	@Test
	public void otherTextAsksToRescanAndRedirectLinkOpensTheCoupon() throws Exception {
		IndexGroup index = launch();
		BarcodeScanningActivity scanner = openScanner(index);
		// The host differs from the one the app accepts, so the scanner stays and shows the
		// rescanning text.
		scan(scanner, "http://tbapi.example/redirect.php?coupon=6");
		assertTrue(screen(index) == scanner);
		assertTrue(texts(scanner.getWindow().getDecorView()).contains(context().getString(R.string.Rescanning)));

		scan(scanner, "http://redirect.example/redirect.php?coupon=6");
		assertTrue(screen(index) instanceof CouponActivity);
		assertEquals(6, screen(index).getIntent().getIntExtra("COUPON_ID", 0));
	}

	private static void runService(Intent intent) {
		// Runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** Delivers a push the way GCM does and returns the notification that it posts. */
	private static Notification push(String message, String img, String location, String coupon) {
		// The action GCM uses when it delivers a message.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", message);
		intent.putExtra("img_url", img);
		intent.putExtra("location", location);
		intent.putExtra("coupon", coupon);
		runService(intent);
		final NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, since each test posts only this one.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return shadowOf(nm).getAllNotifications().size() == 1; }
		});
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static Bitmap picture(View shown) {
		ImageView image = (ImageView) shown.findViewById(R.id.custom_notification_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** The device ids that the server keeps for the uid (its dtandroid answer lists them). */
	private static String serverDevices(String uid) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("dt", "probe"));
		JSONObject reply = Globals.getData(context(), Globals.API_UPDATE_NOTIFICATION_KEY, params);
		// getJSONArray throws when devices is missing, so a bad reply fails loudly.
		return reply.getJSONObject("data").getJSONArray("devices").toString();
	}

	private static String storedRegId() {
		Cursor c = new Database(context()).getReadableDatabase().query("gcm_notification", null, null, null, null, null, null);
		// The last row holds the latest stored registration id.
		String id = c.moveToLast() ? c.getString(c.getColumnIndex("gcm_regid")) : null;
		c.close();
		return id;
	}

	/** Taps the other tab, then its QR code scanner row. */
	private static BarcodeScanningActivity openScanner(IndexGroup index) {
		index.getTabWidget().getChildAt(4).performClick();
		idle();
		ListView rows = (ListView) screen(index).findViewById(R.id.user_settings);
		// The row view is passed in, which works because the row has been laid out after the idle.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		idle();
		return (BarcodeScanningActivity) screen(index);
	}

	/** Hands the scanner's camera one preview frame (NV21) showing a QR code of the text. */
	private static void scan(BarcodeScanningActivity scanner, String text) throws Exception {
		// mCamera is private, so reflection reaches the camera whose preview callback the shadow
		// invokes.
		java.lang.reflect.Field field = BarcodeScanningActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square as tall as the preview, drawn in its left part.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// NV21 holds width*height luma bytes followed by half as many chroma bytes; a 640×480
		// preview gives 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only luma is written: dark modules are 0, and everything else, including columns
				// past the code, is 255; chroma stays zero.
				frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
	}
}
