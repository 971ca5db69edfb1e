/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), for running the app without the real
 * service. It signs in only the account configured for "facebook" (see
 * stubs.signin.ConfiguredAccount); every callback is posted to the main looper.
 */
package com.facebook.model;

import java.util.Map;

/** A user as the Graph API names its fields: id, first_name, last_name, email. */
public class GraphUser {

	private final Map<String, Object> properties;

	public GraphUser(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getFirstName() {
		return (String) properties.get("first_name");
	}

	public String getLastName() {
		return (String) properties.get("last_name");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
