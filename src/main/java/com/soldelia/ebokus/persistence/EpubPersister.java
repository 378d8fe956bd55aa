/*
 * Keeps reader state in private SharedPreferences files. One shared file holds the global EPUB
 * reader settings, and per-book files are named from the book id plus a suffix: one holds page
 * position with its own copy of the reader settings, and one holds audiobook chapter and progress.
 * Every write stores a version int. Settings, page info and chapter/progress are loaded only when
 * the stored version equals the current constant, so a missing version (0) or any other value
 * yields no data. The public save, get and delete methods catch Exception and log it instead of
 * throwing, so failures show up only as null, default values or nothing saved. Font sizes are
 * clamped on both write and read to the range FontSizeParser reads from resources.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.reader.AbstractReaderActivity;
import com.soldelia.ebokus.reader.EpubBookPageInfo;
import com.soldelia.ebokus.reader.EpubBookPersistHolder;
import com.soldelia.ebokus.reader.EpubBookReaderSettings;
import com.soldelia.ebokus.util.Logg;
import com.evrato.reader.util.ReaderUtil;

/**
 * The file names and key strings below are what sits on disk, so changing a value leaves data
 * saved earlier unread under the new name; the version constants are what the read methods compare
 * the stored version against.
 */
public class EpubPersister {

    /* The version which new EpubBookReaderSettings will be saved with. */
    public static final int EPUB_BOOKREADER_SETTINGS_VERSION = 1;

    /* Name of the file epub SharedPreferences is stored in. */
    private static final String EPUB_BOOKREADER_SETTINGS_FILENAME = "epubbookreader-preferences";

    /* Key for EpubBookReaderSettings sharedpreferences value - version. */
    private static final String EPUB_BOOKREADER_SETTINGS_VERSION_KEY = "version-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - width. */
    private static final String EPUB_BOOKREADER_SETTINGS_WIDTH_KEY = "width-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - heigth. */
    private static final String EPUB_BOOKREADER_SETTINGS_HEIGTH_KEY = "heigth-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - fontsize. */
    private static final String EPUB_BOOKREADER_SETTINGS_FONTSIZE_KEY = "fontsize-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - font. */
    private static final String EPUB_BOOKREADER_SETTINGS_FONT_KEY = "font-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - brightness. */
    private static final String EPUB_BOOKREADER_SETTINGS_BRIGHTNESS_KEY = "brightness-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - reflow. */
    private static final String EPUB_BOOKREADER_SETTINGS_REFLOW_KEY = "reflow-epubbookreader-settings";

    /* Key for EpubBookReaderSettings sharedpreferences value - theme. */
    private static final String EPUB_BOOKREADER_SETTINGS_THEME_KEY = "theme-epubbookreader-settings";


    /* The version which new EpubBookPageInfo will be saved with. */
    private static final int EPUB_BOOK_PREFS_VERSION = 1;

    /* Suffix to book id for file epub SharedPreferences is stored in. */
    private static final String EPUB_BOOK_PREFS_FILENAME_SUFFIX = "-epubbook";

    /* Key for EpubBookPageInfo sharedpreferences value - version. */
    private static final String EPUB_BOOK_PREFS_VERSION_KEY = "version-epubbook-prefs";

    /* Key for EpubBookPageInfo sharedpreferences value - currentpageposition. */
    private static final String EPUB_BOOK_PREFS_CURRENTPAGEPOSITION_KEY = "currentpageposition-epubbook-prefs";

    /* Key for EpubBookPageInfo sharedpreferences value - endpageposition. */
    private static final String EPUB_BOOK_PREFS_ENDPOSITION_KEY = "endpageposition-epubbook-prefs";

    /* Key for EpubBookPageInfo sharedpreferences value - startpageposition. */
    private static final String EPUB_BOOK_PREFS_STARTPOSITION_KEY = "startendpageposition-epubbook-prefs";

    /* The version which new audiobook prefs will be saved with. */
    private static final int AUDIOB_BOOK_PREFS_VERSION = 1;

    /* Suffix to book id for file audiobook SharedPreferences is stored in. */
    private static final String AUDIO_BOOK_PREFS_FILENAME_SUFFIX = "-audiobook";

    /* Key for audiobook sharedpreferences value - version. */
    private static final String AUDIO_BOOK_PREFS_VERSION_KEY = "version-audiobook-prefs";

    /* Key for audiobook sharedpreferences value - the id of currentchapter. */
    private static final String AUDIO_BOOK_CURRENTCHAPTER_KEY = "current-chapter-prefs";

    /* Key for audiobook sharedpreferences value - the currentprogress. */
    private static final String AUDIO_BOOK_CURRENTPROGRESS_KEY = "current-progress-prefs";

    private static final String LOG_TAG = "EpubPersister.";

    public static void saveEpubBookReaderSettings(Context context,
            EpubBookReaderSettings epubbookReaderSettings) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    EPUB_BOOKREADER_SETTINGS_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // writeEpubBookReaderSettings may reset fontSize to the default before storing, and it
            // does so on the caller's own settings object.
            writeEpubBookReaderSettings(context, editor, epubbookReaderSettings);
            // commit writes synchronously and returns false on failure; here a failure is only
            // logged and nothing is retried.
            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveEpubBookReaderSettings(): saved settings: "
                        + epubbookReaderSettings);
            }
            else {
                Logg.w(LOG_TAG + "saveEpubBookReaderSettings(): commit failed");
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "saveEpubBookReaderSettings(): exception:" + ex);
        }
    }

    public static EpubBookReaderSettings getEpubBookReaderSettings(Context context) {
        EpubBookReaderSettings epubbookReaderSettings = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    EPUB_BOOKREADER_SETTINGS_FILENAME, Context.MODE_PRIVATE);
            
            // Yields null when nothing is stored, when a different version is stored, or when
            // reading throws.
            epubbookReaderSettings = readEpubBookReaderSettings(prefs, context);
            Logg.d(LOG_TAG + "getEpubBookReaderSettings(): got settings: " + epubbookReaderSettings);
            
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "getEpubBookReaderSettings(): exception:" + ex);
        }
        return epubbookReaderSettings;
    }

    public static int getEpubBookReaderSettingsVersion(Context context) {
        int version = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    EPUB_BOOKREADER_SETTINGS_FILENAME, Context.MODE_PRIVATE);

            // 0 means no settings have been saved, because every write stores
            // EPUB_BOOKREADER_SETTINGS_VERSION, which is 1.
            version = prefs.getInt(EPUB_BOOKREADER_SETTINGS_VERSION_KEY, 0);
            Logg.d(LOG_TAG + "getEpubBookReaderSettingsVersion(): got version: " + version);
            
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "getEpubBookReaderSettingsVersion(): exception:" + ex);
        }
        return version;
    }

    public static void deleteEpubBookReaderSettings(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    EPUB_BOOKREADER_SETTINGS_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Clears every key in the global settings file only; the per-book files, which keep
            // their own copy of the settings, are left alone.
            editor.clear();
            if (editor.commit()) {
                Logg.d(LOG_TAG + "deleteEpubBookReaderSettings(): deleted settings");
            }
            else {
                Logg.w(LOG_TAG + "deleteEpubBookReaderSettings(): delete failed");
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "deleteEpubBookReaderSettings(): exception:" + ex);
        }
    }

    public static void saveEpubBookPrefs(Context context, EpubBookPersistHolder epubPrefs,
            String bookId) {
        try {
            // A missing holder or part is turned into an exception so the catch below logs it and
            // nothing is written.
            if (epubPrefs == null || epubPrefs.pageInfo == null
                    || epubPrefs.readerSettings == null) {
                throw new NullPointerException("invalid EpubBookPersistHolder");
            }
            // The file name is the book id plus a suffix, e.g. id 42 gives 42-epubbook; a null id
            // becomes null-epubbook through string concatenation.
            SharedPreferences prefs = context.getSharedPreferences((bookId + EPUB_BOOK_PREFS_FILENAME_SUFFIX),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The reader settings go into the per-book file too, under the same keys as the global
            // file, so each book keeps its own copy beside its page info.
            writeEpubBookReaderSettings(context, editor, epubPrefs.readerSettings);
            writeEpubBookPageInfo(editor, epubPrefs.pageInfo);
            writeBookReadProgressUpdated(editor, epubPrefs.updatedWithRemoteReadProgress);

            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveEpubBookPrefs(): saved prefs, settings: " + epubPrefs.readerSettings);
                Logg.d(LOG_TAG + "saveEpubBookPrefs(): saved prefs, pageinfo: " + epubPrefs.pageInfo);
            }
            else {
                Logg.w(LOG_TAG + "saveEpubBookPrefs(): commit failed");
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "saveEpubBookPrefs(): exception:" + ex);
        }
    }

    /**
     * The same key is used in both the EPUB and the audiobook per-book files; the two files are
     * separate, so the values do not collide.
     */
    private static final String PROGRESS_UPDATED_FROM_REMOTE = "progress-is-updated-from-server";

    private static void writeBookReadProgressUpdated(SharedPreferences.Editor editor, boolean updatedWithRemoteReadProgress) {
        editor.putBoolean(PROGRESS_UPDATED_FROM_REMOTE, updatedWithRemoteReadProgress);
    }
    private static boolean readBookReadProgressUpdated(SharedPreferences prefs) {
        // Defaults to true when the key is absent, whereas getAudioBookPrefs reads the same key
        // with a default of false.
        return prefs.getBoolean(PROGRESS_UPDATED_FROM_REMOTE, true);
    }

    public static void deleteEpubBookPrefs(Context context, String bookId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences((bookId + EPUB_BOOK_PREFS_FILENAME_SUFFIX),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes the book's page info, its settings copy and the remote-progress flag
            // together, since all three live in this one file.
            editor.clear();
            if (editor.commit()) {
                Logg.d(LOG_TAG + "deleteEpubBookPrefs(): deleted prefs for bookId=" + bookId);
            }
            else {
                Logg.w(LOG_TAG + "deleteEpubBookPrefs(): delete failed for bookId=" + bookId);
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "deleteEpubBookPrefs(): exception:" + ex);
        }
    }

    public static EpubBookPersistHolder getEpubBookPrefs(Context context, String bookId) {
        EpubBookReaderSettings epubbookReaderSettings;
        EpubBookPageInfo epubbookPageInfo;
        // Starts as true, the same default readBookReadProgressUpdated uses when the key is
        // missing.
        boolean progressUpdatedWithRemoteProgress = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences((bookId + EPUB_BOOK_PREFS_FILENAME_SUFFIX),
                    Context.MODE_PRIVATE);
            /* settings and page info stay null when nothing valid is stored */
            epubbookReaderSettings = readEpubBookReaderSettings(prefs, context);
            epubbookPageInfo = readEpubBookPageInfo(prefs);
            progressUpdatedWithRemoteProgress = readBookReadProgressUpdated(prefs);

        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "getEpubBookPrefs(): exception:" + ex);
            // Only this path substitutes default objects, so after a read error callers still get
            // a usable holder; the flag keeps its initial true.
            epubbookReaderSettings = new EpubBookReaderSettings();
            epubbookPageInfo = new EpubBookPageInfo();
        }
        return new EpubBookPersistHolder(epubbookReaderSettings, epubbookPageInfo, progressUpdatedWithRemoteProgress);
    }

    public static void saveAudioBookPrefs(Context context, AudioBookPersistHolder audiobook, String bookId) {
        try {
            if (audiobook == null) {
                throw new NullPointerException("invalid AudioBookPersistHolder");
            }
            SharedPreferences prefs = context.getSharedPreferences((bookId + AUDIO_BOOK_PREFS_FILENAME_SUFFIX),
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            // The remote-progress flag is written directly here with the same key the EPUB path
            // writes through its helper.
            editor.putBoolean(PROGRESS_UPDATED_FROM_REMOTE, audiobook.updatedWithRemoteReadProgress);
            // The version is written on every save, which is what lets getAudioBookPrefs accept
            // chapter and progress on the next read.
            editor.putInt(AUDIO_BOOK_PREFS_VERSION_KEY, AUDIOB_BOOK_PREFS_VERSION);
            editor.putInt(AUDIO_BOOK_CURRENTCHAPTER_KEY, audiobook.chapter);
            editor.putInt(AUDIO_BOOK_CURRENTPROGRESS_KEY, audiobook.progress);

            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveAudioBookPrefs(): saved prefs, chapter: " + audiobook.chapter);
                Logg.d(LOG_TAG + "saveAudioBookPrefs(): saved prefs, progress: " + audiobook.progress);
            }
            else {
                Logg.w(LOG_TAG + "saveAudioBookPrefs(): commit failed");
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "saveAudioBookPrefs(): exception:", ex);
        }
    }

    public static void deleteAudioBookPrefs(Context context, String bookId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences((bookId + AUDIO_BOOK_PREFS_FILENAME_SUFFIX),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            if (editor.commit()) {
                Logg.d(LOG_TAG + "deleteAudioBookPrefs(): deleted prefs for bookId=" + bookId);
            }
            else {
                Logg.w(LOG_TAG + "deleteAudioBookPrefs(): delete failed for bookId=" + bookId);
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "deleteAudioBookPrefs(): exception:", ex);
        }
    }

    public static AudioBookPersistHolder getAudioBookPrefs(Context context, String bookId) {
        int chapter = 0;
        int progress = 0;
        // Starts as false, unlike the EPUB reader's true, and stays false if reading throws.
        boolean progressUpdatedWithRemoteProgress = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences((bookId + AUDIO_BOOK_PREFS_FILENAME_SUFFIX),
                    Context.MODE_PRIVATE);

            // Read before the version check, so the stored flag is returned even when chapter and
            // progress are not.
            progressUpdatedWithRemoteProgress = prefs.getBoolean(PROGRESS_UPDATED_FROM_REMOTE, false);

            int savedVersion = prefs.getInt(AUDIO_BOOK_PREFS_VERSION_KEY, 0);
            // Example: a file saved by saveAudioBookPrefs has version 1 and yields its chapter and
            // progress; an empty file reads version 0 and a file holding version 2 reaches
            // default, and both of those return chapter 0 and progress 0.
            switch (savedVersion) {
            case 0:
                Logg.d(LOG_TAG + "getAudioBookPrefs(): no settings");
                break;
            case AUDIOB_BOOK_PREFS_VERSION:
                chapter = prefs.getInt(AUDIO_BOOK_CURRENTCHAPTER_KEY, 0);
                progress = prefs.getInt(AUDIO_BOOK_CURRENTPROGRESS_KEY, 0);
                break;
            default:
                Logg.d(LOG_TAG + "getAudioBookPrefs(): got no settings since version is " + savedVersion +
                        ", but expected " + AUDIOB_BOOK_PREFS_VERSION);
                break;
            }
        }
        catch (Exception ex) {
            Logg.w(LOG_TAG + "getEpubBookPrefs(): exception:", ex);
        }
        return new AudioBookPersistHolder(chapter, progress, progressUpdatedWithRemoteProgress);
    }

    private static void writeEpubBookPageInfo(SharedPreferences.Editor editor,
            EpubBookPageInfo epubbookPageInfo) {
        // Each position is cast to float because putFloat is the type stored, and reads come back
        // as floats; any extra precision the field holds is not kept.
        editor.putFloat(EPUB_BOOK_PREFS_CURRENTPAGEPOSITION_KEY,
                (float) epubbookPageInfo.currentPagePosition);
        editor.putFloat(EPUB_BOOK_PREFS_ENDPOSITION_KEY,
                (float) epubbookPageInfo.endPagePosition);
        editor.putFloat(EPUB_BOOK_PREFS_STARTPOSITION_KEY,
                (float) epubbookPageInfo.startPagePosition);
        // This version key is what readEpubBookPageInfo checks before it reads the three
        // positions.
        editor.putInt(EPUB_BOOK_PREFS_VERSION_KEY, EPUB_BOOK_PREFS_VERSION);
    }

    private static EpubBookPageInfo readEpubBookPageInfo(SharedPreferences prefs) {
        EpubBookPageInfo epubbookPageInfo = null;
        int version = prefs.getInt(EPUB_BOOK_PREFS_VERSION_KEY, 0);
        // Version 0, meaning absent, and any other unknown version both return null; only the
        // current version builds an object, with 0.0 for any position key that is missing.
        switch (version) {
            case 0:
                Logg.d(LOG_TAG + "readEpubBookPageInfo(): no settings");
                break;
            case EPUB_BOOK_PREFS_VERSION:
                epubbookPageInfo = new EpubBookPageInfo();

                epubbookPageInfo.currentPagePosition =
                        prefs.getFloat(EPUB_BOOK_PREFS_CURRENTPAGEPOSITION_KEY, 0.0f);
                epubbookPageInfo.endPagePosition =
                        prefs.getFloat(EPUB_BOOK_PREFS_ENDPOSITION_KEY, 0.0f);

                epubbookPageInfo.startPagePosition =
                        prefs.getFloat(EPUB_BOOK_PREFS_STARTPOSITION_KEY, 0.0f);
                break;
            default:
                Logg.d(LOG_TAG + "readEpubBookPageInfo(): got no prefs since version is "
                        + version + ", but expected " + EPUB_BOOK_PREFS_VERSION);

                break;
        }
        return epubbookPageInfo;
    }

    private static void writeEpubBookReaderSettings(Context context,
            SharedPreferences.Editor editor, EpubBookReaderSettings epubbookReaderSettings) {
        FontSizeParser parser = new FontSizeParser(context);
        // An out-of-range size is replaced with the default on the caller's object before it is
        // stored. Example: with sizes {12, 14, 16} and default index 1, a size of 20 is stored as
        // 14 and a size of 12 is kept.
        if (epubbookReaderSettings.fontSize < parser.smallestFontSize || epubbookReaderSettings.fontSize > parser.largestFontSize) {
            epubbookReaderSettings.fontSize = parser.defaultFontSize;
        }

        // Storing the version is what lets readEpubBookReaderSettings accept this set of values on
        // the next read.
        editor.putInt(EPUB_BOOKREADER_SETTINGS_VERSION_KEY, EPUB_BOOKREADER_SETTINGS_VERSION);
        editor.putInt(EPUB_BOOKREADER_SETTINGS_WIDTH_KEY,  epubbookReaderSettings.width);
        editor.putInt(EPUB_BOOKREADER_SETTINGS_HEIGTH_KEY,  epubbookReaderSettings.height);
        editor.putInt(EPUB_BOOKREADER_SETTINGS_FONTSIZE_KEY, epubbookReaderSettings.fontSize);
        editor.putString(EPUB_BOOKREADER_SETTINGS_FONT_KEY, epubbookReaderSettings.font);
        editor.putBoolean(EPUB_BOOKREADER_SETTINGS_REFLOW_KEY, epubbookReaderSettings.reflow);

        editor.putInt(EPUB_BOOKREADER_SETTINGS_BRIGHTNESS_KEY,
                epubbookReaderSettings.brightness);
        editor.putString(EPUB_BOOKREADER_SETTINGS_THEME_KEY, epubbookReaderSettings.theme);
    }

    private static EpubBookReaderSettings readEpubBookReaderSettings(SharedPreferences prefs, Context context) {
        EpubBookReaderSettings epubbookReaderSettings = null;
        int version = prefs.getInt(EPUB_BOOKREADER_SETTINGS_VERSION_KEY, 0);
        switch (version) {
            case 0:
                Logg.d(LOG_TAG + "readEpubBookReaderSettings(): no settings");
                break;
            case EPUB_BOOKREADER_SETTINGS_VERSION:
                FontSizeParser parser = new FontSizeParser(context);
                epubbookReaderSettings = new EpubBookReaderSettings();
                epubbookReaderSettings.width =
                        prefs.getInt(EPUB_BOOKREADER_SETTINGS_WIDTH_KEY, 0);
                epubbookReaderSettings.height =
                        prefs.getInt(EPUB_BOOKREADER_SETTINGS_HEIGTH_KEY, 0);

                // A missing key falls back to the resource default, and the clamp below also
                // catches stored sizes outside the range the current resources allow.
                epubbookReaderSettings.fontSize = prefs.getInt(EPUB_BOOKREADER_SETTINGS_FONTSIZE_KEY, parser.defaultFontSize);

                if (epubbookReaderSettings.fontSize < parser.smallestFontSize || epubbookReaderSettings.fontSize > parser.largestFontSize) {
                    epubbookReaderSettings.fontSize = parser.defaultFontSize;
                }

                // These fallbacks apply per key, so a version-1 file missing a key gets font
                // Georgia.ttf, brightness 80, reflow false or theme white for that key alone.
                epubbookReaderSettings.font = prefs.getString(EPUB_BOOKREADER_SETTINGS_FONT_KEY,
                        "Georgia.ttf");
                epubbookReaderSettings.brightness =
                        prefs.getInt(EPUB_BOOKREADER_SETTINGS_BRIGHTNESS_KEY, 80);
                epubbookReaderSettings.reflow =
                        prefs.getBoolean(EPUB_BOOKREADER_SETTINGS_REFLOW_KEY, false);
                epubbookReaderSettings.theme =
                        prefs.getString(EPUB_BOOKREADER_SETTINGS_THEME_KEY, "white");
                break;
            default:
                Logg.d(LOG_TAG + "readEpubBookReaderSettings(): got no settings since version is "
                        + version + ", but expected " + EPUB_BOOKREADER_SETTINGS_VERSION);
                break;
        }
        return epubbookReaderSettings;
    }

    /**
     * Joins the values with '#' and no trailing separator, e.g. {3, 10, 7} gives 3#10#7 and an
     * empty array gives an empty string; a null array throws NullPointerException when its length
     * is read.
     */
    public static String intArrayToString(int[] intArray) throws NullPointerException {
        StringBuilder str = new StringBuilder();

        int len = intArray.length;
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                str.append('#');
            }
            str.append(intArray[i]);
        }
        return str.toString();
    }

    public static int[] stringToIntArray(String intArrayStr) throws NumberFormatException {
        int[] intArray = new int[0];
        // Null or empty input gives an empty array; otherwise 3#10#7 gives {3, 10, 7}, and any
        // part that is not an integer, including the empty part in 3##7, throws
        // NumberFormatException.
        if (intArrayStr != null && intArrayStr.length() > 0) {
            String[] numbers = intArrayStr.split("#");
            int len = numbers.length;
            // split drops trailing empty strings, so input made only of separators such as #
            // yields no parts and the empty array is kept.
            if (len > 0) {
                intArray = new int[len];
                for (int i = 0; i < len; i++) {
                    intArray[i] = Integer.parseInt(numbers[i]);
                }
            }
        }
        return intArray;
    }

    @SuppressWarnings("WeakerAccess")
    private static final class FontSizeParser {
        private final int[] fontSizes;
        private final int largestFontSize;
        private final int smallestFontSize;
        private final int defaultFontSize;

        private FontSizeParser(Context context) {
            Resources res = context.getResources();
            fontSizes = ReaderUtil.getSizes(context, R.array.fontsize);
            int defaultFontSizeIndex = res.getInteger(R.integer.defaultFontSizeIndex);

            // An out-of-range default index, which includes an empty array, pins all three values
            // to the fallback size, so it becomes the only accepted size.
            if (defaultFontSizeIndex < 0 || defaultFontSizeIndex >= fontSizes.length) {
                defaultFontSize = smallestFontSize = largestFontSize = AbstractReaderActivity.FALLBACK_FONTSIZE;
            }
            else {
                // The default comes from the index resource, so a valid index picks an entry of
                // the array and the default always lies within the array's first-to-last range.
                defaultFontSize = fontSizes[defaultFontSizeIndex];
                largestFontSize = fontSizes[fontSizes.length - 1];
                smallestFontSize = fontSizes[0];
            }
        }
    }
}
