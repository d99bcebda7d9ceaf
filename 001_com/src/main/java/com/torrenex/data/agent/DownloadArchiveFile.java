package com.torrenex.data.agent;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the agent directory into an archive of the requested type. The archive is written to
 * the download directory, or to a temporary file if there is none.
 */
public class DownloadArchiveFile implements ArchiveFile {
    private final File file;

    public DownloadArchiveFile(ArchiveFileType type, File agentDirectory, boolean vmUseSsl, File downloadDirectory) throws IOException {
        if (agentDirectory == null || !agentDirectory.isDirectory()) {
            throw new FileNotFoundException("agent directory " + agentDirectory + " not found");
        }
        file = downloadDirectory != null ? new File(downloadDirectory, type.getFileName()) : File.createTempFile("agent", ".zip");
        Path root = agentDirectory.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Path path : paths) {
                out.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public long getFileSize() {
        return file.length();
    }

    @Override
    public RemoteInputStream getRemoteInputStream() throws IOException {
        return new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(file))).export();
    }
}
