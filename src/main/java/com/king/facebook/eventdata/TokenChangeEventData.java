package com.king.facebook.eventdata;

/** The current token changed; "" stands for no token. */
public class TokenChangeEventData {
	public String oldToken;
	public String newToken;
}
