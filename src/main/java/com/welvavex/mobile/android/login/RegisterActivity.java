/*
 * Reads a username, e-mail and password typed twice from four fields. The register button stays
 * enabled only while checkLoginInput passes. A click re-reads the fields, runs the checks in order
 * and hands a result listener to the subclass's startRegistration. Both callbacks post their work
 * to the UI thread. Success stores the returned user id, a username (the e-mail when none was
 * typed) and the e-mail, then finishes with RESULT_OK. Failure dismisses the progress dialog and
 * toasts the error message.
 */
package com.welvavex.mobile.android.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;

/**
 * Registers a new user on the server; on success the user is logged in (userId, username and
 * userEmail stored). Subclasses give the layout, call setupViews() after onCreate and start the
 * server call in startRegistration.
 */
public abstract class RegisterActivity extends WelvavexBaseActivity {
	/**
	 * Filled by updateValues so that startRegistration can read them. Starting as empty strings
	 * keeps them non-null before the first click.
	 */
	protected String username = "";
	protected String password = "";
	protected String emailAddress = "";
	protected boolean hasUsername;

	/**
	 * These stay null until setupViews runs; checkLoginInput and setupTextWatcher use them, so
	 * calling either earlier throws a NullPointerException.
	 */
	private EditText usernameEdit, emailEdit, passwordEdit, passwordConfirmEdit;
	private Button registerButton;

	protected abstract int layoutRes();

	protected abstract void startRegistration(RestAPISuccessFailureListener apiListener);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes());
	}

	protected void setupViews() {
		usernameEdit = (EditText)findViewById(R.id.edit_username);
		emailEdit = (EditText)findViewById(R.id.edit_email);
		passwordEdit = (EditText)findViewById(R.id.edit_password);
		passwordConfirmEdit = (EditText)findViewById(R.id.edit_password_confirm);
		registerButton = (Button)findViewById(R.id.register_button);

		// One watcher is shared by all four fields, so any edit re-evaluates the whole form.
		setupTextWatcher(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				registerButton.setEnabled(checkLoginInput());
			}
		});
		// The watcher only fires on changes, so the button's starting state is set here.
		registerButton.setEnabled(checkLoginInput());
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
	}

	protected void setupTextWatcher(TextWatcher textWatcher) {
		usernameEdit.addTextChangedListener(textWatcher);
		emailEdit.addTextChangedListener(textWatcher);
		passwordEdit.addTextChangedListener(textWatcher);
		passwordConfirmEdit.addTextChangedListener(textWatcher);
	}

	/** True when an e-mail address and a password, typed twice alike, are entered. */
	protected boolean checkLoginInput() {
		String pass = passwordEdit.getText().toString();
		// The e-mail is trimmed but the password is not: an e-mail of "  " fails, while a password
		// of " " typed twice passes. No username is needed to enable the button.
		return emailEdit.getText().toString().trim().length() > 0 && pass.length() > 0
				&& pass.equals(passwordConfirmEdit.getText().toString());
	}

	/** Reads the entered values. */
	protected void updateValues() {
		// Trimming matches checkLoginInput, and the password is kept raw for the same reason.
		username = usernameEdit.getText().toString().trim();
		hasUsername = username.length() > 0;
		emailAddress = emailEdit.getText().toString().trim();
		password = passwordEdit.getText().toString();
	}

	protected boolean checkDisplayName() {
		return true;
	}

	/** A username is required here; subclasses may drop the rule. */
	protected boolean checkUsername() {
		if (!hasUsername) {
			showToast(R.string.error_username_required);
		}
		return hasUsername;
	}

	private void register() {
		updateValues();
		// The checks short-circuit, so checkUsername's toast appears only after the input and
		// display-name checks have passed.
		if (!checkLoginInput() || !checkDisplayName() || !checkUsername()) {
			return;
		}

		// Both callbacks dismiss this dialog, so every path that returns from the server call
		// clears it.
		showProgressDialog(R.string.loading);
		startRegistration(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
				// The work is posted to the UI thread because it changes the dialog and finishes
				// the activity.
				runOnUiThread(new Runnable() {
					public void run() {
						// A positive user id stored here is what LoginManager reads as logged in.
						ConfigurationManager.userId.set(((RegisterUserBP)successfulMethod).getUserId());
						ConfigurationManager.username.set(hasUsername ? username : emailAddress);
						ConfigurationManager.userEmail.set(emailAddress);
						dismissProgressDialog();
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						// The toast shows the exception's message, which can be null.
						showToast(e.getMessage());
					}
				});
			}
		});
	}
}
