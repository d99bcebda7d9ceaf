package com.torrenex.persistence.config;

/**
 * Settings of the server's stores. No operation of the server reads one yet; the user session takes it as it is handed in.
 */
public class StoreConfig {
}
