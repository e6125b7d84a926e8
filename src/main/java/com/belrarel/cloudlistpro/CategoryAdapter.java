/*
 * Feeds category names from the database into a one-line dropdown list and filters them as the
 * user types. Each row is a plain TextView showing the cursor's name column, and convertToString
 * supplies the same name as the text of a chosen row. Filtering uses a FilterQueryProvider when
 * one is set. Otherwise it builds a case-insensitive prefix GLOB and passes it through fetch to
 * DBAdapter.fetchCategories.
 */
package com.belrarel.cloudlistpro;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

public class CategoryAdapter extends CursorAdapter implements Filterable{

	DBAdapter mDBHelper;
	
	public CategoryAdapter(Context context, Cursor c, DBAdapter dba) {
		super(context, c);
		mDBHelper = dba;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        view.setText(cursor.getString(cursor.getColumnIndex("name")));
 
        return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor){
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
	}
	
    @Override
    public String convertToString(Cursor cursor){
        return cursor.getString(cursor.getColumnIndex("name"));
    }
    
    // Prefix match on the category name, case-insensitive
    @Override
   public Cursor runQueryOnBackgroundThread(CharSequence constraint){
		// With a null constraint and no provider, no query runs and the filter result stays null.
		Cursor retCsr = null;
		
    	if (getFilterQueryProvider() != null){
        	retCsr = getFilterQueryProvider().runQuery(constraint);
        }else{
        	StringBuilder buffer = null;
        	String[] args = null;
        	if (constraint != null){
        		buffer = new StringBuilder();
        		buffer.append("UPPER(");
        		buffer.append("name");
        		buffer.append(") GLOB ?");
        		// For input "mi" the argument becomes "MI*", so the query matches names such as
        		// "Milk" in any case. GLOB characters typed by the user act as wildcards.
        		args = new String[]{constraint.toString().toUpperCase() + "*"};
        		

        	}
        	if (constraint != null){
        		retCsr = fetch(buffer, args);
        	}
        }
		return retCsr;
    }

    protected Cursor fetch(StringBuilder buffer, String[] args) {
    	return mDBHelper.fetchCategories(buffer, args);
    }
    
}
