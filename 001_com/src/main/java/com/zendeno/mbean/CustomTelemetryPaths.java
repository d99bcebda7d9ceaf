/*
 * Validates and encodes the location of a value in a tree of OpenTypedValue nodes whose parent
 * links come from a ParentLookup. validateValueType walks from the node up to the root and returns
 * a message for any shape it rejects. buildPath walks the same chain, reverses it to root-first
 * order and joins the escaped names with slashes, and unescapeName recovers the last name from
 * such a path.
 */
package com.zendeno.mbean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

import com.torrenex.agent.base.mbean.ValueConverter;

import org.jetbrains.annotations.Nls;

public class CustomTelemetryPaths {

	private CustomTelemetryPaths(){

	}

	@Nls
	public static <T extends OpenTypedValue> String validateValueType(T node, ParentLookup<T> parentLookup) {
		// Only the starting node must be numeric; its ancestors are checked only for array types
		// or tabular types that are not simple.
		if (!OpenTypeUtil.isNumeric(node.getOpenType())) {
			return MessageBundle.getMessage("only.number.values");
		}

		while (node != null) {
			OpenType openType = node.getOpenType();
			if (openType instanceof TabularType) {
				if (!ValueConverter.isSimpleTabularType(openType)) {
					return MessageBundle.getMessage("tabular.types.for.custom.telemetries");
				}
			}
			else if (openType instanceof ArrayType) {
				return MessageBundle.getMessage("arrays.for.custom.telemetries");
			}

			node = parentLookup.getParent(node);
		}

		// Null means the node is acceptable; any other return value is a message from
		// MessageBundle.
		return null;
	}

	public static <T extends OpenTypedValue> String buildPath(T node, ParentLookup<T> parentLookup) {
		List<T> path = collectAncestors(node, parentLookup);

		StringBuilder sb = new StringBuilder();
		OpenTypedValue parentNode = null;
		for (OpenTypedValue treeNode : path) {
			if (sb.length() > 0) {
				sb.append("/");
			}
			// Backslashes are doubled before slashes are escaped, so the name a/b is written as
			// a\/b and does not split into two segments.
			sb.append(treeNode.getName().replace("\\", "\\\\").replace("/", "\\/"));
			if (parentNode != null) {
				OpenType parentNodeType = parentNode.getOpenType();
				// Below a simple tabular parent, the child's name is followed by the first
				// non-index column. For a row type with columns key and value indexed by key, the
				// index column is removed and /value is appended.
				if (ValueConverter.isSimpleTabularType(parentNodeType)) {
					TabularType tt = (TabularType)parentNodeType;
					// append the first row column that is not the index column
					ArrayList<String> valueItems = new ArrayList<String>(tt.getRowType().keySet());
					valueItems.remove(tt.getIndexNames().get(0));
					sb.append('/').append(valueItems.get(0));
				}
			}
			parentNode = treeNode;
		}
		return sb.toString();
	}

	private static<T extends OpenTypedValue> List<T> collectAncestors(T node, ParentLookup<T> parentLookup) {
		List<T> path = new ArrayList<T>();
		while (node != null) {
			path.add(node);
			node = parentLookup.getParent(node);
		}
		Collections.reverse(path);
		return path;
	}

	/**
	 * Undoes the escaping of buildPath for the last segment only. An escaped slash does not
	 * end a segment, so it stays part of the returned name.
	 */
	public static String unescapeName(String escapedName) {
		String lastSegment = getLastSegment(escapedName);
		return lastSegment.replace("\\/", "/").replace("\\\\", "\\");
	}

	private static String getLastSegment(String escapedName) {
		int segmentStart = 0;
		for (int i = 0; i < escapedName.length(); i++) {
			char c = escapedName.charAt(i);
			if (c == '\\') {
				// For a\/b/c, the character after the backslash is skipped, so only the plain
				// slash moves segmentStart and the result is c.
				i++;
			}
			else if (c == '/') {
				segmentStart = i + 1;
			}
		}
		return escapedName.substring(segmentStart);
	}
}
