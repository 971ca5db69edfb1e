/*
 * Stand-in for Google Play services Google+ sign-in (com.google.android.gms), for running the app
 * without the real service. It signs in only the account configured for "google" (see
 * stubs.signin.ConfiguredAccount).
 */
package com.google.android.gms.plus.model.people;

public class Person {

	public static class Name {

		private final String givenName;
		private final String familyName;

		public Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}
	}

	private final String id;
	private final Name name;

	public Person(String id, Name name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public Name getName() {
		return name;
	}
}
