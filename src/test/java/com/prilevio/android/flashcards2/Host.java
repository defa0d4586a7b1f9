package com.prilevio.android.flashcards2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the start and the tests: launches the app as Android would and lets its
 * background work finish.
 */
class Host {
	/**
	 * Starts the manifest's launcher activity and waits for the first-run import.
	 */
	static Activity launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity activity;
		try {
			activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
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
	 * Runs what the main thread has queued, after giving other threads the time given.
	 */
	static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The deck list's rows, each as the text of its views joined by " | ".
	 */
	static List<String> rows(Activity deckView) {
		ListView list = deckView.findViewById(R.id.listView);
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
}
