/*
 * Builds a File whose name has forbidden characters replaced and that does not yet exist in the
 * suggested folder. Each public method cleans the name, checks that any prefix or suffix is
 * already clean, and then asks the synchronized createUniqueFilename for a free name, which can be
 * null.
 */
package com.soldelia.ebokus.util;

import java.io.File;

public abstract class FilenameUtility {
	
	private static final char[] forbiddenChars = new char[] {';', '=', '+', '[', ']', '<', '>', '|', '"', '\\', '/', ':', '*', '?', '\''};
	
	private static String createSafeFilename(String name) {
		for (char c : forbiddenChars) {
			name = name.replace(c, '_');
		}
		// Underscores after the last dot are removed to keep the extension intact: "a:b.e?x"
		// becomes "a_b.e_x" and then "a_b.ex".
		if (name.lastIndexOf('.') >= 0 && name.lastIndexOf('.') < name.lastIndexOf('_')) { 
			name = name.substring(0, name.lastIndexOf('.')) + name.substring(name.lastIndexOf('.')).replace("_", ""); 
		}
		return name;
	}
	
	private static synchronized File createUniqueFilename(File parent, String prefix, String originalSuggestion, String suffix) {
		File f = new File(parent, prefix + originalSuggestion + suffix);
		if (f.exists()) {
			// Tries "0_name" through "999_name" in order and returns the first that does not
			// exist; if all 1000 are taken, it logs and returns null.
			for (int attemptCounter = 0; attemptCounter < 1000; ++attemptCounter) {
				String proposal = prefix + attemptCounter + "_" + originalSuggestion+ suffix;
				f = new File(parent, proposal);
				if (!f.exists()) {
					return f;
				}
			}
			Logg.e("Unable to produce a unique filename for " + originalSuggestion);
			return null;
		} else {
			return f;
		}
	}

	public static File createUniqueSafeFilename(File suggestion) {
		String filename = createSafeFilename(suggestion.getName());
		return createUniqueFilename(suggestion.getParentFile(), "", filename, "");
	}
	
	public static File createUniqueSafeFilenameWithPrefix(File suggestion, String prefix) {
		String filename = createSafeFilename(suggestion.getName());
		String safePrefix = createSafeFilename(prefix);
		// A prefix with forbidden characters is rejected rather than cleaned, so an accepted
		// prefix appears in the name exactly as given.
		if (!safePrefix.equals(prefix)) {
			throw new IllegalArgumentException("Prefix cannot contain forbidden characters (see code)");
		}
		return createUniqueFilename(suggestion.getParentFile(), prefix, filename, "");
	}
	
	public static File createUniqueSafeFilenameWithSuffix(File suggestion, String suffix) {
		String filename = createSafeFilename(suggestion.getName());
		String safeSuffix = createSafeFilename(suffix);
		if (!safeSuffix.equals(suffix)) {
			throw new IllegalArgumentException("Suffix cannot contain forbidden characters (see code)");
		}
		return createUniqueFilename(suggestion.getParentFile(), "", filename, suffix);
	}
	

}
