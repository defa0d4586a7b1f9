package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Applies the theme chosen in the visual settings ("theme", one of the themes array) to the
 * calling activity, and hands back the colours and drawables that go with it.
 */
public class ThemeAdjuster {
	private final Activity activity;
	private final boolean light;

	public ThemeAdjuster(Activity caller, SharedPreferences sp) {
		this(caller, sp, sp.getString("theme", "Device Dark"));
	}

	/**
	 * Applies the named theme instead of the chosen one.
	 */
	public ThemeAdjuster(Activity caller, SharedPreferences sp, String theme) {
		activity = caller;
		light = theme.contains("Light");
		caller.setTheme(light ? R.style.DeviceLight : R.style.DeviceDark);
	}

	public int txtColor() {
		return activity.getColor(light ? R.color.lightTextColor : R.color.listTextColor);
	}

	public int bgColor() {
		return activity.getColor(light ? R.color.lightEntryColor : R.color.listEntryColor);
	}

	public int selColor() {
		return activity.getColor(light ? R.color.lightEntrySelected : R.color.listEntrySelected);
	}

	public Drawable bgGradient() {
		return activity.getDrawable(light ? R.drawable.gradientlight : R.drawable.gradient);
	}

	public Drawable tbGradient() {
		return activity.getDrawable(R.drawable.tbgradient);
	}

	public Drawable tbRect() {
		return activity.getDrawable(R.drawable.tbgradientrect);
	}

	public Drawable transparent() {
		return new ColorDrawable(0);
	}
}
