/*
 * Declares two native switches and a static error handler that reportError forwards to; it reads
 * the field once and prints, never throws, any failure of the handler itself.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.support.ClassDefiner;

public class AgentBridge2 {
    public native static void a(boolean enabled);

    public native static void b(boolean enabled);
    
    public static ClassDefiner.ErrorHandler2 errorHandler;

    static void reportError(Throwable t) {
        try {
            ClassDefiner.ErrorHandler2 handler = errorHandler;
            if (handler != null) {
                handler.handle(t);
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }
}
