/*
 * Runs a QR scanner inside a tab group. onResume opens the camera and adds a SurfaceView, and that
 * view's surfaceCreated callback starts the preview. Each preview frame then arrives at
 * onPreviewFrame on the main thread, since that thread opened the camera. A decoded text goes
 * through getCouponId: a nonzero id pushes CouponActivity onto the parent OtherGroup, while zero
 * sets the label to Rescanning and waits for the next frame. onPause undoes onResume, so the
 * camera and the surface exist only while the screen is resumed.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.common.Globals;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The QR scanner of the Other tab. It previews the back camera in cameraPreview and decodes each
 * preview frame (NV21, whose first width * height bytes are the luminance) as a QR code. A coupon
 * link, hktbo2o://coupon/<id> or http://redirect.example/redirect.php?coupon=<id>, opens that
 * coupon in OtherGroup; any other text shows the Rescanning label and scanning goes on.
 */
public class BarcodeScanningActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	/**
	 * Null when the device has no camera or the screen is paused; surfaceCreated and onPause both
	 * test it.
	 */
	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private FrameLayout mPreview;
	private TextView mLabel;
	/**
	 * Read in onResume because a preview frame arrives as a bare byte array with no dimensions of
	 * its own.
	 */
	private int mPreviewWidth, mPreviewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_scanning);
		Globals.is_in_other = false;

		mPreview = (FrameLayout) findViewById(R.id.cameraPreview);
		mLabel = new TextView(this);
		mPreview.addView(mLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on every resume so that a Rescanning label from an earlier visit does not remain.
		mLabel.setText(R.string.scanning);
		// open() gives the first back-facing camera, or null when there is none.
		mCamera = Camera.open();
		// Without a camera no surface is added, so the label keeps showing the scanning text and
		// nothing else happens.
		if (mCamera == null) {
			return;
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		// The screens are laid out in portrait; the camera's picture is landscape.
		mCamera.setDisplayOrientation(90);
		// Registered before the surface exists, so the first frame after startPreview already
		// reaches onPreviewFrame.
		mCamera.setPreviewCallback(this);
		mSurfaceView = new SurfaceView(this);
		mSurfaceView.getHolder().addCallback(this);
		// Index 0 places the surface beneath mLabel, so the label stays drawn on top. A new
		// surface on each resume makes surfaceCreated run again and restart the preview.
		mPreview.addView(mSurfaceView, 0);
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before stopPreview and release, so no frame is delivered for
			// a released camera. Removing the view afterwards destroys the surface.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mPreview.removeView(mSurfaceView);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a surface callback that arrives after onPause has set mCamera to null.
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			// If the display cannot be set, the preview never starts, no frames arrive, and the
			// label stays on the scanning text.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		String text;
		try {
			// The crop rectangle is the whole frame and is not mirrored. setDisplayOrientation
			// turns only what is shown, so the frame bytes keep the camera's landscape layout.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
					0, 0, mPreviewWidth, mPreviewHeight, false);
			// ReaderException also covers codes that were found but failed their checksum or
			// format checks; those frames are skipped in the same way.
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// No QR code in this frame.
			return;
		}

		int couponId = getCouponId(text);
		if (couponId == 0) {
			mLabel.setText(R.string.Rescanning);
			return;
		}

		// Stops scanning; onPause releases the camera once CouponActivity is on top.
		camera.setPreviewCallback(null);
		Intent intent = new Intent();
		intent.setClass(getParent(), CouponActivity.class);
		intent.putExtra("COUPON_ID", couponId);
		intent.putExtra("QS_VALUE", 0);
		intent.putExtra("ACTIVITY", "BARCODE");

		// The cast assumes this screen runs inside OtherGroup. CouponActivity is started through
		// push with the parent as its context, not through startActivity.
		OtherGroup activityStack = (OtherGroup) getParent();
		String output = Globals.genRandomString();
		activityStack.push(output, intent);
	}

	/**
	 * The coupon id of a coupon link, or 0 for any other text.
	 */
	private static int getCouponId(String text) {
		// Uri.parse does not reject arbitrary text: plain text has a null scheme, so both branches
		// fail and id stays null. An http link whose query is coupon=7 gives 7 through the second
		// branch.
		Uri uri = Uri.parse(text);
		String id = null;
		if ("hktbo2o".equals(uri.getScheme()) && "coupon".equals(uri.getHost()) && uri.getPathSegments().size() > 0) {
			id = uri.getPathSegments().get(0);
		} else if ("http".equals(uri.getScheme()) && "redirect.example".equals(uri.getHost())
				&& "/redirect.php".equals(uri.getPath())) {
			id = uri.getQueryParameter("coupon");
		}
		try {
			// Non-numeric ids and ids outside int range give 0, as does "0" itself. A negative id
			// such as "-3" parses to -3 and is treated as a coupon.
			return id == null ? 0 : Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
