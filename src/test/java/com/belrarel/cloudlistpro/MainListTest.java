/*
 * Drives the main list screen and the screens it opens (new list, list edit, sort and reset
 * dialogs, release notes) for an offline user, then checks both the views and the database. Each
 * test seeds lists and items through its own DBAdapter connection, opens the screens through
 * Screens, and reads rows back after forcing a layout. Long-press actions are simulated by opening
 * the row's context menu and handing the chosen item id straight to the activity. Sub-screens
 * started for a result are opened on their own, and their result is passed back by hand.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrarel.cloudlistpro.Screens.count;
import static com.belrarel.cloudlistpro.Screens.text;
import static com.belrarel.cloudlistpro.Screens.press;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarel.cloudlistpro.user.Welcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

	/**
	 * Connection opened before each test and closed after it. It seeds lists, items and contacts
	 * before a screen opens, and it checks what the screens wrote.
	 */
	private DBAdapter db;

	@Before
	public void offlineUser() throws Exception {
		// The flags Welcome writes for "Offline", with the release notes already seen.
		Screens.writePlist(Login.REGISTERED, "FALSE", Login.CONNECT, "FALSE", Login.AUTO, "FALSE",
				Login.NEW_INSTALL, "2.1");
		// Opened after user.p is written, so it shares the app context that the activities under
		// test also use.
		db = new DBAdapter(Screens.app()).open();
	}

	@After
	public void closeDb() {
		db.close();
	}

	/** Lays out the list and returns its row views. */
	static List<View> rows(ListView list) {
		// Idling first lets pending adapter updates reach the ListView before it is laid out.
		Screens.idle();
		// A ListView builds row views only during layout. Measuring and laying it out at 480 by
		// 4000 pixels makes its children exist, and only rows that fit in that area are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
		return out;
	}

	private List<View> rows(MainListActivity main) {
		return rows((ListView) main.findViewById(R.id.list));
	}

	private View row(MainListActivity main, String name) {
		// Matches list_title1 exactly. For item search results that field holds only the text
		// before the match, which is why tests look up "Green " rather than "Green apples".
		// Returns null when no row matches.
		for (View r : rows(main)) if (text(r, R.id.list_title1).equals(name)) return r;
		return null;
	}

	private List<String> names(MainListActivity main) {
		List<String> out = new ArrayList<>();
		for (View r : rows(main)) out.add(text(r, R.id.list_title1));
		return out;
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Long-presses the row of the named list and picks the menu entry. */
	private void longPress(MainListActivity main, String name, int menuId) {
		// The context menu is registered on the row's list_info view, so that view is the one
		// opened. The item is then handed directly to onContextItemSelected rather than clicked in
		// a menu.
		View info = row(main, name).findViewById(R.id.list_info);
		main.openContextMenu(info);
		main.onContextItemSelected(new RoboMenuItem(menuId));
		// Delivers what the menu choice posted, such as a confirm dialog or a reloaded list.
		Screens.idle();
	}

	@Test
	public void newListScreenCreatesListAndOpensIt() {
		MainListActivity main = Screens.open(MainListActivity.class);
		// Screens.next opens the screen this menu click started.
		shadowOf(main).clickMenuItem(R.id.new_list);
		newList screen = Screens.next(main);
		((EditText) screen.findViewById(R.id.newList_title)).setText("Groceries");
		screen.findViewById(R.id.confirm_BTN).performClick();
		// After a valid name, the new-list screen finishes and starts ItemList. The _id extra is
		// used to read the created row back from the database.
		assertTrue(screen.isFinishing());
		Intent items = shadowOf(screen).getNextStartedActivity();
		assertEquals(ItemList.class.getName(), items.getComponent().getClassName());
		assertEquals("Groceries", items.getStringExtra("name"));
		Cursor list = db.fetchList(items.getLongExtra("_id", -1), false);
		assertEquals("Groceries", list.getString(list.getColumnIndexOrThrow("name")));
		list.close();
	}

	@Test
	public void newListScreenRejectsEmptyAndDuplicateNames() {
		db.createList("Groceries", 0, 0);
		newList screen = Screens.open(newList.class);
		screen.findViewById(R.id.confirm_BTN).performClick();
		// Pressing confirm with the title left empty shows this message first.
		assertEquals("Enter a list name", latestMessage());
		((EditText) screen.findViewById(R.id.newList_title)).setText("groceries");
		// "groceries" differs only in case from the seeded "Groceries" and is still rejected, so
		// the duplicate check ignores case. The count of 1 shows that no second list was created.
		screen.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("A list by that name already exists", latestMessage());
		assertFalse(screen.isFinishing());
		assertEquals(1, count(db.fetchAllLists(true)));
	}

	@Test
	public void quickAddCreatesListThenListEditOpensIt() {
		MainListActivity main = Screens.open(MainListActivity.class);
		((EditText) main.findViewById(R.id.filter_text)).setText("Hardware");
		main.findViewById(R.id.quick_new_BTN).performClick();
		ListEdit edit = Screens.next(main);
		assertEquals("Hardware", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		edit.findViewById(R.id.confirm_BTN).performClick();
		Intent items = shadowOf(edit).getNextStartedActivity();
		assertEquals(ItemList.class.getName(), items.getComponent().getClassName());
		assertEquals("Hardware", items.getStringExtra("name"));
		assertEquals("", ((EditText) main.findViewById(R.id.filter_text)).getText().toString());
	}

	@Test
	public void quickAddOfDuplicateNameShowsMessage() {
		db.createList("Hardware", 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		((EditText) main.findViewById(R.id.filter_text)).setText("Hardware");
		main.findViewById(R.id.quick_new_BTN).performClick();
		// The duplicate message is posted, so the looper must run before the dialog exists.
		Screens.idle();
		assertEquals("A list by that name already exists", latestMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private long item(String name, long list, int state, int priority, int unread) {
		// Only the name, state, list id, priority and unread arguments vary in these tests; every
		// other createItem argument is passed the same fixed value.
		return db.createItem(name, 1, "", -1, state, list, 0, 0, 0, priority, 0, 0, 0, unread, "");
	}

	@Test
	public void rowsShowNameOwnerOpenCountUnreadAndPriorityAndTapOpensList() {
		// Contact 42 owns "Party", so that row shows the owner's name. "Chores" has owner 0 and
		// its owner view is GONE.
		db.createContactFriendFromServer(42, "Ann", DBAdapter.NOT_A_FRIEND);
		long shared = db.createList("Party", 42, 0);
		item("Cake", shared, DBAdapter.PENDING, 2, 1);
		item("Balloons", shared, DBAdapter.PENDING, 0, 0);
		item("Candles", shared, DBAdapter.DONE, 0, 0);
		long mine = db.createList("Chores", 0, 0);
		item("Dishes", mine, DBAdapter.DONE, 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);

		View party = row(main, "Party");
		assertEquals("Ann", text(party, R.id.list_owner));
		assertEquals(View.VISIBLE, party.findViewById(R.id.list_owner).getVisibility());
		// Of the three items in Party, two are PENDING and one is DONE, so the open count is 2.
		// Chores holds only a DONE item and shows an empty count instead of 0.
		assertEquals("2", text(party, R.id.num_items));
		// Party has an unread item ("Cake", unread 1), which gives it the divider_blue background.
		// Chores has none and keeps postit.
		assertEquals(main.getResources().getColor(R.color.divider_blue), color(party));
		View marker = party.findViewById(R.id.priority_marker);
		assertEquals(View.VISIBLE, marker.getVisibility());
		// The marker is shown with this colour because Cake has priority 2. Chores, with only
		// priority-0 items, leaves the marker INVISIBLE.
		assertEquals(Color.rgb(255, 192, 0), color(marker));

		View chores = row(main, "Chores");
		assertEquals(View.GONE, chores.findViewById(R.id.list_owner).getVisibility());
		assertEquals("", text(chores, R.id.num_items));
		assertEquals(main.getResources().getColor(R.color.postit), color(chores));
		assertEquals(View.INVISIBLE, chores.findViewById(R.id.priority_marker).getVisibility());

		// Tapping list_info starts ItemList carrying the list's id and name.
		party.findViewById(R.id.list_info).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemList.class.getName(), open.getComponent().getClassName());
		assertEquals(shared, open.getLongExtra("_id", -1));
		assertEquals("Party", open.getStringExtra("name"));
	}

	private static int color(View v) {
		// Throws ClassCastException if the background is anything other than a plain
		// ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void renameFromLongPressMenu() {
		long id = db.createList("Chores", 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		longPress(main, "Chores", R.id.edit);
		// ListEdit is started for a result. The test opens it from the captured intent, then
		// reports RESULT_OK back so that the main list reloads and shows the new name.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		ListEdit edit = Screens.open(started);
		((EditText) edit.findViewById(R.id.title)).setText("House chores");
		edit.findViewById(R.id.confirm_BTN).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("[House chores]", names(main).toString());
		Cursor c = db.fetchList(id, false);
		assertEquals("House chores", c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
	}

	@Test
	public void listEditKeepsTypedTitleUntilConfirmedOnceConnected() {
		long id = db.createList("Chores", 0, 0);
		// unbound leaves the looper unrun, so ListEdit's service is not yet connected when confirm
		// is pressed. The screen then stays open instead of saving.
		ActivityController<ListEdit> c = Screens.unbound(ListEdit.class, new Intent(Screens.app(), ListEdit.class).putExtra("_id", id));
		((EditText) c.get().findViewById(R.id.title)).setText("House chores");
		c.get().findViewById(R.id.confirm_BTN).performClick();
		assertFalse(c.get().isFinishing());
		// The typed title survives leaving, returning and being recreated from saved state. After
		// the idle inside awayAndTurned the service is connected, and the second confirm saves the
		// title.
		assertEquals("House chores", ((EditText) Screens.awayAndTurned(c).findViewById(R.id.title)).getText().toString());
		c.get().findViewById(R.id.confirm_BTN).performClick();
		Cursor list = db.fetchList(id, false);
		assertEquals("House chores", list.getString(list.getColumnIndexOrThrow("name")));
		list.close();
	}

	@Test
	public void listEditRejectsEmptyAndDuplicateNames() {
		db.createList("Chores", 0, 0);
		long id = db.createList("Garden", 0, 0);
		ListEdit edit = Screens.open(new Intent(Screens.app(), ListEdit.class).putExtra("_id", id));
		EditText title = edit.findViewById(R.id.title);
		// A title of only spaces counts as empty. "CHORES" matches the other list "Chores"
		// regardless of case; Garden, the list being edited, is not the one compared.
		title.setText("  ");
		edit.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("Enter a list name", latestMessage());
		title.setText("CHORES");
		edit.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("A list by that name already exists", latestMessage());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void deleteFromLongPressMenu() {
		db.createList("Chores", 0, 0);
		db.createList("Garden", 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		longPress(main, "Chores", R.id.delete);
		// The confirm message quotes the list name.
		assertTrue(latestMessage().contains("\"Chores\""));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Garden]", names(main).toString());
		// Only one row remains even in the query that includes deleted lists.
		assertEquals(1, count(db.fetchAllListsIncludingDeleted()));
	}

	@Test
	public void longPressOnItemResultDeletesNoList() {
		db.createList("Chores", 0, 0);
		item("Green apples", db.createList("Fruit", 0, 0), DBAdapter.PENDING, 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		((EditText) main.findViewById(R.id.filter_text)).setText("app");
		Screens.waitFor("item result", () -> row(main, "Green ") != null);
		longPress(main, "Green ", R.id.delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// Deleting from an item result leaves both lists in place.
		assertEquals(2, count(db.fetchAllLists(false)));
	}

	@Test
	public void hideListThenShowHiddenFromMenu() {
		long id = db.createList("Chores", 0, 0);
		db.createList("Garden", 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		longPress(main, "Chores", R.id.hide);
		// A hidden list drops out of the normal view.
		assertEquals("[Garden]", names(main).toString());

		// The show_hide menu entry shows hidden lists too, each with a checked hide box.
		// Unchecking the box sets hidden to 0 in the database.
		shadowOf(main).clickMenuItem(R.id.show_hide);
		View chores = row(main, "Chores");
		assertNotNull(chores);
		CheckBox box = chores.findViewById(R.id.hide_BTN);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isChecked());
		box.performClick();
		Cursor c = db.fetchList(id, false);
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("hidden")));
		c.close();

		longPress(main, "Chores", R.id.hide);
		// After Chores is hidden again, clicking show_hide a second time turns showing hidden
		// lists off, so only Garden is listed.
		shadowOf(main).clickMenuItem(R.id.show_hide);
		assertEquals("[Garden]", names(main).toString());
	}

	@Test
	public void sortDialogOrdersByNamePriorityIncompleteAndDate() {
		long b = db.createList("beta", 0, 0);
		long a = db.createList("Alpha", 0, 0);
		// Gives each list a different synced value (beta 200, Alpha 100). Alpha gets two pending
		// items with priorities 1 and 0 plus two DELETED items; beta gets one pending item with
		// priority 3. The seeded values differ between the lists so that sort choices can produce
		// different orders.
		db.setSynced(b, 0, 0, 200, DBAdapter.TABLE_LIST);
		db.setSynced(a, 0, 0, 100, DBAdapter.TABLE_LIST);
		item("x", a, DBAdapter.PENDING, 1, 0);
		item("y", b, DBAdapter.PENDING, 3, 0);
		item("z", a, DBAdapter.PENDING, 0, 0);
		item("gone", a, DBAdapter.DELETED, 0, 0);
		item("gone too", a, DBAdapter.DELETED, 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		// Choices 1 and 2 put Alpha first; choices 0 and 3 put beta first.
		sort(main, 1);
		assertEquals("[Alpha, beta]", names(main).toString());
		sort(main, 3);
		assertEquals("[beta, Alpha]", names(main).toString());
		sort(main, 2);
		assertEquals("[Alpha, beta]", names(main).toString());
		sort(main, 0);
		assertEquals("[beta, Alpha]", names(main).toString());
	}

	private void sort(MainListActivity main, int choice) {
		shadowOf(main).clickMenuItem(R.id.sort);
		Screens.idle();
		// Selects the dialog's single-choice entry at this position, then confirms with the
		// positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void rowSizeAndColourFromSettingsApplyOnReturn() throws Exception {
		item("Dishes", db.createList("Chores", 0, 0), DBAdapter.PENDING, 0, 0);
		// The screen is built without idling, and sync_BTN is clicked before the screen is made
		// visible.
		ActivityController<MainListActivity> c = Screens.unbound(MainListActivity.class, new Intent(Screens.app(), MainListActivity.class));
		MainListActivity main = c.get();
		main.findViewById(R.id.sync_BTN).performClick();
		c.visible();
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		// user.p is rewritten while settings are open, as if settings had saved BLACK and SMALL.
		Screens.writePlist(Login.REGISTERED, "FALSE", Login.CONNECT, "FALSE", Login.AUTO, "FALSE",
				Login.NEW_INSTALL, "2.1", Login.BOX_TEXTCOLOR, "BLACK", Login.LIST_ROWSIZE, "SMALL");
		c.pause().stop().restart().start();
		// Even a cancelled result from settings leaves the rows to pick up the rewritten settings
		// on resume.
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		c.resume();
		View chores = row(main, "Chores");
		// With SMALL, the title is 16 scaled pixels, so 16 times scaledDensity. With BLACK, the
		// count text uses text_gray.
		assertEquals(16 * main.getResources().getDisplayMetrics().scaledDensity,
				((TextView) chores.findViewById(R.id.list_title1)).getTextSize(), 0.01);
		assertEquals(main.getResources().getColor(R.color.text_gray),
				((TextView) chores.findViewById(R.id.num_items)).getCurrentTextColor());
	}

	@Test
	public void markAllReadClearsUnreadRows() {
		long id = db.createList("Party", 0, 0);
		item("Cake", id, DBAdapter.PENDING, 0, 1);
		MainListActivity main = Screens.open(MainListActivity.class);
		// Cake's unread flag makes the Party row blue until mark-all-read clears it.
		assertEquals(main.getResources().getColor(R.color.divider_blue), color(row(main, "Party")));
		shadowOf(main).clickMenuItem(R.id.markread);
		assertEquals(main.getResources().getColor(R.color.postit), color(row(main, "Party")));
		assertEquals(0, count(db.fetchAllUnreadItemsForList(id)));
	}

	@Test
	public void filterBoxSearchesItemsAcrossListsAndOpensResultList() {
		long fruit = db.createList("Fruit", 0, 0);
		item("Green apples", fruit, DBAdapter.PENDING, 0, 0);
		item("Pears", fruit, DBAdapter.PENDING, 0, 0);
		long bake = db.createList("Baking", 0, 0);
		item("Apple sauce", bake, DBAdapter.PENDING, 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		((EditText) main.findViewById(R.id.filter_text)).setText("app");
		// "app" matches "Green apples" and "Apple sauce" but not "Pears", giving two result rows.
		// A visible list_title2 marks rows that are item results rather than lists.
		Screens.waitFor("item results", () -> rows(main).size() == 2
				&& rows(main).get(0).findViewById(R.id.list_title2).getVisibility() == View.VISIBLE);
		View result = null;
		for (View r : rows(main)) {
			// On a result row, list_owner holds the name of the list the item belongs to.
			if (text(r, R.id.list_owner).equals("Fruit")) result = r;
		}
		// The item name is split around the match: "Green " before, "app" matched, "les" after.
		assertEquals("Green ", text(result, R.id.list_title1));
		assertEquals("app", text(result, R.id.list_title2));
		assertEquals("les", text(result, R.id.list_title3));

		result.findViewById(R.id.list_info).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(fruit, open.getLongExtra("_id", -1));
		assertEquals("Fruit", open.getStringExtra("name"));
		// After the result is opened, the screen goes back to list rows, where list_title2 is
		// GONE.
		Screens.waitFor("list rows again", () -> names(main).size() == 2
				&& rows(main).get(0).findViewById(R.id.list_title2).getVisibility() == View.GONE);
	}

	@Test
	public void releaseNotesOpenOnFirstRunAndFromMenu() throws Exception {
		// No NEW_INSTALL entry is written, so the main list opens the release notes as soon as it
		// starts.
		Screens.writePlist(Login.REGISTERED, "FALSE", Login.CONNECT, "FALSE", Login.AUTO, "FALSE");
		MainListActivity main = Screens.open(MainListActivity.class);
		ReleaseNotes notes = Screens.next(main);
		notes.findViewById(R.id.confirm_BTN).performClick();
		assertTrue(notes.isFinishing());
		// Once the notes are confirmed, a fresh main list starts nothing, so confirming records
		// that the notes were seen.
		assertNull(shadowOf(Screens.open(MainListActivity.class)).getNextStartedActivity());

		shadowOf(main).clickMenuItem(R.id.release_notes);
		assertEquals(ReleaseNotes.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetFromMenuLeavesNextStartOnWelcomeWithEmptyDatabase() {
		long id = db.createList("Chores", 0, 0);
		item("Dishes", id, DBAdapter.PENDING, 0, 0);
		MainListActivity main = Screens.open(MainListActivity.class);
		shadowOf(main).clickMenuItem(R.id.reset);
		Screens.idle();
		// The reset dialog is confirmed with its neutral button, and the main list then finishes.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());

		// The next start through Login lands on Welcome, and the shared database is empty.
		Activity landed = Screens.next(Screens.open(Login.class));
		assertEquals(Welcome.class, landed.getClass());
		assertEquals(0, count(db.fetchAllListsIncludingDeleted()));
		assertEquals(0, count(db.fetchAllItemsInMain()));
	}
}
