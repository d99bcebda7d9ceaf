/*
 * Shared ASM helpers for the client patches: a read-only scan that lists the calls each selected
 * method makes, and visitors used while rewriting. MemberRecorder records each field and method
 * the class declares as it passes through to the next visitor. MemberFilter extends it to hand
 * chosen methods to a subclass's patchMember, and CallSiteEditor wraps a method visitor to emit
 * extra code around matching call instructions. Because the scan reads the class separately, a
 * patch can base its choice for a method on calls that appear later in that method.
 */
package com.torrenex.agent.instrumentation.clients;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.ClassWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

class PatchSupport {
    /**
     * True only when opcode, owner, name and descriptor all agree; name and descriptor are checked
     * by matchesNameDesc.
     */
    static boolean matchesInsn(int opcode, String owner, String name, String desc, int opcode2, String owner2, String name2, String desc2) {
        return opcode == opcode2 && owner.equals(owner2) && matchesNameDesc(name, desc, name2, desc2);
    }

    static boolean matchesNameDesc(String name, String desc, String name2, String desc2) {
        return name.equals(name2) && desc.equals(desc2);
    }


    /**
     * Returns null when the class declares no method matching the key, and an empty list for a
     * matching method without code.
     */
    public static @Nullable List<MethodInsn> findCallSites(ClassReader reader, MemberKey filter) {
        return collectCallSites(reader, Collections.singleton( filter )).get(filter);
    }

    /**
     * A null set records every method; otherwise methods whose key is not in the set return null,
     * so ASM skips their bodies.
     */
    public static Map<MemberKey, List<MethodInsn>> collectCallSites(ClassReader reader, final Set<MemberKey> patched) {
        final Map<MemberKey, List<MethodInsn>> sites = new LinkedHashMap<MemberKey, List<MethodInsn>>();
        // Frames and debug attributes are skipped because only call instructions are read.
        reader.accept(new ClassVisitor(Opcodes.ASM9, null) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
                final MemberKey patch = new MemberKey(name, desc, isStatic(access));
                if (patched != null && !patched.contains(patch))
                    return null;
                return new MethodVisitor(Opcodes.ASM9, null) {
                    private final List<MethodInsn> calls = new ArrayList<MethodInsn>();

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        // Every call is recorded in instruction order with duplicates kept, which
                        // is what the submit patch counts; invokedynamic arrives through another
                        // callback and is not listed.
                        calls.add(new MethodInsn(opcode, owner, name, descriptor));
                    }

                    @Override
                    public void visitEnd() {
                        // A method's list is stored only from visitEnd(). The LinkedHashMap keeps method
                        // visit order.
                        sites.put(patch, calls);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES); // SKIP_DEBUG | SKIP_FRAMES
        return sites;
    }

    public static class MemberRecorder extends ClassVisitor {

        /**
         * Insertion-ordered sets of members seen so far; a lookup made while an early member is
         * being visited cannot see members declared later.
         */
        private final Set<MemberKey> fieldRefs = new LinkedHashSet<MemberKey>();
        private final Set<MemberKey> methodRefs = new LinkedHashSet<MemberKey>();

        public MemberRecorder(ClassVisitor next) {
            super(Opcodes.ASM9, next);
        }

        public boolean hasField(String name, String descriptor, boolean isStatic) {
            return hasField(new MemberKey(name, descriptor, isStatic));
        }

        public boolean hasField(MemberKey name) {
            return fieldRefs.contains(name);
        }

        public boolean hasMethod(MemberKey key) {
            return methodRefs.contains(key);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Records and then forwards, so the downstream writer still receives every method.
            methodRefs.add(new MemberKey(name, descriptor, isStatic(access)));
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            fieldRefs.add(new MemberKey(name, descriptor, isStatic(access)));
            return super.visitField(access, name, descriptor, signature, value);
        }

    }

    public abstract static class MemberFilter extends MemberRecorder {

        /**
         * Matched with MemberKey equality, so the static flag must agree as well as the name and
         * descriptor.
         */
        private final Set<MemberKey> watchedMembers = new HashSet<MemberKey>();

        public MemberFilter(ClassWriter next, MemberKey... watchedMembers) {
            super(next);
            this.watchedMembers.addAll(Arrays.asList(watchedMembers));
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Forwarded and recorded before the check, so an unwatched method, or a null from
            // patchMember, falls back to the plain downstream visitor.
            MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
            MemberKey patch = new MemberKey(name, descriptor, isStatic(access));
            if (watchedMembers.contains(patch)) {
                MethodVisitor mb = patchMember(next, patch);
                if (mb != null)
                    return mb;
            }
            return next;
        }

        protected abstract @Nullable MethodVisitor patchMember(MethodVisitor mv, MemberKey patch);
    }

    public static abstract class CallSiteEditor extends MethodVisitor {

        /**
         * When false, each watched instruction is edited only at its first occurrence in the
         * method.
         */
        private final boolean repeatable;
        /**
         * Maps each watched instruction to whether it has been edited yet; a missing key means the
         * instruction is not watched.
         */
        private final Map<MethodInsn, Boolean> fired = new HashMap<MethodInsn, Boolean>();

        public CallSiteEditor(MethodVisitor next, boolean repeatable, MethodInsn... insns) {
            super(Opcodes.ASM9, next);
            this.repeatable = repeatable;
            for (MethodInsn insn : insns) {
                fired.put(insn, false);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            // The key ignores isInterface, so a watched call matches whether or not it is flagged
            // as an interface call.
            MethodInsn insn = new MethodInsn(opcode, owner, name, descriptor);
            Boolean fired = this.fired.get(insn);
            // non-repeatable editors only handle the first occurrence of each call
            boolean matched = fired != null && (repeatable || !fired);
            if (matched) {
                // Code emitted here runs just before the call, while its arguments are still on
                // the operand stack.
                beforeCall(insn, isInterface);
            }
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            if (matched) {
                afterCall(insn, isInterface);
                if (!repeatable) {
                    // Marked after afterCall, so both hooks run for the first occurrence; with
                    // repeatable false and two identical calls, the second passes through
                    // untouched.
                    this.fired.put(insn, true);
                }
            }
        }

        protected void beforeCall(MethodInsn insn, boolean isInterface) {
        }

        protected void afterCall(MethodInsn insn, boolean isInterface) {
        }
    }

    /**
     * For example, access 0x0009 (public static) gives true and 0x0001 (public only) gives false.
     */
    public static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

}
