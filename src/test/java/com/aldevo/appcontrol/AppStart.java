/*
 * Command-line launcher that runs the nested Launch test through JUnitCore, prints each failure's
 * stack trace and exits with 0 on success and 1 otherwise. Launch turns the package's launch
 * intent into an activity class and brings it through setup. It then prints the visible texts of
 * the view tree, builds and starts the service the activity asked for, and prints each posted
 * notification's title and text.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, as a phone's launcher does: sends the launcher intent that the
 * manifest declares, creates the service that the launch started, and prints the screen's texts
 * and the service's notification. Not a test: run it with `mvn -q test-compile exec:exec`.
 */
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is how a shell sees failures; a normal return would always end with 0.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() {
			Context context = RuntimeEnvironment.getApplication();
			Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// setup() runs create, start, post-create, resume and visible, so the layout is
			// attached and isShown answers for real.
			Activity activity = Robolectric.buildActivity(classOf(launcher), launcher).setup().get();
			System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
			print(activity.getWindow().getDecorView(), "  ");
			// The intent the activity passed to startService; Robolectric records it instead of
			// starting the service.
			Intent started = shadowOf(activity).getNextStartedService();
			// startCommand(0, 1) delivers onStartCommand with no flags and start id 1, as a first
			// start would.
			Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> classOf(Intent intent) {
			try {
				// A launch intent naming a class that cannot be loaded ends the run with
				// IllegalStateException.
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void print(View view, String indent) {
			// Buttons are TextViews too, so their labels print; isShown skips views that are
			// hidden or sit inside hidden ones. Children are walked depth first with the same
			// indent, so the listing is flat.
			if (view instanceof TextView && view.isShown()) {
				System.out.println(indent + "[" + ((TextView) view).getText() + "]");
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent);
				}
			}
		}
	}
}
