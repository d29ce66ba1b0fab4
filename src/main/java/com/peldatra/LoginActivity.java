/*
 * Collects a username and password, checks each, and hands them to UserFunctions as a "do=login"
 * parameter map, together with the goToActivity value from the starting intent. The UserFunctions
 * instance is rebuilt in onResume with the current whichlang, so a click uses the language in
 * effect at the last resume. Pressing Done on the password field submits the same way as the
 * button. The register button passes goToActivity on to RegisterActivity.
 */
package com.peldatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import library.InternetConnection;
import library.UserFunctions;

public class LoginActivity extends MyBaseActivity {
	
    private EditText inputPassword;
    private EditText inputUsername;
    private UserFunctions userFunction = null;
    private String goToActivity="";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		allowInterstitialAd(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
		setToolBar(true);
		
        // Replaces the "" initializer, so the field is null when the extra is absent.
        goToActivity=getIntent().getStringExtra("goToActivity");
        
        inputUsername = (EditText) findViewById(R.id.loginUsername);
		inputPassword = (EditText) findViewById(R.id.loginPassword);
		inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	Button btnLogin = (Button) findViewById(R.id.btnLoginClick);
		        	// Focus moves to the button before submitting; returning true consumes the
		        	// Done action.
		        	btnLogin.requestFocus();
		        	btnLoginClick(v);
		            return true;
		        }
		        return false;
		    }
		});
    }
	
	

	@Override
	public void onResume(){
		super.onResume();
		userFunction = new UserFunctions(whichlang,this);
	}
	
	public void btnLoginClick(View view) { 
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder token = getCurrentFocus().getWindowToken();
		if (token != null)
			imm.hideSoftInputFromWindow(token, 0);
		
		final String username = inputUsername.getText().toString();
		final String password = inputPassword.getText().toString();
		
		// Checks run in order and stop at the first failure, which gets the focus; with valid
		// fields but no connection, nothing is sent.
		if (!userFunction.validateUsername(username)){
			inputUsername.requestFocus();
		}else if(!userFunction.validatePassword(password)){
			inputPassword.requestFocus();
		}else if(InternetConnection.getInstance().checkIC(this)){
			HashMap<String, Object> par= new HashMap<String, Object>();
			par.put("do", "login");
			par.put("username", username);
			par.put("password", password);
			userFunction.loginUser(par, goToActivity);
		}
	}
	
	public void btnRegisterClick(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
    	intent.putExtra("goToActivity",goToActivity);
		startActivity(intent);
	}

}
