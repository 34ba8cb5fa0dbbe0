package com.king.facebook.eventdata;

/** Result of a login: the new token, or canceled, or the error. */
public class LoginEventData {
	public boolean success;
	public boolean canceled;
	public String accessToken;
	public String errorMessage;
}
