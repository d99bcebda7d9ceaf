/*
 * String combo box listing enum constants by toString, or given strings, with no empty choice.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.ComboBox;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class EnumComboBox extends ComboBox<String> {
    public EnumComboBox(String caption, Class<? extends Enum> enumeration) {
        this(caption, Arrays.stream(enumeration.getEnumConstants()).map(Object::toString).collect(Collectors.toList()));
    }

    public EnumComboBox(String caption, Collection<String> items) {
        super(caption, items);

        setEmptySelectionAllowed(false);
        // Optional::of turns any typed text into a new value as is, so values outside the list are
        // accepted.
        setNewItemProvider((ComboBox.NewItemProvider & Serializable) Optional::of);
    }
}
