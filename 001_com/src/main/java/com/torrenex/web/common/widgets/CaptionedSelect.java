/*
 * List select that can show per-item captions from a map, falling back to the inherited caption
 * for items the map lacks or maps to null.
 */
package com.torrenex.web.common.widgets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CaptionedSelect<E> extends ListSelect<E> {
    public static <E> CaptionedSelect<E> fromCollection(Collection<E> items) {
        return new CaptionedSelect<>(null, items);
    }

    private Map<E, String> captions;

    public CaptionedSelect() {
        this(null, Collections.emptyList());
    }

    public CaptionedSelect(String caption, Collection<E> items) {
        super(caption);
        for (E item : items) {
            addItem(item);
        }
        setCaption(caption);
        setEmptySelectionAllowed(false);
        // Selects the first item in the collection's iteration order, so the no-empty-selection
        // rule holds from the start; an empty collection leaves the value null.
        if (!items.isEmpty()) {
            setValue(items.iterator().next());
        } else {
            setValue(null);
        }
        refresh();
    }

    public void setCaptions(Map<E, String> captions) {
        this.captions = captions;
    }

    @Override
    protected String getItemCaption(E itemId) {
        if (captions != null) {
            String caption = captions.get(itemId);
            if (caption != null) {
                return caption;
            }
        }
        return super.getItemCaption(itemId);
    }
}
