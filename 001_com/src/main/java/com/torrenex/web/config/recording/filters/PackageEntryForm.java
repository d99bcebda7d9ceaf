/*
 * Content-only edit form for plain package entries, with no extra fields.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.PackageEntry;

public class PackageEntryForm extends ContentEntryForm<PackageEntry> {

}
