package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.ClassAnnotationDefinition;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Transaction definition for the methods carrying the user's own annotation, or all methods of the
 * classes carrying it, in the classes its package filter selects.
 */
public class CustomAnnotatedTransactionDef extends AnnotatedTransactionDef {

	/** The fully qualified class name of the annotation */
	private String annotationClass = "";

	@BeanAccessor
	public String getAnnotationClass() {
		return annotationClass;
	}

	@BeanAccessor
	public void setAnnotationClass(String annotationClass) {
		String oldValue = this.annotationClass;
		this.annotationClass = annotationClass;
		fireBeanChanged(oldValue, annotationClass);
	}

	@Override
	public AnnotationDefinition[] getAnnotationDefinitions() {
		String descriptor = "L" + annotationClass.trim().replace('.', '/') + ";";
		return new AnnotationDefinition[] {new ClassAnnotationDefinition(descriptor, false, false, getTransactionType()),
				new AnnotationDefinition(descriptor, false, false, getTransactionType())};
	}

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.ANNOTATED;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		annotationClass = in.readUTF();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeUTF(annotationClass);
	}
}
