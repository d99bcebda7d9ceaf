package com.torrenex.agent.base.instrument.probes.annotation;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class AnnotationCollectorTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Handles {
        Class<?>[] value();
    }

    @Test
    void aClassArrayMemberIsReadAsItsClasses() {
        List<Handles> collected = new ArrayList<Handles>();
        AnnotationCollector collector = new AnnotationCollector(Handles.class, new AnnotationCollector.Callback<Handles>() {
            @Override
            public void accept(Handles value) {
                collected.add(value);
            }
        });
        AnnotationVisitor array = collector.visitArray("value");
        array.visit(null, Type.getType(String.class));
        array.visit(null, Type.getType(Integer.class));
        array.visitEnd();
        collector.visitEnd();
        assertArrayEquals(new Class<?>[] { String.class, Integer.class }, collected.get(0).value());
    }
}
