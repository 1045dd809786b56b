// Stand-in for the outside toolbox library's StorageUtils, which is not published: only the members
// this project calls. The sizes are measured on the external storage directory with java.io.File.
package com.android.sohu.sdk.common.toolbox;

import android.os.Environment;

public class StorageUtils {

	public static long getAvailableSpace() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static long getAllSpace() {
		return Environment.getExternalStorageDirectory().getTotalSpace();
	}
}
