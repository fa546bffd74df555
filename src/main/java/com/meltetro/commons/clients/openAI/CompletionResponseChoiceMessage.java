package com.meltetro.commons.clients.openAI;

/**
 * Role and text of one returned completion message.
 */
public class CompletionResponseChoiceMessage {
	public String role;
	public String content;
}
