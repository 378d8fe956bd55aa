/*
 * Turns a Book's download status and state into the localized strings and the system icon shown
 * for a download notification. getStatusText chooses text from the status first, and only an OK
 * status falls through to getText, which describes the current state. getTickerCompleteText and
 * getIcon also combine status and state. All text comes from string resources through the passed
 * Context, so every call needs a Context that can resolve them.
 */
package com.soldelia.ebokus.download;

import android.content.Context;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.model.Book;

public class ResourceUtility {

    public static CharSequence getTickerText(final Context context) {
        return context.getString(R.string.info_downloading);
    }

    /**
     * Success text needs both an OK status and the FINISH state. Any other combination, such as OK
     * while still in EXTRACT, gives the download-failed text.
     */
    public static CharSequence getTickerCompleteText(final Context context, final Book book) {
        CharSequence text = context.getString(R.string.info_successfully_downloaded);
        if (book.getStatus() != Book.Status.OK || book.getState() != Book.State.FINISH) {
            text = context.getString(R.string.error_download_failed);
        }
        return text;
    }

    public static CharSequence getContentTitle(final Context context) {
        return context.getString(R.string.info_soldelia_download);
    }

    /**
     * Storage, network and interruption errors add the try-again hint. Token, order, generic
     * download and unknown errors add the customer-support hint instead. Connection timeout and
     * limit exceeded get no hint at all. Only OK defers to the state-based text from getText.
     */
    public static CharSequence getStatusText(final Context context, final Book book) {
        CharSequence result = null;
        switch (book.getStatus()) {
            case OK:
                result = getText(context, book);
                break;
            case SPACE_SDCARD_ERROR:
                result = context.getString(R.string.error_no_space_sdcard) + " " + context.getString(R.string.error_click_try_again);
                break;
            case NO_SDCARD_ERROR:
                result = context.getString(R.string.error_no_sdcard) + " " + context.getString(R.string.error_click_try_again);
                break;
            case NETWORK_ERROR:
                result = context.getString(R.string.error_network_problem) + " " + context.getString(R.string.error_click_try_again);
                break;
            case INTERRUPTED:
                result = context.getString(R.string.error_interrupted) + " " + context.getString(R.string.error_click_try_again);
                break;
            case CONNECTION_TIMEOUT:
                result = context.getString(R.string.error_download_connection_timeout);
                break;
            case DOWNLOAD_LIMIT_EXCEEDED:
                result = context.getString(R.string.error_download_limit_exceeded);
                break;
            case DOWNLOAD_TOKEN_EXPIRED:
                result = context.getString(R.string.error_download_token_expired) + " " + context.getString(R.string.error_contact_customer_support);
                break;
            case DOWNLOAD_ERROR:
                result = context.getString(R.string.error_download_failed) + " " + context.getString(R.string.error_contact_customer_support);
                break;
            case ORDER_NOT_ACTIVE:
                result = context.getString(R.string.error_download_order_not_active) + " " + context.getString(R.string.error_contact_customer_support);
                break;
            // Covers UNKNOWN_ERROR, which CatchAllRule sets, and any status not listed above.
            default:
                result = context.getString(R.string.error_unknown) + " " + context.getString(R.string.error_contact_customer_support);

        }
        return result;
    }

    public static String getText(final Context context, final Book book) {
        final String text;

        switch (book.getState()) {
            case INIT:
                text = context.getString(R.string.info_contacting_server);
                break;
            case DOWNLOAD_BOOK:
                // Size is in bytes and total is whole kilobytes, rounded down, so a 1500-byte book
                // gives total 1.
                final long total = book.getSize() / 1024;
                // When nothing has arrived and the size is under 1024 bytes, including an unknown
                // size of 0, the preparing message is shown instead of a 0 percent line.
                if ((book.getDownloaded() == 0) && (total == 0)) {
                    text = context.getString(R.string.info_download_preparing);
                } else {
                    long percent = 0;
                    // Guards against division by zero when bytes have arrived but the size is
                    // unknown. Example: 512000 of 1024000 bytes gives percent 50 and total 1000.
                    if (book.getSize() > 0) {
                        percent = ((100 * book.getDownloaded()) / book.getSize());
                    }
                    text = context.getString(R.string.info_download_progress, percent, total);
                }
                break;
            case EXTRACT:
                text = context.getString(R.string.info_extracting_content);
                break;
            case FINISH:
                text = context.getString(R.string.info_successfully_downloaded);
                break;
            case DOWNLOAD_COVER:
                text = context.getString(R.string.info_downloading_cover);
                break;
            case UN_FULFILLED:
                text = context.getString(R.string.info_ready_to_fulfill);
                break;
            // States without a resource string fall back to the enum constant's name, which is not
            // localized.
            default:
                text = book.getState().toString();
                break;
        }
        return text;

    }

    public static int getIcon(final Context context, final Book book) {
        int result;
        // Finished or ready-to-fulfill books get the done icon even when their status is an error.
        // The warning icon is used only in other states with a non-OK status.
        if (book.getState() == Book.State.FINISH || book.getState() == Book.State.UN_FULFILLED) {
            result = android.R.drawable.stat_sys_download_done;
        } else if (book.getStatus() != Book.Status.OK) {
            result = android.R.drawable.stat_sys_warning;
        } else {
            result = android.R.drawable.stat_sys_download;
        }

        return result;
    }
}
