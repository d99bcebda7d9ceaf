package com.torrenex.analysis.heap;

/**
 * The server's heap dump analysis. No operation of the server reaches it yet; the user session takes it as it is handed in.
 */
public class HeapService {
}
