/*
 * Copies bundled application assets to files and reads text assets into strings through the
 * Context's AssetManager. The overload with a flag only decides whether to copy, then hands off to
 * the plain overload, which creates missing parent directories and streams the asset through
 * FileUtil.copy.
 */
package com.soldelia.ebokus.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil {

	/**
	 * Nothing is copied when dest already exists, unless overwrite is set.
	 */
	public static void extractAsset(Context context, String name, File dest, boolean overwrite) throws Exception {
		if(overwrite || !dest.exists()) {
			extractAsset(context, name, dest);
		}
	}

	public static void extractAsset(Context context, String name, File dest) throws Exception {
		AssetManager am = context.getAssets();

		File dir = dest.getParentFile();
		// Parent directories must exist before FileUtil.copy creates the target file; a failed
		// mkdirs is logged and raised as IOException.
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				Logg.e("Unable to directory: "+dir.getPath());
				throw new IOException("Unable to create directory");
			}
		}

		InputStream in = null;
		try {
			in = am.open(name);
			FileUtil.copy(in, dest);
		} finally {
			StreamUtil.closeSilently(in);
		}
	}

	public static String readContent(Context context, String name) throws Exception {
		StringBuilder sb = new StringBuilder();
		AssetManager am = context.getAssets();

		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try {
			in = am.open(name);
			isr = new InputStreamReader(in, "utf-8");
			reader = new BufferedReader(isr);

			String line;
			// readLine strips line terminators, so each line is re-terminated with a newline: CRLF
			// input comes back as LF, and a last line without a terminator still gains one.
			while((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			return sb.toString();

		} finally {
			StreamUtil.closeSilently(in);
			StreamUtil.closeSilently(isr);
			StreamUtil.closeSilently(reader);
		}

	}

}
