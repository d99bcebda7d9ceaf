package com.torrenex.web.common.selector.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.web.common.selector.Selector.SelectorAction;
import com.torrenex.web.common.selector.actions.ExportAction;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.DialogAction;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.ui.dnd.DropEffect;
import com.vaadin.shared.ui.grid.DropLocation;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.components.grid.GridDropEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules every settings list rests on: what the user adds, edits, duplicates and deletes is
 * reported as a change set, a reordering reaches the save, and an edit dialog refuses an empty
 * name.
 */
class SelectorChangeSetTest {

	public static class Item extends AbstractXmlBean {
		private String name = "";

		public Item() {
		}

		Item(long id, String name) {
			setId(id);
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			String old = this.name;
			this.name = name;
			fireBeanChanged(old, name);
		}
	}

	/** Form of the edit dialog: the name is required. */
	static class NameForm extends AbstractEditForm<Item> {
		TextField nameField;

		@Override
		protected void createFields() {
			bindField(nameField = createTextField("name", "Name", "Please enter a name"), Item::getName, Item::setName);
		}
	}

	static class ItemSelector extends SelectorBase<Item> {
		private final List<Item> stored;
		private final boolean withDialog;
		List<Item> saved;
		NameForm form;

		ItemSelector(List<Item> stored, boolean withDialog) {
			this.stored = stored;
			this.withDialog = withDialog;
			initSelector();
		}

		@Override
		protected AbstractEditForm<Item> createDataProvider() {
			form = withDialog ? new NameForm() : null;
			return form;
		}

		@Override
		protected Item createDefaultItem() {
			return new Item();
		}

		@Override
		public String getSelectorId() {
			return "items";
		}

		@Override
		protected Collection<? extends Item> loadItems() {
			return stored;
		}

		@Override
		protected void saveItems(List<Item> items) {
			saved = items;
		}

		@Override
		public Class<Item> getItemClass() {
			return Item.class;
		}

		@Override
		public String getItemName(boolean plural) {
			return plural ? "items" : "item";
		}

		@Override
		protected boolean isConfirmDeletion() {
			return false;
		}
	}

	private static List<Item> stored() {
		return List.of(new Item(1, "a"), new Item(2, "b"), new Item(3, "c"));
	}

	private static List<String> names(Collection<Item> items) {
		return items.stream().map(Item::getName).collect(Collectors.toList());
	}

	@AfterEach
	void clearUi() {
		UI.setCurrent(null);
	}

	@Test
	void addEditDuplicateAndDeleteFormTheChangeSet() {
		ItemSelector selector = new ItemSelector(stored(), false);
		List<Item> loaded = selector.getBeanList();
		Item a = loaded.get(0);
		Item b = loaded.get(1);
		Item c = loaded.get(2);

		selector.addNew();
		b.setName("b2");
		selector.onSubmit(b, SelectorAction.EDIT);
		selector.select(c);
		new ExportAction<>(selector).execute();
		selector.clearSelection();
		selector.select(a);
		selector.deleteSelected();

		BeanChangeSet<Item> changes = selector.getChangeSet();
		assertEquals(List.of("b2"), names(changes.getUpdated()));
		assertEquals(List.of(a), new ArrayList<>(changes.getRemoved()));
		List<String> added = names(changes.getAdded());
		Collections.sort(added);
		assertEquals(List.of("", "c"), added);
		for (Item item : changes.getAdded()) {
			assertNull(item.getId());
		}
		assertEquals(List.of("b2", "c", "", "c"), names(selector.getBeanList()));

		// a bean added and deleted again was never stored, so it is no deletion either
		Item added2 = new Item();
		selector.addBean(added2);
		selector.deleteBean(added2);
		assertEquals(1, selector.getChangeSet().getRemoved().size());
		assertEquals(2, selector.getChangeSet().getAdded().size());
	}

	@Test
	void reorderedBeansAreSavedInTheirNewOrder() {
		ItemSelector selector = new ItemSelector(stored(), false);
		List<Item> loaded = selector.getBeanList();

		selector.onDrop(loaded.get(2), new GridDropEvent<>(selector.getGrid(), Collections.emptyMap(), DropEffect.MOVE, null,
				loaded.get(0), DropLocation.ABOVE, null));
		selector.onDrop(loaded.get(0), new GridDropEvent<>(selector.getGrid(), Collections.emptyMap(), DropEffect.MOVE, null,
				loaded.get(1), DropLocation.BELOW, null));
		// a row dropped onto itself stays where it is
		selector.onDrop(loaded.get(1), new GridDropEvent<>(selector.getGrid(), Collections.emptyMap(), DropEffect.MOVE, null,
				loaded.get(1), DropLocation.BELOW, null));
		selector.save();

		assertEquals(List.of("c", "b", "a"), names(selector.saved));
	}

	@Test
	void editDialogRefusesEmptyName() {
		UI ui = new UI() {
			@Override
			protected void init(VaadinRequest request) {
			}
		};
		UI.setCurrent(ui);
		ItemSelector selector = new ItemSelector(stored(), true);

		selector.addNew();
		DialogAction dialog = (DialogAction) ui.getWindows().iterator().next();
		dialog.onOk();
		assertEquals(3, selector.getBeanList().size());
		assertTrue(ui.getWindows().contains(dialog));

		selector.form.nameField.setValue("d");
		dialog.onOk();
		assertEquals(List.of("a", "b", "c", "d"), names(selector.getBeanList()));
		assertTrue(ui.getWindows().isEmpty());
	}
}
