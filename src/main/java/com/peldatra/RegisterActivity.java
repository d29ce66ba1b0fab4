/*
 * Registration screen that collects email, username, birth date and password. It formats the birth
 * date as digits separated by dashes while the user types, and it enables the register button only
 * while both checkboxes are ticked. On submit it validates the fields and checks the connection,
 * then passes a parameter map and the goToActivity target to UserFunctions.registerUser.
 * userFunction is created in onResume, so btnRegisterClick depends on onResume having run first.
 */
package com.peldatra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import library.InternetConnection;
import library.UserFunctions;

public class RegisterActivity extends MyBaseActivity {


    private EditText inputEmail, inputUsername, inputBirthDate, inputNewPassword, inputConfirmPassword;
    private TextView showTerms;
    private Button register;
    private CheckBox registerCheckboxTerms, registerCheckbox16years;
    private boolean internet = true;
    private UserFunctions userFunction = null;
    /**
     * Overwritten in onCreate by the intent extra, which is null when the caller sent none; it is
     * passed on unchanged to registerUser or to LoginActivity.
     */
    private String goToActivity = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        allowInterstitialAd(false);
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_register);

        setToolBar(true);


        goToActivity = getIntent().getStringExtra("goToActivity");


        inputEmail = (EditText) findViewById(R.id.Email);
        inputUsername = (EditText) findViewById(R.id.Username);
        inputBirthDate = (EditText) findViewById(R.id.birthDate);
        inputNewPassword = (EditText) findViewById(R.id.Password);
        inputConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
        register = (Button) findViewById(R.id.btnRegisterClick);
        registerCheckboxTerms = (CheckBox) findViewById(R.id.checkBoxTerms);
        registerCheckbox16years = (CheckBox) findViewById(R.id.checkBox16years);
        showTerms = (TextView) findViewById(R.id.showTerms);

		inputBirthDate.addTextChangedListener(new TextWatcher() {
            // Set on each text change: true when the change inserted nothing (a deletion), so
            // afterTextChanged leaves deletions alone.
            private boolean erasing = false;

            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    erasing = true;
                } else {
                    erasing = false;
                }
            }

            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
			public void afterTextChanged(Editable s) {
                if (s.length() > 0 && !erasing) {
                    int lastTextPos = s.length() - 1;
                    // getNumericValue returns a negative number for characters without a numeric
                    // value, such as '-', so the move-after-dash branch below skips them.
                    int lastCharacterCode = Character.getNumericValue(s.charAt(lastTextPos));
                    char lastCharacter = s.charAt(lastTextPos);

                    // && binds tighter than ||, so '/' is always removed, and '-' is removed
                    // unless it sits at index 4 or 7, where the dashes of the date belong.
                    if (lastCharacter == '/' || lastCharacter == '-' && lastTextPos != 4 && lastTextPos != 7) {
                        s.replace(lastTextPos, lastTextPos + 1, "");
                    } else {

                        // Typing the fourth digit, as in "2001", gives length 4 and becomes
                        // "2001-"; the same happens after the month at length 7.
                        if (!erasing && (s.length() == 4 || s.length() == 7)) {
                            s.append("-");
                        } else if (lastCharacterCode >= 0 && (lastTextPos == 4 || lastTextPos == 7)) {
                            s.replace(lastTextPos, lastTextPos + 1, "");
                            s.append("-").append(lastCharacter);
                        }
                    }
                }
            }
        });

		inputConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register.requestFocus();
                    // Pressing Done on the last field submits the form; returning true keeps the
                    // keyboard from also running its default action.
                    btnRegisterClick(v);
                    handled = true;
                }
                return handled;
            }
        });

		registerCheckboxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked1) {
                // Reads the other checkbox's current state, so the button is enabled only while
                // both are ticked; the listener below mirrors this.
                if (isChecked1 && registerCheckbox16years.isChecked()) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }
            }
        });

        registerCheckbox16years.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked2) {
                if (isChecked2 && registerCheckboxTerms.isChecked()) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }
            }
        });

		showTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms page host depends on whichlang, and it opens in whatever app handles
                // ACTION_VIEW for the URL.
                String URL = "https://www.peldatra." + whichlang + "/termsofuse/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(URL));
                startActivity(i);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so it uses the current whichlang; btnRegisterClick relies on it
        // not being null.
        userFunction = new UserFunctions(whichlang, this);
    }

    // Register Button Click event

    public void btnRegisterClick(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for whichever view has focus before validating.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        String email = inputEmail.getText().toString();
        String username2 = inputUsername.getText().toString();
        String birthDate = inputBirthDate.getText().toString();
        String userNewPassword = inputNewPassword.getText().toString();
        String userConfirmPassword = inputConfirmPassword.getText().toString();


        boolean empty = false;

        // Checks run in order (email, username, birth date, then password with its confirmation);
        // the first failure focuses its field and skips the rest, and no request is sent.
        if (!(UserFunctions.validateEmail(email, this))) {
            empty = true;
            inputEmail.requestFocus();
        } else if (!(userFunction.validateUsername(username2))) {
            empty = true;
            inputUsername.requestFocus();
        } else if (!(userFunction.validateBirthDate(birthDate))) {
            empty = true;
            inputBirthDate.requestFocus();
        } else if (!(userFunction.validatePassword(userNewPassword, userConfirmPassword))) {
            empty = true;
            inputNewPassword.requestFocus();
        }

        if (!empty) {
            this.internet = InternetConnection.getInstance().checkIC(this);

            // Without a connection nothing further happens here.
            if (this.internet) {

                HashMap<String, Object> params = new HashMap<>();
                params.put("do", "register");
                params.put("userEmail", email);
                params.put("username2", username2);
                params.put("userNewPassword", userNewPassword);
                params.put("userConfirmPassword", userConfirmPassword);
                params.put("userBirthDate", birthDate);

                // The map keys are the request parameter names that registerUser receives, with
                // "do" selecting the register action.
                userFunction.registerUser(params, goToActivity);
            }
        }
    }

    public void btnLoginClick(View view) {

        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("goToActivity", goToActivity);
        startActivity(i);
        // Forwards the same goToActivity target and finishes this screen so Back does not return
        // to it.
        finish();
    }
}
