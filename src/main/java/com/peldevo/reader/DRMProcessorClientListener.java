package com.peldevo.reader;

import android.net.Uri;

import java.util.Set;

/**
 * Receives the results of the DRM processor's operations. Each call carries the errors of the
 * operation; an empty or null set means it succeeded.
 */
public interface DRMProcessorClientListener {

    void onActivationFinished(Set<String> errors);

    void onActivationDestructionFinished(Set<String> errors);

    void onDeactivationFinished(Set<String> errors);

    void onFulfillmentFinished(Set<String> errors, Uri templateUri);

    void onJoinAccountsFinished(Set<String> errors, Uri uri);
}
