package library;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * GETs the address passed to execute in the background (statistics calls) and returns the body,
 * or null when the request fails.
 */
public class RequestTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... uri) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri[0]).openConnection();
			InputStream in = conn.getInputStream();
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String body = scanner.hasNext() ? scanner.next() : "";
			in.close();
			return body;
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
