package com.torrenex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Use serialization to make a deep copy of an object.
 * 
 */
public class DeepCopy {
    private DeepCopy() {

    }

    /**
     * Use serialization to make a deep copy of an object.
     * 
     * @param <T> The type of the object to clone.
     * @param o The object to clone.
     * @return A copy of the object.
     */
    public static <T> T deepCopy(T o) {
        // A null loader makes Class.forName look in the bootstrap loader, so application classes
        // resolve through the fallback in resolveClass.
        return deepCopy(o, null);
    }

    /**
     * Use serialization to make a deep copy of an object. Passes the supplied class
     * loader to the ObjectInputStream.
     * 
     * @param <T> The type of the object to clone.
     * @param o The object to clone.
     * @param classLoader A ClassLoader to use when loading the object being cloned.
     * @return A copy of the object.
     */
    public static <T> T deepCopy(T o, ClassLoader classLoader) {
        try {

            // write the object to an array of bytes
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // The whole object graph must be Serializable, otherwise writeObject throws and the
            // copy fails with a RuntimeException.
            out.writeObject(o);
            // make a new object using the target loader
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
                    String name = osc.getName();                     
                    try {
                        // Loading with initialize=false avoids running static initializers during
                        // resolution; a class the given loader cannot find falls back to the
                        // default stream resolution.
                        return Class.forName(name, false, classLoader);
                    } catch (ClassNotFoundException cnfe) {
                        return super.resolveClass(osc);
                    }
                };

            };
            @SuppressWarnings("unchecked")
            T deepCopy = (T) in.readObject();
            return deepCopy;
        } catch (IOException | ClassNotFoundException e) {
          // Checked serialization failures are wrapped so callers need no throws clause.
          throw new RuntimeException(e);
        }
    }
}
