/*
 * Abstract SherlockActivity base handing each subclass the shared ImageLoader singleton as
 * imageLoader.
 */
package com.fenteno.pcsdownloader;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends SherlockActivity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
}
