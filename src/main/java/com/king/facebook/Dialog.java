/*
 * Shows a game-request dialog and turns its outcome into events on FacebookSdkWrapper's shared
 * event queue. The constructor registers one callback with the wrapper's callback manager, so it
 * relies on FacebookSdkWrapper.init having created that manager first. openDialog builds the
 * request content and shows it. The result arrives later through the registered callback, which
 * posts a success, cancel or error DialogEventData for the poller.
 */
package com.king.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.DialogEventData;
import com.king.logging.Logging;

import java.util.List;

public class Dialog {

	private static final String tag = FacebookDialog.class.getName();
	
	/**
	 * Bound to whatever activity ActivityHelper holds when this Dialog is constructed.
	 */
	private GameRequestDialog requestDialog = new GameRequestDialog(ActivityHelper.getInstance().getActivity());

	public Dialog() {
		Logging.logInfo(tag, "FacebookDialog Constructed");
		requestDialog.registerCallback(FacebookSdkWrapper.GetCallBackManager(), new FacebookCallback<GameRequestDialog.Result>() {
			// Replaced at the start of every callback, so each queued event gets its own object
			// and a later result cannot alter one already queued.
			DialogEventData dialogEventData = new DialogEventData();
		    @Override
		    public void onSuccess(GameRequestDialog.Result result) {
		    	Logging.logInfo(tag, "onSuccess " + result + " " + result.getRequestId());
		    	dialogEventData = new DialogEventData();
		    	List<String> recipients = result.getRequestRecipients();
		    	dialogEventData.success = true;
		    	// Copies the recipient list into an array sized exactly to the list.
		    	dialogEventData.recipients = recipients.toArray( new String[ recipients.size() ] );
		    	dialogEventData.requestId = result.getRequestId();
		    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dialogEventData));
		    }

		    @Override
		    public void onCancel() {
		    	Logging.logInfo(tag, "onCancel");
		    	dialogEventData = new DialogEventData();
		    	dialogEventData.success = false;
		    	dialogEventData.canceled = true;
		    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dialogEventData));
		    }

		    @Override
		    public void onError(FacebookException error) {
		    	Logging.logInfo(tag, "onError " + error);
		    	dialogEventData = new DialogEventData();
		    	dialogEventData.success = false;
		    	dialogEventData.errorMessage = error.toString();
		    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dialogEventData));
		    }
		});
	}
	
	public void openDialog(String title, String message, String data, String[] userIds, boolean showNonAppUsers) {
		
	    StringBuilder to = new StringBuilder();		// Comma-separated list of recipient ids
	    // Commas go only before non-first ids: {"a","b","c"} gives "a,b,c", and an empty array
	    // gives an empty string.
	    for (String id : userIds) {
	    	if (to.length() > 0) {
	    		to.append(",");
	    	}
	        to.append(id);
	    }
		
		GameRequestContent.Builder builder = new GameRequestContent.Builder().setTitle(title).setMessage(message).setData(data);
		// With showNonAppUsers set, the built recipient list is ignored and the filter limits the
		// picker to people not using the app.
		if (showNonAppUsers) {
			builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
		} else {
	        builder.setTo(to.toString());
		}
		
		GameRequestContent gameRequestContent = builder.build();
		requestDialog.show(gameRequestContent);
	}
	
}
