/*
 * Application subclass that records itself in a static field so static helpers can reach it, and
 * builds storage paths from build constants. User data lives under external storage in a folder
 * whose name gets a suffix for the free build, while database paths derive from the app's data
 * directory; overloads taking a flag build the same paths for either build. It also keeps a stack
 * of activities that screens push and pop, and an exit flag in shared preferences that
 * notifyToExit sets before finishing every stacked activity.
 */
package com.jaldetec.babycard_free;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.jaldetec.babycard_free.utils.Utils;

import java.util.ArrayList;

public class MainApplication extends Application {
	public static final boolean PRE_BUILD = false;
	// keep these two settings consistent
	public static final boolean FREE_VERSION = true;
	private static final String FREE_USER_DATA_FOLDER_NAME_SUFFIX = "_Free";
	private static final String FREE_PACKAGE_NAME_SUFFIX = "_free";

	public static final boolean DEBUG = false;
	public static final int DEMO_ALBUM_LIMIT = 10;
	public static final int DEMO_PAGE_LIMIT = 20;
	private static final String LOG_TAG = "MainApplication";
	/**
	 * Set by the constructor and null until the framework creates the application;
	 * getVersionName() returns an empty string in that case.
	 */
	private static Application mInstance = null;
	/**
	 * Ordered oldest first; the last element is the top of the stack.
	 */
	private ArrayList<Activity> mActivityStack = new ArrayList<Activity>();

	public static final String USER_DATA_FOLDER_NAME = ".BabyCard";
	public static final String DATABASE_NAME = "Ptah.db";
	public static final boolean DEMO_VERSION = false;
	public static final int RETAILER = 1;// 1 - google, 2 - amazon
	public static final int GOOGLE = 1;
	public static final int AMAZON = 2;
	public static final String INVALID_CHARS = "*,<,>,!,',\",|,?,:,/";

	public MainApplication() {
		mInstance = this;
	}

	public static Application getInstance() {
		return mInstance;
	}

	/**
	 * Returns an empty string when the package manager is missing, the package lookup fails, or
	 * the version name is null or empty.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(
						context.getPackageName(), 0);
				if ((info != null) && (info.versionName != null)) {
					if (info.versionName.length() > 0) {
						versionName = info.versionName;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}
	
    public static String getVersionName() {
        String versionName = "";
        if (getInstance() != null) {
        	versionName = MainApplication.getVersionName(getInstance());
        }
        return versionName;
    }

	/**
	 * Matches the text anywhere in the lower-cased package name, so letter case does not matter.
	 */
	public boolean isLiteVersion() {
		boolean flag = false;
		String packageName = getPackageName().toLowerCase();
		if (packageName.contains("lite")) {
			flag = true;
		}

		return flag;
	}

	public static boolean isRetailerGoogle() {
		return RETAILER == GOOGLE;
	}

	public static boolean isRetailerAmazon() {
		return RETAILER == AMAZON;
	}
	
	/**
	 * 
	 * @return if no retail url, return null
	 */
	public String getRetailUrl() {
		// With RETAILER fixed at 1 only the first branch runs; the package name fills the format
		// argument of the chosen string resource.
		String url = null;
		if (isRetailerGoogle()) {
			url = getString(R.string.url_on_google, getPackageName());
		} else if (isRetailerAmazon()) {
			url = getString(R.string.url_on_amazon, getPackageName());
		}
		Utils.log(LOG_TAG, "getRetailUrl(): " + url);
		return url;
	}

	public static String getUserDataFolderName() {
		String folderName = MainApplication.USER_DATA_FOLDER_NAME;
		// With FREE_VERSION true the suffix is always added, giving ".BabyCard_Free".
		if (FREE_VERSION) {
			folderName = folderName + FREE_USER_DATA_FOLDER_NAME_SUFFIX;
		}
		Utils.log(LOG_TAG, "getUserDataFolderName(): " + folderName);
		return folderName;
	}

	public static String getUserDataFolderName(boolean amForLiteVersion) {
		String folderName = MainApplication.USER_DATA_FOLDER_NAME;
		// Lets callers name either build's folder whichever build is running, e.g. false gives
		// ".BabyCard".
		if (amForLiteVersion) {
			folderName = folderName + FREE_USER_DATA_FOLDER_NAME_SUFFIX;
		}
		Utils.log(LOG_TAG, "getUserDataFolderName(" + amForLiteVersion + "): "
				+ folderName);
		return folderName;
	}

	public static String getSDCardPath() {
		// The whole external storage path, so "/storage/emulated/0" gives "/storage/emulated/0/".
		String sdcardPath = Environment.getExternalStorageDirectory().getPath() + "/";
		Utils.log(LOG_TAG, "getSDCardPath(): " + sdcardPath);
		return sdcardPath;
	}

	public static String getUserDataFolderPath() {
		// Example: external storage "/storage/emulated/0/" gives
		// "/storage/emulated/0/.BabyCard_Free/".
		String path = getSDCardPath() + getUserDataFolderName() + "/";
		Utils.log(LOG_TAG, "getUserDataFolderPath(): " + path);
		return path;
	}

	public static String getUserDataFolderPath(boolean amForLiteVersion) {
		String path = getSDCardPath() + getUserDataFolderName(amForLiteVersion)
				+ "/";
		Utils.log(LOG_TAG, "getUserDataFolderPath(" + amForLiteVersion + "): "
				+ path);
		return path;
	}

	public String getApplicationPath() {
		// A slash is appended so callers can concatenate folder names such as "databases/"
		// directly.
		String path = getApplicationInfo().dataDir + "/";
		Utils.log(LOG_TAG, "getApplicationPath(): " + path);
		return path;
	}

	public String getApplicationPath(boolean amForLiteVersion) {
		String path;
		if (amForLiteVersion) {
			// The running build is taken as the free one, so its own data directory is returned
			// unchanged.
			path = getApplicationPath();
		} else {
			path = getApplicationPath();
			// Removes every "_free" in the path. A data dir ending "com.jaldetec.babycard_free/"
			// becomes "com.jaldetec.babycard/".
			path = path.replace(FREE_PACKAGE_NAME_SUFFIX, "");
		}
		Utils.log(LOG_TAG, "getApplicationPath(" + amForLiteVersion + "): "
				+ path);
		return path;
	}

	public String getDatabaseFolderPath() {
		// Example: a data dir "/data/data/com.jaldetec.babycard_free" gives ".../databases/", to
		// which getDatabasePath adds "Ptah.db".
		String path = getApplicationPath() + "databases/";
		Utils.log(LOG_TAG, "getDatabaseFolderPath(): " + path);
		return path;
	}

	public String getDatabaseFolderPath(boolean amForLiteVersion) {
		String path = getApplicationPath(amForLiteVersion) + "databases/";
		Utils.log(LOG_TAG, "getDatabaseFolderPath(" + amForLiteVersion + "): "
				+ path);
		return path;
	}

	public static String getDatabaseName() {
		String databaseName = DATABASE_NAME;
		Utils.log(LOG_TAG, "getDatabaseName(): " + databaseName);
		return databaseName;
	}

	public String getDatabasePath() {
		String path = getDatabaseFolderPath() + getDatabaseName();
		Utils.log(LOG_TAG, "getDatabasePath(): " + path);
		return path;
	}

	public String getDatabasePath(boolean amForLiteVersion) {
		String path = getDatabaseFolderPath(amForLiteVersion)
				+ getDatabaseName();
		Utils.log(LOG_TAG, "getDatabasePath(" + amForLiteVersion + "): " + path);
		return path;
	}

	/**
	 * Commits the flag synchronously before finishing activities, so shouldExit reads true in
	 * later checks until clearExitNotification resets it.
	 */
	public void notifyToExit() {
		SharedPreferences settings = getSharedPreferences("shared_prefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("exit_application", true);
		editor.commit();

		// destroy all pushed Activities
		destroyActivities();
	}

	public boolean shouldExit() {
		SharedPreferences settings = getSharedPreferences("shared_prefs",
				MODE_PRIVATE);
		// Defaults to false when the key has never been written.
		return settings.getBoolean("exit_application", false);
	}

	public void clearExitNotification() {
		SharedPreferences settings = getSharedPreferences("shared_prefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("exit_application", false);
		editor.commit();
	}

	public void pushActivity(Activity activity) {
		// Null is ignored; the same activity can be pushed more than once.
		if ((activity != null) && (activity instanceof Activity)) {
			mActivityStack.add(activity);
		}
	}

	public Activity getTopActivity() {
		// Returns null on an empty stack instead of throwing.
		return (mActivityStack.size() > 0) ? mActivityStack.get(mActivityStack
				.size() - 1) : null;
	}

	public Activity popActivity() {
		return (mActivityStack.size() > 0) ? mActivityStack
				.remove(mActivityStack.size() - 1) : null;
	}

	public void removeActivity(Activity activity) {
		// Walks backwards so removing an index does not shift entries not yet checked; every
		// occurrence of the same instance is removed, compared by identity.
		for (int i = mActivityStack.size() - 1; i >= 0; i--) {
			if (activity == mActivityStack.get(i)) {
				mActivityStack.remove(i);
			}
		}
	}

	public void removeActivities() {
		mActivityStack.clear();
	}

	public void destroyActivity(Activity activity) {
		for (int i = mActivityStack.size() - 1; i >= 0; i--) {
			if (activity == mActivityStack.get(i)) {
				mActivityStack.remove(i);
			}
		}
		// The activity is finished even when it was not on the stack.
		activity.finish();
	}

	public void destroyActivities() {
		Activity activity;
		// Removes from the top down, finishing each one, so the stack ends empty.
		for (int i = mActivityStack.size() - 1; i >= 0; i--) {
			activity = mActivityStack.remove(i);
			activity.finish();
		}
	}
}
