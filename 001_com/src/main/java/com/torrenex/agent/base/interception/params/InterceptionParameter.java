/*
 * Works out where the value of one interception advice parameter comes from: the profiler context,
 * an argument of the intercepted method, its return value, the receiver, the thrown exception or
 * the declaring class. The constructor picks this source from the parameter type or its
 * annotations. validate then checks the declared type against the hook of the given
 * AnnotationInfo, throwing DefinitionException on any mismatch. The processing order is not
 * derived here and stays 0 until a caller sets it with setOrder.
 */
package com.torrenex.agent.base.interception.params;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.annotations.Profiler;
import com.torrenex.agent.base.annotations.param.Hidden;
import com.torrenex.agent.base.annotations.param.Index;
import com.torrenex.agent.base.annotations.param.Raw;
import com.torrenex.agent.base.annotations.param.Tagged;
import com.torrenex.agent.base.annotations.param.Unused;
import com.torrenex.agent.base.advice.AdviceGenerator;
import com.torrenex.agent.base.instrument.probes.annotation.TypeDescriptors;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * Configuration of an interception parameter.
 */
public class InterceptionParameter {
    	/**
    	 * A parameter of this type always gets the context source, whatever annotations it
    	 * carries.
    	 */
    	private static final Type PROFILER_TYPE = Type.getType(Profiler.class);
    /**
     * The source of the parameter.
     */
    private final ParameterSource source;
    
    /**
     * The parameter index for {@link ParameterSource#PARAMETER}.
     */
    private int index;
    
    /**
     * The type.
     */
    private final Type type;
    
    /**
     * The processing order.
     */
    private int order;

    InterceptionParameter(Type type, List<Annotation> annotations) throws DefinitionException {
        this.type = type;
        if (type.equals(PROFILER_TYPE)) {
            source = ParameterSource.CONTEXT;
        } else {
            // Annotations are scanned in order and the last recognized one wins; any other
            // annotations are ignored, and index is set only when an Index annotation is seen.
            ParameterSource tmpSource = null;
            for (Annotation a : annotations) {
                if (a instanceof Index) {
                    tmpSource = ParameterSource.PARAMETER;
                    index = ((Index) a).value();
                } else if (a instanceof Raw) {
                    tmpSource = ParameterSource.RETURN;
                } else if (a instanceof Unused) {
                    tmpSource = ParameterSource.THIS;
                } else if (a instanceof Tagged) {
                    tmpSource = ParameterSource.EXCEPTION;
                } else if (a instanceof Hidden) {
	                tmpSource = ParameterSource.DECLARING_CLASS;
                }
            }
            // A parameter that is neither the profiler type nor carries a recognized annotation
            // cannot be bound to any value, so it is rejected here.
            if (tmpSource == null) {
                throw new DefinitionException("unknown parameter in interception method (" + type + ", " + annotations + ")");
            } else {
                source = tmpSource;
            }
        }
    }

    void validate(AnnotationInfo ai) throws DefinitionException {
        if (source == ParameterSource.PARAMETER) {
            // The index must be below the number of hook parameter types; for a hook with two
            // parameter types, indexes 0 and 1 pass and 2 throws, which also keeps the array
            // access below in range.
            if (ai.getHook().parameterTypes().length <= index){
                throw new DefinitionException("Parameter index " + index + " is too large for the parameters defined in the " + ai.getAnnotationName() + " annotation.");
            }
            validateTypeName(ai.getHook().parameterTypes()[index]);
        } else if (source == ParameterSource.RETURN) {
            validateTypeName(ai.getHook().returnType());
        } else if (source == ParameterSource.EXCEPTION) {
            // Exception and declaring-class parameters must have exactly the stated type; Object
            // is not accepted for them.
            if (!type.equals(AdviceGenerator.throwableType)) {
                throw new DefinitionException("Type for " + Tagged.class.getSimpleName() + " must be java.lang.Throwable");
            }
        } else if (source == ParameterSource.DECLARING_CLASS) {
        	if (!type.equals(AdviceGenerator.classType)) {
        		throw new DefinitionException("Type for " + Hidden.class.getSimpleName() + " must be java.lang.Class");
        	}
        } else if (source == ParameterSource.THIS) {
            // With no class named in the hook, only a parameter declared as java.lang.Object
            // passes this check for the receiver.
            if (ai.getHook().className().length() == 0) {
                if (!(type.equals(AdviceGenerator.objectType) || type.getClassName().equals(ai.getHook().className()))) {
                    if (ai.getHook().className().length() == 0) {
                        throw new DefinitionException("Type for " + Unused.class.getSimpleName() + " must be java.lang.Object");
                    } else {
                        throw new DefinitionException("Type for " + Unused.class.getSimpleName() + " must be java.lang.Object or " + ai.getHook().className());
                    }
                }
            } else {
                // When the hook names a class, the receiver parameter is checked the same way as
                // argument and return types.
                validateTypeName(ai.getHook().className());
            }
        }
    }
    
    /**
     * Determine if the parameter type is compatible with the declared parameter type.
     * @param declaredType the descriptor or type name of the declared parameter
     * @throws DefinitionException when the type is not compatible
     */
    private void validateTypeName(String declaredType) throws DefinitionException {
    	// The declared type is converted to a descriptor, and a descriptor starting with L or [
    	// marks a reference type.
    	String expectedDescriptor = TypeDescriptors.typeDescriptor(declaredType);
    	String actualDescriptor = type.getDescriptor();
    	boolean isType = expectedDescriptor.startsWith("L") || expectedDescriptor.startsWith("[");
    	// accept equal types and java.lang.Object for reference types
    	if (expectedDescriptor.equals(actualDescriptor) || ((isType && actualDescriptor.equals("Ljava/lang/Object;")))) {
    		return;
    	}
    	
    	// When the declared type is Object itself, only Object is allowed, so the message offers
    	// no alternative.
    	if (isType && expectedDescriptor.equals("Ljava/lang/Object;")) {
    		throw new DefinitionException("Parameter type " + type.getClassName() + " cannot be used for " + declaredType + ". \nYou must use java.lang.Object.");
    	}
    	throw new DefinitionException("Parameter type " + type.getClassName() + " cannot be used for " + declaredType + ". \nYou can either use " + declaredType + " or java.lang.Object.");
    }

    /**
     * Get the source of the parameter.
     * 
     * @return the source
     */
    public ParameterSource getSource() {
        return source;
    }

    /**
     * Get the index of the parameter.
     * 
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Get the declared type of the parameter.
     * 
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Set the processing order of this parameter.
     * 
     * @param ord the order
     */
    public void setOrder(int ord) {
        order = ord;
    }
    
    /**
     * Get the processing order of this parameter.
     * 
     * @return the order
     */
    public int getOrder() {
        return order;
    }

}
