package com.torrenex.b.labels;

/**
 * A label entry whose title may carry an alias
 */
public class LabelEntry extends CodedTitle {
    private String label;
    private int position;
    private boolean enabled;
    private String name;
    private String alias;

    LabelEntry (int code, String title, int position, boolean enabled) {
        super(code, title);
        this.position = position;
        this.enabled = enabled;

        // A title must not be null here, or indexOf throws. Only the first tab splits, so
        // "a\tb\tc" gives name "a" and alias "b\tc".
        int tabIndex = title.indexOf('\t');    // aliases are separated by a tab character
        if (tabIndex == -1) {
            this.name = title;
            this.label = this.name;
        }
        else {
            this.name = title.substring(0, tabIndex);
            this.alias = title.substring(tabIndex + 1);
            // For example "Heap\tMemory" yields name "Heap", alias "Memory" and label "Heap
            // (Memory)".
            this.label = this.name + " (" + this.alias + ")";
        }
    }

    /**
     * Get the label title without alias
     */
    public String getName () {
        return name;
    }

    /**
     * Get the preferred display name of the label, which is the alias if it exists
     */
    public String getDisplayName () {
        // Alias stays null when the title has no tab, so the plain name is shown.
        return (this.alias == null ? this.name : this.alias);
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled (boolean b) {
        enabled = b;
    }

    /**
     * Set the position of this label
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the key of this label entry, derived from its position
     */
    public String getKey() {
        // Position in base 36 with an "a" prefix, so position 35 gives "az" and 36 gives "a10";
        // changing the position changes the key.
        return "a" + Integer.toString(position, 36);
    }

    /**
     * Returns the label, including the alias if there is one
     */
    public String getLabel() {
        return label;
    }
}
