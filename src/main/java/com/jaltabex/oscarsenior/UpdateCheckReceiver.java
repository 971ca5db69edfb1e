/*
 * Checks for and applies an app update when its broadcast arrives. A background thread sends a
 * HEAD request to the update URL from ConfigManager and compares the Last-Modified header with the
 * installed package's lastUpdateTime. If the remote file is newer, DownloadNewApkTask saves it to
 * the app's files directory. If the download succeeds and the archive has the same package name
 * and signatures as the installed app, the task installs it with "pm install -r" through su. Any
 * failure is printed and the update is skipped.
 */
package com.jaltabex.oscarsenior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;

public class UpdateCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final ConfigManager cm = new ConfigManager(context);
		
		final String apkUrl = cm.getUpdateUrl();
		
		// onReceive runs on the main thread, so the network request happens on a separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpHead httpRequest = new HttpHead(apkUrl);
					HttpClient client = new DefaultHttpClient();
					
					HttpResponse response = client.execute(httpRequest);
					// A HEAD response has no body, so the connection can be shut down before the
					// headers are read.
					client.getConnectionManager().shutdown();
					
					/*	Make a substring of the value of the "Last-Modified"
					 * 	header, form of "Last-Modified: [date]".
					 * 	Add 2 to offset ": ".
					 */
					String dateString = response.getHeaders("Last-Modified")[0].toString();
					int dateStart = dateString.indexOf(": ") + 2;
					
					// The header value is in the HTTP date format, which DateUtils.parseDate
					// handles.
					Date d = DateUtils.parseDate(dateString.substring(dateStart));
					long remoteTimestamp = d.getTime();
					
					PackageManager pm = context.getPackageManager();
					PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
					long installedTimestamp = packageInfo.lastUpdateTime;
					
					// Both sides are epoch milliseconds, so a file modified after the last install
					// or update triggers a download.
					if (remoteTimestamp > installedTimestamp) {
						new DownloadNewApkTask(context).execute(apkUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private class DownloadNewApkTask extends AsyncTask<String, Void, Boolean> {
		private final Context context;

		DownloadNewApkTask(Context context) {
			this.context = context;
		}

		/**
		 * Returns true only when the archive parses, carries this app's package name, and has a
		 * signature array equal to the installed one, element by element in order.
		 */
		private boolean hasMatchingSignature(String apkPath) {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| !context.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			try {
				PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				return installedInfo.signatures != null
						&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			
			try {
				URL apkUrl = new URL(params[0]);
				connection = (HttpURLConnection) apkUrl.openConnection();
				connection.connect();

				// Any status other than 200 ends the task without creating or changing the file.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}

				input = connection.getInputStream();
				// Each download overwrites the file saved by the previous one.
				output = new FileOutputStream(context.getFilesDir().getAbsolutePath()
						+ "/Oscar.apk");

				byte buffer[] = new byte[4096];
				int bytesRead;
				// Copies the stream in 4096-byte chunks until read returns -1 at the end of the
				// stream.
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					// Both streams are closed even on failure; an IOException while closing is
					// ignored so that the connection is still disconnected.
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}

				if (connection != null) {
					connection.disconnect();
				}
			}

			// Reached only after the copy loop finishes, so true means the whole body was written.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This path must match the one doInBackground writes to.
			String apkPath = context.getFilesDir().getAbsolutePath() + "/Oscar.apk";
			if (result && hasMatchingSignature(apkPath)) {
				try {
					String installString = "pm install -r " + apkPath;
					// The command string is passed to su as one -c argument; the -r flag replaces
					// the installed app and keeps its data.
					Runtime.getRuntime().exec(
							new String[] { "su", "-c", installString });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
