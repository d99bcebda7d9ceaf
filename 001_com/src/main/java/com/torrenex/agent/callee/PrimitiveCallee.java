/*
 * Static overloads that box each primitive through its wrapper's valueOf factory. A caller can
 * pass a value of any type to one method name and always get an Object back.
 */
package com.torrenex.agent.callee;

public class PrimitiveCallee {
    public static Boolean __ejt_wrap(boolean v) { return Boolean.valueOf(v); }
    public static Byte    __ejt_wrap(byte v)    { return Byte.valueOf(v); }
    public static Short   __ejt_wrap(short v)   { return Short.valueOf(v); }
    public static Integer __ejt_wrap(int v)     { return Integer.valueOf(v); }
    public static Long    __ejt_wrap(long v)    { return Long.valueOf(v); }
    public static Character __ejt_wrap(char v)  { return Character.valueOf(v); }
    public static Float   __ejt_wrap(float v)   { return Float.valueOf(v); }
    public static Double  __ejt_wrap(double v)  { return Double.valueOf(v); }
    /**
     * Reference values need no boxing, so this overload returns its argument unchanged.
     */
    public static Object  __ejt_wrap(Object v)  { return v;}
}
