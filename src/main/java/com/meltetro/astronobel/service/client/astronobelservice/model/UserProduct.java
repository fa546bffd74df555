/*
 * Holds one product entry with a name, a quantity and a lastUpdated long; Lombok generates
 * constructors, accessors and equality.
 */
package com.meltetro.astronobel.service.client.astronobelservice.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * equals and hashCode compare all three fields, so two entries match only when name, quantity and
 * lastUpdated are all equal.
 */
@AllArgsConstructor @NoArgsConstructor @EqualsAndHashCode
@Getter @Setter
public class UserProduct {
	private String name;
	private long quantity;
	private long lastUpdated;
}
