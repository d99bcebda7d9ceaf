package com.torrenex.agent.base.util;

import java.io.File;

/**
 * The analysis data kept for a snapshot file, in the directory <code>&lt;snapshot&gt;.analysis</code>
 * beside it.
 */
public class AnalysisFiles {

	/**
	 * Deletes the analysis data of a snapshot file, which is out of date once the file is written
	 * again.
	 */
	public static void deleteAnalysis(File snapshotFile) {
		delete(new File(snapshotFile.getPath() + ".analysis"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
