/*
 * Builds two bytecode patches for asynchronous JAX-RS client classes, each an EntryFactory that
 * names its target classes and returns an ASM ClassVisitor placed in front of the given
 * ClassWriter. Both patches rewrite call sites in chosen methods. The task handed to
 * CompletableFuture.supplyAsync or ExecutorService.submit is first passed, with the patched
 * class's own Class constant, to a static helper on OkHttpInstrumentations.PM21_CALLEE. The
 * helper's result then goes to the original call instead. The completion-stage patch picks methods
 * by return type alone, while the submit patch picks a fixed member list and first scans the class
 * with PatchSupport.collectCallSites to decide per method.
 */
package com.torrenex.agent.instrumentation.clients;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.ClassWriter;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.loader.ClassSource;
import com.torrenex.agent.probe.EntryFactory;
import com.torrenex.agent.util.LogFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientPatches {

    /**
     * Owner and descriptors of the two static supplyAsync overloads; patchSupplyAsync matches call
     * instructions against them exactly, so calls to any other overload pass through unchanged.
     */
    private static final String futureOwner = "java/util/concurrent/CompletableFuture";
    private static final String supplyAsyncName = "supplyAsync";
    private static final String supplyAsyncDesc = "(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;";
    private static final String supplyAsyncExecDesc = "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;";

    public static EntryFactory completionStagePatch() {
        return new EntryFactory() {
            @Override
            public String[] getNames() {
                return new String[] {
                        "org/glassfish/jersey/client/JerseyCompletionStageRxInvoker",
                        "org/jboss/resteasy/client/jaxrs/internal/CompletionStageRxInvokerImpl",
                        "org/apache/cxf/jaxrs/client/CompletionStageRxInvokerImpl"
                };
            }

            @Override
            public ClassVisitor createEntry(String name, ClassReader reader, ClassWriter next, ClassSource probes) {
                // Computed here because the visitMethod parameter below reuses the identifier name
                // for the method name; it becomes the Class constant pushed before each wrapped
                // Supplier.
                Type filter = Type.getObjectType(name);
                return new ClassVisitor(Opcodes.ASM9, next) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        // Forwarded to the writer first, so unmatched methods are copied unchanged
                        // and matched ones are edited through the returned wrapper.
                        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                        // only methods returning a CompletionStage are patched
                        if (descriptor.endsWith(")Ljava/util/concurrent/CompletionStage;")) {
                            LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "patching %s %s\n", name, descriptor);
                            // The editor is repeatable, so every supplyAsync call in the method is
                            // wrapped; a method with no such call gets the wrapper but emits the
                            // same code.
                            return patchSupplyAsync(filter, mv);
                        }
                        return mv;
                    }
                };
            }
        };
    }

    public static EntryFactory submitPatch() {
        return new EntryFactory() {
            private static final String submitOwner = "java/util/concurrent/ExecutorService";
            private static final String submitName = "submit";
            private static final String submitDesc = "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;";

            @Override
            public String[] getNames() {
                return new String[] {
                        "org/jboss/resteasy/client/jaxrs/internal/ClientInvocation"
                };
            }

            @Override
            public ClassVisitor createEntry(String name, ClassReader reader, ClassWriter next, ClassSource probes) {

                // Kept in a local so patchMember can tell it apart: this overload returns
                // CompletableFuture and gets the supplyAsync rewrite, while the other listed
                // members go through the submit rewrite.
                MemberKey executorSubmit = new MemberKey("executorSubmit", "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/engines/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/CompletableFuture;", false);
                MemberKey[] members = new MemberKey[] {
                        executorSubmit,
                        new MemberKey("executorSubmit", "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/Future;", false),
                        new MemberKey("executorSubmit", "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/engines/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/Future;", false),
                        new MemberKey(submitName, "()Ljava/util/concurrent/Future;", false),
                        new MemberKey(submitName, "(Ljava/lang/Class;)Ljava/util/concurrent/Future;", false),
                        new MemberKey(submitName, "(Ljavax/ws/rs/core/GenericType;)Ljava/util/concurrent/Future;", false),
                        new MemberKey(submitName, "(Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;", false),
                        executorSubmit,
                };
                // Scans the unmodified class in a separate pass, so each listed method's full list
                // of call instructions is known before that method is rewritten.
                Map<MemberKey, List<MethodInsn>> sites = PatchSupport.collectCallSites(reader, new HashSet<>( Arrays.asList(members) ));

                Type filter = Type.getObjectType(name);

                // INVOKEINTERFACE ExecutorService.submit(Callable)
                final MethodInsn submitCall = new MethodInsn(Opcodes.INVOKEINTERFACE, submitOwner, submitName, submitDesc);
                return new PatchSupport.MemberFilter(next, members) {
                    @Override
                    protected @Nullable MethodVisitor patchMember(MethodVisitor mv, MemberKey member) {
                        LogFacade.log(LogCategory2.INSTRUMENTATION, 5, false, "patching %s\n", member);
                        // Checked before the call-site lookup, so this overload never reaches the
                        // submit rewrite even if it contains a submit call.
                        if (member.equals(executorSubmit)) {
                            return patchSupplyAsync(filter, mv);

                        }
                        // For example, a method that calls submit twice gives a frequency of 2, so
                        // null is returned and the method is copied unedited; insns is null only
                        // if the scan recorded no method for this key.
                        List<MethodInsn> insns = sites.get(member);
                        // only patch when there is exactly one submit call in the method
                        if (insns != null && Collections.frequency(insns, submitCall) == 1) {
                            return new PatchSupport.CallSiteEditor(mv, true, submitCall) {
                                @Override
                                protected void beforeCall(MethodInsn insn, boolean isInterface) {
                                    // wrap the Callable on top of the stack
                                    this.mv.visitLdcInsn(filter);
                                    // Stack trace: [executor, callable] becomes [executor,
                                    // callable, Class] after the constant, [executor, Class,
                                    // callable] after this swap, and [executor, wrappedCallable]
                                    // after the helper, so submit receives the helper's Callable.
                                    this.mv.visitInsn(Opcodes.SWAP);
                                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, OkHttpInstrumentations.PM21_CALLEE, "__ejt_i_patch_jaxSubmit", "(Ljava/lang/Class;Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Callable;", false);
                                }
                            };
                        } else {
                            // Null makes MemberFilter fall back to the plain downstream visitor.
                            return null;
                        }
                    }
                };
            }
        };
    }


    /**
     * Returns an editor that wraps, in place on the operand stack, the Supplier argument of each
     * supplyAsync call in one method, with or without an Executor.
     */
    private static @NotNull MethodVisitor patchSupplyAsync(Type filter, MethodVisitor next) {
        MethodInsn supplyCall = new MethodInsn(Opcodes.INVOKESTATIC, futureOwner, supplyAsyncName, supplyAsyncDesc);
        MethodInsn supplyExecCall = new MethodInsn(Opcodes.INVOKESTATIC, futureOwner, supplyAsyncName, supplyAsyncExecDesc);

        return new PatchSupport.CallSiteEditor(next, true, supplyCall, supplyExecCall) {
            @Override
            protected void beforeCall(MethodInsn called, boolean isInterface) {
                if (called.equals(supplyCall)) {
                    // Supplier is on top of the stack
                    mv.visitLdcInsn(filter);
                    // Stack: [supplier] plus the constant gives [supplier, Class]; the swap gives
                    // [Class, supplier] to match the helper's (Class, Object) order; the helper
                    // leaves one Object, cast back to Supplier so the unchanged supplyAsync call
                    // still verifies.
                    mv.visitInsn(Opcodes.SWAP);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, OkHttpInstrumentations.PM21_CALLEE, "__ejt_i_patch_jaxSupplyAsync", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", false);
                    mv.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Supplier");
                } else {
                    // Executor is on top of the Supplier: swap it away, wrap the Supplier, swap back
                    mv.visitInsn(Opcodes.SWAP);
                    mv.visitLdcInsn(filter);
                    mv.visitInsn(Opcodes.SWAP);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, OkHttpInstrumentations.PM21_CALLEE, "__ejt_i_patch_jaxSupplyAsync", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", false);
                    mv.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/Supplier");
                    // Trace: [supplier, executor] -> swap [executor, supplier] -> constant and
                    // swap [executor, Class, supplier] -> helper and cast [executor, wrapped] ->
                    // this swap [wrapped, executor], the order supplyAsync(Supplier, Executor)
                    // expects.
                    mv.visitInsn(Opcodes.SWAP);
                }
            }
        };
    }
}
