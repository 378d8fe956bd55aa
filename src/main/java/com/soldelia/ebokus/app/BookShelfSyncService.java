/*
 * Runs one background pass per intent that seeds the local book database and then merges the
 * user's server bookshelf into it. On first run it reads JSON shelf descriptions from bundled
 * asset folders, copies each book's files out of the assets into a per-book download folder and
 * persists the book; debug builds also load a test shelf and, with the extra debug flag, a DRM
 * shelf. When the phone is connected and a user is logged in, it fetches the remote shelf, stores
 * books not yet known locally and reconciles read progress for known ones inside a static
 * single-permit semaphore. Each pass ends by marking the app synchronized and broadcasting a done
 * action.
 */
package com.soldelia.ebokus.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.BookShelf;
import com.soldelia.ebokus.persistence.AudioBookPersistHolder;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.persistence.EpubPersister;
import com.soldelia.ebokus.reader.EpubBookPersistHolder;
import com.soldelia.ebokus.service.SoldeliaService;
import com.soldelia.ebokus.util.AssetUtil;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.NetworkException;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BookShelfSyncService extends IntentService {

    private static final String LOG_TAG = "BookShelfSyncService.";

    public static final String BOOKSHELF_SYNC_DONE_ACTION = "ebokus_bookshelf_sync_done";

    public static final String ASSETS_PRELOADED = "preloaded";

    public static final String ASSETS_DRMCONTENT = "drm-content";

    public static final String ASSETS_TESTCONTENT = "test-content";

    /**
     * Single-permit semaphore, created lazily by whichever of takePermissionToSync or
     * returnPermissionToSync runs first; being static, it is shared by every instance of the
     * service in the process.
     */
    private static Semaphore syncSemaphore;

    private SoldeliaApplication app;

    private SoldeliaService service;

    private DatabaseManager databaseManager;

    public BookShelfSyncService() {
        super("BookShelf Sync Service");
    }


    /**
     * User id stamped on preloaded and DRM books, which belong to no account.
     */
    public static final String NO_USER_USER_NAME = "no user logged in";

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before onHandleIntent, so these cached references are ready
        // for every handled intent.
        app = (SoldeliaApplication) getApplication();
        service = app.getSoldeliaService();
        databaseManager = app.getDatabaseManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logg.d(LOG_TAG + "Starting sync service");

        // The first-run flag is cleared even when extraction fails, because both asset helpers
        // catch every Throwable, so bundled content is not retried on a later run.
        if (app.isFirstRun()) {
            // Passing true also extracts cover images; the test shelf passes false, so only its
            // epub files are copied.
            getPreloadedBookshelf(ASSETS_PRELOADED, "preloadedBooks.json", true);
            if (app.isDebug()) {
                getPreloadedBookshelf(ASSETS_TESTCONTENT, "testBooks.json", false);
                if (app.isAdobeDebug()) {
                    getDrmBookshelf(ASSETS_DRMCONTENT, "drmBooks.json");
                }
            }

            app.setFirstRun(false);
        }

        // Offline, the remote step is skipped but the state update and broadcast below still
        // happen, so listeners get the done signal either way.
        if (app.getPhoneInfo().isConnected()) {
            synchBookShelf();
        }

        app.setState(SoldeliaApplication.AppState.SYNCHRONIZED);

        notifySyncDone();
    }

    /**
     * Joins the asset's lines without separators, which JSON parsing tolerates, parses them
     * through the service and persists each book as a DRM placeholder without copying any files.
     */
    private void getDrmBookshelf(String path, String jsonFileName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(path + File.separator + jsonFileName)));
            StringBuilder builder = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                builder.append(mLine);
            }
            BookShelf shelf = service.getPreloadedBookshelf(builder.toString());
            if (shelf != null) {
                List<Book> books = shelf.getBooks();
                Logg.d(LOG_TAG + "BookShelfSyncService:synchBookShelf drm books.size: " + books.size());
                for (Book book : books) {
                    databaseManager.persist(prepareDrmBook(book));
                }
            }
        } catch (Throwable e) {
            // A missing asset or a parse error is only logged; books persisted before the failure
            // stay in the database.
            Logg.d(LOG_TAG + "Failed fetching drm books: ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Mutates and returns the same object, overwriting parsed fields so the book shows as an
     * unfetched DRM epub: state INIT, nothing downloaded, owned by no user.
     */
    private Book prepareDrmBook(@NonNull Book book) {
        book.setContentType(Book.ContentType.EBOOK_DRM);
        book.setStatus(Book.Status.OK);
        book.setState(Book.State.INIT);
        book.setFileType(Book.FileType.EPUB);
        book.setDownloaded(0);
        book.setCanceled(false);
        book.setPreloaded(true);
        book.setUserId(NO_USER_USER_NAME);
        return book;
    }


    /**
     * Same read-and-parse as getDrmBookshelf, but each book goes through extractPreloadedBook;
     * because the loop sits inside the try, one book that throws stops the rest of that shelf.
     */
    private void getPreloadedBookshelf(String path, String jsonFileName, boolean isNormalContent) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(path + File.separator + jsonFileName)));
            StringBuilder builder = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                builder.append(mLine);
            }
            BookShelf shelf = service.getPreloadedBookshelf(builder.toString());
            if (shelf != null) {
                List<Book> books = shelf.getBooks();
                Logg.d(LOG_TAG + "BookShelfSyncService:synchBookShelf preloaded books.size: " + books.size());
                for (Book book : books) {
                    extractPreloadedBook(book, path, isNormalContent);
                }
            }
        } catch (Throwable e) {
            Logg.d(LOG_TAG + "Failed fetching preloaded books: ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies a book's epub and optionally three cover images from the asset folder into the
     * download directory under its book id, rewrites the book's URIs to the extracted absolute
     * paths, then persists it; a null book is skipped.
     */
    private void extractPreloadedBook(Book book, String path, boolean extractImages) throws Exception, SoldeliaException {

        if (book != null) {
            // Make directory for this book
            File downloadDir = new File(DownloadFolder.getDownloadDirectory(), book.getBookId());
            // mkdirs returns false when the directory already exists, so a false result is only
            // logged and extraction goes on.
            boolean result = downloadDir.mkdirs();
            Logg.d(LOG_TAG + "extractPreloadedBook trying to create download dir: " + downloadDir.getAbsolutePath() + " Result: " + result);

            // Create .nomedia file for this books directory if it doesnt already exist
            if (book.getContentType() == Book.ContentType.EBOOK) {
                // Only plain EBOOK content gets a .nomedia file; audiobooks and DRM books do not.
                File noMediaFile = new File(DownloadFolder.getDownloadDirectory() + File.separator + book.getBookId(), FileUtil.NOMEDIA_FILENAME);
                FileUtil.createIfNotExists(noMediaFile);
            }

            // Extract book
            File downloadFile = new File(DownloadFolder.getDownloadDirectory() + File.separator + book.getBookId(), book.getEpubDownloadUri());
            // The epub URI starts as a file name relative to the asset folder and is used both as
            // source and destination name, e.g. path "preloaded", URI "a.epub", id "42" copies
            // asset "preloaded/a.epub" to "<download>/42/a.epub"; after the next line it holds
            // that absolute path.
            AssetUtil.extractAsset(this, path + File.separator + book.getEpubDownloadUri(), downloadFile);
            book.setEpubDownloadUri(downloadFile.getAbsolutePath());

            // Additionally images, if requested. Audiobooks get fixed album art file names.
            if (extractImages) {
                String imageFileName = book.getImageUri();
                String lImageFileName = book.getLargeImageUri();
                String xlImageFileName = book.getXLargeImageUri();

                String extractedFileName = imageFileName;
                String lExtractedFileName = lImageFileName;
                String xlExtractedFileName = xlImageFileName;

                // Audiobooks keep their own source asset names but get fixed destination names;
                // large and xlarge both map to the same file, so those two URIs end up pointing at
                // one file.
                if (book.getContentType() == Book.ContentType.AUDIOBOOK) {
                    extractedFileName = "albumart.jpg";
                    lExtractedFileName = "albumart_small.jpg";
                    xlExtractedFileName = "albumart_small.jpg";
                }

                File imageFile = new File(DownloadFolder.getDownloadDirectory() + File.separator + book.getBookId(), extractedFileName);
                File lImageFile = new File(DownloadFolder.getDownloadDirectory() + File.separator + book.getBookId(), lExtractedFileName);
                File xlImageFile = new File(DownloadFolder.getDownloadDirectory() + File.separator + book.getBookId(), xlExtractedFileName);
                Logg.d("Creating files for preloaded books: " + imageFile.getAbsolutePath() + " large: " + lImageFile.getAbsolutePath() + " xlarge: " + xlImageFile.getAbsolutePath());

                AssetUtil.extractAsset(this, path + File.separator + imageFileName, imageFile);
                AssetUtil.extractAsset(this, path + File.separator + lImageFileName, lImageFile);
                AssetUtil.extractAsset(this, path + File.separator + xlImageFileName, xlImageFile);

                book.setImageUri("file://" + imageFile.getAbsolutePath());
                book.setSmallImageUri("file://" + imageFile.getAbsolutePath());
                book.setLargeImageUri("file://" + lImageFile.getAbsolutePath());
                book.setXLargeImageUri("file://" + xlImageFile.getAbsolutePath());
            }


            // A preloaded DRM book is stored as not yet fulfilled with its extracted epub path as
            // download file; every other content type is marked FINISH.
            if (book.getContentType() == Book.ContentType.EBOOK_DRM) {
                book.setState(Book.State.UN_FULFILLED);
                book.setDownloadFile(book.getEpubDownloadUri());
            } else {
                book.setState(Book.State.FINISH);
            }
            book.setStatus(Book.Status.OK);
            book.setPreloaded(true);
            book.setUserId(NO_USER_USER_NAME);

            Logg.d(LOG_TAG + "extractPreloadedBook: persisting book:" + book.getTitle() + "with download path: " + book.getDownloadFile());

            databaseManager.persist(book);
        }
    }

    /**
     * The broadcast carries only the action; receivers read the resulting state from the
     * application.
     */
    private void notifySyncDone() {
        Intent intent = new Intent(BOOKSHELF_SYNC_DONE_ACTION);
        sendBroadcast(intent);
        Logg.d(LOG_TAG + "Sent init done broadcast. Status: " + app.getState());
    }


    /**
     * Within the semaphore, fetches the server shelf and either inserts each unknown remote book
     * after locating local files, or reconciles read progress of the matching local book; local
     * books absent from the server are left alone.
     */
    private void synchBookShelf() {

        try {

            // The boolean result is not checked; the finally block's release only happens when no
            // permit is free.
            takePermissionToSync();

            if (app.getSessionHandler().isLoggedIn()) {
                String userName = app.getCurrentOrPreviousUserName();

                Logg.d(LOG_TAG + "BookShelfSyncService:" + "synchBookShelf");

                BookShelf bookShelf = service.getBookShelf();
                List<Book> remoteBooks = bookShelf.getBooks();

                Logg.d(LOG_TAG + "BookShelfSyncService:" + "synchBookShelf books.size on server: " + remoteBooks.size());

                for (Book remoteBook : remoteBooks) {

                    // Remote books are tagged with the current or previous user name before being
                    // stored or compared.
                    remoteBook.setUserId(userName);

                    // The book id is the key that matches a remote book to a local row.
                    Book localBook = databaseManager.get(remoteBook.getBookId());

                    if (localBook == null) {
                        Logg.d(LOG_TAG + "synchBookShelf: persisting book:" + remoteBook.getTitle() + "with download path: " + remoteBook.getDownloadFile());
                        // Runs before persist so files already on disk are recorded with the new
                        // row.
                        findLocalCopy(remoteBook); //set filestatus/paths
                        databaseManager.persist(remoteBook);
                    } else {
                        // An existing local book keeps all its stored fields; only read progress
                        // is reconciled.
                        syncReadProgress(remoteBook, localBook);
                    }
                }
            }
        } catch (NetworkException e) {
            Logg.w(LOG_TAG + "NetworkException when trying to find books on server", e);
        } catch (UnexpectedResponsecodeException e) {
            Logg.w(LOG_TAG + "UnexpectedResponsecodeException when trying to find books on server, remove credentials", e);
            // Only a 401 drops stored credentials, and only while still logged in; other response
            // codes are just logged.
            if (e.getActualCode() == 401) {

                if (app.getSessionHandler().isLoggedIn()) {
                    app.deleteAuthentication();
                }
            }
        } catch (SoldeliaException e) {
            Logg.w(LOG_TAG + "SoldeliaException when trying to fetch or update database", e);
        } catch (Throwable e) {
            Logg.w(LOG_TAG + "synchBookShelf() Exception: ", e);
            // Any other failure whose message contains "Unauthorized" also drops the credentials.
            String message = e.getMessage();
            if (message != null && message.contains("Unauthorized")) {
                app.deleteAuthentication();
            }
        } finally {
            // Runs after any failure too, so the next sync can acquire the permit.
            returnPermissionToSync();
        }
    }

    /**
     * Blocks until the permit is free and returns false only when the wait is interrupted.
     */
    public static boolean takePermissionToSync() {
        boolean success = false;
        if (syncSemaphore == null) {
            syncSemaphore = new Semaphore(1);
        }
        try {
            Logg.d("#### waiting for semaphore");
            syncSemaphore.acquire();
            Logg.d("#### Got permission to sync");
            success = true;
        } catch (InterruptedException e) {
            Logg.e(LOG_TAG + "Could not acquire permit to sync.");
        }
        return success;
    }

    /**
     * Releases only when no permit is free, so repeated calls never grow the count past one: after
     * an acquire the count is 0 and a release makes it 1; a second call sees 1 and does nothing.
     */
    public static void returnPermissionToSync() {
        if (syncSemaphore == null) {
            syncSemaphore = new Semaphore(1);
        }

        if (syncSemaphore.availablePermits() < 1) {
            syncSemaphore.release();
        }
    }

    /**
     * Acts only when progress differs by more than 0.1 or the server's read date is newer.
     * Example: local 0.5, remote 0.3, not marked synced, last synced 0.3, so the server is
     * unchanged and 0.5 is pushed; local 0.40 and remote 0.45 with equal dates need no action.
     */
    private void syncReadProgress(Book remoteBook, Book localBook) throws SoldeliaException {

        double remoteProgress = remoteBook.getReadProgress();
        double localProgress = localBook.getReadProgress();
        double lastLocalProgress = localBook.getLastSynchronizedReadProgress();
        boolean isSynced = localBook.isReadProgressSynchronized();
        long localReadDate = localBook.getReadDate();
        long remoteReadDate = remoteBook.getReadDate();

        if (Math.abs(localProgress - remoteProgress) > 0.1 || remoteReadDate > localReadDate) {

            if (isSynced) {
                long now = System.currentTimeMillis();
                // A synced book read locally within the last 20000 ms keeps its progress for now;
                // a later sync checks it again.
                if (now - localReadDate > 20000) {
                    // The local book has been synchronized and the last change is more than 20 seconds old, take the progress from the server.
                    localBook.setReadDate(remoteReadDate);
                    updateLocalReadProgress(localBook, remoteProgress);
                }
            } else if (lastLocalProgress == remoteProgress) {
                // The server progress is unchanged since the last sync, update server with local data.
                updateRemoteReadProgress(localBook, remoteBook, localProgress);
            } else if (remoteProgress < localProgress) {
                // Local progress is newer, update remote readprogress
                updateRemoteReadProgress(localBook, remoteBook, localProgress);
            } else {
                // The server has the newer progress
                localBook.setReadDate(remoteReadDate);
                updateLocalReadProgress(localBook, remoteProgress);
            }
        }
    }

    /**
     * Writes the server value as both current and last-synced progress, sets the per-book flag in
     * the audiobook or epub preferences holder, and only then persists the book row.
     */
    private void updateLocalReadProgress(Book localBook, double readProgress) throws SoldeliaException {

        localBook.setReadProgress(readProgress);
        localBook.setLastSynchronizedReadProgress(readProgress);
        localBook.setReadProgressSynchronized(true);

        if (localBook.getContentType() == Book.ContentType.AUDIOBOOK) {
            AudioBookPersistHolder persistedABook = EpubPersister.getAudioBookPrefs(getBaseContext(), localBook.getBookId());
            persistedABook.updatedWithRemoteReadProgress = true;
            EpubPersister.saveAudioBookPrefs(getBaseContext(), persistedABook, localBook.getBookId());
        } else {
            EpubBookPersistHolder persistedBook = EpubPersister.getEpubBookPrefs(getBaseContext(), localBook.getBookId());
            persistedBook.updatedWithRemoteReadProgress = true;
            EpubPersister.saveEpubBookPrefs(getBaseContext(), persistedBook, localBook.getBookId());
        }
        databaseManager.persist(localBook);
    }

    /**
     * Preloaded books skip the server call but are still marked synchronized locally; the server
     * is addressed by the remote book's customer book id.
     */
    private void updateRemoteReadProgress(Book localBook, Book remoteBook, double readProgress) throws SoldeliaException {
        if (!localBook.isPreloaded()) {
            service.setReadProgress(remoteBook.getCustomerBookId(), readProgress);
        }
        localBook.setLastSynchronizedReadProgress(readProgress);
        localBook.setReadProgressSynchronized(true);
        databaseManager.persist(localBook);
    }

    /**
     * Looks in the download folder for any epub or acsm files for the book.
     */
    private void findLocalCopy(Book remoteBook) {
        // A found epub marks the book FINISH; failing that, a found acsm marks it UN_FULFILLED;
        // with neither, the book is left as it came from the server.
        String path = FileUtil.findLocalCopy(remoteBook);
        if (path != null) {
            remoteBook.setDownloadFile(path);
            remoteBook.setState(Book.State.FINISH);
            remoteBook.setStatus(Book.Status.OK);
        } else {
            path = FileUtil.findLocalAcsm(remoteBook);
            if (path != null) {
                // The acsm path replaces the download file only when one is already set; otherwise
                // just state and status change.
                if (remoteBook.getDownloadFile() != null) {
                    remoteBook.setDownloadFile(path);
                }
                remoteBook.setState(Book.State.UN_FULFILLED);
                remoteBook.setStatus(Book.Status.OK);
            }
        }
    }

}
