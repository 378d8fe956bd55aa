/*
 * Tests the Adobe ID screens and the path to them from a DRM token on the shelf.
 * AdobeIDDialogActivity is started with an int extra "type" and, in one case, a "username". The
 * test fills the ID and password fields and presses the register button, then reads the answer
 * from child 1 of the result switcher. Other tests follow the create button, the preferences entry
 * and a second tap on a downloaded token. External storage is mounted before each test.
 */
package com.soldelia.ebokus.drm;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.app.AdobeIDDialogActivity;
import com.soldelia.ebokus.app.CreateAdobeIDActivity;
import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.app.MainActivity;
import com.soldelia.ebokus.app.PreferencesActivity;
import com.soldelia.ebokus.app.ShelfTestAccess;
import com.soldelia.ebokus.model.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class AdobeDrmTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void authorizingIsRefusedAndTheMessageShows() throws Exception {
        // Type 1 here, the same value the create-button test uses.
        final AdobeIDDialogActivity dialog = Robolectric.buildActivity(AdobeIDDialogActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        final EditText password = dialog.findViewById(R.id.adobeIdPassword);
        ((EditText) dialog.findViewById(R.id.adobeIdText)).setText("anna@example.com");
        password.setText("hemligt");
        dialog.findViewById(R.id.register_account_button).performClick();
        final ViewSwitcher result = dialog.findViewById(R.id.ativation_result_view_switch);
        // Child 1 is the result message; the switch happens asynchronously, hence the wait.
        Waits.until(() -> result.getDisplayedChild() == 1);
        assertEquals(dialog.getString(R.string.error_authorize), ((TextView) result.getChildAt(1)).getText().toString());
        // After a refusal, the password field is emptied while the ID stays.
        assertEquals("", password.getText().toString());
    }

    @Test
    public void deauthorizingWithoutAnActivationAnswersWithAMessage() throws Exception {
        // Type 2 with the user name passed as an extra, on a device that has no activation.
        final AdobeIDDialogActivity dialog = Robolectric.buildActivity(AdobeIDDialogActivity.class,
                new Intent().putExtra("type", 2).putExtra("username", "anna@example.com")).setup().get();
        ((EditText) dialog.findViewById(R.id.adobeIdText)).setText("anna@example.com");
        ((EditText) dialog.findViewById(R.id.adobeIdPassword)).setText("hemligt");
        dialog.findViewById(R.id.register_account_button).performClick();
        final ViewSwitcher result = dialog.findViewById(R.id.ativation_result_view_switch);
        Waits.until(() -> result.getDisplayedChild() == 1);
        // Without an activation, the answer is the generic unknown error.
        assertEquals(dialog.getString(R.string.error_unknown), ((TextView) result.getChildAt(1)).getText().toString());
    }

    @Test
    public void theCreateButtonOpensTheAdobeIdPage() throws Exception {
        AdobeIDDialogActivity dialog = Robolectric.buildActivity(AdobeIDDialogActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        dialog.findViewById(R.id.create_account_button).performClick();
        assertEquals(CreateAdobeIDActivity.class.getName(),
                Shadows.shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePreferencesOpenTheAdobeIdDialog() throws Exception {
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The preferences fragment fills the activity's content view, and the Adobe entry is found
        // by its key.
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.Preference adobe = fragment.findPreference("pref_key_adobe_id");
        // The title shows the unauthorized state before anything is clicked.
        assertEquals(preferences.getString(R.string.pref_title_adobe_id_not_authorized), adobe.getTitle().toString());
        // The click listener is called directly instead of through a view click.
        adobe.getOnPreferenceClickListener().onPreferenceClick(adobe);
        assertEquals(AdobeIDDialogActivity.class.getName(),
                Shadows.shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadedTokenAsksForAnAdobeIdOnThisUnauthorizedDevice() throws Exception {
        final MainActivity main = ShelfTestAccess.annasShelf();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        final String id = ShelfTestAccess.shown(main, "Det låsta rummet").getBookId();
        // The second tap on the token starts the Adobe ID dialog instead of a reader.
        Intent asked = ShelfTestAccess.downloadAndTap(main, "Det låsta rummet", Book.State.UN_FULFILLED);
        assertEquals(AdobeIDDialogActivity.class.getName(), asked.getComponent().getClassName());
        // Asking for an ID leaves the book at UN_FULFILLED.
        assertEquals(Book.State.UN_FULFILLED, app.getDatabaseManager().get(id).getState());
    }
}
