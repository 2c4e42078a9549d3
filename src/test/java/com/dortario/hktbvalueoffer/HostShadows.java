/*
 * Makes the app's TabActivity, ActivityGroup and tab screens run under Robolectric much as they
 * would on a device. Empty subclasses that extend existing Robolectric shadows take the place of
 * the default shadows for these classes. This way the framework's own code runs, and only
 * getParent and getCurrentFocus are answered from the real activity's fields. Runner adjusts class
 * loading for org.apache.http, and Sandbox stubs a hidden SDK check. Tests use Runner to run with
 * these shadows.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pass-through shadows, registered in robolectric.properties, that replace Robolectric's fake
 * TabHost, TabSpec, TabActivity and ActivityGroup, so that the framework's own tab and
 * LocalActivityManager code starts the real activities of each tab.
 */
public class HostShadows {

	/**
	 * No overrides: registering this shadow is only meant to let TabHost's own code run instead of
	 * the default shadow's.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/**
	 * Empty for the same reason, so that TabSpec builds indicators and content through the
	 * framework's code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * Answers getParent() from the activity's own parent, which LocalActivityManager sets, and
	 * getCurrentFocus() from its window.
	 */
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			// mParent is read through reflection, because a child started by LocalActivityManager
			// is given its parent in that field.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Implementation
		protected View getCurrentFocus() {
			// Focus is taken from the activity's own window, which is separate from the host's
			// window for embedded children.
			return realActivity.getWindow().getCurrentFocus();
		}
	}

	/**
	 * Inherits Child's answers, so TabActivity resolves its parent and focus in the same way.
	 */
	@Implements(TabActivity.class)
	public static class Tabs extends Child {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}

	/**
	 * The class is hidden from the public SDK, so it is named by string and marked as outside the
	 * SDK.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answering false keeps every intent out of the sandbox path when activities start.
			return false;
		}
	}

	/**
	 * The test runner: the app's org.apache.http classes all come from the HttpClient jar, as on the
	 * devices of the app's time all came from the platform. android-all holds a few of them (its
	 * SSLSocketFactory among them), which would break HTTPS when mixed with the jar's.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Leaving org.apache.http to the ordinary loader means its classes come from the
			// HttpClient jar and not from instrumented android-all copies.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}
}
