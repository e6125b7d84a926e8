/*
 * Drives the shopping-list item screens through Robolectric against a real database. Each test
 * seeds a list titled "Shop" and its items through DBAdapter, opens the screen by tapping the list
 * on the main screen, and then acts on views, menus and dialogs. It checks both the rows on screen
 * and the stored columns. Setup writes settings for an unregistered, offline user before the
 * database opens, and teardown closes the database. The helpers find item rows by name, send
 * context-menu choices, pick dialog entries and read single item columns back.
 */
package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrarel.cloudlistpro.Screens.count;
import static com.belrarel.cloudlistpro.Screens.text;
import static com.belrarel.cloudlistpro.Screens.press;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

	/**
	 * Opened in setup and closed in teardown; seeding, helpers and database assertions all go
	 * through this one connection.
	 */
	private DBAdapter db;
	/**
	 * Row id of the "Shop" list most tests fill. open() finds that list on the main screen by its
	 * title, not by this id.
	 */
	private long list;

	@Before
	public void offlineUserWithList() throws Exception {
		// Settings are passed as key, value pairs; with both registration and connection FALSE,
		// every test runs as an offline user.
		Screens.writePlist(Login.REGISTERED, "FALSE", Login.CONNECT, "FALSE", Login.AUTO, "FALSE",
				Login.NEW_INSTALL, "2.1");
		db = new DBAdapter(Screens.app()).open();
		list = db.createList("Shop", 0, 0);
	}

	@After
	public void closeDb() {
		db.close();
	}

	/**
	 * Wraps the fifteen-argument createItem with an empty unit and eight zero numeric fields, so
	 * only name, list, quantity, price, state and category vary. Most tests pass -1 as price; the
	 * total-cost test shows such an item adds nothing to the sum.
	 */
	private long item(String name, long inList, float qty, float price, int state, String category) {
		return db.createItem(name, qty, "", price, state, inList, 0, 0, 0, 0, 0, 0, 0, 0, category);
	}

	/** Opens the list "Shop" by tapping its row on the main list, as the app does. */
	private ItemList open() {
		MainListActivity main = Screens.open(MainListActivity.class);
		// Clicks the info area of every row titled "Shop"; Screens.next then hands back the screen
		// that tap started, typed by the caller.
		for (View r : MainListTest.rows((ListView) main.findViewById(R.id.list))) {
			if (text(r, R.id.list_title1).equals("Shop")) r.findViewById(R.id.list_info).performClick();
		}
		return Screens.next(main);
	}

	/** Group rows (one per item) in screen order. */
	private static List<View> rows(ItemList screen) {
		List<View> out = new ArrayList<>();
		// Rows without an item_info view are skipped, so names() and row() see only item rows and
		// not other row kinds in the same ListView.
		for (View r : MainListTest.rows((ListView) screen.findViewById(R.id.item_list))) {
			if (r.findViewById(R.id.item_info) != null) out.add(r);
		}
		return out;
	}

	private static List<String> names(ItemList screen) {
		List<String> out = new ArrayList<>();
		// Joins the three name parts, which split a name around the typed filter text. For
		// example, "Green " + "app" + "les" gives back "Green apples".
		for (View r : rows(screen)) out.add(text(r, R.id.item_name1) + text(r, R.id.item_name2) + text(r, R.id.item_name3));
		return out;
	}

	private static View row(ItemList screen, String name) {
		// Matches on item_name1 only, which holds the whole name when no filter is typed; with a
		// filter it holds only the text before the match.
		for (View r : rows(screen)) if (text(r, R.id.item_name1).equals(name)) return r;
		// The failure message lists the names on screen to show what was there instead.
		throw new AssertionError("no row " + name + " in " + names(screen));
	}

	private static void longPress(ItemList screen, String name, int menuId) {
		// The context menu is opened on the row before the choice is sent, and the choice carries
		// only the menu id, not the row.
		screen.openContextMenu(row(screen, name).findViewById(R.id.item_info));
		screen.onContextItemSelected(new RoboMenuItem(menuId));
		Screens.idle();
	}

	private static void menu(Activity screen, int id) {
		// Clicks an options-menu item by id through the activity's shadow and lets pending work
		// run before the caller asserts.
		shadowOf(screen).clickMenuItem(id);
		Screens.idle();
	}

	private static AlertDialog dialog() {
		// Always the most recently shown alert dialog, so a call made right after an action reads
		// the dialog that action opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void choose(int index) {
		// Selects the entry at index in the latest dialog's list and then presses its positive
		// button.
		shadowOf(dialog()).clickOnItem(index);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private int intOf(long id, String column) {
		// Fetches the item by id and reads one column as an int. It is also used for the float
		// quantity column, as in the checks expecting 3.
		Cursor c = db.fetchItem(id, false);
		int v = c.getInt(c.getColumnIndexOrThrow(column));
		c.close();
		return v;
	}

	private String stringOf(long id, String column) {
		Cursor c = db.fetchItem(id, false);
		String v = c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		return v;
	}

	@Test
	public void quickAddSuggestsRememberedNamesAndRejectsDuplicates() {
		// Apples lives only in another list, yet "ap" suggests it on Shop, so suggestions draw on
		// item names from other lists.
		long other = db.createList("Other", 0, 0);
		item("Apples", other, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		AutoCompleteTextView box = screen.findViewById(R.id.new_item_text);
		box.setText("ap");
		// The suggestion count is awaited before reading entry 0, because the adapter may still be
		// empty right after setText.
		Screens.waitFor("suggestion", () -> box.getAdapter().getCount() == 1);
		assertEquals("Apples", ((android.widget.CursorAdapter) box.getAdapter())
				.convertToString((Cursor) box.getAdapter().getItem(0)));

		box.setText("Apples");
		screen.findViewById(R.id.quick_new_BTN).performClick();
		// Quick add empties the box at once, before the new row appears in the list.
		assertEquals("", box.getText().toString());
		Screens.waitFor("new row", () -> names(screen).equals(List.of("Apples")));

		box.setText("Apples");
		// Enter on key-up is a second path into quick add. The same name now fails the duplicate
		// check, and the stored count stays at 1.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Screens.idle();
		assertEquals("There is already an item with the same name", message());
		assertEquals(1, count(db.fetchAllItemsForList(list)));
	}

	@Test
	public void itemFormSavesAllFieldsThenSaveAndAddKeepsScreenOpen() {
		// The category exists before the form opens, so typing "da" yields exactly one suggestion.
		db.getCategoryOrCreate("dairy");
		ItemList screen = open();
		screen.findViewById(R.id.new_BTN).performClick();
		// The list starts the form for a result; the same intent is fed back later as RESULT_OK so
		// the list shows the saved item.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		ItemEdit form = Screens.open(started);
		((EditText) form.findViewById(R.id.item_name)).setText("Milk");
		((EditText) form.findViewById(R.id.item_quantity)).setText("2");
		((EditText) form.findViewById(R.id.item_unit)).setText("l");
		((EditText) form.findViewById(R.id.item_price)).setText("1.5");
		AutoCompleteTextView category = form.findViewById(R.id.item_category);
		category.setText("da");
		Screens.waitFor("category suggestion", () -> category.getAdapter().getCount() == 1);
		((Spinner) form.findViewById(R.id.spinner_priority)).setSelection(2);
		((CheckBox) form.findViewById(R.id.voting_checkbox)).setChecked(false);
		// Calculate multiplies quantity by price: 2 × 1.5 shows "$3.0".
		form.findViewById(R.id.calculate_BTN).performClick();
		assertEquals("$3.0", text(form.getWindow().getDecorView(), R.id.item_total_price));

		category.setText("dairy");
		// Save-and-add stores Milk, confirms with "Item saved!", empties the name and keeps the
		// form open. Confirm then stores Eggs and finishes the form.
		form.findViewById(R.id.save_add_BTN).performClick();
		Screens.idle();
		assertEquals("Item saved!", message());
		assertEquals("", ((EditText) form.findViewById(R.id.item_name)).getText().toString());
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.item_name)).setText("Eggs");
		form.findViewById(R.id.confirm_BTN).performClick();
		assertTrue(form.isFinishing());

		// Ordered by name, Eggs comes first, so Milk is read at position 1.
		Cursor all = db.fetchAllItemsForList(list, DBAdapter.ORDER_NAME, false);
		assertEquals(2, all.getCount());
		all.moveToPosition(1);
		assertEquals("Milk", all.getString(all.getColumnIndexOrThrow("name")));
		assertEquals(2f, all.getFloat(all.getColumnIndexOrThrow("quantity")), 0);
		assertEquals("l", all.getString(all.getColumnIndexOrThrow("unit")));
		assertEquals(1.5f, all.getFloat(all.getColumnIndexOrThrow("price")), 0);
		// The category typed as "dairy" is stored upper case.
		assertEquals("DAIRY", all.getString(all.getColumnIndexOrThrow("category")));
		assertEquals(2, all.getInt(all.getColumnIndexOrThrow("priority")));
		// Votes is 0, matching the unchecked voting box.
		assertEquals(0, all.getInt(all.getColumnIndexOrThrow("votes")));
		all.close();

		// After the result arrives, the Milk row shows quantity 2, the line total "$3.0" (2 × 1.5)
		// and the category.
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
		View milk = row(screen, "Milk");
		assertEquals("2", text(milk, R.id.item_quantity));
		assertEquals("$3.0", text(milk, R.id.item_price));
		assertEquals("DAIRY", text(milk, R.id.category));
	}

	@Test
	public void itemFormRejectsEmptyNameBadNumbersAndDuplicates() {
		item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		// Opened with only the list id, so the form creates a new item; the edit tests also pass
		// the item's _id.
		ItemEdit form = Screens.open(new Intent(Screens.app(), ItemEdit.class).putExtra("clist_id", list));
		// Checks fire in this order: empty name, quantity not a number, bad price, duplicate name.
		// Each failure shows a message and leaves the form open.
		form.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("You have an empty name field", message());
		((EditText) form.findViewById(R.id.item_name)).setText("Milk");
		((EditText) form.findViewById(R.id.item_quantity)).setText("two");
		form.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("Quantity: Enter a number", message());
		((EditText) form.findViewById(R.id.item_quantity)).setText("2");
		((EditText) form.findViewById(R.id.item_price)).setText("1,50");
		form.findViewById(R.id.confirm_BTN).performClick();
		// The comma decimal "1,50" is refused with the integer message. An empty price passes and
		// reaches the duplicate-name check.
		assertEquals("Price: Enter an integer", message());
		((EditText) form.findViewById(R.id.item_price)).setText("");
		form.findViewById(R.id.confirm_BTN).performClick();
		assertEquals("There is already an item with the same name", message());
		assertFalse(form.isFinishing());
		assertEquals(1, count(db.fetchAllItemsForList(list)));
	}

	@Test
	public void itemFormKeepsUnsavedEditsAndSavesOnceConnected() {
		long milk = item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		// The form is started through Screens.unbound and edits the existing Milk item by its _id.
		ActivityController<ItemEdit> c = Screens.unbound(ItemEdit.class,
				new Intent(Screens.app(), ItemEdit.class).putExtra("_id", milk).putExtra("clist_id", list));
		((EditText) c.get().findViewById(R.id.item_quantity)).setText("3");
		c.get().findViewById(R.id.confirm_BTN).performClick();
		// In that state, confirm does not finish the form.
		assertFalse(c.get().isFinishing());
		// After the screen is sent away and turned, the typed quantity 3 is still there. Confirm
		// then finishes the form and stores 3.
		ItemEdit form = Screens.awayAndTurned(c);
		assertEquals("3", ((EditText) form.findViewById(R.id.item_quantity)).getText().toString());
		form.findViewById(R.id.confirm_BTN).performClick();
		assertTrue(form.isFinishing());
		assertEquals(3, intOf(milk, "quantity"));
	}

	@Test
	public void commentsSyncTappedBeforeTheServiceStartsNoThread() throws Exception {
		ItemComments screen = Screens.unbound(ItemComments.class,
				new Intent(Screens.app(), ItemComments.class).putExtra("name", "Milk")).get();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on other threads would not fail a JUnit test, so a default handler
		// collects them instead.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// A snapshot of live threads lets the loop below join only the threads the tap created,
		// each for up to ten seconds.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		screen.findViewById(R.id.sync_BTN).performClick();
		for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(10000);
		Thread.setDefaultUncaughtExceptionHandler(was);
		// An empty list means no thread started by the sync tap threw.
		assertEquals(List.of(), crashes);
	}

	@Test
	public void checkOffAndBackOffersOtherListsHoldingTheName() {
		long milk = item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		long other = db.createList("Dairy run", 0, 0);
		// The other list holds "milk" in lower case and is still offered, so name matching ignores
		// case.
		long otherMilk = item("milk", other, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		// Checking Milk stores DONE and opens a screen listing the other lists that hold the name.
		row(screen, "Milk").findViewById(R.id.item_checkbox).performClick();
		assertEquals(DBAdapter.DONE, intOf(milk, "state"));

		ListCheckMultiSelect others = Screens.next(screen);
		assertEquals("Other lists containing: Milk", text(others.getWindow().getDecorView(), R.id.title));
		View otherRow = null;
		for (View r : MainListTest.rows((ListView) others.findViewById(R.id.list))) {
			if (text(r, R.id.list_name).equals("Dairy run")) otherRow = r;
		}
		// The other list's box starts unchecked; tapping it marks that list's milk DONE too.
		assertFalse(((CheckBox) otherRow.findViewById(R.id.list_checkbox)).isChecked());
		otherRow.findViewById(R.id.list_checkbox).performClick();
		assertEquals(DBAdapter.DONE, intOf(otherMilk, "state"));

		// Tapping Milk's box again returns it to PENDING.
		row(screen, "Milk").findViewById(R.id.item_checkbox).performClick();
		assertEquals(DBAdapter.PENDING, intOf(milk, "state"));
	}

	@Test
	public void editAndDeleteFromLongPressMenu() {
		long milk = item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		item("Bread", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		longPress(screen, "Milk", R.id.edit);
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The edit form opens filled with the item, and confirm stores the new quantity.
		ItemEdit form = Screens.open(started);
		assertEquals("Milk", ((EditText) form.findViewById(R.id.item_name)).getText().toString());
		((EditText) form.findViewById(R.id.item_quantity)).setText("3");
		form.findViewById(R.id.confirm_BTN).performClick();
		assertTrue(form.isFinishing());
		assertEquals(3, intOf(milk, "quantity"));
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("3", text(row(screen, "Milk"), R.id.item_quantity));

		// Delete first asks with the item's name in quotes; only the positive button removes it,
		// leaving Bread.
		longPress(screen, "Milk", R.id.delete);
		assertEquals("Do you wish to delete the item \"Milk\"?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Bread"), names(screen));
		assertEquals(1, count(db.fetchAllItemsForList(list)));
	}

	@Test
	public void expandedRowEditsAndDeletesItem() {
		long milk = item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		item("Bread", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		// Tapping the info area expands the item into a detail row, found below as the row that
		// has an edit button.
		row(screen, "Milk").findViewById(R.id.item_info).performClick();
		View detail = null;
		for (View r : MainListTest.rows((ListView) screen.findViewById(R.id.item_list))) {
			if (r.findViewById(R.id.edit_item_BTN) != null) detail = r;
		}
		assertEquals("Me", text(detail, R.id.creator));
		detail.findViewById(R.id.edit_item_BTN).performClick();
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The detail's edit button passes the item id as the "_id" extra.
		assertEquals(milk, started.getLongExtra("_id", -1));
		ItemEdit form = Screens.open(started);
		// Deleting from the form asks for confirmation, and the positive press finishes the form.
		form.findViewById(R.id.delete_BTN).performClick();
		Screens.idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(List.of("Bread"), names(screen));

		// Bread is expanded and deleted from its detail row after confirmation, which leaves the
		// list empty.
		row(screen, "Bread").findViewById(R.id.item_info).performClick();
		row(screen, "Bread").findViewById(R.id.delete_item_BTN).performClick();
		Screens.idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(db.fetchAllItemsForList(list)));
	}

	@Test
	public void priorityAndCategoryFromLongPressMenu() {
		long milk = item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		// Priority starts at 2. Pressing positive without choosing keeps 2, so the dialog opens on
		// the current priority.
		db.updateItemField(milk, "priority", 2, -1);
		ItemList screen = open();
		longPress(screen, "Milk", R.id.priority);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, intOf(milk, "priority"));
		longPress(screen, "Milk", R.id.priority);
		// Entry 3 stores priority 3, and the row's priority marker becomes visible.
		choose(3);
		assertEquals(3, intOf(milk, "priority"));
		assertEquals(View.VISIBLE, row(screen, "Milk").findViewById(R.id.priority_marker).getVisibility());

		longPress(screen, "Milk", R.id.category);
		// The category popup is a plain Dialog rather than an AlertDialog, so it is read with
		// getLatestDialog.
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.item_category)).setText("cold");
		popup.findViewById(R.id.confirm_BTN).performClick();
		Screens.idle();
		// The typed "cold" is stored and shown as "COLD".
		assertEquals("COLD", stringOf(milk, "category"));
		assertEquals("COLD", text(row(screen, "Milk"), R.id.category));
	}

	@Test
	public void copyAndMoveToAnotherList() {
		item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		item("Bread", list, 1, -1, DBAdapter.PENDING, "");
		long other = db.createList("Other", 0, 0);
		ItemList screen = open();
		longPress(screen, "Milk", R.id.copy);
		// Entry 0 is the list "Other", the only list besides Shop.
		choose(0);
		assertEquals("Copy successful!", message());
		assertEquals(1, count(db.fetchItemsInListByName("Milk", other)));
		// A second copy into the same list fails the duplicate-name check.
		longPress(screen, "Milk", R.id.copy);
		choose(0);
		assertEquals("There is already an item with the same name", message());

		longPress(screen, "Bread", R.id.move);
		// Pressing positive without choosing a target moves nothing.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(db.fetchItemsInListByName("Bread", other)));
		longPress(screen, "Bread", R.id.move);
		choose(0);
		assertEquals("Move successful!", message());
		assertEquals(1, count(db.fetchItemsInListByName("Bread", other)));
		// Unlike copy, move takes the item off this list.
		assertEquals(List.of("Milk"), names(screen));
	}

	@Test
	public void typedTextFiltersItems() {
		// Pears is DONE and lacks "app"; Apple pie matches "app", so filtering ignores case.
		item("Green apples", list, 1, -1, DBAdapter.PENDING, "");
		item("Pears", list, 1, -1, DBAdapter.DONE, "");
		item("Apple pie", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		((EditText) screen.findViewById(R.id.new_item_text)).setText("app");
		Screens.waitFor("filtered rows", () -> rows(screen).size() == 2);
		View green = rows(screen).get(0);
		assertEquals("Green ", text(green, R.id.item_name1));
		assertEquals("app", text(green, R.id.item_name2));
		assertEquals("les", text(green, R.id.item_name3));
		assertEquals(List.of("Green apples", "Apple pie"), names(screen));
	}

	@Test
	public void sortDialogOrdersAndGroupsByCategory() {
		item("pears", list, 1, -1, DBAdapter.PENDING, "fruit");
		item("Apples", list, 1, -1, DBAdapter.PENDING, "fruit");
		item("Bread", list, 1, -1, DBAdapter.PENDING, "bakery");
		ItemList screen = open();
		// The sort dialog opens with category grouping checked and entry 0 selected.
		menu(screen, R.id.sort);
		CheckBox byCategory = dialog().findViewById(R.id.cat_checkbox);
		assertTrue(byCategory.isChecked());
		assertEquals(0, dialog().getListView().getCheckedItemPosition());
		// Entry 1 stores ORDER_NAME. With grouping, Bread (bakery) precedes the fruit items, and
		// only the first fruit row shows its category header.
		choose(1);
		assertEquals(List.of("Bread", "Apples", "pears"), names(screen));
		assertEquals(View.VISIBLE, row(screen, "Apples").findViewById(R.id.category).getVisibility());
		assertEquals(View.GONE, row(screen, "pears").findViewById(R.id.category).getVisibility());

		menu(screen, R.id.sort);
		((CheckBox) dialog().findViewById(R.id.cat_checkbox)).setChecked(false);
		// Without grouping, rows sort by name alone, and a row shows its category in brackets, as
		// "[FRUIT]".
		choose(1);
		assertEquals(List.of("Apples", "Bread", "pears"), names(screen));
		assertEquals("[FRUIT]", text(row(screen, "Apples"), R.id.item_category));
		// The chosen order is stored on the list row as order_by.
		Cursor c = db.fetchList(list, false);
		assertEquals(DBAdapter.ORDER_NAME, c.getInt(c.getColumnIndexOrThrow("order_by")));
		c.close();

		// A reopened screen starts the dialog on the stored entry 1. Rechecking grouping and
		// pressing positive restores category order.
		ItemList again = open();
		menu(again, R.id.sort);
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		((CheckBox) dialog().findViewById(R.id.cat_checkbox)).setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Bread", "Apples", "pears"), names(again));
	}

	@Test
	public void startRunsTheFrameworkStart() {
		List<String> seen = Screens.lifecycle();
		open();
		// The recorded lifecycle names must include the started callback for ItemList.
		assertTrue(seen.toString(), seen.contains("onActivityStarted ItemList"));
	}

	@Test
	public void hideAndShowDoneItems() {
		item("Milk", list, 1, -1, DBAdapter.DONE, "");
		item("Bread", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		// show_done toggles. The first tap hides DONE items and stores hide_done 1 on the list;
		// the second tap shows both items again.
		menu(screen, R.id.show_done);
		assertEquals(List.of("Bread"), names(screen));
		// Shop is the only list, so the first row is the one to check.
		Cursor c = db.fetchAllLists(true);
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("hide_done")));
		c.close();
		menu(screen, R.id.show_done);
		assertEquals(2, names(screen).size());
	}

	@Test
	public void checkAllAndUncheckAll() {
		long milk = item("Milk", list, 1, -1, DBAdapter.PENDING, "");
		long bread = item("Bread", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		menu(screen, R.id.check_all);
		// Entry 0 checks every item; entry 1 below unchecks every item.
		choose(0);
		assertEquals(DBAdapter.DONE, intOf(milk, "state") & intOf(bread, "state"));
		assertTrue(((CheckBox) row(screen, "Milk").findViewById(R.id.item_checkbox)).isChecked());
		menu(screen, R.id.check_all);
		choose(1);
		assertEquals(DBAdapter.PENDING, intOf(milk, "state") | intOf(bread, "state"));
	}

	@Test
	public void deleteDoneRemovesCheckedItems() {
		item("Milk", list, 1, -1, DBAdapter.DONE, "");
		item("Eggs", list, 1, -1, DBAdapter.DONE, "");
		item("Bread", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		menu(screen, R.id.delete_done);
		// After confirmation, only the DONE items are removed, and Bread stays.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Bread"), names(screen));
		assertEquals(1, count(db.fetchAllItemsForList(list)));
	}

	@Test
	public void totalCostShowsSumOfPriceTimesQuantity() {
		// The total counts priced items whether done or not: 2 × 1.25 + 1 × 3 = 5.5. Salt, priced
		// -1, adds nothing.
		item("Milk", list, 2, 1.25f, DBAdapter.PENDING, "");
		item("Bread", list, 1, 3, DBAdapter.DONE, "");
		item("Salt", list, 1, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		menu(screen, R.id.total_cost);
		// The status flipper switches to child 1 to show the total, and a toast mentions it.
		assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.status_flipper)).getDisplayedChild());
		assertEquals("5.5", text(screen.getWindow().getDecorView(), R.id.total_cost));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("total cost"));
	}

	@Test
	public void sendMailCarriesTheListText() {
		item("Milk", list, 2, -1, DBAdapter.DONE, "");
		// Bread has quantity 0, so its line carries no amount: "[  ]\t\tBread". The done Milk line
		// gets "[X]" and "2 ".
		item("Bread", list, 0, -1, DBAdapter.PENDING, "");
		ItemList screen = open();
		menu(screen, R.id.send);
		// The mail is a send intent wrapped in a chooser. Its subject quotes the list name, and
		// its body starts with the name.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("\"Shop\""));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Shop\n"));
		assertTrue(body, body.contains("[X]\t2 \tMilk\n"));
		assertTrue(body, body.contains("[  ]\t\tBread\n"));
	}

	@Test
	public void deleteListFromMenuLeavesTheMainList() {
		ItemList screen = open();
		menu(screen, R.id.delete);
		// Confirming deletes the list and finishes the screen, so no lists remain.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertEquals(0, count(db.fetchAllLists(true)));
	}
}
