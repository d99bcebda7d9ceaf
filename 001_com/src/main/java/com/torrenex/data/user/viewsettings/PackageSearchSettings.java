/*
 * Adds two booleans, removeIntermediateNodes and matchStartsWith, to the inherited search flags;
 * both start true, while the inherited flags start false.
 */
package com.torrenex.data.user.viewsettings;

public class PackageSearchSettings extends SearchSettings {
	
	private boolean removeIntermediateNodes = true;
	private boolean matchStartsWith = true;
	
	public boolean isRemoveIntermediateNodes() {
		return removeIntermediateNodes;
	}
	
	public void setRemoveIntermediateNodes(boolean removeIntermediateNodes) {
		this.removeIntermediateNodes = removeIntermediateNodes;
	}
	
	public boolean isMatchStartsWith() {
		return matchStartsWith;
	}
	
	public void setMatchStartsWith(boolean matchStartsWith) {
		this.matchStartsWith = matchStartsWith;
	}
	
}
