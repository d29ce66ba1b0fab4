package library;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	protected static final String TAG = "JSONParser";
	private JSONObject jObj = null;

	/**
	 * method invoked to call the webservice
	 * @param urlString
	 * @param action
	 * @param paramList
	 * @param con
	 * @return the parsed JSON object
	 */
	public JSONObject getJSONFromUrl(String urlString, String action, HashMap<String, Object> paramList, Context con) {
		String json = "";
		Set<String> caps = new HashSet<String>();

		// For login and register, the set passed to loadFeed holds "sid". Other actions pass an
		// empty set.
		if(action.equals("login") || action.equals("register")){
			caps.add("sid");
		}
		json = LoadInfo.loadFeed(urlString, paramList, caps, con);

		jObj = null;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e(TAG, "could not read Json File", e);
			e.printStackTrace();
		}

		return jObj;
	}
}
