package com.torrenex.data.user;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.file.SnapshotFileType;

import java.util.Date;

/**
 * A message in a user's inbox, optionally pointing at a snapshot file.
 */
public class InboxItem extends AbstractXmlBean {
    private String loginName;
    private Date date;
    private String name;
    private String message;
    private Long snapshotFileId;
    private SnapshotFileType snapshotFileType;
    private boolean itemRead;

    /**
     * The login name of the user whose inbox holds this item.
     */
    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        String old = this.loginName;
        this.loginName = loginName;
        fireBeanChanged(old, loginName);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        fireBeanChanged(old, date);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        fireBeanChanged(old, name);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        String old = this.message;
        this.message = message;
        fireBeanChanged(old, message);
    }

    public Long getSnapshotFileId() {
        return snapshotFileId;
    }

    public void setSnapshotFileId(Long snapshotFileId) {
        Long old = this.snapshotFileId;
        this.snapshotFileId = snapshotFileId;
        fireBeanChanged(old, snapshotFileId);
    }

    public SnapshotFileType getSnapshotFileType() {
        return snapshotFileType;
    }

    public void setSnapshotFileType(SnapshotFileType snapshotFileType) {
        SnapshotFileType old = this.snapshotFileType;
        this.snapshotFileType = snapshotFileType;
        fireBeanChanged(old, snapshotFileType);
    }

    public boolean isItemRead() {
        return itemRead;
    }

    public void setItemRead(boolean itemRead) {
        boolean old = this.itemRead;
        this.itemRead = itemRead;
        fireBeanChanged(old, itemRead);
    }
}
