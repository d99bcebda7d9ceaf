/*
 * Mutable holder filled while a class's annotations are collected. It keeps a MethodNaming per
 * method, at most one ClassNaming, a class-wide no-transaction flag and a set of excluded methods.
 * The getters return the live map and set rather than copies, so changes made by callers show up
 * here.
 */
package com.torrenex.agent.matcher;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.annotation.ClassNaming;
import com.torrenex.annotation.MethodNaming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transaction annotations collected for a class
 *
 */
public class TransactionAnnotations {
	/**
	 * Method transaction annotation per method
	 */
	private Map<InterceptionMethod, MethodNaming> methodTransactions = new HashMap<InterceptionMethod, MethodNaming>();
	/** Class annotation */
	private ClassNaming classTransaction;
	/**
	 * Class-wide flag, false until set.
	 */
	private boolean noTransaction;
	/**
	 * A method added twice is kept once, according to InterceptionMethod equality.
	 */
	private Set<InterceptionMethod> noTransactionMethods = new HashSet<InterceptionMethod>();
	
	public void setNoTransaction(boolean noTransaction) {
		this.noTransaction = noTransaction;
	}
	
	public void addNoTransactionMethod(InterceptionMethod method) {
		this.noTransactionMethods.add(method);
	}
	
	public void addMethodTransaction(InterceptionMethod method, MethodNaming annotation) {
		// A second annotation for the same method replaces the first, because put overwrites.
		methodTransactions.put(method, annotation);
	}
	
	public void setClassTransaction(ClassNaming classTransaction) {
		// Only one class annotation is kept; a later call replaces the earlier one.
		this.classTransaction = classTransaction;
	}
	
	public Map<InterceptionMethod, MethodNaming> getMethodTransactions() {
		return methodTransactions;
	}
	
	public ClassNaming getClassTransaction() {
		return classTransaction;
	}
	
	public boolean isNoTransaction() {
		return noTransaction;
	}
	
	public Set<InterceptionMethod> getNoTransactionMethods() {
		return noTransactionMethods;
	}
	
	@Override
	public String toString() {
		return "DevOpsAnnotations{" +
				"methodTransactions=" + methodTransactions +
				", classTransaction=" + classTransaction +
				", noTransaction=" + noTransaction +
				", noTransactionMethods=" + noTransactionMethods +
				'}';
	}

}
