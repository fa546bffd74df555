/*
 * A poll answer. Its inherited Translatable texts are the label shown to the user, action chooses
 * what PollsManager does when the answer is picked, and actionParameters supplies the localized
 * values that action needs. The constants fall into two groups: action values (ask-later,
 * dont-ask-again, email, playstore, open-url) and the parameter keys read by the matching action.
 */
package com.meltetro.commons.polls;

import java.util.HashMap;
import java.util.Map;

public class PollOption extends Translatable {

	public static final String ACTION_ASK_LATER = "ask-later";
	public static final String ACTION_DONT_ASK_AGAIN = "dont-ask-again";
	public static final String ACTION_MAIL = "email";
	public static final String ACTION_MAIL_DIALOG_MESSAGE = "mail.dialog.message";
	public static final String ACTION_MAIL_DIALOG_NO = "mail.dialog.no";
	public static final String ACTION_MAIL_DIALOG_OK = "mail.dialog.ok";
	public static final String ACTION_MAIL_DIALOG_TITLE = "mail.dialog.title";
	public static final String ACTION_MAIL_SEND_MESSAGE = "mail.send.message";
	public static final String ACTION_MAIL_SEND_TITLE = "mail.send.title";
	public static final String ACTION_MAIL_SEND_TO = "mail.send.to";
	public static final String ACTION_PLAYSTORE = "playstore";
	public static final String ACTION_PLAYSTORE_PACKAGE = "playstore.package";
	public static final String ACTION_URL = "open-url";
	public static final String ACTION_URL_ADDRESS = "address";
	
	private String action;
	/**
	 * Keys are the parameter constants above. Each value is itself a Translatable, so an address
	 * or a mail text can differ per language.
	 */
	private Map<String, Translatable> actionParameters = new HashMap<>();
	
	public String getAction() {
		return action;
	}
	
	public Map<String, Translatable> getActionParameters() {
		return actionParameters;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setActionParameters(Map<String, Translatable> actionParameters) {
		this.actionParameters = actionParameters;
	}

}
