package com.soldelia.ebokus.persistence;

import android.content.Context;

import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;

import java.io.File;
import java.io.FileInputStream;

/**
 * Moves the DRM authentication files between the hidden .digitaleditions folder and app-internal
 * storage. Internal copies carry the user's hash string as a name prefix, so several users' files
 * can coexist there.
 */
public class AdobeDRMFileHandler {

    private static final String TAG = "AdobeDRMFileHandler.";
    /**
     * Setup counts as complete only when exactly this many files are copied back.
     */
    private static final int NR_OF_FILES = 3;

    /**
     * @param username The username is used as a prefix for the authentication files, and also to
     * ensure that the files belong to the correct user.
     * @param ctx
     * @return true, if three files were copied
     */
    public static boolean setupAdobeDrmAuthenticationFiles(final String username, final Context ctx) throws Exception {

        // False means fewer or more than three matching files were found. Any files that were
        // found are still copied.
        final boolean result = copyFilesFromInternalToSd(ctx, username);
        return result;
    }

    /**
     * Saves the files needed for DRM authentication in internal storage.
     * 
     * @param username The username is used as a prefix for the authentication files, and also to
     * ensure that the files belong to the correct user.
     * @param ctx The activity context of the calling view
     * @throws Exception
     */
    public static void saveAdobeAuthentication(final String username, final Context ctx) throws Exception {

        copyFilesFromSdToInternal(ctx, username);
    }

    /**
     * Copy files from the .digitaleditions folder to internal storage.
     * 
     * @param ctx
     * @param username The username is used as a prefix for the authentication files, and also to
     * ensure that the files belong to the correct user.
     * @throws Exception
     */
    private static void copyFilesFromSdToInternal(final Context ctx, final String username) throws Exception {

        final File hiddenFolder = DownloadFolder.getHiddenDigitalEditionsDirectory();
        final String usernameAsHash = getUserNameAsHashString(username);
        final File[] files = hiddenFolder.listFiles();
        for (final File file : files) {
            // Prefixes the hash to the original name. For example, hash string 12345 and file
            // x.dat give 12345x.dat.
            final File destFile = new File(ctx.getFilesDir(), usernameAsHash + file.getName());
            AdobeDRMFileHandler.copyFile(file, destFile);
            Logg.d(TAG + "copyFilesFromSdToInternal: dest file " + destFile.getName() + " has size " + destFile.length());
        }
    }

    /**
     * Copy files from internal storage to the .digitaleditions folder.
     * 
     * @param ctx
     * @param username The username is used as a prefix for the authentication files, and also to
     * ensure that the files belong to the correct user.
     * @return true if three files have been copied. False otherwise.
     * @throws Exception
     */
    private static boolean copyFilesFromInternalToSd(final Context ctx, final String username) throws Exception {

        boolean result = false;

        final File hiddenFolder = DownloadFolder.getHiddenDigitalEditionsDirectory();
        final String usernameAsHash = getUserNameAsHashString(username);

        final File internalDir = ctx.getFilesDir();
        final File[] filesIninternalDir = internalDir.listFiles();
        int copiedCount = 0;
        for (final File file : filesIninternalDir) {
            // Matches on contains, not on a prefix. The substring below assumes the hash is at the
            // start and strips that many characters to restore the original name.
            if (file.getName().contains(usernameAsHash)) {
                final FileInputStream sourceInputStream = ctx.openFileInput(file.getName());
                final File destFile = new File(hiddenFolder, file.getName().substring(usernameAsHash.length()));
                FileUtil.copyFile(sourceInputStream, destFile);
                copiedCount++;
                Logg.d(TAG + "copyFilesFromInternalToSd: dest file " + destFile.getName() + " has size "
                        + destFile.length());
            }
        }
        // Exactly three; any other count returns false even though copying already happened.
        if (copiedCount == NR_OF_FILES) {
            result = true;
        }
        return result;
    }

    private static String getUserNameAsHashString(final String username) {

        // Lowercased so that usernames differing only in case share the same files.
        // String.hashCode is specified by Java, so the value is the same on every run, but it can
        // be negative. A null username throws.
        final int hash = username.toLowerCase().hashCode();
        return String.valueOf(hash);
    }

    private static void copyFile(final File fromFile, final File toFile) throws Exception {

        final FileInputStream sourceInputStream = new FileInputStream(fromFile);
        FileUtil.copyFile(sourceInputStream, toFile);
    }

    /**
     * Method that removes all files in the main .digitaleditions folder, but not in the hidden
     * directory.
     */
    public static void removeFilesInAdobeDigitalEditionsFolder() {

        // Only the top-level entries are deleted. Failures, such as non-empty subdirectories, are
        // silently skipped.
        final File dir = DownloadFolder.getDigitalEditionsDirectory();
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.delete()) {
                    Logg.d("File " + file.getName() + " successfully deleted.");
                }
            }
        }
    }

    /**
     * Returns whether the hidden .digitaleditions folder contains more than one file.
     * 
     * @return true, if the folder contains more than one file, false otherwise.
     */
    public static boolean adobeDigitalsEditionsFilesAvailable() {

        final File dir = DownloadFolder.getHiddenDigitalEditionsDirectory();
        final File[] files = dir.listFiles();
        // Needs at least two files; a single file, an empty folder or a missing folder all give
        // false.
        if (files != null && files.length > 1) {
            // Files are available
            return true;
        }
        return false;
    }

    public static void removeInternalFiles(final Context ctx, final String userName) {

        // Uses the same contains match as the copy, so it removes every internal file whose name
        // includes the hash string.
        final String usernameAsHash = getUserNameAsHashString(userName);
        final File internalDir = ctx.getFilesDir();
        final File[] filesIninternalDir = internalDir.listFiles();
        if (filesIninternalDir != null) {
            for (final File file : filesIninternalDir) {
                if (file.getName().contains(usernameAsHash)) {
                    if (file.delete()) {
                        Logg.d("File " + file.getName() + " successfully deleted.");
                    }
                }
            }
        }

    }
}
