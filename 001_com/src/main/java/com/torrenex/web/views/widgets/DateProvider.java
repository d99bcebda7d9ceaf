/*
 * Supplies a Date on demand; as a functional interface it can be implemented by a lambda.
 */
package com.torrenex.web.views.widgets;

import java.util.Date;

@FunctionalInterface
public interface DateProvider {

	public Date getDate();
	
}
