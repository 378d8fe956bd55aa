/*
 * Modal dialog that authorizes or deauthorizes the device against an Adobe ID, with the mode taken
 * from the type passed in the launching intent. onCreate builds the layout through initialize, and
 * the register button hands the entered credentials to one of two background tasks, disabling the
 * form while they run. Each task reports back on the UI thread: success sets RESULT_OK and closes
 * the dialog, and failure shows a mapped error text in the second child of the result switcher and
 * re-enables the form. After a successful deauthorization, finished DRM books of the current or
 * previous user are reset so they must be fulfilled again.
 */
package com.soldelia.ebokus.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.drm.AuthorizationHandler;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.drm.ErrorHandler;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.UserCredentials;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.Logg;

import java.io.File;
import java.util.List;

public class AdobeIDDialogActivity extends AbstractModalSplitDialogActivity {

	/**
	 * Intent extra keys read in initialize; the username is only used to pre-fill the field in the
	 * unregister mode.
	 */
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_TYPE = "type";

	/** Register when buying a new book */
	public static final int TYPE_AUTH_FOR_BOOK = 0;
	/** Register when wanting to read a book not registered to current account. */
	public static final int TYPE_AUTH_FROM_PREF = 1;
	/** Unregister from Adobe ID */
	public static final int TYPE_DEAUTH = 2;

	protected ViewSwitcher resultSwitch;
	private EditText mEdtAdobeId;
	private EditText mEdtPassword;
	private Button mBtnRegister;
	private Button mBtnCreateAccount;
	private Context context;
	private SoldeliaApplication app;
	private int mType;
	private boolean mHasPreFilledUsername;
	private View topView;
	private View bottomView;

	/**
	 * Builds the dialog from the intent extras. A bundle without EXTRA_TYPE also reads as 0, the
	 * purchase flow, because getInt defaults to 0. Types 0 and 1 get the register texts and a
	 * bottom create-account area; every other value gets the unregister texts and no
	 * create-account button.
	 */
	private void initialize() {

		// Initialize the view
		super.setupViews();
		String username = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mType = extras.getInt(EXTRA_TYPE);
			username = extras.getString(EXTRA_USERNAME);
		} else {
			// Without extras, fall back to the purchase-book flow
			mType = TYPE_AUTH_FOR_BOOK;
		}
		boolean auth = mType == TYPE_AUTH_FOR_BOOK || mType == TYPE_AUTH_FROM_PREF;
		app = (SoldeliaApplication) getApplication();
		this.context = getApplicationContext();
		// Setup the layout
		top_stub.setLayoutResource(R.layout.adobe_id_dialog_textfields);
		topView = top_stub.inflate();

		mEdtAdobeId = (EditText) topView.findViewById(R.id.adobeIdText);
		mEdtAdobeId.setLongClickable(false);
		mBtnRegister = (Button) topView.findViewById(R.id.register_account_button);
		TextView txtTitle = (TextView) topView.findViewById(R.id.txt_title);
		TextView txtInfo = (TextView) topView.findViewById(R.id.txt_info);
		if (auth) {
			bottom_stub.setLayoutResource(R.layout.adobe_id_create);
			bottomView = bottom_stub.inflate();
			mBtnCreateAccount = (Button) bottomView.findViewById(R.id.create_account_button);
			mBtnCreateAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CreateAdobeIDActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			txtTitle.setText(R.string.dialog_adobe_id_title_register);
			txtInfo.setText(mType == TYPE_AUTH_FOR_BOOK ? R.string.dialog_adobe_id_message_register_book
					: R.string.dialog_adobe_id_message_register);
			mBtnRegister.setText(R.string.register_adobe_id);
		} else {
			// A pre-filled username is locked, so only the password can be typed;
			// mHasPreFilledUsername keeps it locked when setUserInteractionEnabled turns the form
			// back on.
			if (!TextUtils.isEmpty(username)) {
				mEdtAdobeId.setText(username);
				// Disable adobe id
				mEdtAdobeId.setEnabled(false);
				mHasPreFilledUsername = true;
			}
			txtTitle.setText(R.string.dialog_adobe_id_title_unregister);
			txtInfo.setText(R.string.dialog_adobe_id_message_unregister);
			mBtnRegister.setText(R.string.unregister_adobe_id);
		}
		resultSwitch = (ViewSwitcher) findViewById(R.id.ativation_result_view_switch);
		mEdtPassword = (EditText) topView.findViewById(R.id.adobeIdPassword);
		mEdtPassword.setLongClickable(false);

		mBtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens unless both fields hold text. The switcher's first child is
				// shown while a task runs; on failure the tasks switch to the second child, which
				// holds the error TextView.
				if (mEdtAdobeId.getText().length() > 0 && mEdtPassword.getText().length() > 0) {
					resultSwitch.setVisibility(View.VISIBLE);
					resultSwitch.setDisplayedChild(0);

					UserCredentials user = new UserCredentials(mEdtAdobeId.getText().toString(), mEdtPassword.getText()
							.toString());
					// A type outside the three constants matches no case, so no task starts.
					switch (mType) {
					case TYPE_DEAUTH:
						deAuthorize(user);
						break;
					case TYPE_AUTH_FOR_BOOK:
					case TYPE_AUTH_FROM_PREF:
						register(user);
						break;
					}
				}
			}
		});
	}

	/**
	 * Turns the whole form on or off around a task; mBtnCreateAccount is null in unregister mode,
	 * hence the null check.
	 */
	private void setUserInteractionEnabled(boolean enabled) {
		mBtnRegister.setEnabled(enabled);
		mEdtAdobeId.setEnabled(enabled && !mHasPreFilledUsername);
		mEdtPassword.setEnabled(enabled);
		if (mBtnCreateAccount != null)
			mBtnCreateAccount.setEnabled(enabled);
	}

	/**
	 * Back cancels the dialog with RESULT_CANCELED; every key, back included, returns false, so
	 * the event is not reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Authorizes the device with the given Adobe ID in the background.
	 * 
	 * @param user
	 */
	public void register(UserCredentials user) {
		// The form is locked and the keyboard hidden before the task starts, so the credentials
		// cannot be edited while the request runs.
		setUserInteractionEnabled(false);
		hideKeyboard(mEdtPassword);
		AsyncAuthenticationClass loginTask = new AsyncAuthenticationClass();
		loginTask.execute(user);
	}

	/** DeAuthorize */
	public void deAuthorize(UserCredentials user) {
		setUserInteractionEnabled(false);
		hideKeyboard(mEdtPassword);
		AsyncDeauthenticationClass dTask = new AsyncDeauthenticationClass();
		dTask.execute(user);
	}

	/**
	 * Hides the soft keyboard shown for the given view.
	 * @param view
	 */
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private class AsyncAuthenticationClass extends AsyncTask<UserCredentials, Void, Boolean> {
		@Override
		protected Boolean doInBackground(UserCredentials... params) {
			// Authorizes each credential in turn, passing the user name stored in the session's
			// authentication prefs, and stops at the first non-null error string; with no
			// credentials it returns true.
			Boolean authRes = true;
			for (UserCredentials user : params) {
				// Authorize with the user..
				String errorStr = AuthorizationHandler.authorize(user, context, app.getSessionHandler()
						.getAuthenticationPrefs().getUserName());
				if (errorStr != null) {
					Logg.e("error when authorizing with AdobeID, errorMsg: " + errorStr);
					authRes = false;
					break;
				}
			}
			return authRes;
		}

		protected void onPostExecute(final Boolean res) {
			AdobeIDDialogActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (res) {
						setResult(RESULT_OK);
						finish();
					} else {
						// The shown text comes from the DRM handler's last error, mapped to a
						// string resource, not from the error string logged in the background.
						DRMHandler adobehandler = DRMHandler.getInstance();
						int errorResID = ErrorHandler.getResIDFromErrorMsg(adobehandler.getLastErrorL());
						String errorMsg = getString(errorResID);
						// Put the message on the TextView
						TextView errorMsgView = (TextView) resultSwitch.getChildAt(1);
						errorMsgView.setText(errorMsg);
						resultSwitch.setDisplayedChild(1);
						// Clear password field
						mEdtPassword.setText("");
						setUserInteractionEnabled(true);
					}
				}
			});
		};

	}

	private class AsyncDeauthenticationClass extends AsyncTask<UserCredentials, Void, Boolean> {
		@Override
		protected Boolean doInBackground(UserCredentials... params) {
			// Only the first credential is used.
			UserCredentials user = params[0];
			// Deauthorize with the user..
			String errorStr = AuthorizationHandler.deauthorize(user, context, app.getSessionHandler()
					.getAuthenticationPrefs().getUserName());
			if (errorStr != null) {
				Logg.e("error when deauthorizing with AdobeID, errorMsg: " + errorStr);
				return false;
			}
			return true;
		}

		protected void onPostExecute(final Boolean res) {

			AdobeIDDialogActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (res) {
						try {
							SoldeliaApplication app = (SoldeliaApplication) getApplication();
							// Reset fulfilled DRM books so they must be fulfilled again
							DatabaseManager dbMgr = app.getDatabaseManager();
							List<Book> books = dbMgr.getBooks(true, true, app.getCurrentOrPreviousUserName());

							// Each DRM book in state FINISH is pointed back at an .acsm file from
							// the folder of its download and marked UN_FULFILLED; with no such
							// file, or no download on disk, it falls back to INIT. For example,
							// /books/a/book.epub lying beside /books/a/order.acsm gets order.acsm
							// as its download file.
							for (Book book : books) {
								if (book.getContentType() == Book.ContentType.EBOOK_DRM
										&& book.getState() == Book.State.FINISH) {
									String acsmFilename = null;
									File downloadFile = new File(book.getDownloadFile());
									if (downloadFile.exists()) {
										File downloadFolder = downloadFile.getParentFile();
										File[] files = downloadFolder.listFiles();
										// The first entry in listing order that ends in .acsm is
										// taken.
										for (File f : files) {
											if (f.getAbsolutePath().endsWith(".acsm")) {
												acsmFilename = f.getAbsolutePath();
												break;
											}
										}
									}
									if (acsmFilename != null) {
										book.setDownloadFile(acsmFilename);
										book.setState(Book.State.UN_FULFILLED);
									} else {
										book.setState(Book.State.INIT);
									}
									dbMgr.persist(book);
								}
							}
						} catch (Exception e) {
							// A failure here is only logged: the deauthorization already
							// succeeded, so the dialog still returns RESULT_OK.
							Logg.e("Failed to update books after deauth", e);
						}
						setResult(RESULT_OK);
						finish();
					} else {
						DRMHandler adobehandler = DRMHandler.getInstance();
						int errorResID = ErrorHandler.getResIDFromErrorMsg(adobehandler.getLastErrorL());
						String errorMsg = getString(errorResID);
						// Put the message on the TextView
						TextView errorMsgView = (TextView) resultSwitch.getChildAt(1);
						errorMsgView.setText(errorMsg);
						resultSwitch.setDisplayedChild(1);
						// Clear password field
						mEdtPassword.setText("");
						setUserInteractionEnabled(true);
					}
				}
			});

		};

	}
}
