package com.peldatra;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import items.UserVideoItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import library.AuxClass;
import library.LoadInfo;
import library.LoginObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a video with its form (extras filePath, title, description, tags, authkey) to the site,
 * one upload at a time, and reports each state to UserVideosActivity as a local broadcast.
 */
public class ServiceUploadFile extends IntentService {
	public static final String ACTION_UPLOAD = "com.peldatra.UPLOAD";
	private static final String[] FIELDS = {"title", "description", "tags", "authkey"};
	private static int uploads = 0;
	// The last state sent, for a list that opens or comes back during or after the upload.
	private static volatile Intent lastState;
	private Intent state;

	public ServiceUploadFile() {
		super("com.peldatra.upload");
	}

	public static Intent getLastState() {
		return lastState;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every state holds the upload's extras, which UserVideoItem(Intent) reads for the row.
		state = new Intent(ACTION_UPLOAD);
		state.putExtras(intent);
		// A retry from the list comes with its upload number, so it keeps its row.
		state.putExtra("upload", intent.getIntExtra("upload", ++uploads));
		state.putExtra("jobStatus", UserVideoItem.UPLOADING);
		report(UserVideoItem.UPLOADING, 0, null);

		String message;
		try {
			message = upload(intent);
		} catch (Exception e) {
			// No file, no connection or an answer that is not the site's JSON.
			message = getString(R.string.error_uploading);
		}
		if (message == null) {
			report(UserVideoItem.TRANSCODING, 100, null);
		} else {
			report(UserVideoItem.UPLOAD_FAILED, 0, message);
		}
	}

	/**
	 * Posts the form and the file as multipart/form-data, reporting each whole percent of the file
	 * sent. Returns null when the site stores the video, else the site's reason.
	 */
	private String upload(Intent intent) throws IOException, JSONException {
		String whichlang = AuxClass.getStringPreference("whichlang", "eu", this);
		File file = new File(intent.getStringExtra("filePath"));
		InputStream in = new FileInputStream(file);
		long length = file.length();

		String boundary = "peldatra" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		for (String field : FIELDS) {
			addPart(head, boundary, field, intent.getStringExtra(field));
		}
		addPart(head, boundary, "sid", LoginObject.recoverSid(whichlang, this));
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		byte[] start = head.toString().getBytes("UTF-8");
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL("https://www.peldatra." + whichlang + "/smartphone/upload_video.php").openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The long form of the fixed length exists from KitKat on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				conn.setFixedLengthStreamingMode(start.length + length + end.length);
			} else {
				conn.setChunkedStreamingMode(0);
			}
			OutputStream out = conn.getOutputStream();
			out.write(start);
			byte[] buffer = new byte[8192];
			long sent = 0;
			int percent = 0, n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				sent += n;
				if (sent * 100 / length > percent) {
					percent = (int) (sent * 100 / length);
					report(UserVideoItem.UPLOADING, percent, null);
				}
			}
			out.write(end);
			out.close();

			// A refusal may come with an error status; its body is the same JSON.
			InputStream answer = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			JSONObject json = new JSONObject(LoadInfo.readStream(answer).toString());
			if (json.getString("postResult").equals("1")) return null;
			return json.optString("message", getString(R.string.error_uploading));
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	private static void addPart(StringBuilder body, String boundary, String name, String value) {
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
				.append("\"\r\n\r\n").append(value).append("\r\n");
	}

	/**
	 * Sends one state: uploadStatus UPLOADING with percent, TRANSCODING (stored by the site) or
	 * UPLOAD_FAILED with message. jobStatus stays UPLOADING for the row that the first state makes.
	 */
	private void report(int status, int percent, String message) {
		Intent report = new Intent(state);
		report.putExtra("uploadStatus", status);
		report.putExtra("percent", percent);
		report.putExtra("message", message);
		lastState = report;
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
