package com.belrarel.cloudlistpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrarel.cloudlistpro.widget.FourByOneWidgetConfigure;
import com.belrarel.cloudlistpro.widget.FourByOneWidgetProvider;
import com.belrarel.cloudlistpro.widget.FourByOneWidgetService;
import com.belrarel.cloudlistpro.widget.FourByTwoWidgetConfigure;
import com.belrarel.cloudlistpro.widget.FourByTwoWidgetProvider;
import com.belrarel.cloudlistpro.widget.FourByTwoWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.TreeSet;

/** Both home-screen widgets placed through Robolectric's AppWidgetManager, two of a kind at once. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/** One widget kind: provider, layout, configure screen, service, rows shown in portrait. */
	private static final class Kind {
		final Class<? extends AppWidgetProvider> provider;
		final int layout;
		final Class<? extends Activity> configure;
		final Class<? extends Service> service;
		final int rows;

		Kind(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> configure,
				Class<? extends Service> service, int rows) {
			this.provider = provider;
			this.layout = layout;
			this.configure = configure;
			this.service = service;
			this.rows = rows;
		}
	}

	private static final Kind ONE = new Kind(FourByOneWidgetProvider.class, R.layout.fourbyone_cloudlist_widget,
			FourByOneWidgetConfigure.class, FourByOneWidgetService.class, 2);
	private static final Kind TWO = new Kind(FourByTwoWidgetProvider.class, R.layout.fourbytwo_cloudlist_widget,
			FourByTwoWidgetConfigure.class, FourByTwoWidgetService.class, 6);
	private static final String[] BULLETS = { "none", "low", "medium", "high" };

	private ShadowAppWidgetManager widgets;
	private DBAdapter db;
	private long chores;
	private long groceries;

	@Before
	public void setUp() {
		widgets = shadowOf(AppWidgetManager.getInstance(Screens.app()));
		db = new DBAdapter(Screens.app()).open();
		chores = list("Chores", 2);
		groceries = list("Groceries", 8);
		// A done item is never shown or counted.
		db.updateItemField(db.createItem("item0", 1, "", 0, groceries, 1, 0, 0, ""), DBAdapter.KEY_STATE,
				DBAdapter.DONE, 1);
	}

	/** A list sorted by name holding n open items item1..itemN, priority i % 4. */
	private long list(String name, int n) {
		long id = db.createList(name, 1, 1);
		db.updateListField(id, DBAdapter.KEY_ORDER_BY, DBAdapter.ORDER_NAME);
		for (int i = 1; i <= n; i++) db.createItem((name.equals("Chores") ? "job" : "item") + i, 1, "", 0, id, 1, i % 4, 0, "");
		return id;
	}

	private static String item(int i) {
		return "item" + i + "(" + BULLETS[i % 4] + ")";
	}

	/** Expected text of a widget: title, then rows from..to. */
	private static String expect(String title, int from, int to) {
		StringBuilder s = new StringBuilder(title);
		for (int i = from; i <= to; i++) s.append(' ').append(item(i));
		return s.toString();
	}

	/** What the placed widget shows: title, then each visible row's text and bullet. */
	private String shown(int widgetId) {
		View v = widgets.getViewFor(widgetId);
		StringBuilder s = new StringBuilder(((TextView) v.findViewById(R.id.widget_title)).getText());
		for (String n : new String[] { "1", "2", "3", "4", "5", "6" }) {
			View row = v.findViewById(id("widget_item_" + n + "_container"));
			if (row == null || row.getVisibility() != View.VISIBLE) continue;
			ImageView bullet = (ImageView) v.findViewById(id("widget_item_" + n + "_bullet"));
			String res = Screens.app().getResources()
					.getResourceEntryName(shadowOf(bullet.getDrawable()).getCreatedFromResId());
			s.append(' ').append(((TextView) v.findViewById(id("widget_item_" + n))).getText())
					.append('(').append(res.substring("priority_".length())).append(')');
		}
		return s.toString();
	}

	private static Application app() {
		return (Application) Screens.app();
	}

	private static int id(String name) {
		return Screens.app().getResources().getIdentifier(name, "id", Screens.app().getPackageName());
	}

	/** Places a widget, as a launcher does, and picks the list on its configure screen. */
	private int place(Kind k, long listId) {
		int widgetId = widgets.createWidget(k.provider, k.layout);
		Screens.idle();
		Activity configure = Screens.open(new Intent(Screens.app(), k.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		Spinner spinner = (Spinner) configure.findViewById(R.id.appwidget_spinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((Cursor) spinner.getItemAtPosition(i)).getLong(0) == listId) spinner.setSelection(i);
		}
		configure.findViewById(R.id.configure_done_BTN).performClick();
		Screens.idle();
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return widgetId;
	}

	/** Taps a view of the placed widget, as the launcher does. */
	private void tap(int widgetId, int viewId) {
		assertTrue(widgets.getViewFor(widgetId).findViewById(viewId).performClick());
		Screens.idle();
	}

	/** The broadcast the system sends the provider when the launcher removes a widget. */
	private void remove(Kind k, int widgetId) {
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app(), k.provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		Screens.idle();
	}

	private TreeSet<String> prefKeys() {
		return new TreeSet<>(Screens.app().getSharedPreferences("com.belrarel.cloudlistpro.WidgetProvider", 0)
				.getAll().keySet());
	}

	@Test
	public void configureShowsListNameAndOpenItemsWithBullets() {
		for (Kind k : new Kind[] { ONE, TWO }) {
			int w = place(k, groceries);
			assertEquals(expect("Groceries", 1, k.rows), shown(w));
		}
	}

	@Test
	public void doneBeforeTheServiceConnectsWaitsForIt() {
		for (Kind k : new Kind[] { ONE, TWO }) {
			int w = widgets.createWidget(k.provider, k.layout);
			// Not idled: the service connection is still pending when done is pressed.
			Activity configure = Robolectric.buildActivity(k.configure, new Intent(Screens.app(), k.configure)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w)).create().get();
			configure.findViewById(R.id.configure_done_BTN).performClick();
			assertFalse(configure.isFinishing());
			Screens.idle();
			configure.findViewById(R.id.configure_done_BTN).performClick();
			assertTrue(configure.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		}
	}

	@Test
	public void buttonsPageOnlyTheirOwnWidget() {
		// Each tap goes to the widget that was not drawn last, so a button whose PendingIntent the
		// other widget's redraw replaced shows up. Rows: widget, button, its position after (in steps).
		int[][] taps = { { 0, R.id.next_list_BTN, 1 }, { 1, R.id.next_list_BTN, 1 }, { 0, R.id.next_list_BTN, 2 },
				{ 1, R.id.refresh_BTN, 0 }, { 0, R.id.previous_list_BTN, 1 }, { 1, R.id.next_list_BTN, 1 },
				{ 0, R.id.refresh_BTN, 0 }, { 1, R.id.previous_list_BTN, 0 } };
		for (Kind k : new Kind[] { ONE, TWO }) {
			int step = k == ONE ? 1 : 3;
			int[] w = { place(k, groceries), place(k, groceries) }, pos = { 0, 0 };
			for (int[] t : taps) {
				tap(w[t[0]], t[1]);
				pos[t[0]] = t[2] * step;
				for (int i = 0; i < 2; i++) {
					assertEquals(expect("Groceries", pos[i] + 1, Math.min(8, pos[i] + k.rows)), shown(w[i]));
				}
			}
		}
	}

	@Test
	public void tapsOpenTheAppAndTheWidgetsOwnConfigureScreen() {
		for (Kind k : new Kind[] { ONE, TWO }) {
			// Groceries is not the spinner's first entry, so its selection shows the preselection.
			int a = place(k, groceries), b = place(k, chores);
			tap(b, R.id.widget_item_container);
			assertEquals(Login.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
			// The service drew both titles; the provider redraws them here, a before b.
			tap(a, R.id.refresh_BTN);
			tap(b, R.id.refresh_BTN);
			for (int w : new int[] { a, b }) {
				tap(w, R.id.widget_title);
				Activity configure = Screens.open(shadowOf(app()).getNextStartedActivity());
				assertEquals(k.configure, configure.getClass());
				Spinner spinner = (Spinner) configure.findViewById(R.id.appwidget_spinner);
				assertEquals(w == a ? groceries : chores, ((Cursor) spinner.getSelectedItem()).getLong(0));
			}
		}
	}

	@Test
	public void periodicUpdateRedrawsEveryPlacedWidgetFromTheDatabase() {
		Cursor first = db.fetchItemsInListByName("item1", groceries);
		first.moveToFirst();
		long item1 = first.getLong(0);
		first.close();
		for (Kind k : new Kind[] { ONE, TWO }) {
			int a = place(k, groceries), b = place(k, groceries);
			tap(a, R.id.next_list_BTN);
			db.updateListTitle(groceries, "Food " + k.rows);
			db.updateItemField(item1, DBAdapter.KEY_STATE, DBAdapter.DONE, 1);
			shadowOf(app()).clearStartedServices();
			// Delivered to the placed provider as the host does (a sent broadcast would reach both
			// kinds here: Robolectric matches filters even for an intent naming its receiver).
			widgets.getAppWidgetProviderFor(a).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { a, b }));
			Screens.idle();
			Intent started = shadowOf(app()).getNextStartedService();
			assertEquals(k.service.getName(), started.getComponent().getClassName());
			Robolectric.buildService(k.service, started).create().startCommand(0, 1);
			Screens.idle();
			int step = k == ONE ? 1 : 3;
			assertEquals(expect("Food " + k.rows, 2 + step, Math.min(8, 1 + step + k.rows)), shown(a));
			assertEquals(expect("Food " + k.rows, 2, Math.min(8, 1 + k.rows)), shown(b));
			// a was drawn before b, so this also shows a's button survived b's redraw
			tap(a, R.id.previous_list_BTN);
			assertEquals(expect("Food " + k.rows, 2, Math.min(8, 1 + k.rows)), shown(a));
			db.updateItemField(item1, DBAdapter.KEY_STATE, DBAdapter.PENDING, 1);
		}
	}

	@Test
	public void removingAWidgetLeavesNoKeysBehind() {
		for (Kind k : new Kind[] { ONE, TWO }) {
			int a = place(k, groceries), b = place(k, chores);
			remove(k, a);
			assertEquals(new TreeSet<>(Arrays.asList(b + "_items", b + "_pos", "widgetId_" + b)), prefKeys());
			remove(k, b);
			assertEquals(new TreeSet<String>(), prefKeys());
		}
	}
}
