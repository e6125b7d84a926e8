/*
 * Drives the settings screens, the notification and appearance sub-screens, offline returning
 * login, logout and the terms screen, then checks the user.p file and the connection service.
 * Settings are reached the way a user reaches them, through the main list's menu, after user.p has
 * been written with a registered user. Sub-screens are opened from the intent their parent started
 * for a result, and their result is passed back by hand before the parent's confirm writes user.p.
 * The service helper binds ListConnectionService so a test can read what settings handed to it.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrarel.cloudlistpro.Screens.click;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrarel.cloudlistpro.comm.ListConnectionService;
import com.belrarel.cloudlistpro.user.CustomUI;
import com.belrarel.cloudlistpro.user.Encoder;
import com.belrarel.cloudlistpro.user.NotificationSettings;
import com.belrarel.cloudlistpro.user.RegisterUser;
import com.belrarel.cloudlistpro.user.ReturningLogin;
import com.belrarel.cloudlistpro.user.SettingsEdit;
import com.belrarel.cloudlistpro.user.Terms;
import com.belrarel.cloudlistpro.user.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

/** Settings screens, returning login, logout and the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {


	/** Opens settings from the main list's menu, with user.p holding a registered user and the given pairs. */
	private static SettingsEdit settings(String... keyValues) throws Exception {
		// The six fixed entries go first and the caller's pairs after them. Because writePlist
		// sets keys in order, a caller's pair wins over a fixed one: passing REGISTERED "FALSE"
		// overrides "TRUE".
		String[] all = new String[keyValues.length + 6];
		System.arraycopy(new String[] { Login.REGISTERED, "TRUE", Login.AUTO, "TRUE", Login.USER, "me@example.com" }, 0, all, 0, 6);
		System.arraycopy(keyValues, 0, all, 6, keyValues.length);
		Screens.writePlist(all);
		Activity main = Screens.open(MainListActivity.class);
		shadowOf(main).clickMenuItem(R.id.settings);
		return Screens.next(main);
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the button and opens the screen it started for a result. */
	private static <T extends Activity> T subScreen(Activity from, int button) {
		click(from, button);
		// peek leaves the started intent queued, so giveBack can still take it with
		// getNextStartedActivityForResult.
		return Screens.open(shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	/** Hands the finished sub-screen's result back to the screen that started it. */
	private static void giveBack(Activity from, Activity sub) {
		assertTrue(sub.isFinishing());
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		// Sends back the sub-screen's own result code and data, as the framework would when it
		// finishes.
		shadowOf(from).receiveResult(started, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	private static ListConnectionService.ConnectionBinder service() {
		// A one-slot array lets the anonymous connection store the binder. The result is null if
		// idling did not deliver onServiceConnected.
		ListConnectionService.ConnectionBinder[] b = new ListConnectionService.ConnectionBinder[1];
		Screens.app().bindService(new Intent(Screens.app(), ListConnectionService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder s) {
				b[0] = (ListConnectionService.ConnectionBinder) s;
			}

			public void onServiceDisconnected(ComponentName n) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding completes only when the main looper runs.
		Screens.idle();
		return b[0];
	}

	@Test
	public void settingsShowTheValuesFromUserP() throws Exception {
		SettingsEdit s = settings("poll", "600000", "notify", "FALSE", "sync", "TRUE", "multilist_check", "FALSE");
		assertEquals(View.VISIBLE, s.findViewById(R.id.settings).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.registered_text).getVisibility());
		assertEquals("me@example.com", text(s, R.id.email_text));
		assertTrue(checked(s, R.id.remember));
		assertFalse(checked(s, R.id.multilist));
		assertTrue(checked(s, R.id.sync));
		assertFalse(checked(s, R.id.notifications));
		// A stored poll of 600000 shows as "10", so each shown unit is 60000.
		assertEquals("10", text(s, R.id.poll_text));
	}

	@Test
	public void confirmSavesSettingsAndHandsThemToTheService() throws Exception {
		SettingsEdit s = settings("poll", "600000", "notify", "FALSE", "sync", "FALSE", "multilist_check", "FALSE");
		ListConnectionService.ConnectionBinder service = service();
		// Each click toggles a box. remember goes from checked (auto TRUE) to unchecked and is
		// saved as auto FALSE; the other three go from FALSE to TRUE.
		click(s, R.id.remember);
		click(s, R.id.multilist);
		click(s, R.id.sync);
		click(s, R.id.notifications);
		click(s, R.id.plus_BTN);
		click(s, R.id.plus_BTN);
		click(s, R.id.minus_BTN);
		// Poll 10, plus twice and minus once, gives 11, which is saved as 11 × 60000 = 660000.
		assertEquals("11", text(s, R.id.poll_text));
		click(s, R.id.confirm_BTN);
		assertTrue(s.isFinishing());
		Properties p = Screens.readPlist();
		assertEquals("FALSE", p.get("auto"));
		assertEquals("TRUE", p.get("multilist_check"));
		assertEquals("TRUE", p.get("sync"));
		assertEquals("TRUE", p.get("notify"));
		assertEquals("660000", p.get("poll"));
		assertEquals("me@example.com", p.get(Login.USER));
		// Confirm also passes the sync and notification choices to the bound service.
		assertTrue(service.getSync());
		assertTrue(service.getNotificationsEnabled());
	}

	@Test
	public void confirmBeforeTheServiceConnectsKeepsUserP() throws Exception {
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.USER, "me@example.com");
		// Built without idling, so the service is not connected. The first confirm must not leave
		// user.p without the user, and confirm finishes the screen only after an idle.
		SettingsEdit s = Screens.unbound(SettingsEdit.class, new Intent(Screens.app(), SettingsEdit.class)).get();
		s.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("me@example.com", Screens.readPlist().get(Login.USER));
		Screens.idle();
		click(s, R.id.confirm_BTN);
		assertTrue(s.isFinishing());
	}

	@Test
	public void pollIntervalStaysWithinOneToSixtyMinutes() throws Exception {
		SettingsEdit s = settings("poll", "3600000");
		// At 60, plus keeps 60. At 1, minus keeps 1.
		click(s, R.id.plus_BTN);
		assertEquals("60", text(s, R.id.poll_text));
		s = settings("poll", "60000");
		click(s, R.id.minus_BTN);
		assertEquals("1", text(s, R.id.poll_text));
	}

	@Test
	public void advancedNotificationSettingsComeBackAndAreSaved() throws Exception {
		SettingsEdit s = settings();
		NotificationSettings n = subScreen(s, R.id.advanced_notifications);
		// Defaults with no notify_* keys: sound on, multiple off, and the multiple-notification
		// options hidden.
		assertTrue(checked(n, R.id.sound));
		assertFalse(checked(n, R.id.multiple_notifications));
		assertEquals(View.GONE, n.findViewById(R.id.mult_container).getVisibility());
		click(n, R.id.sound);
		click(n, R.id.multiple_notifications);
		click(n, R.id.notify_new_friends);
		click(n, R.id.confirm_BTN);
		// Nothing is written until the settings screen itself is confirmed. Vibrate and new-item
		// were not clicked and are saved as TRUE.
		giveBack(s, n);
		click(s, R.id.confirm_BTN);
		Properties p = Screens.readPlist();
		assertEquals("FALSE", p.get("notify_sound"));
		assertEquals("TRUE", p.get("notify_vibrate"));
		assertEquals("TRUE", p.get("notify_multiple"));
		assertEquals("FALSE", p.get("notify_friends"));
		assertEquals("TRUE", p.get("notify_new_item"));
	}

	@Test
	public void customUiComesBackAndIsSaved() throws Exception {
		SettingsEdit s = settings("box_textcolor", "WHITE", "list_rowsize", "LARGE");
		CustomUI ui = subScreen(s, R.id.custom_ui);
		// WHITE is shown at position 0. Position 1 of each spinner is saved as BLACK and SMALL.
		assertEquals(0, ((Spinner) ui.findViewById(R.id.color_change)).getSelectedItemPosition());
		((Spinner) ui.findViewById(R.id.color_change)).setSelection(1);
		((Spinner) ui.findViewById(R.id.change_mainlist_size)).setSelection(1);
		click(ui, R.id.confirm_BTN);
		giveBack(s, ui);
		click(s, R.id.confirm_BTN);
		Properties p = Screens.readPlist();
		assertEquals("BLACK", p.get("box_textcolor"));
		assertEquals("SMALL", p.get("list_rowsize"));
	}

	@Test
	public void clearCacheRemovesUnusedCategoriesAndItemNames() throws Exception {
		DBAdapter db = new DBAdapter(Screens.app()).open();
		long list = db.createList("Groceries", 0, 0);
		// Milk uses the category "Dairy", so that category is kept, and it is stored as "DAIRY".
		// The category "Tools" and the item name "Hammer" are used by no item and are removed.
		db.createItem("Milk", 1, "", 0, list, 0, 0, 0, "Dairy");
		db.getCategoryOrCreate("Tools");
		db.getItemNameOrCreate("Hammer");
		SettingsEdit s = settings();
		click(s, R.id.cache);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("DAIRY", only(db.fetchAllCategories()));
		assertEquals("Milk", only(db.fetchAllItemNames()));
	}

	private static String only(Cursor c) {
		// Fails unless the cursor holds exactly one row. The cursor is closed afterwards.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		c.close();
		return name;
	}

	@Test
	public void unregisteredUserSeesOnlyTheRegistrationNote() throws Exception {
		// The caller's REGISTERED FALSE overrides the default TRUE.
		SettingsEdit s = settings(Login.REGISTERED, "FALSE");
		assertEquals(View.GONE, s.findViewById(R.id.settings).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.registered_text).getVisibility());
	}

	/** Starts the app as a returning user without auto login and types the password offline. */
	private static ReturningLogin loginWith(String typed) throws Exception {
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "FALSE", Login.USER, "me@example.com",
				Login.PASS, new Encoder().encode("secret"));
		// With REGISTERED TRUE and AUTO FALSE, Login forwards to ReturningLogin.
		ReturningLogin login = Screens.next(Screens.open(Login.class));
		((EditText) login.findViewById(R.id.pass)).setText(typed);
		// Toggles remember on, which makes a successful login store auto as TRUE.
		click(login, R.id.remember);
		click(login, R.id.login_BTN);
		return login;
	}

	@Test
	public void offlineLoginWithStoredPasswordOpensMainList() throws Exception {
		ReturningLogin login = loginWith("secret");
		// Login runs off the main thread, so the test polls for the started screen.
		Screens.waitFor("main list", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainListActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("TRUE", Screens.readPlist().get("auto"));
	}

	@Test
	public void offlineLoginWithWrongPasswordIsRefused() throws Exception {
		ReturningLogin login = loginWith("guess");
		Screens.waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Wrong username / password".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginWithUserPGoneIsRefused() throws Exception {
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "FALSE", Login.USER, "me@example.com");
		ReturningLogin login = Screens.next(Screens.open(Login.class));
		// user.p is deleted after the login screen has opened, and the login is then refused.
		Screens.app().deleteFile(Login.PLIST);
		click(login, R.id.login_BTN);
		Screens.waitFor("refusal", () -> "Wrong username / password".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void logoutWipesTheDatabaseOnTheNextStart() throws Exception {
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "FALSE", Login.USER, "me@example.com");
		DBAdapter db = new DBAdapter(Screens.app()).open();
		db.createGroup("Work");
		ReturningLogin login = Screens.next(Screens.open(Login.class));
		click(login, R.id.logout_BTN);
		// Logout is confirmed with the neutral button. It sets RESET in user.p, and the next start
		// through Login clears the database and lands on Welcome.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.idle();
		assertTrue(login.isFinishing());
		assertEquals("TRUE", Screens.readPlist().get("RESET"));
		Activity next = Screens.next(Screens.open(Login.class));
		assertEquals(Welcome.class, next.getClass());
		Cursor c = db.fetchAllGroups();
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void termsButtonOpensTheTerms() {
		Welcome welcome = Screens.next(Screens.open(Login.class));
		click(welcome, R.id.new_user_BTN);
		RegisterUser register = Screens.next(welcome);
		click(register, R.id.terms);
		Terms terms = Screens.next(register);
		// The terms are loaded into the WebView as data from the terms string resource.
		String shown = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadData().data;
		assertEquals(Screens.app().getString(R.string.terms), shown);
	}
}
