/*
 * Converts between server type strings and InteractType: "moderated_status" is UPLOAD and
 * "audio_question" is VOICEMAIL.
 */
package com.apps.bsideme.clientmodule.enumeration;

public enum InteractType {
	VOICEMAIL, UPLOAD;

	public static InteractType getType(String type) {
		// Unknown strings give null; a null argument throws NullPointerException.
		return type.equals("moderated_status") ? UPLOAD : (type.equals("audio_question") ? VOICEMAIL : null);
	}

	public static String getStringType(InteractType interactType) {
		return UPLOAD.equals(interactType) ? "moderated_status" : (VOICEMAIL.equals(interactType) ? "audio_question"
				: null);
	}
}
