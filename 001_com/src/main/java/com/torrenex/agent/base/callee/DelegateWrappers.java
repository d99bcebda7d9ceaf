package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepMembers;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;

/**
 * Class to deal with wrappers.
 */
@KeepMembers
public class DelegateWrappers {

    /**
     * Implementation of {@link Object#equals(Object)} for wrappers.<br>
     * The equals method is delegated to the underlying function/callable object.
     *
     * @param wrapper the wrapper
     * @param other the other object
     * @return {@code true} if the wrapper is the other object or its delegate is equal to the other object or to the delegate of the other wrapper
     */
    public static boolean equals(InstrumentedObject wrapper, Object other) {
        if (wrapper == other) {
            return true;
        }
        Object delegate = wrapper.__ejt_getDelegate();
        // A plain object is compared with this wrapper's delegate, so a wrapper can equal the
        // object it wraps. The reverse call on the plain object may not return true.
        if (!(other instanceof InstrumentedObject)) {
            if (delegate != null) {
                return delegate.equals(other);
            }
            return false;
        }
        Object otherDelegate = ((InstrumentedObject)other).__ejt_getDelegate();
        // Two wrappers are equal when their delegates are equal; when both delegates are null they
        // are equal.
        if (delegate != null ? !delegate.equals(otherDelegate) : otherDelegate != null) {
            return false;
        }
        return true;
    }

    /**
     * Implementation of {@link Object#hashCode()} for wrappers.<br>
     * The hash code method is delegated to the underlying function/callable object.
     *
     * @param wrapper the wrapper
     * @return the hash code of the delegate, or 0 if there is no delegate
     */
    public static int hashCode(InstrumentedObject wrapper) {
        Object delegate = wrapper.__ejt_getDelegate();
        return delegate != null ? delegate.hashCode() : 0;
    }

    /**
     * Implementation of {@link Object#toString()} for wrappers.
     *
     * @param wrapper this object
     * @return the {@link String} representation of the delegate
     */
    public static String toString(InstrumentedObject wrapper) {
        Object delegate = wrapper.__ejt_getDelegate();
        // The fixed text is used only when there is no delegate.
        return delegate != null ? delegate.toString() : "agent_wrapper";
    }
}
