/*
 * Adds a state or region spinner and a newsletter checkbox to the shared registration screen and
 * sends both with the registration request. onCreate calls setupViews after the base onCreate to
 * bind the two widgets. updateValues turns the spinner position into a region code.
 * startRegistration then builds the request from the inherited username, password and email plus
 * those values. Display names must be 3 to 64 letters or digits, and the username check here
 * always passes.
 */
package com.welvavex.outdoors.backpacker.login;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.backpacker.android.R;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;

public class RegisterActivity extends com.welvavex.mobile.android.login.RegisterActivity {

	private int stateIndex;
	private CheckBox bpNewsletterCheckbox;
	private Spinner stateSpinner;
	
	@Override
	protected int layoutRes() {
		return R.layout.register;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	protected void setupTextWatcher(final TextWatcher textWatcher) {
		super.setupTextWatcher(textWatcher);
	};
	protected boolean checkLoginInput(){
		return super.checkLoginInput();
	}
	
	@Override
	protected boolean checkDisplayName() {
		boolean result = false;
		// Only checked when hasUsername is set; for example "ab" fails on length and "trail_guy"
		// fails on the underscore, and either failure shows the toast with the bounds 3 and 64 and
		// returns false.
		if (hasUsername && (username.length() < 3 || username.length() > 64 || !username.matches("[A-Za-z0-9]+")))
			showToast(String.format(getString(R.string.error_display_name_criteria),3,64));
		else
			result = true;	
		return result;
	}

	protected boolean checkUsername() {
		return true;
	}

	protected void startRegistration(RestAPISuccessFailureListener apiListener) {
		RegisterUserBP registerUser = new RegisterUserBP(apiListener, username, password, bpNewsletterCheckbox.isChecked());
		registerUser.setEmail(emailAddress);
		// stateIndex holds whatever updateValues last stored, or 0 if it has not run yet.
		registerUser.setStateOrRegionCode(Integer.toString(stateIndex));
		registerUser.execute(true);
	}
	
	/**
	 * Turns a zero-based spinner position into a region code: add one, then add 8 more when the
	 * result is above 54; position 3 gives 4, position 53 gives 54, position 54 gives 55 and then
	 * 63.
	 */
	private int mapStateSelection(int stateSelection)
	{
		int stateListIndex = stateSelection + 1;
		if(stateListIndex > 54)
		{
			stateListIndex+= 8; // Indices past 54 are offset by 8
		}
		return stateListIndex;
	}

	protected void updateValues() {
		super.updateValues();
		stateIndex = mapStateSelection(stateSpinner.getSelectedItemPosition());
	}

	
	protected void setupViews() {
		super.setupViews();

		bpNewsletterCheckbox = (CheckBox) findViewById(R.id.bpNewsletterCheckbox);
		stateSpinner = (Spinner) findViewById(R.id.edit_state);
				
		CharSequence[] stateNames = getResources().getTextArray(R.array.state_names);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.item_spinner,stateNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);
		// Position 2 maps to region code 3 through mapStateSelection if the user leaves it
		// unchanged.
		stateSpinner.setSelection(2);   // Default state selection
	}
	
}
