package com.torrenex.web.config.common.vmselect;

/**
 * How many JVMs a VmSelector chooses.
 */
public enum SelectionMode {
	SINGLE
}
