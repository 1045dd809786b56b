// Stand-in for the outside toolbox library's FileUtils, which is not published: only the members
// this project calls.
package com.android.sohu.sdk.common.toolbox;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

	/**
	 * A stable file name for the key: the hex MD5 of its UTF-8 bytes.
	 */
	public static String getFilenameForKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getFilenameForKey(String key, String suffix) {
		return getFilenameForKey(key) + suffix;
	}

	/**
	 * Creates the parent folders and then the file itself, if missing.
	 */
	public static void makeDIRAndCreateFile(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		file.createNewFile();
	}
}
