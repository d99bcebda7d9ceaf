package com.torrenex.report.export.base;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an export as nested JSON objects and arrays through gson's stream writer. Values inside
 * objects are named, values inside arrays are not (null name).
 */
public class JsonWriter {

	protected final Writer out;
	private final com.google.gson.stream.JsonWriter json;

	public JsonWriter(Writer out) {
		this.out = out;
		this.json = new com.google.gson.stream.JsonWriter(out);
	}

	public boolean isHierarchical() {
		return true;
	}

	public JsonWriter startObject() throws IOException {
		return startObject(null);
	}

	public JsonWriter startObject(String name) throws IOException {
		key(name).beginObject();
		return this;
	}

	public JsonWriter startArray(String name) throws IOException {
		key(name).beginArray();
		return this;
	}

	public JsonWriter endObject() throws IOException {
		json.endObject();
		return this;
	}

	public JsonWriter endArray() throws IOException {
		json.endArray();
		return this;
	}

	public JsonWriter stringValue(String name, String value) throws IOException {
		key(name).value(value);
		return this;
	}

	public JsonWriter numberValue(String name, Number value) throws IOException {
		key(name).value(value);
		return this;
	}

	public JsonWriter nullValue(String name) throws IOException {
		key(name).nullValue();
		return this;
	}

	private com.google.gson.stream.JsonWriter key(String name) throws IOException {
		return name == null ? json : json.name(name);
	}

	/**
	 * Writes the rows of an export as separated lines, each array of rows (the body array, or an
	 * array in the body object) as a table of its own: a header line of the names of all its rows,
	 * each in its place in the rows that hold it, then the rows. A row is an unnamed object below
	 * the export's body: an element of such an array, or a node of a tree at any depth, written
	 * before its children. Named objects below the body (payloads, back traces) are left out with
	 * all they hold; a row without values is not written.
	 */
	public static class Flat extends JsonWriter {

		private static final int ROW_DEPTH = 3;

		private final char separator;
		private final Map<String, String> row = new LinkedHashMap<>();
		private final List<String> header = new ArrayList<>();
		private final List<Map<String, String>> rows = new ArrayList<>();
		private int depth;
		private int rowDepth;
		private int skipDepth;

		public Flat(Writer out, char separator) {
			super(out);
			this.separator = separator;
		}

		@Override
		public boolean isHierarchical() {
			return false;
		}

		@Override
		public JsonWriter startObject(String name) throws IOException {
			depth++;
			if (skipDepth == 0 && depth >= ROW_DEPTH) {
				if (name != null) {
					skipDepth = depth;
				} else {
					addRow();
					rowDepth = depth;
				}
			}
			return this;
		}

		@Override
		public JsonWriter startArray(String name) {
			depth++;
			return this;
		}

		@Override
		public JsonWriter endArray() throws IOException {
			if (depth <= ROW_DEPTH) {
				writeTable();
			}
			depth--;
			return this;
		}

		@Override
		public JsonWriter endObject() throws IOException {
			if (depth == skipDepth) {
				skipDepth = 0;
			} else if (depth == rowDepth) {
				addRow();
			}
			depth--;
			return this;
		}

		@Override
		public JsonWriter stringValue(String name, String value) {
			return cell(name, value == null ? "" : value);
		}

		@Override
		public JsonWriter numberValue(String name, Number value) {
			return cell(name, value == null ? "" : String.valueOf(value));
		}

		@Override
		public JsonWriter nullValue(String name) {
			return cell(name, "");
		}

		private JsonWriter cell(String name, String value) {
			if (skipDepth == 0 && depth == rowDepth) {
				row.put(name, value);
			}
			return this;
		}

		private void addRow() {
			rowDepth = 0;
			if (row.isEmpty()) {
				return;
			}
			int index = 0;
			for (String name : row.keySet()) {
				int at = header.indexOf(name);
				if (at < 0) {
					header.add(at = index, name);
				}
				index = at + 1;
			}
			rows.add(new LinkedHashMap<>(row));
			row.clear();
		}

		private void writeTable() throws IOException {
			if (rows.isEmpty()) {
				return;
			}
			writeLine(header);
			for (Map<String, String> values : rows) {
				List<String> cells = new ArrayList<>();
				for (String name : header) {
					cells.add(values.getOrDefault(name, ""));
				}
				writeLine(cells);
			}
			header.clear();
			rows.clear();
		}

		private void writeLine(List<String> cells) throws IOException {
			for (int i = 0; i < cells.size(); i++) {
				if (i > 0) {
					out.write(separator);
				}
				String cell = cells.get(i);
				if (cell.indexOf(separator) >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0) {
					cell = '"' + cell.replace("\"", "\"\"") + '"';
				}
				out.write(cell);
			}
			out.write("\r\n");
		}
	}
}
