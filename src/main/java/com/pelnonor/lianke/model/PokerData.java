/*
 * Holds one Special; a new instance has none until setSpecial is called.
 */
package com.pelnonor.lianke.model;

/**
 * A daily-cut card. A null special marks a filler card.
 */
public class PokerData {

	private Special special;

	public Special getSpecial() {
		return special;
	}

	public void setSpecial(Special special) {
		this.special = special;
	}
}
