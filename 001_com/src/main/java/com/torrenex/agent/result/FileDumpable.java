/*
 * Contract for results that can write their content to a file and report a size.
 */
package com.torrenex.agent.result;

import java.io.File;
import java.io.IOException;

public interface FileDumpable {

	void writeTo(File file) throws IOException;

	long getSize();

}
