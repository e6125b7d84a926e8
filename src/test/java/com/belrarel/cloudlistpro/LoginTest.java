/*
 * Runs the login, first-login, refused-password and offline screens with Robolectric. Some tests
 * run against a local CloudServer on the port of REQUEST_HOME. serverWithAnn registers one account
 * over HTTP before the screens run. Teardown stops the server and turns background data off only
 * when a test started the server. Screens' plist helpers write settings to set up a returning user
 * and read them back to check what a refused login or an offline choice leaves behind.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrarel.cloudlistpro.Screens.type;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cloudlist.server.CloudServer;

import com.belrarel.cloudlistpro.comm.ListConnectionService;
import com.belrarel.cloudlistpro.user.Encoder;
import com.belrarel.cloudlistpro.user.ReturningLogin;
import com.belrarel.cloudlistpro.user.Welcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/** Login, first login, refused password and offline choice, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Null unless a test called serverWithAnn; stopServer checks it to skip teardown.
	 */
	private CloudServer server;

	@After
	public void stopServer() {
		if (server == null) return;
		Screens.backgroundData(false);
		server.stop();
	}

	/** Starts the replacement service where REQUEST_HOME points and registers ann@example.com. */
	private void serverWithAnn() throws Exception {
		// The server takes its port from REQUEST_HOME, so the app's request URLs reach it.
		server = new CloudServer(new URL(ListConnectionService.REQUEST_HOME).getPort());
		server.start();
		Screens.backgroundData(true);
		HttpURLConnection post = (HttpURLConnection) new URL(ListConnectionService.REQUEST_REGISTER_USER).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// Form body: the percent-encoded key data[Mobile][user] with a URL-encoded JSON array
			// holding one user.
			out.write(("data%5BMobile%5D%5Buser%5D=" + URLEncoder.encode(
					"[{\"name\":\"Ann\",\"phone\":\"\",\"username\":\"ann@example.com\",\"pass\":\"secret1\"}]", "UTF-8")).getBytes());
		}
		// Reading the reply forces the request to complete, and "rootGroup" in the body shows the
		// registration was accepted.
		assertTrue(new String(post.getInputStream().readAllBytes()).contains("rootGroup"));
	}


	@Test
	public void loginLaunchesItsScreenOnce() {
		// setup runs create, start and resume; the first launch starts the Welcome screen.
		ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
		Screens.idle();
		assertEquals(Welcome.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
		login.pause().stop();
		login.restart().start().resume();
		Screens.idle();
		// After stop and restart nothing new is started, so one Login instance launches Welcome
		// only once.
		assertNull(shadowOf(login.get()).getNextStartedActivity());
	}

	@Test
	public void loginLeftBeforeTheServiceConnectsStopsAndEnds() {
		ActivityController<Login> login = Screens.unbound(Login.class, new Intent(Screens.app(), Login.class));
		login.pause().stop();
		login.restart().start().resume();
		Screens.idle();
		// Even when started through Screens.unbound, Login starts Welcome once it comes back to
		// the front.
		assertEquals(Welcome.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
		login.pause().stop();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		login.destroy();
		// Destroying the Login screen must leave a record of a stopped service.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void firstLoginOnWelcomeSetsTheLoginFlag() throws Exception {
		serverWithAnn();
		// Login.login is static, so it is reset first; the later assertion then proves that this
		// login set it.
		Login.login = false;
		Welcome welcome = Screens.open(new Intent(Screens.app(), Welcome.class).putExtra(Login.KEY_ISREMINDER, false));
		type(welcome, R.id.user, "ann@example.com");
		type(welcome, R.id.pass, "secret1");
		welcome.findViewById(R.id.login_BTN).performClick();
		Screens.waitFor("main list", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent main = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainListActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(Login.login);
		// MainListActivity is started with KEY_NEWLOGIN set to true.
		assertTrue(main.getBooleanExtra(Login.KEY_NEWLOGIN, false));
	}

	@Test
	public void refusedPasswordKeepsSettingsAndForcesReturningLogin() throws Exception {
		serverWithAnn();
		Encoder enc = new Encoder();
		// The settings describe a registered, auto-login user whose stored password is one the
		// server does not accept.
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "TRUE", Login.UID, "1", Login.USER, "ann@example.com",
				Login.HASH_USER, enc.encode("ann@example.com"), Login.PASS, enc.encode("old-pass"));
		ReturningLogin returning = Screens.open(ReturningLogin.class);
		type(returning, R.id.pass, "old-pass");
		returning.findViewById(R.id.login_BTN).performClick();
		Screens.waitFor("refusal", () -> "Wrong username / password".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		Properties p = Screens.readPlist();
		// The refusal sets FORCE_LOGIN and keeps the user id. A fresh Login then sends the user to
		// ReturningLogin.
		assertEquals("TRUE", p.getProperty("FORCE_LOGIN"));
		assertEquals("1", p.getProperty(Login.UID));
		assertEquals(ReturningLogin.class, Screens.next(Screens.open(Login.class)).getClass());
	}

	@Test
	public void offlineOnFirstRunLeadsToTheReminder() throws Exception {
		Welcome welcome = Screens.open(new Intent(Screens.app(), Welcome.class).putExtra(Login.KEY_ISREMINDER, false));
		welcome.findViewById(R.id.offline_BTN).performClick();
		Screens.idle();
		// The neutral button on the offline dialog continues without an account.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.idle();
		assertEquals(MainListActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// REGISTERED stays FALSE. The next Login launch opens Welcome as a reminder that offers
		// the new-login button.
		assertEquals("FALSE", Screens.readPlist().getProperty(Login.REGISTERED));
		Welcome reminder = Screens.next(Screens.open(Login.class));
		assertTrue(reminder.getIntent().getBooleanExtra(Login.KEY_ISREMINDER, false));
		assertFalse(reminder.findViewById(R.id.new_login_BTN) == null);
	}
}
