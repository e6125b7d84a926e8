/*
 * Background service that redraws every placed instance of the provider's widget. On each start it
 * reads each widget id's saved list id and position from FourByOneWidgetConfigure, skips ids whose
 * list id is 0, and renders the rest. Its updateAppWidget matches the provider's own method: the
 * title, up to two items from the saved position, priority bullets, and buttons that broadcast
 * back to FourByOneWidgetProvider. The service stops itself after each start. A ConnectionBinder
 * returned from onBind lets bound clients run the same redraw.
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

public class FourByOneWidgetService extends Service {
	private static final String TAG = "WidgetProvider";
	/**
	 * Reassigned to a new helper on each redraw, then opened and closed within that call.
	 */
	private static DBAdapter mDBHelper;
	private final String isNotEndOfCursor = "isNotEndOfCursor";
	
	/**
	 * Binder handed to bound clients. Its one method forwards directly to the enclosing service's
	 * updateAppWidget.
	 */
	public class ConnectionBinder extends Binder {
		public void updateAppWidgetBinder(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int listId, int itemPos) {
			updateAppWidget(context, appWidgetManager, appWidgetId, listId, itemPos);
		}
	}
	
	/**
	 * Runs for each start request, such as those from the provider. The widget ids come from
	 * AppWidgetManager for the provider component, not from the intent, so each start redraws all
	 * instances.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Context context = getBaseContext();
		ComponentName thisWidget = new ComponentName(this, FourByOneWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		final int N = appWidgetIds.length;
		Log.d(TAG, "# of appwidgetids: " + N);
		
		// Loop over and update each instance of the widget that has a list
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			// List id and position come from the saved preferences, which the provider's button
			// handlers also write.
			int listId = FourByOneWidgetConfigure.loadPref(context, appWidgetId);
	    	int itemPos = FourByOneWidgetConfigure.loadPrefPos(context, appWidgetId);
	    	
			// A saved list id of 0 is skipped, so that widget keeps whatever view it already
			// shows.
			if (listId != 0) {
				Log.d(TAG, "updateAppWidget called from onUpdate");
				updateAppWidget(context, manager, appWidgetId, listId, itemPos);
			}	    	
		}
		// stopSelf(startId) stops the service only if no newer start request has arrived since
		// this one, so a start that comes in during this loop is not cut short.
		stopSelf(startId);
	}
	
	/**
	 * Renders the same view as the provider's private updateAppWidget and is public so that
	 * ConnectionBinder can reach it. Any change to layout ids, extras or the saved unread count
	 * must be made in both copies to keep the widget consistent.
	 */
	@SuppressWarnings("deprecation")
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int listId, int itemPos) {
		CharSequence widgetText;
		
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " listId=" + listId + " itemPos=" + itemPos);
		
		mDBHelper = new DBAdapter(context);
		mDBHelper.open();
		Cursor mCursor;
		Cursor itemsCursor;
		Configuration config = context.getResources().getConfiguration();
		// Getting a reference to the different interface components
        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.fourbyone_cloudlist_widget);
    	
		boolean notEndOfCursor = true;	

		// An empty cursor means there is no row for listId, which leads to the No List Found
		// branch.
		mCursor = mDBHelper.fetchList(listId, false);

		if (mCursor.moveToFirst()) {
            widgetText = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            mRemoteView.setTextViewText(R.id.widget_title,widgetText);
            itemsCursor = mDBHelper.fetchAllItemsForList(listId, mCursor.getInt(mCursor.getColumnIndexOrThrow("order_by")),true);
            // Moves past itemPos rows. notEndOfCursor becomes false once the cursor passes the
            // end. For example, itemPos 1 on a one-row cursor leaves nothing to show, so both
            // slots are hidden.
            notEndOfCursor = itemsCursor.moveToFirst();
            int x=0;
            while (x<itemPos && (notEndOfCursor) ){
            	notEndOfCursor=itemsCursor.moveToNext();
                if(itemsCursor.isAfterLast()) {notEndOfCursor=false; }
                x++;
            }
            int displayLimit = 1;
            
            // Two slots in portrait, one otherwise. This limit decides how many rows the loop
            // below reads.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            	displayLimit = 2;
            	mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.VISIBLE);
            }else{
            	displayLimit = 1;
            	mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.GONE);
            }
            
          	for (int i=0; i<displayLimit; i++) {
           		Log.d(TAG, "not end of cursor: " + notEndOfCursor);
           		if(notEndOfCursor){
           			CharSequence bulletItem = itemsCursor.getString(itemsCursor.getColumnIndexOrThrow("name"));
           			int priorityImg = R.drawable.priority_none;
           			// Priority values 1 to 3 pick the low, medium and high bullets. Any other
           			// value falls back to the none bullet.
           			switch (itemsCursor.getInt(itemsCursor.getColumnIndexOrThrow("priority"))){
           			case 1:
           				priorityImg = R.drawable.priority_low;
           				break;
           			case 2:
           				priorityImg = R.drawable.priority_medium;
           				break;
           			case 3:
           				priorityImg = R.drawable.priority_high;
           				break;
           			default:
           				priorityImg = R.drawable.priority_none;
           				break;
           			}
           			
           			
           			switch (i) {
           			case 0:
           				mRemoteView.setTextViewText(R.id.widget_item_1, bulletItem);
           				mRemoteView.setImageViewResource(R.id.widget_item_1_bullet,priorityImg);
           				mRemoteView.setViewVisibility(R.id.widget_item_1_container, View.VISIBLE);
           				break;
           			case 1:
           				mRemoteView.setTextViewText(R.id.widget_item_2, bulletItem);
           				mRemoteView.setImageViewResource(R.id.widget_item_2_bullet,priorityImg);
           				mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.VISIBLE);
           				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
	           				mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.VISIBLE);
           				} else {
           					mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.GONE);
           				}
         			
           				break;
           			default:
	           			mRemoteView.setTextViewText(R.id.widget_item_1, bulletItem);
    	       			mRemoteView.setImageViewResource(R.id.widget_item_1_bullet,priorityImg);
    	       			mRemoteView.setViewVisibility(R.id.widget_item_1_container, View.VISIBLE);
    	       			break;
           			}
           			// Moves to the row for the next slot. False here makes the next pass hide slot
           			// 2.
           			notEndOfCursor=itemsCursor.moveToNext();
           		}else{
           			// hide the view if no items left to display
           			switch(i){
           				case 0:
           					mRemoteView.setViewVisibility(R.id.widget_item_1_container, View.GONE);
           					break;
           				case 1:
           					mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.GONE);
           					break;
           			}
           		}
           	}
           itemsCursor.close();
        } else {
       	    // With no list row, the title shows a fixed message and both slots are hidden, but the
       	    // buttons below are still wired.
       	    widgetText = "No List Found";
      	    mRemoteView.setTextViewText(R.id.widget_title, widgetText);
      	  	mRemoteView.setViewVisibility(R.id.widget_item_1_container, View.GONE);
      	    mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.GONE);     	   
        }
        
        /*
         *  onClick events
         */
	    Intent _Intent = new Intent(context, Login.class);
    	PendingIntent _PendingIntent = PendingIntent.getActivity(context,0 ,_Intent, 0);
    	mRemoteView.setOnClickPendingIntent(R.id.title_img, _PendingIntent);
    	
	    _Intent = new Intent(context, Login.class);
    	_PendingIntent = PendingIntent.getActivity(context,0 ,_Intent, 0);
    	mRemoteView.setOnClickPendingIntent(R.id.widget_item_container, _PendingIntent);
    	
		Intent configIntent = new Intent(context, FourByOneWidgetConfigure.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The request code is the widget id, so each widget keeps its own PendingIntent.
		// FLAG_CANCEL_CURRENT replaces the previous one so its extras are current.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId,
		        configIntent,
		        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.widget_title, configPendingIntent);
	    
	    Intent nextButtonIntent = new Intent(context, FourByOneWidgetProvider.class);
	    nextButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // The action string is taken from the provider's field, because onReceive compares against
	    // that field's value.
	    nextButtonIntent.putExtra(isNotEndOfCursor, notEndOfCursor);
	    nextButtonIntent.setAction(FourByOneWidgetProvider.ACTION_WIDGET_RECEIVER_NEXT);
	    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextButtonIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.next_list_BTN, nextPendingIntent);
	    
	    Intent previousButtonIntent = new Intent(context, FourByOneWidgetProvider.class);
	    previousButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    previousButtonIntent.setAction(FourByOneWidgetProvider.ACTION_WIDGET_RECEIVER_PREVIOUS);
	    PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, previousButtonIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.previous_list_BTN, previousPendingIntent);
	    
	    Intent refreshButtonIntent = new Intent(context, FourByOneWidgetProvider.class);
	    refreshButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    refreshButtonIntent.setAction(FourByOneWidgetProvider.ACTION_WIDGET_RECEIVER_REFRESH);
	    PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshButtonIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.refresh_BTN, refreshPendingIntent);
	    
	    // using the prefs to store the number of items not done in the list;
	    // the "next button" uses it to limit how far the position can advance
	    int itemsRemaining = mDBHelper.fetchAllItemsNotDoneByListId(listId);
	    // The provider's next handler reads this count to keep the position from advancing too
	    // far.
	    FourByOneWidgetConfigure.savePrefItems(context, appWidgetId, itemsRemaining);
	    
	    mCursor.close();
        mDBHelper.close();
        
        /*
         * Finally update widget
         */
		appWidgetManager.updateAppWidget(appWidgetId, mRemoteView);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Binding service");
		// Every bind returns the same binder, created along with the service.
		return mConnectionBinder;
	}
	
    private FourByOneWidgetService.ConnectionBinder mConnectionBinder = new FourByOneWidgetService.ConnectionBinder();
}
