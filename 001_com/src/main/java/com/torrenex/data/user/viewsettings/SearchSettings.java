/*
 * Base search options, case matching and regex mode, both off by default; LogSearchSettings and
 * PackageSearchSettings extend it, and ViewSettings uses it directly for default search.
 */
package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

public class SearchSettings implements Serializable {
	
	private boolean matchCase = false;
	private boolean regex = false;
	
	public boolean isMatchCase() {
		return matchCase;
	}
	
	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}
	
	public boolean isRegex() {
		return regex;
	}
	
	public void setRegex(boolean regex) {
		this.regex = regex;
	}
	
}
