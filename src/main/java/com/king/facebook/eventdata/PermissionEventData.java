package com.king.facebook.eventdata;

/** Result of a permission request: the permissions newly granted, in the field of their kind. */
public class PermissionEventData {
	public boolean success;
	public boolean canceled;
	public String accessToken;
	public String[] readPermissions;
	public String[] publishPermissions;
	public String errorMessage;
}
