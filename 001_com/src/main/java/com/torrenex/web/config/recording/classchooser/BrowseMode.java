/*
 * Lists the three ways a chooser finds names: running JVMs, scanned archives, or typing them by
 * hand.
 */
package com.torrenex.web.config.recording.classchooser;

public enum BrowseMode
{
   BROWSE_VMS, BROWSE_ARCHIVES, MANUAL
}
