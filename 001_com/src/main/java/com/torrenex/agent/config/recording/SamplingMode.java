/*
 * Chooses whether the listed packages are the only ones recorded or the ones left out; each
 * constant carries a long label for toString and a short one for getShortName.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.config.base.ShortNameProvider;

public enum SamplingMode implements ShortNameProvider {
	INCLUSIVE("Inclusive mode, record only the specified packages", "Inclusive, only record specified"),
	EXCLUSIVE("Exclusive mode, record all but the specified packages", "Exclusive, record all but specified");
	
	private String verbose;
	private String shortName;
	private SamplingMode(String verbose, String shortName) {
		this.verbose = verbose;
		this.shortName = shortName;
	}

	@Override
	public String getShortName() {
		return shortName;
	}
	
	@Override
	public String toString() {
		return verbose;
	}
}
