package com.apps.bsideme.clientmodule.misc;

public class CommunicationConstants {

	/** How the user signed in; stored as text in PREF_AUTH_TYPE. */
	public enum AuthType {
		/**
		 * The stored text is the constant's name, so renaming one leaves earlier stored values
		 * unmatched.
		 */
		NONE, BSIDEME, TWITTER, FACEBOOK
	}
}
