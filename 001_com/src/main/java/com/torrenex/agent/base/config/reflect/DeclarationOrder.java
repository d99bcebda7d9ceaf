package com.torrenex.agent.base.config.reflect;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.base.probes.CustomProbeRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a class file to recover the declaration order of its methods, which getDeclaredMethods
 * does not guarantee.
 */
public class DeclarationOrder extends ClassVisitor {
  /**
   * Returns the declared methods of the class in the order in which they appear in its class file. The class file is obtained from
   * {@link CustomProbeRegistry}.
   * 
   * @param probeClass the class to parse.
   * @return the methods of the specified class.
   */
  public static Method[] sortMethodsByClassFile(Class<?> probeClass) {
    Method[] methods = probeClass.getDeclaredMethods();
    // Without a class file, a warning is printed and reflection order is returned unchanged.
    InputStream in = CustomProbeRegistry.getClassStream(probeClass);
    if (in == null)
      System.err.println("ZendeNo> Warning: Could not get class file of " + probeClass.toString());
    else {
      try {
        try {
          ClassReader r = new ClassReader(in);
          DeclarationOrder m = new DeclarationOrder();
          // Skip code, debug information and frames.
          r.accept(m, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
          m.sortMethods(methods);
        }
        catch (Throwable e) {
          System.err.println("ZendeNo> Error reading class " + probeClass.toString() + ": " + e.toString());
        }
      }
      finally {
        // The stream is closed whether or not parsing succeeded.
        try {
          in.close();
        }
        catch (IOException e) {
          System.err.println("ZendeNo> Error reading class " + probeClass.toString() + ": " + e.toString());
        }
      }
    }
    return methods;
  }

  /**
   * Map from method id's to definition order.
   */
  private final Map<String, Integer> orderIndex = new HashMap<>();
  /**
   * Counter for methods encountered during code analysis.
   */
  private int nextIndex;

  public DeclarationOrder() {
    // ASM9 API version.
    super(Opcodes.ASM9);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Keyed by name plus descriptor so overloads get separate indices, e.g. "run()V". Constructors
    // and static initializers also take an index.
    orderIndex.put(name + desc, nextIndex++);
    // Only the declaration is needed, so no method visitor is returned.
    return null;
  }

  /**
   * Store method representations in the definition order.
   */
  private void sortMethods(Method[] methods) {
    Arrays.sort(methods, new Comparator() {
      public int compareMethods(Method a, Method b) {
        // Indices are small and non-negative, so the subtraction cannot overflow. Methods missing
        // from the index count as 0. The sort is stable, so ties keep reflection order.
        return orderOf(a) - orderOf(b);
      }

      @Override
      public int compare(Object o1, Object o2) {
        return compareMethods((Method)o1, (Method)o2);
      }
    });
  }

  private int orderOf(Method method) {
    // Builds the same name-plus-descriptor key as visitMethod.
    String fullName = method.getName() + Type.getMethodDescriptor(method);
    Integer index = orderIndex.get(fullName);
    return index == null ? 0 : index;
  }
}
