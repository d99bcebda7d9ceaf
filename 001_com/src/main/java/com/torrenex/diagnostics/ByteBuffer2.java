/*
 * Exposes the internal array uncopied; only its first size() bytes are valid.
 */
package com.torrenex.diagnostics;

import java.io.ByteArrayOutputStream;

public class ByteBuffer2 extends ByteArrayOutputStream {

    public byte[] getBuffer() {
        return buf;
    }

}
