/*
 * Enum of three plain constants that carries no data or methods.
 */
package com.torrenex.data.transactions;

public enum TimeRequirement {
	START_TIME, NEAREST_START_TIME, INCLUDED
}
