package com.torrenex.agent.base.interception.params;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.monitor.annotation.Measurement;
import com.torrenex.agent.base.monitor.annotation.Monitored;
import com.torrenex.agent.base.monitor.annotation.Unit2;
import com.torrenex.agent.base.config.reflect.AbstractProbe;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a method that provides a measurement value.
 */
public class InterceptedMethod {

    /**
     * The specification of this method's measurement.
     */
    private final Monitored spec;

    /**
     * True for the main measurement.
     */
    private final boolean primary;

    /**
     * The method to read the measurement value from.
     */
    protected final String methodName;
    
    /**
     * The return type of the method to read the measurement value.
     */
    private final Type type;

    /**
     * The number of decimal digits.
     */
    private int scale = 0;

    /**
     * Ten to the power of the scale.
     */
    private int multiplier = 1;

    /**
     * The resolved method to read the measured value.
     */
    protected Method method;

    /**
     * Create new instance.
     * 
     * @param measuredSpec the specification of the measurement
     * @param primaryFlag true if this is the primary measurement
     * @param methodName the method to read the measurement value
     * @param methodType the return type of the method to read the measurement value
     */
    public InterceptedMethod(Monitored measuredSpec, boolean primaryFlag, String methodName, Type methodType) {
        this.spec = measuredSpec;
        this.primary = primaryFlag;
        this.methodName = methodName;
        this.type = methodType;
    }
    
    /**
     * Takes the given method as the cached handle, so resolveMethod returns it without a lookup.
     */
    public InterceptedMethod(Monitored measuredSpec, boolean primaryFlag, Method method) {
    	this(measuredSpec, primaryFlag, method.getName(), Type.getReturnType(method));
    	this.method = method;
	}

    /**
     * Check if this is the main measurement.
     * 
     * @return true for the main measurement method
     */
    public boolean isPrimary() {
        return primary;
    }

    /**
     * Get the specification of this measurement method.
     * 
     * @return the specification
     */
    public Monitored getSpec() {
        return spec;
    }

    /**
     * Set the number of decimal digits and update the multiplier.
     * 
     * @param createdScale the number of decimal digits
     */
    public void setScale(int createdScale) {
        // The multiplier is ten to the power of the scale. For example, scale 2 gives 100, and
        // scale 0 or a negative scale gives 1.
        scale = createdScale;
        int mult = 1;
        for (int i = 0; i < createdScale; i++) {
            mult *= 10;
        }
        multiplier = mult;
    }
    
    /**
     * Get the number of decimal digits of this measurement.
     * 
     * @return the number of decimal digits
     */
    public int getScale() {
        return scale;
    }

    /**
     * Get the multiplication factor, ten to the power of the scale.
     * 
     * @return the multiplier
     */
    public int getMultiplier() {
        return multiplier;
    }

    /**
     * Check if this is a fractional measurement.
     * 
     * @return true for a fractional measurement
     */
    public boolean isFractional() {
        return isFractionalType(type);
    }

    /**
     * Clear the cached method handle.
     */
    public void clearMethod() {
        this.method = null;
    }

    /**
     * Get the handle of the method.
     *
     * @param declared the class to look up the method in, may be null
     * @return the method handle
     */
    public Method resolveMethod(@Nullable Class<?> declared) {
        // A lookup is only done when nothing is cached and a class is given. getMethod finds only
        // public methods without parameters, including inherited ones. A missing or rejected
        // method leaves the handle null, so later calls try again.
        if (method == null && declared != null) {
	        try {
		        Method resolved = declared.getMethod(methodName);
	            // A method that is no telemetry method (public static, numeric) is never cached, and null is returned for it.
	            if (AbstractProbe.isTelemetryMethod(resolved)) {
	                method = ReflectionUtil.makeAccessible(resolved);
	            }
	        } catch (NoSuchMethodException e) {
	        	// ignore
	        }
        }
        return method;
    }

    private static final Type typeDouble = Type.getType(Double.class);
    private static final Type typeFloat = Type.getType(Float.class);
    private static final Type typeInteger = Type.getType(Integer.class);
    private static final Type typeShort = Type.getType(Short.class);
    private static final Type typeLong = Type.getType(Long.class);
    private static final Type typeByte = Type.getType(Byte.class);
    private static final Type typeBigDecimal = Type.getType(BigDecimal.class);

    /**
     * Check if this type is a fractional type.
     * 
     * @param type the type to check
     * @return true for fractional types
     */
    private static boolean isFractionalType(Type type) {
        // The two constants are checked along with boxed Double, Float and BigDecimal. These types
        // decide that the value needs decimal digits.
        return type.equals(Type.DOUBLE_TYPE)
                || type.equals(Type.FLOAT_TYPE)
                || type.equals(typeDouble)
                || type.equals(typeFloat)
                || type.equals(typeBigDecimal);
    }

    /**
     * Check if the specified return type is considered a numeric type for profiling purposes.
     * 
     * @param type the method type
     */
    public static boolean isNumericType(Type type) {
        // Primitive and boxed forms both count, along with BigDecimal. Any other return type is
        // not numeric.
        return type.equals(Type.INT_TYPE)
                || type.equals(Type.LONG_TYPE)
                || type.equals(Type.BYTE_TYPE)
                || type.equals(Type.SHORT_TYPE)
                || type.equals(Type.FLOAT_TYPE)
                || type.equals(Type.DOUBLE_TYPE)
                || type.equals(typeBigDecimal)
                || type.equals(typeInteger)
                || type.equals(typeLong)
                || type.equals(typeByte)
                || type.equals(typeShort)
                || type.equals(typeFloat)
                || type.equals(typeDouble);
    }

    /**
     * Check if a 'plain' unit is specified. A plain unit has no specific unit, no scale and is not custom.
     * 
     * @param measurement the measurement specification
     * @return true for plain units
     */
    public static boolean isPlainUnit(Measurement measurement) {
        // All three conditions must hold. A custom measurement is never plain, even with unit
        // PLAIN and scale 0.
        return measurement.unit() == Unit2.PLAIN && measurement.precision() == 0 && !measurement.cumulative();
    }
}
