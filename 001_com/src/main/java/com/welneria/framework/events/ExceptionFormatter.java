package com.welneria.framework.events;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text for error dialogs.
 */
public class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    public static String format(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
