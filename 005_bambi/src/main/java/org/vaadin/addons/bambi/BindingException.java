/*
 * Unchecked exception that wraps a cause; only classes in this package can construct it.
 */
package org.vaadin.addons.bambi;

public class BindingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	BindingException(Throwable cause)
	{
		super(cause);
	}
}
