package com.torrenex.agent.base.config;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * Identifies a method by class name in slash form, method name and signature; dots are turned into
 * slashes so both spellings compare equal.
 */
public class MethodIdentifier {

    private final String className;
    private final String methodName;
    private final String signature;

    public MethodIdentifier(ConfigNode entry) {
        className = entry.getAttribute(ConfigKeys.CLASS_NAME, "").replace('.', '/');
        methodName = entry.getAttribute(ConfigKeys.METHOD_NAME, "");
        signature = entry.getAttribute(ConfigKeys.SIGNATURE, "");
    }

    public MethodIdentifier(String className, String methodName, String signature) {
        this.className = className.replace('.', '/');
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        // Assumes o is a non-null MethodIdentifier; other types throw ClassCastException and null
        // throws NullPointerException.
        MethodIdentifier other = (MethodIdentifier) o;
        if (className != null ? !className.equals(other.className) : other.className != null) return false;
        if (!methodName.equals(other.methodName)) return false;
        if (!signature.equals(other.signature)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + methodName.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MethodIdentifier{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
