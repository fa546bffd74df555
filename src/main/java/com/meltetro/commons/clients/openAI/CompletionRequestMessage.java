/*
 * One role-and-content message in a completion request; the role defaults to "user".
 */
package com.meltetro.commons.clients.openAI;

public class CompletionRequestMessage {
	public String role = "user";
	public String content;

	public CompletionRequestMessage(String role, String content) {
		this.role = role;
		this.content = content;
	}

	public CompletionRequestMessage() {
	}

	/**
	 * Keeps the default "user" role.
	 */
	public CompletionRequestMessage(String content) {
		this.content = content;
	}
}
