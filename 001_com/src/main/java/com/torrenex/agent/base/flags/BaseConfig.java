/*
 * Base for probe configurations that read and write their settings on XML elements held as plain
 * Objects. It reaches the element API by reflection and loads JDOM 2 classes by name. The static
 * helpers cache each reflected Method or Constructor in a static field on first use. They are
 * synchronized on the class, so calls from all threads run one at a time. loadScripts reads
 * compiled script class names from a ConfigNode tree for the element names a subclass returns from
 * getScriptNames and getEntryNames. loadScript and getEntryClassNames only find names after that
 * call, and the other public hooks default to nothing to load and everything enabled.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.ProfilingFeature;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.ScriptHandle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class BaseConfig implements Cloneable {
    /**
     * Maps a script element name to its compiled class name; stays null until loadScriptNames runs
     * while getScriptNames returns non-null.
     */
    private Map<String, String> scriptClassNames;
    /**
     * Maps an entry element name to the class names of its enabled entry scripts; stays null until
     * loadEntryScripts runs while getEntryNames returns non-null.
     */
    private Map<String, String[]> entryClassNames;
    /**
     * Reflected members are looked up on the class of the first element passed in and reused for
     * every later element.
     */
    private static Method getAttributeMethod;
    private static Method setAttributeMethod;
    private static Method getChildrenMethod;
    private static Method getNameMethod;
    private static Constructor<?> elementConstructor;
    private static Method addContentMethod;

    /**
     * Per-thread switch that starts as false in each thread via initialValue; while true, the
     * set...IfChanged helpers write even unchanged values.
     */
    private final static ThreadLocal<Boolean> strictMode = new ThreadLocal<Boolean>() {
        protected Boolean defaultValue() {
            return false;
        }

        @Override
        protected Boolean initialValue() {
            return defaultValue();
        }
    };

    public static void setStrictMode(final boolean strict) {
        strictMode.set(strict);
    }

    public static boolean isStrictMode() {
        return strictMode.get();
    }

    public BaseConfig() {
    }

    public abstract void attach(Object element);

    public abstract void detach(Object element);

    /**
     * The default becomes "true" or "false" and is passed as the fallback, so a missing attribute
     * yields defaultValue; any stored text other than "true" in any case parses as false.
     */
    protected static synchronized boolean getBooleanAttribute(final Object element, final String name, final boolean defaultValue) {
        final String value = getAttribute(element, name, Boolean.toString(defaultValue));
        return Boolean.parseBoolean(value);
    }

    /**
     * Calls getAttributeValue(name, default) on the element; reflection failures and exceptions
     * thrown by the call are rethrown wrapped in RuntimeException.
     */
    protected static synchronized String getAttribute(final Object element, final String name, final String defaultValue) {
        if (getAttributeMethod == null) {
            try {
                getAttributeMethod = element.getClass().getMethod("getAttributeValue", String.class, String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            return (String) getAttributeMethod.invoke(element, name, defaultValue);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only when the value differs from oldValue or strict mode is on for the current
     * thread; for example, newValue true with oldValue true writes nothing unless strict.
     */
    protected static synchronized void setBooleanAttributeIfChanged(final Object element, final String name, final boolean newValue, final boolean oldValue) {
        if (newValue != oldValue || isStrictMode()) {
            setAttribute(element, name, Boolean.toString(newValue));
        }
    }

    protected static synchronized void setIntAttributeIfChanged(final Object element, final String name, final int newValue, final int oldValue) {
        if (newValue != oldValue || isStrictMode()) {
            setAttribute(element, name, String.valueOf(newValue));
        }
    }

    /**
     * newValue must not be null, since equals is called on it; a null oldValue counts as a change.
     */
    protected static synchronized void setAttributeIfChanged(final Object element, final String name, final String newValue, final String oldValue) {
        if (!newValue.equals(oldValue) || isStrictMode()) {
            setAttribute(element, name, newValue);
        }
    }

    /**
     * Reflectively calls setAttribute(String, String) on the element, wrapping any failure in
     * RuntimeException.
     */
    protected static synchronized void setAttribute(final Object element, final String name, final String value) {
        if (setAttributeMethod == null) {
            try {
                setAttributeMethod = element.getClass().getMethod("setAttribute", String.class, String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            setAttributeMethod.invoke(element, name, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The addContent overload is found by its org.jdom2.Content parameter type, which
     * Class.forName loads by name on the first call.
     */
    protected static synchronized void addContent(final Object element, final Object content) {
        if (addContentMethod == null) {
            try {
                addContentMethod = element.getClass().getMethod("addContent", Class.forName("org.jdom2.Content"));
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            addContentMethod.invoke(element, content);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches child names ignoring case and returns a new list, empty when nothing matches;
     * getName is found on the parent's class and then invoked on each child.
     */
    protected static synchronized List<Object> getChildrenByName(final Object element, final String name) {
        if (getChildrenMethod == null) {
            try {
                getChildrenMethod = element.getClass().getMethod("getChildren");
                getNameMethod = element.getClass().getMethod("getName");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            final List<Object> result = new ArrayList<Object>();
            final List<Object> children = (List<Object>) getChildrenMethod.invoke(element);
            for (Object child : children) {
                final String childName = (String) getNameMethod.invoke(child);
                if (childName.equalsIgnoreCase(name)) {
                    result.add(child);
                }
            }
            return result;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an org.jdom2.Element with the given name through its String constructor, which is
     * found once and cached.
     */
    protected static synchronized Object createElement(final String name) {
        if (elementConstructor == null) {
            try {
                final Class<?> elementClass = Class.forName("org.jdom2.Element");
                elementConstructor = elementClass.getConstructor(String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            return elementConstructor.newInstance(name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads single script names first, then entry script lists; each step replaces its map only
     * when the matching names hook returns non-null.
     */
    public void loadScripts(ConfigNode configuration) throws IOException {
        loadScriptNames(configuration);
        loadEntryScripts(configuration);
    }

    /**
     * An element name contributes only if its element exists and has enabled="true" (default
     * false). Within it, each child named entry with a script child adds that script's
     * compiledClassName unless the script has enabled="false" (default true). Example: an enabled
     * group with three entries, one script disabled and one lacking compiledClassName, yields a
     * one-item array. Names with no collected class stay out of the map, so lookups return null,
     * not an empty array.
     */
    protected void loadEntryScripts(ConfigNode configuration) throws IOException {
        final String[] names = getEntryNames();
        if (names != null) {
            entryClassNames = new HashMap<String, String[]>();

            for (String name : names) {
                final ConfigNode config = ConfigKeys.findChildElement(configuration, name);
                if (config != null && config.getBoolean("enabled", false)) {
                    final Vector entries = config.getChildren();
                    final List<String> classNames = new ArrayList<String>();

                    for (int i = 0; i < entries.size(); i++) {
                        final ConfigNode entry = (ConfigNode) entries.get(i);
                        if (entry.getName().equals("entry")) {
                            final ConfigNode scriptElement = ConfigKeys.findChildElement(entry, "script");
                            if (scriptElement != null) {
                                final String className = scriptElement.getAttribute("compiledClassName");
                                if (className != null && scriptElement.getBoolean("enabled", true)) {
                                    classNames.add(className);
                                }
                            }
                        }
                    }
                    if (!classNames.isEmpty()) {
                        entryClassNames.put(name, classNames.toArray(new String[0]));
                    }
                }
            }
        }
    }

    /**
     * Unlike entry scripts, a single script counts only when its script element says
     * enabled="true" (default false); the parent element needs no enabled flag. Missing elements
     * or class names leave the name out of the map.
     */
    protected void loadScriptNames(ConfigNode configuration) throws IOException {
        final String[] names = getScriptNames();
        if (names != null) {
            scriptClassNames = new HashMap<String, String>();

            for (String name : names) {
                final ConfigNode config = ConfigKeys.findChildElement(configuration, name);
                if (config != null) {
                    final ConfigNode scriptElement = ConfigKeys.findChildElement(config, "script");
                    if (scriptElement != null && scriptElement.getBoolean("enabled", false)) {
                        final String className = scriptElement.getAttribute("compiledClassName");
                        if (className != null) {
                            scriptClassNames.put(name, className);
                        }
                    }
                }
            }
        }
    }

    /**
     * Load a script.
     */
    protected final ScriptHandle loadScript(final String propertyName) {
        // The class is resolved through the system class loader. Returns null when loadScriptNames
        // has not run or the name was not configured. It also returns null when instantiation
        // fails, after the Throwable is caught and its stack trace printed to standard error.
        final String className = getScriptClassName(propertyName);
        if (className != null) {
            try {
                return SessionLoader.instantiateClass(className, ClassLoader.getSystemClassLoader());
            } catch (Throwable e) {
                System.err.println("Could not load script for probe property " + propertyName);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null-safe lookup, so calls before loading return null.
     */
    private String getScriptClassName(String propertyName) {
        return scriptClassNames == null
                ? null
                : scriptClassNames.get(propertyName);
    }

    /**
     * Returns the class names of the compiled entry scripts.
     *
     * @return an array of class names or <code>null</code>.
     */
    protected final String[] getEntryClassNames(String propertyName) {
        return entryClassNames == null
                ? null
                : entryClassNames.get(propertyName);
    }

    /**
     * @return an array of element names for the entry script elements that must be loaded or <code>null</code>.
     */
    public String[] getEntryNames() {
        return null;
    }

    /**
     * @return an array of element names for the script elements that must be loaded or <code>null</code>.
     */
    public String[] getScriptNames() {
        return null;
    }

    /**
     * Default hooks: no child names, dependencies, entry class or wrapper class for any name, and
     * every name is enabled.
     */
    public String[] getChildNames(final String name) {
        return null;
    }

    public String[] getDependencies(final String name) {
        return null;
    }

    public Class getEntryClass(final String name) {
        return null;
    }

    public Class getWrapperClass(final String name) {
        return null;
    }

    public boolean isEnabled(final String name) {
        return true;
    }

    public void writeFile(final String fileName, final String elementName, final File cacheDirectory) throws IOException {
        // Nothing to do
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only that one name is rewritten; null and every other value pass through unchanged.
     */
    public static String mapProbeName(String value) {
        if ("builtin.ServletProbe".equals(value)) {
            return "builtin.HttpServerProbe";
        }
        return value;
    }

    /**
     * Reports CORE when this config differs from lastProbeConfig by equals, otherwise an empty
     * set; a null argument counts as different under Object's equals.
     */
    public EnumSet<ProfilingFeature> getCategories(BaseConfig lastProbeConfig) {
        if (!this.equals(lastProbeConfig)) {
            return EnumSet.of(ProfilingFeature.CORE);
        }
        return EnumSet.noneOf(ProfilingFeature.class);
    }
}
