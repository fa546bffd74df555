package com.meltetro.commons.clients.openAI;

/**
 * Token counts for the prompt, the completion and the whole request.
 */
public class CompletionResponseUsage {
	public int promptTokens;
	public int completionTokens;
	public int totalTokens;
}
