/*
 * Drives the app's screens under Robolectric against a local CloudServer listening on the port of
 * the app's request address. Results are checked both on the server, through form posts made
 * directly to its mobile endpoints, and in the local database through a DBAdapter. Before each
 * test the server starts and a receiver begins tracking the sync service's broadcasts. The
 * receiver keeps the volatile syncing flag and the syncs counter, and the helpers wait on these so
 * that no reset, login or teardown cuts into a running sync. Server calls go through api, which
 * first asks for a token and then appends user_id and token to the form fields. Screen steps go
 * through go, which clicks a view, waits until the expected activity has been started and then
 * opens that activity.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrarel.cloudlistpro.Screens.count;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cloudlist.contacts.AddressBook;
import cloudlist.server.CloudServer;

import com.belrarel.cloudlistpro.comm.ListConnectionService;
import com.belrarel.cloudlistpro.user.Encoder;
import com.belrarel.cloudlistpro.user.RegisterUser;
import com.belrarel.cloudlistpro.user.ReturningLogin;
import com.belrarel.cloudlistpro.user.Welcome;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.concurrent.Callable;

/** The app's cloud jobs, run from their screens against the replacement server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	/**
	 * The one password every account gets: register, token and loginAs all assume it, so an
	 * account made any other way cannot be logged into by these helpers.
	 */
	private static final String PASS = "secret1";
	private CloudServer server;
	/**
	 * Set true on UPDATE_START and false on UPDATE_STOP or UPDATE_ABORT. It is volatile so each
	 * polling lambda reads the latest value the receiver wrote.
	 */
	private volatile boolean syncing;
	/**
	 * Counts finished syncs, aborted ones included. Tests note its value before an action and then
	 * wait for it to grow, which proves a sync begun after that point has ended.
	 */
	private volatile int syncs;
	private DBAdapter db;

	@Before
	public void startServer() throws Exception {
		// The port is taken from REQUEST_HOME so the app's own requests land on this server. If
		// that URL carries no explicit port, URL.getPort returns -1.
		server = new CloudServer(new URL(ListConnectionService.REQUEST_HOME).getPort());
		server.start();
		// Paired with backgroundData(false) in stopServer.
		Screens.backgroundData(true);
		db = new DBAdapter(Screens.app()).open();
		// Registered on the application context for UPDATE_ACTION. A missing ACTION extra reads as
		// -1, which matches none of the cases and is ignored.
		Screens.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int action = intent.getIntExtra(ListConnectionService.ACTION, -1);
				if (action == ListConnectionService.UPDATE_START) syncing = true;
				// An abort ends a sync just as a stop does, so waits on syncing and syncs do not
				// hang after a failed sync.
				if (action == ListConnectionService.UPDATE_STOP || action == ListConnectionService.UPDATE_ABORT) {
					syncing = false;
					syncs++;
				}
			}
		}, new IntentFilter(ListConnectionService.UPDATE_ACTION));
	}

	@After
	public void stopServer() {
		// Waits for any running sync to end before background data is turned off and the database
		// and server are closed under it.
		settle();
		Screens.backgroundData(false);
		db.close();
		server.stop();
	}

	@Test
	public void registerLandsOnMainListWithUidAndRootGroup() throws Exception {
		// Login opens Welcome first for a fresh install, and that screen's new-user button leads
		// to RegisterUser.
		RegisterUser reg = go(Screens.next(Screens.open(Login.class)).findViewById(R.id.new_user_BTN), RegisterUser.class);
		fillRegistration(reg, "ann@example.com");
		go(reg.findViewById(R.id.confirm_BTN), MainListActivity.class);
		// The stored uid must equal the user_id the server hands out in a token, and rootGroup
		// must equal what getRoot reports.
		Properties p = Screens.readPlist();
		JSONObject login = token("ann@example.com");
		assertEquals(login.getString("user_id"), p.getProperty("uid"));
		assertEquals(api("ann@example.com", "getRoot").getString("rootGroup"), p.getProperty("rootGroup"));
	}

	@Test
	public void registerWithTakenEmailShowsServerRefusal() throws Exception {
		// The account is made directly on the server first, so the screen's registration with the
		// same address is refused.
		register("Ann", "ann@example.com");
		RegisterUser reg = Screens.open(RegisterUser.class);
		fillRegistration(reg, "ann@example.com");
		reg.findViewById(R.id.confirm_BTN).performClick();
		// awaitDialog matches on the start of the message, so only its opening words need to be
		// given.
		awaitDialog("Could not register your new account. Please try a different email address.");
	}

	@Test
	public void welcomeLoginLandsOnMainList() throws Exception {
		// The registerUser reply carries the new user's id under "id".
		String uid = register("Ann", "ann@example.com").getString("id");
		go(welcome("ann@example.com", PASS), MainListActivity.class);
		assertEquals(uid, Screens.readPlist().getProperty("uid"));
	}

	@Test
	public void welcomeLoginWithWrongPasswordIsRefused() throws Exception {
		register("Ann", "ann@example.com");
		// welcome returns the login button with the wrong password already typed, and the click
		// sends it.
		welcome("ann@example.com", "wrong-pass").performClick();
		awaitDialog("Wrong username / password");
	}

	@Test
	public void returningLoginChecksWithServer() throws Exception {
		String uid = register("Ann", "ann@example.com").getString("id");
		// The stored hash is an old password: only the server can accept the current one.
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "FALSE", Login.USER, "ann@example.com",
				Login.HASH_USER, enc("ann@example.com"), Login.PASS, enc("old-pass"), Login.UID, uid);
		// With REGISTERED TRUE and AUTO FALSE in the settings, the first screen Login starts is
		// ReturningLogin.
		ReturningLogin rl = Screens.next(Screens.open(Login.class));
		((TextView) rl.findViewById(R.id.pass)).setText(PASS);
		go(rl.findViewById(R.id.login_BTN), MainListActivity.class);
		// Once the server accepts the typed password, the stored hash is replaced with the
		// encoding of that password.
		assertEquals(enc(PASS), Screens.readPlist().getProperty(Login.PASS));
	}

	@Test
	public void listsItemsAndVotesSyncUpAndComeBackAfterReset() throws Exception {
		register("Ann", "ann@example.com");
		MainListActivity main = loginAs("ann@example.com");
		// newList confirms the new list, and that opens its item screen.
		ItemList items = newList(main, "Groceries");
		ItemEdit edit = go(items.findViewById(R.id.new_BTN), ItemEdit.class);
		((TextView) edit.findViewById(R.id.item_name)).setText("Milk");
		edit.findViewById(R.id.confirm_BTN).performClick();
		// Delivers the edit screen's OK result to the item list by hand, the way the framework
		// would when the edit screen finishes.
		shadowOf(items).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		((CheckBox) expand(items).findViewById(R.id.plus_BTN)).performClick();
		// Keeps pressing sync until the server shows exactly one list named Groceries holding one
		// item named Milk with one vote.
		syncUntil(main, "list, item and vote on the server", () -> {
			JSONObject all = serverLists("ann@example.com");
			return all.getJSONArray("clist").length() == 1
					&& all.getJSONArray("clist").getJSONObject(0).getString("name").equals("Groceries")
					&& all.getJSONArray("item").length() == 1
					&& all.getJSONArray("item").getJSONObject(0).getString("name").equals("Milk")
					&& all.getJSONArray("item").getJSONObject(0).getInt("numvotes") == 1;
		});
		// Lets the last sync end so the reset does not run beside it.
		settle();
		shadowOf(main).clickMenuItem(R.id.reset);
		// The reset is confirmed with the dialog's neutral button.
		awaitDialog("WARNING!").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// loginAs writes RESET, so Login wipes the database before logging in; the list can only
		// come back from the server.
		loginAs("ann@example.com");
		// "Milk:1:1" in local's format is one item Milk with a vote count of 1 and the user's own
		// vote direction 1.
		until("list, item and vote back on the phone", () -> local("Groceries").equals("Milk:1:1"));
	}

	@Test
	public void addFriendByEmailReachesTheOtherSide() throws Exception {
		register("Ann", "ann@example.com");
		register("Bob", "bob@example.com");
		Friend friends = go(loginAs("ann@example.com").findViewById(R.id.friend_BTN), Friend.class);
		addByEmail(friends, "bob@example.com");
		awaitDialog("Friend added successfully!");
		// The other account's checkSync lists the pending request along with the requester's
		// username.
		JSONArray requests = api("bob@example.com", "checkSync").getJSONArray("request");
		assertEquals(1, requests.length());
		assertEquals("ann@example.com", requests.getJSONObject(0).getString("username"));
	}

	@Test
	public void friendRequestsCanBeConfirmedAndRejected() throws Exception {
		register("Ann", "ann@example.com");
		// Each askFriend call registers a new account on the server and has it ask the logged-in
		// user to be friends.
		askFriend("bob@example.com", "Bob", "ann@example.com");
		askFriend("cat@example.com", "Cat", "ann@example.com");
		MainListActivity main = loginAs("ann@example.com");
		// The first sync after login has to bring both requests into the local table before the
		// requests screen is opened.
		until("two requests on the phone", () -> count(db.fetchAllFriendRequests()) == 2);
		Friend friends = go(main.findViewById(R.id.friend_BTN), Friend.class);
		FriendRequests requests = go(friends.findViewById(R.id.friend_text_container), FriendRequests.class);
		// The positive button confirms a request and the neutral one rejects it. After both are
		// answered, no request is left locally.
		answer(requests, "Bob", AlertDialog.BUTTON_POSITIVE);
		answer(requests, "Cat", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, count(db.fetchAllFriendRequests()));
		JSONArray friendsOfAnn = api("ann@example.com", "checkSync").getJSONArray("friend");
		assertEquals(1, friendsOfAnn.length());
		assertEquals("Bob", friendsOfAnn.getJSONObject(0).getString("name"));
		assertEquals(0, friendsOfAnn.getJSONObject(0).getInt("state"));
		// The rejected requester ends up with no friend entry on the server.
		assertEquals(0, api("cat@example.com", "checkSync").getJSONArray("friend").length());
	}

	@Test
	public void sharedListArrivesOnTheFriendsSide() throws Exception {
		register("Ann", "ann@example.com");
		askFriend("bob@example.com", "Bob", "ann@example.com");
		// The request's "confirm" field is a server path; fetching it with a plain GET confirms
		// the friendship before the phone ever sees it.
		JSONObject request = api("ann@example.com", "checkSync").getJSONArray("request").getJSONObject(0);
		get(request.getString("confirm"));
		MainListActivity main = loginAs("ann@example.com");
		until("Bob as friend on the phone", () -> count(db.fetchFriends("Bob")) == 1);
		((TextView) main.findViewById(R.id.filter_text)).setText("Trip");
		ListEdit edit = go(main.findViewById(R.id.quick_new_BTN), ListEdit.class);
		((TextView) edit.findViewById(R.id.addFriendToList)).setText("Bob");
		edit.findViewById(R.id.addFriendToList_BTN).performClick();
		// Sharing asks for confirmation first, and the positive button accepts it.
		awaitDialog("You cannot unshare").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Done once the friend's server view holds one list.
		syncUntil(main, "list shared on the server", () ->
				serverLists("bob@example.com").getJSONArray("clist").length() == 1);
		settle();
		// Logging in as the friend resets the database, so the only list that can appear is the
		// shared one, and its owner must be the sharer.
		loginAs("bob@example.com");
		until("shared list on Bob's phone", () -> {
			Cursor c = db.fetchAllLists(false);
			c.moveToFirst();
			boolean arrived = c.getCount() == 1 && c.getString(c.getColumnIndexOrThrow("name")).equals("Trip")
					&& db.getOwner(c.getLong(c.getColumnIndexOrThrow("_id"))).equals("Ann");
			c.close();
			return arrived;
		});
	}

	@Test
	public void commentOnSyncedItemIsReadBack() throws Exception {
		register("Ann", "ann@example.com");
		// Both the list and the item are made on the server, so the phone first learns of them
		// through sync.
		partyWithCake();
		MainListActivity main = loginAs("ann@example.com");
		// Only the item's arrival is checked here; its vote fields do not matter.
		until("synced item on the phone", () -> local("Party").startsWith("Cake:"));
		ListView lists = main.findViewById(R.id.list);
		// Opening a list starts a sync of its own. Waiting for syncs to grow past this value keeps
		// that sync from interleaving with the comment requests below.
		int before = syncs;
		ItemList items = go(lists.getChildAt(0).findViewById(R.id.list_info), ItemList.class);
		Screens.waitFor("the list's own sync", () -> syncs > before);
		ItemComments comments;
		// The server answers one request at a time under its own lock. Holding it keeps the screen's
		// first comments request open while the new comment goes out beside it.
		synchronized (server) {
			comments = go(expand(items).findViewById(R.id.comments_info), ItemComments.class);
			// Waits until the server's dispatcher thread is blocked on the lock. That shows the
			// screen's first comments request has reached the server and is being held.
			Screens.waitFor("comments request held", () -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getState() == Thread.State.BLOCKED && t.getName().startsWith("HTTP-Dispatcher")));
			CommentsPopUp popUp = go(comments.findViewById(R.id.new_BTN), CommentsPopUp.class);
			((TextView) popUp.findViewById(R.id.comment_text)).setText("Chocolate please");
			popUp.findViewById(R.id.confirm_BTN).performClick();
			// Hands the pop-up's result code and data to the comments screen, then idles so the
			// screen acts on the result and sends the comment.
			returnResult(comments, popUp);
		}
		// Both requests complete only after the lock is released at the end of the block.
		awaitDialog("Comment Successfully Added.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("comment read back", () -> comments.getListAdapter() != null && comments.getListAdapter().getCount() == 1);
		// Each adapter entry is a String array holding the author's name at [0] and the comment
		// text at [1].
		String[] comment = (String[]) comments.getListAdapter().getItem(0);
		assertEquals("Ann", comment[0]);
		assertEquals("Chocolate please", comment[1]);
		// The count lands on the phone's own row of the item, whose local id is not its server id.
		long serverId = comments.getIntent().getLongExtra("server_id", 0);
		// localNotes gives -1 while the row still bears the server id, so waiting for exactly 1
		// also proves the phone's own row was updated.
		until("comment count on the item", () -> localNotes(serverId) == 1);

		// A sync hands the screen a new list: the one shown keeps its rows until it is replaced.
		ListAdapter shown = comments.getListAdapter();
		// A second comment is added directly on the server, so the screen can only learn of it by
		// syncing.
		api("ann@example.com", "addNote", "note", new JSONObject().put("id", serverId).put("note", "Candles").toString());
		comments.findViewById(R.id.sync_BTN).performClick();
		until("second comment read back", () -> comments.getListAdapter().getCount() == 2);
		// The adapter captured before the sync still holds one row, which shows the sync replaced
		// the adapter rather than changing it.
		assertEquals(1, shown.getCount());

		// A comment still going out when its screen is closed is counted on the item all the same.
		ActivityController<ItemComments> again = Robolectric.buildActivity(ItemComments.class,
				new Intent(comments.getIntent()).putExtra("numnotes", 1)).setup();
		synchronized (server) {
			CommentsPopUp popUp = go(again.get().findViewById(R.id.new_BTN), CommentsPopUp.class);
			((TextView) popUp.findViewById(R.id.comment_text)).setText("And candles");
			popUp.findViewById(R.id.confirm_BTN).performClick();
			returnResult(again.get(), popUp);
			// The screen is torn down while its comment request is held at the server's lock.
			again.pause().stop().destroy();
		}
		// Once the lock is released, the count still rises to 2 even though the screen that sent
		// the comment is gone.
		until("comment counted after the screen closed", () -> localNotes(serverId) == 2);
	}

	@Test
	public void commentCountFromServerLandsOnTheItem() throws Exception {
		register("Ann", "ann@example.com");
		long item = partyWithCake();
		MainListActivity main = loginAs("ann@example.com");
		// The server stamps each change a second past the last, so a burst runs ahead of the clock,
		// and the service keeps an item stamped after its sync started: let the clock catch up.
		Cursor cake = db.fetchItem(item, true);
		// The stamp is in seconds, which is why the loop below compares it with the clock divided
		// by 1000.
		long stamped = cake.getLong(cake.getColumnIndexOrThrow("modified"));
		cake.close();
		while (System.currentTimeMillis() / 1000 <= stamped) Thread.sleep(100);
		api("ann@example.com", "addNote", "note", new JSONObject().put("id", item).put("note", "Candles").toString());
		syncUntil(main, "comment count on the phone's item", () -> localNotes(item) == 1);
	}

	@Test
	public void unknownEmailIsOfferedAnInvite() throws Exception {
		register("Ann", "ann@example.com");
		Friend friends = go(loginAs("ann@example.com").findViewById(R.id.friend_BTN), Friend.class);
		addByEmail(friends, "dan@example.com");
		// The positive button agrees to send the invite.
		awaitDialog("You friend is not registered. Send an invite?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitDialog("Invite sent!");
		// The server keeps the invite: Dan becomes Ann's friend when he registers.
		register("Dan", "dan@example.com");
		assertEquals("Dan", api("ann@example.com", "checkSync").getJSONArray("friend").getJSONObject(0).getString("name"));
	}

	@Test
	public void addressBookFriendNotRegisteredIsInvitedFromItsRow() throws Exception {
		register("Ann", "ann@example.com");
		MainListActivity main = loginAs("ann@example.com");
		// The two addresses are stored as e-mail rows under contact 7, and the invite screen must
		// offer both.
		contactFriend(main, "Eve", Contacts.ContactMethods.CONTENT_URI, "data", "eve@home.example", "eve@work.example");
		View row = row(go(main.findViewById(R.id.friend_BTN), Friend.class).findViewById(R.id.friend_list), "Eve");
		// The address-book friend's row shows this status once the server has reported the person
		// as not registered.
		assertEquals("Friend not registered! Click to invite", ((TextView) row.findViewById(R.id.friend_status)).getText().toString());
		SendInvite invite = go(row.findViewById(R.id.friend_info), SendInvite.class);
		Spinner emails = invite.findViewById(R.id.choose_email);
		// The spinner holds one entry per address; the second one is chosen.
		assertEquals(2, emails.getCount());
		emails.setSelection(1);
		invite.findViewById(R.id.send_BTN).performClick();
		awaitDialog("Invite sent!");
		// Only the chosen work address is registered, so the new friendship proves the invite went
		// to that address.
		register("Eve", "eve@work.example");
		assertEquals("Eve", api("ann@example.com", "checkSync").getJSONArray("friend").getJSONObject(0).getString("name"));
	}

	@Test
	public void addressBookFriendWithoutEmailIsAskedForOne() throws Exception {
		register("Ann", "ann@example.com");
		MainListActivity main = loginAs("ann@example.com");
		// This contact has only a phone number and no e-mail row.
		contactFriend(main, "Finn", Contacts.Phones.CONTENT_URI, "number", "555-0100");
		Friend friends = go(main.findViewById(R.id.friend_BTN), Friend.class);
		row(friends.findViewById(R.id.friend_list), "Finn").findViewById(R.id.friend_info).performClick();
		awaitDialog("If you want to send this person an invitation to the app, please add an e-mail address");
		// The invite screen is never started; the dialog asking for an address is shown instead.
		assertEquals(null, shadowOf(friends).getNextStartedActivity());
	}

	// ---- screens ----

	/** Clicks the view and opens the screen of the given class once its activity has started it. */
	private static <T extends Activity> T go(View button, Class<T> screen) {
		// The view's context is the activity whose started intents are examined.
		Activity from = (Activity) button.getContext();
		while (shadowOf(from).getNextStartedActivity() != null) ;
		button.performClick();
		// peek leaves the intent queued so that Screens.next can still take it once the class
		// matches.
		Screens.waitFor(screen.getSimpleName(), () -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(screen.getName());
		});
		return Screens.next(from);
	}

	private static void returnResult(Activity to, Activity child) {
		// Passes the child's result code and data to the parent as if the child had finished, then
		// idles so the parent handles them.
		shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Screens.idle();
	}

	private static AlertDialog awaitDialog(String message) {
		Screens.waitFor("dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null", so a dialog with no message
			// simply fails the match instead of throwing.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
		});
		// This returns whichever dialog is latest at the moment of return, which is the matched
		// one unless another opened in between.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The screen needs each address and password typed twice, plus the terms box ticked.
	 */
	private static void fillRegistration(RegisterUser reg, String email) {
		((TextView) reg.findViewById(R.id.name)).setText("Ann");
		((TextView) reg.findViewById(R.id.email)).setText(email);
		((TextView) reg.findViewById(R.id.email2)).setText(email);
		((TextView) reg.findViewById(R.id.pass)).setText(PASS);
		((TextView) reg.findViewById(R.id.pass2)).setText(PASS);
		((CheckBox) reg.findViewById(R.id.agreeCheck)).setChecked(true);
		((CheckBox) reg.findViewById(R.id.remember)).setChecked(true);
	}

	/** Opens Welcome from Login, types the credentials and returns its login button. */
	private static View welcome(String email, String pass) {
		// After the reset written by loginAs, or on a fresh install, the first screen Login starts
		// is Welcome.
		Welcome w = Screens.next(Screens.open(Login.class));
		((TextView) w.findViewById(R.id.user)).setText(email);
		((TextView) w.findViewById(R.id.pass)).setText(pass);
		((CheckBox) w.findViewById(R.id.remember)).setChecked(true);
		return w.findViewById(R.id.login_BTN);
	}

	/** Resets the app the way its reset does (Login wipes the database) and logs in on Welcome. */
	private MainListActivity loginAs(String email) throws Exception {
		// Lets any sync still running end before its database is wiped.
		settle();
		// RESET makes Login wipe the database; NEW_INSTALL is written along with it.
		Screens.writePlist("RESET", "TRUE", Login.NEW_INSTALL, "2.1");
		// Recorded before the click, so only a sync that finishes after this login counts toward
		// the wait.
		int before = syncs;
		MainListActivity main = go(welcome(email, PASS), MainListActivity.class);
		// The login's first sync must have ended, and no further sync may be running.
		Screens.waitFor("first sync", () -> syncs > before && !syncing);
		return main;
	}

	/** Types a name in the main list's box, adds it and confirms the new list, which opens its items. */
	private static ItemList newList(MainListActivity main, String name) {
		((TextView) main.findViewById(R.id.filter_text)).setText(name);
		ListEdit edit = go(main.findViewById(R.id.quick_new_BTN), ListEdit.class);
		return go(edit.findViewById(R.id.confirm_BTN), ItemList.class);
	}

	/** Expands the first item row of the list and returns its detail row. */
	private static View expand(ItemList items) {
		ExpandableListView rows = items.findViewById(R.id.item_list);
		// Waits until the list has bound its first item row.
		Screens.waitFor("item row", () -> rows.getChildCount() > 0);
		rows.getChildAt(0).findViewById(R.id.item_info).performClick();
		// Once expanded, the item's detail row becomes the child directly after it, at index 1.
		Screens.waitFor("detail row", () -> rows.getChildCount() > 1);
		return rows.getChildAt(1);
	}

	private static void addByEmail(Friend friends, String email) {
		FriendPopUp popUp = go(friends.findViewById(R.id.new_BTN), FriendPopUp.class);
		((TextView) popUp.findViewById(R.id.addFriend)).setText(email);
		popUp.findViewById(R.id.add_BTN).performClick();
		// Returns the pop-up's result so the friend screen sends the address.
		returnResult(friends, popUp);
	}

	/** Taps the request row of the given name and answers it with the given dialog button. */
	private static void answer(FriendRequests requests, String name, int button) {
		ListView rows = requests.findViewById(R.id.request_list);
		// Rows arrive through sync, so the helper waits until the named row is there before
		// clicking it.
		Screens.waitFor("request of " + name, () -> row(rows, name) != null);
		row(rows, name).performClick();
		awaitDialog("Do you wish to confirm " + name + " as a friend?").getButton(button).performClick();
		// The confirmation of the answer is dismissed so the next answer's dialog can be told
		// apart.
		awaitDialog("Response sent!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static View row(ListView rows, String name) {
		// Only child views the list has already laid out are searched; null means no such row yet,
		// which is why callers wait on it.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.friend_name)).getText().toString().equals(name))
				return rows.getChildAt(i);
		return null;
	}

	/**
	 * Puts person 7 with the given e-mails or phone numbers in the phone's address book (the
	 * device's part, registered here), adds them as a friend still to be sent to the server, and
	 * syncs until the server has answered that they are not registered.
	 */
	private void contactFriend(MainListActivity main, String name, Uri table, String column, String... values) {
		// Registers the AddressBook provider under the "contacts" authority that Contacts URIs
		// use, so these inserts reach it.
		Robolectric.setupContentProvider(AddressBook.class, "contacts");
		for (String value : values) {
			ContentValues v = new ContentValues();
			// Every row is tied to contact 7, the id later given to createContactFriend.
			v.put("person", 7);
			v.put(column, value);
			// E-mail rows go into ContactMethods and need the kind set, while phone rows carry
			// only the number.
			if (column.equals("data")) v.put("kind", Contacts.KIND_EMAIL);
			Screens.app().getContentResolver().insert(table, v);
		}
		// Marked NOT_ON_SERVER so the next sync sends it to the server.
		db.updateFriendState(db.createContactFriend(7, name), DBAdapter.NOT_ON_SERVER);
		syncUntil(main, name + " not registered", () -> {
			Cursor c = db.fetchFriends(name);
			int state = c.getInt(c.getColumnIndexOrThrow("friend"));
			c.close();
			// The server's answer is stored as NOT_REGISTERED in the friend column.
			return state == DBAdapter.NOT_REGISTERED;
		});
	}

	// ---- sync and local state ----

	private void settle() {
		// Returns at once if no sync is running.
		Screens.waitFor("sync to end", () -> !syncing);
	}

	/** Presses the screen's sync button now and then until the condition holds. */
	private static void syncUntil(Activity screen, String what, Callable<Boolean> condition) {
		// An array so the lambda can update it. It holds the earliest time of the next click, and
		// 0 makes the first poll click straight away.
		long[] next = {0};
		until(what, () -> {
			if (condition.call()) return true;
			if (System.currentTimeMillis() > next[0]) {
				screen.findViewById(R.id.sync_BTN).performClick();
				// Presses sync no more than once every 500 ms, so new syncs are not stacked on a
				// running one.
				next[0] = System.currentTimeMillis() + 500;
			}
			return false;
		});
	}

	private static void until(String what, Callable<Boolean> condition) {
		Screens.waitFor(what, () -> {
			try {
				// Any exception counts as not yet: a missing JSON field or a cursor read while
				// data is still arriving leads to another poll instead of a failure.
				return condition.call();
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** The items of the named local list as name:numvotes:own vote, or "" without that list. */
	private String local(String listName) {
		Cursor lists = db.fetchAllLists(false);
		String out = "";
		for (lists.moveToFirst(); !lists.isAfterLast(); lists.moveToNext()) {
			// Lists with another name are skipped. If several lists share the name, their items
			// are joined together.
			if (!lists.getString(lists.getColumnIndexOrThrow("name")).equals(listName)) continue;
			Cursor items = db.fetchAllItemsForList(lists.getLong(lists.getColumnIndexOrThrow("_id")));
			for (items.moveToFirst(); !items.isAfterLast(); items.moveToNext()) {
				Cursor vote = db.fetchVote(items.getLong(items.getColumnIndexOrThrow("_id")), false);
				// Entries are joined with no separator; a single item with one vote voted up reads
				// "Milk:1:1".
				out += items.getString(items.getColumnIndexOrThrow("name")) + ":"
						+ items.getInt(items.getColumnIndexOrThrow("numvotes")) + ":"
						+ (vote.getCount() == 0 ? 0 : vote.getInt(vote.getColumnIndexOrThrow("vote_dir")));
				vote.close();
			}
			items.close();
		}
		lists.close();
		return out;
	}

	/** The comment count on the phone's own row of the item, -1 if that row's id is the server's. */
	private int localNotes(long serverId) {
		// The true argument looks the item up by its server id.
		Cursor item = db.fetchItem(serverId, true);
		// If the row found still has the server id as its own _id, -1 is returned so that callers
		// waiting for a count cannot match it.
		int notes = item.getLong(item.getColumnIndexOrThrow("_id")) == serverId ? -1
				: item.getInt(item.getColumnIndexOrThrow("numnotes"));
		item.close();
		return notes;
	}


	// ---- the server, over plain HTTP ----

	private static String enc(String s) {
		// The same encoding the app stores as Login.PASS and sends as credentials.
		return new Encoder().encode(s);
	}

	private static JSONObject register(String name, String email) throws Exception {
		// registerUser takes the user as a JSON array holding one object, with the phone left
		// empty.
		return new JSONObject(post("registerUser", "user", new JSONArray().put(new JSONObject().put("name", name)
				.put("phone", "").put("username", email).put("pass", PASS)).toString()));
	}

	private static JSONObject token(String email) throws Exception {
		// Both username and password are sent encoded; the reply carries user_id and token.
		return new JSONObject(post("requestToken", "username", enc(email), "password", enc(PASS)));
	}

	/** Registers the user, who then asks the given e-mail to be a friend. */
	private static void askFriend(String email, String name, String friend) throws Exception {
		JSONObject user = register(name, email);
		// The request is filed under the asker's root group, and user_id is left empty because
		// only the friend's username is known.
		api(email, "addToFgroup", "fadd", new JSONArray().put(new JSONObject().put("username", friend)
				.put("fgroup_id", user.getLong("rootGroup")).put("user_id", "")).toString());
	}

	/** Every list the user sees, with every item of it. */
	private static JSONObject serverLists(String email) throws Exception {
		// checkSync lists the ids of every list the user sees.
		JSONArray ids = new JSONArray(), lists = api(email, "checkSync").getJSONArray("clist");
		for (int i = 0; i < lists.length(); i++) ids.put(lists.getJSONObject(i).getLong("id"));
		// totalSync with those ids and no groups returns the lists' clist and item arrays.
		return api(email, "totalSync", "sync_all", new JSONObject().put("clist", ids).put("group", new JSONArray()).toString());
	}

	private static JSONObject api(String email, String call, String... fields) throws Exception {
		JSONObject t = token(email);
		// copyOf adds four null slots that are then filled with the user_id and token pairs; for
		// example {"note", x} becomes {"note", x, "user_id", id, "token", t}.
		String[] all = java.util.Arrays.copyOf(fields, fields.length + 4);
		all[fields.length] = "user_id";
		all[fields.length + 1] = t.getString("user_id");
		all[fields.length + 2] = "token";
		all[fields.length + 3] = t.getString("token");
		return new JSONObject(post(call, all));
	}

	/** Ann's list "Party" holding "Cake", made on the server; returns the item's server id. */
	private static long partyWithCake() throws Exception {
		// Id 0 marks a new entry, and the reply reports the server id under table.addClist.
		long list = added(api("ann@example.com", "updateAll", "all_updates", new JSONObject().put("addClist",
				new JSONArray().put(new JSONObject().put("id", 0).put("name", "Party"))).toString()), "addClist");
		return added(api("ann@example.com", "updateAll", "all_updates", new JSONObject().put("addItem", new JSONArray().put(
				new JSONObject().put("id", 0).put("name", "Cake").put("clist_id", list))).toString()), "addItem");
	}

	private static long added(JSONObject reply, String table) throws Exception {
		// Only the first entry is read, since each call adds one row.
		return reply.getJSONObject("table").getJSONArray(table).getJSONObject(0).getLong("id");
	}

	private static String post(String call, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		// Fields come as name and value pairs, so an odd count throws on the last name. Each name
		// is wrapped as data[Mobile][name]; "user" is sent as data%5BMobile%5D%5Buser%5D=value.
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode("data[Mobile][" + fields[i] + "]", "UTF-8"))
					.append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(ListConnectionService.REQUEST_HOME + "/mobiles/" + call + ".json").openConnection();
		// Turning on output makes HttpURLConnection send a POST with the form as its body.
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// Reading the reply sends the request, and an error status makes getInputStream throw.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private static String get(String path) throws Exception {
		// A plain GET of the path with ".json" appended, used for links the server hands out.
		return new String(new URL(ListConnectionService.REQUEST_HOME + path + ".json").openStream().readAllBytes(), "UTF-8");
	}
}
