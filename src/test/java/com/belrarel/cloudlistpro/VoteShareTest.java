/*
 * UI tests for voting and for adding people to lists and groups. Each one seeds the app database
 * directly through DBAdapter and opens a screen with the list or group id as an intent extra. It
 * then works the screen's widgets and reads the result back through the same adapter.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Votes on an item and sharing a list with a typed friend or group, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class VoteShareTest {

	/**
	 * Each JUnit test runs on a new instance, so every test opens its own adapter.
	 */
	private final DBAdapter db = new DBAdapter(Screens.app()).open();

	@Test
	public void firstVoteMovesTheTally() {
		long list = db.createList("Party", 0, 0);
		long item = db.createItem("Cake", 1, "", 0, 0, list, 0, 0, 0, 0, 1, 5, 0, 0, "");
		ItemList items = Screens.open(new Intent(Screens.app(), ItemList.class).putExtra("_id", list).putExtra("name", "Party"));
		ExpandableListView view = (ExpandableListView) items.findViewById(R.id.item_list);
		// The row for group 0, child 0 is built straight from the adapter, so its button can be
		// clicked without laying out the list.
		View child = view.getExpandableListAdapter().getChildView(0, 0, true, null, view);
		child.findViewById(R.id.plus_BTN).performClick();
		// One plus tap must raise the item's tally to 6 and leave exactly one vote row waiting for
		// the server.
		assertEquals(6, db.fetchVotesByItemId(item));
		assertEquals(1, db.fetchAllVotesNotOnServer().getCount());
	}

	@Test
	public void listEditSharesTheTypedFriendAndGroup() {
		// Ann sits in a different group, so only the typed friend Bob and Team's member Carl may
		// end up on the list.
		long ann = db.createContactFriendFromServer(11, "Ann", DBAdapter.DONE);
		long bob = db.createContactFriendFromServer(12, "Bob", DBAdapter.DONE);
		long carl = db.createContactFriendFromServer(13, "Carl", DBAdapter.DONE);
		db.addFriendToGroup(ann, db.createGroup("Ann only"));
		long team = db.createGroup("Team");
		db.addFriendToGroup(carl, team);
		long list = db.createList("Trip", 0, 0);
		ListEdit edit = Screens.open(new Intent(Screens.app(), ListEdit.class).putExtra("_id", list));
		((AutoCompleteTextView) edit.findViewById(R.id.addFriendToList)).setText("Bob");
		// Sharing asks for confirmation, so the add button alone changes nothing until the
		// dialog's positive button is pressed.
		confirm(edit.findViewById(R.id.addFriendToList_BTN));
		((AutoCompleteTextView) edit.findViewById(R.id.addGroupToList)).setText("Team");
		confirm(edit.findViewById(R.id.addGroupToList_BTN));
		Cursor shared = db.fetchAllFriendsInList(list);
		assertEquals(2, shared.getCount());
		// Column 0 of the shared-friends cursor is read as the friend id.
		for (shared.moveToFirst(); !shared.isAfterLast(); shared.moveToNext()) {
			long id = shared.getLong(0);
			assertEquals(true, id == bob || id == carl);
		}
	}

	@Test
	public void groupEditAddsTheTypedFriend() {
		// Anna is created first and begins with the typed text "Ann". The group must therefore get
		// Ann and nobody else.
		db.createContactFriendFromServer(11, "Anna", DBAdapter.DONE);
		long ann = db.createContactFriendFromServer(12, "Ann", DBAdapter.DONE);
		long team = db.createGroup("Team");
		GroupEdit edit = Screens.open(new Intent(Screens.app(), GroupEdit.class).putExtra("_id", team).putExtra("name", "Team"));
		((AutoCompleteTextView) edit.findViewById(R.id.autoFriendGroup)).setText("Ann");
		edit.findViewById(R.id.addFriendToGroup_BTN).performClick();
		Cursor members = db.fetchAllFriendsInGroup(team);
		assertEquals(1, members.getCount());
		assertEquals(ann, members.getLong(members.getColumnIndex("_id")));
	}

	/**
	 * The looper is idled after each click so the dialog is actually shown before it is looked up.
	 * It is idled again so its action has run before the test reads the database.
	 */
	private static void confirm(View button) {
		button.performClick();
		Screens.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}
}
