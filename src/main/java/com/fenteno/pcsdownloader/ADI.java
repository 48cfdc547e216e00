/*
 * Sizes the ad container frame of an activity to a banner height in pixels: 90 dp when AdsSet
 * reports a large or extra large screen, else 50 dp, e.g. density 2.0 gives 180 or 100 pixels.
 */
package com.fenteno.pcsdownloader;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenteno.fbpicdownload.R;

public class ADI {

	public static void adjustAdContainer(Activity act) {

		DisplayMetrics dm = new DisplayMetrics();

		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		AdsSet util = new AdsSet();
		FrameLayout adContainer = (FrameLayout) act
				.findViewById(R.id.frmAdContainer);
		ViewGroup.MarginLayoutParams adParams = (ViewGroup.MarginLayoutParams) adContainer
				.getLayoutParams();

		if (util.isLargeScreen(act)) {
			float h = 90 * dm.density;
			adParams.height = (int) h;
		} else {
			float h = 50 * dm.density;
			adParams.height = (int) h;
		}

	}
}
