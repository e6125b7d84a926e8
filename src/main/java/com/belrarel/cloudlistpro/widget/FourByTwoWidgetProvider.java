/*
 * Draws a home-screen widget that shows one list's items a page at a time, and handles the
 * widget's buttons. Per-widget state lives in the SharedPreferences that
 * FourByTwoWidgetConfigure's static helpers read and write: the chosen list id, the current start
 * position, and the count of unfinished items. onUpdate and the generic receiver action only start
 * FourByTwoWidgetService. The next, previous and refresh actions adjust and save the position,
 * then call updateAppWidget. updateAppWidget queries DBAdapter, rebuilds the RemoteViews and
 * re-registers every click intent, so each redraw keeps the buttons pointing back at this
 * receiver.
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
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrarel.cloudlistpro.DBAdapter;
import com.belrarel.cloudlistpro.Login;
import com.belrarel.cloudlistpro.R;

public class FourByTwoWidgetProvider extends AppWidgetProvider {
    /**
     * onReceive matches these action strings with equals against the intents that updateAppWidget
     * builds, so any renamed value must stay the same in both places.
     */
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    public static String ACTION_WIDGET_RECEIVER_REFRESH = "ActionReceiverWidgetRefresh";
	public static String ACTION_WIDGET_RECEIVER_NEXT = "ActionReceiverWidgetNext";
	public static String ACTION_WIDGET_RECEIVER_PREVIOUS = "ActionReceiverWidgetPrevious";
    private static final String TAG = "WidgetProvider";
    /**
     * Replaced with a new adapter on each updateAppWidget call and closed at the end of that call.
     */
    private static DBAdapter mDBHelper;
    private FourByTwoWidgetService.ConnectionBinder mConnectionBinder;
    /**
     * Key for the extra on the next button's intent; the local boolean in updateAppWidget shadows
     * it, which is why the key is read there as this.isNotEndOfCursor.
     */
    private final String isNotEndOfCursor = "isNotEndOfCursor";
	
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Log.d(TAG,"onUpdate");

        // No RemoteViews are built here; the started service receives no widget ids from this
        // intent.
        Intent serviceIntent = new Intent(context, FourByTwoWidgetService.class);
        context.startService(serviceIntent);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG,"onDeleted");
        // When the user deletes the widget, delete the preference associated with it.
        final int N = appWidgetIds.length;
        // deletePref removes all three keys (list id, position, unfinished count) for each id.
        for (int i=0; i<N; i++) {
            Log.d(TAG,"Deleting PreferenceID: "+ appWidgetIds[i]);
            FourByTwoWidgetConfigure.deletePref(context, appWidgetIds[i]);
        }
    }


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"onReceive");
		String action = intent.getAction();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Only a valid widget id reaches onDeleted; an intent missing the extra falls back to
        // INVALID_APPWIDGET_ID and is ignored.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
		} else if (action.equals(ACTION_WIDGET_RECEIVER))	{
			// Same effect as onUpdate: only starts the service.
			Intent serviceIntent = new Intent(context, FourByTwoWidgetService.class);
		    context.startService(serviceIntent);
		} else if (action.equals(ACTION_WIDGET_RECEIVER_NEXT))	{
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			intent.getExtras().getBoolean(isNotEndOfCursor,true);
	        // A widget with nothing saved reads back 0 for the list id, the position and the
	        // count.
	        int listId = FourByTwoWidgetConfigure.loadPref(context, appWidgetId);
	        int itemPos = FourByTwoWidgetConfigure.loadPrefPos(context, appWidgetId);
	        // The count saved by the last updateAppWidget call or by the configure activity, not a
	        // fresh query.
	        int itemsUnread = FourByTwoWidgetConfigure.loadPrefItems(context, appWidgetId);
	        
	        // Moves ahead three only while more than three unfinished items remain past the
	        // position. For example, 7 items at position 3 gives 4 > 3, so the position becomes 6;
	        // 6 items at position 3 gives 3, so it stays at 3.
	        if ((itemsUnread-itemPos)>3) {
	        	itemPos = itemPos+3;
	        }
	        Log.d(TAG,"itemPos="+itemPos+" itemsUnread="+itemsUnread);
	        // Saved before redrawing so the next click starts from the new position.
	        FourByTwoWidgetConfigure.savePrefPos(context, appWidgetId, itemPos);
	        updateAppWidget(context, appWidgetManager, appWidgetId, listId, itemPos);
		} else if (action.equals(ACTION_WIDGET_RECEIVER_PREVIOUS))	{
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
	        int listId = FourByTwoWidgetConfigure.loadPref(context, appWidgetId);
	        int itemPos = FourByTwoWidgetConfigure.loadPrefPos(context, appWidgetId);
			// Steps back one page of three and clamps at zero. For example, position 2 gives -1,
			// which becomes 0.
			itemPos=itemPos-3;
			if (itemPos < 0) {
				itemPos=0;
			}
	        FourByTwoWidgetConfigure.savePrefPos(context, appWidgetId, itemPos);
	        updateAppWidget(context, appWidgetManager, appWidgetId, listId, itemPos);
		} else if (action.equals(ACTION_WIDGET_RECEIVER_REFRESH))	{
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
	        int listId = FourByTwoWidgetConfigure.loadPref(context, appWidgetId);
	        int itemPos = FourByTwoWidgetConfigure.loadPrefPos(context, appWidgetId);
			// Refresh always returns to the first item; the loaded position is discarded.
			itemPos=0;
	        FourByTwoWidgetConfigure.savePrefPos(context, appWidgetId, itemPos);
	        updateAppWidget(context, appWidgetManager, appWidgetId, listId, itemPos);
		}  else {
			super.onReceive(context, intent);
		}
	}	

	
	
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
    		int appWidgetId, int listId, int itemPos) {

    	Log.d(TAG,"updateAppWidget appWidgetId="+appWidgetId+" listId="+listId+" itemPos="+itemPos);
    	// Opens its own database connection each time, because this can run from a fresh broadcast
    	// with no earlier state.
    	mDBHelper = new DBAdapter(context);
		mDBHelper.open();
	

		Configuration mConfiguration = context.getResources().getConfiguration();
		
        // Get the layout for the App Widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fourbytwo_cloudlist_widget);
        // If no row comes back, for example list id 0 from a widget that was never configured, the
        // else branch shows "No List Found" and hides all six slots.
        Cursor mCursor = mDBHelper.fetchList(listId,false);
        String mName;
        int mOrderBy;
        boolean isNotEndOfCursor = true;
        if (mCursor.moveToFirst()) {
            mName = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("name"));
            mOrderBy = mCursor.getInt(mCursor.getColumnIndexOrThrow("order_by"));
            // Set title
    		views.setTextViewText(R.id.widget_title,mName);
    		//Now we need to set the items
    		Cursor itemsCursor = mDBHelper.fetchAllItemsForList(listId, mOrderBy, true);
    		// True only while the cursor sits on a row; an empty list makes it false, so every
    		// slot below is hidden.
    		isNotEndOfCursor = itemsCursor.moveToFirst();
			String item_text;
			int item_priority;
			int priority_color;
			
			//Lets move to the position of itemPos
			int itemCount = 0;
			// Skips itemPos rows. The counter rises on every pass, so the loop ends even after the
			// cursor runs out. For example, itemPos 3 with two items: the first move succeeds, the
			// second fails, and the third pass does nothing.
			while (itemCount < itemPos) {
				itemCount++;
				if (isNotEndOfCursor) {
					isNotEndOfCursor = itemsCursor.moveToNext();
					if (itemsCursor.isAfterLast()) {
						isNotEndOfCursor = false;
					}
				}
			}
			int itemsViewable;
			// Portrait shows six rows and landscape three. Slots 4 to 6 get their container
			// visibility here, before the fill loop.
			if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				itemsViewable = 6;
				views.setViewVisibility(R.id.widget_item_4_container, View.VISIBLE);
				views.setViewVisibility(R.id.widget_item_5_container, View.VISIBLE);
				views.setViewVisibility(R.id.widget_item_6_container, View.VISIBLE);
			} else {
				itemsViewable = 3;
				views.setViewVisibility(R.id.widget_item_4_container, View.GONE);
				views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
				views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
			}
			int x;
			// Each slot x either takes the current row and advances the cursor, or has its
			// container hidden when no row is left.
			for (x=0; x < itemsViewable; x++) {
	            Log.d(TAG, "not end of cursor: "+isNotEndOfCursor);
	            if (isNotEndOfCursor) {
	            	 item_text = itemsCursor.getString(itemsCursor
	                         .getColumnIndexOrThrow("name"));
	            	 item_priority = itemsCursor.getInt(itemsCursor
	                         .getColumnIndexOrThrow("priority"));
	            	 // 1 = low, 2 = medium, 3 = high
	            	 switch (item_priority) {
	            	 case 1:
	            		 priority_color = R.drawable.priority_low;
	            		 break;
	            	 case 2:
	            		 priority_color = R.drawable.priority_medium;
	            		 break;
	            	 case 3:
	            		 priority_color = R.drawable.priority_high;
	            		 break;
	            		default:
	            			priority_color = R.drawable.priority_none;
	            	 }

	            	 //Now lets populate the widget.
	            	 switch (x){
	            	 case 0:
	            		 views.setTextViewText(R.id.widget_item_1, item_text);
	            		 views.setImageViewResource(R.id.widget_item_1_bullet, priority_color);
	            		 views.setViewVisibility(R.id.widget_item_1_container, View.VISIBLE);
	            		 break;
	            	 case 1:
	            		 views.setTextViewText(R.id.widget_item_2, item_text);
	            		 views.setImageViewResource(R.id.widget_item_2_bullet, priority_color);
	            		 views.setViewVisibility(R.id.widget_item_2_container, View.VISIBLE);
	            		 break;
	            	 case 2:
	            		 views.setTextViewText(R.id.widget_item_3, item_text);
	            		 views.setImageViewResource(R.id.widget_item_3_bullet, priority_color);
	            		 views.setViewVisibility(R.id.widget_item_3_container, View.VISIBLE);
	            		 break;
	            	 // Slot 4 sets no visibility of its own and keeps what the orientation block
	            	 // above gave it.
	            	 case 3:
	            		 views.setTextViewText(R.id.widget_item_4, item_text);
	            		 views.setImageViewResource(R.id.widget_item_4_bullet, priority_color);
	            		 break;
	            	 case 4:
	            		 views.setTextViewText(R.id.widget_item_5, item_text);
	            		 views.setImageViewResource(R.id.widget_item_5_bullet, priority_color);
		            	 if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
		            		 views.setViewVisibility(R.id.widget_item_5_container, View.VISIBLE);
		            	 } else {
				            views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
		            	 }
		        		 break;
	            	 case 5:
	            		 views.setTextViewText(R.id.widget_item_6, item_text);
	            		 views.setImageViewResource(R.id.widget_item_6_bullet, priority_color);
		            	 if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
		            		 views.setViewVisibility(R.id.widget_item_6_container, View.VISIBLE);
		            	 } else {
				            views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
		            	 }
	            		 break;
	            	 default:
	            		 views.setTextViewText(R.id.widget_item_1, item_text);
	            		 views.setImageViewResource(R.id.widget_item_1_bullet, priority_color);
	            		 views.setViewVisibility(R.id.widget_item_1_container, View.VISIBLE);
	            		 break;
	            	 }
	            	 // move to next cursor
	            	 isNotEndOfCursor = itemsCursor.moveToNext();
	            } else {
	            	// Hides slots that have no row, so a short last page shows only its own items.
	            	switch (x) {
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
            // Closed only in this branch, because the items cursor exists only when the list was
            // found.
            itemsCursor.close();
        } else {
    		views.setTextViewText(R.id.widget_title,"No List Found");
    		views.setViewVisibility(R.id.widget_item_1_container, View.GONE);
    		views.setViewVisibility(R.id.widget_item_2_container, View.GONE);
    		views.setViewVisibility(R.id.widget_item_3_container, View.GONE);
    		views.setViewVisibility(R.id.widget_item_4_container, View.GONE);
    		views.setViewVisibility(R.id.widget_item_5_container, View.GONE);
    		views.setViewVisibility(R.id.widget_item_6_container, View.GONE);
        }
        
        // Attach an on-click listener to the icon
        Intent mLoginIntent = new Intent(context, Login.class);
        // Both Login intents use request code 0 and no flags, so the icon and the item area both
        // open Login.
        PendingIntent mLoginPendingIntent = PendingIntent.getActivity(context, 0, mLoginIntent, 0);
        views.setOnClickPendingIntent(R.id.title_img, mLoginPendingIntent);
        
        // Attach an on-click listener to the text
        Intent mWidgetClickIntent = new Intent(context, Login.class);
        PendingIntent mWidgetClickPendingIntent = PendingIntent.getActivity(context, 0, mWidgetClickIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_item_container, mWidgetClickPendingIntent);

        // Attach an on-click listener for the title
        Intent mTitleClickIntent = new Intent(context, FourByTwoWidgetConfigure.class);
        mTitleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // PendingIntents that differ only in extras are treated as the same one. Using appWidgetId
        // as the request code keeps each widget's intent apart, and FLAG_CANCEL_CURRENT replaces
        // the old one so the widget id extra is current.
        PendingIntent mTitleClickPendingIntent = PendingIntent.getActivity(context, appWidgetId, mTitleClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_title, mTitleClickPendingIntent);
        
        // Attach an on-click listener to the next button
        Intent mNextButtonIntent = new Intent(context, FourByTwoWidgetProvider.class);
        mNextButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Carries whether the cursor still had rows after the visible slots were filled.
        mNextButtonIntent.putExtra(this.isNotEndOfCursor, isNotEndOfCursor);
        mNextButtonIntent.setAction(ACTION_WIDGET_RECEIVER_NEXT);
        // As with the title, the per-widget request code stops the next, previous and refresh
        // intents of different widgets from overwriting each other.
        PendingIntent mNextButtonPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, mNextButtonIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.next_list_BTN, mNextButtonPendingIntent);

        // Attach an on-click listener to the previous button
        Intent mPreviousButtonIntent = new Intent(context, FourByTwoWidgetProvider.class);
        mPreviousButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mPreviousButtonIntent.setAction(ACTION_WIDGET_RECEIVER_PREVIOUS);
        PendingIntent mPreviousButtonPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, mPreviousButtonIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.previous_list_BTN, mPreviousButtonPendingIntent);

        // Attach an on-click listener to the refresh button
        Intent mRefreshButtonIntent = new Intent(context, FourByTwoWidgetProvider.class);
        mRefreshButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mRefreshButtonIntent.setAction(ACTION_WIDGET_RECEIVER_REFRESH);
        PendingIntent mRefreshButtonPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, mRefreshButtonIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh_BTN, mRefreshButtonPendingIntent);

	        
        //Lets count the items unfinished
        FourByTwoWidgetConfigure.savePrefItems(context, appWidgetId, mDBHelper.fetchAllItemsNotDoneByListId(listId));
        // Clean up the cursor
        mCursor.close();
        // Closed only after the count query above, which still uses this adapter.
        mDBHelper.close();
        
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled");
        PackageManager pm = context.getPackageManager();
        // Called when the first instance of this widget is added; enables the named component
        // without restarting the app.
        pm.setComponentEnabledSetting(
                new ComponentName("com.belrarel.cloudlistpro",".appwidget.WidgetBroadcastReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }	

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG,"onDisabled");
        PackageManager pm = context.getPackageManager();
        // Called when the last instance is removed; disables the same component.
        pm.setComponentEnabledSetting(
                new ComponentName("com.belrarel.cloudlistpro",".appwidget.WidgetBroadcastReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Stores the binder handed back on connection in mConnectionBinder; a disconnect leaves the
     * field unchanged.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG,"SERVICE CONNECTED");
            mConnectionBinder = (FourByTwoWidgetService.ConnectionBinder)service;
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };
}
