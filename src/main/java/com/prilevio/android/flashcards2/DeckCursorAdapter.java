/*
 * Adapter for a list of deck rows. newView inflates a row and colours it from the theme, and
 * bindView leaves filling it to DeckDbHelper. Touches on any row go to one shared swipe listener
 * after it is told which row was touched.
 */
package com.prilevio.android.flashcards2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class DeckCursorAdapter extends CursorAdapter {
	/**
	 * Each adapter binds its rows through the helper it was constructed with.
	 */
	private DeckDbHelper dbHelper;
	/**
	 * Lets the host supply the theme, the swipe detector and the error display.
	 */
	interface DeckUiOptions {
		ThemeAdjuster theme();
		OnSwipeTouchListener getDetector();	
		void displayError(String s);
 }
	private OnSwipeTouchListener ostlistener;
	private final DeckUiOptions uiHelper;
	/**
	 * getCursor returns this field, which only saveCursor sets, so it stays null until saveCursor
	 * is called.
	 */
	private Cursor mCursor;

	public void saveCursor(Cursor cursor) {
		mCursor=cursor;
	}
	
	public Cursor getCursor() {
		return mCursor;
	}

	public void displayError(String mString) {
		uiHelper.displayError(mString);
	}

	public DeckCursorAdapter(DeckDbHelper db, DeckUiOptions dui, OnSwipeTouchListener ost, Context context,
							 Cursor c) {
		super(context, c);
		dbHelper = db;
		uiHelper = dui;
		ostlistener=ost;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		dbHelper.bindView(view, cursor);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup vg) {
		int txtColor = uiHelper.theme().txtColor();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the list attaches the row itself.
		View rt = inflater.inflate(R.layout.deckentry, vg, false);
		TextView left = (TextView) rt.findViewById(R.id.deckleft);
		left.setText(DeckDbHelper.Left);
		left.setTextColor(txtColor);
		TextView right = (TextView) rt.findViewById(R.id.deckright);
		right.setText(DeckDbHelper.Right);
		right.setTextColor(txtColor);
		((TextView) rt.findViewById(R.id.deckname)).setTextColor(txtColor);
		((TextView) rt.findViewById(R.id.deckinfo)).setTextColor(txtColor);
		rt.setBackgroundColor(uiHelper.theme().bgColor());
		rt.setBackground(uiHelper.theme().bgGradient());
		rt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The listener is shared across rows, so the target must be set before each event
				// is forwarded.
				ostlistener.setTarget(v);
				return ostlistener.onTouchEvent(event);
			}
		});
		return rt;
	}
}
