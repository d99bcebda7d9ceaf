/*
 * Checked exception type with no fields and only the default constructor.
 */
package com.zendeno.mbean;

public class DataException extends Exception {
}
