package com.king.facebook.eventdata;

/** Result of the data access reauthorisation. */
public class DataAccessRefreshedData {
	public boolean success;
	public boolean canceled;
	public String declinedPermissions;
}
