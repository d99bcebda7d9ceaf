package com.torrenex.agent.tools.config;

import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.configfile.GroupFiles;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.vmdata.VmIdentifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ConfigExporterTest {

    /** A groupConfig element whose agent config holds only sampling options (or nothing). */
    private static String group(String path, int type, Integer overdueSeconds) {
        AgentGroupConfig config = new AgentGroupConfig();
        if (overdueSeconds != null) {
            SamplingOptions sampling = new SamplingOptions();
            sampling.setUsed(true);
            sampling.setOverdueMinimumSamplingSeconds(overdueSeconds);
            config.setSamplingOptions(sampling);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(bytes)) {
            encoder.writeObject(config);
        }
        String java = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "");
        return "<groupConfig path=\"" + path + "\" type=\"" + type + "\"><agentConfig>" + java + "</agentConfig></groupConfig>";
    }

    private static int overdueSeconds(File file) throws Exception {
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file))) {
            decoder.readObject(); // recording options
            decoder.readObject(); // transaction settings
            Object sampling = decoder.readObject();
            return assertInstanceOf(SamplingOptions.class, sampling).getOverdueMinimumSamplingSeconds();
        }
    }

    @Test
    void eachGroupGetsAFileWithItsOwnOrItsParentsSettingsAndStaleFilesGo(@TempDir File dir) throws Exception {
        File input = new File(dir, "export.xml");
        Files.write(input.toPath(), ("<recordingConfig version=\"2\">" + group("", 0, 7) + group("a", 0, null) + group("a/p", 2, 9)
            + "</recordingConfig>").getBytes(StandardCharsets.UTF_8));
        File agentDir = new File(dir, "agent");
        File stale = new File(agentDir, "config/old.cfg");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[0]);

        new ConfigExporter().export(input, agentDir);

        assertEquals(7, overdueSeconds(GroupFiles.getConfigFile(agentDir, "", false)));
        assertEquals(7, overdueSeconds(GroupFiles.getConfigFile(agentDir, "a", false)));
        assertEquals(9, overdueSeconds(GroupFiles.getConfigFile(agentDir, "a/p", true)));
        assertFalse(stale.exists());
    }

    @Test
    void anAgentInAPoolStartsWithThePoolsFile(@TempDir File dir) throws Exception {
        File input = new File(dir, "export.xml");
        Files.write(input.toPath(), ("<recordingConfig version=\"2\">" + group("", 0, 7) + group("g1/sub", 2, 9)
            + "</recordingConfig>").getBytes(StandardCharsets.UTF_8));

        new ConfigExporter().export(input, dir);

        assertEquals(9, GroupFiles.read(dir, "g1/sub").getSamplingOptions().getOverdueMinimumSamplingSeconds());
    }

    @Test
    void theServersExportGivesAFilePerGroup(@TempDir File dir) throws Exception {
        GroupConfig root = GroupConfig.createDefault();
        root.getSamplingOptions().setUsed(true);
        root.getSamplingOptions().setOverdueMinimumSamplingSeconds(7);
        GroupConfig pool = GroupConfig.createDefault(new VmIdentifier("a/p", VmType.POOL));
        pool.getSamplingOptions().setUsed(true);
        pool.getSamplingOptions().setOverdueMinimumSamplingSeconds(9);
        File input = new File(dir, "export.xml");
        ServerInitConfig export = new ServerInitConfig();
        export.getRecordingConfig().setGroupConfigs(List.of(root, pool));
        try (FileOutputStream out = new FileOutputStream(input)) {
            export.export(out);
        }

        new ConfigExporter().export(input, dir);

        assertEquals(7, overdueSeconds(GroupFiles.getConfigFile(dir, "", false)));
        assertEquals(9, overdueSeconds(GroupFiles.getConfigFile(dir, "a/p", true)));
    }
}
