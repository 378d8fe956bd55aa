/*
 * Keeps one status-bar notification per book in step with that book's download state and status.
 * The constructor gets the notification manager and prepares a reusable builder, marked ongoing
 * and given an icon. It also creates two pending intents up front: one that opens the cancel
 * dialog and one that carries an empty intent. Each update() re-reads the book, sets the ticker,
 * switches the builder between ongoing and auto-cancel, picks the pending intent a tap fires, then
 * builds and posts the notification under the book id cast to int. cancel() removes the
 * notification under that same id.
 */
package com.soldelia.ebokus.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

/**
 * A notification showing the download status for a book.
 */
public class DownloadNotification {

    private static final String LOG_TAG = "DownloadNotification.";

    private Context context;
    private Book book;
    /**
     * Last notification built by update(). It is null until the first update, and
     * setNotificationFlags reads its flags to see which mode was last posted.
     */
    private Notification notification;

    /**
     * One builder is reused for every update, so settings such as ongoing, auto-cancel and the
     * icon carry over between calls until they are changed again.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager notificationManager;

    private PendingIntent cancelIntent;
    private PendingIntent emptyIntent;
    private Intent launchIntent;

    /**
     * Creates a DownloadNotification and prepares its builder as ongoing.
     * The notification is shown on the first call to update().
     *
     * @param context Context
     * @param book Book
     * @param launchIntent Intent started when a finished download is tapped
     * @throws SoldeliaException
     */
    public DownloadNotification(Context context, Book book, Intent launchIntent) throws SoldeliaException {
        this.context = context;
        this.book = book;
        String ns = Context.NOTIFICATION_SERVICE;
        notificationManager = (NotificationManager) context.getSystemService(ns);
        // Building a notification
        mNotificationBuilder =  new NotificationCompat.Builder(context);
        mNotificationBuilder.setColor(context.getResources().getColor(R.color.dito_orange));
        emptyIntent = createEmptyIntent();
        cancelIntent = createCancelIntent();
        this.launchIntent = launchIntent;
        createNotification(context);
    }

    private void createNotification(Context context) {
        mNotificationBuilder.setOngoing(true); // Starting as ongoing cannnot be dismissed
        updateIcon();
    }


    /**
     * Update notification pane data. If book is canceled update does nothing.
     */
    public void update() {
        // Any failure while building or posting is only logged, so callers such as the downloader
        // thread keep running.
        try {
            // A canceled book is skipped, so a late progress update cannot post again a
            // notification that cancel() has just removed.
            if(!book.isCanceled()) {
                // The long id is cast to int here, in cancel() and in the pending intents alike,
                // so all of them refer to the same notification.
                int id = (int) book.getId();
                setUpContent(id);
                notification = mNotificationBuilder.build();
                notificationManager.notify(id, notification);
            }
        }
        catch(Exception e) {
            Logg.w(LOG_TAG + "Could not show notification for book: " + book, e);
        }
    }

    /**
     * Removes the notification.
     * This method will not call the problem handler.
     */
    public void cancel() {
        try {
            int id = (int) book.getId();
            notificationManager.cancel(id);
        }
        catch(Exception e) {
            Logg.w(LOG_TAG + "Could not cancel notification for book: " + book, e);
        }
    }

    private void setUpContent(int id) {
        setTickerText();
        setNotificationFlags(id);
        mNotificationBuilder.setWhen(System.currentTimeMillis());
        CharSequence contentTitle = book.getTitle();

        // A book without a title falls back to a generic title from resources.
        if (contentTitle == null){
            contentTitle = ResourceUtility.getContentTitle(context);            
        }

        CharSequence statusText = ResourceUtility.getStatusText(context, book);
        // BigTextStyle repeats the status text so that a longer status can be read when the
        // notification is expanded.
        mNotificationBuilder.setContentIntent(getPendingIntent())
                .setContentTitle(contentTitle)
                .setContentText(statusText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(statusText));
    }

    private void setTickerText() {
        // Every other state gets an empty ticker, which clears the ticker from an earlier update.
        // Only a fresh download in INIT with status OK announces itself.
        CharSequence tickerText = "";
        
        if (book.getState() == Book.State.INIT && book.getStatus() == Book.Status.OK) {
            tickerText = ResourceUtility.getTickerText(context);
        }

        mNotificationBuilder.setTicker(tickerText);
    }

    private void setNotificationFlags(int id) {
        int notificationFlags;

        // Before the first build there are no earlier flags, and 0 matches neither target flag, so
        // the branch below always applies its settings on the first update.
        if (notification == null) {
            notificationFlags = 0;
        }
        else {
            notificationFlags = notification.flags;
        }

        // isOngoing is false both on FINISH and on any status other than OK, so a failed download
        // also turns auto-cancel. When switching, the completion ticker replaces the ticker set in
        // setTickerText.
        if (isOngoing()) {
            if (notificationFlags != Notification.FLAG_ONGOING_EVENT) {
                mNotificationBuilder.setOngoing(true);
                updateIcon();
            }
        } else {
            if (notificationFlags != Notification.FLAG_AUTO_CANCEL) {
                mNotificationBuilder.setOngoing(false);
                mNotificationBuilder.setAutoCancel(true);
                mNotificationBuilder.setTicker(ResourceUtility.getTickerCompleteText(context, book));
                updateIcon();
            }
        }
    }

    private void updateIcon() {
        mNotificationBuilder.setSmallIcon(ResourceUtility.getIcon(context, book));
    }

    private PendingIntent getPendingIntent() {
        // Ongoing and not past DOWNLOAD_BOOK gives the cancel dialog, and finished with a file
        // gives the launch intent. Everything else gets the empty intent, for example extracting,
        // failed, or finished without a file.
        if (isOngoing() && !currentStateLaterThan(Book.State.DOWNLOAD_BOOK)) {
            return cancelIntent;
        } else if (isFinished()) {
            if (book.getDownloadFile() != null) {
                // The request code is the book id. FLAG_CANCEL_CURRENT replaces any matching
                // earlier pending intent, so the current launch intent is the one delivered.
                return PendingIntent.getActivity(context, (int) book.getId(),
                        launchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }
        return emptyIntent;
    }

    private PendingIntent createCancelIntent() {
        Intent notificationIntent = new Intent(context, DownloadCancelDialog.class);
        // The book id as data URI makes each book's cancel intent differ under
        // Intent.filterEquals.
        notificationIntent.setData(Uri.parse(book.getBookId()));
        String contentTitle = book.getTitle();
        notificationIntent.putExtra(DownloadCancelDialog.INTENT_EXTRA_BOOKTITLE, contentTitle);
        return PendingIntent.getActivity(context, (int) book.getId(),
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createEmptyIntent() {
        // An intent with no target, used when a tap should neither cancel nor launch anything.
        Intent notificationIntent = new Intent();
        return PendingIntent.getActivity(context, (int) book.getId(),
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private boolean isOngoing() {
        return book.getState() != Book.State.FINISH && book.getStatus() == Book.Status.OK;
    }

    private boolean isFinished() {
        return book.getState() == Book.State.FINISH;
    }

    private boolean currentStateLaterThan(Book.State state) {
        // Compares enum ordinals, so the result depends on the order in which Book.State declares
        // its values.
        return book.getState().ordinal() > state.ordinal();
    }

}
