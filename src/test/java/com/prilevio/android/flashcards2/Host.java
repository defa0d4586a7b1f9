package com.prilevio.android.flashcards2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the start and the tests: launches the app as Android would and lets its
 * background work finish.
 */
class Host {
	static Context application() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the manifest's launcher activity and waits for the first-run import.
	 */
	static ActivityController<? extends Activity> launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ActivityController<? extends Activity> activity;
		try {
			activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < 400; i++) {
			Deck templates = Deck.findDeck(DeckDbHelper.DECK_TEMP);
			if (templates != null && templates.count() > 0) break;
			idle(50);
		}
		idle(300);
		return activity;
	}

	/**
	 * Back to the deck list from another screen, as Android does: it is paused and resumed.
	 */
	static Activity back(ActivityController<? extends Activity> deckView) {
		deckView.pause().resume();
		idle(50);
		return deckView.get();
	}

	/**
	 * Runs what the main thread has queued, after giving other threads the time given.
	 */
	static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The deck list's rows, each as the text of its views joined by " | ".
	 */
	static List<String> rows(Activity deckView) {
		ListView list = list(deckView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i)).trim());
		}
		return rows;
	}

	static String text(View v) {
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			return t.isEmpty() ? "" : t + " | ";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * A one-finger touch on target, from (x1, y1) to (x2, y2) in ms milliseconds, then the
	 * main thread runs for wait more milliseconds (the gesture detector's timeouts).
	 */
	static void touch(View target, float x1, float y1, float x2, float y2, long ms, long wait) {
		long down = SystemClock.uptimeMillis();
		send(target, down, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 5));
			send(target, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 5));
		send(target, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
	}

	private static void send(View target, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A tap at the middle of the list's row at position, confirmed as a single tap.
	 */
	static void tapRow(Activity deckView, int position) {
		View row = row(deckView, position);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list(deckView), 150, y, 150, y, 50, 400);
	}

	static void doubleTapRow(Activity deckView, int position) {
		View row = row(deckView, position);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list(deckView), 150, y, 150, y, 50, 50);
		touch(list(deckView), 150, y, 150, y, 50, 400);
	}

	static void longPressRow(Activity deckView, int position) {
		View row = row(deckView, position);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list(deckView), 150, y, 150, y, 1000, 400);
	}

	/**
	 * A fast horizontal swipe across the row at position: right when dx is positive.
	 */
	static void swipeRow(Activity deckView, int position, float dx) {
		View row = row(deckView, position);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list(deckView), dx > 0 ? 10 : 10 - dx, y, dx > 0 ? 10 + dx : 10, y, 100, 400);
	}

	static ListView list(Activity deckView) {
		return deckView.findViewById(R.id.listView);
	}

	static View row(Activity deckView, int position) {
		return list(deckView).getChildAt(position);
	}

	/**
	 * A two-finger pinch on target, the fingers' span going from span1 to span2 pixels.
	 */
	static void pinch(View target, float span1, float span2) {
		twoFingers(target, span1, span2, 0, 0);
	}

	/**
	 * Two fingers on target in 100 ms: their span goes from span1 to span2 pixels while both
	 * move by dx and dy pixels.
	 */
	static void twoFingers(View target, float span1, float span2, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		send(target, down, down, MotionEvent.ACTION_DOWN, 160 - span1 / 2, 300);
		send2(target, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span1, 0, 0);
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			send2(target, down, MotionEvent.ACTION_MOVE, span1 + (span2 - span1) * i / 5, dx * i / 5, dy * i / 5);
		}
		send2(target, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span2, dx, dy);
		send(target, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160 - span2 / 2 + dx, 300 + dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private static void send2(View target, long down, int action, float span, float dx, float dy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160 + (i == 0 ? -span : span) / 2 + dx;
			coords[i].y = 300 + dy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}
}
