/*
 * Identifies a method to intercept by its class, name and signature, with value equality over all
 * three fields. The three-argument constructor turns dotted class names into the slash form. The
 * two-argument constructor leaves the class null. update changes all three fields in place and
 * returns the same instance, so calls can be chained.
 */
package com.torrenex.agent.base.interception;

public class InterceptionMethod {

    private String className;

    private String methodName;

    /**
     * Protected rather than private, so subclasses can read and write the signature directly.
     */
    protected String methodSignature;

    public InterceptionMethod(String className, String methodName, String methodSignature) {
        // class names are kept in internal, slash-separated form
        if (className != null) {
            // Example: "java.util.List" becomes "java/util/List"; a null class name is skipped and
            // stored as null.
            className = className.replace('.', '/');
        }
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    /**
     * Delegates with a null class, which equals and hashCode treat as a value that matches only
     * another null class.
     */
    public InterceptionMethod(String methodName, String methodSignature) {
        this(null, methodName, methodSignature);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    /**
     * Unlike the constructor, it stores the class name exactly as passed, with no dot-to-slash
     * change. Because equals and hashCode read these fields, updating an instance already held as
     * a hash key leaves it under its old hash.
     */
    public InterceptionMethod update(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InterceptionMethod)) return false;

        InterceptionMethod other = (InterceptionMethod) o;

        // Each field is compared null-safely: two nulls match, and null against non-null does not.
        if (className != null ? !className.equals(other.className) : other.className != null) return false;
        if (methodName != null ? !methodName.equals(other.methodName) : other.methodName != null) return false;
        if (methodSignature != null ? !methodSignature.equals(other.methodSignature) : other.methodSignature != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the three fields with the multiplier 31 and counts null as 0, which keeps it
        // consistent with equals; for example, three null fields give 0.
        result = (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodSignature != null ? methodSignature.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "InterceptionMethod{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodSignature='" + methodSignature + '\'' +
                '}';
    }
}
