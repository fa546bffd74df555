package com.meltetro.commons.clients.openAI;

/**
 * One candidate answer in a completion response, with its position, message and finish reason.
 */
public class CompletionResponseChoice {
	public int index;
	public CompletionResponseChoiceMessage message;
	public String finishReason;
}
