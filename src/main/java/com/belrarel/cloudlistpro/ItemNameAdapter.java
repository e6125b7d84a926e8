package com.belrarel.cloudlistpro;

import android.content.Context;
import android.database.Cursor;

/**
 * Dropdown adapter over the remembered item names: the category adapter's prefix match, run on
 * the item names instead of the categories.
 */
public class ItemNameAdapter extends CategoryAdapter {

	public ItemNameAdapter(Context context, Cursor c, DBAdapter dba) {
		super(context, c, dba);
	}

	@Override
	protected Cursor fetch(StringBuilder buffer, String[] args) {
		return mDBHelper.fetchItemNames(buffer, args);
	}
}
