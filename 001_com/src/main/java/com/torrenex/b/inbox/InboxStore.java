package com.torrenex.b.inbox;

import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.VM;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Implementing classes are responsible for storing and retrieving inbox items
 */
public interface InboxStore {
    /**
     * Stores a snapshot file for the user, tagged with the VM, call site name and kind.
     */
    void storeSnapshot(User user, SnapshotFile file, VM vm, String callSiteName, String kind);
    void saveTelemetryIds(Connection connection, List<VM> newVms) throws SQLException;
    /**
     * Removes stored inbox data older than the given time, using the caller's connection.
     */
    void deleteOlderThan(Connection connection, long time) throws SQLException;

    void addItem(InboxItem item);
    void removeItem(InboxItem item);
    Collection<InboxItem> listItems(User user);

    /**
     * Records a finished snapshot file of the VM; null if it could not be recorded.
     */
    SnapshotFile addSnapshotFile(VM vm, SnapshotFileType type, String name, File file, long uncompressedLength);
    /**
     * The recorded files that still exist, of the type (all types for null) and of the VM or the VMs below it (all
     * for null or the root group; a pool's instances for a pool).
     */
    Collection<SnapshotFile> getSnapshotFiles(SnapshotFileType type, VM vm);
    SnapshotFile getSnapshotFile(long id);
    /**
     * Stores the file's new name.
     */
    void renameSnapshotFile(SnapshotFile file);
    void removeSnapshotFile(SnapshotFile file);
}
