/*
 * Part of the stand-ins for the sign-in services (Facebook SDK 3.x, Google+ sign-in), for running
 * the app without the real services: the one account a tester has configured for each service.
 */
package stubs.signin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.util.Log;

/**
 * The account a sign-in stand-in signs in, read anew at each sign-in.
 *
 * Keys, for SERVICE facebook or google:
 *   signin.SERVICE.id, signin.SERVICE.first, signin.SERVICE.last, signin.SERVICE.email
 * A system property of that name wins; otherwise the key is read from a properties file: the one
 * named by the system property "signin.properties", else "stubs/signin.properties" relative to
 * the working directory. A service is configured only when all four keys are given.
 */
public class ConfiguredAccount {

	private static final String TAG = "sign-in stand-in";
	private static final String DEFAULT_FILE = "stubs/signin.properties";

	public final String id;
	public final String first;
	public final String last;
	public final String email;

	private ConfiguredAccount(String id, String first, String last, String email) {
		this.id = id;
		this.first = first;
		this.last = last;
		this.email = email;
	}

	/** The account configured for the service ("facebook" or "google"), or null if none. */
	public static ConfiguredAccount forService(String service) {
		Properties file = readFile();
		String prefix = "signin." + service + ".";
		String id = value(file, prefix + "id");
		String first = value(file, prefix + "first");
		String last = value(file, prefix + "last");
		String email = value(file, prefix + "email");
		if (id == null || first == null || last == null || email == null) {
			Log.i(TAG, "no " + service + " account configured (" + prefix + "id|first|last|email)");
			return null;
		}
		return new ConfiguredAccount(id, first, last, email);
	}

	private static String value(Properties file, String key) {
		String value = System.getProperty(key);
		if (value == null)
			value = file.getProperty(key);
		return value;
	}

	private static Properties readFile() {
		Properties properties = new Properties();
		File file = new File(System.getProperty("signin.properties", DEFAULT_FILE));
		if (file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "cannot read " + file, e);
			}
		}
		return properties;
	}
}
