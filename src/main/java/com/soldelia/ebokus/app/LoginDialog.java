/*
 * An activity that takes a user name and password and signs in through DitoApplication.login,
 * returning LOGIN_SUCCESS to the caller when the login emits true. onCreate warns when there is no
 * network, inflates the layout and calls setupViews. If the session handler reports a logged-in
 * user, setupViews switches to a password-only confirm form and sets mLoginIsReLogin, which
 * onLogin passes into login. onLogin disables the buttons and shows a progress dialog, and the
 * observer callbacks re-enable the buttons and hide the dialog.
 */
package com.soldelia.ebokus.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.persistence.AuthenticationSettings;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.view.ErrorDialog;

import rx.Observer;

public class LoginDialog extends Activity implements View.OnClickListener, View.OnKeyListener {
	private static final String LOG_TAG = "LoginDialog.";

	public static final String AUTHENTICATION_CHANGED_ACTION = "ebokus_authentication_changed_action";
	public static final int LOGIN_REQUEST = 33;
	/**
	 * Result code passed to setResult after a successful login; its value 1 differs from both
	 * RESULT_CANCELED (0), used by the cancel button, and RESULT_OK (-1).
	 */
	public static final int LOGIN_SUCCESS = 1;
	private Button cancel, ok;
	private TextView message;
	private TextView newAccountTextView;
	private TextView accountLinkTextView;
	private TextView title;
	private RelativeLayout loginLayout;
	private EditText userNameEdit, passwordEdit;
	private SoldeliaApplication app;
	private String userName, password;
	/**
	 * True only when setupViews found an existing session, meaning the user confirms their
	 * password instead of entering a new account.
	 */
	private boolean mLoginIsReLogin;

	/**
	 * Id handed to showDialog and dismissDialog; onCreateDialog ignores the id and always builds
	 * the same progress dialog.
	 */
	private static final int PROGRESS_DIALOG = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SoldeliaApplication) getApplication();

		// Must run before setContentView below, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only warns; setup still continues, so the form is built even while offline.
		if (!app.getPhoneInfo().isConnected() || app.getPhoneInfo().isInFlightMode()) {
			String message = getString(R.string.error_network_problem);
			ErrorDialog.showErrorDialog(this, false, message, true);
		}

		setContentView(R.layout.login);
		setTitle("");
		// A failure while wiring the views is logged and shown to the user rather than crashing
		// the activity.
		try {
			setupViews();
		} catch (Throwable t) {
			Logg.e(LOG_TAG + "onCreate: ", t);
			String message = getString(R.string.error_unknown) + "\n" + getString(R.string.sorry_text);
			ErrorDialog.showErrorDialog(this, false, message, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The user name field is hidden only in re-login mode, so only then does the password
		// field get focus and force the soft keyboard up.
		if (userNameEdit.getVisibility() != View.VISIBLE) {
			passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			passwordEdit.requestFocus();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialog: the framework calls this on the first showDialog and reuses the result.
		// Not cancelable, so back cannot dismiss it while a login is running; only hideProgress
		// removes it.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.text_authenticating));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	private void setupViews() {
		loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		cancel = (Button) findViewById(R.id.cancel_button);
		ok = (Button) findViewById(R.id.login_button);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);

		message = (TextView) findViewById(R.id.text_message);
		title = (TextView) findViewById(R.id.text_title);
		userNameEdit = (EditText) findViewById(R.id.username_edittext);
		passwordEdit = (EditText) findViewById(R.id.password_edittext);
		newAccountTextView = (TextView) findViewById(R.id.text_new_account);
		accountLinkTextView = (TextView) findViewById(R.id.text_new_account_link);

		userNameEdit.setFocusable(true);
		userNameEdit.requestFocus();

		userNameEdit.setOnKeyListener(this);
		passwordEdit.setOnKeyListener(this);

		setupAccountLink();

		title.setText(R.string.text_login);

		// Check if there's specific user that needs to confirm or should we display regular
		// login screen.
		AuthenticationSettings authenticationPrefs = app.getSessionHandler().getAuthenticationPrefs();

		// If user is logged in. Display only password field and information that needs to enter password to confirm login.
		if (app.getSessionHandler().isLoggedIn()) {
			mLoginIsReLogin = true;
			title.setText(R.string.text_confirm_login_for_user_title);
			message.setText(getString(R.string.info_confirm_login_for_user) + " " + authenticationPrefs.getUserName());
			userNameEdit.setVisibility(View.GONE);
			newAccountTextView.setVisibility(View.GONE);
			accountLinkTextView.setText("");
		} else {
			String userName = app.getSessionHandler().getLastLoggedInUsername();
			if (!TextUtils.isEmpty(userName)) {
				userNameEdit.setText(userName);
				passwordEdit.requestFocus();
			}
		}
		// Re-lays out the form after fields were hidden or text changed.
		loginLayout.requestLayout();
	}

	// Make an html-link for create new account dialog. Android dos not treat this
	// as standard html. We need to do it manualy
	private void setupAccountLink() {
		Resources res = getResources();
		TextView accountLink = (TextView) findViewById(R.id.text_new_account_link);
		// The link target comes from a string resource resolved through DitoApi.onServer, while
		// the label is whatever text the layout already holds.
		String realUri = DitoApi.onServer(res.getString(R.string.soldelia_web_login_url));
		String visibleUri = (String) accountLink.getText();
		accountLink.setText(Html.fromHtml("<a href=\"" + realUri + "\">" + visibleUri + "</a>"));
		accountLink.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Starts the activity without asking for a result, so a caller using this does not receive
	 * LOGIN_SUCCESS.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, LoginDialog.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			onLogin();
			break;
		case R.id.cancel_button:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void onLogin() {
		// If we only get a username to confirm. Get the old username and use. The last logged-in
		// user is kept when a 401 deletes the stored credentials.
		if (userNameEdit.getVisibility() == View.GONE) {
			userName = app.getSessionHandler().getLastLoggedInUsername();
		} else {
			userName = userNameEdit.getText().toString().trim();
		}

		password = passwordEdit.getText().toString().trim();

		// A value made only of spaces trims to empty, so it is rejected here and no request is
		// sent.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			setText(R.string.info_username_password_empty);
			return;
		}

		// Buttons are disabled before the request so a second tap cannot start a parallel login;
		// every callback below except onCompleted turns them back on.
		setEnabled(false);
		showProgress();

		DitoApplication ditoApplication = (DitoApplication) DitoApplication.getInstance();

		// true finishes with LOGIN_SUCCESS; false or an error leaves the dialog open with a toast
		// so the user can retry.
		ditoApplication.login(userName, password, mLoginIsReLogin).subscribe(new Observer<Boolean>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable throwable) {
				setEnabled(true);
				hideProgress();
				Logg.e("Unable to login", throwable);
				Toast.makeText(LoginDialog.this, R.string.error_authorize, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNext(Boolean success) {
				setEnabled(true);
				hideProgress();
				if (success) {
					setResult(LOGIN_SUCCESS);
					finish();
				} else {
					Toast.makeText(LoginDialog.this, R.string.error_authorize, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Posts the update to the UI thread, or runs it at once if already there, so it can be called
	 * from any thread.
	 */
	private void setText(final int text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				message.setText(text);
			}
		});
	}

	private void setEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancel.setEnabled(enabled);
				ok.setEnabled(enabled);
			}
		});
	}

	protected void showProgress() {
		showDialog(PROGRESS_DIALOG);
	}

	/**
	 * The managed-dialog API throws if the dialog was never shown, so call this only after
	 * showProgress.
	 */
	protected void hideProgress() {
		dismissDialog(PROGRESS_DIALOG);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Consumes only the Enter key-down, so Enter in either field does nothing; every other key
		// returns false and reaches the EditText.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Done is handled, so we don't pass it on
				return true;
			}
		}
		return false;
	}

}
