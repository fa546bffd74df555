/*
 * Request body for a chat completion, with a default model name and an initially empty message
 * list.
 */
package com.meltetro.commons.clients.openAI;

import java.util.ArrayList;
import java.util.List;

public class CompletionRequest {
	public String model = "gpt-4o-mini";
	/**
	 * Left at 0.0 unless set.
	 */
	public double temperature;
	public List<CompletionRequestMessage> messages = new ArrayList<CompletionRequestMessage>();
}
