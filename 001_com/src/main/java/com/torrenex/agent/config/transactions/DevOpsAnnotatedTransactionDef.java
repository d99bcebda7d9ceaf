package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.ConcreteDefinition;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Transaction definition for the DevOps transaction annotations in the classes its package filter
 * selects. When the group is checked, only annotations with that group parameter belong to it.
 */
public class DevOpsAnnotatedTransactionDef extends AnnotatedTransactionDef {

	private CheckedString group = new CheckedString();

	@BeanAccessor
	public CheckedString getGroup() {
		return group;
	}

	@BeanAccessor
	public void setGroup(CheckedString group) {
		CheckedString oldValue = this.group;
		this.group = group;
		fireBeanChanged(oldValue, group);
	}

	/**
	 * The checked group name, interned because reentry checks compare groups by identity.
	 */
	@Override
	public String getUsedGroup() {
		return group.isChecked() ? group.getValue().intern() : null;
	}

	/**
	 * The name of a definition for the given group and package filter.
	 */
	public static String getDefaultName(String group, String packageFilter) {
		return group == null || group.isEmpty() ? packageFilter : group + ": " + packageFilter;
	}

	@Override
	public String getAutomaticName() {
		return getDefaultName(getUsedGroup(), getClassName());
	}

	/**
	 * The class and method annotations of the group, or of every group when none is checked, under
	 * the keys their transaction infos name.
	 */
	@Override
	public AnnotationDefinition[] getAnnotationDefinitions() {
		String group = getUsedGroup() == null ? ConcreteDefinition.ANY_GROUP : getUsedGroup();
		return new AnnotationDefinition[] {new ConcreteDefinition(ConcreteDefinition.CLASS_TRANSACTION_PREFIX + group, false),
				new ConcreteDefinition(ConcreteDefinition.METHOD_TRANSACTION_PREFIX + group, false)};
	}

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.DEVOPS;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		group = new CheckedString(in.readBoolean(), in.readUTF());
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeBoolean(group.isChecked());
		out.writeUTF(group.getValue());
	}
}
