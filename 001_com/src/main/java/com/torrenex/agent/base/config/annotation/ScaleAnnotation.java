/*
 * Copies a measurement-style annotation into a fixed Measurement view with a Unit2 mode, an int
 * scale and a stacked flag. The constructor reads "value", "scale" and "stacked" in that order
 * through readAttribute. Every accessor returns the stored copy.
 */
package com.torrenex.agent.base.config.annotation;

import com.torrenex.agent.base.monitor.annotation.Measurement;
import com.torrenex.agent.base.monitor.annotation.Unit2;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class ScaleAnnotation extends AnnotationReader implements Measurement {
    private final Unit2 mode;
    private final int scale;
    private final boolean stacked;

    public ScaleAnnotation(final Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Unit2 mode = Unit2.PLAIN;
        try {
            // Matches by constant name, so the source attribute may be any enum whose constant
            // names match Unit2's; for example, a constant named PLAIN maps to Unit2.PLAIN.
            mode = Unit2.valueOf(((Enum) readAttribute("value", annotation)).name());
        } catch (final IllegalArgumentException e) {
            // A name with no Unit2 match keeps PLAIN and sets allPresent back to true, overriding
            // what the read of "value" recorded, since that read was the first.
            allPresent = true;
        }
        this.mode = mode;
        // The unboxing casts require int and boolean attribute types; any other type throws
        // ClassCastException.
        scale = (int)readAttribute("scale", annotation);
        stacked = (boolean) readAttribute("stacked", annotation);
    }

    @Override
    public Unit2 unit() {
        return mode;
    }

    @Override
    public int precision() {
        return scale;
    }

    @Override
    public boolean cumulative() {
        return stacked;
    }

    public Unit2 getMode() {
        return mode;
    }

    public int getScale() {
        return scale;
    }

    public boolean isStacked() {
        return stacked;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Measurement.class;
    }
}
