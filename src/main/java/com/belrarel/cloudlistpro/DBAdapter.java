/*
 * Stores shopping lists, their items, friends, friend groups, list shares, friend requests, item
 * votes, remembered item names and categories in one SQLite database, and gives the rest of the
 * app the queries and writes it needs on them. Callers open the adapter, use the create, fetch,
 * update and mark methods, then close it; every query returns a Cursor the caller must close, and
 * most of them already sit on the first row. Each row has a local _id and a server_id, which is 0
 * until setSynced records the server's id; most local edits set dirty to 1, and the sync fetch
 * methods split rows into never sent, changed since sync, and marked DELETED. Removing a row that
 * was never synced deletes it at once, while a synced row is only marked DELETED. SQL triggers
 * keep timestamps, copied server ids and dependent rows in step, and most writes take one static
 * lock.
 */
package com.belrarel.cloudlistpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * One instance holds one helper and one open database handle, both set by open; apart from the
 * shared static lock, all state lives in SQLite.
 */
public class DBAdapter {
	
	/**
	 * Static, so every DBAdapter in the process synchronizes on the same object. It wraps most
	 * inserts, updates and deletes, while most queries run without it. It only orders code in this
	 * process that takes it; it does nothing for readers that skip it.
	 */
	private static Object lock = new Object();

	/**
	 * ENABLE and DISABLE are the 1 and 0 written to the dirty, hidden and unread flag columns;
	 * ENABLE is also the votes value given by the short createItem overloads.
	 */
	public static final int ENABLE = 1;
	public static final int DISABLE = 0;
	
	// Item state
	public static final int PENDING = 0;
	/**
	 * These states are stored in the state column of lists, items, groups and friend groups.
	 * PENDING and DELETED are also stored in the friend column of contact_friends.
	 */
	public static final int DONE = 1;
	public static final int DELETED = 2;
	
	// Friend state
	public static final int NOT_REGISTERED = 3;
	/**
	 * NOT_REGISTERED, NOT_A_FRIEND and NOT_ON_SERVER follow DELETED so all five states stay
	 * distinct in the friend column. fetchAllFriends hides NOT_A_FRIEND,
	 * fetchAllFriendsNotOnServer selects NOT_ON_SERVER, and markFriendForDeletion deletes a
	 * NOT_REGISTERED row outright.
	 */
	public static final int NOT_A_FRIEND = 4;
	public static final int NOT_ON_SERVER = 5;

	/**
	 * Returned by getOwner, getItemCreator and getItemModifier when no contact_friends row has a
	 * server_id equal to the stored creator or modifier id.
	 */
	public static final String ME = "Me";

	// List error codes
	public final static int ERROR_DUPLICATE_NAME = -2;

	// Ordering
	public static final int ORDER_CREATED = 0;
	/**
	 * A bit flag, not a mode: getOrderString tests order & 8 to put category first, then masks the
	 * bit off to pick a mode from 0 to 5. It is also the default order_by of a new list, so a
	 * fresh list sorts by category, then creation time.
	 */
	public static final int ORDER_CATEGORY_FLAG = 8;
	public static final int ORDER_NAME = 1;
	public static final int ORDER_PRIORITY = 2;
	/**
	 * ORDER_INCOMPLETE shares 2 with ORDER_PRIORITY, and ORDER_PRIORITYLIST shares 3 with
	 * ORDER_DONE, because fetchAllLists reads the list meanings and getOrderString reads the item
	 * meanings. A new value must stay unique inside each of those two groups.
	 */
	public static final int ORDER_INCOMPLETE = 2;
	public static final int ORDER_PRIORITYLIST = 3;
	public static final int ORDER_DONE = 3;
	public static final int ORDER_VOTES = 4;
	public static final int ORDER_UNREAD = 5;
	
	// Sync Status
	public static final int ACTIVE = 0;
	/**
	 * The TABLE_ values pick the branch of setSynced. Their overlap with ACTIVE and the order
	 * codes is harmless because each set is read by its own code.
	 */
	public static final int TABLE_LIST = 0;
	public static final int TABLE_ITEM = 1;
	public static final int TABLE_GROUP = 2;
	public static final int TABLE_FRIEND = 3;
	public static final int TABLE_FRIEND_GROUP = 4;
	public static final int TABLE_FRIEND_LIST = 5;
	public static final int TABLE_VOTES = 6;

	/**
	 * The local autoincrement key of every table. KEY_SERVER_ROWID is the matching server id; it
	 * is 0 until setSynced or a server-side insert fills it, and many queries treat 0 as never
	 * sent.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_SERVER_ROWID = "server_id";

	public static final String KEY_NAME = "name";

	public static final String KEY_PRIORITY = "priority";
	
	public static final String KEY_PRICE = "price";
	public static final String KEY_QUANTITY = "quantity";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_STATE = "state";
	public static final String KEY_VOTES = "votes";
	public static final String KEY_NUMVOTES = "numvotes";
	public static final String KEY_NUMNOTES = "numnotes";
	/**
	 * 1 means the row has local changes the server has not confirmed. New rows default to 1, most
	 * update methods set it again, and setSynced writes 0.
	 */
	public static final String KEY_DIRTY = "dirty";
	public static final String KEY_HIDDEN = "hidden";
	/**
	 * Holds the per-list item order code in the form getOrderString reads, a mode from 0 to 5 with
	 * or without the category flag 8.
	 */
	public static final String KEY_ORDER_BY = "order_by";
	public static final String KEY_HIDE_DONE = "hide_done";

	public static final String KEY_MODIFIER_ID = "modifier_id";
	public static final String KEY_CREATOR_ID = "creator_id";

	public static final String KEY_VOTE_DIR = "vote_dir";
	public static final String KEY_ITEMID = "item_id";
	/**
	 * A vote row names its item both by local _id and by server id. A trigger copies the server id
	 * in once the item gets one, so fetchAllVotesNotOnServer empties as items sync.
	 */
	public static final String KEY_ITEMROWID = "item_row_id";
	public static final String KEY_ITEMSERVERID = "item_server_id";
			
	/**
	 * Items and list shares keep the local list id and a copy of the list's server id. The
	 * update_items and update_contact_lists triggers refresh the copy when the list's server_id
	 * changes.
	 */
	public static final String KEY_LIST_ID = "clist_id";
	public static final String KEY_SERVER_LIST_ID = "server_clist_id";
	public static final String KEY_CREATED = "created";
	public static final String KEY_UNREAD = "unread";

	/**
	 * Holds one of the state constants (PENDING, DELETED, NOT_REGISTERED, NOT_A_FRIEND,
	 * NOT_ON_SERVER) for a contact_friends row.
	 */
	public static final String KEY_FRIEND = "friend";
	
	public static final String KEY_GROUP_ID = "group_id";
	
	/**
	 * In contact_friends this is the value given to createContactFriend. In contact_lists and
	 * friend_groups it is a contact_friends _id, which is why their delete triggers compare it
	 * with old._id.
	 */
	public static final String KEY_CONTACT_ID = "contact_id";
	
	public static final String KEY_USERNAME = "username";
	public static final String KEY_CONFIRM = "confirm";
	public static final String KEY_REJECT = "reject";
	
	private static final String TAG = "ListDbAdapter";
	/**
	 * Both are null until open runs; any method that touches mDb needs open first.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "vitamins";
	private static final String DATABASE_TABLE_LISTS = "lists";
	private static final String DATABASE_TABLE_ITEMS = "items";
	private static final String DATABASE_TABLE_FRIEND_REQUESTS = "friend_request";
	private static final String DATABASE_TABLE_CONTACT_FRIENDS = "contact_friends";
	private static final String DATABASE_TABLE_CONTACT_LISTS = "contact_lists";
	private static final String DATABASE_TABLE_GROUPS = "groups";
	private static final String DATABASE_TABLE_FRIEND_GROUPS = "friend_groups";
	private static final String DATABASE_TABLE_VOTES = "votes";
	private static final String DATABASE_TABLE_CATEGORIES = "categories";
	private static final String DATABASE_TABLE_REMEMBER_ITEMS = "remember_items";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which here drops
	 * every table, so each bump erases all local data.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Indexes only lists.server_id, the column that fetchList, deleteList and the list triggers
	 * use for server-side lookups.
	 */
	private static final String DATABASE_CREATE_SERVER_ID_INDEX = "create index server_index on "
			+ DATABASE_TABLE_LISTS + " (" + KEY_SERVER_ROWID + ")";

	/**
	 * Fires only when an UPDATE's SET names name, state, priority or hidden, and stamps modified
	 * with the current Unix seconds. setSynced writes only server_id, modified, created and dirty,
	 * so the server time it stores is not overwritten by this trigger.
	 */
	private static final String DATABASE_CREATE_LISTS_UPDATE_TRIGGER = "create trigger "
			+ "set_list_modified after update of "
			+ KEY_NAME
			+ ", "
			+ KEY_STATE
			+ ", "
			+ KEY_PRIORITY
			+ ", "
			+ KEY_HIDDEN
			+ " on "
			+ DATABASE_TABLE_LISTS
			+ " begin update "
			+ DATABASE_TABLE_LISTS
			+ " set "
			+ KEY_MODIFIED
			+ " = strftime(\"%s\", \"now\") where "
			+ KEY_ROWID + " = new." + KEY_ROWID + ";" + "end;";

	/**
	 * Runs after each insert and sets created to the current Unix seconds, replacing any created
	 * value the insert carried.
	 */
	private static final String DATABASE_CREATE_LISTS_INSERT_TRIGGER = "create trigger "
			+ "set_list_created after insert on "
			+ DATABASE_TABLE_LISTS
			+ " begin update "
			+ DATABASE_TABLE_LISTS
			+ " set "
			+ KEY_CREATED
			+ " = strftime(\"%s\", \"now\") where "
			+ KEY_ROWID
			+ " = new." + KEY_ROWID + ";" + "end;";

	/**
	 * When a list's server_id is written, its items get the same value in server_clist_id. Items
	 * created before their list synced then carry the right server list id.
	 */
	private static final String DATABASE_CREATE_LISTS_UPDATE_ID_TRIGGER = "create trigger "
			+ "update_items after update of "
			+ KEY_SERVER_ROWID
			+ " on "
			+ DATABASE_TABLE_LISTS
			+ " begin update "
			+ DATABASE_TABLE_ITEMS
			+ " set "
			+ KEY_SERVER_LIST_ID
			+ " = new."
			+ KEY_SERVER_ROWID
			+ " where " + KEY_LIST_ID + " = old." + KEY_ROWID + ";" + "end;";

	/**
	 * Deleting a list row removes its items. Each item delete then fires delete_votes_item, so the
	 * list's votes go too.
	 */
	private static final String DATABASE_CREATE_LISTS_DELETE_TRIGGER = "create trigger "
			+ "delete_items after delete on lists begin delete from "
			+ DATABASE_TABLE_ITEMS
			+ " where "
			+ KEY_LIST_ID
			+ " = old."
			+ KEY_ROWID + ";" + "end;";

	/**
	 * Column defaults: server_id 0, state PENDING, priority 3, dirty 1, hidden 0, order_by 8,
	 * hide_done 0. created and modified are Unix seconds, set by triggers or setSynced; modified
	 * stays NULL until one of them writes it.
	 */
	private static final String DATABASE_CREATE_LISTS = "create table "
			+ DATABASE_TABLE_LISTS + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_SERVER_ROWID
			+ " integer not null default 0, " + KEY_NAME
			+ " text not null, " + KEY_CREATOR_ID + " integer not null, "
			+ KEY_STATE + " integer default " + PENDING + ", " + KEY_PRIORITY
			+ " integer default 3, " + KEY_DIRTY + " integer default 1, " 
			+ KEY_HIDDEN + " integer default 0, " + KEY_ORDER_BY + " integer default "
			+ ORDER_CATEGORY_FLAG + ", " + KEY_HIDE_DONE + " integer default 0, "
					+ KEY_CREATED + " integer, " + KEY_MODIFIED + " integer);";

	/**
	 * One row per item vote, found by item_row_id. vote_dir is this user's vote and dirty marks a
	 * vote not yet sent; the item's total lives in items.numvotes, not here.
	 */
	private static final String DATABASE_CREATE_VOTES = "create table "
			+ DATABASE_TABLE_VOTES + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_ITEMSERVERID
			+ " integer not null default 0, " + KEY_ITEMROWID
			+ " integer not null default 0, " + KEY_VOTE_DIR + " integer default 0, "
			+ KEY_DIRTY + " integer default 1"
			+ ");";

	/**
	 * When an item's server_id is written, the same value is copied into item_server_id of its
	 * votes. This lets fetchAllDirtyVotes pick up votes cast before the item synced.
	 */
	private static final String DATABASE_CREATE_VOTES_ITEM_UPDATE_ID_TRIGGER = "create trigger "
			+ "update_votes_item_server_id after update of "
			+ KEY_SERVER_ROWID
			+ " on "
			+ DATABASE_TABLE_ITEMS
			+ " begin update "
			+ DATABASE_TABLE_VOTES
			+ " set "
			+ KEY_ITEMSERVERID
			+ " = new."
			+ KEY_SERVER_ROWID
			+ " where " + KEY_ITEMROWID + " = old." + KEY_ROWID + ";" + "end;";

	/**
	 * Deleting an item row removes its vote rows, whether the delete is direct or comes from
	 * delete_items.
	 */
	private static final String DATABASE_CREATE_VOTES_DELETE_ITEMS_TRIGGER = "create trigger "
			+ "delete_votes_item after delete on items begin delete from "
			+ DATABASE_TABLE_VOTES
			+ " where "
			+ KEY_ITEMROWID
			+ " = old."
			+ KEY_ROWID + ";" + "end;";
	
	/**
	 * A name cache with no link to items. getItemNameOrCreate matches it case-sensitively and
	 * deleteAllItemNamesNotUsed prunes it.
	 */
	private static final String DATABASE_CREATE_REMEMBER_ITEMS = "create table "
			+ DATABASE_TABLE_REMEMBER_ITEMS + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_NAME + " text not null" + "); ";
	
	/**
	 * Names are stored upper-case by getCategoryOrCreate, and item categories are upper-cased the
	 * same way, so the two stay comparable.
	 */
	private static final String DATABASE_CREATE_CATEGORIES = "create table "
			+ DATABASE_TABLE_CATEGORIES + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_NAME + " text not null" + "); ";

	/**
	 * quantity and price are floats and category must not be null, though an empty string is
	 * allowed. votes is the per-item flag set by enableVoting and createItem; numvotes is the
	 * running total kept by vote and updateTotalVote.
	 */
	private static final String DATABASE_CREATE_ITEMS = "create table "
			+ DATABASE_TABLE_ITEMS
			+ " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_SERVER_ROWID + " integer not null default 0, " + KEY_LIST_ID + " integer not null, "
			+ KEY_SERVER_LIST_ID + " integer not null default 0, " + KEY_NAME
			+ " text not null, " + KEY_QUANTITY + " float not null, "
			+ KEY_UNIT + " text not null, " + KEY_PRICE + " float not null, "
			+ KEY_VOTES + " integer default 0, " + KEY_CATEGORY
			+ " text not null, " + KEY_NUMVOTES + " integer default 0, "
			+ KEY_CREATOR_ID + " integer not null, " 
			+ KEY_MODIFIER_ID + " integer not null, "
			+ KEY_PRIORITY + " integer default 0, " + KEY_CREATED
			+ " integer, " + KEY_MODIFIED + " integer, "
			+ KEY_DIRTY + " integer default 1, " + KEY_UNREAD + " integer default 0, " 
			+ KEY_NUMNOTES + " integer default 0, " + KEY_STATE
			+ " integer default " + PENDING + ");";

	/**
	 * Only changes to name, quantity, unit or state bump modified. Price, category, priority or
	 * vote changes leave it unchanged unless one of those four columns is in the same update.
	 */
	private static final String DATABASE_CREATE_ITEMS_UPDATE_TRIGGER = "create trigger "
			+ "set_item_modified after update of "
			+ KEY_NAME
			+ ", "
			+ KEY_QUANTITY
			+ ", "
			+ KEY_UNIT
			+ ", "
			+ KEY_STATE
			+ " on "
			+ DATABASE_TABLE_ITEMS
			+ " begin update "
			+ DATABASE_TABLE_ITEMS
			+ " set "
			+ KEY_MODIFIED
			+ " = strftime(\"%s\", \"now\") where "
			+ KEY_ROWID
			+ " = new." + KEY_ROWID + ";" + "end;";

	/**
	 * Same as the list insert trigger: created becomes the insert time in Unix seconds.
	 */
	private static final String DATABASE_CREATE_ITEMS_INSERT_TRIGGER = "create trigger "
			+ "set_item_created after insert on "
			+ DATABASE_TABLE_ITEMS
			+ " begin update "
			+ DATABASE_TABLE_ITEMS
			+ " set "
			+ KEY_CREATED
			+ " = strftime(\"%s\", \"now\") where "
			+ KEY_ROWID
			+ " = new." + KEY_ROWID + ";" + "end;";
	
	/**
	 * Any update that writes items.modified copies the value to the owning list, including the
	 * update set_item_modified makes and setSynced for items. A list's modified therefore follows
	 * the latest item change.
	 */
	private static final String DATABASE_CREATE_MODIFY_ITEM_UPDATE_LIST_TRIGGER = "create trigger "
			+ "modify_item_update_list after update of "
			+ KEY_MODIFIED
			+ " on "
			+ DATABASE_TABLE_ITEMS
			+ " begin update "
			+ DATABASE_TABLE_LISTS
			+ " set "
			+ KEY_MODIFIED
			+ " = new."
			+ KEY_MODIFIED
			+ " where "
			+ KEY_ROWID + " = old." + KEY_LIST_ID + ";" + "end;";

	/**
	 * The friend column holds the friend state constants and defaults to 0 (PENDING). contact_id
	 * defaults to 0 for rows made from server data.
	 */
	private static final String DATABASE_CREATE_CONTACT_FRIENDS = "create table "
			+ DATABASE_TABLE_CONTACT_FRIENDS
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SERVER_ROWID
			+ " long not null default 0, "
			+ KEY_NAME
			+ " text not null, "
			+ KEY_CONTACT_ID
			+ " integer not null default 0, "
			+ KEY_FRIEND
			+ " integer not null default 0"
			+ ");";

	/**
	 * Each row shares one list with one contact_friends row. server_id is 0 until setSynced with
	 * TABLE_FRIEND_LIST records it.
	 */
	private static final String DATABASE_CREATE_CONTACT_LISTS = "create table "
			+ DATABASE_TABLE_CONTACT_LISTS
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SERVER_ROWID
			+ " integer not null default 0, "
			+ KEY_LIST_ID
			+ " integer not null default 0, "
			+ KEY_SERVER_LIST_ID
			+ " integer not null default 0, "
			+ KEY_CONTACT_ID
			+ " integer not null default 0"
			+ ");";

	/**
	 * Hard-deleting a list drops all its share rows.
	 */
	private static final String DATABASE_CREATE_CONTACT_LISTS_DELETE_LIST_TRIGGER = "create trigger "
			+ "delete_contact_lists_on_list after delete on "
			+ DATABASE_TABLE_LISTS
			+ " begin delete from "
			+ DATABASE_TABLE_CONTACT_LISTS
			+ " where "
			+ KEY_LIST_ID
			+ " = old."
			+ KEY_ROWID + ";" + "end;";

	/**
	 * Hard-deleting a friend drops all its share rows.
	 */
	private static final String DATABASE_CREATE_CONTACT_LISTS_DELETE_CONTACT_TRIGGER = "create trigger "
			+ "delete_contact_lists_on_contact after delete on "
			+ DATABASE_TABLE_CONTACT_FRIENDS
			+ " begin delete from "
			+ DATABASE_TABLE_CONTACT_LISTS
			+ " where "
			+ KEY_CONTACT_ID
			+ " = old."
			+ KEY_ROWID + ";" + "end;";

	/**
	 * Keeps server_clist_id of share rows equal to the list's server_id, like update_items does
	 * for items.
	 */
	private static final String DATABASE_CREATE_CONTACT_LISTS_UPDATE_ID_TRIGGER = "create trigger "
			+ "update_contact_lists after update of "
			+ KEY_SERVER_ROWID
			+ " on "
			+ DATABASE_TABLE_LISTS
			+ " begin update "
			+ DATABASE_TABLE_CONTACT_LISTS
			+ " set "
			+ KEY_SERVER_LIST_ID
			+ " = new."
			+ KEY_SERVER_ROWID
			+ " where " + KEY_LIST_ID + " = old." + KEY_ROWID + ";" + "end;";

	/**
	 * state uses the PENDING and DELETED values, and dirty defaults to 1 like the other synced
	 * tables. modified is set by create_fg_update when a member is added, and by setSynced.
	 */
	private static final String DATABASE_CREATE_GROUPS = "create table "
			+ DATABASE_TABLE_GROUPS
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SERVER_ROWID
			+ " long not null default 0, "
			+ KEY_NAME
			+ " text not null, "
			+ KEY_STATE
			+ " integer default 0, "
			+ KEY_DIRTY
			+ " integer default 1, "
			+ KEY_MODIFIED
			+ " integer"
			+ ");";

	/**
	 * A membership row joins a contact_friends _id to a groups _id. It has no dirty column, so
	 * sync finds new rows by server_id 0 and removals by state DELETED.
	 */
	private static final String DATABASE_CREATE_FRIEND_GROUPS = "create table "
			+ DATABASE_TABLE_FRIEND_GROUPS
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_SERVER_ROWID
			+ " long not null default 0, "
			+ KEY_CONTACT_ID
			+ " integer not null default 0, "
			+ KEY_GROUP_ID
			+ " integer not null default 0, "
			+ KEY_STATE
			+ " integer default 0"
			+ ");";

	/**
	 * Hard-deleting a group drops its membership rows.
	 */
	private static final String DATABASE_CREATE_FRIEND_GROUPS_DELETE_TRIGGER_GROUP
	= "create trigger "
			+ "delete_fg_group after delete on "
			+ DATABASE_TABLE_GROUPS
			+ " begin delete from "
			+ DATABASE_TABLE_FRIEND_GROUPS
			+ " where "
			+ KEY_GROUP_ID 
			+ " = old." 
			+ KEY_ROWID + ";" 
			+ "end;";

	/**
	 * Hard-deleting a friend drops its membership rows.
	 */
	private static final String DATABASE_CREATE_FRIEND_GROUPS_DELETE_TRIGGER_FRIEND 
	= "create trigger "
			+ "delete_fg_friend after delete on "
			+ DATABASE_TABLE_CONTACT_FRIENDS
			+ " begin delete from "
			+ DATABASE_TABLE_FRIEND_GROUPS
			+ " where "
			+ KEY_CONTACT_ID
			+ " = old."
			+ KEY_ROWID + ";" + "end;";

	/**
	 * Adding a membership stamps the group's modified with the current Unix seconds, so the group
	 * looks changed.
	 */
	private static final String DATABASE_CREATE_FRIEND_GROUPS_INSERT_TRIGGER = "create trigger "
			+ "create_fg_update after insert on "
			+ DATABASE_TABLE_FRIEND_GROUPS
			+ " begin update "
			+ DATABASE_TABLE_GROUPS
			+ " set "
			+ KEY_MODIFIED
			+ " =  strftime(\"%s\", \"now\") where "
			+ KEY_ROWID
			+ " = new."
			+ KEY_GROUP_ID + ";" + "end;";

	/**
	 * state defaults to 0 (PENDING), the only state fetchAllFriendRequests returns. confirm and
	 * reject are stored exactly as given to createFriendRequest.
	 */
	private static final String DATABASE_CREATE_FRIEND_REQUESTS = "create table "
			+ DATABASE_TABLE_FRIEND_REQUESTS
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ " "
			+ KEY_NAME
			+ " text not null, "
			+ KEY_USERNAME
			+ " text not null, "
			+ KEY_CONFIRM
			+ " text not null, "
			+ KEY_REJECT
			+ " text not null, "
			+ KEY_STATE
			+ " integer not null default 0" + ");";

	private final Context mCtx;

	/**
	 * A SQLiteOpenHelper that creates the whole schema in one place. Its upgrade path and its
	 * reset path both go through dropAllTables followed by onCreate.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Each trigger is created after both the table it watches and the tables its body writes.
		 * For example, delete_fg_friend comes after contact_friends and friend_groups. Keep that
		 * order when adding statements.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE_LISTS);
			db.execSQL(DATABASE_CREATE_LISTS_UPDATE_TRIGGER);
			db.execSQL(DATABASE_CREATE_LISTS_INSERT_TRIGGER);

			db.execSQL(DATABASE_CREATE_ITEMS);
			db.execSQL(DATABASE_CREATE_LISTS_UPDATE_ID_TRIGGER);
			db.execSQL(DATABASE_CREATE_LISTS_DELETE_TRIGGER);
			db.execSQL(DATABASE_CREATE_SERVER_ID_INDEX);
			db.execSQL(DATABASE_CREATE_MODIFY_ITEM_UPDATE_LIST_TRIGGER);
			db.execSQL(DATABASE_CREATE_ITEMS_UPDATE_TRIGGER);
			db.execSQL(DATABASE_CREATE_ITEMS_INSERT_TRIGGER);

			db.execSQL(DATABASE_CREATE_CONTACT_FRIENDS);
			db.execSQL(DATABASE_CREATE_CONTACT_LISTS);
			db.execSQL(DATABASE_CREATE_CONTACT_LISTS_DELETE_LIST_TRIGGER);
			db.execSQL(DATABASE_CREATE_CONTACT_LISTS_DELETE_CONTACT_TRIGGER);
			db.execSQL(DATABASE_CREATE_CONTACT_LISTS_UPDATE_ID_TRIGGER);

			db.execSQL(DATABASE_CREATE_GROUPS);

			db.execSQL(DATABASE_CREATE_FRIEND_GROUPS);
			db.execSQL(DATABASE_CREATE_FRIEND_GROUPS_DELETE_TRIGGER_FRIEND);
			db.execSQL(DATABASE_CREATE_FRIEND_GROUPS_DELETE_TRIGGER_GROUP);
			db.execSQL(DATABASE_CREATE_FRIEND_GROUPS_INSERT_TRIGGER);

			db.execSQL(DATABASE_CREATE_FRIEND_REQUESTS);

			db.execSQL(DATABASE_CREATE_VOTES);
			db.execSQL(DATABASE_CREATE_VOTES_DELETE_ITEMS_TRIGGER);
			db.execSQL(DATABASE_CREATE_VOTES_ITEM_UPDATE_ID_TRIGGER);
			
			db.execSQL(DATABASE_CREATE_CATEGORIES);
			db.execSQL(DATABASE_CREATE_REMEMBER_ITEMS);
		}

		/**
		 * oldVersion and newVersion appear only in the log; every upgrade, from any version, drops
		 * all data and rebuilds the version 7 schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			dropAllTables(db);
			onCreate(db);
		}

		/**
		 * Same drop-and-rebuild as onUpgrade, but on demand; it runs on the handle it is given, so
		 * that handle must be open.
		 */
		public void reset(SQLiteDatabase db) {
			Log.w(TAG, "Resetting database");
			dropAllTables(db);
			onCreate(db);
		}

		/**
		 * IF EXISTS lets this run on a partly built schema. SQLite drops a table's triggers and
		 * indexes with it, so onCreate can recreate them without name clashes.
		 */
		private void dropAllTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LISTS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACT_FRIENDS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACT_LISTS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FRIEND_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FRIEND_REQUESTS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_VOTES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CATEGORIES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_REMEMBER_ITEMS);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DBAdapter(Context ctx) {
		// Only stores the context; no database work happens until open.
		this.mCtx = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DBAdapter open() throws SQLException {
		// Each call builds a new helper. getWritableDatabase runs onCreate or onUpgrade if needed
		// and throws if the file cannot be opened.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the handle through the helper; mDb must not be used after this until open runs
		// again.
		mDbHelper.close();
	}

	public void resetDatabase() {
		// Erases every table's contents and rebuilds the schema on the open handle; it needs a
		// prior open.
		mDbHelper.reset(mDb);
	}

	/**
	 * Stores the server's reply for one local row, found by _id in the table chosen by table.
	 * Lists, items and groups get the server id, the server's modified time, dirty 0, and created
	 * when it is not -1. Friend groups and list shares get only the server id, and votes only get
	 * dirty 0, ignoring serverId. Writing server_id fires the triggers that copy it into items,
	 * contact_lists or votes. Returns true when a row matched.
	 */
	public boolean setSynced(long rowId, long serverId, int modified, int created, int table) {
		String databaseTable = "";
		ContentValues args = new ContentValues();
		switch (table) {
			case TABLE_LIST :
				databaseTable = DATABASE_TABLE_LISTS;
				args.put(KEY_SERVER_ROWID, serverId);
				args.put(KEY_MODIFIED, modified);
				if(created != -1) args.put(KEY_CREATED, created);
				args.put(KEY_DIRTY, DISABLE);
				break;
			case TABLE_ITEM :
				databaseTable = DATABASE_TABLE_ITEMS;
				args.put(KEY_SERVER_ROWID, serverId);
				args.put(KEY_MODIFIED, modified);
				if(created != -1) args.put(KEY_CREATED, created);
				args.put(KEY_DIRTY, DISABLE);
				break;
			case TABLE_GROUP :
				databaseTable = DATABASE_TABLE_GROUPS;
				args.put(KEY_SERVER_ROWID, serverId);
				args.put(KEY_MODIFIED, modified);
				if(created != -1) args.put(KEY_CREATED, created);
				args.put(KEY_DIRTY, DISABLE);
				break;
			case TABLE_FRIEND :
				break;
			case TABLE_FRIEND_GROUP :
				databaseTable = DATABASE_TABLE_FRIEND_GROUPS;
				args.put(KEY_SERVER_ROWID, serverId);
				break;
			case TABLE_FRIEND_LIST :
				databaseTable = DATABASE_TABLE_CONTACT_LISTS;
				args.put(KEY_SERVER_ROWID, serverId);
				break;
			case TABLE_VOTES :
				databaseTable = DATABASE_TABLE_VOTES;
				args.put(KEY_DIRTY, DISABLE);
				break;
		}
		// Runs under the shared lock like the other writes; the table name and values chosen above
		// are used as they are.
		synchronized (lock) {
			return mDb.update(databaseTable, args, KEY_ROWID + "=" + rowId, null) > 0;
		}
	}

	/**
	 * Passes created as -1, which makes setSynced leave the created column alone.
	 */
	public boolean setSynced(long rowId, long serverId, int modified, int table) {
		return setSynced(rowId, serverId, modified, -1, table);
	}
	/**
	 * Create a new LIST with the given name using the supplied values. If the
	 * LIST is successfully created return the new rowId for that list,
	 * otherwise return a -1 to indicate failure.
	 * 
	 * @param title
	 *            the list title
	 * @return rowId or -1 if failed
	 */
	public long createList(String title, long creatorID, long mUID) throws SQLException {
		long result = 0;
		// verifyUniqueList returns a positive _id only for a DELETED list of the current user with
		// the same name, ignoring case, and that row is revived instead of inserting a second one.
		// Example: a synced list "Groceries" was marked DELETED, and the user creates "groceries";
		// result becomes that row's _id.
		result = verifyUniqueList(title, creatorID, mUID);
		if(result > 0) {
			// Setting state to PENDING marks the list dirty and fires set_list_modified. Every
			// item of the revived list is then set DELETED and dirty, so the list comes back empty
			// but keeps its server id.
			this.updateListField(result, KEY_STATE, PENDING);
			this.updateItemStatesForList(result, DELETED, creatorID);
		} else if (result == -1) {
			// -1 means a list with that name and creator exists and cannot be revived. It is
			// reported as ERROR_DUPLICATE_NAME (-2), which stays distinct from the -1 that insert
			// returns on failure.
			result = ERROR_DUPLICATE_NAME;
		} else {
			// No list with that name for this creator: insert only name and creator_id, leaving
			// state, priority, dirty and the rest to column defaults and created to the insert
			// trigger.
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NAME, title);
			initialValues.put(KEY_CREATOR_ID, creatorID);		
			synchronized (lock) {
				result = mDb.insert(DATABASE_TABLE_LISTS, null,
						initialValues);				
			}
		}
		return result;
	}

	/**
	 * Delete the LIST with the given rowId
	 * 
	 * @param rowId
	 *            id of list to delete
	 * @param useServerID - set true to use server id
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteList(long rowId, boolean useServerID) throws SQLException {
		boolean success;
		synchronized (lock) {
			// A hard delete by local or server id, with nothing else marked. The delete triggers
			// remove the list's items, their votes and its share rows.
			success = mDb.delete(DATABASE_TABLE_LISTS, (useServerID ? KEY_SERVER_ROWID : KEY_ROWID)
					+ "=" + rowId, null) > 0;			
		}
		return success;
	}

	/**
	 * Return a Cursor over the list of all LISTS in the database
	 * 
	 * @return Cursor over all lists
	 */
	public Cursor fetchAllLists(boolean showHidden, int order) throws SQLException {
		// Every branch returns _id, server_id, name, hidden, order_by and hide_done, and the two
		// join branches add Incomplete, Priority and, for ORDER_PRIORITYLIST, PrioritySum. DELETED
		// lists are always left out, and hidden ones too unless showHidden.
		String ordering;
		String dir = " ASC";
		String args = KEY_STATE + "<>" + DELETED;
		if(!showHidden) args += " AND " + KEY_HIDDEN + "=" + DISABLE;
		Cursor listCsr;
		String sql;
		switch(order) {
			case ORDER_CREATED:
				ordering = KEY_CREATED;
				// Only this branch sets DESC, so ORDER_CREATED lists newest first while the
				// default branch, on the same column, lists oldest first.
				dir = " DESC";
				listCsr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
						KEY_ROWID,
						KEY_SERVER_ROWID,
						KEY_NAME, 
						KEY_HIDDEN,
						KEY_ORDER_BY,
						KEY_HIDE_DONE}, args, null, null,
						null, ordering + dir);							
				break;
			case ORDER_NAME:	
				ordering = "UPPER(" + KEY_NAME + ")";
				listCsr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
						KEY_ROWID,
						KEY_SERVER_ROWID,
						KEY_NAME, KEY_HIDDEN,
						KEY_ORDER_BY,
						KEY_HIDE_DONE}, args, null, null,
						null, ordering + dir);
				break;
			// The inner join drops lists that have no items. Incomplete counts the PENDING items,
			// so done and deleted items are not counted. Items in any state are joined.
			case ORDER_INCOMPLETE:	
				// The filter is rebuilt with a lists. prefix because items also has a state
				// column, which would make the plain filter ambiguous in the join.
				args = "lists." + KEY_STATE + " <> " + DELETED;
				if(!showHidden) args += " AND lists." + KEY_HIDDEN + " = " + DISABLE;
				sql = "SELECT lists." + KEY_ROWID + " as " + KEY_ROWID + ", " 
					+ "lists." + KEY_SERVER_ROWID+ " as " + KEY_SERVER_ROWID + ", "
					+ "lists." + KEY_NAME+ " as " + KEY_NAME + ", "
					+ "lists." + KEY_HIDDEN+ " as " + KEY_HIDDEN + ", "
					+ "lists." + KEY_ORDER_BY + " as " + KEY_ORDER_BY + ", "
					+ "lists." + KEY_HIDE_DONE+ " as " + KEY_HIDE_DONE + ", "
					+ "sum(items." + KEY_STATE + " = " + PENDING + ") as Incomplete, " 
					+ "max(items." + KEY_PRIORITY + ") as Priority "
					+ "FROM " + DATABASE_TABLE_LISTS 
					+ " INNER JOIN " + DATABASE_TABLE_ITEMS
					+ " WHERE " + args + " AND items." + KEY_LIST_ID 
					+ " = lists." + KEY_ROWID + " GROUP BY lists." + KEY_ROWID
					+ " ORDER BY " + "Incomplete desc, lists." + KEY_NAME + " asc";
				listCsr = mDb.rawQuery(sql, null);
				break;
			// Ranks by highest item priority, then the sum of item priorities, then pending count,
			// then name. Example: list A has priorities 2 and 2, list B has 3 and 0; B comes first
			// on max 3 over 2, even though A's sum of 4 beats B's 3.
			case ORDER_PRIORITYLIST:	
				args = "lists." + KEY_STATE + " <> " + DELETED;
				if(!showHidden) args += " AND lists." + KEY_HIDDEN + " = " + DISABLE;
				sql = "SELECT lists." + KEY_ROWID + " as " + KEY_ROWID + ", " 
					+ "lists." + KEY_SERVER_ROWID+ " as " + KEY_SERVER_ROWID + ", "
					+ "lists." + KEY_NAME+ " as " + KEY_NAME + ", "
					+ "lists." + KEY_HIDDEN+ " as " + KEY_HIDDEN + ", "
					+ "lists." + KEY_ORDER_BY + " as " + KEY_ORDER_BY + ", "
					+ "lists." + KEY_HIDE_DONE+ " as " + KEY_HIDE_DONE + ", "
					+ "sum(items." + KEY_STATE + " = " + PENDING + ") as Incomplete, " 
					+ "max(items." + KEY_PRIORITY + ") as Priority, "
					+ "sum(items." + KEY_PRIORITY + ") as PrioritySum "
					+ "FROM " + DATABASE_TABLE_LISTS 
					+ " INNER JOIN " + DATABASE_TABLE_ITEMS
					+ " WHERE " + args + " AND items." + KEY_LIST_ID 
					+ " = lists." + KEY_ROWID + " GROUP BY lists." + KEY_ROWID
					+ " ORDER BY " + "Priority desc, PrioritySum desc, Incomplete desc, lists." + KEY_NAME + " asc";
				listCsr = mDb.rawQuery(sql, null);
				break;
			// Reached by ORDER_VOTES, ORDER_UNREAD, the bare category flag 8 and any other value.
			// dir keeps its ASC, so these sort by created, oldest first.
			default:
				ordering = KEY_CREATED;
				listCsr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
						KEY_ROWID,
						KEY_SERVER_ROWID,
						KEY_NAME, 
						KEY_HIDDEN,
						KEY_ORDER_BY,
						KEY_HIDE_DONE}, args, null, null,
						null, ordering + dir);
				break;
		}
			
		return listCsr;

	}
	
	/**
	 * Takes the maximum over every item row of the list, including DONE and DELETED ones. A list
	 * with no items gives a SQL NULL here, which is read through getInt.
	 */
	public int fetchMaxPriority(long listId) {
		int maxPrio = 0;
		String sql = "SELECT max(items." + KEY_PRIORITY + ") as Priority FROM "
			+ DATABASE_TABLE_ITEMS + " WHERE " + KEY_LIST_ID + " = " + listId;
		Cursor maxPriorityCsr = mDb.rawQuery(sql, null);
		if(maxPriorityCsr != null) {
			maxPriorityCsr.moveToFirst();
			maxPrio = maxPriorityCsr.getInt(maxPriorityCsr.getColumnIndexOrThrow("Priority"));
		}
		maxPriorityCsr.close();
			
		return maxPrio;
	}

	/**
	 * Same as ORDER_CREATED: newest list first.
	 */
	public Cursor fetchAllLists(boolean showHidden) throws SQLException {
		return fetchAllLists(showHidden, ORDER_CREATED);
	}
	
	/**
	 * Returns every non-DELETED list except listID, hidden ones included, with only _id and name,
	 * sorted by name ignoring case.
	 */
	public Cursor fetchAllListsExcept(long listID )
			throws SQLException {

		String args = KEY_STATE + "<>" + DELETED + " AND " + KEY_ROWID
				+ "<>" + listID;
		return mDb.query(DATABASE_TABLE_LISTS, new String[] { KEY_ROWID,
				KEY_NAME }, args, null, null, null, "UPPER(" + KEY_NAME
				+ ") ASC");

	}

	/**
	 * Every list row, DELETED and hidden ones included, with no filter and no order.
	 */
	public Cursor fetchAllListsIncludingDeleted() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
				KEY_ROWID,
				KEY_SERVER_ROWID, 
				KEY_NAME }, null, null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
        
		return csr;
	}

	/**
	 * Lists marked DELETED but not yet removed. markListForDeletion only marks synced lists, so
	 * these normally have a server id.
	 */
	public Cursor fetchAllDeletedLists() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
				KEY_ROWID,
				KEY_SERVER_ROWID, 
				KEY_NAME }, KEY_STATE + "=" + DELETED, null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
        
		return csr;
	}

	/**
	 * Lists never sent to the server (server_id 0) that are not DELETED. The columns returned are
	 * the ones a push needs: name, priority, state, dirty, hidden and modified.
	 */
	public Cursor fetchAllListsNotOnServer() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_NAME,
				KEY_PRIORITY,
				KEY_STATE,
				KEY_DIRTY,
				KEY_HIDDEN,
				KEY_MODIFIED }, KEY_SERVER_ROWID + "=" + 0 + " AND " + KEY_STATE + "<>" + DELETED, 
				null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
        
		return csr;
	}	
	
	/**
	 * Synced lists with local changes. Unsynced lists are dirty by default but have server_id 0,
	 * so they appear only in fetchAllListsNotOnServer. Synced lists marked DELETED show up here as
	 * well, since marking sets dirty.
	 */
	public Cursor fetchAllDirtyLists() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_NAME,
				KEY_PRIORITY,
				KEY_STATE,
				KEY_DIRTY,
				KEY_HIDDEN,
				KEY_MODIFIED }, KEY_DIRTY + "=" + 1 + " AND " + KEY_SERVER_ROWID + "<>" + 0, 
				null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
        
		return csr;
	}
	
	/**
	 * Matches the item name ignoring case, over non-DELETED items in any list, including hidden or
	 * DELETED lists. Each row gives the list's name plus the item's _id and state.
	 */
	public Cursor fetchAllListsContainingItem(String item) {
		String sql = "SELECT lists." + KEY_NAME + ", " 
			+ "items." + KEY_ROWID + ", "
			+ "items." + KEY_STATE + " "
			+ "FROM " + DATABASE_TABLE_LISTS + ","
			+ DATABASE_TABLE_ITEMS  
			+ " WHERE UPPER(" 
			+ "items." + KEY_NAME + ")=? AND items." 
			+ KEY_LIST_ID + " = lists." + KEY_ROWID + " AND items." 
			+ KEY_STATE + "<>" + DELETED;
		return mDb.rawQuery(sql, new String[] {item.toUpperCase()});
	}

	/**
	 * Return a Cursor positioned at the list that matches the given rowId
	 * 
	 * @param rowId
	 *            id of list to retrieve
	 * @return Cursor positioned to matching list, if found
	 * @throws SQLException
	 *             if list could not be found/retrieved
	 */
	public Cursor fetchList(long rowId, boolean useServerID) throws SQLException {
		// A DISTINCT query on _id or server_id, chosen by useServerID. No match gives an empty
		// cursor, not an exception.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_LISTS, new String[] {
				KEY_ROWID,
				KEY_SERVER_ROWID,
				KEY_NAME,
				KEY_PRIORITY, 
				KEY_STATE,
				KEY_DIRTY,
				KEY_ORDER_BY,
				KEY_HIDDEN,
				KEY_MODIFIED, 
				KEY_CREATOR_ID}, 
				(useServerID ? KEY_SERVER_ROWID : KEY_ROWID) 
				+ "=" + rowId, null, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the LIST using the details provided. The list to be updated is
	 * specified using the rowId, and it is altered to use the name values
	 * passed in
	 * 
	 * @param rowId ID of list to update
	 * @param title value to set list name to
	 * @return true if the list was successfully updated, false otherwise
	 */
	public boolean updateListTitle(long rowId, String title) throws SQLException {
		// Does not check uniqueness; verifyUniqueListWithID is the check that leaves the list
		// itself out. Writing name fires set_list_modified, and dirty is set so the rename syncs.
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, title);
		args.put(KEY_DIRTY, ENABLE);

		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_LISTS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}
	
	/**
	 * field is used as the column name and value as its int value, always with dirty 1. When the
	 * field is state and the value DELETED, the same state and dirty go to every item of the list
	 * first. Example: updateListField(5, KEY_STATE, DELETED) marks list 5 and all its items
	 * DELETED.
	 */
	public boolean updateListField(long rowId, String field, int value) throws SQLException {
		ContentValues args = new ContentValues();
		args.put(field, value);
		args.put(KEY_DIRTY, ENABLE);

		if(field.equals(KEY_STATE) && value == DELETED) {
			synchronized (lock) {
				mDb.update(DATABASE_TABLE_ITEMS, args, KEY_LIST_ID + "=" + rowId,
						null);
			}
		}
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_LISTS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}

	/**
	 * If the list never reached the server, the row is deleted at once, and the triggers take its
	 * items, votes and shares with it. Otherwise it is only marked DELETED, items included, so the
	 * deletion can be sent later.
	 */
	public boolean markListForDeletion(long rowId)
			throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_LISTS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID }, KEY_ROWID + "=" + rowId, 
				null, null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }

        long server_id = csr.getInt(csr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
        csr.close();
        
        if(server_id == 0) {
        	Log.d(TAG, "List " + rowId + " deleted");
        	return deleteList(rowId, false);
        } else {
        	Log.d(TAG, "List " + rowId + " marked for deletion");
        	return updateListField(rowId, KEY_STATE, DELETED);
        }
	}
	
	/**
	 * True when mUID has no other list with the same name ignoring case, DELETED lists included.
	 * The row list_id is left out, so renaming a list to its own name, or changing only its case,
	 * passes.
	 */
	public boolean verifyUniqueListWithID(String name, long list_id, long mUID) {
		
		Cursor mCursor = mDb.query(DATABASE_TABLE_LISTS, new String[] { KEY_ROWID,
				KEY_SERVER_ROWID, KEY_NAME }, 
				"UPPER(" + KEY_NAME + ")= ?" 
				+ " AND " + KEY_ROWID + "<>" + list_id
				+ " AND " + KEY_CREATOR_ID + "=" + mUID, 
				new String[] { name.toUpperCase() }, null, null, null);
		boolean unique = mCursor.getCount() == 0 || mCursor == null;
		mCursor.close();
		return unique;
	}
	
	/**
	 * Looks at the first list of creatorID with this name, ignoring case. Returns 0 when there is
	 * none. Returns the row's _id when it is a DELETED list and creatorID equals mUID, and -1
	 * otherwise.
	 */
	private long verifyUniqueList(String name, long creatorID, long mUID) {
		
		long id = 0;
		
		Cursor mCursor = mDb.query(DATABASE_TABLE_LISTS, new String[] { KEY_ROWID,
				KEY_CREATOR_ID, KEY_NAME, KEY_STATE }, 
				"UPPER(" + KEY_NAME + ")= ? AND " + KEY_CREATOR_ID + "= ?",
				new String[] { name.toUpperCase(), String.valueOf(creatorID) }, null, null, null);
		
		if(mCursor.getCount() == 0 || mCursor == null) {
			// Nothing to do here
		} else {
			mCursor.moveToFirst();
			long oldID = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_CREATOR_ID));
			
			if(oldID == creatorID) {
				if(mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_STATE)) == DELETED && creatorID == mUID) {
					id = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_ROWID));
				} else {
					id = -1;
				}
			}
		}
		
		mCursor.close();
		
		return id;
	}

	/**
	 * creator_id is matched against contact_friends.server_id, so a list whose creator is not
	 * among the stored friends, the user's own lists included, gives ME.
	 */
	public String getOwner(long list_id) {

		String sql = "SELECT " + DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_ROWID + ", "
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_NAME + " "
				+ "FROM " + DATABASE_TABLE_CONTACT_FRIENDS 
				+ ", " + DATABASE_TABLE_LISTS
				+ " WHERE " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_SERVER_ROWID
				+ " = " + DATABASE_TABLE_LISTS + "." + KEY_CREATOR_ID + " AND "
				+ DATABASE_TABLE_LISTS + "." + KEY_ROWID + " = "
				+ list_id;

		Cursor mCursor = mDb.rawQuery(sql, null);
		mCursor.moveToFirst();
		String ownerName;
		if (mCursor != null && mCursor.getCount() > 0) {
			int columnindex = mCursor.getColumnIndex(KEY_NAME);
			ownerName = mCursor.getString(columnindex);
		} else {
			ownerName = ME;
		}
		mCursor.close();
		return ownerName;
	}
	
	/**
	 * Create a new ITEM using the list_id provided. If the item is
	 * successfully created return the new rowId for that item, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param name
	 *            the name of ITEM
	 * @param quantity
	 *            how many to buy
	 * @param listID
	 *            id of list it belongs to
	 * @param creatorId ID of creator
	 * @return rowId or -1 if failed
	 */
	public long createItem(String name, float quantity, String units,
			float price, int state, long listID, long serverListID,
			long creatorId, long modifierId, int priority, int vote, int numVotes,
			int numNotes, int unread, String category)
			throws SQLException {
		// Returns the new _id, the _id of a revived DELETED item, ERROR_DUPLICATE_NAME, or -1 when
		// insert fails.
		long result;
		// The name match here is exact and case-sensitive, unlike the list check, and it sees
		// DELETED rows, which is what lets a deleted item be revived.
		Cursor nameCsr = fetchItemsInListByName(name, listID); 
		if (nameCsr.getCount() > 0) {
			nameCsr.moveToFirst();
			int state_int = nameCsr.getInt(nameCsr.getColumnIndexOrThrow(KEY_STATE));
			if(state_int == DELETED) {
				// Reuses the DELETED row: state goes to PENDING, then updateItem writes name,
				// amounts, price, state, priority, votes and category, keeping unread.
				// serverListID, numVotes, numNotes and unread are not applied here. A synced row
				// keeps its server id, so it lands in fetchAllDirtyItems rather than
				// fetchAllItemsNotOnServer.
				result = nameCsr.getLong(nameCsr.getColumnIndexOrThrow(KEY_ROWID));
				this.updateItemField(result, KEY_STATE, PENDING, modifierId);
				this.updateItem(result, name, quantity, units, price, state, modifierId, priority, vote, category);
			} else {
				// A live item, PENDING or DONE, with exactly this name in the list blocks
				// creation.
				result = ERROR_DUPLICATE_NAME;
			}
		} else {
			ContentValues initialValues = new ContentValues();
			// Categories are stored upper-case, so "Dairy" and "DAIRY" group together. Both cache
			// helpers return -1 and store nothing for an empty string.
			category = category.toUpperCase();
			getCategoryOrCreate(category);
			getItemNameOrCreate(name);
			initialValues.put(KEY_LIST_ID, listID);
			initialValues.put(KEY_SERVER_LIST_ID, serverListID);
			initialValues.put(KEY_NAME, name);
			initialValues.put(KEY_QUANTITY, quantity);
			initialValues.put(KEY_STATE, state);
			initialValues.put(KEY_UNIT, units);
			initialValues.put(KEY_PRICE, price);
			initialValues.put(KEY_CREATOR_ID, creatorId);
			initialValues.put(KEY_MODIFIER_ID, modifierId);
			initialValues.put(KEY_PRIORITY, priority);
			initialValues.put(KEY_VOTES, vote);
			initialValues.put(KEY_NUMVOTES, numVotes);
			initialValues.put(KEY_NUMNOTES, numNotes);
			initialValues.put(KEY_UNREAD, unread);
			initialValues.put(KEY_CATEGORY, category);
			synchronized (lock) {
				result = mDb.insert(DATABASE_TABLE_ITEMS, null, initialValues);				
			}
		}
		nameCsr.close();
		return result;
	}
	
	/**
	 * Create a new ITEM using the list_id provided. If the item is
	 * successfully created return the new rowId for that item, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param name
	 *            the name of ITEM
	 * @param quantity
	 *            how many to buy
	 * @param listID
	 *            id of list it belongs to
	 * @param creatorId ID of creator
	 * @return rowId or -1 if failed
	 */
	public long createItem(String name, float quantity, String units,
			float price, long listID, long serverListID,
			long creatorId, int priority, int vote, String category)
			throws SQLException {
		// Starts the item PENDING, uses the creator as the modifier, and zeroes numVotes, numNotes
		// and unread.
		return createItem(name, quantity, units, price, PENDING, listID, serverListID, creatorId, creatorId, priority, vote, 0, 0, 0, category);
	}
	
	public long createItem(String name, float quantity, String units,
			float price, long listID,
			long creatorId, int priority, int vote, String category)
			throws SQLException {
		// Looks up the list's server id by local _id. It stays 0 when the list is missing or
		// unsynced, and update_items fills it once the list gets a server id.
		Cursor listCsr = fetchList(listID, false);
		long serverListID = 0;
		if(listCsr.getCount() == 0) {
			// Something went badly wrong
		} else {
			listCsr.moveToFirst();
			serverListID = listCsr.getLong(listCsr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
		}
		listCsr.close();
		return createItem(name, quantity, units, price, PENDING, listID, serverListID, creatorId, creatorId, priority, vote, 0, 0, 0, category);
	}
	
	public long createItem(String name, long listID, long serverListID,
			long creatorId) throws SQLException {
		// Makes a bare item: quantity 0, empty unit and category, price 0, priority 0, votes
		// ENABLE.
		return createItem(name, 0, "", 0, PENDING, listID, serverListID, creatorId, creatorId, 0, ENABLE, 0, 0, 0, "");
	}

	public long createItem(String name, long listID, long creatorId)
			throws SQLException {
		// Same lookup as the other overload: the server list id comes from the local list row, or
		// stays 0.
		Cursor listCsr = fetchList(listID, false);
		long serverListID = 0;
		if(listCsr.getCount() == 0) {
			// Something went badly wrong
		} else {
			listCsr.moveToFirst();
			serverListID = listCsr.getLong(listCsr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
		}
		listCsr.close();
		return createItem(name, 0, "", 0, PENDING, listID, serverListID, creatorId, creatorId, 0, ENABLE, 0, 0, 0, "");
	}
	
	/**
	 * Returns 0 when itemID does not exist; otherwise it returns whatever createItem returns for
	 * the copy.
	 */
	public long copyItemToList(long itemID, long listID, long creatorID) {
		long id;
		Cursor itemCsr = fetchItem(itemID, false);
		if(itemCsr.getCount() > 0) {
			itemCsr.moveToFirst();
			
			String name = itemCsr.getString(itemCsr.getColumnIndexOrThrow(KEY_NAME));
			float qty = itemCsr.getFloat(itemCsr.getColumnIndexOrThrow(KEY_QUANTITY));
			String units = itemCsr.getString(itemCsr.getColumnIndexOrThrow(KEY_UNIT));
			float price = itemCsr.getFloat(itemCsr.getColumnIndexOrThrow(KEY_PRICE));	
			int prio = itemCsr.getInt(itemCsr.getColumnIndexOrThrow(KEY_PRIORITY));
			int votes = itemCsr.getInt(itemCsr.getColumnIndexOrThrow(KEY_VOTES));
			String category = itemCsr.getString(itemCsr.getColumnIndexOrThrow(KEY_CATEGORY));	
			
			// The nine-argument createItem resolves the target's server list id and applies the
			// duplicate rules. Only name, quantity, unit, price, priority, votes and category
			// carry over; the copy starts PENDING with no tally, notes or unread.
			id = this.createItem(name, qty, units, price, listID, creatorID, prio, votes, category);

			itemCsr.close();
		} else {
			id = 0;
			itemCsr.close();
		}
		
		return id;
	}
	
	/**
	 * Returns the createItem result, or 0 when itemID does not exist.
	 */
	public long moveItemToList(long itemID, long listID, long creatorID) {
		long id;
		Cursor itemCsr = fetchItem(itemID, false);
		if(itemCsr.getCount() > 0) {
			itemCsr.moveToFirst();
			
			String name = itemCsr.getString(itemCsr.getColumnIndexOrThrow(KEY_NAME));
			float qty = itemCsr.getFloat(itemCsr.getColumnIndexOrThrow(KEY_QUANTITY));
			String units = itemCsr.getString(itemCsr.getColumnIndexOrThrow(KEY_UNIT));
			float price = itemCsr.getFloat(itemCsr.getColumnIndexOrThrow(KEY_PRICE));	
			int prio = itemCsr.getInt(itemCsr.getColumnIndexOrThrow(KEY_PRIORITY));
			int votes = itemCsr.getInt(itemCsr.getColumnIndexOrThrow(KEY_VOTES));
			String category = itemCsr.getString(itemCsr.getColumnIndexOrThrow(KEY_CATEGORY));	
			
			id = this.createItem(name, qty, units, price, listID, creatorID, prio, votes, category);
			itemCsr.close();
			// A non-negative id means the target list now holds the item, so the source is marked,
			// or deleted if never synced. ERROR_DUPLICATE_NAME and -1 leave the source untouched.
			// Example: moving an item into its own list finds itself as a live duplicate, returns
			// -2 and changes nothing.
			if(id >= 0) {
				this.markItemForDeletion(itemID, creatorID);
			}
		} else {
			id = 0;
			itemCsr.close();
		}
		
		return id;
	}

	/**
	 * Delete the item with the given rowId
	 * 
	 * @param rowId
	 *            id of item to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteItem(long rowId, boolean useServerID) throws SQLException {
		boolean success;
		synchronized (lock) {
			// A hard delete by local or server id; delete_votes_item then removes the item's
			// votes.
			success = mDb.delete(DATABASE_TABLE_ITEMS, (useServerID ? KEY_SERVER_ROWID : KEY_ROWID)
					+ "=" + rowId, null) > 0;			
		}
		return success;
	}

	
	/**
	 * Items never sent to the server that are not DELETED, with the columns a create request
	 * needs. Unsynced items that get removed are deleted outright by markItemForDeletion, so they
	 * never reach this cursor.
	 */
	public Cursor fetchAllItemsNotOnServer() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID,
				KEY_SERVER_ROWID,
				KEY_SERVER_LIST_ID,
				KEY_NAME,
				KEY_QUANTITY,
				KEY_UNIT,
				KEY_PRICE,
				KEY_CATEGORY,
				KEY_STATE,
				KEY_PRIORITY,
				KEY_VOTES,
				KEY_NUMNOTES}, 
				KEY_SERVER_ROWID + "=0 AND " + KEY_STATE + "<>" + DELETED, 
				null, 
				null, 
				null,
				null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
        
		return csr;
	}
	
	/**
	 * Synced items with local changes, DELETED ones included. Together with
	 * fetchAllItemsNotOnServer it covers every item that needs a push, and the two never overlap
	 * on server_id.
	 */
	public Cursor fetchAllDirtyItems() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID,
				KEY_SERVER_ROWID,
				KEY_SERVER_LIST_ID,
				KEY_NAME,
				KEY_QUANTITY,
				KEY_UNIT,
				KEY_PRICE,
				KEY_CATEGORY,
				KEY_STATE,
				KEY_PRIORITY,
				KEY_VOTES,
				KEY_NUMNOTES}, 
				KEY_DIRTY + "=" + 1 + " AND " + KEY_SERVER_ROWID + "<>" + 0, 
				null, 
				null, 
				null,
				null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
        
		return csr;
	}
	
	/**
	 * Builds an ORDER BY string for items from a stored or chosen order code. Example: 10 is 8|2,
	 * which gives "category, priority DESC, UPPER(name) ASC"; 3 alone gives "state, UPPER(name)
	 * ASC".
	 */
	private String getOrderString(int order) {
		String ordering = "";
		
		if((order & ORDER_CATEGORY_FLAG) == 0) {
			// Nothing to do here
		} else {
			ordering += KEY_CATEGORY + ", ";
		}
		
		// Masks off the category bit so the switch sees only the mode 0 to 5.
		switch (order & ( ~ORDER_CATEGORY_FLAG)) {
			case ORDER_CREATED:
				ordering += KEY_CREATED + " ASC";
				break;
			case ORDER_NAME:	
				ordering += "UPPER(" + KEY_NAME + ") ASC";
				break;
			case ORDER_PRIORITY:	
				ordering += KEY_PRIORITY + " DESC, "
						+ "UPPER(" + KEY_NAME + ") ASC";
				break;
			// state sorts ascending, so PENDING (0) comes before DONE (1), then names within each.
			case ORDER_DONE:	
				ordering += KEY_STATE + ", "
				+ "UPPER(" + KEY_NAME + ") ASC";
				break;
			case ORDER_VOTES:	
				ordering += KEY_NUMVOTES + " DESC, "
				+ "UPPER(" + KEY_NAME + ") ASC";
				break;
			case ORDER_UNREAD:	
				ordering += KEY_UNREAD + " DESC, "
						+ "UPPER(" + KEY_NAME + ") ASC";
				break;
			// Modes 6 and 7, or 14 and 15 with the flag, land here. No direction is given, so
			// SQLite sorts ascending.
			default:
				ordering += KEY_CREATED;
				break;
		}
		
		return ordering;
	}
	
	public Cursor fetchAllItemsForList(long listID, int order, boolean hideDone)
			throws SQLException {
		String ordering = getOrderString(order);
		// DELETED items are always hidden; with hideDone, DONE items are hidden too, leaving only
		// PENDING ones.
		String args = KEY_LIST_ID + "=" + listID + " AND " + KEY_STATE + "<>" + DELETED;
		if(hideDone) {
			args += " AND " + KEY_STATE + "<>" + DONE;
		}
		return mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_NAME,
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_CATEGORY, 
				KEY_STATE,
				KEY_PRIORITY, 
				KEY_VOTES, 
				KEY_NUMVOTES,
				KEY_NUMNOTES,
				KEY_UNREAD,
				KEY_MODIFIED }, 
				args, 
				null, 
				null,
				null, 
				ordering);

	}
	
	public Cursor fetchAllItemsForList(long listID)
		throws SQLException {
		// ORDER_CREATED without the category flag: the list's items oldest first, DONE ones
		// included.
		return fetchAllItemsForList(listID, ORDER_CREATED,false);
	}

	/**
	 * Only DONE items of the list, in no set order; DELETED rows cannot match state DONE.
	 */
	public Cursor fetchAllDoneItemsForList(long listID)
	throws SQLException {

		return mDb.query(DATABASE_TABLE_ITEMS, new String[] { KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_NAME, 
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_STATE,
				KEY_PRIORITY, 
				KEY_VOTES, 
				KEY_NUMNOTES}, 
				KEY_LIST_ID + "=" + listID + " AND " + KEY_STATE + "=" + DONE, 
				null, 
				null,
				null, 
				null);

	}
	
	/**
	 * Filters only on unread, so rows in any state, DELETED included, are returned.
	 */
	public Cursor fetchAllUnreadItemsForList(long listID)
	throws SQLException {

		return mDb.query(DATABASE_TABLE_ITEMS, new String[] { KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_NAME, 
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_STATE,
				KEY_PRIORITY, 
				KEY_VOTES, 
				KEY_NUMNOTES}, 
				KEY_LIST_ID + "=" + listID + " AND " + KEY_UNREAD + "=" + ENABLE, 
				null, 
				null,
				null, 
				null);

	}
	
	/**
	 * Counts PENDING items of the list; DONE and DELETED rows are not counted.
	 */
	public int fetchAllItemsNotDoneByListId(long listID) throws SQLException {
		int total = 0;
		Cursor mCursor = mDb.query(DATABASE_TABLE_ITEMS, new String[] { KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_NAME, 
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_STATE,
				KEY_PRIORITY, 
				KEY_VOTES, 
				KEY_NUMNOTES}, 
				KEY_LIST_ID + "=" + listID + " AND " + KEY_STATE + "=" + PENDING, 
				null, 
				null,
				null, 
				null);
		// moveToFirst fails on an empty result and total stays 0; otherwise the row count is the
		// answer.
		if (mCursor != null && mCursor.moveToFirst()) {
			total = mCursor.getCount();
		}
		mCursor.close();
		return total;
	}
	
	/**
	 * An exact, case-sensitive name match that includes DELETED rows and returns only _id and
	 * state. createItem's revive logic depends on it seeing DELETED rows.
	 */
	public Cursor fetchItemsInListByName(String name, long list_id)
			throws SQLException {
		String query = "SELECT " + KEY_ROWID + "," + KEY_STATE + " FROM "
				+ DATABASE_TABLE_ITEMS + " WHERE " + KEY_LIST_ID + "="
				+ list_id + " AND " + KEY_NAME + "=?";
		return mDb.rawQuery(query, new String[] { name });
	}
	
	public Cursor fetchAllItemsInListForCategory(long list_id, String category)
			throws SQLException {
		// Exact category match in items of any state, oldest first by created. Callers should pass
		// the upper-case form stored by createItem.
		return mDb.rawQuery("SELECT " + KEY_ROWID + ", " + KEY_CREATED
				+ " FROM " + DATABASE_TABLE_ITEMS + " WHERE " + KEY_LIST_ID
				+ "=" + list_id + " AND " + KEY_CATEGORY
				+ "=?" + " ORDER BY " + KEY_CREATED + " ASC",
				new String[] { category });
	}
	
	/**
	 * Lists every non-DELETED item in every list, with its list's _id, name, order_by and
	 * hide_done first. The result has two _id and two name columns, the list's first, and rows
	 * come in no set order.
	 */
	public Cursor fetchAllItemsInMain() throws SQLException {
		String query = "SELECT " + DATABASE_TABLE_LISTS + "." + KEY_ROWID + ","
				+ DATABASE_TABLE_LISTS + "." + KEY_NAME + "," 
				+ DATABASE_TABLE_LISTS + "." + KEY_ORDER_BY + ","
				+ DATABASE_TABLE_LISTS + "." + KEY_HIDE_DONE + ",";
		query += DATABASE_TABLE_ITEMS + "." + KEY_ROWID + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_NAME + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_STATE + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_PRIORITY + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_QUANTITY + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_UNIT + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_PRICE + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_CATEGORY + ","
			+ DATABASE_TABLE_ITEMS + "." + KEY_SERVER_LIST_ID + " "
			+ "FROM " + DATABASE_TABLE_ITEMS
			+ "," + DATABASE_TABLE_LISTS + " WHERE "
			+ DATABASE_TABLE_ITEMS + "." + KEY_LIST_ID 
			+ "=" + DATABASE_TABLE_LISTS + "." + KEY_ROWID + " AND "
			+ DATABASE_TABLE_ITEMS + "." + KEY_STATE + "<>" + DELETED;
		return mDb.rawQuery(query, null);
	}

	/**
	 * A substring search: the argument is wrapped in % and matched with LIKE. SQLite LIKE ignores
	 * ASCII case, and % or _ typed in the name act as wildcards. The cast needs a String at
	 * runtime.
	 */
	public Cursor fetchAllItemsByName(CharSequence name) throws SQLException {
		String query = "SELECT " + DATABASE_TABLE_LISTS + "." + KEY_ROWID + ","
				+ DATABASE_TABLE_LISTS + "." + KEY_NAME + "," 
				+ DATABASE_TABLE_LISTS + "." + KEY_ORDER_BY + ","
				+ DATABASE_TABLE_LISTS + "." + KEY_HIDE_DONE + ",";
		query += DATABASE_TABLE_ITEMS + "." + KEY_ROWID + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_NAME + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_STATE + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_PRIORITY + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_QUANTITY + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_UNIT + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_PRICE + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_CATEGORY + ","
				+ DATABASE_TABLE_ITEMS + "." + KEY_SERVER_LIST_ID + " "
				+ "FROM " + DATABASE_TABLE_ITEMS
				+ "," + DATABASE_TABLE_LISTS + " WHERE "
				+ DATABASE_TABLE_ITEMS + "." + KEY_NAME + " LIKE ? AND "
				+ DATABASE_TABLE_ITEMS + "." + KEY_LIST_ID 
				+ "=" + DATABASE_TABLE_LISTS + "." + KEY_ROWID + " AND "
				+ DATABASE_TABLE_ITEMS + "." + KEY_STATE + "<>" + DELETED;
		return mDb.rawQuery(query, new String[]{'%' + (String) name + '%'});
	}
	
	/**
	 * The same LIKE substring search, limited to one list's non-DELETED items and ordered by
	 * getOrderString. Example: order 1 with "mil" returns "Milk" and "Oat milk" by name.
	 */
	public Cursor fetchAllItemsForListByName(long listId, int order, CharSequence name) throws SQLException {			
		String ordering = getOrderString(order);
		String query = "SELECT " + KEY_ROWID + "," + KEY_NAME + ","
				+ KEY_NAME + "," + KEY_STATE + "," + KEY_PRIORITY + ","
				+ KEY_QUANTITY + "," + KEY_UNIT + "," + KEY_PRICE
				+ "," + KEY_CATEGORY + "," + KEY_UNREAD + "," + KEY_VOTES
				+ "," + KEY_NUMVOTES + "," + KEY_NUMNOTES + "," + KEY_MODIFIED
				+ "," + KEY_SERVER_ROWID + " FROM " + DATABASE_TABLE_ITEMS
				+ " WHERE " + KEY_NAME + " LIKE ? AND " + KEY_LIST_ID + "="
				+ listId + " AND " + KEY_STATE + "<>" + DELETED
				+ " ORDER BY " + ordering;
		return mDb.rawQuery(query, new String[] { '%' + (String) name + '%' });
	}
	
	/**
	 * Finds items by the list's server id, in any state, DELETED included.
	 */
	public Cursor fetchAllItemsForListServerId(long listID)
			throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_NAME,
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_STATE,
				KEY_PRIORITY, 
				KEY_VOTES, 
				KEY_NUMNOTES}, 
				KEY_SERVER_LIST_ID + "=" + listID, 
				null, 
				null, 
				null,
				null);
		if (csr != null) {
			csr.moveToFirst();
		}
		return csr;
	}

	/**
	 * DELETED items from every list, mostly synced rows whose removal still has to be sent.
	 */
	public Cursor fetchAllDeletedItems() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_NAME,
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_STATE,
				KEY_PRIORITY, 
				KEY_VOTES }, 
				KEY_STATE + "=" + DELETED, 
				null, null,
				null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
		
		return csr;
	}

	/**
	 * Return a Cursor positioned at the item that matches the given rowId
	 * 
	 * @param rowId
	 *            id of ITEM to retrieve
	 * @param useServerID
	 * @return Cursor positioned to matching item, if found
	 * @throws SQLException
	 *             if item could not be found/retrieved
	 */
	public Cursor fetchItem(long rowId, boolean useServerID) throws SQLException {

		// A DISTINCT query on _id or server_id, chosen by useServerID. No match gives an empty
		// cursor; updateItem and the copy and move methods read it.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID,
				KEY_LIST_ID, 
				KEY_SERVER_ROWID,
				KEY_SERVER_LIST_ID,
				KEY_NAME, 
				KEY_CATEGORY, 
				KEY_QUANTITY, 
				KEY_UNIT, 
				KEY_PRICE, 
				KEY_STATE, 
				KEY_DIRTY, 
				KEY_PRIORITY, 
				KEY_VOTES, 
				KEY_NUMNOTES,
				KEY_NUMVOTES,
				KEY_CREATED,
				KEY_UNREAD,
				KEY_MODIFIED },
				(useServerID ? KEY_SERVER_ROWID : KEY_ROWID) + "=" + rowId, 
				null, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the item using the details provided. The item to be updated is
	 * specified using the rowId, and it is altered to use the values passed in
	 * 
	 * @param rowId
	 *            id of item to update
	 * @param name
	 *            value to set ITEM name to
	 * @param quantity
	 *            value to set item quantity to
	 * @return true if the item was successfully updated, false otherwise
	 */
	public boolean updateItem(long rowId, String name, float quantity,
			String unit, float price, int state, long modifierId, int priority, int vote, int unread, String category)
			throws SQLException {
		// getCategoryOrCreate upper-cases on its own, so it gets the raw value, while the
		// upper-case copy is what the item row stores.
		getCategoryOrCreate(category);
		getItemNameOrCreate(name);
		category = category.toUpperCase();
		ContentValues args = new ContentValues();
		// Reads the stored unread flag before writing, so rowId must name an existing item; the
		// existing comment below explains how the flags combine.
		Cursor itemCsr = this.fetchItem(rowId, false);
		itemCsr.moveToFirst();
		int isUnread = itemCsr.getInt(itemCsr.getColumnIndexOrThrow(KEY_UNREAD));
		itemCsr.close();
		args.put(KEY_NAME, name);
		args.put(KEY_QUANTITY, quantity);
		args.put(KEY_UNIT, unit);
		args.put(KEY_PRICE, price);
		args.put(KEY_STATE, state);
		args.put(KEY_MODIFIER_ID, modifierId);
		args.put(KEY_DIRTY, ENABLE);
		args.put(KEY_PRIORITY, priority);
		args.put(KEY_VOTES, vote);
		// Unread can be raised here but never cleared. Stored 1 with unread 0 gives 1, and stored
		// 0 with unread 1 gives 1. Only markItemRead, markAllItemsReadForList and
		// markAllItemsRead clear it.
		args.put(KEY_UNREAD, unread+isUnread > 0?1:0);
		args.put(KEY_CATEGORY, category);
		synchronized (lock) { 			
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}

	public boolean updateItem(long rowId, String name, float quantity,
			String unit, float price, int state, long modifierId, int priority, int vote, String category)
			throws SQLException {
		return updateItem(rowId, name, quantity, unit, price, state, modifierId, priority, vote, 0, category);
	}
	
	public boolean updateItemStatesForList(long listId, int state, long modifierId)
			throws SQLException {
		// Applies the state to every item of the list, whatever its current state, and sets dirty
		// and the modifier. Writing state fires set_item_modified for each row.
		ContentValues args = new ContentValues();
		args.put(KEY_STATE, state);
		args.put(KEY_DIRTY, ENABLE);
		args.put(KEY_MODIFIER_ID, modifierId);
		
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_LIST_ID + "="
					+ listId, null) > 0;			
		}
	}

	/**
	 * Writes one int column of an item, named by field. A modifierId below 0 leaves modifier_id
	 * unchanged.
	 */
	public boolean updateItemField(long rowId, String field, int value, long modifierId) throws SQLException {
		ContentValues args = new ContentValues();

		args.put(field, value);
		// Changes to unread and numnotes do not set dirty, so they alone do not put the item in
		// fetchAllDirtyItems.
		if(!field.equals(KEY_UNREAD) && !field.equals(KEY_NUMNOTES)) 
			args.put(KEY_DIRTY, ENABLE);
		if(modifierId > -1)
			args.put(KEY_MODIFIER_ID, modifierId);
		
		synchronized (lock) { 			
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}
	
	/**
	 * rowId is the list's _id, and check chooses DONE or PENDING for all its non-DELETED items.
	 * Rows already in that state are skipped, so false means none changed. Example: checking a
	 * list whose items are all DONE returns false.
	 */
	public boolean updateAllCheck(long rowId, boolean check) throws SQLException {
		int newState = check?DONE:PENDING;
		ContentValues args = new ContentValues();
		args.put(KEY_STATE, newState);
		args.put(KEY_DIRTY, ENABLE);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_LIST_ID + "=" + rowId 
				+ " AND " + KEY_STATE + "<>" + DELETED
				+ " AND " + KEY_STATE + "<>" + newState,
				null) > 0;			
		}
	}

	/**
	 * Returns the number of rows changed. dirty is not set here, and the category is created in
	 * the cache if it is new.
	 */
	public int updateItemCategory(long rowId, String category)
			throws SQLException {
		getCategoryOrCreate(category);
		category = category.toUpperCase();
		ContentValues args = new ContentValues();
		args.put(KEY_CATEGORY, category);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_ROWID + "=" + rowId,
					null);			
		}
	}
	
	/**
	 * If the item never reached the server it is deleted, along with its votes; otherwise it is
	 * marked DELETED and dirty with this modifier.
	 */
	public boolean markItemForDeletion(long rowId, long modifierId)
			throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_LIST_ID,
				KEY_CATEGORY }, KEY_ROWID + "=" + rowId, 
				null, null, null, null, null);
		if(csr == null) return false;
        csr.moveToFirst();

        long server_id = csr.getInt(csr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
        csr.close();
        if(server_id == 0) {
        	Log.d(TAG, "Item " + rowId + " deleted");
        	return this.deleteItem(rowId, false);
        } else {
        	Log.d(TAG, "Item " + rowId + " marked for deletion");
        	return this.updateItemField(rowId, KEY_STATE, DELETED, modifierId);
        }
	}
	
	/**
	 * Applies markItemForDeletion to every DONE item of the list. The result becomes false at the
	 * first row that is not removed or marked.
	 */
	public boolean markAllDoneItemsForDeletion(long listId, long modifierId) {
		Cursor csr = mDb.query(DATABASE_TABLE_ITEMS, new String[] {
				KEY_ROWID }, KEY_LIST_ID + "=" + listId 
				+ " AND " + KEY_STATE + "=" + DONE, 
				null, null, null, null);
		csr.moveToFirst();
		boolean success = true;
		while(!csr.isAfterLast()) {	
			success = success && this.markItemForDeletion(csr.getLong(csr.getColumnIndexOrThrow(KEY_ROWID)), modifierId);
			csr.moveToNext();
		}	
	    csr.close(); 
	    return success; 
	}
	
	/**
	 * Clears unread on every item of every list, without setting dirty.
	 */
	public boolean markAllItemsRead() {
		ContentValues args = new ContentValues();
		args.put(KEY_UNREAD, DISABLE);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, null, null) > 0;			
		}
	}
	
	/**
	 * Clears unread on all items of one list, without setting dirty.
	 */
	public boolean markAllItemsReadForList(long listId) {
		ContentValues args = new ContentValues();
		args.put(KEY_UNREAD, DISABLE);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_LIST_ID + "=" + listId, null) > 0;			
		}
	}
	
	/**
	 * Clears unread on one item, without setting dirty.
	 */
	public boolean markItemRead(long rowId) {
		ContentValues args = new ContentValues();
		args.put(KEY_UNREAD, DISABLE);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_ROWID + "=" + rowId, null) > 0;			
		}
	}
	
	/**
	 * Same lookup as getOwner, on the item's creator_id; no matching friend gives ME.
	 */
	public String getItemCreator(long item_id) {

		String sql = "SELECT " + DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_ROWID + ", "
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_NAME + " "
				+ "FROM " + DATABASE_TABLE_CONTACT_FRIENDS 
				+ ", " + DATABASE_TABLE_ITEMS
				+ " WHERE " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_SERVER_ROWID
				+ " = " + DATABASE_TABLE_ITEMS + "." + KEY_CREATOR_ID + " AND "
				+ DATABASE_TABLE_ITEMS + "." + KEY_ROWID + " = "
				+ item_id;

		Cursor mCursor = mDb.rawQuery(sql, null);
		mCursor.moveToFirst();
		String ownerName;
		if (mCursor != null && mCursor.getCount() > 0) {
			int columnindex = mCursor.getColumnIndex(KEY_NAME);
			ownerName = mCursor.getString(columnindex);
		} else {
			ownerName = ME;
		}
		mCursor.close();
		return ownerName;
	}
	
	/**
	 * Matches modifier_id against friends' server ids. When nothing matches, useI chooses "I"
	 * instead of ME.
	 */
	public String getItemModifier(long item_id, boolean useI) {

		String sql = "SELECT " + DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_ROWID + ", "
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_NAME + " "
				+ "FROM " + DATABASE_TABLE_CONTACT_FRIENDS 
				+ ", " + DATABASE_TABLE_ITEMS
				+ " WHERE " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_SERVER_ROWID
				+ " = " + DATABASE_TABLE_ITEMS + "." + KEY_MODIFIER_ID + " AND "
				+ DATABASE_TABLE_ITEMS + "." + KEY_ROWID + " = "
				+ item_id;

		Cursor mCursor = mDb.rawQuery(sql, null);
		mCursor.moveToFirst();
		String ownerName;
		if (mCursor != null && mCursor.getCount() > 0) {
			int columnindex = mCursor.getColumnIndex(KEY_NAME);
			ownerName = mCursor.getString(columnindex);
		} else {
			ownerName = useI?"I":ME;
		}
		mCursor.close();
		return ownerName;
	}
	
	public String getItemModifier(long item_id) {
		return getItemModifier(item_id, false);
	}

	/**
	 * Dedupes on contact_id: an existing row gives 0 and nothing changes. A new row starts with
	 * server_id 0 and friend 0 (PENDING).
	 */
	public long createContactFriend(long contactId, String name)
			throws SQLException {
		long returnValue;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_CONTACT_ID, contactId);
		Cursor queryCursor = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, null,
				KEY_CONTACT_ID + "=" + contactId, null, null, null,
				null);

		if (queryCursor.getCount() == 0) {
			synchronized (lock) {
				returnValue = mDb.insert(DATABASE_TABLE_CONTACT_FRIENDS, null,
						initialValues);				
			}
		} else {
			returnValue = 0;
		}
		queryCursor.close();
		return returnValue;
	}

	/**
	 * Inserts without a duplicate check; contact_id stays 0 and friend takes the given state.
	 */
	public long createContactFriendFromServer(long serverId,
			String name, int friend) throws SQLException {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_SERVER_ROWID, serverId);
		initialValues.put(KEY_FRIEND, friend);
		
		synchronized (lock) {
			return mDb.insert(DATABASE_TABLE_CONTACT_FRIENDS, null,
					initialValues);			
		}
	}

	/**
	 * Sets the friend state and name. dirty is not used because contact_friends has no such
	 * column.
	 */
	public boolean updateFriend(long rowId, String name, int state)
			throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_FRIEND, state);
		args.put(KEY_NAME, name);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_CONTACT_FRIENDS, args, KEY_ROWID + "="
					+ rowId, null) > 0;			
		}
	}
	
	public boolean updateFriendState(long rowId, int state)
			throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_FRIEND, state);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_CONTACT_FRIENDS, args, KEY_ROWID + "="
					+ rowId, null) > 0;			
		}
	}
	
	/**
	 * Stores the server id together with the new friend state in one update.
	 */
	public boolean updateFriendServerId(long rowId, long serverId, int state)
			throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_FRIEND, state);
		args.put(KEY_SERVER_ROWID, serverId);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_CONTACT_FRIENDS, args, KEY_ROWID + "="
					+ rowId, null) > 0;			
		}
	}

	public boolean deleteContactFriend(long rowId, boolean useServer)
			throws SQLException {

		synchronized (lock) {
			// A hard delete by local or server id; the triggers remove the friend's list shares
			// and group memberships.
			return mDb.delete(DATABASE_TABLE_CONTACT_FRIENDS, (useServer ? KEY_SERVER_ROWID : KEY_ROWID)
					+ "=" + rowId, null) > 0;			
		}
	}
	
	/**
	 * A friend with no server id, or one whose state is NOT_REGISTERED, is deleted outright.
	 * Otherwise the friend column becomes DELETED.
	 */
	public boolean markFriendForDeletion (long rowId) 
				throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_FRIEND }, KEY_ROWID + "=" + rowId, 
				null, null, null, null, null);
        if(csr != null) {
        	csr.moveToFirst(); 	
        }

        long server_id = csr.getLong(csr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
        int state = csr.getInt(csr.getColumnIndexOrThrow(KEY_FRIEND));
        csr.close();
        
        if(server_id == 0 || state == NOT_REGISTERED) {
        	Log.d(TAG, "Friend " + rowId + " deleted");
        	return this.deleteContactFriend(rowId, false);
        } else {
        	Log.d(TAG, "Friend " + rowId + " marked for deletion");
        	return this.updateFriendState(rowId, DELETED);
        }    
	}
	
	/**
	 * Leaves out DELETED and NOT_A_FRIEND rows and sorts by name ignoring case. PENDING and
	 * NOT_REGISTERED friends are included.
	 */
	public Cursor fetchAllFriends() throws SQLException {

		return mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_CONTACT_ID, 
				KEY_NAME, 
				KEY_FRIEND }, 
				KEY_FRIEND + "<>" + DELETED + " AND " + KEY_FRIEND + "<>" + NOT_A_FRIEND, null, null, null, "UPPER(" + KEY_NAME + ")");
	}

	/**
	 * buffer is a caller-built WHERE clause whose ? marks are filled from args. The state filters
	 * are appended only when buffer is not null, so a null buffer returns every row in any state.
	 */
	public Cursor fetchFriends(StringBuilder buffer, String [] args)
	throws SQLException {

	    Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_NAME, 
				KEY_FRIEND },
				buffer == null ? null : (buffer.toString() + " AND " + KEY_FRIEND + "<>" + PENDING 
						+ " AND " + KEY_FRIEND + "<>" + DELETED
						+ " AND " + KEY_FRIEND + "<>" + NOT_A_FRIEND),
				args,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the friend that matches the given rowId
	 * 
	 * @param rowId
	 *            id of friend to retrieve
	 * @return Cursor positioned to matching friend, if found
	 */
	public Cursor fetchFriend(long rowId) {

		// A DISTINCT lookup by local _id; no match gives an empty cursor.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_NAME, 
				KEY_FRIEND },
				KEY_ROWID + "=" + rowId, null, null,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	/**
	 * A lookup by server id, returning any friend state.
	 */
	public Cursor fetchFriendByServerID(long serverId) {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_NAME, 
				KEY_FRIEND },
				KEY_SERVER_ROWID + "=" + serverId, null, null,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	/**
	 * A lookup by server id that only matches rows in NOT_A_FRIEND state.
	 */
	public Cursor fetchNotFriendByServerID(long serverId) {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_NAME, 
				KEY_FRIEND },
				KEY_SERVER_ROWID + "=" + serverId 
				+ " AND " + KEY_FRIEND + "=" + NOT_A_FRIEND, 
				null, null,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Matches the name exactly, ignoring case. It leaves out PENDING and DELETED rows but keeps
	 * NOT_A_FRIEND ones.
	 */
	public Cursor fetchFriends(String contact_name)
			throws SQLException {

		Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID,
				KEY_NAME, 
				KEY_FRIEND },
				"UPPER(" + KEY_NAME + ") = ?" + " AND " + KEY_FRIEND
						+ "<>" + PENDING + " AND " + KEY_FRIEND
						+ "<>" + DELETED, new String[] { contact_name
						.toUpperCase() }, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Friends marked DELETED, whose removal still has to be sent.
	 */
	public Cursor fetchAllDeletedFriends() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
					KEY_ROWID, 
					KEY_SERVER_ROWID, 
					KEY_NAME }, 
				KEY_FRIEND + "=" + DELETED, null, null, 
				null, null);
			
		if(csr != null) {
			csr.moveToFirst(); 	
		}
			
		return csr;
	}

	public Cursor fetchAllFriendsIncludingDeleted() throws SQLException {

		Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_NAME, 
				KEY_FRIEND }, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Friends whose state is NOT_ON_SERVER, with the contact_id needed to match them back to
	 * device contacts.
	 */
	public Cursor fetchAllFriendsNotOnServer() {

		Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_FRIENDS, new String[] {
				KEY_ROWID,
				KEY_NAME,
				KEY_CONTACT_ID, 
				KEY_SERVER_ROWID },
				KEY_FRIEND + "=" + NOT_ON_SERVER, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * contact_id is a contact_friends _id. An existing (contact, list) pair gives 0; otherwise the
	 * new row's _id, with server_id 0.
	 */
	public long addFriendToList(long contact_id, long list_id) {
		long returnValue;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CONTACT_ID, contact_id);
		initialValues.put(KEY_LIST_ID, list_id);
		Cursor queryCursor = mDb.query(DATABASE_TABLE_CONTACT_LISTS, null,
				KEY_CONTACT_ID + "=" + contact_id + " AND " + KEY_LIST_ID
						+ "=" + list_id, null, null, null, null);

		if (queryCursor.getCount() == 0) {
			synchronized (lock) {
				returnValue = mDb.insert(DATABASE_TABLE_CONTACT_LISTS, null,
						initialValues);				
			}
		} else {
			returnValue = 0;
		}
		queryCursor.close();
		return returnValue;
	}

	/**
	 * Shares the list with each friend in the group, leaving out removed memberships. It returns
	 * the last addFriendToList result, or 0 for an empty group, so per-friend outcomes are lost.
	 */
	public long addGroupToList(long group_id, long list_id) {
		long returnValue = 0;
		Cursor friendsCursor = this.fetchAllFriendsInGroup(group_id);
		// fetchAllFriendsInGroup already sits on the first row, so reading before moveToNext
		// covers every row exactly once.
		for (int i = 0; i < friendsCursor.getCount(); i++) {
			long contact_id = friendsCursor.getLong(friendsCursor
					.getColumnIndex(KEY_ROWID));
			returnValue = this.addFriendToList(contact_id, list_id);
			friendsCursor.moveToNext();
		}
		friendsCursor.close();
		return returnValue;
	}

	public boolean removeFriendFromList(long contact_id, long list_id)
	throws SQLException {

		synchronized (lock) {
			// A hard delete of the share row or rows for that pair; no state is marked.
			return mDb.delete(DATABASE_TABLE_CONTACT_LISTS,
					KEY_CONTACT_ID + "=" + contact_id + " AND " + KEY_LIST_ID
							+ "=" + list_id, null) > 0;			
		}
	}
	
	public boolean deleteFriendList(long rowId) throws SQLException {

		synchronized (lock) {
			return mDb.delete(DATABASE_TABLE_CONTACT_LISTS,
					KEY_ROWID + "=" + rowId, null) > 0;			
		}
	}

	/**
	 * Each share of the list joined to its friend row, giving the friend's _id, name, state and
	 * server id.
	 */
	public Cursor fetchAllFriendsInList(long list_id) {

		String sql = "SELECT " + DATABASE_TABLE_CONTACT_FRIENDS
							+ "."+ KEY_ROWID + ", "
							+ DATABASE_TABLE_CONTACT_FRIENDS 
							+ "."+ KEY_NAME + ", " 
							+ DATABASE_TABLE_CONTACT_FRIENDS 
							+ "." + KEY_FRIEND + ", "
							+ DATABASE_TABLE_CONTACT_FRIENDS 
							+ "." + KEY_SERVER_ROWID + " "
				+ "FROM " + DATABASE_TABLE_CONTACT_FRIENDS 
				+ ", " + DATABASE_TABLE_CONTACT_LISTS
				+ " WHERE " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_ROWID
				+ " = " + DATABASE_TABLE_CONTACT_LISTS + "." + KEY_CONTACT_ID + " AND "
				+ DATABASE_TABLE_CONTACT_LISTS + "." + KEY_LIST_ID + " = "
				+ list_id;

		Cursor mCursor = mDb.rawQuery(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Share rows with server_id 0, which still need to be sent.
	 */
	public Cursor fetchAllFriendListsNotOnServer() {

		Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_LISTS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_CONTACT_ID, 
				KEY_LIST_ID },
				KEY_SERVER_ROWID + "=0", null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchAllFriendListsIncludingDeleted() {

		Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_LISTS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_CONTACT_ID, 
				KEY_LIST_ID }, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Finds share rows by server id.
	 */
	public Cursor fetchFriendListByServerID(long serverId) {

		Cursor mCursor = mDb.query(DATABASE_TABLE_CONTACT_LISTS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_CONTACT_ID, 
				KEY_LIST_ID }, 
				KEY_SERVER_ROWID + "=" + serverId, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Dedupes on name ignoring case, DELETED groups included. A match gives 0; otherwise the new
	 * _id, with dirty 1 and server_id 0.
	 */
	public long createGroup(String name) {
		long returnValue;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		Cursor queryCursor = mDb.query(DATABASE_TABLE_GROUPS, null, "UPPER("
				+ KEY_NAME + ") = ?", new String[] { name.toUpperCase() },
				null, null, null);

		if (queryCursor.getCount() == 0) {
			synchronized (lock) {
				returnValue = mDb.insert(DATABASE_TABLE_GROUPS, null, initialValues);				
			}
		} else {
			returnValue = 0;
		}
		queryCursor.close();
		return returnValue;
	}

	/**
	 * Groups not marked DELETED, by name ignoring case.
	 */
	public Cursor fetchAllGroups() {
		return mDb.query(DATABASE_TABLE_GROUPS, new String[] { KEY_ROWID,
				KEY_NAME }, KEY_STATE + "<>" + DELETED, null, null,
				null, "UPPER(" + KEY_NAME + ")");
	}


	/**
	 * Like fetchFriends, buffer is a caller-built WHERE clause with args. A null buffer returns
	 * every group, DELETED ones included.
	 */
	public Cursor fetchGroups(StringBuilder buffer, String [] args)
	throws SQLException {

		return mDb.query(DATABASE_TABLE_GROUPS, new String[] {
		KEY_ROWID,
		KEY_NAME }, 
		buffer == null ? null : buffer.toString(), 
		args, 
		null, 
		null, 
		null);
	}

	/**
	 * Groups with server_id 0, in any state.
	 */
	public Cursor fetchAllGroupsNotOnServer() {

		Cursor mCursor = mDb.query(DATABASE_TABLE_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_NAME, 
				KEY_SERVER_ROWID }, 
				KEY_SERVER_ROWID + "=0", null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Groups marked DELETED, whose removal still has to be sent.
	 */
	public Cursor fetchAllDeletedGroups() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_GROUPS, new String[] {
					KEY_ROWID, 
					KEY_SERVER_ROWID, 
					KEY_NAME }, 
				KEY_STATE + "=" + DELETED, null, null, 
				null, null);
			
		if(csr != null) {
			csr.moveToFirst(); 	
		}
			
		return csr;
	}

	/**
	 * Synced groups with local changes, DELETED ones included.
	 */
	public Cursor fetchAllDirtyGroups() {

		Cursor mCursor = mDb.query(DATABASE_TABLE_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_NAME }, 
				KEY_DIRTY + "=1 AND " + KEY_SERVER_ROWID + "<>0", null,
				null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	public Cursor fetchAllGroupsIncludingDeleted() throws SQLException {
		Cursor mCursor = mDb.query(DATABASE_TABLE_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID, 
				KEY_NAME }, null, null,
				null, null, null);
		
		if(mCursor != null) {
		       	mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * A DISTINCT lookup on _id or server_id; no match gives an empty cursor.
	 */
	public Cursor fetchGroup(long rowId, boolean useServer) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_GROUPS, new String[] {
				KEY_ROWID,
				KEY_SERVER_ROWID,
				KEY_NAME, 
				KEY_MODIFIED }, (useServer ? KEY_SERVER_ROWID : KEY_ROWID) + "=" + rowId, 
				null, null, null,
						null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst(); 
		}
		return mCursor;

	}
	
	/**
	 * Matches the name exactly, ignoring case, in any state.
	 */
	public Cursor fetchGroup(String group_name)
		throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_NAME, 
				KEY_MODIFIED }, 
				"UPPER(" + KEY_NAME + ")= ?", 
				new String[] { group_name.toUpperCase() }, 
				null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst(); 
		}
		return mCursor;
	}
	
	/**
	 * True when no group, DELETED ones included, has this name ignoring case.
	 */
	public boolean verifyUniqueGroup(String name) {
		
		Cursor mCursor = mDb.query(DATABASE_TABLE_GROUPS, new String[] { KEY_ROWID,
				 KEY_NAME }, 
				"UPPER(" + KEY_NAME + ")= ?", new String[] { name.toUpperCase() },
				null, null, null);
		
		boolean unique = mCursor.getCount() == 0 || mCursor == null;
		mCursor.close();
		return unique;
	}

	public boolean deleteGroup(long rowId, boolean useServer) throws SQLException {
		boolean success;
		synchronized (lock) {
			// A hard delete by local or server id; delete_fg_group removes the group's
			// memberships.
			success = mDb.delete(DATABASE_TABLE_GROUPS, (useServer ? KEY_SERVER_ROWID : KEY_ROWID)
					+ "=" + rowId, null) > 0;			
		}
		return success;
	}
	
	/**
	 * A group never synced is deleted; otherwise it is marked DELETED and dirty.
	 */
	public boolean markGroupForDeletion(long rowId)
		throws SQLException {
		
		Cursor csr = mDb.query(DATABASE_TABLE_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID}, KEY_ROWID + "=" + rowId, 
				null, null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }

        long server_id = csr.getInt(csr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
        csr.close();
        
        if(server_id == 0) {
        	Log.d(TAG, "Group " + rowId + " deleted");
        	return this.deleteGroup(rowId, false);
        } else {
        	Log.d(TAG, "Group " + rowId + " marked for deletion");
        	return this.updateGroupState(rowId, DELETED);
        }
	}
	
	public boolean updateGroupState(long rowId, int state)
	throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_STATE, state);
		args.put(KEY_DIRTY, ENABLE);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_GROUPS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}

	/**
	 * Renames without a uniqueness check and sets dirty.
	 */
	public boolean updateGroup(long rowId, String title)
			throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, title);
		args.put(KEY_DIRTY, ENABLE);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_GROUPS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}

	/**
	 * Dedupes on the (contact, group) pair, giving 0 when it exists. An insert fires
	 * create_fg_update, which stamps the group's modified.
	 */
	public long addFriendToGroup(long contact_id, long group_id) {
		long returnValue;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CONTACT_ID, contact_id);
		initialValues.put(KEY_GROUP_ID, group_id);
		Cursor queryCursor = mDb.query(DATABASE_TABLE_FRIEND_GROUPS, null,
				KEY_CONTACT_ID + "=" + contact_id + " AND " + KEY_GROUP_ID
						+ "=" + group_id, null, null, null, null);

		if (queryCursor.getCount() == 0) {
			synchronized (lock) {
				returnValue = mDb.insert(DATABASE_TABLE_FRIEND_GROUPS, null,
						initialValues);				
			}
		} else {
			returnValue = 0;
		}
		queryCursor.close();
		return returnValue;
	}

	public boolean removeFriendFromGroup(long contact_id, long group_id)
			throws SQLException {
		synchronized (lock) {
			// Deletes every membership row for the pair.
			return mDb.delete(DATABASE_TABLE_FRIEND_GROUPS,
					KEY_CONTACT_ID + "=" + contact_id + " AND " + KEY_GROUP_ID
							+ "=" + group_id, null) > 0;			
		}
	}
	
	public boolean deleteFriendGroupByServerId(long serverId)
			throws SQLException {
		synchronized (lock) {
			// Deletes by server id without marking anything.
			return mDb.delete(DATABASE_TABLE_FRIEND_GROUPS,
					KEY_SERVER_ROWID + "=" + serverId, null) > 0;			
		}
	}
	
	/**
	 * Reads the first row for the pair. An unsynced membership is deleted; a synced one is marked
	 * DELETED for fetchAllFriendsRemovedFromGroup.
	 */
	public boolean markFriendGroupForDeletion(long contact_id, long group_id)  throws SQLException {	
		
		Cursor csr = mDb.query(DATABASE_TABLE_FRIEND_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID}, KEY_CONTACT_ID + "=" + contact_id 
				+ " AND " + KEY_GROUP_ID + "=" + group_id, 
				null, null, null, null, null);
		
        if(csr != null) {
        	csr.moveToFirst(); 	
        }

        long server_id = csr.getLong(csr.getColumnIndexOrThrow(KEY_SERVER_ROWID));
        long rowId = csr.getLong(csr.getColumnIndexOrThrow(KEY_ROWID));
        csr.close();
        
        if(server_id == 0) {
        	Log.d(TAG, "Friend " + contact_id + "removed from group " + group_id);
        	return this.removeFriendFromGroup(contact_id, group_id);
        } else {
        	Log.d(TAG, "Friend " + contact_id + " marked to be removed from group " + group_id);
        	return this.updateFriendGroupState(rowId, DELETED);
        }
	}
	
	/**
	 * Sets only state, since friend_groups has no dirty column.
	 */
	public boolean updateFriendGroupState(long rowId, int state)
	throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_STATE, state);
	
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_FRIEND_GROUPS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}

	/**
	 * The unqualified state in the filter can only be friend_groups.state, since contact_friends
	 * has none, so memberships marked DELETED are left out.
	 */
	public Cursor fetchAllFriendsInGroup(long group_id) {

		String sql = "SELECT " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_ROWID + ", " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_NAME + " " 
				+ "FROM " + DATABASE_TABLE_CONTACT_FRIENDS 
				+ ", " + DATABASE_TABLE_FRIEND_GROUPS
				+ " WHERE " 
				+ DATABASE_TABLE_CONTACT_FRIENDS + "." + KEY_ROWID 
				+ " = " + DATABASE_TABLE_FRIEND_GROUPS + "." + KEY_CONTACT_ID 
				+ " AND " + DATABASE_TABLE_FRIEND_GROUPS + "." 
				+ KEY_GROUP_ID + " = " + group_id + " AND " + KEY_STATE + "<>" + DELETED;

		Cursor mCursor = mDb.rawQuery(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Turns the group's server id into its local _id, then returns all its memberships, removed
	 * ones included. It returns null, not an empty cursor, when the group is unknown, so callers
	 * must check for null.
	 */
	public Cursor fetchAllFriendGroupsServerID(long group_server_id) {

		Cursor group = this.fetchGroup(group_server_id, true);
		Cursor mCursor;

		if(group.getCount() == 0) {
			group.close();
			mCursor = null;
		} else {
			long group_id = group.getLong(group.getColumnIndexOrThrow(KEY_ROWID));
			group.close();
			mCursor = mDb.query(DATABASE_TABLE_FRIEND_GROUPS, new String[] {
					KEY_ROWID, 
					KEY_SERVER_ROWID,
					KEY_CONTACT_ID, 
					KEY_GROUP_ID },
					KEY_GROUP_ID + "=" + group_id, null, null, null, null);

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}
	
	/**
	 * Memberships with server_id 0, which still need to be sent.
	 */
	public Cursor fetchAllFriendGroupsNotOnServer() {

		Cursor mCursor = mDb.query(DATABASE_TABLE_FRIEND_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_CONTACT_ID, 
				KEY_GROUP_ID },
				KEY_SERVER_ROWID + "=0", null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Memberships marked DELETED, whose removal still has to be sent.
	 */
	public Cursor fetchAllFriendsRemovedFromGroup() {
		Cursor mCursor = mDb.query(DATABASE_TABLE_FRIEND_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_CONTACT_ID, 
				KEY_GROUP_ID },
				KEY_STATE + "=" + DELETED, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchFriendGroupByServerID(long serverId) {

		Cursor mCursor = mDb.query(DATABASE_TABLE_FRIEND_GROUPS, new String[] {
				KEY_ROWID, 
				KEY_SERVER_ROWID,
				KEY_CONTACT_ID, 
				KEY_GROUP_ID }, 
				KEY_SERVER_ROWID + "=" + serverId, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Stores the request with state 0 (PENDING); no duplicate check is done.
	 */
	public long createFriendRequest(String title, String username,
			String confirm, String reject) throws SQLException {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, title);
		initialValues.put(KEY_USERNAME, username);
		initialValues.put(KEY_CONFIRM, confirm);
		initialValues.put(KEY_REJECT, reject);
		synchronized (lock) {
			return mDb.insert(DATABASE_TABLE_FRIEND_REQUESTS, null,
					initialValues);
		}
	}

	public Cursor fetchFriendRequest(long rowId) {

		Cursor mCursor = mDb.query(DATABASE_TABLE_FRIEND_REQUESTS, new String[] {
				KEY_ROWID, 
				KEY_CONFIRM,
				KEY_REJECT, 
				KEY_NAME }, 
				KEY_ROWID + "=" + rowId, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * An exact username match that returns only _ids.
	 */
	public Cursor fetchFriendRequestByUsername(String username) {

		Cursor mCursor = mDb.query(DATABASE_TABLE_FRIEND_REQUESTS, new String[] {
				KEY_ROWID }, 
				KEY_USERNAME + "=?", new String[] { String.valueOf(username) },
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Only PENDING requests, in no set order.
	 */
	public Cursor fetchAllFriendRequests() throws SQLException {
		return mDb.query(DATABASE_TABLE_FRIEND_REQUESTS, new String[] {
				KEY_ROWID, 
				KEY_NAME, 
				KEY_USERNAME }, 
				KEY_STATE + "=" + PENDING, null, null, null, null);
	}

	public boolean deleteFriendRequest(long rowId) throws SQLException {
		return mDb.delete(DATABASE_TABLE_FRIEND_REQUESTS, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Non-user methods for getting reminders from <remember_items> table. 
	 * Simply populates auto-populate list of item autocompletes. 
	 */
	public long getItemNameOrCreate(String name) {
		// An empty name returns -1 without touching the table. Otherwise the match is exact and
		// case-sensitive, so "Milk" and "milk" are cached separately. It returns the existing or
		// new _id, or -1 if the insert fails.
		if(name.equals("")) {
			return -1;
		} else {
			Cursor queryCursor = mDb.query(DATABASE_TABLE_REMEMBER_ITEMS, new String[] {KEY_ROWID}, KEY_NAME + " = ?", new String[] { name }, null, null, null);
			long returnValue = -1;
			if(queryCursor.getCount() == 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_NAME, name);
				synchronized (lock) {
					returnValue = mDb.insert(DATABASE_TABLE_REMEMBER_ITEMS, null, initialValues);
				}
				Log.d(TAG, "Creating item name " + name);
			} else {
				queryCursor.moveToFirst();
				returnValue = queryCursor.getLong(queryCursor.getColumnIndexOrThrow(KEY_ROWID));
			}
			queryCursor.close();	
			return returnValue;
		}
	}

	/**
	 * buffer is a caller-built WHERE clause with args, and a null buffer gives every name. Results
	 * are sorted by name.
	 */
	public Cursor fetchItemNames(StringBuilder buffer, String [] args) throws SQLException {
		return mDb.query(DATABASE_TABLE_REMEMBER_ITEMS, new String[] {KEY_ROWID, KEY_NAME}, 
				buffer == null ? null : buffer.toString(), args, null, null, KEY_NAME);
	}

	public Cursor fetchAllItemNames() {
		return mDb.query(DATABASE_TABLE_REMEMBER_ITEMS, new String[] {KEY_ROWID, KEY_NAME}, 
				null, null, null, null, KEY_NAME);
	}

	public boolean deleteAllItemNames() throws SQLException {
		synchronized (lock) {
			return mDb.delete(DATABASE_TABLE_REMEMBER_ITEMS, null, null) > 0;			
		}
	}

	/**
	 * Drops cached names that no item uses. The LIKE match ignores ASCII case and adds no
	 * wildcards, so "milk" counts as used by an item named "Milk".
	 */
	public boolean deleteAllItemNamesNotUsed() throws SQLException {
		Cursor itemsCsr;
		boolean status = false;
		Log.d(TAG, "Clear Item Name Cache");
		Cursor rememberItemsCsr = mDb.query(DATABASE_TABLE_REMEMBER_ITEMS, new String[] {KEY_NAME}, 
				null, null, null, null, null);
		if(rememberItemsCsr != null) {
			Log.d(TAG, "Items in use: " + rememberItemsCsr.getCount());
			rememberItemsCsr.moveToFirst();
			while(!rememberItemsCsr.isAfterLast()) {
				itemsCsr = mDb.query(DATABASE_TABLE_ITEMS, new String[] { KEY_ROWID }, 
						KEY_NAME + " LIKE ? ", 
						new String[] { rememberItemsCsr.getString(rememberItemsCsr.getColumnIndexOrThrow(KEY_NAME)) }, null, null, null);

				if(itemsCsr != null) {
					if(itemsCsr.getCount() == 0) {
						// The delete also uses LIKE, so it can remove case variants of the name at
						// once. status keeps only the result of the most recent delete.
						status = mDb.delete(DATABASE_TABLE_REMEMBER_ITEMS, 
								KEY_NAME + " LIKE ?", 
								new String[] {rememberItemsCsr.getString(rememberItemsCsr.getColumnIndexOrThrow(KEY_NAME)) }) > 0;
					}
				}
				itemsCsr.close();
				rememberItemsCsr.moveToNext();
			}
		}
		rememberItemsCsr.close();

		return status;
	}
	
	/**
	 * An empty name returns -1. Otherwise the name is upper-cased for both lookup and insert, so
	 * "Dairy" finds or creates "DAIRY". It returns that row's _id, or -1 if the insert fails.
	 */
	public long getCategoryOrCreate(String name) {
		if(name.equals("")) {
			return -1;
		} else {
			String upperName = name.toUpperCase();
			Cursor queryCursor = mDb.query(DATABASE_TABLE_CATEGORIES, new String[] {KEY_ROWID}, KEY_NAME + " = ?", new String[] { upperName }, null, null, null);
			long returnValue = -1;
			if(queryCursor.getCount() == 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_NAME, upperName);
				synchronized (lock) {
					returnValue = mDb.insert(DATABASE_TABLE_CATEGORIES, null, initialValues);					
				}
				Log.d(TAG, "Creating category " + upperName);
			} else {
				queryCursor.moveToFirst();
				returnValue = queryCursor.getLong(queryCursor.getColumnIndexOrThrow(KEY_ROWID));
			}
			queryCursor.close();	
			return returnValue;
		}
	}
	
	/**
	 * buffer is a caller-built WHERE clause with args, and a null buffer gives every category.
	 * Results are sorted by name.
	 */
	public Cursor fetchCategories(StringBuilder buffer, String [] args) throws SQLException {
		synchronized (lock) {
			return mDb.query(DATABASE_TABLE_CATEGORIES, new String[] {KEY_ROWID, KEY_NAME}, 
					buffer == null ? null : buffer.toString(), args, null, null, KEY_NAME);			
		}
	}
	
	public Cursor fetchAllCategories() {
		synchronized (lock) {
			return mDb.query(DATABASE_TABLE_CATEGORIES, new String[] {KEY_ROWID, KEY_NAME}, 
					null, null, null, null, KEY_NAME);			
		}
	}
	
	public boolean deleteAllCategories() throws SQLException {
		synchronized (lock) {
			return mDb.delete(DATABASE_TABLE_CATEGORIES, 
					null, null) > 0;			
		}
	}
	
	/**
	 * Same pruning as deleteAllItemNamesNotUsed, matching the items' category column with LIKE.
	 * status holds only the result of the last delete attempted.
	 */
	public boolean deleteAllCategoriesNotUsed() throws SQLException {
		Cursor itemsCsr;
		boolean status = false;
		Log.d(TAG, "Clear Category Cache");
		Cursor categoriesCsr = mDb.query(DATABASE_TABLE_CATEGORIES, new String[] {KEY_NAME}, 
				null, null, null, null, null);
		if(categoriesCsr != null) {
			Log.d(TAG, "Categories in use: " + categoriesCsr.getCount());
			categoriesCsr.moveToFirst();
			while(!categoriesCsr.isAfterLast()) {
				itemsCsr = mDb.query(DATABASE_TABLE_ITEMS, new String[] { KEY_ROWID }, 
						KEY_CATEGORY + " LIKE ? ", 
						new String[] { categoriesCsr.getString(categoriesCsr.getColumnIndexOrThrow(KEY_NAME)) }, null, null, null);

				if(itemsCsr != null) {
					if(itemsCsr.getCount() == 0) {
						synchronized (lock) {
							status = mDb.delete(DATABASE_TABLE_CATEGORIES, 
									KEY_NAME + " LIKE ?", 
									new String[] { categoriesCsr.getString(
											categoriesCsr.getColumnIndexOrThrow(KEY_NAME)) }) > 0;							
						}
					}
				}
				itemsCsr.close();
				categoriesCsr.moveToNext();
			}
		}
		categoriesCsr.close();

		return status;
	}
	
	/**
	 * Writes the item's votes flag, not the tally. dirty is not set.
	 */
	public boolean enableVoting(long rowId, int state)
		throws SQLException {
		
		ContentValues args = new ContentValues();
		args.put(KEY_VOTES, state);
	
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_ROWID + "=" + rowId,
					null) > 0;			
		}
	}
	
	/**
	 * Reads the item's numvotes tally, or 0 when no item has that _id.
	 */
	public int fetchVotesByItemId (long itemId) throws SQLException {
		int totalVotes = 0;
		Cursor mCursor = mDb.query(DATABASE_TABLE_ITEMS, 
				new String[] { KEY_NUMVOTES }, KEY_ROWID + "=" + itemId, 
				null, null, null, null);
		
		if(mCursor != null) {
			if(mCursor.moveToFirst()) {
				totalVotes = mCursor.getInt(mCursor.getColumnIndex(KEY_NUMVOTES));
			}
		}
		mCursor.close();
		return totalVotes;		
	}
	
	/**
	 * Reads numvotes by server id, or 0 when no item has it.
	 */
	public int fetchVotesByServerId (long itemServerId) throws SQLException {
		int totalVotes = 0;
		Cursor mCursor = mDb.query(DATABASE_TABLE_ITEMS, 
				new String[] { KEY_NUMVOTES }, KEY_SERVER_ROWID + "=" + itemServerId, 
				null, null, null, null);
		
		if(mCursor != null) {
			if(mCursor.moveToFirst()) {
				totalVotes = mCursor.getInt(mCursor.getColumnIndex(KEY_NUMVOTES));
			}
		}
		mCursor.close();
		return totalVotes;
	}
	
	/**
	 * Votes whose item has no server id yet. The vote trigger fills the id when the item syncs.
	 */
	public Cursor fetchAllVotesNotOnServer() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_VOTES, new String[] {
				KEY_ROWID,
				KEY_ITEMROWID,  
				KEY_VOTE_DIR}, KEY_ITEMSERVERID + "=0", 
				null, null, null, null);
        if(csr != null) {
			csr.moveToFirst(); 	
		}

		return csr;
	}
	
	/**
	 * Votes with local changes whose item already has a server id.
	 */
	public Cursor fetchAllDirtyVotes() throws SQLException {

		Cursor csr = mDb.query(DATABASE_TABLE_VOTES, new String[] {
				KEY_ROWID,
				KEY_ITEMROWID,
				KEY_ITEMSERVERID,
				KEY_VOTE_DIR}, KEY_DIRTY + "=1 AND " + KEY_ITEMSERVERID + "<>0", 
				null, null, null, null);
        if(csr != null) {
			csr.moveToFirst(); 	
		}

		return csr;
	}
	
	/**
	 * Looks up the vote by item id, local or server, chosen by useServer.
	 */
	public Cursor fetchVote(long rowId, boolean useServer) throws SQLException {
	
		Cursor csr = mDb.query(DATABASE_TABLE_VOTES, new String[] {
				KEY_ROWID,
				KEY_VOTE_DIR}, (useServer?KEY_ITEMSERVERID:KEY_ITEMROWID) + "=" + rowId, 
				null, null, null, null);
	
        if(csr != null) {
        	csr.moveToFirst(); 	
        }
 
		return csr;
	}
	
	/**
	 * Records this user's vote on an item and keeps numvotes in step. It returns true only when
	 * both the vote row write and the tally update changed a row.
	 */
	public boolean vote(long itemId, long itemServerId, int vote_dir)
		throws SQLException {
		boolean updateSuccess = false;
		boolean tallySuccess = false;
		Cursor mCursor = mDb.query(DATABASE_TABLE_VOTES, new String[] {
				KEY_ROWID,
				KEY_VOTE_DIR},  KEY_ITEMROWID + "=" + itemId, 
				null, null, null, null);

		if(mCursor != null) {
			if(mCursor.moveToFirst()) {
			
			ContentValues args = new ContentValues();
			
			int oldVote = mCursor.getInt(mCursor.getColumnIndex(KEY_VOTE_DIR));
			
			long totalVotes = fetchVotesByItemId(itemId);
			
			// Replaces the old vote in the tally rather than adding to it. Example: tally 5, old
			// vote 1, new vote -1 gives 5 - 1 - 1 = 3.
			tallySuccess = updateTotalVote(itemId, (totalVotes - oldVote) + vote_dir) > 0;
		
			args.put(KEY_VOTE_DIR, vote_dir);
		
			args.put(KEY_DIRTY, ENABLE);
			
			synchronized (lock) {
				updateSuccess = mDb.update(DATABASE_TABLE_VOTES, args, KEY_ITEMROWID + 
						"=" + itemId, null) > 0;			
			}
		
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_ITEMROWID, itemId);
				initialValues.put(KEY_ITEMSERVERID, itemServerId);
				initialValues.put(KEY_VOTE_DIR, vote_dir);
				initialValues.put(KEY_DIRTY, ENABLE);
				synchronized (lock) {
					updateSuccess = mDb.insert(DATABASE_TABLE_VOTES, null,
							initialValues) > 0;					
					// With no earlier vote, the new direction is added to the stored tally.
					// Example: tally 2 and vote 1 gives 3.
					tallySuccess = updateTotalVote(itemId, fetchVotesByItemId(itemId) + vote_dir) > 0;					
				}
			}
		}
		
		// The item is marked dirty in every case, so a synced item shows up in fetchAllDirtyItems.
		ContentValues itemArgs = new ContentValues();
		itemArgs.put(KEY_DIRTY, ENABLE);
		synchronized (lock) {
			mDb.update(DATABASE_TABLE_ITEMS, itemArgs, KEY_ROWID + 
					"=" + itemId, null);			
		}
		mCursor.close();
	
		return updateSuccess && tallySuccess;
	}
	
	/**
	 * Stores a vote the server already knows, with dirty 0; numvotes is not changed.
	 */
	public long createVoteDirFromServer(
			long itemServerId, long itemId, int vote_dir)
			throws SQLException {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_ITEMSERVERID, itemServerId);
			initialValues.put(KEY_ITEMROWID, itemId);
			initialValues.put(KEY_VOTE_DIR, vote_dir);
			initialValues.put(KEY_DIRTY, DISABLE);
			synchronized (lock) {
				return mDb.insert(DATABASE_TABLE_VOTES, null, initialValues);				
			}
	}
	
	/**
	 * Updates an existing vote row from server data with dirty 0 and the item's server id. It
	 * returns 0 when the item has no vote row and does not change numvotes.
	 */
	public long updateVoteDirFromServer(long itemServerId, long itemId, int vote_dir) 
		throws SQLException {
		
		ContentValues args = new ContentValues();
		long returnVal = 0;
		Cursor mCursor = mDb.query(DATABASE_TABLE_VOTES,
				new String[] { KEY_ROWID, KEY_VOTE_DIR }, KEY_ITEMROWID + "=" + itemId, 
				null, null, null, null);

			if(mCursor != null) {
				if(mCursor.moveToFirst()) {
		
					args.put(KEY_VOTE_DIR, vote_dir);
					args.put(KEY_DIRTY, DISABLE);
					args.put(KEY_ITEMSERVERID, itemServerId);
					
					synchronized (lock) {			
						returnVal = mDb.update(DATABASE_TABLE_VOTES, args, 
							KEY_ITEMROWID+ "=" + itemId, null);
					}
				}
			}
			mCursor.close();
			return returnVal;
	}
	
	/**
	 * Overwrites numvotes with the given total and returns the number of rows changed; dirty is
	 * not set.
	 */
	public long updateTotalVote(long itemId, long numVotes) throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_NUMVOTES, numVotes);
		synchronized (lock) {
			return mDb.update(DATABASE_TABLE_ITEMS, args, KEY_ROWID + "=" + itemId,
					null);			
		}
	}
		
}
