/*
 * Holds a username paired with a list of BirthInfo charts; Lombok generates both constructors,
 * every getter and every setter.
 */
package com.meltetro.astronobel.service.client.astronobelservice.model;

import com.lorvezo.model.BirthInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The charts of a user
 */
@AllArgsConstructor @NoArgsConstructor @Getter
@Setter
public class UserCharts {
	private String username;
	private List<BirthInfo> charts;
}
