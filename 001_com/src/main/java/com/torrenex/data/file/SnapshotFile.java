package com.torrenex.data.file;

import com.torrenex.agent.config.base.AbstractBean;
import com.torrenex.data.vmdata.VM;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A stored snapshot file of a VM.
 */
public class SnapshotFile extends AbstractBean implements Serializable {
    private final long id;
    private String name;
    private final SnapshotFileType type;
    private final VM vm;
    private final Date dateCreated;
    private final File file;
    private final long uncompressedLength;

    public SnapshotFile(long id, String name, SnapshotFileType type, VM vm, Date dateCreated, File file, long uncompressedLength) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.vm = vm;
        this.dateCreated = dateCreated;
        this.file = file;
        this.uncompressedLength = uncompressedLength;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        fireBeanChanged(oldName, name);
    }

    public SnapshotFileType getType() {
        return type;
    }

    public VM getVm() {
        return vm;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public File getFile() {
        return file;
    }

    public long getUncompressedLength() {
        return uncompressedLength;
    }

    /**
     * The name a download of the file gets.
     */
    public String getTargetFileName() {
        return name + "." + type.getExtension();
    }
}
