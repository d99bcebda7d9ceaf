/*
 * Decides which methods of a visited class get wrapped with advice. Registered advices are keyed
 * by class, method name and descriptor, and each visited method is looked up with progressively
 * looser keys. visit must run before visitMethod, because the lookup uses the class name that
 * visit stores. Visitors built with the copying constructor share one synchronized map and owner
 * set, so a registration made through any of them is seen by all.
 */
package com.torrenex.agent.advice;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import com.torrenex.agent.base.interception.InterceptionMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This {@linkplain MethodWrapper} wraps the methods for which a {@linkplain MethodAdvice} has been registered.
 */
public class RewritingVisitor extends MethodWrapper {

    private final Map<InterceptionMethod, MethodAdvice> entries;
    private final Set<String> owners;
    private String className;
    /**
     * Each instance has its own key builder, even when entries and owners are shared. Null name or
     * descriptor parts form the wildcard keys that findRule falls back to.
     */
    private InterceptionMethod keyFactory = new InterceptionMethod(null, null);

    /**
     * Constructs a {@link RewritingVisitor} based on the provided entries and owners.
     */
    private RewritingVisitor(ClassVisitor classVisitor, boolean startEnabledState, Map<InterceptionMethod, MethodAdvice> entries, Set<String> owners) {
        super(classVisitor, startEnabledState);
        this.entries = entries;
        this.owners = owners;
    }

    public RewritingVisitor(ClassVisitor classVisitor, boolean startEnabledState) {
        this(classVisitor, startEnabledState, Collections.synchronizedMap(new HashMap<InterceptionMethod, MethodAdvice>()), Collections.synchronizedSet(new HashSet<String>()));
    }

    public RewritingVisitor() {
        this(null, false);
    }

    /**
     * Creates a new RewritingVisitor which has the same entries registered as the other one
     */
    public RewritingVisitor(ClassVisitor classVisitor, boolean startEnabledState, RewritingVisitor visitor) {
        // The other visitor's map and set are passed in directly, not copied.
        this(classVisitor, startEnabledState, visitor.entries, visitor.owners);
    }

    /**
     * Register an advice
     */
    public void register(InterceptionMethod entry, MethodAdvice advice) {
        entries.put(entry, advice);
        // Lets isMapped answer for a class without scanning the advice keys.
        owners.add(entry.getClassName());
    }

    public boolean isMapped(String owner) {
        return owners.contains(owner);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // findRule keys on this name. If visitMethod came before visit, lookups would use a null
        // class name.
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodAdvice methodAdvice = findRule(name, desc);
        // Methods with no matching advice pass through unchanged.
        return methodAdvice == null ? super.visitMethod(access, name, desc, signature, exceptions) : wrapMethod(access, name, desc, signature, exceptions, methodAdvice);
    }

    /**
     * For method run with descriptor ()V in class C, this tries (C, run, ()V), then (C, run,
     * null), then (C, null, null). The first hit wins, so an exact registration overrides a
     * name-only or class-wide one.
     */
    private MethodAdvice findRule(String name, String desc) {
        // first try exact 
        MethodAdvice rule = entries.get(keyFactory.update(className, name, desc));
        // as fallback: disregard descriptor
        if (rule == null) {
            rule = entries.get(keyFactory.update(className, name, null));
        }
        // as fallback: disregard descriptor and name
        if (rule == null) {
            rule = entries.get(keyFactory.update(className, null, null));
        }
        return rule;
    }
}
