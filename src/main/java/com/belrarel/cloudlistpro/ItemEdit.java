/*
 * Lets the user create or edit one list item, stores it in the local database through DBAdapter,
 * and then asks the bound ListConnectionService to sync. onCreate takes the row id from saved
 * state or from the intent extras, builds the views, wires the buttons and loads the row. onResume
 * loads it again, with mFilled guarding against a second load. The save buttons and the delete
 * dialog act only after the service connection has set mConnectionBinder and mUID. Each then goes
 * through saveState or markItemForDeletion before calling startUpdateDatabase. A null or zero
 * mRowId marks a new item throughout.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

public class ItemEdit extends Activity {

	/**
	 * Set in onServiceConnected; the click handlers return early while it is still null.
	 */
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	private DBAdapter mDBHelper;

	/**
	 * Target list ids taken from the intent extras; a server list id of 0 selects the createItem
	 * call that has no server list id in saveState.
	 */
	private Long mListId;
	/**
	 * Database id of the edited row; null or 0 means a new item, and a successful insert in
	 * saveState fills it in.
	 */
	private Long mRowId;
	private Long mServerListId;
	/**
	 * User id from the bound service, passed with every update, insert and deletion mark.
	 */
	private long mUID;

	private AutoCompleteTextView mItemNameText;
	private EditText mUnitText;
	private EditText mQuantityText;
	private EditText mPriceText;
	private AutoCompleteTextView mCatText;
	private TextView mTotalPriceText;
	private ImageButton mSaveAdd;
	private ImageButton mConfirm;
	private ImageButton mDelete;
	private Spinner mPrioritySpinner;
	private Button mCalculate;
	private CheckBox voting_enable;
	private ItemNameAdapter itemNameAdapter;
	private CategoryAdapter catAdapter;

	/**
	 * Spinner position, read from the row on load and from the spinner on save.
	 */
	private int mPriority;
	/**
	 * Row state read on load and passed back unchanged by updateItem; a new item keeps 0.
	 */
	private int mState;
	/**
	 * 1 when the voting box is checked, otherwise 0.
	 */
	private int mVote;
	// Set once the row's values are in the fields, so a resume or a restore keeps unsaved edits.
	private boolean mFilled;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int EMPTY_QUANTITY_FIELD_ID = 0;
	static final int EMPTY_NAME_FIELD_ID = 1;
	static final int BAD_QUANTITY_FIELD_ID = 2;
	static final int DELETE_FIELD_ID = 3;
	static final int MAX_QUANTITY_FIELD_ID = 4;
	static final int MIN_QUANTITY_FIELD_ID = 5;
	static final int DUPLICATE_NAME_ID = 6;
	static final int SAVE_OK = 7;
	static final int BAD_PRICE_FIELD_ID = 8;
	static final int MAX_PRICE_FIELD_ID = 9;
	static final int MIN_PRICE_FIELD_ID = 10;

	private TextView itemText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDBHelper = new DBAdapter(this);
		mDBHelper.open();

		// A restored row id takes priority; Bundle.getLong returns 0 for a missing key, so 0 falls
		// through to the intent extras.
		mRowId = (savedInstanceState != null ? savedInstanceState.getLong("_id") : null);
		if (mRowId == null || mRowId == 0) {
			Bundle extras = getIntent().getExtras();
			// An extra _id of 0 becomes null, so the rest of the class treats the screen as a new
			// item.
			mRowId = extras.getLong("_id") != 0 ? extras.getLong("_id") : null;
			mListId = extras.getLong("clist_id");
			mServerListId = extras.getLong("server_clist_id");
		}

		// setupViews must run first, because myClickHandler and populateFields use the views it
		// looks up, and it reads mRowId to choose the buttons.
		setupViews();
		myClickHandler();
		populateFields();

		Intent svc = new Intent(this, ListConnectionService.class);
		// Binding completes asynchronously; until conn receives the binder, the confirm, save &
		// add and delete actions do nothing.
		bindService(svc, conn, BIND_AUTO_CREATE);
	}

	private void setupViews() {
		setContentView(R.layout.new_item);

		mItemNameText = (AutoCompleteTextView) findViewById(R.id.item_name);
		// Chains keyboard focus from name to quantity, unit, price, category and then the priority
		// spinner.
		mItemNameText.setNextFocusDownId(R.id.item_quantity);
		mQuantityText = (EditText) findViewById(R.id.item_quantity);
		mQuantityText.setNextFocusDownId(R.id.item_unit);
		mUnitText = (EditText) findViewById(R.id.item_unit);
		mUnitText.setNextFocusDownId(R.id.item_price);
		mPriceText = (EditText) findViewById(R.id.item_price);
		mPriceText.setNextFocusDownId(R.id.item_category);
		mTotalPriceText = (TextView) findViewById(R.id.item_total_price);
		mCatText = (AutoCompleteTextView) findViewById(R.id.item_category);
		mCatText.setNextFocusDownId(R.id.spinner_priority);

		mSaveAdd = (ImageButton) findViewById(R.id.save_add_BTN);
		mDelete = (ImageButton) findViewById(R.id.delete_BTN);
		mConfirm = (ImageButton) findViewById(R.id.confirm_BTN);
		mPrioritySpinner = (Spinner) findViewById(R.id.spinner_priority);
		mCalculate = (Button) findViewById(R.id.calculate_BTN);

		// Entries come from the priority_numbers array, so the selected position index is what
		// gets stored as the priority.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.priority_numbers,
				R.layout.custom_spinner_item_style);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPrioritySpinner.setAdapter(adapter);


		itemText = (TextView) findViewById(R.id.item_text);

		// a new item gets the save & add button, an existing one the delete button
		if (mRowId == null || mRowId == 0) {
			mDelete.setEnabled(false);
			mDelete.setVisibility(View.GONE);
			mSaveAdd.setEnabled(true);
			mSaveAdd.setVisibility(View.VISIBLE);
			itemText.setText("New Item");
		} else {
			mDelete.setEnabled(true);
			mDelete.setVisibility(View.VISIBLE);
			mSaveAdd.setEnabled(false);
			mSaveAdd.setVisibility(View.GONE);
			itemText.setText("Edit Item");
		}

		voting_enable = (CheckBox) findViewById(R.id.voting_checkbox);
		// New items start with voting on; populateFields overwrites this from the row's votes
		// column for an existing item.
		voting_enable.setChecked(true);
	}

	public void myClickHandler() {
		mConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mConnectionBinder == null) return;
				// saveState shows its own dialog and returns false on invalid input, so the screen
				// stays open for correction.
				if (saveState()) {
					mConnectionBinder.startUpdateDatabase();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		mDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DELETE_FIELD_ID);
			}
		});

		mSaveAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mConnectionBinder == null) return;
				if (saveState()) {
					mConnectionBinder.startUpdateDatabase();
					// Name, quantity, unit and price are cleared but category and priority stay,
					// so several items of one category can be entered in a row.
					mItemNameText.setText("");
					mQuantityText.setText("");
					mUnitText.setText("");
					mPriceText.setText("");
					mTotalPriceText.setText("$0.00");
					voting_enable.setChecked(false);
					// Clearing the row id makes the next saveState insert a new row instead of
					// updating the one just saved.
					mRowId = null;
					showDialog(SAVE_OK);
				}
			}
		});
		mCalculate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				calculate();
			}
		});

	}

	/**
	 * Binds the name and category suggestions and, for an existing row, loads its values into the
	 * fields. This also runs on every resume, which binds the suggestions again but loads the row
	 * only once.
	 */
	private void populateFields() {

		Cursor itemNameCsr = mDBHelper.fetchAllItemNames();
		// Managed cursors follow the activity lifecycle, so the cursors from repeated calls are
		// not closed here by hand.
		startManagingCursor(itemNameCsr);
		itemNameAdapter = new ItemNameAdapter(this, itemNameCsr, mDBHelper);
		mItemNameText.setAdapter(itemNameAdapter);
		Cursor categoryCsr = mDBHelper.fetchAllCategories();
		startManagingCursor(categoryCsr);
		catAdapter = new CategoryAdapter(this, categoryCsr, mDBHelper);
		mCatText.setAdapter(catAdapter);

		if (mRowId != null && mRowId != 0 && !mFilled) {
			mFilled = true;
			Cursor item = mDBHelper.fetchItem(mRowId, false);
			startManagingCursor(item);
			mItemNameText.setText(item.getString(item.getColumnIndexOrThrow("name")));
			float quantity = item.getFloat(item.getColumnIndexOrThrow("quantity"));
			float price = item.getFloat(item.getColumnIndexOrThrow("price"));

			// Float.toString adds a trailing ".0" to whole numbers, and that is cut off: 3.0 shows
			// as "3", while 2.5 stays "2.5".
			String quantString = Float.valueOf(quantity).toString();
			if (quantity % 1 == 0) {
				quantString = quantString.substring(0, quantString.length() - 2);
			}
			mQuantityText.setText(quantString);

			String priceString = Float.valueOf(price).toString();
			if (price % 1 == 0) {
				priceString = priceString.substring(0, priceString.length() - 2);
			}

			// A stored quantity of 0 counts as 1 for the total, as an empty quantity does in
			// calculate.
			if (quantity == 0) {
				quantity = 1;
			}
			float totalPrice = quantity * price;
			// Rounds to cents: 3 x 0.333 = 0.999, times 100 is 99.9, which rounds to 100 and gives
			// 1.0.
			totalPrice = Math.round(totalPrice * 100) / 100f;
			String totalPriceString = Float.valueOf(totalPrice).toString();

			// The ".0" is cut only when both factors are whole: quantity 3 and price 2 give "$6",
			// but quantity 2 and price 1.5 give "$3.0".
			if (quantity % 1 == 0 && price % 1 == 0) {
				totalPriceString = totalPriceString.substring(0, totalPriceString.length() - 2);
			}
			// saveState stores -1 for an empty price, so a negative price is shown as blank price
			// and total fields.
			if (price >= 0) {
				mPriceText.setText(priceString);
				mTotalPriceText.setText("$" + totalPriceString);
			} else {
				mPriceText.setText("");
				mTotalPriceText.setText("");
			}

			mUnitText.setText(item.getString(item.getColumnIndexOrThrow("unit")));
			mState = item.getInt(item.getColumnIndexOrThrow("state"));
			mVote = item.getInt(item.getColumnIndexOrThrow("votes"));
			mCatText.setText(item.getString(item.getColumnIndexOrThrow("category")));
			voting_enable.setChecked(mVote == 1);
			mPriority = item.getInt(item.getColumnIndexOrThrow("priority"));
			mPrioritySpinner.setSelection(mPriority);
		}
	}

	private void calculate() {
		// Defaults used when a field is empty: quantity 1 and price 0, so an empty form shows
		// "$0.0".
		float quantityNum = 1;
		// replaceAll removes every whitespace character, so "1 000" parses as 1000.
		String quantity = mQuantityText.getText().toString().replaceAll("\\s*", "");
		quantity = quantity.trim();
		if (quantity.length() > 0) {
			try {
				quantityNum = Float.parseFloat(quantity);
			} catch (NumberFormatException e) {
				// The dialog reports the bad text, and the total is still computed with the
				// default quantity of 1.
				showDialog(BAD_QUANTITY_FIELD_ID);
			}
		}
		float priceNum = 0;
		String price = mPriceText.getText().toString().replaceAll("\\s*", "");
		price = price.trim();
		if (price.length() > 0) {
			try {
				priceNum = Float.parseFloat(price);
			} catch (NumberFormatException e) {
				showDialog(BAD_PRICE_FIELD_ID);
			}
		}
		float totalPrice = quantityNum * priceNum;
		totalPrice = Math.round(totalPrice * 100) / 100f;
		// String.valueOf keeps the trailing ".0", unlike the trimmed text built in populateFields.
		mTotalPriceText.setText("$" + String.valueOf(totalPrice));
	}

	/**
	 * 
	 * @return true if the save is successfully executed
	 */
	private boolean saveState() {
		String name = mItemNameText.getText().toString();
		name = name.trim();
		// Only the name is required; quantity and price fall back to defaults below.
		if (name.length() == 0) {
			showDialog(EMPTY_NAME_FIELD_ID);
			return false;
		}

		float quantityNum;

		String quantity = mQuantityText.getText().toString().replaceAll("\\s*", "");
		quantity = quantity.trim();
		if (quantity.length() == 0) {
			// An empty quantity is saved as 1.
			quantityNum = 1;
		} else {
			try {
				quantityNum = Float.parseFloat(quantity);
			} catch (NumberFormatException e) {
				showDialog(BAD_QUANTITY_FIELD_ID);
				return false;
			}
		}

		float priceNum = 0;
		String price = mPriceText.getText().toString().replaceAll("\\s*", "");
		price = price.trim();
		if (price.length() == 0) {
			// An empty price is saved as -1, which populateFields reads back as no price.
			priceNum = -1;
		} else {
			try {
				priceNum = Float.parseFloat(price);
			} catch (NumberFormatException e) {
				showDialog(BAD_PRICE_FIELD_ID);
				return false;
			}
		}

		String unit = mUnitText.getText().toString();
		unit = unit.trim();
		// The spinner position is stored as the priority.
		mPriority = mPrioritySpinner.getSelectedItemPosition();
		if (voting_enable.isChecked()) {
			mVote = 1;
		} else {
			mVote = 0;
		}
		String cat = mCatText.getText().toString().trim();

		// An existing row is updated in place with its loaded state; otherwise a new row is
		// created in mListId.
		if (mRowId != null && mRowId != 0) {
			mDBHelper.updateItem(mRowId, name, quantityNum, unit, priceNum, mState, mUID, mPriority, mVote, cat);
		} else {
			long id;
			if (mServerListId == 0) {
				id = mDBHelper.createItem(name, quantityNum, unit, priceNum, mListId, mUID, mPriority, mVote, cat);
			} else {
				id = mDBHelper.createItem(name, quantityNum, unit, priceNum, mListId, mServerListId, mUID, mPriority,
						mVote, cat);
			}
			// ERROR_DUPLICATE_NAME means an item with the same name already exists
			if (id > 0) {
				// Keeping the new id lets onSaveInstanceState store it, so a restore edits that
				// row instead of creating another.
				mRowId = id;
			} else if (id == DBAdapter.ERROR_DUPLICATE_NAME) {
				showDialog(DUPLICATE_NAME_ID);
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateFields();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A new item stores nothing, so a restore finds no _id and reads the intent extras again.
		if (mRowId != null) {
			outState.putLong("_id", mRowId);
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Built once per id; the activity reuses each created dialog for later showDialog calls
		// with the same id.
		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case EMPTY_QUANTITY_FIELD_ID:
			builder.setMessage("You have an empty quantity field").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case BAD_QUANTITY_FIELD_ID:
			builder.setMessage("Quantity: Enter a number").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case BAD_PRICE_FIELD_ID:
			builder.setMessage("Price: Enter an integer").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case MAX_QUANTITY_FIELD_ID:
			builder.setMessage("Quantity: Value must be positive and cannot exceed 2,147,483,647")
					.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case MAX_PRICE_FIELD_ID:
			builder.setMessage("Price: Value must be positive and cannot exceed 2,147,483,647").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case MIN_QUANTITY_FIELD_ID:
			builder.setMessage("Quantity: Value must be greater than zero").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case MIN_PRICE_FIELD_ID:
			builder.setMessage("Price: Value must be greater than zero").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case EMPTY_NAME_FIELD_ID:
			builder.setMessage("You have an empty name field").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case DUPLICATE_NAME_ID:
			builder.setMessage("There is already an item with the same name").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case DELETE_FIELD_ID:
			builder.setMessage("Do you wish to delete this item?").setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mConnectionBinder == null) return;
							if (mRowId != null) {
								// The row is only marked for deletion with the current user id,
								// and a sync is started before the screen closes with RESULT_OK.
								mDBHelper.markItemForDeletion(mRowId, mUID);
								mConnectionBinder.startUpdateDatabase();
								setResult(RESULT_OK);
								finish();
							} else {
								// With no row id there is nothing to mark, so the result is set to
								// cancelled and the activity stays open.
								setResult(RESULT_CANCELED);
							}

						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case SAVE_OK:
			builder.setMessage("Item saved!").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;

		default:
			alert = null;
		}
		return alert;
	}

	@Override
	protected void onDestroy() {
		// onCreate always binds, so the service is unbound here before the database is closed.
		unbindService(conn);
		mDBHelper.close();
		super.onDestroy();
	}

	/**
	 * Receives the service binder; nothing is done on disconnect, so the last binder stays in
	 * mConnectionBinder.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
			// The save buttons and the delete dialog do nothing before this point, so no item is
			// saved or marked with a user id of 0.
			mUID = mConnectionBinder.getUID();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
}
