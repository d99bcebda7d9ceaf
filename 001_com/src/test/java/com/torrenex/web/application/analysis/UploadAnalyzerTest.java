package com.torrenex.web.application.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.web.upload.UploadWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import com.torrenex.agent.result.AttributeValue;

import org.junit.jupiter.api.Test;

class UploadAnalyzerTest {

    /** An uploaded JAR holding the given classes. */
    private static UploadWrapper upload(String fileName, Class<?>... classes) throws IOException {
        UploadWrapper wrapper = new UploadWrapper();
        wrapper.setFileName(fileName);
        wrapper.setUploadFile(File.createTempFile("upload", ".tmp"));
        try (OutputStream out = new FileOutputStream(wrapper.getUploadFile());
             JarOutputStream jar = new JarOutputStream(out)) {
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new ZipEntry(name));
                try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(jar);
                }
            }
        }
        return wrapper;
    }

    /** The class browser lists the scanned classes and package counts, and the method picker a class's methods. */
    @Test
    void scansUploadedArchives() throws Exception {
        UploadAnalyzer analyzer = new UploadAnalyzer();
        // A class in both uploads is counted once in its package.
        Collection<UploadWrapper> uploads = Arrays.asList(
                upload("a.jar", ApplicationInfo.class, UploadAnalyzer.class),
                upload("b.JAR", ApplicationInfo.class, UploadWrapper.class));
        CountDownLatch done = new CountDownLatch(1);
        analyzer.scanArchives(uploads, done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertEquals(3, analyzer.getScannedClasses().size());
        assertTrue(analyzer.getScannedClasses().contains(new ApplicationInfo(UploadWrapper.class.getName())));
        assertEquals(2, analyzer.getPackageSummaries().get(ApplicationInfo.class.getPackage().getName()).getCount());
        assertEquals(1, analyzer.getPackageSummaries().get(UploadWrapper.class.getPackage().getName()).getCount());

        Collection<AttributeValue> methods = analyzer.getMethods(ApplicationInfo.class.getName());
        assertTrue(methods.stream().map(AttributeValue::getMethodName).collect(Collectors.toList()).contains("getClassName"));

        // Clearing deletes the uploaded files and empties the results.
        analyzer.clear();
        assertTrue(analyzer.getScannedClasses().isEmpty());
        assertTrue(uploads.stream().noneMatch(u -> u.getUploadFile().exists()));
    }
}
