/*
 * Shows the user's books as a list and as a pager of covers, reloading both from the database
 * whenever sync, download or login events arrive. A cover click reads the book's stored state and
 * picks one path: a toast while it is downloading or fulfilling, the download flow, the DRM
 * fulfill flow, opening the reader or player, or the ID registration screen. The `book` field is
 * shared state: clicks, context menus, the notification intent and the DRM download broadcast set
 * it, and the numbered dialogs and the download, fulfill, archive and delete steps read it
 * afterwards. While the screen is resumed, a timer starts the shelf sync service every 30 seconds.
 * Login status from UserManager and from broadcasts can send the user to a relogin screen or back
 * to the welcome activity.
 */
package com.soldelia.ebokus.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.fragment.BookOptionsFragment;
import com.soldelia.ebokus.app.fragment.FilterDialogFragment;
import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.download.DownloadService;
import com.soldelia.ebokus.drm.AuthorizationHandler;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.drm.ErrorHandler;
import com.soldelia.ebokus.drm.FulfillHandler;
import com.soldelia.ebokus.drm.OnScreenshotsDone;
import com.soldelia.ebokus.image.CoverFolder;
import com.soldelia.ebokus.manager.UserManager;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.CampaignResponse;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.AdobeDRMFileHandler;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.persistence.EpubPersister;
import com.soldelia.ebokus.persistence.MainAppPersister;
import com.soldelia.ebokus.persistence.SessionHandler;
import com.soldelia.ebokus.player.BookPlayerActivity;
import com.soldelia.ebokus.reader.DRMBookReader;
import com.soldelia.ebokus.reader.EpubBookReaderSettings;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.FilenameUtility;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;
import com.soldelia.ebokus.view.Dialogs;
import com.soldelia.ebokus.view.DitoTabBar;
import com.soldelia.ebokus.view.ErrorDialog;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;

/**
 * "My Books" view activity.
 * Shows user's book shelf and available books and "Store-, Profile- and About" buttons
 */
public class MainActivity extends AppCompatActivity
        implements CoverListener, ViewPager.OnPageChangeListener, PageIndicator,
        FilterDialogFragment.FilterDialogListener,
        BookOptionsFragment.BookOptionsDialogListener {

    /**
     * Prefix for log messages, with the method name appended, as in "MainActivity.refreshCovers".
     */
    private static final String LOG_TAG = "MainActivity.";
    /** intent book id (for DitoActivity -> which intent isn't always closed but if the user's recently logged in and clicks on a book this intent is relevant) */
    private static final String INTENT_BOOK_ID = "intent-book-id";

    /**
     * Request codes handled in onActivityResult: an ID registration result restarts fulfilment, a
     * login reloads the shelf, preferences rebuild the list, and a relogin decides whether this
     * screen stays open.
     */
    public static final int REQUEST_CODE_ADOBE_ID = 2;
    public static final int REQUEST_CODE_LOGIN = 3;
    public static final int REQUEST_CODE_PREFERENCES = 4;
    public static final int REQUEST_CODE_RELOGIN = 5;

    /**
     * Fragment manager tags, used to find a dialog that is already showing and dismiss it before a
     * new one is shown.
     */
    private static final String DIALOG_TAG_FILTER = "dialog_filter";
    private static final String DIALOG_TAG_BOOK_OPTIONS = "dialog_book_options";
    /**
     * Passed to the list adapter so that no row starts out checked.
     */
    private static final int POSITION_UNCHECKED = -1;

    /** context choice */
    protected static final int CONTEXT_MENU_DELETE_ITEM = 0;
    /**
     * Item ids for the cover context menu. onCreateCoverContextMenu adds the folder, delete and
     * archive items, and onContextItemSelected switches on every id in this group.
     */
    protected static final int CONTEXT_MENU_ARCHIVE_ITEM = 1;
    protected static final int CONTEXT_MENU_NO_ACTION_ITEM = 2;
    protected static final int CONTEXT_MENU_INFO_ITEM = 3;
    /** TODO - NOT SUPPORTED YET */
    protected static final int CONTEXT_MENU_SHARE_ITEM = 4;
    /** TODO - NOT SUPPORTED YET */
    protected static final int CONTEXT_MENU_SHARE_FACEBOOK_ITEM = 5;
    protected static final int CONTEXT_MENU_FOLDER_ITEM = 6;

    /* Tab bar */
    private DitoTabBar mTabLayout;

    /** this view should always be shown */
    private ViewSwitcher viewSwitcher;
    /**
     * Shown on resume while the list is empty, and hidden once refreshCovers loads a non-empty
     * list.
     */
    private ProgressBar loadingIndicator;
    private LinearLayout pageIndicatorLayout;
    /**
     * One view per pager page, rebuilt by populatePageIndicator and dimmed or lit by
     * onPageSelected.
     */
    private List<ImageView> pageIndicators;
    private ListView listView;
    private ViewPager viewPager;
    private MyBooksListAdapter listAdapter;
    private MyBooksPagerAdapter myBooksPagerAdapter;
    /**
     * The list most recently loaded by refreshCovers and handed to both adapters. It keeps its
     * previous value when a query throws, and stays null if the first query fails.
     */
    private List<Book> dbBooks;
    /**
     * Created in onResume and cancelled in onPause, so sync ticks only happen while this screen is
     * in front.
     */
    private Timer syncTimer;
    private DatabaseManager databaseManager;
    private DitoApplication app;
    private SessionHandler sessionHandler;

    /**
     * When true, onResume does not start the sync timer. onPause and the download-reset broadcast
     * set it back to false.
     */
    protected boolean isHandlingUnfinishedDownloads = false;
    /**
     * Set by openBook. It makes populateUI reload the books on the next resume, and is cleared at
     * the end of that resume.
     */
    private boolean mHasOpenedBook;
    /**
     * Set while a logout or relogin flow is running, so that another logged-out report does not
     * start a second relogin screen. onResume clears it.
     */
    private boolean mIsLoggingIn;

    /**
     * The book the current action applies to. It is set before any numbered dialog is shown,
     * because onCreateDialog and the dialog callbacks read it.
     */
    private Book book;

    private BroadcastReceiver bookshelfContentUpdatedReceiver;

    /**
     * Both subscriptions are released in onDestroy.
     */
    private Subscription loggedStatusSubscription;
    private Subscription loggedInUpdatedSubscription;

    /**
     * Index of the pager page whose indicator is drawn at full alpha.
     */
    private int currentPagePosition = 0;

    /**
     * These stay null until onCreateOptionsMenu runs, so every use checks them first.
     */
    private MenuItem mMenuItemAccount;
    private MenuItem mMenuItemProgress;
    private SubMenu mSubMenuSort;

    /**
     * Toggled by the bookshelf menu item and by the filter dialog. Without a folder filter it only
     * takes effect while the session is logged in.
     */
    private boolean showAllBooks = true;
    /**
     * Null means no folder filter. Otherwise refreshCovers loads only this folder's books.
     */
    private Folder mFilterFolder;
    /**
     * Reloaded from the persisted last sort on each refreshCovers, so a new order has to be saved
     * before the refresh.
     */
    private int mSortOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupViews and findViewById can find any view.
        setContentView(R.layout.main);

        /** request to remove the background of the app as default */
        getWindow().setBackgroundDrawable(null);

        // Registered once here and kept while paused. The null guard in registerBroadcastReceiver
        // stops a second registration.
        registerBroadcastReceiver();

        // The application, session and database are fetched before any view listener or
        // subscription can use them.
        app = (DitoApplication)getApplication();
        sessionHandler = app.getSessionHandler();
        databaseManager = app.getDatabaseManager();

        setupViews();
        // The tab bar's login/logout button opens the logout confirmation when logged in, and
        // otherwise the login dialog with REQUEST_CODE_LOGIN.
        mTabLayout = (DitoTabBar) findViewById(R.id.tab_container);
        mTabLayout.setHostActivity(this);
        mTabLayout.setOnLoginLogoutClickListener(new DitoTabBar.OnLoginLogoutClickListener() {
            @Override
            public void onLoginLogoutClick() {
                boolean loggedIn = app.getSessionHandler().isLoggedIn();
                if (loggedIn) {
                    showLogoutDialog();
                } else {
                    Intent intent = new Intent(app, LoginDialog.class);
                    startActivityForResult(intent, MainActivity.REQUEST_CODE_LOGIN);
                }
            }
        });
        // Sets the tab bar state at once. The menu title is only changed if the account item
        // already exists.
        updateSettingsTitle(app.getSessionHandler().isLoggedIn());

        // Subscribes only if UserManager has not reported a login status yet. If it has, onResume
        // passes the known status to onUserManagerLoggedInStatusUpdated instead.
        if (!UserManager.getInstance().hasUpdatedLoginStatus()) {
            loggedStatusSubscription = UserManager.getInstance().getLoggedStatusUpdatedObservable().subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onNext(Boolean isLoggedIn) {
                    onUserManagerLoggedInStatusUpdated(isLoggedIn);
                }
            });
        }
        // Every later login change updates the login labels and reloads the shelf.
        loggedInUpdatedSubscription = UserManager.getInstance().getLoggedInUpdatedObservable().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean loggedIn) {
                updateSettingsTitle(loggedIn);
                refreshBookShelfAfterBroadcast();
            }
        });
        // The pager holds a DummyPageAdapter until populatePagerAdapter installs
        // MyBooksPagerAdapter on the first resume.
        viewPager.setAdapter(new DummyPageAdapter());

        /** possible intent with bookId if the user logged in in DitoActivity and clicked on a book */
        handleIntent();

        // Does nothing unless the dito_render_screenshots string resource is something other than
        // "false".
        renderScreenshotsOfAllBooks();

        // Asks DownloadService to restore failed downloads each time the activity is created.
        restoreFailedDownloads();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // References to the account and progress items are kept so that login changes and syncs
        // can retitle or show them later.
        getMenuInflater().inflate(R.menu.main, menu);
        mMenuItemAccount = menu.findItem(R.id.action_account);
        mMenuItemProgress = menu.findItem(R.id.menu_progress);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Updates the tab bar and, once the menu exists, switches the account item between its logout
     * and login titles.
     */
    private void updateSettingsTitle(Boolean loggedIn) {
        mTabLayout.setLoggedIn(loggedIn);
        if (mMenuItemAccount != null) {
            if (loggedIn) {
                mMenuItemAccount.setTitle(R.string.item_menu_logout);
            } else {
                mMenuItemAccount.setTitle(R.string.item_menu_login);
            }
        }
    }

    private void restoreFailedDownloads() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_RESTORE_FAILED);
        startService(intent);
    }

    /**
     * Called on each resume. It switches the switcher only when another child is showing.
     */
    private void setCurrentView() {
        // index of the list view in the view switcher
        int index = 1;
        if (viewSwitcher.getDisplayedChild() != index) {
            viewSwitcher.setDisplayedChild(index);
        }
    }

    /**
     * RENDERING SCREENSHOTS
     */
    private int screenshotsCounter = 0;

    /**
     * Runs on a background thread under a progress dialog. It loads every book, drops those whose
     * download path contains "errors", then reinitializes the DRM handler for rendering, once for
     * each remaining book in turn.
     */
    private void renderScreenshotsOfAllBooks() {
        if (getString(R.string.dito_render_screenshots).equalsIgnoreCase("false")) {
            Logg.d(LOG_TAG + "renderScreenshotsOfAllBooks: do not render");
            return;
        }

        final ProgressDialog progress = ProgressDialog.show(this, "Rendering screenshots", "Please wait - this may take a while...");

        new Thread(new Runnable() {
            public void run() {

                // The reader settings are built once and shared by every book rendered in this
                // pass.
                int side = 640;
                final EpubBookReaderSettings readerSettings = new EpubBookReaderSettings(side, 937, 145, "Georgia.ttf", 60, false, "white");

                List<Book> books;
                try {
                    books = databaseManager.getBooks(false, false, null);
                } catch (SoldeliaException e) {
                    Logg.e(LOG_TAG + "renderScreenshotsOfAllBooks", e);
                    return;
                }

                // only render books with no 'errors' in download file path
                List<Book> booksToRemove = new LinkedList<Book>();
                for (Book mBook : books) {
                    String path;
                    // Uses the EPUB download URI when the book has one, and otherwise the local
                    // download file. The path is lowercased, so "Errors" in a path also excludes
                    // the book.
                    if (mBook.hasEpubDownloadUri()) {
                        path = mBook.getEpubDownloadUri().toLowerCase();
                    } else {
                        path = mBook.getDownloadFile().toLowerCase();
                    }
                    if (path.contains("errors")) {
                        Logg.d(LOG_TAG + "removing book with error in path:" + mBook.getTitle());
                        booksToRemove.add(mBook);
                    }
                }
                // Books are removed after the loop, since removing them from the list while
                // iterating over it with for-each would throw ConcurrentModificationException.
                books.removeAll(booksToRemove);

                final int size = books.size();
                // The iterator is shared with the callback, which drains it in a single onDone
                // call. With 5 books, the log reads "1 of 5" up to "5 of 5".
                final Iterator<Book> iterator = books.iterator();

                OnScreenshotsDone callback;

                callback = new OnScreenshotsDone() {
                    @Override
                    public void onDone() {
                        while (iterator.hasNext()) {
                            MainActivity.this.incrementCounter();
                            final Book currentBook = iterator.next();
                            if (currentBook != null) {
                                Logg.d(LOG_TAG + "Rendering screenshots of book " + MainActivity.this.getCounter() + " of " + size);

                                // The previous book's DRM state is torn down before the next book
                                // is initialized, so only one book is initialized at a time.
                                DRMHandler.getInstance().destroy();

                                DRMHandler.getInstance().initializeForRender(currentBook, readerSettings);
                            }
                        }

                        // we are finished
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress.dismiss();
                            }
                        });
                    }
                };

                callback.onDone();
            }
        }).start();
    }

    /**
     * The counter is only read for the progress log line and is never reset.
     */
    private void incrementCounter() {
        screenshotsCounter++;
    }

    private int getCounter() {
        return screenshotsCounter;
    }

    /**
     * handle intent - a book id means that user's logged in and this activity is recreated
     */
    private void handleIntent() {
        // Replaces the activity's intent with an empty one, so later getIntent calls in this
        // instance see no book id.
        Intent intent = getIntent();
        setIntent(new Intent());
        String bookId = intent.getStringExtra(INTENT_BOOK_ID);
        if (bookId != null) {
            SoldeliaException ex = null;
            try {
                book = databaseManager.get(bookId);
            } catch (SoldeliaException e) {
                ex = e;
                Logg.e(LOG_TAG + "handleIntent: failed to load book", e);
            }
            // Opens the book only if loading it did not throw. onCoverClicked returns at once on a
            // null book.
            if (ex == null) {
                onCoverClicked(book);
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops the 30-second sync ticks while another screen is in front. onResume makes a new
        // timer.
        if (syncTimer != null) {
            syncTimer.cancel();
        }

        // Lets the next onResume start the timer again.
        isHandlingUnfinishedDownloads = false;

        // The receiver stays registered while paused and is dropped when the activity is finishing,
        // or else at onDestroy. Download and sync broadcasts therefore still refresh the shelf while
        // another screen is on top.
        if (isFinishing()) {
            unregisterBroadcastReceiver();
        }

        super.onPause();
    }

    /**
     * A destroyed shelf, finished or recreated, no longer follows login changes or broadcasts.
     */
    @Override
    protected void onDestroy() {
        // The status subscription exists only if it was made in onCreate, so it is checked for
        // null.
        if (loggedStatusSubscription != null) {
            loggedStatusSubscription.unsubscribe();
        }
        loggedInUpdatedSubscription.unsubscribe();
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            // A fixed-rate schedule with no initial delay runs the first sync tick at once, then
            // every 30000 ms (30 s).
            if (!isHandlingUnfinishedDownloads) {
                SyncBookShelfTimerTask syncTask = new SyncBookShelfTimerTask();
                syncTimer = new Timer();
                syncTimer.scheduleAtFixedRate(syncTask, 0, 30000);
            }
            // With books already listed, only the action-bar progress item is shown. An empty or
            // missing list shows the full loading indicator instead.
            if ((listAdapter != null) && (!listAdapter.isEmpty())) {
                if (mMenuItemProgress != null) {
                    mMenuItemProgress.setVisible(true);
                }
            } else {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            populateUI();
        } catch (Throwable t) {
            // Any failure while building the shelf is logged and shown as a generic error dialog
            // instead of ending the activity.
            Logg.e("MainActivity.onResume: ", t);
            String message = getString(R.string.error_unknown) + "\n" + getString(R.string.sorry_text);
            ErrorDialog.showErrorDialog(this, false, message, true);
        }

        pingForExhibition();

        setCurrentView();
        super.onResume();

        // These are cleared after populateUI has read mHasOpenedBook.
        mHasOpenedBook = false;
        mIsLoggingIn = false;

        // Passes on a login status that UserManager already knows, as the one-shot subscription in
        // onCreate is only made when no status exists yet.
        if (UserManager.getInstance().hasUpdatedLoginStatus()) {
            onUserManagerLoggedInStatusUpdated(UserManager.getInstance().isLoggedIn());
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing here also makes onPause unregister the broadcast receiver.
        finish();
    }

    /**
     * DIALOG_DOWNLOAD asks before a download without wifi, and DIALOG_CONNECTION_WARNING before an
     * audiobook download when only 3G is allowed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs for the current book, so `book` must be set, which
        // myShowDialog checks. For the info dialog, authors "A. Writer" and publisher "P" with id
        // "123" give the text "A. Writer\nP\nISBN: 123\n". Empty authors or publisher lines are
        // left out.
        Dialogs.DialogSupport dialogSupport = null;
        String title = "";
        String preMessage = "";

        switch (id) {
            case Dialogs.DIALOG_DELETE:
            case Dialogs.DIALOG_DOWNLOAD:
            case Dialogs.DIALOG_MUST_BE_LOGGED_IN:
            case Dialogs.DIALOG_CONNECTION_WARNING:
            case Dialogs.DIALOG_ARCHIVE:
            case Dialogs.DIALOG_ARCHIVE_DRM:
                dialogSupport = new ActionAfterDialog();
                title += book.getTitle();
                break;
            case Dialogs.DIALOG_BOOK_INFO:
                // book info
                dialogSupport = new ActionAfterDialog();
                title += book.getTitle();

                String bookId = book.getBookId();
                String authors = book.getAuthorsAsOneString();
                String publisher = book.getPublisher();

                if ((authors != null) && (authors.length() > 0)) {
                    preMessage += authors + "\n";
                }
                if ((publisher != null) && (publisher.length() > 0)) {
                    preMessage += publisher + "\n";
                }

                preMessage += "ISBN: " + bookId + "\n";
                break;
        }

        // Ids outside the switch reach Dialogs.createDialog with no dialog support. If no dialog
        // comes back, the framework default is used.
        Dialog dialog = Dialogs.createDialog(dialogSupport, id, title, preMessage);

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private void showLogoutDialog() {
        // On OK, the user is logged out offline, the database and authentication prefs are
        // cleared, and the user goes to DitoActivity while this screen finishes.
        AlertDialog.Builder aDialog = new AlertDialog.Builder(this)
                .setMessage(android.R.id.message)
                .setCancelable(false)
                .setTitle(R.string.text_logout)
                .setMessage(R.string.text_logout_question)
                .setNegativeButton(R.string.text_cancel, null)
                .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Set before logging out, so that a logged-out report caused by the logout
                        // itself does not open the relogin screen.
                        MainActivity.this.mIsLoggingIn = true;
                        UserManager.getInstance().logoutOffline();
                        MainActivity.this.app.clearDatabase();
                        MainActivity.this.app.getSessionHandler().deleteAuthenticationPrefs();
                        // Clears the status flag, so that a new MainActivity subscribes for the
                        // first status again in onCreate.
                        UserManager.getInstance().clearHasUpdatedLoginStatus();

                        Intent intent = new Intent(MainActivity.this, DitoActivity.class);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                    }
                });
        AlertDialog d = aDialog.create();
        d.show();
    }

    /*
     * MUST SET this.book
     */
    private void myShowDialog(int dialogId) {
        // removeDialog drops the cached instance, so onCreateDialog builds it again with the
        // current book's title. Without this, showDialog would reuse the dialog built for an
        // earlier book.
        if (book != null) {
            removeDialog(dialogId);
            showDialog(dialogId);
        }
    }

    private void registerAdobeId() {
        // A RESULT_OK from this activity starts startFulfillFlow in onActivityResult.
        Intent intent = new Intent(app, AdobeIDDialogActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADOBE_ID);
    }

    /**
     * Logged out shows the must-log-in dialog. Logged in with the DRM files present and the device
     * authorized fulfils the book, and otherwise the ID registration screen opens first.
     */
    private void fulfill() {
        if (sessionHandler.isLoggedIn()) {
            if (AdobeDRMFileHandler.adobeDigitalsEditionsFilesAvailable() && AuthorizationHandler.isAuthorized(this)) {
                startFulfillFlow();
            } else {
                registerAdobeId();
            }
        } else {
            /** say to user to register through menu at My Books (Main Activity) */
            myShowDialog(Dialogs.DIALOG_MUST_BE_LOGGED_IN);
        }
    }

    /**
     * Runs the fulfilment for the current book on a new thread. refreshCovers may be called off
     * the main thread because it posts its view updates with runOnUiThread.
     */
    private void startFulfillFlow() {
        final FulfillHandler.Callback callback = new FulfillHandler.Callback() {
            @Override
            public void onFailed(Exception exception) {
                Logg.e(LOG_TAG + "fulfill failed", exception);
                // Maps the exception message to a string resource. A null message is passed as "".
                int resId = ErrorHandler.getResIDFromErrorMsg(exception.getMessage() == null ? "" : exception.getMessage());
                String message = getString(resId);
                ErrorDialog.showErrorDialog(MainActivity.this, false, message, false);

                // After a failure, the DRM folder and this user's internal DRM files are removed
                // before the shelf is reloaded.
                AdobeDRMFileHandler.removeFilesInAdobeDigitalEditionsFolder();
                AdobeDRMFileHandler.removeInternalFiles(MainActivity.this, app.getCurrentOrPreviousUserName());
                refreshCovers();
            }

            @Override
            public void onDone() {
                DRMHandler.getInstance().destroy();
                refreshCovers();
            }
        };

        // Show progress bar in UI includes updating DB
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The state is persisted before fulfilment starts, so the reloaded cover shows
                // FULFILLING and onCoverClicked answers further clicks with a toast.
                book.setState(Book.State.FULFILLING);
                try {
                    databaseManager.persist(book);
                } catch (SoldeliaException e) {
                    Logg.e(LOG_TAG + "onFailed", e);
                }
                refreshCovers();

                FulfillHandler.fulfill(book.getBookId(), callback, databaseManager);
            }
        });
        thread.start();
    }

    private void setupViews() {
        loadingIndicator = (ProgressBar)findViewById(R.id.my_books_progressbar);

        listView = (ListView)findViewById(R.id.my_books_bookshelf_listview);
        // Rows do not take focus, so a click reaches the list. Single choice mode lets the adapter
        // mark one row.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Long presses on list rows reach onCreateContextMenu, which passes them to the adapter.
        registerForContextMenu(listView);

        // setup of pager
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        // This activity dims and lights the page indicators as pages change.
        viewPager.setOnPageChangeListener(this);

        pageIndicatorLayout = (LinearLayout)findViewById(R.id.page_indicator_layout);

        viewSwitcher = (ViewSwitcher)findViewById(R.id.my_books_view_switcher);

        Logg.d("The viewSwitcher has: " + viewSwitcher.getChildCount() + " children");

        /* Initialize search view */
        View searchContainer = findViewById(R.id.search_container);
        searchContainer.setVisibility(View.VISIBLE);
        final EditText edtSearchText = (EditText) findViewById(R.id.edt_search_text);
        final View btnClear = findViewById(R.id.btn_clear);
        // Clearing the text also refilters the list with an empty query through the text watcher
        // below. The keyboard is hidden and the button hides itself.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtSearchText.setText("");
                InputMethodManager imm = (InputMethodManager)edtSearchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtSearchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                edtSearchText.clearFocus();
                btnClear.setVisibility(View.INVISIBLE);
            }
        });
        // The clear button stays visible while the field has focus or still holds text.
        edtSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView tv = (TextView)v;
                btnClear.setVisibility((hasFocus || tv.getText().length() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Each change filters the list adapter. Before the first resume the adapter is null and
        // typing has no effect.
        edtSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (listAdapter != null) {
                        Filter filter = listAdapter.getFilter();
                        if (filter != null) {
                            filter.filter(s);
                        }
                    }
                } catch (NullPointerException e) {
                    Logg.e("Error trying to filter", e);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        /* Initialize search view END */

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reloads from the database when nothing is loaded yet or after a book was opened, then makes
     * sure both adapters exist.
     */
    private void populateUI() {
        /** get the user's books as the very first thing */
        if ((dbBooks == null) || (dbBooks.size() == 0) || (mHasOpenedBook)) {
            refreshCovers();
        }
        populateListAdapter();
        populatePagerAdapter();
    }

    /**
     * this view always exists but views are changed through view switcher
     */
    private void populatePagerAdapter() {
        // Adapters are created only once. Later lists arrive through updateBookList in
        // refreshCovers. populateListAdapter runs first in populateUI and already creates this
        // adapter, so this branch is skipped there.
        if (myBooksPagerAdapter == null) {
            myBooksPagerAdapter = new MyBooksPagerAdapter(this, dbBooks);
            viewPager.setAdapter(myBooksPagerAdapter);
            myBooksPagerAdapter.setCoverListener(this);
        }
    }

    /**
     * this view always exists but views are changed through view switcher
     */
    private void populateListAdapter() {
        if (listAdapter == null) {
            // If the first query failed and dbBooks is null, the list adapter gets an empty list.
            // The pager adapter is given dbBooks as it is.
            listAdapter = new MyBooksListAdapter(this, listView, dbBooks != null ? dbBooks : new ArrayList<Book>());
            listAdapter.setCheckedPosition(POSITION_UNCHECKED);
            listView.setAdapter(listAdapter);
            listAdapter.setCoverListener(this);
        }

        if (myBooksPagerAdapter == null) {
            myBooksPagerAdapter = new MyBooksPagerAdapter(this, dbBooks);
            viewPager.setAdapter(myBooksPagerAdapter);
            myBooksPagerAdapter.setCoverListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bookshelf:
                // Flips between all books and a reduced set, swaps the icon to show the current
                // mode, and reloads.
                showAllBooks = !showAllBooks;
                item.setIcon(showAllBooks
                        ? R.drawable.ic_cloud_download_white_24dp
                        : R.drawable.ic_cloud_done_white_24dp
                );
                refreshCovers();
                break;
            case R.id.action_refresh:
                // A forced sync starts even when the app is not marked unsynchronized, unless a
                // sync is already running.
                syncBookShelf(true);
                break;
            case R.id.action_filter:
                // Any filter dialog still showing is dismissed first, so only one is open. The new
                // one starts with the current sort, show-all flag and folder.
                DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_FILTER);
                if (f != null) {
                    // Dialogen visas redan.
                    f.dismissAllowingStateLoss();
                }
                FilterDialogFragment.newInstance(
                        app.getCurrentOrPreviousUserName(),
                        mSortOrder,
                        showAllBooks,
                        mFilterFolder
                ).show(getSupportFragmentManager(), DIALOG_TAG_FILTER);
                break;
            case R.id.action_about: {
                Intent intent = new Intent(app, HelpActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_shop: {
                Intent intent = new Intent(app, StoreActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_account: {
                if (app.isLoggedIn()) {
                    showLogoutDialog();
                } else {
                    Intent intent = new Intent(app, LoginDialog.class);
                    startActivityForResult(intent, MainActivity.REQUEST_CODE_LOGIN);
                }
                break;
            }
            case R.id.action_preferences:
                startActivityForResult(new Intent(this, PreferencesActivity.class), REQUEST_CODE_PREFERENCES);
                break;
        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * With onlyUpdateMenu true, only the field changes. Otherwise the order is saved first,
     * because refreshCovers reads the sort back from storage. An unsaved order would be
     * overwritten.
     */
    private void updateSortOrder(int order, boolean onlyUpdateMenu) {
        mSortOrder = order;

        if (!onlyUpdateMenu) {
            // Spara ändringen.
            MainAppPersister.saveLastBookSort(this, order);
            refreshCovers();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that do not match a case below are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ADOBE_ID:
                if (resultCode == RESULT_OK) {
                    startFulfillFlow();
                }
                break;

            case REQUEST_CODE_LOGIN:
                if (resultCode == LoginDialog.LOGIN_SUCCESS) {
                    refreshCovers();
                }
                break;

            case REQUEST_CODE_PREFERENCES:
                if (resultCode == RESULT_OK) {
                    // Empties the list before reloading, so the list is rebuilt after a preference
                    // change.
                    listAdapter.clear();
                    refreshCovers();
                }
                break;

            case REQUEST_CODE_RELOGIN:
                // RESULT_FIRST_USER is the only result that keeps the shelf open. Cancelling the
                // relogin screen sends the user to the welcome activity.
                if (resultCode != RESULT_FIRST_USER) {
                    // The user did not log back in, return to the welcome activity
                    startActivity(new Intent(this, DitoActivity.class));
                    finish();
                }
                break;
        }
    }

    private void registerBroadcastReceiver() {
        // Guards against registering a second receiver, since the field is cleared only when the
        // activity finishes or is destroyed.
        if (bookshelfContentUpdatedReceiver != null) {
            return;
        }

        // Sync completion, download start, finish and reset, DRM download completion, and
        // authentication changes all reach the receiver below.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BookShelfSyncService.BOOKSHELF_SYNC_DONE_ACTION);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISHED_ACTION);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISHED_ACTION_DRM);
        intentFilter.addAction(DownloadService.DOWNLOAD_RESETPERFORMED_ACTION);
        intentFilter.addAction(DownloadService.DOWNLOAD_STARTED_ACTION);
        intentFilter.addAction(LoginDialog.AUTHENTICATION_CHANGED_ACTION);

        bookshelfContentUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logg.d(LOG_TAG + "onReceive() action=" + action);

                // Sync done, download started and download finished only reload the shelf.
                if ((BookShelfSyncService.BOOKSHELF_SYNC_DONE_ACTION.equals(action))
                        || (DownloadService.DOWNLOAD_FINISHED_ACTION.equals(action))
                        || (DownloadService.DOWNLOAD_STARTED_ACTION.equals(action))) {
                    refreshBookShelfAfterBroadcast();
                } else if (DownloadService.DOWNLOAD_RESETPERFORMED_ACTION.equals(action)) {
                    refreshBookShelfAfterBroadcast();
                    // After a download reset, the timer may run again on the next resume. The
                    // unforced sync starts the service only if the app is marked unsynchronized.
                    isHandlingUnfinishedDownloads = false;
                    syncBookShelf();
                } else if (DownloadService.DOWNLOAD_FINISHED_ACTION_DRM.equals(action)) {
                    refreshBookShelfAfterBroadcast();
                    // A finished DRM download reloads the shelf and then fulfils that book if it
                    // is still unfulfilled.
                    handleDownloadDRMBook(intent);
                } else if (LoginDialog.AUTHENTICATION_CHANGED_ACTION.equals(action)) {
                    // Rechecks the session. A logged-out session may open the relogin screen.
                    onUserManagerLoggedInStatusUpdated(sessionHandler.isLoggedIn());
                }
            }
        };

        // Registered on the activity context, so onReceive runs on the main thread.
        registerReceiver(bookshelfContentUpdatedReceiver, intentFilter);
    }

    /**
     * Drops the receiver if it is registered, so a later registerBroadcastReceiver makes a new one.
     */
    private void unregisterBroadcastReceiver() {
        // Clearing the field makes the guard in registerBroadcastReceiver allow a new
        // registration.
        if (bookshelfContentUpdatedReceiver != null) {
            unregisterReceiver(bookshelfContentUpdatedReceiver);
            bookshelfContentUpdatedReceiver = null;
        }
    }

    private void refreshBookShelfAfterBroadcast() {
        // The indicators are hidden here only when the list already has rows. refreshCovers hides
        // them again once it finds a non-empty list.
        if ((listAdapter != null) && (!listAdapter.isEmpty())) {
            loadingIndicator.setVisibility(View.INVISIBLE);
            if (mMenuItemProgress != null) {
                mMenuItemProgress.setVisible(false);
            }
        }
        refreshCovers();
    }

    /**
     * this is called when downloading of a DRM book is done, then book variable is persisted in the service
     * and only the book id is sent for fetching
     *
     * @param intent
     */
    private void handleDownloadDRMBook(Intent intent) {
        // Replaces `book` with the downloaded book, even if the user had picked another book.
        String bookId = intent.getStringExtra(DownloadService.INTENT_EXTRA_BOOKID);

        if (bookId != null) {
            try {
                book = databaseManager.get(bookId);
                // Only a stored state of UN_FULFILLED starts fulfilment, so a repeated broadcast
                // for a book already fulfilling does not start a second run.
                if ((book != null) && (Book.State.UN_FULFILLED.equals(book.getState()))) {
                    fulfill();
                }
            } catch (Exception e) {
                Logg.e(LOG_TAG + "handleDownloadDRMBook: failed to load book", e);
            }
        } else {
            Logg.e(LOG_TAG + "handleDownloadDRMBook: No bookId is provided");
        }
    }

    private void syncBookShelf() {
        syncBookShelf(false);
    }

    /**
     * invoked by the sync timer every 30 seconds while the user is in this activity
     * and by the refresh menu item
     */
    private void syncBookShelf(boolean forceSync) {
        if (forceSync) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMenuItemProgress != null) {
                        mMenuItemProgress.setVisible(true);
                    }
                }
            });
        }

        if ((app.getState() == SoldeliaApplication.AppState.UNSYNCHRONIZED)
                || (forceSync && (app.getState() != SoldeliaApplication.AppState.SYNCHRONIZING))) {
            // The state is set to SYNCHRONIZING before the service starts, so that a forced
            // refresh during a sync does not start a second one.
            app.setState(SoldeliaApplication.AppState.SYNCHRONIZING);
            Intent intent = new Intent(this, BookShelfSyncService.class);
            startService(intent);
        }
    }

    /**
     * The database query runs on the calling thread, so this may be called from worker threads.
     * Only the adapter and view updates are posted to the main thread.
     */
    private void refreshCovers() {
        mSortOrder = MainAppPersister.getLastBookSort(app);
        Book.ContentType sortByContentType = MainAppPersister.getLastBookTypeSort(app);

        try {
            if (mFilterFolder == null) {
                // Without a folder, books are loaded for the current or previous user with the
                // saved sort and content-type sort. Show-all only applies while logged in.
                dbBooks = databaseManager.getBooks(false, false, mSortOrder, sortByContentType, app.getCurrentOrPreviousUserName(), showAllBooks && sessionHandler.isLoggedIn());
            } else {
                dbBooks = databaseManager.getBooksInFolder(mFilterFolder, mSortOrder, showAllBooks);
            }
        } catch (Exception ex) {
            Logg.e(LOG_TAG + "refreshCovers", ex);
        }

        // Both flags are false when dbBooks is null, so a failed first load updates nothing.
        final boolean updatedList = (listAdapter != null) && (dbBooks != null);
        final boolean updatedPages = (myBooksPagerAdapter != null) && (dbBooks != null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updatedList) {
                    listAdapter.updateBookList(dbBooks);
                    // An empty result leaves the loading indicator as it was, so an empty shelf
                    // keeps showing it.
                    if (!dbBooks.isEmpty()) {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        if (mMenuItemProgress != null) {
                            mMenuItemProgress.setVisible(false);
                        }
                    }
                }
                if (updatedPages) {
                    myBooksPagerAdapter.updateBookList(dbBooks);
                }
            }
        });
    }

    /**
     * Only FINISH books can be opened. Plain ebooks and audiobooks always can. DRM ebooks also
     * need the DRM files present and the device authorized, so a finished DRM book on an
     * unauthorized device returns false and leads to ID registration.
     */
    private boolean isBookReadyToRead(Book book) {
        if (book.getState() == Book.State.FINISH) {
            if (Book.ContentType.EBOOK.equals(book.getContentType())){
                return true;
            }
            if (Book.ContentType.EBOOK_DRM.equals(book.getContentType())) {
                if(AdobeDRMFileHandler.adobeDigitalsEditionsFilesAvailable() && AuthorizationHandler.isAuthorized(this)){
                    return true;
                }else{
                    return false;
                }
            }
            if (Book.ContentType.AUDIOBOOK.equals(book.getContentType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a cover click by the stored state of the book, not the adapter's copy. The download
     * and fulfil checks come before the readiness check, so busy books get a toast. A state such
     * as FINISH on an unauthorized DRM book falls through to registration.
     */
    @Override
    public void onCoverClicked(Book clickedBook) {
        if (clickedBook == null) {
            return;
        }

        /** clear dialogs left from earlier clicks so that they are not shown twice */
        try {
            try {
                // Clears cached managed dialogs from earlier books, so the next showDialog
                // rebuilds them with this book's title. Failures here are ignored.
                removeDialog(Dialogs.DIALOG_MUST_BE_LOGGED_IN);
                removeDialog(Dialogs.DIALOG_CONNECTION_WARNING);
                removeDialog(Dialogs.DIALOG_DELETE);
                removeDialog(Dialogs.DIALOG_ARCHIVE);
                removeDialog(Dialogs.DIALOG_ARCHIVE_DRM);
                removeDialog(Dialogs.DIALOG_BOOK_INFO);
            } catch (Exception ex) {
            }

            Book persistedBook = databaseManager.get(clickedBook.getBookId());
            if (persistedBook != null) {
                book = persistedBook;

                if (Book.State.DOWNLOAD_BOOK.equals(book.getState())) {
                    Toast t = Toast.makeText(this, R.string.toast_book_is_downloading, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } else if (Book.State.FULFILLING.equals(book.getState())) {
                    Toast t = Toast.makeText(this, R.string.toast_book_fulfilling, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } else if (Book.State.INIT.equals(book.getState())) {
                    downloadBook();
                } else if (Book.State.UN_FULFILLED.equals(book.getState())) {
                    fulfill();
                } else if (isBookReadyToRead(book)){
                    openBook();
                } else {
                    registerAdobeId();
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and the click is dropped.
            Logg.e(LOG_TAG + "onCreateCoverContextMenu: Exception ", t);
        }
    }

    private void downloadBook() {
        // Logged out shows the must-log-in dialog, and no download starts.
        if (sessionHandler.isLoggedIn()) {
            // No network shows an error. An audiobook with only3G set asks first. Wifi downloads
            // right away. Any other connection asks first.
            if (!app.getPhoneInfo().isConnected()) {
                String message = getString(R.string.error_network_problem);
                ErrorDialog.showErrorDialog(this, false, message, false);
            } else if ((book.getContentType() == Book.ContentType.AUDIOBOOK) && app.only3G()) {
                myShowDialog(Dialogs.DIALOG_CONNECTION_WARNING);
            } else if (app.getPhoneInfo().usesWifi()) {
                startDownload();
            } else {
                myShowDialog(Dialogs.DIALOG_DOWNLOAD);
            }
        } else {
            /** say to user to register through menu at My Books (Main Activity) */
            myShowDialog(Dialogs.DIALOG_MUST_BE_LOGGED_IN);
        }
    }

    /**
     * download section
     */
    private void startDownload() {
        try {
            // Books without an EPUB download URI are silently skipped.
            if ((book != null) && (book.hasEpubDownloadUri())) {
                Intent intent = new Intent(this, DownloadService.class);
                intent.setAction(DownloadService.ACTION_DOWNLOAD);
                intent.putExtra(DownloadService.INTENT_EXTRA_BOOKID, book.getBookId());
                // The service gets the book id and the intent to launch when its notification is
                // tapped.
                intent.putExtra(DownloadService.INTENT_EXTRA_LAUNCH_INTENT, getDownloadNotificationLaunchIntent());
                startService(intent);

                // The state change is only set on this copy and is not persisted here. The covers
                // reload from the database, so they show whatever state the service stored.
                book.setState(Book.State.DOWNLOAD_BOOK);
                /** refresh the covers if there is a list adapter or a pager adapter to show them */
                if ((myBooksPagerAdapter != null) || (listAdapter != null)) {
                    refreshCovers();
                }
            }
        } catch (Throwable t) {
            Logg.e(LOG_TAG + "Problem downloading book", t);
        }
    }

    /* Designed this way so the download service notifications can be linked to the book readers */

    /**
     * Generate an intent used to launch an activity when the user clicks on an entry in the notification drawer.
     *
     * @return the generated notification intent.
     */
    private Intent getDownloadNotificationLaunchIntent() {
        Intent notificationIntent;

        switch (book.getContentType()) {
            case EBOOK:
                notificationIntent = new Intent(this, DRMBookReader.class);
                notificationIntent.setData(Uri.parse(book.getBookId()));
                break;

            case AUDIOBOOK:
                notificationIntent = new Intent(this, BookPlayerActivity.class);
                notificationIntent.setData(Uri.parse(book.getBookId()));
                break;
            
            case EBOOK_DRM:
                notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.putExtra(INTENT_BOOK_ID, book.getBookId());
                break;

            default:
                notificationIntent = new Intent(this, MainActivity.class);
        }

        return notificationIntent;
    }

    private void openBook() {

        // EBOOK and EBOOK_DRM both open DRMBookReader. Other content types open nothing, yet still
        // set the flag below.
        switch (book.getContentType()) {
            case EBOOK:
                DRMBookReader.show(this, book.getBookId());
                break;
            case AUDIOBOOK:
                BookPlayerActivity.show(this, book.getBookId());
                break;
            case EBOOK_DRM:
                DRMBookReader.show(this, book.getBookId());
                break;
        }
        // Makes the next resume reload the shelf from the database.
        mHasOpenedBook = true;
    }

    private void archiveBookOld()
    {
        try
        {
            if(book != null)
            {
                databaseManager.dumpDatabase();
                refreshCovers();
                Toast toast = Toast.makeText(this, R.string.text_archived_success, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        catch(Throwable t)
        {
            Logg.e(LOG_TAG + "Problem archiving book", t);
            String message = getString(R.string.dialog_error_archive_book);
            ErrorDialog.showErrorDialog(this, false, message, false);
        }
    }

    /**
     * Reloads the book first. Preloaded books are deleted with their covers. Others are archived
     * only when their state comes after UN_FULFILLED in the Book.State enum order, so reordering
     * that enum changes which books can be archived. Other books are left untouched, with no
     * toast.
     */
    private void archiveBook() {
        try {
            if (book != null) {
                Book persistedBook = databaseManager.get(book.getBookId());
                if (persistedBook != null) {
                    book = persistedBook;
                    File fulfillFileBackup = null;

                    if (book.isPreloaded()) {
                        /*
                         * a preloaded book is deleted instead of archived
                         */
                        CoverFolder.deleteCoversForBookId(this, book.getBookId());
                        databaseManager.delete(book);
                        refreshCovers();
                        Toast toast = Toast.makeText(this, R.string.text_delete_success, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (book.getState().ordinal() > Book.State.UN_FULFILLED.ordinal()) {
                        /*
                         * book is archived if download or fulfill has been executed.
                         * The fulfill file (.acsm) is kept so the book can be fulfilled again
                         */
                        String DRMBookPath = FileUtil.findLocalAcsm(book);

                        // With a local fulfil file, the book returns to UN_FULFILLED so it can be
                        // fulfilled again. Without one, it returns to INIT and must be downloaded
                        // again.
                        if (DRMBookPath != null) {
                            book.setState(Book.State.UN_FULFILLED);
                            book.setStatus(Book.Status.OK);
                            File fulfillFile = new File(DRMBookPath);

                            /*
                             * backup fulfill file in parent folder
                             */
                            File fulfillFileBackupSuggestion = new File(fulfillFile.getParentFile().getParentFile() + File.separator + fulfillFile.getName());

                            /*
                             * create unique filename *(x) if a file with the same name already exists
                             */
                            fulfillFileBackup = FilenameUtility.createUniqueSafeFilename(fulfillFileBackupSuggestion);

                            /*
                             * move the file temporarily to the created unique name while the book files are removed
                             */
                            FileUtil.moveFile(fulfillFile, fulfillFileBackup);
                        } else {
                            book.setState(Book.State.INIT);
                        }

                        // The book's files are removed only after the fulfil file has been moved
                        // to its backup.
                        databaseManager.dumpDatabase();
                        DownloadFolder.removeFile(book);

                        if (DRMBookPath != null) {
                            File destFile = new File(DRMBookPath);
                            File parentDir = destFile.getParentFile();
                            // mkdir creates only the last directory level, so this assumes the
                            // grandparent still exists.
                            if (!parentDir.exists()) {
                                parentDir.mkdir();
                            }

                            try {
                                // A failed move back is only logged, and the download file is
                                // still set to the original path.
                                FileUtil.moveFile(fulfillFileBackup, destFile);
                            } catch (Exception e) {
                                Logg.d(LOG_TAG + "Problems deleting" + book.getBookId());
                            }
                            book.setDownloadFile(DRMBookPath);
                        }

                        // Reading prefs are cleared and the new state and path are persisted
                        // before the shelf reloads.
                        EpubPersister.deleteEpubBookPrefs(this.getBaseContext(), book.getBookId());
                        databaseManager.persist(book);
                        refreshCovers();
                        Toast toast = Toast.makeText(this, R.string.text_archived_success, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        } catch (Throwable t) {
            Logg.e(LOG_TAG + "Problem removing book from database or SD card", t);
            String message = getString(R.string.dialog_error_delete_book);
            ErrorDialog.showErrorDialog(this, false, message, false);
        }
    }

    /**
     * Preloaded books lose their database row and covers. Other books are reset to INIT and
     * persisted, so they stay on the shelf for a new download. In both cases, files and reading
     * prefs are removed.
     */
    private void deleteBook()
    {
        try
        {
            if(book != null)
            {
                /*
                 * delete the selected book
                 */
                Book persistedBook = databaseManager.get(book.getBookId());
                if (persistedBook != null) {
                    book = persistedBook;

                    if (book.isPreloaded()) {
                        CoverFolder.deleteCoversForBookId(this, book.getBookId());
                        databaseManager.delete(book);
                    } else {
                        book.setState(Book.State.INIT);
                        databaseManager.persist(book);
                    }
                    databaseManager.dumpDatabase();
                    DownloadFolder.removeFile(book);
                    EpubPersister.deleteEpubBookPrefs(this.getBaseContext(), book.getBookId());
                    refreshCovers();

                    Toast toast = Toast.makeText(this, R.string.text_delete_success, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
        catch(Throwable t)
        {
            Logg.e(LOG_TAG + "Problem removing book from database or SD card", t);
            String message = getString(R.string.dialog_error_delete_book);
            ErrorDialog.showErrorDialog(this, false, message, false);
        }
    }

    /**
     * The folder item is always added. Finished books also get delete if preloaded, or archive
     * otherwise. Each item's order increments from Menu.NONE, so folder is first.
     */
    @Override
    public void onCreateCoverContextMenu(Book clickedBook, ContextMenu cMenu)
    {
        try
        {
            Logg.d("ELSA, creating coverContext Menu");
            if (clickedBook != null) {
                book = clickedBook;
                // The stored copy replaces the clicked one when it exists, so the menu reflects
                // the current state.
                Book persistedBook = databaseManager.get(book.getBookId());
                if (persistedBook != null) {
                    book = persistedBook;
                    int order = Menu.NONE;

                    cMenu.setHeaderTitle(book.getTitle());
                    // Menu item for changing book folder
                    cMenu.add(Menu.NONE, CONTEXT_MENU_FOLDER_ITEM, order++, R.string.text_context_folder);

                    if (book.getState() == Book.State.FINISH) {
                        if (book.isPreloaded()) {
                            cMenu.add(Menu.NONE, CONTEXT_MENU_DELETE_ITEM, order++, R.string.text_context_choice_delete);
                        } else {
                            cMenu.add(Menu.NONE, CONTEXT_MENU_ARCHIVE_ITEM, order++, R.string.text_context_choice_archive);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Logg.e(LOG_TAG + "onCreateCoverContextMenu: Exception ", t);
        }
    }

    @Override
    public void onCoverEdit(Book book) {
        // Sets `book` so that later menu and dialog actions apply to the edited book. Any options
        // dialog already showing is dismissed before the new one.
        this.book = book;

        DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_BOOK_OPTIONS);
        if (f != null) {
            // Dialogen visas redan.
            f.dismissAllowingStateLoss();
        }
        String userId = app.getCurrentOrPreviousUserName();
        BookOptionsFragment.newInstance(
                book,
                userId
        ).show(getSupportFragmentManager(), DIALOG_TAG_BOOK_OPTIONS);
    }

    @Override
    public void openContextMenu(View v) {
        // Goes through the list view, so the menu registered in setupViews is built for that row.
        listView.showContextMenuForChild(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the bookshelf list's menus are passed on to the adapter.
        if (v.getId() == R.id.my_books_bookshelf_listview) {
            listAdapter.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every id in this switch counts as handled, even the ones that take no action. Exceptions
        // are logged, and the method still returns true.
        boolean handled = true;
        try
        {
            switch (item.getItemId())
            {
                case CONTEXT_MENU_DELETE_ITEM :
                    if((book != null) && (book.getBookId() != null))
                    {
                        removeDialog(Dialogs.DIALOG_DELETE);
                        myShowDialog(Dialogs.DIALOG_DELETE);
                    }
                    break;
                case CONTEXT_MENU_ARCHIVE_ITEM :
                    if((book != null) && (book.getBookId() != null))
                    {
                        // DRM books get a separate archive dialog. Both dialogs end in
                        // archiveBook.
                        if(book.getContentType().equals(Book.ContentType.EBOOK_DRM)){
                            removeDialog(Dialogs.DIALOG_ARCHIVE_DRM);
                            myShowDialog(Dialogs.DIALOG_ARCHIVE_DRM);
                        }else {
                            removeDialog(Dialogs.DIALOG_ARCHIVE);
                            myShowDialog(Dialogs.DIALOG_ARCHIVE);
                        }
                    }
                    break;
                case CONTEXT_MENU_NO_ACTION_ITEM:
                    break;

                case CONTEXT_MENU_SHARE_ITEM:
                    if (book != null) {
                        // share
                    }
                    break;

                case CONTEXT_MENU_SHARE_FACEBOOK_ITEM :
                    if(book != null)
                    {
                        // facebook
                    }
                    break;

                case CONTEXT_MENU_INFO_ITEM:
                    if(book != null)
                    {
                        removeDialog(Dialogs.DIALOG_BOOK_INFO);
                        myShowDialog(Dialogs.DIALOG_BOOK_INFO);
                    }
                    break;

                case CONTEXT_MENU_FOLDER_ITEM:
                    if (book != null) {
                        onCoverEdit(book);
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        catch (Throwable t)
        {
            Logg.e(LOG_TAG + "onContextItemSelected: Exception ", t);
        }
        return handled;
    }

    @Override
    public void populatePageIndicator(int nbrOfPages) {
        // Rebuilt from scratch each time. With one page or none, no indicators are added and the
        // list stays empty.
        pageIndicators = new ArrayList<ImageView>();
        pageIndicatorLayout.removeAllViews();

        /**
         * only populate indicator if size is not only one
         */
        if (nbrOfPages > 1) {
            for (int i = 0; i < nbrOfPages; i++) {
                ImageView iv = new ImageView(this);
                iv.setImageResource(R.drawable.icon_page_indicator);

                // With 3 pages and page 1 current, indicators 0 and 2 get alpha 96 and indicator 1
                // stays fully opaque.
                if (i != currentPagePosition) {
                    inactivateIndicator(iv);
                }

                pageIndicators.add(iv);
                pageIndicatorLayout.addView(iv);

                // The layout params are read after addView, which gives the image view the
                // LinearLayout's default params. The margins are 10 px on each side.
                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)iv.getLayoutParams());
                params.setMargins(10, 0, 10, 0);
                iv.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stored so that a later populatePageIndicator lights the same page.
        currentPagePosition = position;

        for (int i = 0; i < pageIndicators.size(); i++) {
            if (i == position) {
                activateIndicator(pageIndicators.get(i));
            } else {
                inactivateIndicator(pageIndicators.get(i));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void inactivateIndicator(ImageView iv) {
        // setAlpha(int) takes 0 to 255, so 96 is about 38% opaque.
        iv.setAlpha(96);
    }

    private void activateIndicator(ImageView iv) {
        iv.setAlpha(255);
    }

    /**
     * Called on each resume. It requests the status-ping path on the host built from the
     * dito_web_host string.
     */
    public void pingForExhibition() {
        PingUrlTask pingUrlTask = new PingUrlTask();
        //pinga webben
        pingUrlTask.execute(new String[]{DitoApi.onServer(getString(R.string.dito_web_host)) + STATUS_PING_URL});
    }

    private static final String STATUS_PING_URL = "/statusping.do";

    /**
     * This is an async task which pings the url and reads the campaign response
     */
    private class PingUrlTask extends AsyncTask<String, Void, CampaignResponse> {

        /**
         * Starts from an empty CampaignResponse. Each URL with an HTTP 200 reply is parsed with
         * Gson, and a later URL overwrites an earlier result. Other status codes keep the previous
         * value, and exceptions are printed while the loop goes on to the next URL.
         */
        @Override
        protected CampaignResponse doInBackground(String... urls) {
            // create an empty campaign response as default
            CampaignResponse campaignResponse = new CampaignResponse();

            // loop the urls passed to the task
            for (String u : urls) {
                try {
                    URL url = new URL(u);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // only continue if the response code is ok
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // get the response
                        InputStream is = con.getInputStream();
                        // GSON knows the type we expect
                        Gson gson = new Gson();
                        // get a reader
                        Reader reader = new InputStreamReader(is);
                        // create the object with help from GSON
                        campaignResponse = gson.fromJson(reader, CampaignResponse.class);
                        Logg.d("Notification: text: " + campaignResponse.notificationText
                                + " url: " + campaignResponse.notificationUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return campaignResponse;
        }

        @Override
        protected void onPostExecute(CampaignResponse cr) {
        }
    }

    /**
     * Runs on the timer's own thread. Marking the app unsynchronized first means syncBookShelf
     * starts the service on every tick, whatever the previous state.
     */
    private class SyncBookShelfTimerTask extends TimerTask {

        @Override
        public void run() {
            app.setState(SoldeliaApplication.AppState.UNSYNCHRONIZED);
            syncBookShelf();
        }
    };

    /**
     * Opens the relogin screen when the user is logged out and no login flow is running. If both
     * the observable and the broadcast report a logout, only the first one starts the screen.
     */
    private void onUserManagerLoggedInStatusUpdated(boolean isLoggedIn) {
        if (!isLoggedIn && !mIsLoggingIn) {
            /** avoid book clicks by relogin dialog */
            mIsLoggingIn = true;
            Intent intent = new Intent(this, ReLoginActivity.class);
            startActivityForResult(intent, MainActivity.REQUEST_CODE_RELOGIN);
        }
    }

    /**
     * Connects the managed dialogs to this activity. Its context is the activity, and a positive
     * answer runs the step for that dialog id.
     */
    private class ActionAfterDialog implements Dialogs.DialogSupport {

        @Override
        public Context getContext() {
            return MainActivity.this;
        }

        @Override
        public void onDialogDismissed(int id, boolean positiveAction) {
            // Only a positive answer acts. Other ids do nothing.
            if (positiveAction) {
                // Delete and archive are posted to the main thread. Download runs directly on the
                // calling thread.
                switch (id) {
                    case Dialogs.DIALOG_DELETE:
                        MainActivity.this.runOnUiThread(new Runnable(){
                            public void run()
                            {
                                MainActivity.this.deleteBook();
                            }
                        });
                        break;
                    case Dialogs.DIALOG_DOWNLOAD:
                    case Dialogs.DIALOG_CONNECTION_WARNING:
                        MainActivity.this.startDownload();
                        break;
                    case Dialogs.DIALOG_ARCHIVE:
                    case Dialogs.DIALOG_ARCHIVE_DRM:
                        MainActivity.this.runOnUiThread(new Runnable(){
                            public void run()
                            {
                                MainActivity.this.archiveBook();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onSortOrderChanged(int sortOrder) {
        // Saves the new order and reloads the shelf.
        updateSortOrder(sortOrder, false);
    }

    @Override
    public void onFilterFolderSelected(Folder folder) {
        // Compares references, so a different Folder object for the same folder still triggers a
        // reload, while null to null does not.
        if (folder != mFilterFolder) {
            mFilterFolder = folder;

            refreshCovers();
        }
    }

    @Override
    public void onArchiveBook(String bookId) {
        try {
            // Loads the book and shows the DRM or the plain archive dialog. A failed load is only
            // printed, and no dialog is shown.
            book = databaseManager.get(bookId);
            if(book.getContentType().equals(Book.ContentType.EBOOK_DRM)){
                removeDialog(Dialogs.DIALOG_ARCHIVE_DRM);
                myShowDialog(Dialogs.DIALOG_ARCHIVE_DRM);
            }else {
                removeDialog(Dialogs.DIALOG_ARCHIVE);
                myShowDialog(Dialogs.DIALOG_ARCHIVE);
            }
        } catch (SoldeliaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFolderContentChanged(long folderId) {
        // Reloads only when the changed folder is the one currently used as the filter.
        if ((mFilterFolder != null) && (mFilterFolder.getId() == folderId)) {
            refreshCovers();
        }
    }

    @Override
    public void onShowAllChanged(boolean showAll) {
        // Applies the dialog's show-all choice and reloads at once.
        showAllBooks = showAll;
        refreshCovers();
    }
}
