package com.king.facebook;

import com.king.facebook.eventdata.AppLinkEventData;
import com.king.facebook.eventdata.DataAccessExpiredData;
import com.king.facebook.eventdata.DataAccessRefreshedData;
import com.king.facebook.eventdata.DialogEventData;
import com.king.facebook.eventdata.LoginEventData;
import com.king.facebook.eventdata.OpenSessionEventData;
import com.king.facebook.eventdata.PermissionEventData;
import com.king.facebook.eventdata.TokenChangeEventData;

/**
 * One entry of the event queue that the engine drains with FacebookSdkWrapper.pollEvents():
 * the kind of event and its data object, whose fields the engine reads.
 */
public class SdkEvent {

	public static final int LOGIN = 0;
	public static final int OPEN_SESSION = 1;
	public static final int TOKEN_CHANGE = 2;
	public static final int DATA_ACCESS_EXPIRED = 3;
	public static final int DATA_ACCESS_REFRESHED = 4;
	public static final int DIALOG = 5;
	public static final int PERMISSION = 6;
	public static final int APP_LINK = 7;

	public final int type;
	public final Object data;

	private SdkEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	static SdkEvent create(LoginEventData data) { return new SdkEvent(LOGIN, data); }
	static SdkEvent create(OpenSessionEventData data) { return new SdkEvent(OPEN_SESSION, data); }
	static SdkEvent create(TokenChangeEventData data) { return new SdkEvent(TOKEN_CHANGE, data); }
	static SdkEvent create(DataAccessExpiredData data) { return new SdkEvent(DATA_ACCESS_EXPIRED, data); }
	static SdkEvent create(DataAccessRefreshedData data) { return new SdkEvent(DATA_ACCESS_REFRESHED, data); }
	static SdkEvent create(DialogEventData data) { return new SdkEvent(DIALOG, data); }
	static SdkEvent create(PermissionEventData data) { return new SdkEvent(PERMISSION, data); }
	static SdkEvent create(AppLinkEventData data) { return new SdkEvent(APP_LINK, data); }
}
