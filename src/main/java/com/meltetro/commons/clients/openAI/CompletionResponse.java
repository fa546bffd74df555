/*
 * Parsed completion reply: id, creation time, candidate choices and token usage.
 */
package com.meltetro.commons.clients.openAI;

import java.util.List;

public class CompletionResponse {
	public String id;
	public Long created;
	public List<CompletionResponseChoice> choices;
	public CompletionResponseUsage usage;
}
