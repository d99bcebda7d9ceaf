/*
 * Turns a resource body into a rewritten body of bytes.
 */
package com.torrenex.web.servlet;

public interface ByteTransform {
    byte[] transform(byte[] input);

}
