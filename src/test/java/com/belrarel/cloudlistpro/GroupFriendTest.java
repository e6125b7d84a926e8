/*
 * Tests the group and friend screens against the local database alone; apart from the two
 * add-friend cases no request is expected. Setup writes settings for a registered user with auto
 * login and opens a DBAdapter. Each test seeds groups, friends or requests, then either opens the
 * main list and follows one of its buttons to the screen under test, or opens that screen
 * directly. Results are checked in the database, in rows built fresh from the list adapters, and
 * in the latest alert dialog's message. Results from pop-up screens are handed back by hand with
 * receiveResult.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrarel.cloudlistpro.Screens.text;
import static com.belrarel.cloudlistpro.Screens.click;
import static com.belrarel.cloudlistpro.Screens.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cloudlist.contacts.AddressBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Groups and friends screens, reached from the main list as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class GroupFriendTest {

	private DBAdapter db;

	@Before
	public void setUp() throws Exception {
		// The user address written here is the one addingYourselfIsRefused types back in.
		Screens.writePlist(Login.REGISTERED, "TRUE", Login.AUTO, "TRUE", Login.USER, "me@example.com");
		db = new DBAdapter(Screens.app()).open();
	}

	/**
	 * Opens the main list, clicks the given button, takes the activity it started and checks that
	 * the activity has the expected class.
	 */
	private static <T extends Activity> T from(Class<T> cls, int button) {
		Activity main = Screens.open(MainListActivity.class);
		main.findViewById(button).performClick();
		T screen = Screens.next(main);
		assertEquals(cls, screen.getClass());
		return screen;
	}

	private static View row(Activity a, int list, int i) {
		ListView lv = a.findViewById(list);
		// Builds a new view with no view to recycle, so the row shows the adapter's current data
		// even before the ListView has laid anything out.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String dialogMessage() {
		// Idles first so a dialog posted by a click is shown. The result is null only when no
		// alert dialog exists, and it may come from one already dismissed.
		Screens.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private long groupId(String name) {
		Cursor c = db.fetchGroup(name);
		// Column 0 of the group cursor is read as the id, and 0 stands for no such group.
		long id = c.getCount() == 0 ? 0 : c.getLong(0);
		c.close();
		return id;
	}

	private int members(long group) {
		Cursor c = db.fetchAllFriendsInGroup(group);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void newGroupIsCreatedAndOpensItsEditScreen() {
		GroupList groups = from(GroupList.class, R.id.group_BTN);
		click(groups, R.id.new_BTN);
		NewGroup create = Screens.next(groups);
		// Surrounding spaces are trimmed, so "  Family " is stored as "Family".
		type(create, R.id.groupName, "  Family ");
		click(create, R.id.confirm_BTN);
		long id = groupId("Family");
		assertTrue(id > 0);
		// NewGroup finishes and starts GroupEdit for the new group's id.
		assertTrue(create.isFinishing());
		GroupEdit edit = Screens.next(create);
		assertEquals("Family", ((EditText) edit.findViewById(R.id.groupName)).getText().toString());
		assertEquals(id, edit.getIntent().getLongExtra("_id", 0));
	}

	@Test
	public void newGroupRefusesEmptyAndDuplicateNames() {
		db.createGroup("Work");
		NewGroup create = Screens.open(NewGroup.class);
		type(create, R.id.groupName, "   ");
		click(create, R.id.confirm_BTN);
		assertEquals("Enter a group name", dialogMessage());
		// "work" is refused beside the existing "Work", so the duplicate check ignores case.
		type(create, R.id.groupName, "work");
		click(create, R.id.confirm_BTN);
		assertEquals("A group by that name already exists", dialogMessage());
		assertTrue(!create.isFinishing());
		Cursor c = db.fetchAllGroups();
		// Neither refused attempt added a group.
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void groupEditRenamesTheGroup() {
		long id = db.createGroup("Work");
		GroupList groups = from(GroupList.class, R.id.group_BTN);
		row(groups, R.id.group_list, 0).findViewById(R.id.group_info).performClick();
		GroupEdit edit = Screens.next(groups);
		type(edit, R.id.groupName, "Office");
		click(edit, R.id.confirm_BTN);
		assertTrue(edit.isFinishing());
		assertEquals(id, groupId("Office"));
		assertEquals(0, groupId("Work"));
	}

	@Test
	public void groupEditRefusesBlankAndDuplicateNames() {
		long id = db.createGroup("Work");
		db.createGroup("Home");
		GroupEdit edit = Screens.open(new Intent(Screens.app(), GroupEdit.class)
				.putExtra("_id", id).putExtra("name", "Work"));
		// A name of only spaces counts as blank.
		type(edit, R.id.groupName, " ");
		click(edit, R.id.confirm_BTN);
		assertEquals("Group name cannot be blank", dialogMessage());
		// "HOME" clashes with "Home", so case is ignored here too.
		type(edit, R.id.groupName, "HOME");
		click(edit, R.id.confirm_BTN);
		assertEquals("A group by that name already exists", dialogMessage());
		assertTrue(!edit.isFinishing());
		assertEquals(id, groupId("Work"));
	}

	@Test
	public void groupEditKeepsItsNameAcrossRecreation() {
		long id = db.createGroup("Work");
		GroupEdit edit = Robolectric.buildActivity(GroupEdit.class, new Intent(Screens.app(), GroupEdit.class)
				.putExtra("_id", id).putExtra("name", "Work")).setup().recreate().get();
		click(edit, R.id.confirm_BTN);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void friendIsAddedFromSuggestionsCountedAndRemoved() {
		long id = db.createGroup("Work");
		db.createContactFriendFromServer(6, "Bob", 1);
		long anna = db.createContactFriendFromServer(7, "Anna", 1);
		// Of the three friends, the typed "an" is expected to match only Anna and Annie.
		db.createContactFriendFromServer(8, "Annie", 1);
		GroupList groups = from(GroupList.class, R.id.group_BTN);
		row(groups, R.id.group_list, 0).findViewById(R.id.group_info).performClick();
		GroupEdit edit = Screens.next(groups);

		AutoCompleteTextView auto = edit.findViewById(R.id.autoFriendGroup);
		auto.setText("an");
		// Suggestions are filtered apart from the typing itself, so the test waits for the count
		// to reach 2.
		Screens.waitFor("suggestions", () -> auto.getAdapter().getCount() == 2);
		auto.showDropDown();
		// Committing completion 0 puts the first suggestion, Anna, into the box.
		auto.onCommitCompletion(new CompletionInfo(0, 0, null));
		assertEquals("Anna", auto.getText().toString());
		click(edit, R.id.addFriendToGroup_BTN);

		assertEquals(1, members(id));
		View member = row(edit, R.id.manageFriend_list, 0);
		assertEquals("Anna", text(member, R.id.group_friend_name));
		// A row built fresh from the group list shows the member count the list now reports.
		assertEquals("1", text(row(groups, R.id.group_list, 0), R.id.num_friends));

		// Lowercase "anna" is still recognised as the friend already in the group.
		auto.setText("anna");
		click(edit, R.id.addFriendToGroup_BTN);
		assertEquals("You've already added this friend", dialogMessage());

		member.findViewById(R.id.removeFriendFromGroup_BTN).performClick();
		assertEquals(0, members(id));
		assertEquals(0, ((ListView) edit.findViewById(R.id.manageFriend_list)).getAdapter().getCount());
		assertEquals("0", text(row(groups, R.id.group_list, 0), R.id.num_friends));
		// Removing a member from a group leaves the friend record itself in place.
		Cursor c = db.fetchFriend(anna);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void groupIsDeletedAfterConfirm() {
		db.createGroup("Work");
		db.createGroup("Home");
		GroupList groups = from(GroupList.class, R.id.group_BTN);
		// Home is the first row even though Work was created first.
		assertEquals("Home", text(row(groups, R.id.group_list, 0), R.id.group_name));
		row(groups, R.id.group_list, 0).findViewById(R.id.delete_group_BTN).performClick();
		Screens.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(0, groupId("Home"));
		ListView lv = groups.findViewById(R.id.group_list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Work", text(row(groups, R.id.group_list, 0), R.id.group_name));
	}

	@Test
	public void friendListShowsEachFriendsState() {
		db.createContactFriendFromServer(1, "Amy", 1);
		db.createContactFriendFromServer(2, "Ben", DBAdapter.PENDING);
		db.createContactFriendFromServer(0, "Cat", DBAdapter.NOT_ON_SERVER);
		// The DELETED friend is left out of the list, so three rows remain. The PENDING and
		// NOT_ON_SERVER rows both show "Friend Pending", while state 1 hides the status.
		db.createContactFriendFromServer(3, "Dan", DBAdapter.DELETED);
		Friend friends = from(Friend.class, R.id.friend_BTN);
		ListView lv = friends.findViewById(R.id.friend_list);
		assertEquals(3, lv.getAdapter().getCount());
		String[] names = { "Amy", "Ben", "Cat" };
		int[] shown = { View.GONE, View.VISIBLE, View.VISIBLE };
		for (int i = 0; i < 3; i++) {
			View r = row(friends, R.id.friend_list, i);
			assertEquals(names[i], text(r, R.id.friend_name));
			assertEquals(shown[i], r.findViewById(R.id.friend_status).getVisibility());
			if (shown[i] == View.VISIBLE) assertEquals("Friend Pending", text(r, R.id.friend_status));
		}
	}

	@Test
	public void recycledRowOfAnUnregisteredFriendOpensNothing() {
		Robolectric.setupContentProvider(AddressBook.class, "contacts");
		db.createContactFriendFromServer(1, "Amy", 1);
		db.updateFriendState(db.createContactFriend(7, "Eve"), DBAdapter.NOT_REGISTERED);
		Friend friends = from(Friend.class, R.id.friend_BTN);
		ListView lv = friends.findViewById(R.id.friend_list);
		// Builds Amy's row into the view made for Eve's unregistered row; clicking it must not
		// bring up Eve's invite prompt.
		View amy = lv.getAdapter().getView(0, row(friends, R.id.friend_list, 1), lv);
		assertEquals("Amy", text(amy, R.id.friend_name));
		amy.findViewById(R.id.friend_info).performClick();
		assertEquals(null, dialogMessage());
	}

	@Test
	public void inviteToAContactWithoutEmailSendsNothing() {
		Robolectric.setupContentProvider(AddressBook.class, "contacts");
		// Contact 7 has no rows in the empty address book, so there is no address to send to and
		// no dialog appears.
		SendInvite invite = Screens.open(new Intent(Screens.app(), SendInvite.class).putExtra("contact_id", 7L));
		click(invite, R.id.send_BTN);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void friendScreenReportsItsStartAndStop() {
		List<String> seen = Screens.lifecycle();
		// Pausing and stopping the screen must record both its start and its stop in the lifecycle
		// log.
		Robolectric.buildActivity(Friend.class).setup().pause().stop();
		assertTrue(seen.toString(), seen.contains("onActivityStarted Friend") && seen.contains("onActivityStopped Friend"));
	}

	@Test
	public void friendIsDeletedAfterConfirm() {
		db.createContactFriendFromServer(5, "Amy", 1);
		long ben = db.createContactFriendFromServer(0, "Ben", 1);
		Friend friends = from(Friend.class, R.id.friend_BTN);
		// Ben is the second row, index 1.
		row(friends, R.id.friend_list, 1).findViewById(R.id.removeFriend_BTN).performClick();
		assertEquals("Confirm removal of friend: Ben", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Cursor c = db.fetchFriend(ben);
		assertEquals(0, c.getCount());
		c.close();
		ListView lv = friends.findViewById(R.id.friend_list);
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void friendRequestBannerOpensRequests() {
		db.createFriendRequest("Zoe", "zoe@example.com", "c", "r");
		Friend friends = from(Friend.class, R.id.friend_BTN);
		assertEquals(View.VISIBLE, friends.findViewById(R.id.friend_request_container).getVisibility());
		// One stored request shows the banner with a count of 1.
		assertEquals("1", ((TextView) friends.findViewById(R.id.num_requests)).getText().toString());
		click(friends, R.id.friend_text_container);
		FriendRequests requests = Screens.next(friends);
		View r = row(requests, R.id.request_list, 0);
		assertEquals("Zoe", text(r, R.id.friend_name));
		assertEquals("zoe@example.com", text(r, R.id.friend_email));
	}

	/** Types the address into the pop-up opened by the add button and hands its result back. */
	private static Friend addFriend(String email) {
		Friend friends = from(Friend.class, R.id.friend_BTN);
		click(friends, R.id.new_BTN);
		// The pop-up is opened from the intent the friend screen started for a result.
		Intent started = shadowOf(friends).getNextStartedActivityForResult().intent;
		FriendPopUp popup = Screens.open(started);
		type(popup, R.id.addFriend, email);
		click(popup, R.id.add_BTN);
		assertTrue(popup.isFinishing());
		// Hands the pop-up's result back as if it had finished, which makes the friend screen try
		// to add the address.
		shadowOf(friends).receiveResult(started, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		return friends;
	}

	@Test
	public void addingAFriendWithoutNetworkSaysNotConnected() {
		addFriend("pal@example.com");
		String expected = "You are not connected to the network. Please try again later";
		// Polled until the message appears, since the not-connected dialog may not be up right
		// after the result is handed back.
		Screens.waitFor("no-connection dialog", () -> expected.equals(dialogMessage()));
	}

	@Test
	public void addingYourselfIsRefused() {
		// The typed address is the one setUp stored as the user, so it is refused before any
		// network check.
		addFriend("me@example.com");
		assertEquals("Sorry, but you can't add yourself as a friend!", dialogMessage());
	}
}
