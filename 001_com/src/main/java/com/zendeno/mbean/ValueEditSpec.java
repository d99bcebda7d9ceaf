/*
 * Holds the OpenType, declared type name, caption and starting value used to edit one operation
 * parameter, and checks types by their Java class names.
 */
package com.zendeno.mbean;

import com.google.common.primitives.Primitives;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class ValueEditSpec {
	private OpenType openType;
	private String typeName;
	private String caption;
	private Object initialValue;

	public ValueEditSpec(OpenType openType, String typeName, String caption, Object initialValue) {
		this.openType = openType;
		this.typeName = typeName;
		this.caption = caption;
		this.initialValue = initialValue;
	}

	public OpenType getOpenType() {
		return openType;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getCaption() {
		return caption;
	}

	public Object getInitialValue() {
		return initialValue;
	}

	public boolean matchesType(SimpleType simpleType) {
		if (openType == simpleType) {
			return true;
		}

		String className = simpleType.getTypeName();
		try {
			// A typeName of java.lang.Integer matches SimpleType.INTEGER directly, and a typeName
			// of int matches it through the unwrapped primitive name.
			return typeName.equals(className) ||
					typeName.equals(Primitives.unwrap(Class.forName(className)).getName());
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public boolean isObjectType() {
		// Any typeName that is not the name of a primitive class, such as int or void, counts as
		// an object type, so java.lang.Integer returns true.
		for (Class<?> primitiveClass : Primitives.allPrimitiveTypes()) {
			if (primitiveClass.getName().equals(typeName)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "ValueEditSpec{" +
				"openType=" + openType +
				", type='" + typeName + '\'' +
				", caption='" + caption + '\'' +
				", initialValue=" + initialValue +
				'}';
	}
}
