package com.torrenex.data.config.sets;

import com.torrenex.agent.config.base.AbstractXmlBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named, reusable list of configuration items.
 */
public abstract class AbstractSet<T> extends AbstractXmlBean {
    private String name;
    private List<T> items = new ArrayList<>();

    protected AbstractSet() {
    }

    protected AbstractSet(String name, Collection<? extends T> items) {
        this.name = name;
        this.items = new ArrayList<>(items);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        fireBeanChanged(old, name);
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        List<T> old = this.items;
        this.items = items;
        fireBeanChanged(old, items);
    }
}
