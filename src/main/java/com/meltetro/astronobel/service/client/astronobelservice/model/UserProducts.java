/*
 * Pairs a username with a list of UserProduct entries; Lombok supplies both constructors, every
 * getter and every setter.
 */
package com.meltetro.astronobel.service.client.astronobelservice.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The in app products of a user
 */
@AllArgsConstructor @NoArgsConstructor @Getter
@Setter
public class UserProducts {
	private String username;
	private List<UserProduct> products;
}
