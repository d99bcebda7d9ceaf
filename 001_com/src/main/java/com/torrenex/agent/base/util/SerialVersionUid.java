/*
 * Computes a class's default serialVersionUID using the standard default scheme, but leaves out an
 * interface and members that carry the profiler's own names. computeSerialVersionUid writes the
 * class name, modifiers, sorted interface names, fields, static initializer, constructors and
 * methods to an in-memory data stream. It hashes those bytes with SHA and packs the first eight
 * digest bytes into a long. MemberInfo pairs each member with its JVM descriptor, built by
 * typeDescriptor and methodDescriptor. hasStaticInitializer calls a private ObjectStreamClass
 * method through reflection and caches the lookup in a static field.
 */
package com.torrenex.agent.base.util;

import com.torrenex.agent.base.callee.ZendeNoCacheHolder;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Compute the SUID for a given class.
 */
public class SerialVersionUid {
    /**
     * Set on the first successful lookup in hasStaticInitializer and reused afterwards. It stays
     * null if the lookup fails, so the next call tries again.
     */
    private static Method hasStaticInitializerMethod;

    /**
     * Compute the default serialVersionUID value for a class.
     * 
     * @param clazz
     *            the class
     * @return the uid
     */
    public static long computeSerialVersionUid(Class clazz) {
        // Non-serializable classes and proxy classes get 0 without any hashing.
        if (!Serializable.class.isAssignableFrom(clazz) || Proxy.isProxyClass(clazz)) {
            return 0L;
        }

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            dout.writeUTF(clazz.getName());

            // Only these four class modifier bits take part in the hash.
            int classMods = clazz.getModifiers() &
                    (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);
            Method[] methods = clazz.getDeclaredMethods();
            // An interface counts as abstract only if it declares methods: with methods ABSTRACT
            // is added, without them it is removed.
            if ((classMods & Modifier.INTERFACE) != 0) {
                classMods = (methods.length > 0) ? (classMods | Modifier.ABSTRACT) : (classMods & ~Modifier.ABSTRACT);
            }
            dout.writeInt(classMods);

            // Array classes contribute no interface names.
            if (!clazz.isArray()) {
                /*
                 * the profiler's own ZendeNoCacheHolder interface is left out
                 */
                Class[] ifaces = clazz.getInterfaces();
                List<String> ifaceNames = new ArrayList<String>(ifaces.length);
                for (Class iface : ifaces) {
                    // Skipping ZendeNoCacheHolder means the uid is the same whether or not the
                    // class implements it; the remaining names are written in sorted order.
                    if (iface != ZendeNoCacheHolder.class) {
                        ifaceNames.add(iface.getName());
                    }
                }
                Collections.sort(ifaceNames);
                for (String ifaceName : ifaceNames) {
                    dout.writeUTF(ifaceName);
                }
            }

            Field[] fields = clazz.getDeclaredFields();
            /*
             * skip the injected __ejt_transient_cache field
             */
            List<MemberInfo> fieldInfos = new ArrayList<MemberInfo>(fields.length);
            for (Field field : fields) {
                MemberInfo memberInfo = new MemberInfo(field);
                // The __ejt_transient_cache field is left out, so its presence does not change the
                // uid.
                if (!memberInfo.name.equals("__ejt_transient_cache")) {
                    fieldInfos.add(memberInfo);
                }
            }
            // Fields are written sorted by name.
            Collections.sort(fieldInfos, new Comparator<MemberInfo>() {
                public int compare(MemberInfo fi1, MemberInfo fi2) {
                    return fi1.name.compareTo(fi2.name);
                }
            });
            for (MemberInfo memberInfo : fieldInfos) {
                int mods = (memberInfo.member.getModifiers() &
                        (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED |
                         Modifier.STATIC | Modifier.FINAL | Modifier.VOLATILE |
                         Modifier.TRANSIENT));
                // Private static and private transient fields are skipped. Every other field
                // writes its name, masked modifiers and descriptor, and field descriptors keep '/'
                // separators, e.g. "Ljava/lang/String;".
                if (((mods & Modifier.PRIVATE) != 0) && ((mods & (Modifier.STATIC | Modifier.TRANSIENT)) != 0)) {
                    continue;
                }
                dout.writeUTF(memberInfo.name);
                dout.writeInt(mods);
                dout.writeUTF(memberInfo.signature);
            }

            // A class with a static initializer adds the fixed entry <clinit>, STATIC, ()V; a
            // class without one writes nothing here.
            if (hasStaticInitializer(clazz)) {
                dout.writeUTF("<clinit>");
                dout.writeInt(Modifier.STATIC);
                dout.writeUTF("()V");
            }

            Constructor[] cons = clazz.getDeclaredConstructors();
            MemberInfo[] consInfo = new MemberInfo[cons.length];
            for (int i = 0; i < cons.length; i++) {
                consInfo[i] = new MemberInfo(cons[i]);
            }
            // Constructors are sorted by descriptor alone, since they all share the written name
            // <init>.
            Arrays.sort(consInfo, new Comparator<MemberInfo>() {
                public int compare(MemberInfo mi1, MemberInfo mi2) {
                    return mi1.signature.compareTo(mi2.signature);
                }
            });
            for (MemberInfo element : consInfo) {
                MemberInfo memberInfo = element;
                int mods = memberInfo.member.getModifiers() &
                        (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED |
                         Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED |
                         Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                // Private constructors are skipped. The others write descriptors with '/' turned
                // into '.', e.g. a String constructor gives "(Ljava.lang.String;)V".
                if ((mods & Modifier.PRIVATE) == 0) {
                    dout.writeUTF("<init>");
                    dout.writeInt(mods);
                    dout.writeUTF(memberInfo.signature.replace('/', '.'));
                }
            }

            // Methods whose names start with __ejt_nmp_ are gathered so that applyNmpFlag can mark
            // the method they pair with as native.
            List<MemberInfo> nativeMethodPrefixes = new ArrayList<MemberInfo>();
            List<MemberInfo> methodInfos = new ArrayList<MemberInfo>(methods.length);
            for (Method method : methods) {
                MemberInfo memberInfo = new MemberInfo(method);
                // A method named __ejt_transient_cache is excluded just like the field of that
                // name.
                if (!memberInfo.name.equals("__ejt_transient_cache")) {
                    methodInfos.add(memberInfo);
                    if (memberInfo.name.startsWith("__ejt_nmp_")) {
                        nativeMethodPrefixes.add(memberInfo);
                    }
                }
            }
            // Methods sort by name first and, for overloads, by descriptor.
            Collections.sort(methodInfos, new Comparator<MemberInfo>() {
                public int compare(MemberInfo mi1, MemberInfo mi2) {
                    int comp = mi1.name.compareTo(mi2.name);
                    if (comp == 0) {
                        comp = mi1.signature.compareTo(mi2.signature);
                    }
                    return comp;
                }
            });
            for (MemberInfo element : methodInfos) {
                MemberInfo memberInfo = element;
                int mods = memberInfo.member.getModifiers() &
                        (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED |
                         Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED |
                         Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                // Private methods and the __ejt_nmp_ methods themselves are not written.
                if ((mods & Modifier.PRIVATE) == 0 && !memberInfo.name.startsWith("__ejt_nmp_")) {
                    dout.writeUTF(memberInfo.name);
                    dout.writeInt(applyNmpFlag(mods, memberInfo, nativeMethodPrefixes));
                    dout.writeUTF(memberInfo.signature.replace('/', '.'));
                }
            }

            dout.flush();

            // The "SHA" algorithm name selects SHA-1.
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] digest = md.digest(bout.toByteArray());
            long hash = 0;
            // The first eight digest bytes are read in reverse, so digest[0] lands in the lowest
            // byte: bytes 01 02 03 04 05 06 07 08 give 0x0807060504030201.
            for (int i = Math.min(digest.length, 8) - 1; i >= 0; i--) {
                hash = (hash << 8) | (digest[i] & 0xFF);
            }
            return hash;
        } catch (IOException ex) {
            // The stream writes only to a ByteArrayOutputStream, so an IOException is not expected
            // and is turned into InternalError.
            throw new InternalError();
        } catch (NoSuchAlgorithmException ex) {
            // If no SHA provider is available, the failure surfaces as a SecurityException
            // carrying the provider lookup's message.
            throw new SecurityException(ex.getMessage());
        }
    }

    /**
     * Adds the native modifier if a method with the same signature and the
     * "__ejt_nmp_" prefix exists.
     */
    private static int applyNmpFlag(int mods, MemberInfo memberInfo, List<MemberInfo> nativeMethodPrefixes) {
        // A match needs both the prefixed name and the exact descriptor: "read" with "(I)V" gets
        // NATIVE only if "__ejt_nmp_read" with "(I)V" exists.
        for (MemberInfo mi : nativeMethodPrefixes) {
            if (mi.signature.equals(memberInfo.signature) && mi.name.equals("__ejt_nmp_" + memberInfo.name)) {
                return mods | Modifier.NATIVE;
            }
        }
        return mods;
    }

    /**
     * Returns true if the given class defines a static initializer method,
     * and false otherwise.
     */
    private static boolean hasStaticInitializer(Class cl) {
        // The reflective lookup runs at most until it succeeds once.
        if (hasStaticInitializerMethod == null) {
            try {
                AccessController.doPrivileged(
                        new PrivilegedExceptionAction<Object>() {
                    public Object run() throws NoSuchMethodException {
                        // The private static hasStaticInitializer(Class) of ObjectStreamClass is
                        // looked up and made accessible through ReflectionUtil inside
                        // doPrivileged.
                        hasStaticInitializerMethod = ObjectStreamClass.class.getDeclaredMethod(
                                "hasStaticInitializer", new Class[] { Class.class });
                        ReflectionUtil.setAccessible(hasStaticInitializerMethod, true);
                        return null;
                    }
                });
            } catch (Exception ex) {
                // If the lookup fails, the class is treated as having no static initializer.
                ex.printStackTrace();
                return false;
            }
        }

        try {
            // The target method is static, so null is passed as the receiver; invoke failures also
            // fall through to false.
            return ((Boolean) hasStaticInitializerMethod.invoke(null, new Object[] { cl })).booleanValue();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * A member with its name and descriptor.
     */
    private static class MemberInfo {
        /**
         * The reflected member, used only to read its modifiers.
         */
        public final Member member;

        public final String name;

        public final String signature;

        public MemberInfo(Field field) {
            member = field;
            name = field.getName();
            signature = typeDescriptor(field.getType());
        }

        public MemberInfo(Constructor cons) {
            member = cons;
            name = cons.getName();
            // Constructors are described as returning void, so an (int) constructor gets "(I)V";
            // their name, the class name, is not written.
            signature = methodDescriptor(cons.getParameterTypes(), void.class);
        }

        public MemberInfo(Method method) {
            member = method;
            name = method.getName();
            signature = methodDescriptor(method.getParameterTypes(), method.getReturnType());
        }
    }

    /**
     * Returns JVM type signature for given class.
     */
    static String typeDescriptor(Class type) {
        StringBuilder sbuf = new StringBuilder();
        // Each array dimension adds a '[', e.g. int[][] becomes "[[I".
        while (type.isArray()) {
            sbuf.append('[');
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            if (type == Integer.TYPE) {
                sbuf.append('I');
            } else if (type == Byte.TYPE) {
                sbuf.append('B');
            } else if (type == Long.TYPE) {
                sbuf.append('J');
            } else if (type == Float.TYPE) {
                sbuf.append('F');
            } else if (type == Double.TYPE) {
                sbuf.append('D');
            } else if (type == Short.TYPE) {
                sbuf.append('S');
            } else if (type == Character.TYPE) {
                sbuf.append('C');
            } else if (type == Boolean.TYPE) {
                sbuf.append('Z');
            } else if (type == Void.TYPE) {
                sbuf.append('V');
            } else {
                // The nine branches above cover every primitive Class, so this is reached only for
                // an unknown primitive.
                throw new InternalError();
            }
        } else {
            // Reference types use the binary name with '/' separators, e.g. java.lang.String gives
            // "Ljava/lang/String;", and a nested class keeps its '$'.
            sbuf.append('L' + type.getName().replace('.', '/') + ';');
        }
        return sbuf.toString();
    }

    /**
     * Returns JVM type signature for given list of parameters and return type.
     */
    private static String methodDescriptor(Class<?>[] paramTypes, Class<?> retType) {
        // Parameter descriptors are concatenated inside parentheses and the return descriptor
        // follows, e.g. (int, String[]) returning boolean gives "(I[Ljava/lang/String;)Z".
        StringBuilder sbuf = new StringBuilder();
        sbuf.append('(');
        for (Class<?> paramType : paramTypes) {
            sbuf.append(typeDescriptor(paramType));
        }
        sbuf.append(')');
        sbuf.append(typeDescriptor(retType));
        return sbuf.toString();
    }
}
