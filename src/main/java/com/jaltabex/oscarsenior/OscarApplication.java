package com.jaltabex.oscarsenior;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application: sets up the Universal Image Loader used for the contact photos.
 */
public class OscarApplication extends Application {

	/**
	 * Options for the contact photos: cached in memory and on disk; a contact without a
	 * profile.jpg shows the offline status icon instead.
	 */
	public static DisplayImageOptions imageDisplayOptions;

	@Override
	public void onCreate() {
		super.onCreate();

		imageDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageForEmptyUri(R.drawable.ic_contact_status_offline)
			.showImageOnFail(R.drawable.ic_contact_status_offline)
			.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(imageDisplayOptions)
			.build();
		ImageLoader.getInstance().init(config);
	}
}
