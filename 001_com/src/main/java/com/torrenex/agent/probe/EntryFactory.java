/*
 * Exposes an array of names and, for a given type, builds an ASM ClassVisitor over a reader,
 * writer and class source.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.loader.ClassSource;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public interface EntryFactory
{
    public String [] getNames();

    public ClassVisitor createEntry(String type, ClassReader structure, ClassWriter writer, ClassSource classSource);
}
