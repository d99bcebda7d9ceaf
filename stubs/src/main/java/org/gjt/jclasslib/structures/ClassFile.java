/*
 * Stand-in for jclasslib's class-file model (not served by a registry): only the members
 * 001_com calls, reading the class file with ASM.
 */
package org.gjt.jclasslib.structures;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ClassFile {

    private final MethodInfo[] methods;

    /**
     * Reads the class file bytes; throws IllegalArgumentException if they are not a class file.
     */
    public ClassFile(byte[] bytes) {
        List<MethodInfo> list = new ArrayList<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                list.add(new MethodInfo(name, descriptor));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        methods = list.toArray(new MethodInfo[0]);
    }

    public MethodInfo[] getMethods() {
        return methods;
    }
}
