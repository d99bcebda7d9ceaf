/*
 * Resolves installation paths once in a static initializer and reads typed settings. Two directory
 * layouts are supported, chosen from the location of this class. The properties file is optional.
 * Lookups fall back to the given defaults when neither a prefixed system property nor a file entry
 * exists. The data directory is resolved lazily, created on first use, and published as a system
 * property.
 */
package com.torrenex.server;

import com.welneria.framework.events.ReflectionHolder;
import com.welneria.framework.io.FileUtils;
import com.torrenex.server.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Locates installation files and reads settings; system properties "torrenex.<key>" take precedence
 * over torrenex.properties.
 */
public class Settings {

    /**
     * Read once at class load; changing the system property later has no effect.
     */
    private static final boolean integrationTest = Boolean.getBoolean("torrenex.integrationTest");
    private static final boolean demoMode = Boolean.getBoolean("torrenex.demo");
    private static final String WAR_FILE_NAME = "torrenex-web.war";
    private static final String PROPERTIES_FILE_NAME = "torrenex.properties";
    private static final String C3P0_CONFIG_FILE_NAME = "c3p0-config.xml";

    public static final String DB_DIR_NAME = "db";
    public static final String BACKUP_DIR_NAME = "backup";

    public static final String DB_TYPE_PROPERTY = "dbType";
    public static final String BUILTIN_DB_TYPE = "builtin";
    public static final String MYSQL_DB_TYPE = "mysql";
    public static final List<String> SUPPORTED_DB_TYPES = Arrays.asList(BUILTIN_DB_TYPE, MYSQL_DB_TYPE);

    public static final String WINDOW_TITLE_PROPERTY = "windowTitle";
    public static final String DEFAULT_WINDOW_TITLE = "torrenex";

    public static final String DEMO_DIR_NAME = "demo";

    /**
     * All of these except the data directory are set in the static initializer and never change
     * afterwards.
     */
    private static boolean developmentLayout;
    private static File installDir;
    private static File webArchive;
    private static Properties properties;
    private static URL log4jConfigUrl;
    private static File distDir;
    private static File demoDir;

    private static File dataDirectory;

    private static File c3p0ConfigFile;

    static {
        ReflectionHolder holder = ReflectionHolder.forClass(Settings.class);
        // The layout flag is set from holder.isPackaged(). When true, the first branch below is
        // used.
        developmentLayout = holder.isPackaged();
        installDir = holder.getDirectory();

        try {
            File propertiesFile;
            if (developmentLayout) {
                // Both layouts take the directory two levels above the class location, in
                // canonical form, as the install directory.
                installDir = new File(installDir, "../..").getCanonicalFile();
                webArchive = new File(installDir, "lib/web/" + WAR_FILE_NAME);
                propertiesFile = new File(installDir, PROPERTIES_FILE_NAME);
                c3p0ConfigFile = new File(installDir, C3P0_CONFIG_FILE_NAME);
                demoDir = new File(installDir, DEMO_DIR_NAME);
                distDir = installDir;
                log4jConfigUrl = new File(installDir, "log4j.properties").toURI().toURL();
            } else {
                installDir = new File(installDir, "../..").getCanonicalFile();
                webArchive = new File(installDir, "artifacts/web_war_embedded/" + WAR_FILE_NAME);
                // In this layout (the module folder) the properties, c3p0 config, demo and log4j files
                // are the ones the build ships, in src/main/resources.
                propertiesFile = new File(installDir, "src/main/resources/" + PROPERTIES_FILE_NAME);
                c3p0ConfigFile = new File(installDir, "src/main/resources/" + C3P0_CONFIG_FILE_NAME);
                demoDir = new File(installDir, "src/main/resources/" + DEMO_DIR_NAME);
                // Maven builds the agent jar beside the class directory, in target/agent.
                distDir = new File(installDir, "target");
                log4jConfigUrl = new File(installDir, "src/main/resources/log4j.properties").toURI().toURL();
            }

            // When the file is missing, properties stays null and every lookup returns its
            // default.
            if (propertiesFile.isFile()) {
                properties = FileUtils.loadProperties(propertiesFile);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static String getString(String key, String defaultValue) {
        return TextUtil.normalize(lookupProperty(key, defaultValue));
    }
    
    public static String lookupProperty(String key, String defaultValue) {
        // A system property with the prefix wins even when it is empty. File values are used only
        // when no such property is set.
        String systemProperty = System.getProperty("torrenex." + key);
        if (systemProperty != null) {
            return systemProperty;
        } else if (properties == null) {
            return defaultValue;
        } else {
            return properties.getProperty(key, defaultValue);
        }
    }
    
    /**
     * Values that are not a plain integer fall back to the default. For example, "abc" or " 16"
     * with a leading space gives defaultValue.
     */
    public static int getInt(String key, int defaultValue) {
        String value = lookupProperty(key, null);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = lookupProperty(key, null);
        if (value != null) {
            // Any present value other than a case-insensitive "true" gives false, not the default.
            // For example, "yes" yields false.
            return Boolean.parseBoolean(value);
        } else {
            return defaultValue;
        }
    }
    
    public static boolean isIntegrationTest() {
        return integrationTest;
    }

    public static boolean isDemo() {
        return demoMode;
    }

    public static File getWebArchive() {
        return webArchive;
    }

    public static URL getLog4jConfigUrl() {
        // Resolving the data directory first means it exists, and its system property is set,
        // before the URL is returned.
        getDataDirectory();
        return log4jConfigUrl;
    }

    public static File getDistDir() {
        return distDir;
    }

    public static File getDemoDir() {
        return demoDir;
    }

    /**
     * Resolved once and cached. The synchronization keeps concurrent first calls from creating
     * different directories.
     */
    public static synchronized File getDataDirectory() {
        if (dataDirectory == null) {
            try {
                // In integration tests without an explicit directory, a temp file is created and
                // then deleted. This gives a fresh unused path that is created as a directory
                // below.
                if (isIntegrationTest() && System.getProperty("torrenex.dataDirectory") == null) {
                    dataDirectory = File.createTempFile("torrenexData", "");
                    dataDirectory.delete();
                } else {
                    // Otherwise the dataDirectory setting is used, default "data", resolved
                    // against the working directory.
                    dataDirectory = new File(lookupProperty("dataDirectory", "data")).getCanonicalFile();
                }
                // The log subdirectory is created only together with a new data directory.
                if (!dataDirectory.exists()) {
                    dataDirectory.mkdirs();
                    new File(dataDirectory, "log").mkdir();
                }
                // Published under the unprefixed name dataDirectory, which lookupProperty does not
                // read.
                System.setProperty("dataDirectory", dataDirectory.getAbsolutePath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return dataDirectory;
    }

    public static File getC3p0ConfigFile() {
        return c3p0ConfigFile;
    }

    public static File getDbDirectory() {
        return new File(getDataDirectory(), DB_DIR_NAME);
    }

    public static File getBackupDirectory() {
        return new File(getDataDirectory(), BACKUP_DIR_NAME);
    }

    public static boolean isBuiltinDb() {
        // Surrounding whitespace is trimmed, but the match is case-sensitive: " builtin " counts,
        // "Builtin" does not.
        return lookupProperty(DB_TYPE_PROPERTY, BUILTIN_DB_TYPE).trim().equals(BUILTIN_DB_TYPE);
    }

    /**
     * Returned as looked up, without the normalization getString applies.
     */
    public static String getWindowTitle() {
        return lookupProperty(WINDOW_TITLE_PROPERTY, DEFAULT_WINDOW_TITLE);
    }
}
