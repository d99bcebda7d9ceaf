/*
 * Weaves calls to interceptor callbacks into one method's bytecode: at entry, before each return
 * instruction, and on the exception exit path. Each interception entry is either a probe or a
 * transaction interception. A probe with a named target method gets a call to a static method on
 * the target class, and that call's descriptor is built step by step alongside the pushed
 * arguments. A probe without one calls the fixed TorrenexProbeCallee entry points. Transaction
 * interceptions call static methods on a class resolved through the ClassSource; if that class
 * cannot be found, the entry is skipped and the error is logged. Entry calls are emitted in list
 * order and exit calls in reverse, so nested interceptors unwind last-in first-out.
 */
package com.torrenex.agent.advice;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.bytecode.MethodBuilder;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.bytecode.adapter.WeavingBuilder;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.instrument.DescriptorFactory;
import com.torrenex.agent.instrument.Names;
import com.torrenex.agent.instrument.definition.handler.HandlerDefinition;
import com.torrenex.agent.interception.AbstractNamingInterception;
import com.torrenex.agent.interception.InterceptionBase;
import com.torrenex.agent.interception.ProbeInterception;
import com.torrenex.agent.interception.TransactionInterception;
import com.torrenex.agent.loader.ClassSource;
import com.torrenex.agent.trace.SampleSlot;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the facts about one woven method that the hooks need; only the shared contexts set changes
 * after construction.
 */
public class AdviceWeaver extends MethodWrapper.MethodAdvice {
    
    /**
     * Every reference-typed argument, array or object, is declared with this descriptor in the
     * callback signatures, so those signatures see plain Object.
     */
    private static final String OBJECT_DESC = "Ljava/lang/Object;";
    
    /**
     * Internal-name prefix of context singleton classes; pushContext appends the context name to
     * it.
     */
    public static final String CONTEXT_PACKAGE_PATH = "com/torrenex/agent/base/callee/context/";
    public static final String CONTEXT_PACKAGE = CONTEXT_PACKAGE_PATH.replace('/', '.');
    
    /**
     * Internal (slash-separated) name of the owner of the generic __ejt_i_enter, __ejt_i_exit and
     * __ejt_i_exception calls.
     */
    private static final String PROBE_CALLEE_OWNER = TorrenexProbeCallee.class.getName().replace('.', '/');
    
    /**
     * Matches the enter push order: probe id, class, class name, method name, method descriptor,
     * receiver, argument array.
     */
    private static final String ENTER_DESC = "(ILjava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";
    
    /**
     * The return value, boxed or null, comes first, then the id and the method info.
     */
    private static final String EXIT_DESC = "(Ljava/lang/Object;ILjava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
    
    /**
     * The thrown exception comes first, then the id and the method info.
     */
    private static final String EXCEPTION_DESC = "(Ljava/lang/Throwable;ILjava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
    
    /**
     * Sentinel meaning the method's own return type rather than a stack position; -1 means no
     * result at all.
     */
    private static final int STACK_RESULT = -2;
    
    /**
     * Raw access flags of the woven method; its ACC_STATIC bit decides whether a receiver exists.
     */
    private final int access;
    
    private final String methodName;
    
    private final String methodDesc;
    
    /**
     * Interceptions for this method; their order fixes entry order, and the exit hooks walk it
     * backwards.
     */
    private final List<? extends InterceptionBase> entries;
    
    /**
     * Internal name, used as the field owner and converted to dotted form for naming.
     */
    private final String className;
    
    private final Type classType;
    
    /**
     * Searched by findField when constant field values are passed as arguments.
     */
    private final Collection<Constant> fields;
    
    private final ClassSource classLoader;
    
    /**
     * Shared with the caller; pushContext adds each context definer whose INSTANCE field the woven
     * code reads.
     */
    private final Set<ClassDefiner> contexts;
    
    public AdviceWeaver(int access, String methodName, String methodDesc, List<? extends InterceptionBase> entries,
        String className,
        Type classType, Collection<Constant> fields,
        ClassSource classLoader, Set<ClassDefiner> contexts) {
        this.access = access;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.entries = entries;
        this.className = className;
        this.classType = classType;
        this.fields = fields;
        this.classLoader = classLoader;
        this.contexts = contexts;
    }
    
    /**
     * Emits one call per enter-interceptable entry, in list order; in a static method only
     * reentrant entries are woven.
     */
    @Override
    protected void onMethodEnter(WeavingBuilder code) {
        {
            for (Iterator<? extends InterceptionBase> it = this.entries.iterator(); it
                .hasNext();) {
                InterceptionBase ie = it.next();
                if (!ie.isEnterInterceptable() || isStaticMethod() && !ie.isReentrant()) {
                    continue;
                }
                if (ie instanceof ProbeInterception) {
                    ProbeInterception pi = (ProbeInterception) ie;
                    // The target-method path assembles the descriptor in step with the pushes:
                    // context first, then the receiver as Object, then the selected arguments.
                    if (pi.hasTargetMethod()) {
                        StringBuilder desc = new StringBuilder("(");
                        pushContext(code, desc, pi.getHandlerInfo());
                        desc.append(OBJECT_DESC);
                        // At entry the receiver counts as uninitialized, so a constructor passes
                        // null instead of an unconstructed this.
                        pushThis(code, false);
                        // The callback id doubles as a stack index: the type at that index is
                        // passed as a Class and the call returns an Object; -1 gives a void call.
                        Type saveType = pushArgs(code, indices(pi.getEnterParameterIndices()),
                            pi.getCallbackId(), pi.getTags(), desc);
                        code.visitMethodInsn(Opcodes.INVOKESTATIC, pi.getTargetClassName(),
                            "__ejt_i_enter_" + pi.getTargetMethodName(), desc.toString(), false);
                        // When a result was requested, it is cast to the type at that index and
                        // stored under the same index.
                        if (saveType != null) {
                            code.visitTypeInsn(Opcodes.CHECKCAST, saveType.getInternalName());
                            code.storeLocal(pi.getCallbackId());
                        }
                    } else {
                        code.push(Integer.valueOf(pi.getId()));
                        pushMethodInfo((MethodBuilder) code);
                        pushThis(code, false);
                        // Without explicit parameter indices and with at least one stack value,
                        // pushStackTop supplies the final Object[] argument of ENTER_DESC;
                        // otherwise null is passed.
                        if (pi.getEnterParameterIndices() == null && code.getStackTypes().length > 0) {
                            code.pushStackTop();
                        } else {
                            code.visitInsn(Opcodes.ACONST_NULL);
                        }
                        code.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE_CALLEE_OWNER, "__ejt_i_enter",
                            ENTER_DESC, false);
                        
                    }
                } else if (ie instanceof TransactionInterception) {
                    
                    TransactionInterception ti = (TransactionInterception) ie;
                    Class<?> trClass;
                    try {
                        // If the class can't be resolved, the entry is logged and skipped, so the
                        // method gets no transaction call for it.
                        trClass = loadInterceptionClass(ti);
                    } catch (ClassNotFoundException e) {
                        AgentConstants.logError(e);
                        continue;
                    }
                    
                    // The Names helpers take dotted names, e.g. "a/b/C" becomes "a.b.C".
                    String dotQualifiedName = this.className.replace('/', '.');
                    
                    String qualifiedClassName = Names.qualifyName(dotQualifiedName);
                    String qualifiedMethodName = Names.qualifyMethod(dotQualifiedName, this.methodName,
                        this.methodDesc);
                    // Selects the __ejt_t_enter descriptor: 0 adds no extra value, 1 adds a copied
                    // and boxed stack value, -1 adds the dynamically pushed stack top.
                    int type = 0;
                    if (ie instanceof AbstractNamingInterception) {
                        // The receiver is pushed before createResult so that hasThis tells it
                        // whether a real this was loaded.
                        boolean hasThis = pushReceiver(code);
                        AbstractNamingInterception ai = (AbstractNamingInterception) ie;
                        AbstractNamingInterception.NamingResult result = ai.createResult(qualifiedClassName,
                            qualifiedMethodName, hasThis, code.getStackTypes());
                        
                        code.push(result.getName());
                        if (result.getGetterChain() == null)
                            code.visitInsn(Opcodes.ACONST_NULL);
                        else
                            code.push(result.getGetterChain());
                        code.push(ai.getGroup());
                        code.push(SampleSlot.reentryIdFor(ai.getReentryInhibition(), ai.getNaming()));
                        int index = result.getIndex();
                        // An extra value is pushed only with a getter chain. An index past the
                        // stack types, e.g. 3 with two types, leaves type 0 and pushes nothing.
                        if (result.getGetterChain() != null && index != STACK_RESULT) {
                            if (index == AbstractNamingInterception.DYNAMIC_INDEX) {
                                code.pushStackTop();
                                type = -1;
                            } else if (index < code.getStackTypes().length) {
                                code.copyStackValue(index);
                                // Boxing lets a primitive argument travel as Object.
                                Boxer.wrapValue(code, code.getStackTypes()[index]);
                                type = 1;
                            }
                        }
                    } else {
                        
                        String transactionName = ti.qualifyName(qualifiedClassName);
                        Handler h = ti.getHandler();
                        // A positive identifier lets the transaction name be computed now and
                        // pushed as a constant; otherwise null takes its place.
                        int namingIdentifier = h.getNaming().namingIdentifier();
                        code.push(Integer.valueOf(namingIdentifier));
                        if (namingIdentifier > 0) {
                            String transactionId = h.calculateStaticTransactionName(
                                transactionName, qualifiedMethodName);
                            code.push(transactionId);
                        } else {
                            code.visitInsn(Opcodes.ACONST_NULL);
                        }
                        code.push(transactionName);
                        code.push(qualifiedMethodName);
                        pushReceiver(code);
                        // Argument capture is added only for a HandlerDefinition that asks for it.
                        if (ti.getDefinition() instanceof HandlerDefinition
                            && ((HandlerDefinition) ti.getDefinition()).isCapturingArgs())
                            code.pushDefault();
                    }
                    
                    // The factory's descriptor must match exactly what the chosen branch pushed,
                    // keyed by the interception and type.
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, trClass.getName().replace('.', '/'),
                        "__ejt_t_enter", DescriptorFactory.enterDescriptor(ti, type),
                        false);
                }
            }
        }
    }
    
    /**
     * Pushes the class constant and, when a definer is given, the singleton read from the static
     * INSTANCE field of its class under CONTEXT_PACKAGE_PATH, appending matching descriptor parts
     * to the open argument list.
     */
    private void pushContext(WeavingBuilder code, StringBuilder desc, ClassDefiner contextClass) {
        if (contextClass != null) {
            desc.append("Ljava/lang/Class;Ljava/lang/Object;");
            code.push(this.classType);
            String ctxInternalName = CONTEXT_PACKAGE_PATH + contextClass.getContextName();
            code.visitFieldInsn(Opcodes.GETSTATIC, ctxInternalName, "INSTANCE", "L" + ctxInternalName + ";");
            // Recorded so the caller can see which context classes the woven code references.
            this.contexts.add(contextClass);
        } else {
            desc.append("Ljava/lang/Class;");
            code.push(this.classType);
        }
    }
    
    /**
     * Constructors count as having no receiver, since the JVM forbids passing an uninitialized
     * this; returns whether this was loaded.
     */
    private boolean pushReceiver(WeavingBuilder code) {
        // 8 = ACC_STATIC
        boolean hasThis = (this.access & Opcodes.ACC_STATIC) == 0 && !this.methodName.equals("<init>");
        if (hasThis)
            code.loadThis();
        else
            code.visitInsn(Opcodes.ACONST_NULL);
        return hasThis;
    }
    
    /**
     * Failure propagates so each caller can log it and skip the entry.
     */
    private Class<?> loadInterceptionClass(TransactionInterception ti) throws ClassNotFoundException {
        return this.classLoader.resolve(this.className, ti);
    }
    
    private void pushThis(MethodBuilder m, boolean initialized) {
        pushThisFor(m, initialized, this.access, this.methodName);
    }
    
    /**
     * Passing initialized as true lets a constructor pass this, as on a normal return when
     * construction has finished.
     */
    private static void pushThisFor(MethodBuilder m, boolean initialized, int access,
        String methodName) {
        if (isStatic(access) || !initialized && methodName.equals("<init>"))
            m.visitInsn(Opcodes.ACONST_NULL);
        else
            m.visitVarInsn(Opcodes.ALOAD, 0);
        
    }
    
    private boolean isStaticMethod() {
        return isStatic(this.access);
    }
    
    private static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }
    
    /**
     * Pushes, after the id, the four values the generic descriptors expect: class, class name,
     * method name, descriptor.
     */
    private void pushMethodInfo(MethodBuilder m) {
        m.push(this.classType);
        m.push(this.className);
        m.push(this.methodName);
        m.push(this.methodDesc);
    }
    
    /**
     * On the exception path a Throwable is on top of the stack; each call works on a DUP of it, so
     * it is still there for the next entry and the rethrow. Entries run in reverse order.
     */
    @Override
    protected void onMethodExit(WeavingBuilder code) {
        
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            InterceptionBase ie = this.entries.get(i);
            if (!ie.isInstrumentable()) {
                continue;
            }
            if (isStaticMethod() && !ie.isReentrant()) {
                continue;
            }
            if (ie instanceof ProbeInterception) {
                ProbeInterception pi = (ProbeInterception) ie;
                if (pi.hasTargetMethod()) {
                    // Override probes reuse writeExitCall with hasValue true, which pushes a null
                    // or zero placeholder because no return value exists here; e.g. a long method
                    // maps to LRETURN and gets LCONST_0.
                    if (pi.isOverride()) {
                        // 172 = IRETURN, mapped to the return opcode of the method's type
                        writeExitCall(code, code.getReturnType().getOpcode(Opcodes.IRETURN),
                            pi, true);
                    } else {
                        weaveExceptionExit(code, pi);
                    }
                } else {
                    
                    code.visitInsn(Opcodes.DUP);
                    code.push(Integer.valueOf(pi.getId()));
                    pushMethodInfo((MethodBuilder) code);
                    
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE_CALLEE_OWNER, "__ejt_i_exception",
                        EXCEPTION_DESC, false);
                    
                }
                
            } else if (ie instanceof TransactionInterception) {
                try {
                    Class<?> ei = loadInterceptionClass((TransactionInterception) ie);
                    code.visitInsn(Opcodes.DUP);
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, ei.getName().replace('.', '/'),
                        "__ejt_t_exception", "(Ljava/lang/Throwable;)V",
                        false);
                } catch (ClassNotFoundException e) {
                    AgentConstants.logError(e);
                }
            }
        }
        
    }
    
    /**
     * Passes a copy of the Throwable, the context, optionally the receiver (null in constructors)
     * and the exit-selected arguments; the -1 result index makes the call void.
     */
    public void weaveExceptionExit(WeavingBuilder code, ProbeInterception pi) {
        StringBuilder desc = new StringBuilder("(Ljava/lang/Throwable;");
        
        code.visitInsn(Opcodes.DUP);
        
        pushContext(code, desc, pi.getHandlerInfo());
        
        if (pi.passesThis()) {
            desc.append(OBJECT_DESC);
            pushThisFor(code, false, this.access, this.methodName);
        }
        pushArgs(code, indices(pi.getExitParameterIndices()), -1, null, desc);
        
        code.visitMethodInsn(Opcodes.INVOKESTATIC, pi.getTargetClassName(),
            "__ejt_i_exception_" + pi.getTargetMethodName(), desc.toString(), false);
    }
    
    @Override
    protected boolean isThisInitialized() {
        // True as soon as any entry passes this; false for an empty list.
        for (InterceptionBase ie : this.entries) {
            if (ie.passesThis())
                return true;
        }
        return false;
    }
    
    @Override
    protected boolean emitsLocals() {
        // True when any entry has a static target; false for an empty list.
        for (InterceptionBase ie : this.entries) {
            if (ie.isStaticTarget())
                return true;
        }
        return false;
    }
    
    @Override
    protected boolean isEnabled() {
        // Enabled when at least one entry is instrumentable; an empty list disables weaving.
        for (InterceptionBase ie : this.entries) {
            if (ie.isInstrumentable()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Called with the return opcode about to run; entries are walked in reverse. Each branch
     * leaves the original return value for that instruction, unless writeExitCall substitutes it.
     */
    @Override
    protected void onInstruction(WeavingBuilder code, int opcode) {
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            InterceptionBase ie = this.entries.get(i);
            if (!ie.isExitInterceptable() || isStaticMethod() && !ie.isReentrant()) {
                continue;
            }
            
            if (ie instanceof ProbeInterception) {
                ProbeInterception pi = (ProbeInterception) ie;
                if (pi.hasTargetMethod()) {
                    writeExitCall(code, opcode, pi, false);
                } else {
                    // 177 = RETURN, 176 = ARETURN, 173 = LRETURN, 175 = DRETURN
                    if (opcode == Opcodes.RETURN || pi.returnsNoValue()) {
                        code.visitInsn(Opcodes.ACONST_NULL);
                    } else {
                        if (opcode == Opcodes.ARETURN) {
                            code.visitInsn(Opcodes.DUP);
                        } else {
                            // Non-reference values are copied by width: long and double fill two
                            // slots and need DUP2, the rest DUP, and the copy is boxed for
                            // EXIT_DESC.
                            Type returnType = Type.getReturnType(this.methodDesc);
                            if (opcode == Opcodes.LRETURN || opcode == Opcodes.DRETURN)
                                code.visitInsn(Opcodes.DUP2);
                            else
                                code.visitInsn(Opcodes.DUP);
                            Boxer.wrapValue(code, returnType);
                        }
                    }
                    
                    code.push(Integer.valueOf(pi.getId()));
                    
                    pushMethodInfo((MethodBuilder) code);
                    
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE_CALLEE_OWNER, "__ejt_i_exit",
                        EXIT_DESC, false);
                    
                }
                
            } else if (ie instanceof TransactionInterception) {
                TransactionInterception ti = (TransactionInterception) ie;
                try {
                    Class<?> ei = loadInterceptionClass(ti);
                    // The transaction exit callback takes no arguments.
                    code.visitMethodInsn(Opcodes.INVOKESTATIC, ei.getName().replace('.', '/'),
                        "__ejt_t_exit", "()V", false);
                } catch (ClassNotFoundException e) {
                    AgentConstants.logError(e);
                }
            }
        }
    }
    
    /**
     * hasValue true means the exception path, where a placeholder replaces the absent return
     * value; false means a real value sits on the stack.
     */
    private void writeExitCall(WeavingBuilder code, int opcode, ProbeInterception pi,
        boolean hasValue) {
        
        // On a normal non-void return with enter parameters, the value is not copied but consumed
        // as the first argument. The callback's Object result, cast to the return type, becomes
        // the returned value. Example: a String method pushes String's Class and casts the result
        // to String.
        boolean saveValueToLocal = pi.hasEnterParameters() && !hasValue
            && !code.getReturnType().equals(Type.VOID_TYPE);
        
        StringBuilder desc = new StringBuilder("(");
        // Definitions that pass no return value (returnsNoValue) get no return-value argument at
        // all, so the descriptor and stack are left untouched here.
        if (!pi.returnsNoValue()) {
            if (opcode == Opcodes.ARETURN) {
                desc.append(OBJECT_DESC);
                if (hasValue) {
                    code.visitInsn(Opcodes.ACONST_NULL);
                } else if (!saveValueToLocal) {
                    code.visitInsn(Opcodes.DUP);
                }
            } else if (opcode != Opcodes.RETURN) {
                Type returnType = Type.getReturnType(this.methodDesc);
                desc.append(returnType.getDescriptor());
                if (hasValue) {
                    // push a zero value of the return type
                    if (opcode == Opcodes.LRETURN)
                        code.visitInsn(Opcodes.LCONST_0);
                    else if (opcode == Opcodes.DRETURN)
                        code.visitInsn(Opcodes.DCONST_0);
                    else if (opcode == Opcodes.FRETURN)
                        code.visitInsn(Opcodes.FCONST_0);
                    else
                        code.visitInsn(Opcodes.ICONST_0);
                } else if (!saveValueToLocal) {
                    if (opcode != Opcodes.LRETURN && opcode != Opcodes.DRETURN) {
                        code.visitInsn(Opcodes.DUP);
                    } else {
                        code.visitInsn(Opcodes.DUP2);
                    }
                }
            }
        }
        pushContext(code, desc, pi.getHandlerInfo());
        
        if (pi.passesThis()) {
            desc.append(OBJECT_DESC);
            // On a normal return the receiver counts as initialized, so constructors pass this; on
            // the exception path they pass null.
            pushThisFor(code, !hasValue, this.access, this.methodName);
        }
        // STACK_RESULT requests the return type's Class and an Object result; -1 keeps the
        // callback void.
        Type saveType = pushArgs(code, indices(pi.getExitParameterIndices()),
            saveValueToLocal ? STACK_RESULT : -1, null, desc);
        
        code.visitMethodInsn(Opcodes.INVOKESTATIC, pi.getTargetClassName(),
            "__ejt_i_exit_" + pi.getTargetMethodName(), desc.toString(), false);
        
        if (saveType != null) {
            code.visitTypeInsn(Opcodes.CHECKCAST, saveType.getInternalName());
        }
    }
    
    /**
     * The arguments passed to a target method: none when the definition names none (the
     * interceptor methods take only the class and receiver then; all arguments go as one array
     * to TorrenexProbeCallee only).
     */
    private static int[] indices(int[] indices) {
        return indices == null ? new int[0] : indices;
    }
    
    /**
     * Copies selected stack values and extends desc to match. Example: indices {0,2} over stack
     * types (int, String, long[]) append "I" then "Ljava/lang/Object;", and result -1 closes with
     * ")V". It returns the type whose Class was pushed, or null.
     */
    private Type pushArgs(WeavingBuilder code, int[] paramIndices, int returnType,
        String[] constantFields, StringBuilder desc) {
        Type pts[] = code.getStackTypes();
        for (int paramIndex : paramIndices) {
            // Out-of-range indices are skipped, leaving them out of both the stack and the
            // descriptor.
            if (paramIndex < pts.length) {
                Type t = pts[paramIndex];
                // sorts 9 and 10 are array and object types
                if (t.getSort() != Type.ARRAY
                    && t.getSort() != Type.OBJECT) {
                    desc.append(t.getDescriptor());
                } else {
                    desc.append(OBJECT_DESC);
                }
                code.copyStackValue(paramIndex);
            }
        }
        // Each constant field adds one Object parameter; a name with no matching field passes
        // null.
        if (constantFields != null) {
            for (String c : constantFields) {
                desc.append(OBJECT_DESC);
                Constant f = findField(c);
                if (f == null)
                    code.visitInsn(Opcodes.ACONST_NULL);
                else if ((f.access & Opcodes.ACC_STATIC) != 0) {
                    code.visitFieldInsn(Opcodes.GETSTATIC, this.className, c, f.descriptor);
                } else {
                    code.visitVarInsn(Opcodes.ALOAD, 0);
                    code.visitFieldInsn(Opcodes.GETFIELD, this.className, c, f.descriptor);
                    Boxer.wrapValue(code, Type.getType(f.descriptor));
                }
            }
        }
        Type saveType = null;
        if (returnType == -1) {
            desc.append(")V");
        } else if (returnType == STACK_RESULT) {
            saveType = code.getReturnType();
            code.push(saveType);
            desc.append("Ljava/lang/Class;)Ljava/lang/Object;");
        } else {
            // Any other value indexes the stack types, and that type's Class is pushed.
            saveType = code.getStackTypes()[returnType];
            code.push(saveType);
            desc.append("Ljava/lang/Class;)Ljava/lang/Object;");
        }
        return saveType;
    }
    
    /**
     * Returns null when no field has that name.
     */
    private Constant findField(String fieldName) {
        for (Constant f : this.fields) {
            // The first field of that name wins.
            if (fieldName.equals(f.name))
                return f;
        }
        return null;
    }
    
}
