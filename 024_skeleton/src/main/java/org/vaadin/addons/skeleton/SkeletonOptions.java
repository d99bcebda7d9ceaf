package org.vaadin.addons.skeleton;

import java.io.Serializable;

/**
 * Appearance options for {@link Skeleton}.
 */
public final class SkeletonOptions implements Serializable {

    /**
     * Which elements become bones.
     */
    public enum Depth {
        /**
         * Leaf elements (the default).
         */
        LEAVES,
        /**
         * Direct children.
         */
        CHILDREN
    }

    /**
     * Skeleton animation style.
     */
    public enum Animation {
        /**
         * Animated light sweep (the default).
         */
        SHIMMER,
        /**
         * Gentle fade in and out.
         */
        PULSE,
        /**
         * Static, no motion.
         */
        NONE
    }

    /**
     * These initial values match what the setters fall back to on null.
     */
    private Depth depth = Depth.LEAVES;
    private Animation animation = Animation.SHIMMER;
    private boolean textLines = true;

    /**
     * Instances come only from defaults(), which returns a new mutable object each call, so
     * configuring one never affects another.
     */
    private SkeletonOptions() {
    }

    /**
     * Returns the default options.
     */
    public static SkeletonOptions defaults() {
        return new SkeletonOptions();
    }

    /**
     * Sets which elements become bones. Null selects {@link Depth#LEAVES}.
     */
    public SkeletonOptions depth(Depth depth) {
        // Null falls back to the default, so getDepth never returns null. SkeletonOverlay relies
        // on this when it calls name().
        this.depth = depth == null ? Depth.LEAVES : depth;
        // Returns this so calls can be chained.
        return this;
    }

    /**
     * Sets the animation style. Null selects {@link Animation#SHIMMER}.
     */
    public SkeletonOptions animation(Animation animation) {
        this.animation = animation == null ? Animation.SHIMMER : animation;
        return this;
    }

    /**
     * Sets whether text renders as text-line bones. Defaults to {@code true}.
     */
    public SkeletonOptions textLines(boolean textLines) {
        this.textLines = textLines;
        return this;
    }

    /**
     * The depth strategy for this configuration.
     */
    public Depth getDepth() {
        return depth;
    }

    /**
     * The animation style for this configuration.
     */
    public Animation getAnimation() {
        return animation;
    }

    /**
     * Whether text renders as text-line bones.
     */
    public boolean isTextLines() {
        return textLines;
    }
}
