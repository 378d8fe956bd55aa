/*
 * Loads the preference screen from XML and makes its Adobe ID entry open AdobeIDDialogActivity.
 * The entry's title and summary are refreshed in onResume from AuthorizationHandler, so returning
 * from that activity shows the current authorization state.
 */
package com.soldelia.ebokus.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AdobeIDDialogActivity;
import com.soldelia.ebokus.drm.AuthorizationHandler;
import com.soldelia.ebokus.persistence.AdobeDRMFileHandler;

public class PreferencesFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    private static final String KEY_ADOBE_ID = "pref_key_adobe_id";

    private static final int REQUEST_CODE_AUTHORIZE_ADOBE_ID = 1;

    private Preference mAdobeIdPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        mAdobeIdPreference = findPreference(KEY_ADOBE_ID);
        mAdobeIdPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;
        // Only the Adobe ID key is handled; clicks on other preferences return false, so default
        // handling applies.
        switch (preference.getKey()) {
            case KEY_ADOBE_ID:
                onAdobeClick();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update status of adobe id
        if (isAdobeIdAuthorized()) {
            mAdobeIdPreference.setTitle(R.string.pref_title_adobe_id_authorized);
            mAdobeIdPreference.setSummary(getString(R.string.pref_summary_adobe_id_authorized_format,
                                          AuthorizationHandler.getAuthorizedUsername(getActivity())));
        }
        else {
            mAdobeIdPreference.setTitle(R.string.pref_title_adobe_id_not_authorized);
            // Clearing the summary removes a username left over from an earlier authorized state.
            mAdobeIdPreference.setSummary(null);
        }
    }

    // Authorized only while the Adobe Digital Editions files are still available
    private boolean isAdobeIdAuthorized() {
        return AdobeDRMFileHandler.adobeDigitalsEditionsFilesAvailable()
               && AuthorizationHandler.isAuthorized(getActivity());
    }

    private void onAdobeClick() {
        if (isAdobeIdAuthorized()) {
            Intent intent = new Intent(getActivity(), AdobeIDDialogActivity.class);
            // When authorized, the activity is started with type 2 and the current username;
            // otherwise it is started with type 1 and no username.
            intent.putExtra("type", 2);
            intent.putExtra("username",
                    AuthorizationHandler.getAuthorizedUsername(getActivity()));
            // Started from the activity rather than the fragment, so the result for
            // REQUEST_CODE_AUTHORIZE_ADOBE_ID goes to the hosting activity's onActivityResult.
            getActivity().startActivityForResult(intent, REQUEST_CODE_AUTHORIZE_ADOBE_ID);
        }
        else {
            Intent intent = new Intent(getActivity(), AdobeIDDialogActivity.class);
            intent.putExtra("type", 1);
            getActivity().startActivityForResult(intent, REQUEST_CODE_AUTHORIZE_ADOBE_ID);
        }
    }
}
