package org.vaadin.addons.antlerflow.grid.columns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vaadin.addons.antlerflow.grid.columns.ColumnsExample.grid;

import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.vaadin.addons.antlerflow.grid.columns.ColumnsExample.Person;
import org.vaadin.addons.antlerflow.grid.columns.storage.ColumnPreferenceContext;
import org.vaadin.addons.antlerflow.grid.columns.storage.ColumnPreferenceStorage;
import org.vaadin.addons.antlerflow.grid.columns.storage.InMemoryColumnPreferenceStorage;
import org.vaadin.addons.antlerflow.grid.columns.storage.JdbcColumnPreferenceStorage;

class ColumnsTest {

    static Map<String, Boolean> load(ColumnPreferenceStorage storage, ColumnPreferenceContext context) {
        List<Map<String, Boolean>> loaded = new ArrayList<>();
        storage.load(context, loaded::add);
        return loaded.get(0);
    }

    @Test
    void encodeDecodeKeepsOrderAndSkipsMalformedLines() {
        String encoded = ColumnPreferences.encode(ColumnPreferences.decode("+name\n-age\nx\n*bad\n-"));
        assertEquals("+name\n-age", encoded);
    }

    @Test
    void selectorAppliesPreferenceAndResetRestoresDefaults() {
        Grid<Person> grid = grid();
        List<Map<String, Boolean>> changes = new ArrayList<>();
        ColumnSelector<Person> selector = new ColumnSelector<>(grid, changes::add);

        selector.applyPreference(Map.of("age", false));
        assertEquals(Map.of("name", true, "age", false), selector.getVisibility());

        selector.reset();
        assertEquals(Map.of("name", true, "age", true), selector.getVisibility());
        assertEquals(1, changes.size());
        assertEquals(null, changes.get(0));
    }

    @Test
    void lastVisibleColumnStaysVisible() {
        Grid<Person> grid = grid();
        ColumnSelector<Person> selector = new ColumnSelector<>(grid, v -> { });

        selector.applyPreference(Map.of("name", false, "age", false));
        assertEquals(Map.of("name", true, "age", true), selector.getVisibility());

        selector.applyPreference(Map.of("age", false));
        var enabled = selector.getColumnCheckboxes().getItemEnabledProvider();
        assertFalse(enabled.test(grid.getColumnByKey("name")));
        assertTrue(enabled.test(grid.getColumnByKey("age")));
    }

    @Test
    void inMemoryStorageKeepsUsersApart() {
        String[] user = {"alice"};
        var storage = new InMemoryColumnPreferenceStorage(() -> user[0]);
        var context = new ColumnPreferenceContext(grid(), "people");
        storage.save(context, Map.of("age", false));

        user[0] = "bob";
        assertEquals(Map.of(), load(storage, context));
        user[0] = null;
        storage.save(context, Map.of("age", true));
        user[0] = "alice";
        assertEquals(Map.of("age", false), load(storage, context));
    }

    @Test
    void jdbcStorageRoundTripOnH2() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:columns;DB_CLOSE_DELAY=-1");
        var storage = new JdbcColumnPreferenceStorage(dataSource, () -> "alice");
        storage.initializeSchema();
        storage.initializeSchema();
        var context = new ColumnPreferenceContext(grid(), "people");

        storage.save(context, Map.of("name", true));
        storage.save(context, Map.of("age", false));
        assertEquals(Map.of("age", false), load(storage, context));

        storage.clear(context);
        assertEquals(Map.of(), load(storage, context));
    }

    @Test
    void browserStorageWritesUnderAreaAndKey() {
        Grid<Person> grid = ColumnsExample.attached(grid());

        ColumnPreferenceStorage.localStorage().save(new ColumnPreferenceContext(grid, "people"), Map.of("age", false));

        assertEquals(List.of("localStorage", "people", "-age"), ColumnsExample.storageWrite(grid));
    }
}
