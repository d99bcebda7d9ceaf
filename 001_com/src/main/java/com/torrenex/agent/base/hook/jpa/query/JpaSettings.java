/*
 * Holds four on/off switches, all true at first. loadScripts reads them from a configuration node,
 * detach reads them from an attribute object, and attach writes them back. equals and hashCode
 * compare them field by field.
 */
package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

public class JpaSettings extends BaseConfig {

	/**
	 * attach passes these as the default values for the switches, in the order hibernate3,
	 * hibernate4, eclipseLink23, openJpa21; each matches its field's initial value.
	 */
	public static final boolean DEFAULT_ENABLED_1 = true, DEFAULT_ENABLED_2 = true, DEFAULT_ENABLED_3 = true,
			DEFAULT_ENABLED_4 = true;

	private static final String HIBERNATE3_KEY = "hibernate3";
	private static final String HIBERNATE4_KEY = "hibernate4";
	private static final String ECLIPSELINK23_KEY = "eclipseLink23";
	private static final String OPENJPA21_KEY = "openJpa21";

	private boolean hibernate3 = true;

	private boolean hibernate4 = true;

	private boolean eclipseLink23 = true;

	private boolean openJpa21 = true;

	public boolean isOpenJpa21() {
		return openJpa21;
	}

	public void setOpenJpa21(boolean openJpa21) {
		this.openJpa21 = openJpa21;
	}

	public boolean isHibernate3() {
		return hibernate3;
	}

	public void setHibernate3(boolean jDBC) {
		this.hibernate3 = jDBC;
	}

	public boolean isHibernate4() {
		return hibernate4;
	}

	public void setHibernate4(boolean jPA) {
		this.hibernate4 = jPA;
	}

	public boolean isEclipseLink23() {
		return eclipseLink23;
	}

	public void setEclipseLink23(boolean eclipseLink23) {
		this.eclipseLink23 = eclipseLink23;
	}

	@Override
	public void loadScripts(ConfigNode node) throws IOException {
		// The base settings load first; each switch then passes its current value as the fallback,
		// so a missing key leaves it unchanged.
		super.loadScripts(node);
		hibernate3 = node.getBoolean(HIBERNATE3_KEY, hibernate3);
		hibernate4 = node.getBoolean(HIBERNATE4_KEY, hibernate4);
		eclipseLink23 = node.getBoolean(ECLIPSELINK23_KEY, eclipseLink23);
		openJpa21 = node.getBoolean(OPENJPA21_KEY, openJpa21);
	}

	@Override
	public void detach(Object s) {
		// Reads each switch back from the attribute object, with its current value as the
		// fallback.
		hibernate3 = getBooleanAttribute(s, HIBERNATE3_KEY, hibernate3);
		hibernate4 = getBooleanAttribute(s, HIBERNATE4_KEY, hibernate4);
		eclipseLink23 = getBooleanAttribute(s, ECLIPSELINK23_KEY, eclipseLink23);
		openJpa21 = getBooleanAttribute(s, OPENJPA21_KEY, openJpa21);
	}

	@Override
	public void attach(Object s) {
		// Each switch is written with its own key and its default, so the keys read in detach and
		// loadScripts must match these.
		setBooleanAttributeIfChanged(s, HIBERNATE3_KEY, hibernate3, DEFAULT_ENABLED_1);
		setBooleanAttributeIfChanged(s, HIBERNATE4_KEY, hibernate4, DEFAULT_ENABLED_2);
		setBooleanAttributeIfChanged(s, ECLIPSELINK23_KEY, eclipseLink23, DEFAULT_ENABLED_3);
		setBooleanAttributeIfChanged(s, OPENJPA21_KEY, openJpa21, DEFAULT_ENABLED_4);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JpaSettings that = (JpaSettings)o;

		// Compares the same four flags that hashCode folds in, so equal settings also hash
		// equally.
		if (eclipseLink23 != that.eclipseLink23) {
			return false;
		}
		if (hibernate3 != that.hibernate3) {
			return false;
		}
		if (hibernate4 != that.hibernate4) {
			return false;
		}
		if (openJpa21 != that.openJpa21) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Each flag becomes 0 or 1 and is folded with the factor 31; all four true gives
		// ((1*31+1)*31+1)*31+1 = 30784.
		int result = (hibernate3 ? 1 : 0);
		result = 31 * result + (hibernate4 ? 1 : 0);
		result = 31 * result + (eclipseLink23 ? 1 : 0);
		result = 31 * result + (openJpa21 ? 1 : 0);
		return result;
	}
}
