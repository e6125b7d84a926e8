package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Test helper: opens screens as the app joins them and drives the main looper. */
public final class Screens {

	private Screens() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates, starts and resumes the screen the intent names, then delivers what is pending. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return open(new Intent(app(), cls));
	}

	/** Opens the screen that the given one started last. */
	public static <T extends Activity> T next(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started by " + from.getClass().getSimpleName(), started);
		return open(started);
	}

	/** Creates, starts and resumes the screen but delivers nothing, so its service is not bound yet. */
	public static <T extends Activity> ActivityController<T> unbound(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
	}

	/** Leaves the screen and comes back to it, then rebuilds it from its saved state as a turn does. */
	public static <T extends Activity> T awayAndTurned(ActivityController<T> screen) {
		screen.visible().pause().stop().restart().start().resume();
		screen.recreate();
		idle();
		return screen.get();
	}

	/** From now on, each lifecycle callback of the app's screens, as "onActivityStarted Friend". */
	public static List<String> lifecycle() {
		List<String> seen = new ArrayList<>();
		((Application) app()).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Screens.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> {
					seen.add(method.getName() + " " + args[0].getClass().getSimpleName());
					return null;
				}));
		return seen;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on the code's own threads. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Sets background data as a device's setting would and tells the app. Off stops the service's
	 * timers, so a test's service does not reach the next test's server.
	 */
	public static void backgroundData(boolean on) {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(on);
		app().sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
		idle();
	}

	/** Reads user.p. */
	public static Properties readPlist() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = app().openFileInput(Login.PLIST)) {
			p.load(in);
		}
		return p;
	}

	/** Writes user.p with the given key/value pairs. */
	public static void writePlist(String... keyValues) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
		try (FileOutputStream out = app().openFileOutput(Login.PLIST, Context.MODE_PRIVATE)) {
			p.store(out, "");
		}
	}

	/** Clicks the view and delivers what the click set going. */
	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** The cursor's row count; the cursor is closed. */
	public static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}
}
