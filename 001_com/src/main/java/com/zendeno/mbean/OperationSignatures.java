/*
 * Turns the JMX metadata of an MBean operation into display text and into editing specs for its
 * parameters. Every parameter type and the return type pass through resolveTypeValue and are
 * rendered by appendTypeValue. describeOperation builds the full signature through a
 * SignatureWriter, which decides how names, the arrow and the disabled span are marked up.
 * getParameterSpecs pairs each parameter's OpenType with a caption and a default value in a
 * ValueEditSpec.
 */
package com.zendeno.mbean;

import com.google.common.primitives.Primitives;

import java.util.ArrayList;
import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class OperationSignatures {

	private OperationSignatures() {
	}

	public static String describeOperation(MBeanOperationInfo operationInfo, SignatureWriter signatureWriter) {
		StringBuilder sb = new StringBuilder();
		signatureWriter.addText(sb, operationInfo.getName());
		// Everything after the operation name, including the parameter list and the return type,
		// falls inside one disabled span, and that span is closed only after the return type.
		signatureWriter.startDisabledText(sb);
		sb.append('(');
		boolean first = true;
		for (MBeanParameterInfo mbeanParameterInfo : operationInfo.getSignature()) {
			if (!first) {
				sb.append(", ");
			}
			else {
				first = false;
			}
			appendTypeName(sb, mbeanParameterInfo.getDescriptor(), mbeanParameterInfo.getType());
			sb.append(' ');
			signatureWriter.addText(sb, mbeanParameterInfo.getName());
		}
		sb.append(")");
		signatureWriter.addRightArrow(sb);
		appendTypeName(sb, operationInfo.getDescriptor(), operationInfo.getReturnType());
		signatureWriter.endDisabledText(sb);
		return sb.toString();
	}

	public static List<ValueEditSpec> getParameterSpecs(MBeanOperationInfo operationInfo, SignatureWriter signatureWriter) throws DataException {
		List<ValueEditSpec> valueSpecs = new ArrayList<ValueEditSpec>();
		for (MBeanParameterInfo mbeanParameterInfo : operationInfo.getSignature()) {
			// If any parameter resolves to something other than an OpenType, the whole list fails
			// with DataException, so no partial list is returned.
			OpenType openType = getParameterOpenType(mbeanParameterInfo);
			String caption = describeParameter(mbeanParameterInfo, mbeanParameterInfo.getType(), signatureWriter);
			Object defaultValue = OpenTypeUtil.defaultValue(openType);
			valueSpecs.add(new ValueEditSpec(openType, mbeanParameterInfo.getType(), caption, defaultValue));
		}
		return valueSpecs;
	}

	public static OpenType getReturnOpenType(MBeanOperationInfo operationInfo) {
		Object typeValue = resolveTypeValue(operationInfo.getDescriptor(), operationInfo.getReturnType());
		// Unlike a parameter, a return type with no OpenType gives null instead of an exception.
		return typeValue instanceof OpenType ? (OpenType)typeValue : null;
	}

	private static OpenType getParameterOpenType(MBeanParameterInfo parameterInfo) throws DataException {
		Object typeValue = resolveTypeValue(parameterInfo.getDescriptor(), parameterInfo.getType());
		if (typeValue instanceof OpenType) {
			return (OpenType)typeValue;
		}
		throw new DataException();
	}

	private static String describeParameter(MBeanParameterInfo parameterInfo, String typeName, SignatureWriter signatureWriter) {
		StringBuilder sb = new StringBuilder();
		appendTypeName(sb, parameterInfo.getDescriptor(), typeName);
		sb.append(' ');
		signatureWriter.addText(sb, parameterInfo.getName());
		return sb.toString();
	}

	private static void appendTypeName(StringBuilder sb, Descriptor descriptor, String type) {
		Object typeValue = resolveTypeValue(descriptor, type);
		appendTypeValue(sb, typeValue);
	}

	// prefers the value of the descriptor's first field, else parses the type name
	private static Object resolveTypeValue(Descriptor descriptor, String type) {
		String[] fieldNames = descriptor.getFieldNames();
		// A null field-name array and an empty one both fall back to the parsed type name.
		return fieldNames == null || fieldNames.length <= 0 ?
				OpenTypeUtil.parseTypeName(type) : descriptor.getFieldValue(fieldNames[0]);
	}

	private static void appendTypeValue(StringBuilder sb, Object typeValue) {
		if (typeValue instanceof ArrayType) {
			ArrayType at = (ArrayType)typeValue;
			appendTypeValue(sb, at.getElementOpenType());
			// For a two-dimensional ArrayType of INTEGER, this prints int and then [] twice,
			// giving int[][].
			for (int i = 0; i < at.getDimension(); i++) {
				sb.append("[]");
			}
		}
		else if (typeValue instanceof TabularType) {
			sb.append("[Tabular]");
		}
		else if (typeValue instanceof CompositeType) {
			sb.append("[Composite]");
		}
		else if (typeValue instanceof SimpleType) {
			sb.append(getSimpleTypeName((SimpleType)typeValue));
		}
		else {
			// Anything that is not an OpenType, including null, is shown as Object.
			sb.append("Object");
		}
	}

	private static String getSimpleTypeName(SimpleType simpleType) {
		String className = simpleType.getTypeName();
		try {
			// SimpleType.INTEGER has the type name java.lang.Integer, which unwraps to int, so
			// wrapper types are shown by their primitive names. A name whose class cannot be
			// loaded is shown unchanged.
			return Primitives.unwrap(Class.forName(className)).getName();
		} catch (ClassNotFoundException e) {
			return className;
		}
	}

}
