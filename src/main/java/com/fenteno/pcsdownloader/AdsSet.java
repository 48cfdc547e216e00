/*
 * Classifies the current screen size bucket so ADI can choose the taller ad banner on large and
 * extra large screens.
 */
package com.fenteno.pcsdownloader;

import android.app.Activity;
import android.content.res.Configuration;

public class AdsSet {
	/**
	 * Returns true for devices with a large or extra large screen layout.
	 * 
	 * @param context
	 */
	boolean isLargeScreen(Activity context) {
		// Starts false so a size bucket matching none of the four branches, such as undefined,
		// counts as not large; each branch re-reads the configuration and masks screenLayout down
		// to its size bits.
		boolean status = false;
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			status = false;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			status = false;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			status = true;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			status = true;
		}
		return status;

	}
}
