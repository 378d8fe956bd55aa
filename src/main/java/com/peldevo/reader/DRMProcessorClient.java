package com.peldevo.reader;

import android.net.Uri;

import com.peldevo.reader.jni.RMActivationRecord;
import com.peldevo.reader.jni.RMDRMProcessorClient;
import com.peldevo.reader.jni.RMLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One shared wrapper around the native DRM client. The native side reports results back through
 * the finish* methods, which fan them out to every registered listener.
 */
public final class DRMProcessorClient {
    private static final String TAG = "DL Reader [DRMProcessorClient]";
    
    private static DRMProcessorClient instance;

    private List<RMActivationRecord> activations = null;
    private List<RMActivationRecord> activationsWithCredentials = null;
    
    private RMDRMProcessorClient client;
    private Set<DRMProcessorClientListener> listeners;

    private boolean fulfilling = false;
    private Uri fulfillmentItemId;
    private boolean displayError = false;

    private DRMProcessorClient() {
        client = new RMDRMProcessorClient();
        listeners = new HashSet<DRMProcessorClientListener>();
    }

    /**
     * Created on the first call, and the same instance is returned afterwards.
     */
    public static DRMProcessorClient getInstance() {
        if (instance == null) {
            instance = new DRMProcessorClient();
        }

        return instance;
    }

    /**
     * Cloning is refused so that a second instance cannot be made.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException();
    }

    /**
     * Adds a listener for this dispatcher.
     * @param listener The DRMProcessorClientListener to add.
     * @return true if successful, false otherwise.
     */
    public boolean registerListener(DRMProcessorClientListener listener) {
        // Listeners are held in a set, so registering one twice returns false and it is still
        // called only once per event.
        return listeners.add(listener);
    }

    /**
     * Removes a listener for this dispatcher.
     * @param listener The DRMProcessorClient event listener
     * @return true if successful, false otherwise.
     */
    public boolean unregisterListener(DRMProcessorClientListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Activates device with username and password.
     * @param username The username for activation
     * @param password The password for activation
     * @param authProvider The auth provider for activation
     */
    public void activateDevice(String username, String password, String authProvider) {
        // The client is passed in as its own callback target. The records are read again in
        // finishActivation.
        client.activateDevice(username, password, authProvider, client);
        updateActivationRecords();
    }

    public void activateDeviceWithToken(String username, String authToken, String authProvider) {
        client.activateDeviceWithToken(username, authToken, authProvider, client);
        updateActivationRecords();
    }

    /**
     * Joins user accounts.
     * @param username: The username of the account to be joined
     * @param operatorURL: The operator URL of the primary account
     * @param title: The title passed along with the request
     * @throws IllegalArgumentException: thrown when one of the arguments is null.
     */
    public void joinAccounts(String username, String operatorURL, String title) throws
            IllegalArgumentException {
        if (username == null || operatorURL == null || title == null) {
            throw new IllegalArgumentException("Arguments for joinAccounts() must be non-null.");
        }
        client.joinAccounts(username, operatorURL, title, client);
    }

    public void activateJoinedAccounts() {
        client.activateJoinedAccounts(client);
    }

    /**
     * Removes activation records from the device
     */
    public void destroyDeviceActivations() {
        client.destroyDeviceActivations(client);
        updateActivationRecords();
    }

    /**
     * Deactivates the device for the given account. If the account does not match an
     * activation record, the call to deactivate fails.
     *
     * {@see DRMProcessorClient#deactivateDevice(RMActivationRecord, String)}
     *
     * @param username: The username of the activation.
     * @param authProvider: The authProvider of the activation.
     * @param password: The password of the activation.
     * @return True if an account was deactivated.
     *         False if the device is not activated.
     */
    public boolean deactivateDevice(
            final String username,
            final String authProvider,
            final String password) {
        // The records are refreshed first so the match uses the current native list. Only records
        // with credentials are checked, and both the username and the provider must match. The
        // password is not checked here.
        updateActivationRecords();
        boolean authorized = false;
        if (activationsWithCredentials != null) {
            Iterator<RMActivationRecord> i = activationsWithCredentials.iterator();
            while (i.hasNext()) {
                RMActivationRecord temp = i.next();
                // The values from the record are the receivers of equals, so a null argument only
                // fails to match. The records themselves must carry non-null values.
                if (temp.getUsername().equals(username) && temp.getAuthProvider().equals(authProvider)) {
                    authorized = true;
                    break;
                }
            }
        }
        if (authorized) {
            client.deactivateDevice(username, authProvider, password, client);
        }
        else {
            // On a mismatch nothing is sent to the native client; the mismatch is only logged.
            RMLog.w(TAG, String.format(
                    "Aborting device deactivation. Account [%s: %s] does not match any activation records.",
                    authProvider,
                    username));
        }
        return authorized;
    }

    /**
     * Checks if the current device is authorized to access books using the given auth provider.
     * @param authProvider the auth provider to check for.
     * @return true if there is an activation record for a user of this auth provider.
     */
    public boolean isAuthorized(String authProvider) {
        updateActivationRecords();
        if (activationsWithCredentials != null) {
            // Look through the list of activations, testing to see if any of them match the given
            // auth provider.
            Iterator<RMActivationRecord> i = activationsWithCredentials.iterator();
            while (i.hasNext()) {
                // A record without credentials never counts, even if its provider matches.
                if (i.next().getAuthProvider().equals(authProvider)) { return true; }
            }
        }
        return false;
    }

    /**
     * Gets the username of an authorized user for an auth provider. Returns null if there is no
     * activation record matching the given auth provider.
     * @param authProvider The auth provider of the activation record.
     * @return the username if exists, null otherwise.
     */
    public String getAuthorizedUsername(String authProvider) {
        updateActivationRecords();
        if (activationsWithCredentials != null) {
            Iterator<RMActivationRecord> i = activationsWithCredentials.iterator();
            while (i.hasNext()) {
                RMActivationRecord r = i.next();
                // The first matching record in native order wins.
                if (r.getAuthProvider().equals(authProvider)) { return r.getUsername(); }
            }
        }
        return null;
    }

    /**
     * Deactivates the device. If the account info provided does not match an account that is
     * activated, the call to deactivate fails.
     * @param activation The RMActivationRecord to deactivate.
     * @param password The password of the activation.
     * @return True if an account was deactivated.
     *         False if the device is not activated.
     */
    public boolean deactivateDevice(RMActivationRecord activation, String password) {
        // A null record returns false without refreshing the records.
        return (activation != null) ?
                deactivateDevice(
                        activation.getUsername(),
                        activation.getAuthProvider(),
                        password):
                false;
    }

    public void updateActivationRecords() {
        RMActivationRecord[] activationArray = client.getListOfActivations();
        // No records means both lists become null, not empty, so callers of the getters must check
        // for null.
        if (activationArray == null || activationArray.length == 0) {
            activations = null;
            activationsWithCredentials = null;
            return;
        }
        // The array is sized for the worst case and trimmed afterwards. For example, 3 records
        // with 2 credentialed give activations of size 3 and activationsWithCredentials of size 2.
        RMActivationRecord[] withCredentialsArray = new RMActivationRecord[activationArray.length];
        int activationsWithCredentialsLen = 0;
        // Copy non-null account details for activations with credentials
        for(int i=0; i<activationArray.length; i++) {
            // Assumes the native array holds no null entries.
            if(activationArray[i].getHasCredentials()) {
                withCredentialsArray[activationsWithCredentialsLen] = activationArray[i];
                activationsWithCredentialsLen += 1;
            }
        }
        // We've gotten all the data, update Lists
        activations = Arrays.asList(activationArray);
        if(activationsWithCredentialsLen == 0) {
            activationsWithCredentials = null;
        }
        else {
            activationsWithCredentials = Arrays.asList(
                    Arrays.copyOf(withCredentialsArray, activationsWithCredentialsLen));
        }
    }

    /**
     * Gets the List of RMActivationRecords from the device
     * @return List of the RMActivationRecord objects which exist on the device
     */
    public List<RMActivationRecord> getActivations() {
        return activations;
    }

    /**
     * Gets the List of RMActivationRecords that have credentials associated with them
     * @return List of the RMActivationRecord objects which have credentials, or null if none
     * exists
     */
    public List<RMActivationRecord> getActivationsWithCredentials() {
        return activationsWithCredentials;
    }

    /**
     * Determines whether the device has been activated.
     * @return True if activation records exist, false otherwise
     */
    public boolean isDeviceActivated() {
        // Records without credentials do not make the device count as activated.
        return activationsWithCredentials != null;
    }

    public void fulfillItem(Uri itemId, String filepath) {
       fulfillItem(itemId, filepath, null);
    }

    /**
     * Fulfills items using a Uri generated from an ItemId and the path to the file.
     * @param itemId: Uri of the item to be updated.
     * @param filepath: Filepath of the ACSM file
     * @param user: The user passed along to the fulfillment
     */
    public void fulfillItem(Uri itemId, String filepath, String user) {
        // Set local data lest a non-error event requires it
        setFulfillmentItemId(itemId);
        // The flag is set before the file check. If the file is missing, no fulfillment starts,
        // and the flag stays true until setFulfilling(false) is called.
        setFulfilling(true);
        
        File fulfillmentFile = new File(filepath);
        if (fulfillmentFile.exists()) {
            client.fulfillBook("file://" + filepath, client, user);
        }
    }

    /**
     * The Uri corresponding to the item being fulfilled.
     * @return Uri of the item being fulfilled
     */
    public Uri getFulfillmentId() {
        return fulfillmentItemId;
    }

    /**
     * Sets the Uri corresponding to the item being fulfilled.
     * @param id: Uri of the item being fulfilled
     */
    private void setFulfillmentItemId(Uri id) {
        fulfillmentItemId = id;
    }

    /**
     * Specifies that we are currently in the process of fulfilling an item at this time.
     * When an item has been fulfilled, this value should be set as false.
     * @param status whether or not there is currently fullfillment in progress.
     */
    public void setFulfilling(boolean status) {
        fulfilling = status;
    }

    /**
     * Indicates whether or not a fulfillment is currently in progress.
     * @return true if an item is being fulfilled.
     */
    public boolean isFulfilling() {
        return fulfilling;
    }

    /**
     * Indicates whether or not we should be reporting fulfillment related errors to the user
     * through the GUI.
     * @return true if an error should be reported to the user.
     */
    public boolean shouldDisplayError() {
        return displayError;
    }

    /**
     * Sets whether or not we should be reporting fulfillment related errors to the user
     * through the GUI.
     * @param b Display error message from GUI or not.
     */
    public void setDisplayError(boolean b) {
        displayError = b;
    }

    /* LISTENER METHODS */

    /**
     * Notifies the DRMProcessorClient that an activation has been completed.
     * @param errors The set of error messages, if any.
     */
    public void finishActivation(Set<String> errors) {
        // The records are refreshed before notifying, so listeners that query them see the result
        // of the operation.
        updateActivationRecords();

        // Listeners never receive a null set; null becomes an empty set.
        if (errors == null) {
            errors = new HashSet<String>();
        }

        if(!listeners.isEmpty()) {
            // Iterating over a copy lets a listener register or unregister from inside its
            // callback without a ConcurrentModificationException.
            Set<DRMProcessorClientListener> iter = new HashSet<DRMProcessorClientListener>(listeners);
            for(Iterator<DRMProcessorClientListener> i = iter.iterator(); i.hasNext();) {
                i.next().onActivationFinished(errors);
            }
        }
    }

    /**
     * Notifies listeners that removing the device activations has completed. The records are
     * refreshed first.
     */
    public void finishActivationDestruction(Set<String> errors) {
        updateActivationRecords();

        if (errors == null) {
            errors = new HashSet<String>();
        }

        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> iter = new HashSet<DRMProcessorClientListener>(listeners);
            for(Iterator<DRMProcessorClientListener> i = iter.iterator(); i.hasNext();) {
                i.next().onActivationDestructionFinished(errors);
            }
        }
    }

    /**
     * Notifies the DRMProcessorClient that an deactivation has been completed.
     * @param errors The set of error messages, if any.
     */
    public void finishDeactivation(Set<String> errors) {
        updateActivationRecords();

        if (errors == null) {
            errors = new HashSet<String>();
        }

        if(!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> iter = new HashSet<DRMProcessorClientListener>(listeners);
            for(Iterator<DRMProcessorClientListener> i = iter.iterator(); i.hasNext();) {
                i.next().onDeactivationFinished(errors);
            }
        }
    }

    /**
     * Notifies the DRMProcessorClient that a fulfillment has been completed.
     * @param errors The set of error messages, if any.
     * @param id The Uri passed on to the listeners.
     */
    public void finishFulfillment(Set<String> errors, Uri id) {
        // Unlike activation, this does not refresh the records. It also leaves the fulfilling flag
        // to be cleared by the caller.
        if (errors == null) {
            errors = new HashSet<String>();
        }

        if(!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> iter = new HashSet<DRMProcessorClientListener>(listeners);
            for(Iterator<DRMProcessorClientListener> i = iter.iterator(); i.hasNext();) {
                i.next().onFulfillmentFinished(errors, id);
            }
        }
    }

    /**
     * Notifies the DRMProcessorClient that joining accounts has been completed.
     * @param errors The set of error messages, if any.
     * @param id The follow-up Uri passed on to the listeners.
     */
    public void finishJoinAccounts(Set<String> errors, Uri id) {
        if (errors == null) {
            errors = new HashSet<String>();
        }

        if(!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> iter = new HashSet<DRMProcessorClientListener>(listeners);
            for(Iterator<DRMProcessorClientListener> i = iter.iterator(); i.hasNext();) {
                i.next().onJoinAccountsFinished(errors, id);
            }
        }
    }

    /**
     * Signs a challenge for the given user.
     * @return The signed challenge as a byte[]
     */
    public byte[] signChallenge(String userId, String challenge)
    {
        return client.signChallenge(userId, challenge);
    }

    /**
     * Gets the DRM device fingerprint.
     * @return The fingerprint as a byte[]
     */
    public byte[] getDeviceFingerprint()
    {
        return client.getDeviceFingerprint();
    }
}
