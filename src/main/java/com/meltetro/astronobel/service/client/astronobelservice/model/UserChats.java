/*
 * Pairs a username with a list of Chat objects; Lombok generates both constructors, every getter
 * and every setter.
 */
package com.meltetro.astronobel.service.client.astronobelservice.model;

import com.meltetro.commons.chat.model.Chat;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The chats of a user
 */
@AllArgsConstructor @NoArgsConstructor @Getter
@Setter
public class UserChats {
	private String username;
	private List<Chat> chats;
}
