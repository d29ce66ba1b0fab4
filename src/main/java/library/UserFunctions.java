package library;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldatra.LoginActivity;
import com.peldatra.MyBaseCommentListActivity;
import com.peldatra.R;
import com.peldatra.UserVideosActivity;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for the login and registration
 *
 */
public class UserFunctions {
	
	protected static final String TAG = "UserFunctions";
	public final static Pattern EMAIL_ADDRESS_PATTERN =
	        Pattern
	                .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
	                        + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
	                        + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	private JSONParser jsonParser;
	private String loginURL = "";
	private String whichlang;
	private Activity activity;
	private Boolean showAlerts = true;
	
	//Constructor to set the language and the activity
	public UserFunctions(String lang, Activity act) {
		jsonParser = new JSONParser();
		whichlang = lang;
		loginURL = "https://www.newsportal." + whichlang + ".example/smartphone/loginregister.php";
		activity = act;
	}
	
	//Check if to show alerts to the user
	public void showAlerts(Boolean value){
		showAlerts = value;
	}
	
	//Asynctask to log the user in as passing in the outside class a listener of type BTL with the
	//callback to do something in the interface when the async task completes.
	public void loginUser(HashMap<String, Object> params, String goToActivity, BTL mylistener){
		new PostRequestTask(params, BTL.LOGIN, goToActivity, activity, mylistener).execute();
	}

	//Asynctask to log the user in as not passing in the outside class a listener of type BTL
	public void loginUser(HashMap<String, Object> params, String goToActivity){
		new PostRequestTask(params, BTL.LOGIN, goToActivity, activity).execute();
	}
	
	//Asynctask to log the user in as retreiving the username and password from preferences and passing in the outside class 
	//a listener of type BTL with the callback to do something in the interface when the async task completes.
	public void tryLogin(BTL mylistener, String goToActivity){
		String lastStoredUsername = AuxClass.getStringPreference("username", "null", activity);
		String lastStoredPassword = AuxClass.getStringPreference("password", "null", activity);
		if(!(lastStoredUsername.equals("null") || lastStoredPassword.equals("null") || lastStoredUsername.equals(""))){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("do", "login");
			params.put("username", lastStoredUsername);
			params.put("password", lastStoredPassword);

			new PostRequestTask(params, BTL.LOGIN, goToActivity, activity, mylistener).execute();
		}
		else{
			if(showAlerts)AuxClass.showAlert(R.array.loginTechError, activity);
		}
	}
	
	//Asynctask to register a new user as not passing in the outside class a listener of type BTL
	public void registerUser(HashMap<String, Object> params, String goToActivity){
		new PostRequestTask(params, BTL.REGISTER, goToActivity, activity).execute();
	}
	
	//Asynctask to logout the user
	public void logoutUser() {
		new PostRequestTask(BTL.LOGOUT, activity).execute();
	}
	
	//Asynctask to check if the user is still logged in
	public void logCheck(){
		new PostRequestTask(BTL.LOGCHECK, activity).execute();
	}
	
	//Asynctask to send a comment inside the article/videopage with the ability to pass an outside listener to do something in the interface
	//when the async task completes
	public void userComment(String comment, String commentsURL, String token, BTL mylistener){
		new PostRequestTask(comment, token, BTL.NEWCOMMENT, activity, commentsURL, mylistener).execute();
	}
	
	//Asynctask to send an Abuse report as params is contained all the abuse details
	public void sendAbuse(HashMap<String, Object> params){
		new PostRequestTask(params, BTL.ABUSE_REPORT, null, activity).execute();
	}
	
	//Validation of the email as passing in the email and the activity
	public static boolean validateEmail(String email, Activity zeactivity) {
		if(email.equals("")){
			AuxClass.showAlert(R.array.emailEmpty, zeactivity);
			return false;
		}
		else if(!(EMAIL_ADDRESS_PATTERN.matcher(email).matches())){
			AuxClass.showAlert(R.array.emailIllegal, zeactivity);
			return false;
		}
		else return true;
	}
	
	//Validation of the user as passing in the username
	public boolean validateUsername(String username){
		boolean validate = true;
		int lunghezza = username.length();
		//false right after a space, underscore or hyphen, so two of them in a row are rejected
		boolean correctEspCh = true;
		if(username.equals("")){
			AuxClass.showAlert(R.array.usernameEmpty, activity);
			return false;
		}
		else if(lunghezza>25){
			AuxClass.showAlert(R.array.usernameIllegal, activity);
			return false;
		}
		else{
			for (int i=0; i < lunghezza; i++)
			{
				boolean correctChar = true;
				char c = username.charAt(i);
				if(c==' ' || c=='_' || c=='-'){
					if(correctEspCh){
						correctEspCh = false;
					}
					else{
						correctChar = false;
						validate = false;
					}
				}
				else{
					if(((c>='a') && (c<='z')) || ((c>='A') && (c<='Z')) || ((c>='0') && (c<='9'))
							|| c=='å' || c=='ä' || c=='ö' || c=='æ' || c=='ø' || c=='Å' || c=='Ä' || c=='Ö' || c=='Æ' || c=='Ø'){
						correctChar = true;
					}
					else{
						correctChar = false;
						validate = false;
					}
				}
				if(correctChar){
					if((c==' ' || c=='_' || c=='-')){}
					else correctEspCh = true;
				}
			}
			if(validate)return true;
			else{
				AuxClass.showAlert(R.array.usernameIllegal, activity);
				return false;
			}
		}
	}
	
	//Validation of the password as passing in the password
	public boolean validatePassword(String password){
		boolean validate = true;
		int lunghezza = password.length();
		if(password.equals("")){
			AuxClass.showAlert(R.array.passwordEmpty, activity);
			return false;
		}
		else{
			for (int i=0; i < lunghezza; i++)
			{
				boolean correctChar = false;
				char c = password.charAt(i);
				if((c!=' ' && c!='_' && c!='-') && ((c<'a') || (c>'z')) && ((c<'A') || (c>'Z')) && ((c<'0') || (c>'9')) && c!='å' 
						&& c!='ä' && c!='ö' && c!='æ' && c!='ø' && c!='Å' && c!='Ä' && c!='Ö' && c!='Æ' && c!='Ø'){
					validate = false;
					correctChar = false;
				}
				else correctChar = true;
				if(!correctChar)validate = false;
			}
			if(validate)return true;
			else{
				AuxClass.showAlert(R.array.passwordIllegal, activity);
				return false;
			}
		}
	}
	
	//Validation of the password as passing in the password and the repeated password
	public boolean validatePassword(String password, String rpassword){
		if(validatePassword(password)){
			if(password.equals(rpassword)) return true;
			else{AuxClass.showAlert(R.array.passwordNotMatching, activity); return false;}
		}
		else return false;
	}
	
	//Validate the date of birth as passing in the date
	public boolean validateBirthDate(String date){
		if(date.equals("") || date.length() != 10){
			AuxClass.showAlert(R.array.incorrectBirthdate, activity);
			return false;
		}
		else{
			int year = 0, month = 0, day = 0;
			boolean validation = false;
			try{
				year = Integer.parseInt(date.substring(0, 4));
				month = Integer.parseInt(date.substring(5, 7));
				day = Integer.parseInt(date.substring(8, 10));
				}
			catch(NumberFormatException e){
				Log.e(TAG, "Invalid date", e);
		    }
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
			int currentYear = today.year;
			int currentMonth = today.month + 1;
			int currentDay = today.monthDay;
			if(month < 1 || month > 12 || day < 1 || day > 31 || year > currentYear ||
					((year == currentYear) && (month > currentMonth)) || 
					((year == currentYear) && (month == currentMonth) && (day > currentDay))) validation = false;
			else validation = true;
			if(validation)return true;
			else{AuxClass.showAlert(R.array.incorrectBirthdate, activity);return false;}
		}
	}
	
	//Set the language
	public void setLanguage(String vari){
		whichlang = vari;
		loginURL = "https://www.newsportal." + whichlang + ".example/smartphone/loginregister.php";
	}
	
	//Asynctask class running all the different requests, the action number selects which one
	private class PostRequestTask extends AsyncTask<Void, Void, Void> {
		
		private int action = 0;
		private String goToActivity = null;
		private String sid = ""; 
		private HashMap<String, Object> params = null;
		private JSONObject json = null;
		private BTL mylistener;
		private Activity atm;
		private ProgressBar pBar = null;
		private String commentUrl = "";
		
		//Constructor for logout and logcheck
		public PostRequestTask(int azione, Activity atv) {
			action = azione;
			atm = atv;
			sid = LoginObject.recoverSid(whichlang, atv);
		}
		
		//Constructor for comment
		public PostRequestTask(String comment, String token, int azione, Activity atv, String url, BTL icommentlistener){
			action = azione;
			atm = atv;
			sid = LoginObject.recoverSid(whichlang, atv);
			commentUrl = url;
			params = new HashMap<String, Object>();
			params.put("message", comment);
			params.put("sid", sid);
			params.put("token", token);
			mylistener = icommentlistener;
		}

		//Constructor for login specifying the activity to go to
		public PostRequestTask(HashMap<String, Object> parameters, int azione, String goToAct, Activity atv){
			params = parameters;
			action = azione;
			goToActivity = goToAct;
			atm = atv;
		}

		//Constructor for login specifying the activity to go to and the listener
		public PostRequestTask(HashMap<String, Object> parameters, int azione, String goToAct, Activity atv, BTL listener){
			params = parameters;
			action = azione;
			goToActivity = goToAct;
			atm = atv;
			mylistener = listener;
		}
		
		//If the request is not a logcheck and not done inside the video or text view activity a progress bar is used as loading indicator for the user
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(action==BTL.LOGOUT || action==BTL.LOGCHECK){
				params = new HashMap<String, Object>();
				params.put("sid", sid);
			}
			String classe = atm.getClass().getSimpleName();
			if(!(action==BTL.LOGCHECK || 
					classe.equals("VideoViewActivity") || classe.equals("TextViewActivity"))){ //show progressbar
				try{ 
					pBar = (ProgressBar) atm.findViewById(R.id.listProgressBar);
					if(pBar!=null && pBar.getVisibility()!=View.VISIBLE){
						pBar.setVisibility(View.VISIBLE);
					}
				}
				catch(Exception e){}
			}
		}

		//While running in the background the class makes a request using as parameters what was passed above and the url as
		//the action to be performed is different
		@Override
		protected Void doInBackground(Void... voids) {
	    	switch(action){
	    	case BTL.LOGOUT:
	    		String logoutURL = "https://www.newsportal." + whichlang + ".example/logout.php?smartphone";
	    		json = jsonParser.getJSONFromUrl(logoutURL, "logout", params, atm);
	    	break;
	    	case BTL.LOGIN:
	    		json = jsonParser.getJSONFromUrl(loginURL, "login", params, atm);
	    	break;
	    	case BTL.REGISTER:
	    		json = jsonParser.getJSONFromUrl(loginURL, "register", params, atm);
	    	break;
	    	case BTL.LOGCHECK:
	    		String logCheckUrl = "https://www.newsportal." + whichlang + ".example/smartphone/loginregister.php";
	    		json = jsonParser.getJSONFromUrl(logCheckUrl, "logCheck", params, atm);
	    	break;
	    	case BTL.NEWCOMMENT:
	    		json = jsonParser.getJSONFromUrl(commentUrl, "userComment", params, atm);
	    	break;
			case BTL.ABUSE_REPORT:
				String abuseUrl="https://www.newsportal."+whichlang+".example/ajaxstuff/profile_videos.php?platform=smartphone";
				json = jsonParser.getJSONFromUrl(abuseUrl, "abuseReport", params, atm);
			break;
	    	}
			return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
			String pageAct = atm.getClass().getSimpleName();
	        if (action == BTL.LOGOUT) {
				try {
					if(json == null){
							AuxClass.showAlert(R.array.logoutTechError, atm);
					}
					// check for logout response
		            else if (json.getString("loginResult").equals("1")) {
						AuxClass.saveBooleanPreference("isOnline", false, atm);
						AuxClass.saveStringPreference("username", "", atm);
						AuxClass.saveStringPreference("password", "", atm);
						AuxClass.saveStringPreference("authkey", "", atm);
						AuxClass.saveLongPreference("authkeyStamp", (long)0, atm);
						LoginObject.assignSid("null", atm);
		            }
		            else if (json.getString("loginResult").equals("0")) {
						AuxClass.saveBooleanPreference("isOnline", true, atm);
						AuxClass.showAlert("Techincal error", "Please, try to logout later", atm);
		            }
		            else{
						AuxClass.saveBooleanPreference("isOnline", true, atm);
						AuxClass.showAlert(R.array.logoutTechError, atm);
		            }
		        } catch (JSONException f) {
		        }   
	        }
	        else if(action == BTL.LOGIN){
		        try {
		        	if(json == null){
		        		if(pageAct.equals(goToActivity) && mylistener!=null) mylistener.getBTLListener().onBTLCompleted(action, false);
			        	if(showAlerts)AuxClass.showAlert(R.array.loginTechError, atm);
			        }
		        	// check for login response
		            else if (json.getString("loginResult").equals("0")) {
		            	LoginObject.confirmLoginData(atm, params);
		            	
		            	if(pageAct.equals(goToActivity) && mylistener!=null) mylistener.getBTLListener().onBTLCompleted(action, true);
		            	else if(atm instanceof LoginActivity){
			                if(goToActivity.equals("UserVideosActivity")){
								final Intent i = new Intent(atm, UserVideosActivity.class);
								atm.startActivity(i);
				            }
			                else{
				            	atm.finish();
			                }
		            	}
		            }
		            else{
			        	if(pageAct.equals(goToActivity) && mylistener!=null)
			        		mylistener.getBTLListener().onBTLCompleted(action, false);
		            	if(showAlerts){
			            	if( json.getString("loginResult").equals("-3"))AuxClass.showAlert(R.array.wrongUsername, atm);
			                else if(json.getString("loginResult").equals("-5"))AuxClass.showAlert(R.array.wrongPassword, atm);
			                else AuxClass.showAlert(R.array.loginTechError, atm);
		            	}
		            }
		        } catch (JSONException f) {
		        	if(pageAct.equals(goToActivity) && mylistener!=null) mylistener.getBTLListener().onBTLCompleted(action, false);
		        	if(showAlerts)AuxClass.showAlert(R.array.loginTechError, atm);
		        }
	        }
	        else if(action == BTL.REGISTER){
	        	try {
		        	if(json== null)AuxClass.showAlert(R.array.registerTechError, atm);
		        	// check for registration response
		            else if (json.getString("loginResult").equals("0")){
		            	// The new account is logged in as after a login: its session, name and password.
		            	params.put("username", params.get("username2"));
		            	params.put("password", params.get("userNewPassword"));
		            	LoginObject.confirmLoginData(atm, params);
		            	AuxClass.saveStringPreference("loginCountry", whichlang, atm);
						AuxClass.saveBooleanPreference("isOnline", true, atm);
		            	if(goToActivity.equals("UserVideosActivity")){
						final Intent i = new Intent(atm, UserVideosActivity.class);
						atm.startActivity(i);
		            	}
		            	else{
			            	atm.finish();
		            	}
		            }
		            else{
		            	if(json.getString("loginResult").equals("-6"))AuxClass.showAlert(R.array.incorrectBirthdate, atm);
		            	else if(json.getString("loginResult").equals("-7"))AuxClass.showAlert(R.array.passwordIllegal, atm);
		            	else if(json.getString("loginResult").equals("-8"))AuxClass.showAlert(R.array.passwordEmpty, atm);
		            	else if(json.getString("loginResult").equals("-9"))AuxClass.showAlert(R.array.passwordNotMatching, atm);
		            	else if(json.getString("loginResult").equals("-10"))AuxClass.showAlert(R.array.usernameIllegal, atm);
		            	else if(json.getString("loginResult").equals("-11"))AuxClass.showAlert(R.array.usernameEmpty, atm);
		            	else if(json.getString("loginResult").equals("-12"))AuxClass.showAlert(R.array.emailIllegal, atm);
		            	else if(json.getString("loginResult").equals("-13"))AuxClass.showAlert(R.array.emailEmpty, atm);
		            	else if(json.getString("loginResult").equals("-14"))AuxClass.showAlert(R.array.usernameAlreadyTaken, atm);
		            	else if(json.getString("loginResult").equals("-3"))AuxClass.showAlert(R.array.accountConfirmation, atm);
		            	else AuxClass.showAlert(R.array.registerTechError, atm);
		            }
		        } catch (JSONException f) {
		        }   
	        }
	        else if(action == BTL.LOGCHECK){
		        try {
		        	if(json!= null){
			        	// check for logcheck response
			            if (json.getString("loginResult").equals("0")) {
							AuxClass.saveBooleanPreference("isOnline", true, atm);
			            }
			            else {
			            	AuxClass.saveBooleanPreference("isOnline", false, atm);
					    	LoginObject.assignSid("null", atm);
			            }
		        	}
		        }
		        catch (Exception e) {}
	        }
			else if(action==BTL.NEWCOMMENT){
				try{
					if(json == null){
						AuxClass.showAlert(R.array.postTechError, atm);
					}
					else if(json.getString("postResult").equals("1")){
						if(showAlerts)AuxClass.showAlert(R.array.thanks, atm);
						mylistener.getBTLListener().onBTLCompleted(action, true);
					}
					else if(json.getString("postResult").equals("0")){
						new LoginObject().askForLogin(atm);
					}
					else if(json.getString("postResult").equals("2")){
						if(json.has("authkey")){
							((MyBaseCommentListActivity)atm).getLoadInfo().setAuthkey(json.getString("authkey"));
							AuxClass.showAlert(R.array.commentTokenError, atm);
						}
						else AuxClass.showAlert(R.array.commentError, atm);
					}
					else if(json.getString("postResult").equals("3")){
						AuxClass.showAlert(R.array.postTechError3, atm);
					}
	                else{
	                	AuxClass.showAlert(R.array.postTechError, atm);
	                }
				}

				catch(JSONException t){
					AuxClass.showAlert(R.array.postTechError, atm);
				}
			}
			else if(action==BTL.ABUSE_REPORT){
				try{

					if(json == null){
						if(showAlerts)AuxClass.showAlert(R.array.postTechError, atm);
					}

					else if(json.getString("postResult").equals("1")){
						if(showAlerts){
							if(json.has("message") && !json.getString("message").equals(""))
							AuxClass.showAlert(json.getString("message"), atm);
						}
					}
					else if(Integer.parseInt(json.getString("postResult")) > 1){
	                	if(showAlerts){
		                	if(json.has("message") && !json.getString("message").equals("")){
		                		Toast.makeText(atm, json.getString("message"), Toast.LENGTH_LONG).show();
		                	}
	                	}
					}
					else{
						if(showAlerts)Toast.makeText(atm, R.string.tech_error, Toast.LENGTH_LONG).show();
					}
				}

				catch(JSONException t){
				}
			}

			if(action!=BTL.LOGCHECK){//hide progressbar
				try{
					if(pBar!=null && pBar.getVisibility() != View.GONE){
						pBar.setVisibility(View.GONE);
					}
				}
				catch(Exception e){}
			}
		}
	 }

	
}
