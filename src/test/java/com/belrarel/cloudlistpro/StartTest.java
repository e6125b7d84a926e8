/*
 * Robolectric checks of app start-up, all driven through the Screens helper. The app is opened
 * from the manifest's launcher intent and must land on Welcome. Stored login settings must instead
 * route Login to MainListActivity. Every layout and menu resource must inflate, and the manifest
 * must declare the expected number of activities.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belrarel.cloudlistpro.user.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsLogin() {
		// The launch intent is resolved from the package manager, so the manifest's launcher entry
		// is checked rather than a class named in the test.
		Intent launch = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
		Activity login = Screens.open(launch);
		assertEquals(Login.class, login.getClass());
		Activity landed = Screens.next(login);
		System.out.println("Started " + launch.getComponent().getShortClassName() + ", landed on "
				+ landed.getClass().getSimpleName());
		assertEquals(Welcome.class, landed.getClass());
		assertNotNull(landed.findViewById(R.id.new_user_BTN));
	}

	@Test
	public void registeredAutoLoginGoesToMainList() throws Exception {
		// These are written before Login opens, so Login starts with a registered user and auto
		// login both set.
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "TRUE");
		Activity landed = Screens.next(Screens.open(Login.class));
		assertEquals(MainListActivity.class, landed.getClass());
		assertNotNull(landed.findViewById(R.id.filter_text));
	}

	@Test
	public void everyLayoutAndMenuInflates() throws Exception {
		Activity host = Screens.open(Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName()));
		LayoutInflater inflater = LayoutInflater.from(host);
		// Each public static field of R.layout holds a resource id, read with getInt(null).
		// Passing the field name as the assert message makes a failure name the layout that broke.
		for (Field f : R.layout.class.getFields()) {
			assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(host), false));
		}
		for (Field f : R.menu.class.getFields()) {
			// There is no assertion here, so a bad menu fails only by throwing during inflation.
			host.getMenuInflater().inflate(f.getInt(null), new org.robolectric.fakes.RoboMenu(host));
		}
		ActivityInfo[] screens = Screens.app().getPackageManager()
				.getPackageInfo(Screens.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// This count must change whenever the manifest gains or loses an activity.
		assertEquals(26, screens.length);
	}
}
