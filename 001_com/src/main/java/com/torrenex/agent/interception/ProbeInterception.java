/*
 * Answers the InterceptionBase queries from final fields filled in the constructor from a
 * definition. Several fields take values from getters whose names differ from the field or
 * accessor that exposes them (for example, override comes from isEnum), so the constructor is the
 * place to trace each one. isNoReturnValue answers true for every instance, while returnsNoValue
 * reports the definition's flag. Defined methods are required and stored only when the definition
 * reports isFinalWithoutClass.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Interception whose every property is copied once from an InterceptionDefinition; equality uses only the
 * id and target method name.
 */
public class ProbeInterception extends InterceptionBase {
	
    private final int id;
    private final int[] enterParameterIndices;
    private final int[] exitParameterIndices;
    private final int callbackId;
    /**
     * Filled from hasSpecialFlag and exposed only through hasEnterParameters.
     */
    private final boolean hasNoReturnValue;
    private final ClassDefiner handlerInfo;
    private final String targetClassName;
    private final String targetMethodName;
    private final String declaringClassName;
    private final Set<InterceptionMethod> definedMethods;
    private final boolean noReturnValue;
    private final boolean enterDefined;
    private final boolean exitDefined;
    /**
     * Filled from hasExceptionBody and returned by isInstrumentable.
     */
    private final boolean declaredFlag;
    private final boolean override;
    private final boolean reentrant;
    /**
     * Filled from isUnchecked and returned by both isDefinedInTarget and passesThis.
     */
    private final boolean definedInTarget;
    /**
     * Filled from the definition's exit index and returned by getOrder.
     */
    private final int order;
    private final List<InterceptionMethod> interceptionMethods;
    private final String[] tags;

    public ProbeInterception(final InterceptionDefinition _definition) {
        id = _definition.getInterceptorId();
        // Converts slashes to dots only when a class name is present; null stays null.
        declaringClassName = _definition.getClassName() == null ? null : _definition.getClassName().replace('/', '.');
        enterParameterIndices = _definition.getEnterParameterIndices();
        exitParameterIndices = _definition.getReturnParameterIndices();
        noReturnValue = _definition.passesNoReturnValue();
        targetClassName = _definition.getCalleeClassName();
        targetMethodName = _definition.getTargetMethodName();
        enterDefined = _definition.hasEnterBody();
        exitDefined = _definition.hasReturnBody();
        declaredFlag = _definition.hasExceptionBody();
        override = _definition.isEnum();
        reentrant = _definition.isNotAnnotation();
        definedInTarget = _definition.isUnchecked();
        callbackId = _definition.getMethodIdIndex();
        hasNoReturnValue = _definition.hasSpecialFlag();
        tags = _definition.getParameterNames();
        handlerInfo = _definition.getFilter();
        // Copies each enter interceptor into a new InterceptionMethod built from its name and
        // signature; stays null when the definition has none.
        interceptionMethods = toInterceptionMethods(_definition);
        order = _definition.getExitIndex();
        Set<InterceptionMethod> methods = null;
        // Defined methods are kept only in this case, and must then be present or construction
        // fails with IllegalArgumentException; otherwise the field is null.
        if (_definition.isFinalWithoutClass()) {
            if (_definition.getInterceptedTypes() == null) {
                throw new IllegalArgumentException("defined methods must be known");
            }
            methods = _definition.getInterceptedTypes();
        }
        definedMethods = methods;
    }

    @Nullable
    private static List<InterceptionMethod> toInterceptionMethods(final InterceptionDefinition _definition) {
        if (_definition.getEnterInterceptors() != null) {
            List<InterceptionMethod> list = new ArrayList<>(_definition.getEnterInterceptors().length);
            for (InterceptionMethod interceptionMethod : _definition.getEnterInterceptors()) {
                list.add(new InterceptionMethod(interceptionMethod.getMethodName(), interceptionMethod.getMethodSignature()));
            }
            return list;
        }
        return null;
    }

    @Override
    public boolean isDefinedInTarget() {
        return definedInTarget;
    }

    @Override
    public boolean isStaticTarget() {
        // False only for an empty exit index array: null gives true, and an array such as {0}
        // gives true.
        return exitParameterIndices == null || exitParameterIndices.length > 0;
    }

    @Override
    public boolean passesThis() {
        // the flag TelemetryMethod sets when the return or exception advice takes the receiver
        return definedInTarget;
    }

    @Override
    public boolean isReentrant() {
        return reentrant;
    }

    @Override
    public boolean isNoReturnValue() {
        return true;
    }

    public boolean hasTargetMethod() {
        return targetClassName != null && targetMethodName != null;
    }

    public int[] getEnterParameterIndices() {
        return enterParameterIndices;
    }

    public int[] getExitParameterIndices() {
        return exitParameterIndices;
    }

    public int getCallbackId() {
        return callbackId;
    }

    public boolean hasEnterParameters() {
        return hasNoReturnValue;
    }

    public String[] getTags() {
        return tags;
    }

    public ClassDefiner getHandlerInfo() {
        return handlerInfo;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public String getTargetMethodName() {
        return targetMethodName;
    }

    public int getId() {
        return id;
    }

    public boolean returnsNoValue() {
        return noReturnValue;
    }

    @Override
    public boolean matchesAnyDefinedMethod(final Set<InterceptionMethod> _methodNames) {
        // Linear scan of the copied methods against the given set, relying on InterceptionMethod's
        // equals and hashCode; a null list gives false.
        if (interceptionMethods != null) {
            for (InterceptionMethod interceptionMethod : interceptionMethods) {
                if (_methodNames.contains(interceptionMethod)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public boolean equals(final Object _obj) {
        if (this == _obj) {
            return true;
        }
        if (!(_obj instanceof ProbeInterception)) {
            return false;
        }

        ProbeInterception other = (ProbeInterception) _obj;
        // Only id and target method name decide equality; all other fields, including defined
        // methods, are ignored.
        if (id != other.id) {
            return false;
        }
        if (targetMethodName != null ? !targetMethodName.equals(other.targetMethodName) : other.targetMethodName != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike.
        int result = id;
        result = 31 * result + (targetMethodName != null ? targetMethodName.hashCode() : 0);
        return result;
    }

    @Override
    public Set<InterceptionMethod> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public String getClassName() {
        return declaringClassName;
    }

    @Override
    public String toString() {
        return "ProbeInterception{" +
                "id=" + id +
                ", enterParameterIndices=" + Arrays.toString(enterParameterIndices) +
                ", exitParameterIndices=" + Arrays.toString(exitParameterIndices) +
                ", targetClassName='" + targetClassName + '\'' +
                ", targetMethodName='" + targetMethodName + '\'' +
                ", noReturnValue=" + noReturnValue +
                ", definedMethods=" + definedMethods +
                '}';
    }

    @Override
    public boolean isEnterInterceptable() {
        return enterDefined;
    }

    @Override
    public boolean isExitInterceptable() {
        return exitDefined;
    }

    @Override
    public boolean isInstrumentable() {
        return declaredFlag;
    }

    public boolean isOverride() {
        return override;
    }
}
