/*
 * Wraps any annotation that has "value", "line" and "format" attributes as a Monitored view,
 * reading all three once in the constructor. The "format" attribute is itself an annotation and is
 * wrapped in a ScaleAnnotation, which measurement returns. annotationType always reports
 * Monitored, whatever the source annotation's type.
 */
package com.torrenex.agent.base.config.annotation;

import com.torrenex.agent.base.monitor.annotation.Measurement;
import com.torrenex.agent.base.monitor.annotation.Monitored;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class LineAnnotation extends AnnotationReader implements Monitored {
    private final String value;
    private final String line;
    private final ScaleAnnotation format;

    public LineAnnotation(final Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A missing attribute throws NoSuchMethodException out of the constructor, and a
        // non-String value fails the cast.
        value = (String) readAttribute("value", annotation);
        line = (String) readAttribute("line", annotation);
        // The nested ScaleAnnotation keeps its own allPresent flag, so non-default values inside
        // format do not clear this object's flag.
        format = new ScaleAnnotation((Annotation) readAttribute("format", annotation));
    }

    @Override
    public String name() {
        return value;
    }

    @Override
    public String description() {
        return line;
    }

    @Override
    public Measurement measurement() {
        return format;
    }

    public String getValue() {
        return value;
    }

    public String getLine() {
        return line;
    }

    public ScaleAnnotation getFormat() {
        return format;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Monitored.class;
    }

    public Measurement getMeasurement() {
        return getFormat();
    }
}
