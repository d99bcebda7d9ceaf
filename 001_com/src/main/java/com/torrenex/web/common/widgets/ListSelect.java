/*
 * A native select whose options come from an internal ArrayList wrapped in a ListDataProvider.
 * Callers change the list through addItem and clearItems, then call refresh so the component sees
 * the change. Because empty selection is turned off, refresh also picks a value when none is set.
 * The class also holds a validator, which starts as always-pass, for callers to store and read
 * back.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.vaadin.CustomNativeSelect;
import com.vaadin.data.Validator;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.ItemCaptionGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A native select backed by a modifiable list of items
 */
@SuppressWarnings("serial")
public class ListSelect<T> extends CustomNativeSelect<T> {

    private ListDataProvider<T> dataProvider;
    private List<T> items;
    private Validator<T> validator;

    public ListSelect() {
        this(null);
    }

    public ListSelect(String caption) {
        super(caption);
        items = new ArrayList<>();
        // The provider wraps the same list object, so addItem and clearItems change its contents.
        // The component only shows those changes after refresh.
        dataProvider = new ListDataProvider<>(items);
        validator = Validator.alwaysPass();
        setEmptySelectionAllowed(false);
        setDataProvider(dataProvider);
        // Captions are routed through getItemCaption, so an override of that method decides the
        // option text.
        setItemCaptionGenerator((ItemCaptionGenerator<T> & Serializable) this::getItemCaption);
    }

    public ListDataProvider<T> getListDataProvider() {
        return dataProvider;
    }

     public void refresh() {
        dataProvider.refreshAll();
        // If no value is set, the first list item becomes the value. For example, after
        // clearItems, addItem(a), addItem(b) and refresh with no value, a is selected. An empty
        // list sets the value to null.
        if (getValue() == null && !isEmptySelectionAllowed()) {
            if (dataProvider.getItems().size() > 0) {
                setValue(dataProvider.getItems().iterator().next());
            } else {
                setValue(null);                    
            }
        }
        updateInitialItems();
    }

    public void setDefaultValidator(final @NotNull Validator<T> validator) {
        this.validator = validator;
    }

    public Validator<T> getDefaultValidator() {
        return validator;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live backing list, not a copy. Changes made to it need refresh to appear.
     */
    public List<T> getItemList() {
        return items;
    }

    @Override
    public DataProvider getDataProvider() {
        return getListDataProvider();
    }
}
