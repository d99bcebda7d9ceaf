/*
 * Bundles the beans of one type that were added, removed and updated, keeping the caller's
 * collections by reference and returning them unchanged from the getters. The constructor clears
 * the id of each added bean that is an AbstractXmlBean, and getAddedAndUpdated gives one pass over
 * added and then updated.
 */
package com.torrenex.util;

import com.google.common.collect.Iterables;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.Bean;

import java.io.Serializable;
import java.util.Collection;

/**
 * Represents changes to a set of Beans.
 */
public class BeanChangeSet<T extends Bean> implements Serializable {
    private Collection<T> added;
    private Collection<T> removed;
    private Collection<T> updated;
    private Class<T> type;

    /**
     * Creates a new BeanChangeSet. This constructor sets the id attribute of added entities to null.
     */
    public BeanChangeSet(Collection<T> updated, Collection<T> removed, Collection<T> added, Class<T> type) {
        super();
        this.added = added;
        this.removed = removed;
        this.updated = updated;
        this.type = type;
        // This changes the caller's bean objects in place, and a null added collection throws
        // here.
        for (Bean bean : added) {
            if (bean instanceof AbstractXmlBean) {
                AbstractXmlBean xmlBean = (AbstractXmlBean) bean;
                xmlBean.setId(null);
            }
        }
    }

    public Collection<T> getAdded() {
        return added;
    }

    public Collection<T> getRemoved() {
        return removed;
    }

    public Collection<T> getUpdated() {
        return updated;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * @return The combined added and updated configs.
     */
    public Iterable<T> getAddedAndUpdated() {
        // This is a lazy view, so later changes to either collection show through it.
        return Iterables.concat(added, updated);
    }

    public boolean isEmpty() {
        return added.size() == 0 && removed.size() == 0 && updated.size() == 0;
    }
}
