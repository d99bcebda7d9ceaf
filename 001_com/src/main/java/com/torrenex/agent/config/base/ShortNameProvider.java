/*
 * Supplies a short name string for whatever type implements it.
 */
package com.torrenex.agent.config.base;

public interface ShortNameProvider {

	String getShortName();
}
