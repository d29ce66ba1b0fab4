/*
 * Shared helpers used across screens: non-cancelable alert dialogs, typed reads and writes to one
 * private SharedPreferences file named "PreferenceFile", toasts and a screen-size measure. Each
 * dialog variant builds its dialog the same way and skips show() when the activity is already
 * finishing. The confirm variant reports the user's answer through the listener held by a BTL
 * object. Every save helper uses commit(), so the value is on disk when the call returns, at the
 * cost of blocking the calling thread.
 */
package library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.peldatra.R;

import java.util.Set;

public class AuxClass {
	
	// Pop-up alerts management
	public static void showAlert(String title, String message, final Activity activity) {
		
		// With setCancelable(false), back and outside taps don't close the dialog; the OK button,
		// whose handler only cancels it, is the way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String buttonText_ok = activity.getString(R.string.acceptButton);
				
		builder.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(buttonText_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});

		if (!activity.isFinishing()) // Avoid window leaks when the user didn't dismiss the dialog but closed/destroyed the activity at the same time.
			builder.show();
	}
	
	// Pop-up alerts management
	public static void showAlert(int resourceNumber, final Activity activity) {
		// The string-array resource must have at least two entries: index 0 is the title and index
		// 1 the message. A shorter array throws ArrayIndexOutOfBoundsException before any dialog
		// is built.
		String[] strings = activity.getResources().getStringArray(resourceNumber);
		String buttonText_ok = activity.getString(R.string.acceptButton);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(strings[0])
			.setMessage(strings[1])
			.setCancelable(false)
			.setPositiveButton(buttonText_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});

		if (!activity.isFinishing()) // Avoid window leaks when the user didn't dismiss the dialog but closed/destroyed the activity at the same time.
			builder.show();
	}
	
	// Pop-up alerts management
	public static void showAlert(String string, final Activity activity) {
		
		// Message-only variant: no title is set, so the dialog shows just the text and the OK
		// button.
		String buttonText_ok = activity.getString(R.string.acceptButton);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(string)
			.setCancelable(false)
			.setPositiveButton(buttonText_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});

		if (!activity.isFinishing()) // Avoid window leaks when the user didn't dismiss the dialog but closed/destroyed the activity at the same time.
			builder.show();
	}

	/**
	 * Either button cancels the dialog, then calls onBTLCompleted on listenDialog's listener with
	 * sendAction and true for yes or false for no, so one listener can tell which pending action
	 * the answer belongs to. setListener must have been called on listenDialog beforehand, or the
	 * click throws NullPointerException.
	 */
	public static void showAlertConfirm(int resourceNumber, final Activity activity, final BTL listenDialog, final int sendAction) {
		String[] strings = activity.getResources().getStringArray(resourceNumber);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String buttonText_yes = activity.getString(R.string.yesButton);
		String buttonText_no = activity.getString(R.string.noButton);
		
		builder.setTitle(strings[0])
			.setMessage(strings[1])
			.setCancelable(false)
			.setPositiveButton(buttonText_yes, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					listenDialog.getBTLListener().onBTLCompleted(sendAction, true);
				}
			})
			.setNegativeButton(buttonText_no, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					listenDialog.getBTLListener().onBTLCompleted(sendAction, false);
				}
			});

		if (!activity.isFinishing()) // Avoid window leaks when the user didn't dismiss the dialog but closed/destroyed the activity at the same time.
			builder.show();
	}

	// Shared Preferences management
	public static void saveStringPreference(String preferenceName, String value, Context context){
		// Every preference helper opens the same private "PreferenceFile", so a key written by a
		// save method is read back by the matching get method with the same name and type.
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(preferenceName, value);
		editor.commit();
	}
	
	// Shared Preferences management
	public static void saveBooleanPreference(String preferenceName, boolean value, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(preferenceName, value);
		editor.commit();
	}
	
	// Shared Preferences management
	public static void saveIntPreference(String preferenceName, int value, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(preferenceName, value);
		editor.commit();
	}
	
	// Shared Preferences management
	public static void saveLongPreference(String preferenceName, long value, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(preferenceName, value);
		editor.commit();
	}
	
	// Shared Preferences management
	public static void saveStringArrayPreference(String preferenceName, Set<String> values, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		// The whole set is stored under one key and replaces any set saved there before.
		editor.putStringSet(preferenceName, values);
		editor.commit();
	}
	
	// Shared Preferences management
	public static int getIntPreference(String preferenceName, int default_value, Context context){
		int preference;
		
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);

		// getInt throws ClassCastException when the key holds another type. The fallback reads it
		// as a string, passing the default in string form so a missing key still parses back to
		// default_value. A stored string that isn't a whole number makes parseInt throw
		// NumberFormatException out of this method.
		try{
			preference = settings.getInt(preferenceName, default_value);
		}catch(Exception e){
			// The value may have been stored as a string
			preference = Integer.parseInt(settings.getString(preferenceName, ""+default_value));
		}
		
		return preference;
	}
	
	// Shared Preferences management
	public static long getLongPreference(String preferenceName, long default_value, Context context){
		
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);
		
		// Unlike getIntPreference, there is no string fallback; a value stored under this key with
		// another type throws ClassCastException.
		return settings.getLong(preferenceName, default_value);
	}
	
	// Shared Preferences management
	public static String getStringPreference(String preferenceName, String default_value, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);
		
		return settings.getString(preferenceName, default_value);
	}
	
	// Shared Preferences management
	public static boolean getBooleanPreference(String preferenceName, boolean default_value, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);
		
		return settings.getBoolean(preferenceName, default_value);
	}
	
	// Shared Preferences management
	public static Set<String> getStringArrayPreference(String preferenceName, Context context){
		SharedPreferences settings = context.getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE);
		
		// Returns null, not an empty set, when the key has never been saved, so callers must check
		// for null.
		return settings.getStringSet(preferenceName, null);
	}
	
	// ToastMessages
	public static void toastMessage(Context context, String mesage, int duration){
		
		// duration is passed straight to Toast, so it should be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		Toast.makeText(context, mesage, duration).show();
	}
	
	// Toast messages centered or not
	public static void toastMessage(Context context, String message, int duration, int location){
		Toast toast = Toast.makeText(context, message, duration);
		// location 0 centers the toast; any other value leaves the system's default position.
		if(location == 0)
			toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static int calculateLongest(Activity activity){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		// Half of the longer screen side in pixels, whatever the orientation; e.g. 1080x1920 gives
		// 1920/2 = 960, and so does 1920x1080.
		return (height > width) ? height/2 : width/2;
	}
}
