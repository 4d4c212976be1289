/*
 * Static helpers that apply the app's drawables and colors to UI elements. They set the action bar
 * logo, give a progress bar a rounded circular indeterminate drawable sized in dp, and tint a
 * spinner's background with the corporate color. None of them keep state, so each call works only
 * on the views and context passed in.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fensaren.kirolbet.R;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

/**
 * Provides helper methods for setting the style of different UI elements
 *
 */
public class UiStyler {

	/**
	 * Sets the top left logo in the main menu
	 * <p/>
	 * <p>The Lite version uses the plain logo, the other versions use the menu logo.</p>
	 *
	 * @param actionBar The menu's ActionBar
	 */
	public static void setMenuLogo(ActionBar actionBar) {

		if ("juegging".contains("lite")) {
			actionBar.setLogo(R.drawable.logo_superior);
		} else {
			actionBar.setLogo(R.drawable.logo_superior_menu);
		}
	}

	/**
	 * Changes the App's logo to an arrow
	 *
	 * @param actionBar The menu's ActionBar
	 */
	public static void setArrowLogo(ActionBar actionBar) {
		// Replaces whatever logo is set, including the one from setMenuLogo.
		actionBar.setLogo(R.drawable.logo_superior_flecha);
	}

	/**
	 * Sets the style of a progress bar spinner<br>
	 * Uses {@link CircularProgressDrawable}
	 *
	 * @param activity    Current activity
	 * @param progressBar The progress bar whose style will be changed
	 */
	public static void applyProgressStyle(Activity activity, ProgressBar progressBar) {
		// Spinner for showing loading progress
		Drawable spinnerBanner = new CircularProgressDrawable.Builder(activity)
				.color(activity.getResources().getColor(R.color.color_spinner_cargando))
				.sweepSpeed(1f)
				.strokeWidth(dpToPx(4, activity))
				.style(CircularProgressDrawable.STYLE_ROUNDED)
				.minSweepAngle(10)
				.maxSweepAngle(300)
				.build();

		// The drawable is shown only while the bar is in indeterminate mode. Its 4 dp stroke
		// becomes 8 px at density 2.0, and the arc sweeps between 10 and 300 degrees.
		progressBar.setIndeterminateDrawable(spinnerBanner);
	}

	/**
	 * Converts from density-independent pixels to pixels
	 *
	 * @param dp      Value in density-independent pixels
	 * @param context Current app's context
	 * @return Value in pixels
	 */
	private static int dpToPx(int dp, Context context) {
		// The result is rounded to the nearest pixel: 4 dp at density 1.5 gives 6, and at density
		// 2.625 gives 10.5, which rounds to 11.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Changes the Spinner's color to the company's color
	 *
	 * @param spinner The UI spinner
	 * @param context The App's context, normally the current activity
	 */
	public static void tintSpinner(Spinner spinner, Context context) {
		// SRC_ATOP paints the color only over the background's existing pixels, so transparent
		// areas stay transparent.
		spinner.getBackground().setColorFilter(context.getResources().getColor(R.color.color_corporativo), PorterDuff.Mode.SRC_ATOP);
	}
}
