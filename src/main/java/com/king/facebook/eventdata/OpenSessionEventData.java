package com.king.facebook.eventdata;

/** Result of open(): the checked token, or the error and whether the session expired. */
public class OpenSessionEventData {
	public boolean success;
	public boolean expired;
	public String accessToken;
	public String errorMessage;
}
