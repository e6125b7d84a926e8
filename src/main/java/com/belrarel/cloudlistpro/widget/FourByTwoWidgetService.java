/*
 * Fills a 4x2 home-screen widget with one list's name and its items, reading both through
 * DBAdapter, and pushes the result to AppWidgetManager. When started, onStart refreshes every
 * widget of FourByTwoWidgetProvider, using the list id and scroll position saved for it in
 * FourByTwoWidgetConfigure preferences, then stops itself. A bound client gets a ConnectionBinder
 * and can call updateAppWidget for a single widget instead. Each update also wires the widget's
 * click targets: Login, the configure screen, and next, previous and refresh broadcasts back to
 * the provider, all keyed by widget id. It ends by saving the list's not-done items for that
 * widget.
 */
package com.belrarel.cloudlistpro.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrarel.cloudlistpro.DBAdapter;
import com.belrarel.cloudlistpro.Login;
import com.belrarel.cloudlistpro.R;

public class FourByTwoWidgetService extends Service {

    private final String isNotEndOfCursor = "isNotEndOfCursor";

    private static final String TAG = "WidgetProvider";

    /**
     * Database Helper
     */
    private static DBAdapter mDBHelper;

    private ConnectionBinder mConnectionBinder = new ConnectionBinder();

    /**
     * Lets a bound in-process caller run updateAppWidget on this service without sending a start
     * intent.
     */
    public class ConnectionBinder extends Binder {
        public void updateAppWidgetBinder(final Context context,
                                          final AppWidgetManager appWidgetManager, final int appWidgetId,
                                          final int listId, final int itemPos) {
            updateAppWidget(context, appWidgetManager, appWidgetId, listId, itemPos);
        }
    }

    /**
     * Constructor
     */
    public FourByTwoWidgetService() {

    }

    /**
     * Refreshes all widgets of FourByTwoWidgetProvider in one pass, each from its own saved list
     * id and item position.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        // Get all ids
        Context context = this.getBaseContext();
        ComponentName thisWidget = new ComponentName(this,
                FourByTwoWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int N = allWidgetIds.length;

        Log.d(TAG, "# of appwidgetids: " + N);

        // Perform this loop procedure for each Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = allWidgetIds[i];

            int listId = FourByTwoWidgetConfigure
                    .loadPref(context, appWidgetId);

            int itemPos = FourByTwoWidgetConfigure.loadPrefPos(context,
                    appWidgetId);

            // Widgets whose saved list id is 0 are skipped and keep whatever they last showed.
            if (listId != 0) {
                Log.d(TAG, "updateAppWidget called from onUpdate");
                updateAppWidget(context, appWidgetManager, appWidgetId, listId,
                        itemPos);
            }
        }
        // stopSelf with the start id stops the service only if no newer start request has arrived
        // since this one.
        stopSelf(startId);
    }

    /**
     * Rebuilds the whole RemoteViews for one widget: title, up to six item rows starting at
     * itemPos, and every click intent. It then replaces the widget's content. It opens and closes
     * its own database connection on each call.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                int listId, int itemPos) {

        Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " listId=" + listId + " itemPos=" + itemPos);

        // Database helper to query db
        mDBHelper = new DBAdapter(context);
        // mDBHelper is static and replaced on every call; it stays open until the close near the
        // end of this method.
        mDBHelper.open();

        // Stays true if the list lookup fails, so in that case the Next extra is true.
        boolean isNotEndOfCursor = true;

        // Get configuration
        Configuration config = context.getResources().getConfiguration();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fourbytwo_cloudlist_widget);

        // Get the list details
        Cursor mCursor = mDBHelper.fetchList(listId, false);

        // Populate the values in the widget
        if (mCursor.moveToFirst()) {
            // List Name
            String listname = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            views.setTextViewText(R.id.widget_title, listname);

            // List Items that are not done
            // Get all items for the given list
            Cursor mItemsCursor = mDBHelper.fetchAllItemsForList(listId, mCursor.getInt(mCursor.getColumnIndexOrThrow("order_by")), true);

            // Move to the first item, then skip ahead to the saved position
            isNotEndOfCursor = mItemsCursor.moveToFirst();

            // Skips itemPos items so the widget shows a window into the list; e.g. itemPos 4 with
            // 3 items moves to items 2 and 3, fails on the third step, and stops with the flag
            // false, so every row is hidden. An itemPos of 0 or below skips nothing.
            int currentElementPos = 0;
            while (currentElementPos < itemPos && isNotEndOfCursor) {
                isNotEndOfCursor = mItemsCursor.moveToNext();

                if (mItemsCursor.isAfterLast()) {
                    isNotEndOfCursor = false;
                }
                currentElementPos++;
            }

            // Portrait gets six rows; landscape and any other orientation get three.
            int iMaxItems = 3;
            // If the orientation is portrait then show 6 items
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                iMaxItems = 6;
                // Rows 4 to 6 are made visible here and hidden again by the loop below if the
                // items run out first.
                views.setViewVisibility(R.id.widget_item_4_container, View.VISIBLE);
                views.setViewVisibility(R.id.widget_item_5_container, View.VISIBLE);
                views.setViewVisibility(R.id.widget_item_6_container, View.VISIBLE);
            } else {
                iMaxItems = 3;
                views.setViewVisibility(R.id.widget_item_4_container, View.GONE);
                views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
                views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
            }
            // For either ORIENTATION_PORTRAIT OR ORIENTATION_LANDSCAPE
            // or if they somehow set the orientation to
            // something else we just show the min of 3
            for (int i = 0; i < iMaxItems; i++) {

                Log.d(TAG, "not end of cursor: " + isNotEndOfCursor);

                // Fills row i from the current item, then advances; once the cursor is exhausted,
                // each remaining row is hidden instead.
                if (isNotEndOfCursor) {
                    String listitem = mItemsCursor.getString(mItemsCursor.getColumnIndexOrThrow("name"));
                    int bulletImage;
                    // Priority 1, 2 and 3 map to low, medium and high bullets; any other value
                    // gets the no-priority bullet.
                    switch (mItemsCursor.getInt(mItemsCursor.getColumnIndexOrThrow("priority"))) {
                        case 1:
                            bulletImage = R.drawable.priority_low;
                            break;
                        case 2:
                            bulletImage = R.drawable.priority_medium;
                            break;
                        case 3:
                            bulletImage = R.drawable.priority_high;
                            break;
                        default:
                            bulletImage = R.drawable.priority_none;
                    }

                    // Row 4 sets no visibility of its own and relies on the portrait block above,
                    // since i only reaches 3 in portrait.
                    switch (i) {
                        case 0:
                            views.setTextViewText(R.id.widget_item_1, listitem);
                            views.setImageViewResource(R.id.widget_item_1_bullet, bulletImage);
                            views.setViewVisibility(R.id.widget_item_1_container, View.VISIBLE);
                            break;
                        case 1:
                            views.setTextViewText(R.id.widget_item_2, listitem);
                            views.setImageViewResource(R.id.widget_item_2_bullet, bulletImage);
                            views.setViewVisibility(R.id.widget_item_2_container, View.VISIBLE);
                            break;
                        case 2:
                            views.setTextViewText(R.id.widget_item_3, listitem);
                            views.setImageViewResource(R.id.widget_item_3_bullet, bulletImage);
                            views.setViewVisibility(R.id.widget_item_3_container, View.VISIBLE);
                            break;
                        case 3:
                            views.setTextViewText(R.id.widget_item_4, listitem);
                            views.setImageViewResource(R.id.widget_item_4_bullet, bulletImage);
                            break;
                        case 4:
                            views.setTextViewText(R.id.widget_item_5, listitem);
                            views.setImageViewResource(R.id.widget_item_5_bullet, bulletImage);

                            // do if only in portrait mode
                            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                views.setViewVisibility(R.id.widget_item_5_container, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
                            }
                            break;
                        case 5:
                            views.setTextViewText(R.id.widget_item_6, listitem);
                            views.setImageViewResource(R.id.widget_item_6_bullet, bulletImage);

                            // do if only in portrait mode
                            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                views.setViewVisibility(R.id.widget_item_6_container, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
                            }
                            break;
                        default:
                            views.setTextViewText(R.id.widget_item_1, listitem);
                            views.setImageViewResource(R.id.widget_item_1_bullet, bulletImage);
                            views.setViewVisibility(R.id.widget_item_1_container, View.VISIBLE);
                            break;
                    }

                    // Move to next item
                    isNotEndOfCursor = mItemsCursor.moveToNext();
                } else {
                    // E.g. portrait, itemPos 0, two items: rows 1 and 2 are filled and rows 3 to 6
                    // are hidden here.
                    switch (i) {
                        case 0:
                            views.setViewVisibility(R.id.widget_item_1_container, View.GONE);
                            break;
                        case 1:
                            views.setViewVisibility(R.id.widget_item_2_container, View.GONE);
                            break;
                        case 2:
                            views.setViewVisibility(R.id.widget_item_3_container, View.GONE);
                            break;
                        case 3:
                            views.setViewVisibility(R.id.widget_item_4_container, View.GONE);
                            break;
                        case 4:
                            views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
                            break;
                        case 5:
                            views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
                            break;
                    }
                }
            }
            // The item cursor is closed inside this branch because it only exists when the list
            // was found.
            mItemsCursor.close();
        } else {
            // The list was not found any more
            views.setTextViewText(R.id.widget_title, "No List Found");

            // With no list, all six rows are hidden, leaving only the title text.
            views.setViewVisibility(R.id.widget_item_1_container, View.GONE);
            views.setViewVisibility(R.id.widget_item_2_container, View.GONE);
            views.setViewVisibility(R.id.widget_item_3_container, View.GONE);
            views.setViewVisibility(R.id.widget_item_4_container, View.GONE);
            views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
            views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
        }

        // Launch CloudList on title image click
        Intent cloudListIntent = new Intent(context, Login.class);
        // Both Login intents have no extras and use request code 0, so they resolve to the same
        // PendingIntent.
        PendingIntent cloudListPendingIntent = PendingIntent.getActivity(context, 0, cloudListIntent, 0);
        views.setOnClickPendingIntent(R.id.title_img, cloudListPendingIntent);

        // Launch CloudList on item background click
        Intent cloudListIntent1 = new Intent(context, Login.class);
        PendingIntent cloudListPendingIntent1 = PendingIntent.getActivity(context, 0, cloudListIntent1, 0);
        views.setOnClickPendingIntent(R.id.widget_item_container, cloudListPendingIntent1);

        // Launch FourByTwoWidgetConfigure on title click
        Intent titleIntent = new Intent(context,
                FourByTwoWidgetConfigure.class);
        titleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // PendingIntents are matched without their extras, so the widget id as request code keeps
        // each widget's intent separate; FLAG_CANCEL_CURRENT replaces an older one so the extra is
        // current.
        PendingIntent pendingTitleIntent = PendingIntent.getActivity(context, appWidgetId,
                titleIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_title, pendingTitleIntent);

        // Pass extra data to FourByTwoWidgetProvider along with Next button action
        Intent nextButton = new Intent(context, FourByTwoWidgetProvider.class);
        nextButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // True when items remain after the last row shown; e.g. five items in landscape from
        // position 0 shows three and sends true. An empty item list sends false.
        nextButton.putExtra(this.isNotEndOfCursor, isNotEndOfCursor);
        nextButton.setAction(FourByTwoWidgetProvider.ACTION_WIDGET_RECEIVER_NEXT);
        // Sends a broadcast back to the provider with the next action and this widget's id, using
        // the same per-widget request code.
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextButton, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.next_list_BTN, nextPendingIntent);

        // Pass extra data to FourByTwoWidgetProvider along with Previous button action
        Intent previousButton = new Intent(context, FourByTwoWidgetProvider.class);
        previousButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        previousButton.setAction(FourByTwoWidgetProvider.ACTION_WIDGET_RECEIVER_PREVIOUS);
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, previousButton, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.previous_list_BTN, previousPendingIntent);

        // Pass extra data to FourByTwoWidgetProvider along with Refresh button action
        Intent refreshButton = new Intent(context, FourByTwoWidgetProvider.class);
        refreshButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshButton.setAction(FourByTwoWidgetProvider.ACTION_WIDGET_RECEIVER_REFRESH);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshButton, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh_BTN, refreshPendingIntent);

        // Save the items not done in the order
        FourByTwoWidgetConfigure.savePrefItems(context, appWidgetId,
                mDBHelper.fetchAllItemsNotDoneByListId(listId));

        // Clean up
        mCursor.close();
        // Closed only after the not-done items have been fetched and saved above, since that query
        // uses this connection.
        mDBHelper.close();

        // Push update for this widget to the home screen
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Every bind returns the same binder instance held by this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding service");
        return mConnectionBinder;
    }
}
