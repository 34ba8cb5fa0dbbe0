package com.king.facebook.eventdata;

/** Result of a game request: recipients and request id, or canceled, or the error. */
public class DialogEventData {
	public boolean success;
	public boolean canceled;
	public String[] recipients;
	public String requestId;
	public String errorMessage;
}
