/*
 * Base type for downloaders: it holds the collaborators a downloader needs, each injected through
 * its own setter, plus the Download that does the transfer. Subclasses reach them through the
 * getters. The user's authentication settings are fetched from the session handler on every call
 * and are not kept here. When the work ends, fireCompletionEvent hands this downloader to the
 * single registered completion listener, if one is set. No field has a default, so the setters
 * must run before the matching getters are relied on.
 */
package com.soldelia.ebokus.download;

import com.soldelia.ebokus.download.problem.ProblemRuleFinder;
import com.soldelia.ebokus.persistence.AuthenticationSettings;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.persistence.SessionHandler;
import com.soldelia.ebokus.phone.PhoneInfo;

public abstract class AbstractDownloader {

    /**
     * Protected, so subclasses can use the Download directly as well as through getDownload and
     * setDownload.
     */
    protected Download download;

    private ProblemRuleFinder problemRuleFinder;

    private DatabaseManager databaseManager;

    private BookInstallationManager bookInstallationManager;

    private DownloadNotification downloadNotification;

    private DownloaderCompletionListener listener;

    private SessionHandler sessionHandler;

    private PhoneInfo phoneInfo;

    /**
     * @return the databaseManager
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * @param databaseManager
     *            the databaseManager to set
     */
    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public DownloadNotification getDownloadNotification() {
        return downloadNotification;
    }

    public void setDownloadNotification(
            DownloadNotification downloadNotification) {
        this.downloadNotification = downloadNotification;
    }

    public BookInstallationManager getBookInstallationManager() {
        return bookInstallationManager;
    }

    public void setBookInstallationManager(
            BookInstallationManager bookInstallationManager) {
        this.bookInstallationManager = bookInstallationManager;
    }

    public ProblemRuleFinder getProblemRuleFinder() {
        return problemRuleFinder;
    }

    public void setProblemRuleFinder(ProblemRuleFinder problemRuleFinder) {
        this.problemRuleFinder = problemRuleFinder;
    }

    public Download getDownload() {
        return download;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    public void setSessionHandler(SessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    /**
     * Reads through sessionHandler on each call, so setSessionHandler must have run first or this
     * throws NullPointerException.
     */
    public AuthenticationSettings getUserInfo() {
        return sessionHandler.getAuthenticationPrefs();
    }

    public void setPhoneInfo(PhoneInfo phoneInfo) {
        this.phoneInfo = phoneInfo;

    }

    public PhoneInfo getPhoneInfo() {
        return phoneInfo;
    }

    public void setDownloaderCompletionListener(
            DownloaderCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set. Only one listener is held, and a later
     * setDownloaderCompletionListener replaces it.
     */
    public void fireCompletionEvent() {
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    /**
     * Receives the downloader that finished, so one listener can serve several downloaders.
     */
    public interface DownloaderCompletionListener {
        public void onComplete(AbstractDownloader ad);
    }

}
