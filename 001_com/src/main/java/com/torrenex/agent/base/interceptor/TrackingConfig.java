/*
 * Holds the tracking ids and two filter flags that ExecutorInterceptor.setConfiguration reads and
 * passes to applyIdsWithFlags, and moves them to and from config storage. attach writes each id as
 * its own "id" child with a "value" attribute and writes each flag only if it differs from its
 * default. detach and loadScripts rebuild the id list from such children, dropping entries that
 * fail to parse. equals compares the list and both flags, while hashCode uses only the flags.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.flags.BaseConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration of the tracking ids and filter flags.
 */
public class TrackingConfig extends BaseConfig {
    /** Id key. */
    private static final String ID_KEY = "id";

    /** Value key. */
    private static final String VALUE_KEY = "value";

    /** Kotlin filtered key. */
    private static final String KOTLIN_FILTERED_KEY = "kotlinFiltered";
    
    /** Executor filtered key. */
    private static final String EXECUTOR_FILTERED_KEY = "executorFiltered";

    /** The default kotlin filtered flag. */
    public static final boolean DEFAULT_FLAG = false;
    
    /** The kotlin filtered flag. */
    private boolean kotlinFiltered = false;

    /** The default executor filtered flag. */
    public static final boolean DEFAULT_FLAG_2 = false;

    /** The executor filtered flag. */
    private boolean executorFiltered = false;

    /** List of ids to trace. */
    @NotNull
    private List<Integer> ids = new ArrayList<Integer>();

    /**
     * @return the ids
     */
    @NotNull
    public List<Integer> getIds() {
        // Returns the live list rather than a copy, so a caller that changes it changes this
        // config.
        return ids;
    }

    /**
     * @param ids the ids to set
     */
    public void setIds(@NotNull List<Integer> ids) {
        // Rejecting null keeps attach, detach and equals free of null checks on the list.
        java.util.Objects.requireNonNull(ids);
        this.ids = ids;
    }

    /**
     * @return the kotlin filtered flag
     */
    public boolean isKotlinFiltered() {
        // ExecutorInterceptor passes this value as the wrapper tracker's captureArguments setting.
        return kotlinFiltered;
    }

    /**
     * @param kotlinFiltered the kotlin filtered flag
     */
    public void setKotlinFiltered(boolean kotlinFiltered) {
        this.kotlinFiltered = kotlinFiltered;
    }

    /**
     * @return the executor filtered flag
     */
    public boolean isExecutorFiltered() {
        // ExecutorInterceptor passes this value as its capturing flag, which is handed to
        // beginTrace when tasks are wrapped.
        return executorFiltered;
    }

    /**
     * @param executorFiltered the executor filtered flag
     */
    public void setExecutorFiltered(boolean executorFiltered) {
        this.executorFiltered = executorFiltered;
    }

    @Override
    public void attach(Object host) {
        // Ids keep their list order and duplicates, one child element each.
        for (Integer id : ids) {
            Object idNode = createElement(ID_KEY);
            setAttribute(idNode, VALUE_KEY, String.valueOf(id));
            addContent(host, idNode);
        }

        setBooleanAttributeIfChanged(host, KOTLIN_FILTERED_KEY, kotlinFiltered, DEFAULT_FLAG);
        setBooleanAttributeIfChanged(host, EXECUTOR_FILTERED_KEY, executorFiltered, DEFAULT_FLAG_2);
    }

    @Override
    public void detach(Object host) {
        // Read the ids
        List existingChildren = getChildrenByName(host, ID_KEY);
        // A new list replaces the old one, so ids already held are dropped rather than merged with
        // the host's.
        ids = new ArrayList<Integer>();
        for (Object child : existingChildren) {
            try {
                // A value that fails to parse skips only that child; the other ids still load.
                ids.add(Integer.parseInt(getAttribute(child, VALUE_KEY, "")));
            } catch (NumberFormatException e) {
                // Skip entries that are not numbers
            }
        }
        // The current flag value is the fallback, so a host without the attribute leaves the flag
        // unchanged.
        kotlinFiltered = getBooleanAttribute(host, KOTLIN_FILTERED_KEY, kotlinFiltered);
        executorFiltered = getBooleanAttribute(host, EXECUTOR_FILTERED_KEY, executorFiltered);
    }

    @Override
    public void loadScripts(ConfigNode node) throws IOException {
        super.loadScripts(node);

        Vector children = node.getChildren();
        // Children are matched by name ignoring case, so "ID" and "Id" are read as ids too.
        ids = new ArrayList<Integer>();
        for (int i = 0; i < children.size(); ++i) {
            ConfigNode child = (ConfigNode)children.get(i);
            if (child.getName().equalsIgnoreCase(ID_KEY)) {
                try {
                    ids.add(Integer.parseInt(child.getAttribute(VALUE_KEY)));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        kotlinFiltered = node.getBoolean(KOTLIN_FILTERED_KEY, kotlinFiltered);
        executorFiltered = node.getBoolean(EXECUTOR_FILTERED_KEY, executorFiltered);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TrackingConfig other = (TrackingConfig)obj;
        if (!java.util.Objects.equals(ids, other.ids)) {
            return false;
        }
        if (kotlinFiltered != other.kotlinFiltered) {
            return false;
        }
        if (executorFiltered != other.executorFiltered) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Ids are left out, so configs that differ only in ids share a hash; equal configs still
        // hash alike. For example, kotlinFiltered true and executorFiltered false give 31.
        return 0x1f * (kotlinFiltered ? 1 : 0) + (executorFiltered ? 1 : 0);
    }
}
