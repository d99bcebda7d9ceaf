/*
 * Holds four flags choosing which Spring stereotype annotations mark a class as a SPRING
 * transaction. Only Service is on for a new instance. Each setter passes the old and new value to
 * fireBeanChanged. read and write put the flags after the superclass data, and
 * getAnnotationDefinitions builds one class annotation definition per set flag.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.ClassAnnotationDefinition;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpringTransactionDef extends AnnotatedTransactionDef
{
	private boolean component = false;
	private boolean controller = false;
	private boolean repository = false;
	private boolean service = true;


	@BeanAccessor
	public boolean isComponent()
	{
		return component;
	}


	@BeanAccessor
	public void setComponent(boolean component)
	{
		// The old value is kept before assigning so that fireBeanChanged gets both the previous
		// and the new state.
		boolean oldValue = this.component;
		this.component = component;
		fireBeanChanged(oldValue, component);
	}


	@BeanAccessor
	public boolean isController()
	{
		return controller;
	}


	@BeanAccessor
	public void setController(boolean controller)
	{
		boolean oldValue = this.controller;
		this.controller = controller;
		fireBeanChanged(oldValue, controller);
	}


	@BeanAccessor
	public boolean isRepository()
	{
		return repository;
	}


	@BeanAccessor
	public void setRepository(boolean repository)
	{
		boolean oldValue = this.repository;
		this.repository = repository;
		fireBeanChanged(oldValue, repository);
	}


	@BeanAccessor
	public boolean isService()
	{
		return service;
	}


	@BeanAccessor
	public void setService(boolean service)
	{
		boolean oldValue = this.service;
		this.service = service;
		fireBeanChanged(oldValue, service);
	}


	@Override
	public void initDefault()
	{
		super.initDefault();
		// Applied after super.initDefault, so DEF replaces any reentry inhibition the inherited
		// defaults set.
		getNaming().setReentryInhibition(ReentryInhibition.DEF);
	}


	@Override
	public void read(ProtocolContext context, DataInputStream stream) throws IOException
	{
		// The four flags must be read in the order write emits them (component, controller,
		// repository, service), or they end up swapped.
		super.read(context, stream);
		component = stream.readBoolean();
		controller = stream.readBoolean();
		repository = stream.readBoolean();
		service = stream.readBoolean();
	}


	@Override
	public void write(ProtocolContext context, DataOutputStream stream) throws IOException
	{
		super.write(context, stream);
		stream.writeBoolean(component);
		stream.writeBoolean(controller);
		stream.writeBoolean(repository);
		stream.writeBoolean(service);
	}


	@Override
	public AnnotationDefinition[] getAnnotationDefinitions()
	{
		List<ClassAnnotationDefinition> list = new ArrayList<>();
		if (component)
		{
			// Each string is the JVM type descriptor of a Spring stereotype annotation, and all
			// four are built with the same two false arguments.
			list.add(new ClassAnnotationDefinition("Lorg/springframework/stereotype/Component;", false, false, getTransactionType()));
		}
		if (controller)
		{
			list.add(new ClassAnnotationDefinition("Lorg/springframework/stereotype/Controller;", false, false, getTransactionType()));
		}
		if (repository)
		{
			list.add(new ClassAnnotationDefinition("Lorg/springframework/stereotype/Repository;", false, false, getTransactionType()));
		}
		if (service)
		{
			list.add(new ClassAnnotationDefinition("Lorg/springframework/stereotype/Service;", false, false, getTransactionType()));
		}
		// With the default flags only Service is set, which gives a one-element array; with no
		// flags set the array is empty.
		return list.toArray(new AnnotationDefinition[0]);
	}


	@Override
	public TransactionType getTransactionType()
	{
		return TransactionType.SPRING;
	}
}
