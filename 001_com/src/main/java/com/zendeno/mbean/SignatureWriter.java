/*
 * Lets OperationSignatures choose the markup for names, the arrow and the disabled text.
 */
package com.zendeno.mbean;

public interface SignatureWriter {
	void startDisabledText(StringBuilder sb);
	void endDisabledText(StringBuilder sb);
	void addRightArrow(StringBuilder sb);
	void addText(StringBuilder sb, String s);
}
