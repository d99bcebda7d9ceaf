package com.torrenex.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassNamesTest {

	@Test
	void unzipMakesTheFolderOfAFileThatHasNoDirectoryEntry(@TempDir File dir) throws Exception {
		File zip = new File(dir, "in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("lib/a.txt"));
			out.write("abc".getBytes(StandardCharsets.UTF_8));
		}
		ClassNames.unzip(zip, dir);
		assertEquals("abc", Files.readString(new File(dir, "lib/a.txt").toPath()));
	}
}
