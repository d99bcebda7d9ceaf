package com.torrenex.data.dashboard;

import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the group tree with data of type T for the group itself, for each VM directly in it
 * and its child groups. New data objects are instances of the data class.
 */
public class Group<T> implements Serializable {
    private final Class<?> dataClass;
    private final Group<T> parent;
    private final Map<VmIdentifier, Group<T>> groupChildren = new LinkedHashMap<>();
    private final Map<VM, T> vmDataMap = new LinkedHashMap<>();
    private T data;

    public Group(Class<?> dataClass, Group<T> parent) {
        this.dataClass = dataClass;
        this.parent = parent;
        this.data = createData();
    }

    @SuppressWarnings("unchecked")
    private T createData() {
        if (dataClass == null) {
            return null;
        }
        try {
            return (T) dataClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + dataClass.getName(), e);
        }
    }

    public Group<T> getParent() {
        return parent;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<VmIdentifier, Group<T>> getGroupChildren() {
        return groupChildren;
    }

    public Group<T> getOrCreateGroupChild(VmIdentifier identifier) {
        return groupChildren.computeIfAbsent(identifier, id -> new Group<>(dataClass, this));
    }

    public void removeGroupChild(VmIdentifier identifier) {
        groupChildren.remove(identifier);
    }

    public Map<VM, T> getVmDataMap() {
        return vmDataMap;
    }

    public T getOrCreateVmData(VM vm) {
        return vmDataMap.computeIfAbsent(vm, v -> createData());
    }

    public void setVmData(VM vm, T vmData) {
        vmDataMap.put(vm, vmData);
    }

    public boolean isEmpty() {
        return groupChildren.isEmpty() && vmDataMap.isEmpty();
    }
}
