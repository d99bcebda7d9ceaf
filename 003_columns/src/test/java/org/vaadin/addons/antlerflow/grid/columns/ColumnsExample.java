package org.vaadin.addons.antlerflow.grid.columns;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.vaadin.addons.antlerflow.grid.columns.storage.ColumnPreferenceContext;
import org.vaadin.addons.antlerflow.grid.columns.storage.ColumnPreferenceStorage;
import org.vaadin.addons.antlerflow.grid.columns.storage.JdbcColumnPreferenceStorage;

/** Column selector with its preference saved in H2 and in the browser's localStorage. */
public class ColumnsExample {

    record Person(String name, int age) {
    }

    static Grid<Person> grid() {
        Grid<Person> grid = new Grid<>();
        grid.addColumn(Person::name).setKey("name").setHeader("Name");
        grid.addColumn(Person::age).setKey("age").setHeader("Age");
        return grid;
    }

    /** The grid in a UI with a session stand-in, so element scripts are queued for reading back. */
    static Grid<Person> attached(Grid<Person> grid) {
        UI ui = new UI();
        ui.getInternals().setSession(new VaadinSession(null) {
            @Override
            public boolean hasLock() {
                return true;
            }
        });
        ui.add(grid);
        return grid;
    }

    /** Area, key and value of the browser storage write queued on the grid's UI. */
    static List<Object> storageWrite(Grid<Person> grid) {
        var internals = grid.getUI().orElseThrow().getInternals();
        internals.getStateTree().runExecutionsBeforeClientResponse();
        return internals.dumpPendingJavaScriptInvocations().stream()
                .map(p -> p.getInvocation())
                .filter(i -> i.getExpression().contains("setItem"))
                .findFirst().orElseThrow().getParameters().subList(0, 3);
    }

    public static void main(String[] args) {
        Grid<Person> grid = attached(grid());

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        var storage = new JdbcColumnPreferenceStorage(dataSource, () -> "alice");
        storage.initializeSchema();
        var context = new ColumnPreferenceContext(grid, "people");

        var selector = new ColumnSelector<>(grid, visibility -> {
            if (visibility == null) {
                storage.clear(context);
            } else {
                storage.save(context, visibility);
            }
        });
        selector.applyPreference(ColumnPreferences.decode("+name\n-age"));
        storage.save(context, selector.getVisibility());
        storage.load(context, stored -> System.out.println("saved in H2: " + ColumnPreferences.encode(stored)
                .replace("\n", " ")));
        selector.reset();
        storage.load(context, stored -> System.out.println("after reset: " + stored
                + ", visible " + selector.getVisibility()));

        // Browser storage runs its script through the grid's element.
        ColumnPreferenceStorage.localStorage().save(context, Map.of("age", false));
        System.out.println("localStorage script (area, key, value): " + storageWrite(grid));
    }
}
