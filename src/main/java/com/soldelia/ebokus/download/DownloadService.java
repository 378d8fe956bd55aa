/*
 * Runs as an unbound started service that keeps one Downloader per book id and dispatches each
 * incoming intent by its action. onStart starts a download unless one for that book id is already
 * held, cancels one, or resets unfinished books stored in the database. After each intent it tries
 * to stop itself if no downloader thread is alive. Every Downloader is wired with collaborators
 * from this service, and the Download and ProblemRuleFinder are created lazily once and shared.
 * Downloaders report back through onComplete, which drops them from the set, broadcasts that the
 * download finished and tries again to stop the service.
 */
package com.soldelia.ebokus.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soldelia.ebokus.app.SoldeliaApplication;
import com.soldelia.ebokus.download.problem.ProblemRuleFinder;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A DownloadService contains references to a number of downloaders and creates
 * Downloader objects when download requests arrive.
 *
 * The service will not start a new download if there is already an ongoing
 * download for the same book.
 *
 * The service will automatically be terminated if there is no ongoing downloads.
 *
 * An intent with only ACTION_RESTORE_FAILED set resets the state of any
 * unfinished download.
 *
 * To start a new download, pass an intent with ACTION_DOWNLOAD and BOOK_ID
 * set. To cancel an existing download, pass BOOK_ID combined with
 * ACTION_CANCEL. Intent extra LAUNCH_INTENT should contain the launch Intent
 * that will be started when a ready download is tapped in the notification pane.
 */
public class DownloadService extends Service implements AbstractDownloader.DownloaderCompletionListener {

    /**
     * Broadcast actions sent to other components; only the DRM finished broadcast carries the book
     * id extra.
     */
    public static final String DOWNLOAD_FINISHED_ACTION = "ebokus_download_finished_action";
    public static final String DOWNLOAD_FINISHED_ACTION_DRM = "ebokus_download_finished_action_drm";
    public static final String DOWNLOAD_STARTED_ACTION = "ebokus_download_started_action";
    public static final String DOWNLOAD_RESETPERFORMED_ACTION = "ebokus_download_resetperformed_action";

    public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    public static final String ACTION_CANCEL = "ACTION_CANCEL";
    public static final String ACTION_RESTORE_FAILED = "ACTION_RESTORE_FAILED";

    public static final String INTENT_EXTRA_BOOKID = "BOOK_ID";
    public static final String INTENT_EXTRA_IS_DRM = "IS_DRM";
    public static final String INTENT_EXTRA_LAUNCH_INTENT = "LAUNCH_INTENT";

    private static final String LOG_TAG = "DownloadService.";

    private SoldeliaApplication app;

    private DatabaseManager databaseManager;

    private ProblemRuleFinder problemRuleFinder;

    private Download download;

    /**
     * Downloaders that have not yet reported completion. findDownloader scans it by book id, and
     * stopServiceIfPossible checks it for live threads.
     */
    private final Set<Downloader> downloaders = new HashSet<Downloader>();

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is driven only by started intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = (SoldeliaApplication) getApplication();
        databaseManager = app.getDatabaseManager();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            // An intent with any other action, or none, only triggers the stop check below.
            if (ACTION_DOWNLOAD.equals(intent.getAction())) {
                startDownload(intent);
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelDownload(intent);
            } else if (ACTION_RESTORE_FAILED.equals(intent.getAction())) {
                handleUnfinishedDownloads();
            }
            // This runs after every action, so a service that got only a cancel or reset intent
            // stops at once when no downloader thread is alive.
            stopServiceIfPossible();
        } catch (Exception e) {
            Logg.w(LOG_TAG + "DownloadService.onStart got exception:" + e);
        }
    }

    private void startDownload(Intent intent){
        try{
            String inBookId = intent.getStringExtra(INTENT_EXTRA_BOOKID);
            // May be null when the extra is absent; it is passed unchanged to the book's
            // notification.
            Intent launchIntent =  (Intent) intent.getParcelableExtra(INTENT_EXTRA_LAUNCH_INTENT);


            /**
             * A null bookId would cause a NullPointerException later,
             * so a placeholder id is used instead.
             * */
            String bookId = (inBookId != null)  ? inBookId : "dummy";

            Logg.d(LOG_TAG + "Request to book " + bookId);
            // A second ACTION_DOWNLOAD for a book id already in the set is ignored rather than
            // starting a parallel download.
            Downloader downloader = findDownloader(bookId);

            if (downloader != null) {
                Logg.w(LOG_TAG + "Request to start download that is already ongoing. Ignoring!");
            } else {
                downloader = createDownloader(bookId, launchIntent);
                // The downloader is added before its thread starts. That way onComplete's remove
                // always finds it, and a cancel intent arriving right away can locate it.
                downloaders.add(downloader);
                downloader.start();
                notifyDownloadStarted();
            }
        }catch (Throwable t){
            Logg.e(LOG_TAG + "Error when starting download", t);
        }
    }

    private void cancelDownload(Intent intent) {
        try{
            String bookId = intent.getStringExtra(INTENT_EXTRA_BOOKID);
            Logg.d(LOG_TAG + "Request to book " + bookId);

            // With no BOOK_ID extra this is null, and equals(null) on each stored id returns
            // false, so nothing is canceled.
            Downloader downloader = findDownloader(bookId);
            if (downloader != null) {
                Logg.w(LOG_TAG + "Cancel ongoing download!");
                downloader.cancel();
            }
        }catch (Throwable t){
            Logg.e(LOG_TAG + "Error when canceling download", t);
        }
    }

    private Downloader findDownloader(String downloadId) {
        for (Downloader downloader : downloaders) {
            Book book = downloader.getBook();
            if (book.getBookId().equals(downloadId)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Each downloader gets its own notification and BookInstallationManager, but shares the
     * service's single Download and ProblemRuleFinder.
     */
    private Downloader createDownloader(String bookId, Intent launchIntent) throws SoldeliaException {
        Book book = createDownload(bookId);

        Downloader downloader = new Downloader(book);
        downloader.setDatabaseManager(databaseManager);
        downloader.setDownloadNotification(getDownloadNotification(book, launchIntent));
        downloader.setBookInstallationManager(getBookInstallationManager());
        downloader.setProblemRuleFinder(getProblemRuleFinder());
        downloader.setDownload(getDownload());
        downloader.setDownloaderCompletionListener(this);
        downloader.setSessionHandler(app.getSessionHandler());
        downloader.setPhoneInfo(app.getPhoneInfo());

        return downloader;
    }

    private void handleUnfinishedDownloads() {
        try {
            // Books are reset only when no downloader is held, so a book being downloaded right
            // now is not wiped mid-transfer.
            if (downloaders.size() <= 0) {
                List<Book> downloads = databaseManager.getBooks(false, true, null);
                for (Book book : downloads) {
                    try {
                        // A book is reset when its status is not OK, or when its state is anything
                        // other than INIT, FINISH or UN_FULFILLED. For example, a book left in
                        // DOWNLOAD_BOOK loses its partial file and returns to INIT with status OK.
                        if (book.getStatus() != Book.Status.OK ||
                                (book.getState() != Book.State.INIT
                                && book.getState() != Book.State.FINISH
                                && book.getState() != Book.State.UN_FULFILLED)) {
                            DownloadFolder.removeFile(book);
                            book.setDownloadFile(null);
                            book.setState(Book.State.INIT);
                            book.setStatus(Book.Status.OK);
                            databaseManager.persist(book);
                        }
                    } catch (Throwable t) {
                        Logg.e(LOG_TAG + "handleUnfinishedDownloads() Error when reseting state of unfinished downloads: ", t);
                    }
                }
            }
        } catch (SoldeliaException e) {
            Logg.e(LOG_TAG + "handleUnfinishedDownloads() Error when trying to handle unfinished downloads", e);
        }
        // The reset broadcast is sent even when the reset was skipped or the database query
        // failed.
        notifyDownloadResetPerformed();
    }

    private Book createDownload(String bookId) throws SoldeliaException {
        // A book not found in the database becomes a new Book carrying only the requested id, such
        // as the placeholder id.
        Book book = databaseManager.get(bookId);

        if (book == null) {
            book = new Book();
            book.setBookId(bookId);
        }

        return book;
    }

    private DownloadNotification getDownloadNotification(Book book, Intent launchIntent) throws SoldeliaException {
        return new DownloadNotification(this, book, launchIntent);
    }

    private ProblemRuleFinder getProblemRuleFinder() {
        // Created on first use and then reused by every later downloader.
        if (problemRuleFinder == null) {
            problemRuleFinder = new ProblemRuleFinder(app.getPhoneInfo());
        }

        return problemRuleFinder;
    }

    private Download getDownload() {
        if (download == null) {
            download = new Download();
        }

        return download;
    }

    private BookInstallationManager getBookInstallationManager() {
        return new BookInstallationManager(this);
    }

    private void stopServiceIfPossible() {
        Logg.i("stopServiceIfPossible, Trying to stop DownloadService");

        // Any downloader with a live thread keeps the service alive. Entries whose thread has
        // ended but which are still in the set do not block stopping.
        for (Downloader downloader : downloaders) {
            if (downloader.isRunning()) {
                Logg.i("stopServiceIfPossible, Downloader is running!");
                return;
            }
        }

        Logg.i(LOG_TAG + "stopServiceIfPossible, Stopping DownloadService");
        stopSelf();
    }

    @Override
    public void onComplete(AbstractDownloader downloader) {
        // The instanceof test guards only the removal; the cast below assumes the downloader is a
        // Downloader, as every one this service creates is.
        if (downloader instanceof Downloader) {
            downloaders.remove(downloader);
        }

        notifyDownloadFinished(((Downloader) downloader).getBook());
        stopServiceIfPossible();
    }

    private void notifyDownloadFinished(Book book){
        Intent intent;

        /**
         * DRM books get a separate broadcast, which carries the book id
         * for the receiver.
         */
        if ((Book.ContentType.EBOOK_DRM).equals(book.getContentType())) {
            intent = new Intent(DOWNLOAD_FINISHED_ACTION_DRM);
            intent.putExtra(INTENT_EXTRA_BOOKID,book.getBookId());
        } else {
            intent = new Intent(DOWNLOAD_FINISHED_ACTION);
        }

        sendBroadcast(intent);
        Logg.d(LOG_TAG + "Sent download finished broadcast");
    }

    private void notifyDownloadResetPerformed(){
        Intent intent = new Intent(DOWNLOAD_RESETPERFORMED_ACTION);
        sendBroadcast(intent);
        Logg.d(LOG_TAG + "Sent download reset performed broadcast");
    }
    private void notifyDownloadStarted(){
        Intent intent = new Intent(DOWNLOAD_STARTED_ACTION);
        sendBroadcast(intent);
        Logg.d(LOG_TAG + "Sent download Started broadcast");
    }
}
