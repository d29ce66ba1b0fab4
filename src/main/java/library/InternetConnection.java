/*
 * Process-wide singleton that checks for an active network and, when there is none, shows a single
 * blocking alert. While that alert is up, checkIC skips the check and returns the last result, so
 * repeated calls don't stack dialogs. Pressing Close clears the flag so the next call checks
 * again.
 */
package library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.peldatra.R;

public class InternetConnection {
	
	private boolean isConnected = true;
	
	// Avoid multiple alerts being shown at once
	private boolean isAlertShown = false;

	private InternetConnection() { }

	private static InternetConnection mInstance = null;

	public static InternetConnection getInstance() {
		if (mInstance == null) mInstance = new InternetConnection();
		return mInstance;
	}
	
	/**
	 * Checks for network connections and informs the user about it.
	 * @param con (Context)
	 * @return whether a network connection is available
	 */
	public boolean checkIC(Context con)
	{
		ConnectivityManager cm;
		
		if (!isAlertShown){
			isConnected = false;

			cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				// getActiveNetworkInfo returns null when no network is active; the resulting
				// exception is caught and leaves isConnected false.
				isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!isConnected){
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(R.string.tech_error)
					.setMessage(R.string.no_network_connection)
					.setCancelable(false)
					.setPositiveButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							isAlertShown = false;
						}
					});
				builder.show();
				isAlertShown = true;
			}
		}
		
		return isConnected;
	}
}
