/*
 * Runs one book's download on its own thread as a chain of steps: fetch the download URI, download
 * the file, unzip an audiobook, delete the zip, scan media and mark the book finished. The
 * download, extract and zip-removal steps check the book's state and skip themselves once the book
 * is past them. Each step persists the book as it advances. A failure goes to a problem rule:
 * resumable problems are retried up to three times with growing waits, and other problems are
 * shown by notification or dialog. After the loop the book is reset, moved to the DRM unfulfilled
 * state, or left finished, and the completion listener is then told.
 */
package com.soldelia.ebokus.download;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.download.problem.ProblemRule;
import com.soldelia.ebokus.download.problem.ProblemRuleFinder;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaDownloadTokenExpiredException;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.io.File;

/**
 * The Downloader controls the download of books. Additionally, it shows a
 * notification and handles problems.
 */
public class Downloader extends AbstractDownloader implements Runnable, Download.DownloadListener {

    private static final String LOG_TAG = "Downloader.";

    /**
     * Minimum gap in milliseconds between throttled progress updates of the notification.
     */
    private static final long MIN_DELAY_BETWEEN_NOTIFICATIONS = 1500;
    private final Book book;

    private String downloadUri;
    private Thread thread;

    // Variables for notification handling
    private long lastProgressNotification;
    /**
     * Last percentage posted. download() sets it to -1 so that a first report of 0% is still
     * shown.
     */
    private long lastShownPercentage;

    // Retry handling
    private static int[] RETRY_DELAY_SEC = {10, 20, 50};
    private int attempt = 0;
    /**
     * Set by handleProblem when a retry is due, and read by the loop condition in run().
     */
    private boolean shouldTryAgain;

    public Downloader(Book book) {
        this.book = book;
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public boolean isRunning() {
        // Needs start() to have been called first, since thread is assigned only there.
        return thread.isAlive();
    }

    public void cancel() {
        // A cancel is honoured only up to the download step. Once the state is past DOWNLOAD_BOOK,
        // the request is ignored and the book carries on to finish.
        if (!currentStateLaterThan(Book.State.DOWNLOAD_BOOK)) {
            book.setCanceled(true);
            DownloadNotification downloadNotification = getDownloadNotification();
            downloadNotification.cancel();
        }
    }

    public Book getBook() {
        return book;
    }

    @Override
    public void run() {
        initialize();

        do {
            // Each pass starts with no retry pending and status OK, so a failure status from the
            // previous pass does not carry over.
            shouldTryAgain = false;
            book.setStatus(Book.Status.OK);

            try {
                // The catch resets the book to INIT with no file before any retry, so every new
                // pass repeats the whole chain from the start.
                getDownloadUri();
                download();
                extractFiles();
                removeZipForAudioBooks();
                scanMedia();
                finish();
            } catch (Throwable t) {
                // handleProblem runs first because it decides on a retry and may sleep. resetBook
                // then clears the partial file before the next pass.
                handleProblem(t);
                resetBook(false);
                if(t instanceof SoldeliaDownloadTokenExpiredException)
                {
                	Log.e("Downloader", "TOKEN EXPIRED", t);
                }
            }

        } while (shouldTryAgain && !book.isCanceled());
        // A canceled early download is reset and loses its notification. A finished book with
        // status OK gets DRM handling. Any other outcome is reset but keeps its notification, so
        // an error shown there stays visible.
        if (book.isCanceled() && !currentStateLaterThan(Book.State.DOWNLOAD_BOOK)) {
            resetBook(true);
        } else if(book.getState() == Book.State.FINISH && book.getStatus() == Book.Status.OK){
                if(book.getState() == Book.State.FINISH){
                    handleDrmState();
                }
        } else {
            resetBook(false);
        }
        // Fired on every outcome, so the service drops this downloader from its set and can stop.
        fireCompletionEvent();
    }

    /**
     * Pass false to keep the notification, for example when it still shows an error status.
     */
    private void resetBook(boolean cancelNotification) {
        Logg.d(LOG_TAG + "resetBook.bookId: " + book.getBookId());
        try {
            DownloadFolder.removeFile(book);
            book.setDownloadFile(null);
            book.setState(Book.State.INIT);
            book.setStatus(Book.Status.OK);
            getDatabaseManager().persist(book);
            if (cancelNotification) {
                DownloadNotification downloadNotification = getDownloadNotification();
                downloadNotification.cancel();
            }
        } catch (Throwable t) {
            Logg.e(LOG_TAG + "resetBook() Error before fireCompletionEvent(): ", t);
        }
    }

    private void initialize() {
        Logg.i(LOG_TAG + "**********************************************   START INITIALIZE   ***********************************************");

        // Only a book still at INIT or earlier, and not canceled, is set to INIT with status OK
        // and gets its first notification.
        if ((!currentStateLaterThan(Book.State.INIT)) && (!book.isCanceled())) {
            book.setState(Book.State.INIT);
            book.setStatus(Book.Status.OK);

            try {
                getDatabaseManager().persist(book);
                DownloadNotification notification = getDownloadNotification();
                notification.update();
            } catch (SoldeliaException e) {
                Logg.e(LOG_TAG + "Error when initialize!");
            }
        }

        Logg.i("**********************************************    END INITIALIZE    ***********************************************");

    }

    private void getDownloadUri() throws SoldeliaException {
        Logg.i(LOG_TAG + "********************************************** START getDownloadUri ***********************************************");

        // A canceled book skips this step, leaving downloadUri unset.
        if (!book.isCanceled()) {
            downloadUri = book.getEpubDownloadUri();
            DatabaseManager databaseManager = getDatabaseManager();
            databaseManager.persist(book);
        }

        Logg.i("**********************************************  END getDownloadUri  ***********************************************");
    }

    private void download() throws SoldeliaException {
        Logg.i(LOG_TAG + "**********************************************    START DOWNLOAD    ***********************************************");

        Logg.i(LOG_TAG + "downloadUri: " + downloadUri);

        if ((!currentStateLaterThan(Book.State.DOWNLOAD_BOOK)) && (!book.isCanceled())) {
            book.setState(Book.State.DOWNLOAD_BOOK);
            DatabaseManager databaseManager = getDatabaseManager();
            databaseManager.persist(book);
            // A value of -1 ensures the first progress callback at 0% passes the percent >
            // lastShownPercentage check in onProgress.
            lastShownPercentage = -1;
            DownloadNotification notification = getDownloadNotification();
            notification.update();
            Download download = getDownload();
            download.download(book, downloadUri, this);
            // The book is persisted again after the transfer, so whatever the download recorded on
            // it is stored.
            databaseManager.persist(book);
        }

        Logg.i("***********************************************     END DOWNLOAD    ***********************************************");
    }


    private void extractFiles() throws SoldeliaException {
        Logg.i(LOG_TAG + "**********************************************    START EXTRACT    ***********************************************");

        if (!currentStateLaterThan(Book.State.EXTRACT)) {
            // Only an audiobook with a downloaded file is extracted; other content types just have
            // the book persisted.
            if (book.getDownloadFile() != null && Book.ContentType.AUDIOBOOK.equals(book.getContentType())) {
                book.setState(Book.State.EXTRACT);
                DatabaseManager databaseManager = getDatabaseManager();
                databaseManager.persist(book);
                DownloadNotification notification = getDownloadNotification();
                notification.update();

                File zip = new File(book.getDownloadFile());
                String downloadFile = book.getDownloadFile();
                Uri downloadFileUri = Uri.parse(downloadFile);

                // Only a path whose last segment ends in .zip is unpacked, into the zip file's own
                // folder.
                if(downloadFileUri.getLastPathSegment().endsWith(".zip")) {
                    FileUtil.extractZipFile(zip, zip.getParentFile(), book.getContentType());
                }
            }
            getDatabaseManager().persist(book);
        }

        Logg.i(LOG_TAG + "***********************************************     END EXTRACT    ***********************************************");
    }

    private void removeZipForAudioBooks() {
        // After extractFiles the state is at most EXTRACT, so this runs in the same pass.
        if (!currentStateLaterThan(Book.State.EXTRACT)) {
            if (book.getContentType() == Book.ContentType.AUDIOBOOK) {

                String fName = book.getDownloadFile();
                // The result of the delete is only logged; a zip that cannot be deleted does not
                // fail the download.
                if (fName != null && fName.endsWith(".zip")) {
                    File zipFile = new File(fName);
                    boolean result = zipFile.delete();
                    Logg.d(LOG_TAG + "removeZipForAudioBooks trying to delete zip dir: " + result);
                }
            }
        }
    }

    private void scanMedia() {
        Logg.i(LOG_TAG + "**********************************************    START SCANNING MEDIA    ***********************************************");

        if (book.getDownloadFile() != null && Book.ContentType.AUDIOBOOK.equals(book.getContentType())) {
            try {
                BookInstallationManager bookInstallationManager = getBookInstallationManager();
                bookInstallationManager.scanMedia(book);
            } catch (Throwable e) {
                Logg.w(LOG_TAG + "Problem scanning file, silently ignore");
            }
        }

        Logg.i(LOG_TAG + "***********************************************     END SCANNING MEDIA    ***********************************************");
    }

    private void finish() throws SoldeliaException {
        // Without a download file the state never reaches FINISH, and the code after the loop then
        // resets the book.
        if (book.getDownloadFile() != null) {
            book.setState(Book.State.FINISH);
            Logg.d(LOG_TAG + "finish: persisting book:" + book.getTitle() + "with download path: " +
                    book.getDownloadFile());
            getDatabaseManager().persist(book);
            DownloadNotification downloadNotification = getDownloadNotification();
            downloadNotification.update();
        }
    }

    /**
     * When a download for a DRM book is done, the book state is set to
     * UN_FULFILLED and the download notification is removed.
     */
    private void handleDrmState() {
        // Non-DRM books are left in FINISH with their notification in place.
        if(Book.ContentType.EBOOK_DRM.equals(book.getContentType())) {
            book.setState(Book.State.UN_FULFILLED);
            DownloadNotification downloadNotification = getDownloadNotification();
            downloadNotification.cancel();
            
            try {
                getDatabaseManager().persist(book);
            } catch (SoldeliaException e) {
                Logg.e(LOG_TAG + "handleDRMForFulfill: failed to persist book", e);
            }
        }
    }
    
    private void handleProblem(final Throwable t) {
        Logg.e(LOG_TAG + "Error in Downloader! ", t);

        try {
            ProblemRuleFinder problemRuleFinder = getProblemRuleFinder();
            ProblemRule rule = problemRuleFinder.findRule(book, t);
            rule.handle(book, t);

            // An automatic retry needs three things: a resumable rule, retries left, and the phone
            // not in flight mode. Anything else is reported to the user instead.
            if (rule.isResumable() && canTryAgainAutomatically() && !getPhoneInfo().isInFlightMode()) {
                sleep();
                attempt++;
                shouldTryAgain = true;
            }
            else {
                // With no activity in front, the status is posted in the notification. With an
                // activity showing, the notification is removed and an alert dialog shows the
                // status instead.
                final Activity runningActivity = DitoApplication.getRunningActivity();

                if (runningActivity == null) {
                    DownloadNotification downloadNotification = getDownloadNotification();
                    downloadNotification.update();
                }
                else {
                    DownloadNotification downloadNotification = getDownloadNotification();
                    downloadNotification.cancel();

                    final CharSequence statusText = ResourceUtility.getStatusText(runningActivity, book);

                    try {
                        // This code runs on the downloader thread, so the dialog is built and
                        // shown on the activity's UI thread.
                        runningActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(runningActivity);
                                builder.setTitle(book.getTitle())
                                        .setMessage(statusText)
                                        .setPositiveButton(R.string.dialog_btn_ok, null)
                                        .setCancelable(false);
                                builder.create().show();
                            }
                        });
                    }
                    catch (Exception e) {
                        Logg.e("Failed to display error dialog", e);
                    }
                }
            }
        }
        catch (Throwable e) {
            Logg.e(LOG_TAG + "Error in handleProblem! ", e);
        }
    }

    private boolean canTryAgainAutomatically() {
        // Example: attempts 0, 1 and 2 pass, and after the third retry attempt is 3, equal to the
        // length, so the check fails.
        return attempt < RETRY_DELAY_SEC.length;
    }

    private synchronized void sleep() {
        // Example: attempt 2 gives 50 × 1000 = 50000 ms. The method is synchronized because wait()
        // needs this object's monitor; the wait ends after the delay or on interrupt.
        long timeToSleep = RETRY_DELAY_SEC[attempt] * 1000;

        try {
            wait(timeToSleep);
        } catch (InterruptedException e) {
            /*
             * Stop waiting when interrupted
             */
        }
    }

    private boolean currentStateLaterThan(Book.State state) {
        return book.getState().ordinal() > state.ordinal();
    }

    @Override
    public void onProgress(Book book) {
        long now = System.currentTimeMillis();

        // A complete download is posted at once, bypassing the throttle below.
        if (book.getDownloaded() == book.getSize()) {
            DownloadNotification downloadNotification = getDownloadNotification();
            downloadNotification.update();
        } else if ((now - lastProgressNotification) >= MIN_DELAY_BETWEEN_NOTIFICATIONS) {
            // A size of zero or less skips the percentage, so the division below never divides by
            // zero.
            if (book.getSize() > 0) {
                long percent = 100 * book.getDownloaded() / book.getSize();

                if (percent > lastShownPercentage) {
                    lastShownPercentage = percent;
                    lastProgressNotification = now;
                    DownloadNotification downloadNotification = getDownloadNotification();
                    downloadNotification.update();
                }
            }
        }
    }
}
