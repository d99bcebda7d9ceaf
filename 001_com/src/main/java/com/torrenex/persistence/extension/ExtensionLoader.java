package com.torrenex.persistence.extension;

/**
 * Loads server extensions. No operation of the server calls it yet; the user session takes it as it is handed in.
 */
public class ExtensionLoader {
}
