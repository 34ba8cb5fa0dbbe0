package com.king.facebook.eventdata;

/** An app link that the launch intent carried. */
public class AppLinkEventData {
	public String targetUrl;
}
