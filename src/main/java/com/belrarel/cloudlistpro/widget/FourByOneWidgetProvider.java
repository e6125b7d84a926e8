/*
 * Drives a home-screen widget that shows one list's title and one or two of its items, and pages
 * through them with next, previous and refresh buttons. Scheduled updates and the plain receiver
 * action are handed to FourByOneWidgetService. Button broadcasts are handled here: each one reads
 * the widget's saved list id, position and unread count from FourByOneWidgetConfigure, adjusts the
 * position, saves it and redraws. updateAppWidget reads DBAdapter, fills a RemoteViews, and wires
 * the buttons to broadcast back to this provider. It also stores the list's not-done count, which
 * the next press reads. The only per-widget state is those saved preferences, keyed by widget id.
 */
package com.belrarel.cloudlistpro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrarel.cloudlistpro.DBAdapter;
import com.belrarel.cloudlistpro.Login;
import com.belrarel.cloudlistpro.R;

public class FourByOneWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "WidgetProvider"; 
	/**
	 * Custom broadcast actions. The button PendingIntents built here and in the service target
	 * this class with these strings, and onReceive dispatches on them.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_RECEIVER_NEXT = "ActionReceiverWidgetNext";
	public static String ACTION_WIDGET_RECEIVER_PREVIOUS = "ActionReceiverWidgetPrevious";
	public static String ACTION_WIDGET_RECEIVER_REFRESH = "ActionReceiverWidgetRefresh";
	private static DBAdapter mDBHelper;
	/**
	 * Extra key under which the next button's intent records whether the items cursor still had a
	 * row after the shown items.
	 */
	private final String isNotEndOfCursor = "isNotEndOfCursor";
	
	/**
	 * The service walks every widget id itself, so the ids passed here are not used.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG,"onUpdate");
		context.startService(new Intent(context, FourByOneWidgetService.class));
	}
	
    /**
     * Removes the saved preferences of each removed widget id through
     * FourByOneWidgetConfigure.deletePref.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted");
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            Log.d(TAG, "Deleting PreferenceID: " + appWidgetIds[i]);
            FourByOneWidgetConfigure.deletePref(context, appWidgetIds[i]);
        }
    }
    
    @Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
	    String action = intent.getAction(); 
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    
	    // The deleted broadcast is handled here instead of being passed to super. An id equal to
	    // INVALID_APPWIDGET_ID is ignored.
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
	            AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            onDeleted(context, new int[] { widgetId });
	        }
	    } else if (action.equals(ACTION_WIDGET_RECEIVER)) {
			// The plain receiver action redraws all widgets through the service, as onUpdate does.
			context.startService(new Intent(context, FourByOneWidgetService.class));
		} else if (action.equals(ACTION_WIDGET_RECEIVER_NEXT)) {
			Bundle extras = intent.getExtras();
			// A missing widget id falls back to 0.
			int appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			extras.getBoolean(isNotEndOfCursor, true);
			int listId = FourByOneWidgetConfigure.loadPref(context, appWidgetID);
			int itemPos = FourByOneWidgetConfigure.loadPrefPos(context, appWidgetID);
			int itemsUnread = FourByOneWidgetConfigure.loadPrefItems(context, appWidgetID);
					            
            // itemsUnread is the not-done count saved by the last redraw. The position only
            // advances while more than one item lies from it onward, so the last item can still
            // sit in the top slot. For example, with 5 unread, position 3 becomes 4, but position
            // 4 stays 4.
            if (itemsUnread-itemPos>1) { 
            	itemPos++;
            }
			Log.d(TAG, "itemPos=" + itemPos + " itemsUnread=" + itemsUnread);
            
			FourByOneWidgetConfigure.savePrefPos(context, appWidgetID, itemPos);
            
			updateAppWidget(context, manager, appWidgetID, listId, itemPos);
        } else if (action.equals(ACTION_WIDGET_RECEIVER_PREVIOUS)) {
			Bundle extras = intent.getExtras();
			int appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			int listId = FourByOneWidgetConfigure.loadPref(context, appWidgetID);
			int itemPos = FourByOneWidgetConfigure.loadPrefPos(context, appWidgetID);
					            
            // Steps back one and clamps at 0, so pressing previous on the first item just redraws
            // the same view.
            itemPos--;
            if (itemPos < 0) {itemPos=0; } 
            
			FourByOneWidgetConfigure.savePrefPos(context, appWidgetID, itemPos);
            
			updateAppWidget(context, manager, appWidgetID, listId, itemPos);
        } else if (action.equals(ACTION_WIDGET_RECEIVER_REFRESH)) {
			Bundle extras = intent.getExtras();
			int appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			int listId = FourByOneWidgetConfigure.loadPref(context, appWidgetID);
			int itemPos = FourByOneWidgetConfigure.loadPrefPos(context, appWidgetID);
					            
            // Refresh rewinds to the first item whatever position was saved. The redraw below also
            // rewrites the saved unread count.
            itemPos=0;
            
			FourByOneWidgetConfigure.savePrefPos(context, appWidgetID, itemPos);
            
			updateAppWidget(context, manager, appWidgetID, listId, itemPos);
        } else {
	        // Every other action, including the standard update broadcast, goes to
	        // AppWidgetProvider, which routes it to onUpdate, onEnabled or onDisabled.
	        super.onReceive(context, intent);
	    }
	}
	
	/**
	 * Builds and pushes the view for one widget. The title is the list's name, and items start at
	 * itemPos: one in landscape, two in portrait, each with a bullet chosen by priority. A new
	 * helper is stored in the static field, opened at the start and closed before the final push.
	 * Button PendingIntents are rebuilt on every call so their extras carry this widget's id.
	 */
	@SuppressWarnings("deprecation")
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int listId, int itemPos) {
		CharSequence widgetText;
		Cursor mCursor;
		Cursor itemsCursor;
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " listId=" + listId + " itemPos=" + itemPos);
		
		mDBHelper = new DBAdapter(context);
		mDBHelper.open();
	
		Configuration config = context.getResources().getConfiguration();
		// Getting a reference to the different interface components
        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.fourbyone_cloudlist_widget);
    	
		boolean notEndOfCursor = true;	

		// An empty result means there is no row for listId, which leads to the No List Found
		// branch.
		mCursor = mDBHelper.fetchList(listId, false);

		if (mCursor.moveToFirst()) {
            widgetText = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            mRemoteView.setTextViewText(R.id.widget_title,widgetText);
            
            // The list's own order_by value is passed through to choose how its items are sorted.
            itemsCursor = mDBHelper.fetchAllItemsForList(listId, mCursor.getInt(mCursor.getColumnIndexOrThrow("order_by")),true);
            
            // Skips itemPos rows. notEndOfCursor turns false once the cursor runs past its last
            // row. For example, itemPos 3 on a two-row cursor stops after the second move with
            // nothing left to show.
            notEndOfCursor = itemsCursor.moveToFirst();
            int x=0;
            while (x<itemPos && (notEndOfCursor) ){
            	notEndOfCursor=itemsCursor.moveToNext();
                if(itemsCursor.isAfterLast()) {notEndOfCursor=false; }
                x++;
            }
            // Portrait gives two item slots and any other orientation gives one. The second
            // container is hidden outside portrait.
            int displayLimit = 1;
            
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
           			// Priorities 1, 2 and 3 map to the low, medium and high bullets. Any other
           			// value gets the none bullet.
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
           			
           			
           			// The slot index i selects which row of the layout receives this item.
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
           			// Advances for the next slot. If this returns false, the next pass hides slot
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
       	    // With no list row, the title shows a fixed message and both item slots are hidden.
       	    // The buttons are still wired below.
       	    widgetText = "No List Found";
      	    mRemoteView.setTextViewText(R.id.widget_title, widgetText);
      	  	mRemoteView.setViewVisibility(R.id.widget_item_1_container, View.GONE);
      	    mRemoteView.setViewVisibility(R.id.widget_item_2_container, View.GONE);     	   
        }
        
        /*
         *  onClick events
         */
	    Intent _Intent = new Intent(context, Login.class);
    	// The logo and the item area both open Login. They use the same intent, request code 0 and
    	// flags 0, so the system hands back the same PendingIntent for both.
    	PendingIntent _PendingIntent = PendingIntent.getActivity(context,0 ,_Intent, 0);
    	mRemoteView.setOnClickPendingIntent(R.id.title_img, _PendingIntent);
    	
	    _Intent = new Intent(context, Login.class);
    	_PendingIntent = PendingIntent.getActivity(context,0 ,_Intent, 0);
    	mRemoteView.setOnClickPendingIntent(R.id.widget_item_container, _PendingIntent);
    	
		Intent configIntent = new Intent(context, FourByOneWidgetConfigure.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using appWidgetId as the request code keeps each widget's PendingIntent separate,
		// because extras alone do not make two PendingIntents differ. FLAG_CANCEL_CURRENT replaces
		// any earlier one, so its extras are current.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId,
		        configIntent,
		        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.widget_title, configPendingIntent);
	    
	    
	    Intent nextButtonIntent = new Intent(context, FourByOneWidgetProvider.class);
	    nextButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // Records whether rows remained after the last shown item.
	    nextButtonIntent.putExtra(isNotEndOfCursor, notEndOfCursor);
	    nextButtonIntent.setAction(ACTION_WIDGET_RECEIVER_NEXT);
	    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextButtonIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.next_list_BTN, nextPendingIntent);
	    
	    Intent previousButtonIntent = new Intent(context, FourByOneWidgetProvider.class);
	    previousButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    previousButtonIntent.setAction(ACTION_WIDGET_RECEIVER_PREVIOUS);
	    PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, previousButtonIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.previous_list_BTN, previousPendingIntent);
	    
	    Intent refreshButtonIntent = new Intent(context, FourByOneWidgetProvider.class);
	    refreshButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    refreshButtonIntent.setAction(ACTION_WIDGET_RECEIVER_REFRESH);
	    PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshButtonIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	    mRemoteView.setOnClickPendingIntent(R.id.refresh_BTN, refreshPendingIntent);
	    
	    // using the prefs to store the number of items not done in the list;
	    // the "next button" uses it to limit how far the position can advance
	    int itemsRemaining = mDBHelper.fetchAllItemsNotDoneByListId(listId);
	    // The next branch of onReceive reads this count to bound itemPos, so it is refreshed on
	    // every redraw.
	    FourByOneWidgetConfigure.savePrefItems(context, appWidgetId, itemsRemaining);
	    
	    // The list cursor stays open until here. The helper is closed only after the not-done
	    // count query above.
	    mCursor.close();
        mDBHelper.close();
        
        /*
         * Finally update widget
         */
		appWidgetManager.updateAppWidget(appWidgetId, mRemoteView);
	}
	
	/**
	 * Called when the first instance is placed. It enables the named receiver component without
	 * killing the app, and onDisabled disables it again when the last instance is removed.
	 */
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled");
    	PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName("com.belrarel.cloudlistpro",".appwidget.WidgetBroadcastReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
	}
	
	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled");
		PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName("com.belrarel.cloudlistpro",".appwidget.WidgetBroadcastReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
	}
	
    private ServiceConnection conn = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "SERVICE CONNECTED");
        mConnectionBinder = (FourByOneWidgetService.ConnectionBinder)service;
    }
    public void onServiceDisconnected(ComponentName name) {
    }
    };

    private FourByOneWidgetService.ConnectionBinder mConnectionBinder;

}
