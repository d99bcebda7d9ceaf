/*
 * Collects interception probes while walking one class hierarchy. For each visited node it turns
 * annotation names and class-level transaction infos into class or dev-ops interceptions. It then
 * adds transaction interceptions from pojo definitions found under the node's slash-separated
 * name. Names in a node's locals count as declared on that type, while names in its stack count as
 * reached through implemented types, and this decides which definitions apply. Handlers are keyed
 * by the root class's dotted name, which is stored when the root node is visited, and every result
 * goes into the caller's probe set.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.callee.AnnotationHandler;
import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.instrument.definition.PojoKeyFactory;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.annotation.ClassAnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.ConcreteDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoEntry;
import com.torrenex.agent.interception.ClassInterception;
import com.torrenex.agent.interception.DevOpsClassInterception;
import com.torrenex.agent.interception.InterceptionBase;
import com.torrenex.agent.interception.TransactionInterception;
import com.torrenex.agent.matcher.ClassTransactionInfo;
import com.torrenex.agent.matcher.TransactionAnnotations;
import com.torrenex.agent.matcher.TypeMatcher;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.annotation.Inheritance.InheritanceMode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor that collects interceptions for the pojo and annotation definitions matching the visited classes.
 */
public class ClassProbeRegistrar extends TypeMatcher.MatchVisitor {
    private final TransactionAnnotations config;
    private final HierarchyResolver hierarchyResolver;
    /**
     * Never set back to true by this class, so the flag reflects every node this instance has
     * visited.
     */
    private boolean compatible = true;
    /**
     * Keyed by the slash-separated internal class name, unlike the dotted names used in handler
     * keys.
     */
    private Map<String, List<PojoEntry>> pojoDefinitions;
    /**
     * Keyed by annotation or transaction class name; a miss is retried once under the name from
     * ConcreteDefinition.resolveAlias.
     */
    private Map<String, List<AnnotationEntry>> annotationDefinitions;
    /**
     * Owned by the caller; this visitor only adds to it.
     */
    private Set<InterceptionBase> probes;
    /**
     * Dotted name of the root node, set only when the root is visited; non-root nodes reuse it so
     * their handlers are keyed by the root class.
     */
    private String currentClassName;
    private PojoKeyFactory key = new PojoKeyFactory();
    /**
     * Builds the two-part keys for annotation handlers, while key builds the one-part keys for
     * pojo handlers.
     */
    private PojoKeyFactory.PojoKey keyAnno = new PojoKeyFactory.PojoKey();

    /**
     * The maps and the probe set are kept by reference, so probes added during visits appear in
     * the caller's own set.
     */
    public ClassProbeRegistrar(Map<String, List<PojoEntry>> pojoDefinitions,
            Map<String, List<AnnotationEntry>> annotationDefinitions,
            Set<InterceptionBase> probes,
            TransactionAnnotations config,
            HierarchyResolver hierarchyResolver) {
        this.pojoDefinitions = pojoDefinitions;
        this.annotationDefinitions = annotationDefinitions;
        this.probes = probes;
        this.config = config;
        this.hierarchyResolver = hierarchyResolver;
    }

    /** Returns whether all visited class nodes were recorded. */
    public boolean isCompatible() {
        return compatible;
    }

    @Override
    public boolean visit(TypeMatcher node) {
        String currentClassNameDot = node.getName().replace('/', '.');
        // Root status is an identity comparison with the node held by the superclass.
        boolean isRoot = node == this.node;
        if (isRoot) {
            this.currentClassName = node.getName().replace('/', '.');
        }

        // a node that was not recorded makes the visit incompatible
        if (!node.isRecorded()) {
            this.compatible = false;
        }

        // Null when no config is supplied; every interception built during this visit receives the
        // same set.
        Set<InterceptionMethod> noTransaction = config == null ? null : config.getNoTransactionMethods();
        // Names from locals are applied with fromStack false and names from the stack with
        // fromStack true, while ClassTransactionInfo entries are handled the same way in both
        // lists.
        if (node.getLocals() != null) {
            for (Object annotation : node.getLocals()) {
                if (annotation instanceof String) {
                    applyMethodAnnotation(node, currentClassNameDot, isRoot, false, noTransaction, (String) annotation);
                }
                else if (annotation instanceof ClassTransactionInfo) {
                    applyClassAnnotation(currentClassNameDot, noTransaction, (ClassTransactionInfo) annotation);
                }
            }
        }
        if (node.getStack() != null) {
            for (Object annotation : node.getStack()) {
                if (annotation instanceof String) {
                    applyMethodAnnotation(node, currentClassNameDot, isRoot, true, noTransaction, (String) annotation);
                }
                else if (annotation instanceof ClassTransactionInfo) {
                    applyClassAnnotation(currentClassNameDot, noTransaction, (ClassTransactionInfo) annotation);
                }
            }
        }

        // apply pojo method level matchers
        List<PojoEntry> entries = pojoDefinitions.get(node.getName());
        if (entries == null) {
            // not a managed/annotated implementation
            return true;
        }
        LogFacade.log(LogCategory2.INSTRUMENTATION, 6, false, "pojo defs for %s: %s\n", node.getName(), entries);
        for (PojoEntry e : entries) {
            PojoDefinition definition = e.getDefinition();
            // only apply for root class or if class definitions are specified for inheritance
            if (!definition.isIncludingSubclasses() && !isRoot) {
                continue;
            }
            // Only a null method set skips a method-level definition; an empty set still produces
            // a probe.
            if (definition.isMethodLevel() && definition.getDefinedMethods() == null) {
                // did not find methods for this
                LogFacade.log(LogCategory2.INSTRUMENTATION, 6, false, "did not find methods for %s: %s\n",
                        node.getName(), definition);
                continue;
            }

            // The key uses the root's name even when the definition was found on another node; a
            // null handler yields no probe.
            PojoHandler h = e.createHandler(key.createKey(currentClassName));
            if (h != null) {
                probes.add(new TransactionInterception(definition, noTransaction, h));
            }
        }
        return true;
    }

    /**
     * Looks up definitions for one annotation name, filters them by where the name was found, and
     * adds one interception per definition that yields a handler.
     */
    private void applyMethodAnnotation(TypeMatcher node,
            String currentClassNameDot,
            boolean isRoot,
            boolean fromStack,
            Set<InterceptionMethod> noTransaction,
            String annotationClassName) {
        // apply cls/intf level matchers
        List<AnnotationEntry> entries = annotationDefinitions.get(annotationClassName);
        if (entries == null) {
            // Falls back to the alias only once; a null alias or one equal to the name itself ends
            // the lookup.
            String aliased = ConcreteDefinition.resolveAlias(annotationClassName);
            if (aliased == null || aliased.equals(annotationClassName)) {
                return;
            }
            entries = annotationDefinitions.get(aliased);
            // The alias replaces the original name, so the hierarchy lookup below searches under
            // the alias.
            annotationClassName = aliased;
            if (entries == null) {
                // not a managed/annotated implementation
                return;
            }
        }

        for (AnnotationEntry e : entries) {
            AnnotationDefinition definition = e.getDefinition();
            if (!isApplicableAnnotationForClass(definition, isRoot, fromStack)) {
                continue;
            }
            // The second key part is the dotted name of the visited node, which differs from the
            // root name when the annotation sits on another type in the hierarchy.
            AnnotationHandler h = e.createHandler(keyAnno.createKey(currentClassName, currentClassNameDot));
            if (h == null) {
                continue;
            }
            // With a config, a concrete definition gets a dev-ops interception built from the
            // config's class transaction for this node, with no method set; without a config it
            // falls through to the later branches.
            if (definition instanceof ConcreteDefinition && config != null) {
                probes.add(new DevOpsClassInterception(definition,
                        noTransaction,
                        h,
                        currentClassNameDot,
                        ClassTransactionInfo.ofClassAnnotation(config.getClassTransaction(), node.getName()),
                        null));
            }
            else if (definition instanceof ClassAnnotationDefinition) {
                ClassAnnotationDefinition cad = (ClassAnnotationDefinition) definition;
                // Checked first, so a definition that requires methods and has none recorded is
                // skipped before any hierarchy lookup.
                if (cad.isRequiringMethods() && definition.getDefinedMethods() == null) {
                    // class does not declare methods, so it is not a candidate
                    continue;
                }
                else if (cad.isImplementingOnly() && cad.isIncludingSubclasses() && definition.getDefinedMethods() == null) {
                    // we did not apply method level annotation match yet, so we do that now
                    Set<InterceptionMethod> methods = hierarchyResolver.findDefinedMethods(currentClassNameDot, annotationClassName);
                    if (methods == null) {
                        // class does not declare members of that interface, so it is not a candidate
                        continue;
                    }
                    else {
                        // save match on the definition
                        definition.setDefinedMethods(methods);
                    }
                }

                probes.add(new ClassInterception(definition, noTransaction, h, currentClassNameDot));
            }
            else {
                probes.add(new ClassInterception(definition, noTransaction, h, currentClassNameDot));
            }
        }
    }

    /**
     * Decides by the list the name came from: an implementing-only definition needs a stack entry
     * and subclass inclusion, and any other definition needs a locals entry on the root or
     * subclass inclusion. Example: a non-implementing definition without subclasses, found in the
     * locals of an ancestor node, is rejected.
     */
    private boolean isApplicableAnnotationForClass(AnnotationDefinition definition, boolean isRoot, boolean fromStack) {
        if (definition.isImplementingOnly()) {
            return fromStack && definition.isIncludingSubclasses();
        }
        else {
            return !fromStack && (definition.isIncludingSubclasses() || isRoot);
        }
    }

    private void applyClassAnnotation(String currentClassNameDot,
            Set<InterceptionMethod> noTransaction,
            ClassTransactionInfo annotationClassName) {
        // The inheritance filter is tested against the root class name, not the node that carries
        // the annotation.
        if (!annotationClassName.matchesClass(currentClassName)) {
            // The level check avoids evaluating the log arguments when user logging is off.
            if (LogFacade.isEnabled(LogCategory2.USER, 1)) {
                LogFacade.log(LogCategory2.USER,
                        1,
                        true,
                        "class %s was rejected by inheritance filter '%s' of dev ops annotation declared on class %s\n",
                        currentClassName,
                        annotationClassName.getInheritance().filter(),
                        currentClassNameDot);
            }
            // found an annotation, but it did not match the classes name
            return;
        }
        // Definitions are found by the info's transaction key, with the same single alias fallback
        // as method annotations.
        String annotationKey = annotationClassName.getTransactionKey();
        List<AnnotationEntry> entries = annotationDefinitions.get(annotationKey);
        if (entries == null) {
            String aliased = ConcreteDefinition.resolveAlias(annotationKey);
            if (aliased == null || aliased.equals(annotationKey)) {
                return;
            }
            entries = annotationDefinitions.get(aliased);
            if (entries == null) {
                // not a managed/annotated implementation
                return;
            }
        }

        for (AnnotationEntry e : entries) {
            AnnotationDefinition definition = e.getDefinition();
            // Under WITH_SUBCLASS_NAMES both key parts are the root name; any other mode uses the
            // annotated node's dotted name as the second part.
            AnnotationHandler h = e.createHandler(keyAnno.createKey(currentClassName,
                    annotationClassName.getInheritance().value() == InheritanceMode.WITH_SUBCLASS_NAMES
                            ? currentClassName
                            : currentClassNameDot));
            if (h == null) {
                continue;
            }
            // Unlike the concrete case in applyMethodAnnotation, the info itself and its own
            // defined methods are passed on.
            probes.add(new DevOpsClassInterception(definition,
                    noTransaction,
                    h,
                    currentClassNameDot,
                    annotationClassName,
                    annotationClassName.getDefinedMethods()));
        }
    }
}
