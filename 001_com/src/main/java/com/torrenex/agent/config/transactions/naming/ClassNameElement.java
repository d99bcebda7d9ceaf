package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.annotation.PackageMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Naming element that appends the name of the intercepted class, with its package in full,
 * abbreviated to initials, or left out.
 */
public class ClassNameElement extends NamingElement {

	/**
	 * Interface between the bean and its environment.
	 */
	public interface TransactionEnvironment {
		String getClassName();
	}

	private PackageMode packageMode = PackageMode.FULL;

	@BeanAccessor
	public PackageMode getPackageMode() {
		return packageMode;
	}

	@BeanAccessor
	public void setPackageMode(PackageMode packageMode) {
		PackageMode oldValue = this.packageMode;
		this.packageMode = packageMode;
		fireBeanChanged(oldValue, packageMode);
	}

	@Override
	public String getDisplayName() {
		return "Class name";
	}

	@Override
	public boolean canBeStatic() {
		return true;
	}

	@Override
	public boolean isIdentical(NamingElement other) {
		return super.isIdentical(other) && packageMode == ((ClassNameElement) other).packageMode;
	}

	public void appendName(StringBuilder builder, TransactionEnvironment env) {
		appendClassName(builder, env.getClassName());
	}

	/**
	 * ABBREVIATED keeps the first letter of each package, so "com.foo.Bar" becomes "c.f.Bar".
	 */
	protected void appendClassName(StringBuilder builder, String className) {
		int packageIndex = className.lastIndexOf('.');
		if (packageMode == PackageMode.FULL || packageIndex < 0) {
			builder.append(className);
		} else if (packageMode == PackageMode.NONE) {
			builder.append(className, packageIndex + 1, className.length());
		} else {
			boolean partStart = true;
			for (int i = 0; i < packageIndex; i++) {
				char next = className.charAt(i);
				if (next == '.' || partStart) {
					builder.append(next);
				}
				partStart = next == '.';
			}
			builder.append(className, packageIndex, className.length());
		}
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		packageMode = PackageMode.valueOf(in.readUTF());
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(packageMode.name());
	}
}
