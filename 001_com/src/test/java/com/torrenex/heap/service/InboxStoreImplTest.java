package com.torrenex.heap.service;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.persistence.XmlBeanStore;
import com.torrenex.util.SqlDialect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InboxStoreImplTest {

    private static ComboPooledDataSource pool;
    private static final List<InboxType> notified = new ArrayList<>();
    private static InboxStoreImpl store;
    private static User user;

    @BeforeAll
    static void openPool() throws Exception {
        pool = new ComboPooledDataSource("torrenex");
        // NON_KEYWORDS=USER as in c3p0-config.xml: UserManager keeps its beans in the table "user"
        pool.setJdbcUrl("jdbc:h2:mem:inbox;DB_CLOSE_DELAY=-1;NON_KEYWORDS=USER");
        SqlDialect.selectDialect("H2");
        UserManager userManager = new UserManager(new XmlBeanStore());
        user = new User();
        user.setLoginName("alice");
        userManager.store(user);
        store = new InboxStoreImpl((u, type) -> notified.add(type), userManager);
        store.postConstruct();
    }

    @AfterAll
    static void closePool() {
        pool.close();
    }

    @Test
    void storedSnapshotIsListedForItsUserAndRemoved() {
        SnapshotFile file = new SnapshotFile(42, "heap.hpz", SnapshotFileType.HEAP_DUMP, null, new Date(), new File("heap.hpz"), 0);
        store.storeSnapshot(user, file, null, "doWork", "Heap dump");
        assertEquals(InboxType.INBOX, notified.get(notified.size() - 1));

        InboxItem item = store.listItems(user).iterator().next();
        assertEquals("heap.hpz", item.getName());
        assertEquals(Long.valueOf(42), item.getSnapshotFileId());
        assertEquals(SnapshotFileType.HEAP_DUMP, item.getSnapshotFileType());
        assertEquals("Heap dump at doWork", item.getMessage());

        User other = new User();
        other.setLoginName("bob");
        assertTrue(store.listItems(other).isEmpty());

        store.removeItem(item);
        assertTrue(store.listItems(user).isEmpty());
    }

    @Test
    void deleteOlderThanDropsOnlyOldItems() throws Exception {
        InboxItem old = new InboxItem();
        old.setLoginName("carol");
        old.setDate(new Date(1000));
        old.setMessage("old");
        store.addItem(old);
        InboxItem recent = new InboxItem();
        recent.setLoginName("carol");
        recent.setDate(new Date(5000));
        recent.setMessage("recent");
        store.addItem(recent);

        try (Connection connection = pool.getConnection()) {
            store.deleteOlderThan(connection, 2000);
        }
        User carol = new User();
        carol.setLoginName("carol");
        List<String> left = new ArrayList<>();
        for (InboxItem item : store.listItems(carol)) {
            left.add(item.getMessage());
        }
        assertEquals(List.of("recent"), left);
    }
}
