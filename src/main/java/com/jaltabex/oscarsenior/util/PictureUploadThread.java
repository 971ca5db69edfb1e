package com.jaltabex.oscarsenior.util;

import android.content.ContentValues;
import android.content.Context;

import com.jaltabex.oscarsenior.DatabaseContentProvider;
import com.jaltabex.oscarsenior.SocketConnectionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a photo taken for a contact to the pictures server. Once it is stored there, the photo
 * is listed locally as sent and the contact is told about it ("picture:send").
 */
public class PictureUploadThread extends Thread {

	private final Context ctx;
	private final String myId;
	private final String contactId;
	private final String fileName;
	private final File picture;

	public PictureUploadThread(Context ctx, String myId, String contactId, String fileName, File picture) {
		this.ctx = ctx.getApplicationContext();
		this.myId = myId;
		this.contactId = contactId;
		this.fileName = fileName;
		this.picture = picture;
	}

	@Override
	public void run() {
		try {
			if (!upload()) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		ContentValues values = new ContentValues();
		values.put("sender", myId);
		values.put("receiver", contactId);
		values.put("filename", fileName);
		values.put("description", "");
		values.put("seen", 1);
		ctx.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_PICTURES, values);

		try {
			JSONObject obj = new JSONObject();
			obj.put("sender", myId);
			obj.put("receiver", contactId);
			obj.put("filename", fileName);
			obj.put("description", "");
			JSONArray sendArr = new JSONArray();
			sendArr.put(obj);
			SocketConnectionService.safeEmit("picture:send", sendArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs the JPEG as the request body.
	 *
	 * @return whether the server accepted it (2xx)
	 */
	private boolean upload() throws IOException {
		URL url = new URL("http://pictures.senior-app.example/" + myId + "/" + fileName);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/jpeg");
			conn.setFixedLengthStreamingMode((int) picture.length());

			InputStream in = new FileInputStream(picture);
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}

			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} finally {
			conn.disconnect();
		}
	}
}
