package com.torrenex.report.export.base;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.torrenex.agent.sampling.TreeNode;

/**
 * Base of the report exporters. The export is one object holding the added attributes and, under
 * the export's name, the body: an array of rows when isSorted is true, else one object.
 */
public abstract class ExportSource<T extends ExportSource> {

	public enum FileType {
		JSON("json"),
		CSV("csv");

		private final String extension;

		FileType(String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private FileType fileType = FileType.JSON;
	private char separator = ',';
	private TimeUnit timeUnit = TimeUnit.NANOSECONDS;
	protected boolean withTime = true;
	protected JsonWriter writer;

	protected ExportSource(String name) {
		this.name = name;
	}

	protected abstract void writeBody() throws IOException;

	protected boolean isSorted() {
		return false;
	}

	/**
	 * Whether the body is nested objects; a graph export, whose edges refer to vertices by id, is
	 * not.
	 */
	public boolean isTree() {
		return true;
	}

	/**
	 * The order in which the children of a tree node are written: the nodes' natural order, so
	 * that an export does not depend on the order the tree holds its children in.
	 */
	@SuppressWarnings("unchecked")
	protected Comparator<TreeNode> getVisitOrder() {
		return (a, b) -> a.compareTo(b);
	}

	public void writeTo(OutputStream out) throws IOException {
		OutputStreamWriter output = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer = fileType == FileType.CSV ? new JsonWriter.Flat(output, separator) : new JsonWriter(output);
		writer.startObject();
		writeHeader();
		if (isSorted()) {
			writer.startArray(name);
			writeBody();
			writer.endArray();
		} else {
			writer.startObject(name);
			writeBody();
			writer.endObject();
		}
		writer.endObject();
		output.flush();
	}

	protected void writeHeader() throws IOException {
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			writer.stringValue(attribute.getKey(), attribute.getValue());
		}
	}

	protected void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * A header attribute set by the web for the current selection. Dates are written as
	 * timestamps.
	 */
	public void addParameter(String key, Object value) {
		addAttribute(key, value instanceof Date ? formatTimestamp(((Date) value).getTime()) : String.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	public T withFormat(FileType fileType) {
		this.fileType = fileType;
		return (T) this;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	@SuppressWarnings("unchecked")
	public T setWithTime(boolean withTime) {
		this.withTime = withTime;
		return (T) this;
	}

	/**
	 * Verbose output is the hierarchical one (JSON) with all details; flat output (CSV) keeps the
	 * same columns in every row instead.
	 */
	public boolean isVerbose() {
		return writer.isHierarchical();
	}

	protected void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	/**
	 * Durations are given in nanoseconds and written in the time unit of this export.
	 */
	protected Number formatTime(long nanos) {
		return BigDecimal.valueOf(nanos).divide(BigDecimal.valueOf(TimeUnit.NANOSECONDS.convert(1, timeUnit)));
	}

	protected String formatTimestamp(long millis) {
		return Instant.ofEpochMilli(millis).toString();
	}

	/**
	 * Elements in their natural order when they are comparable, else in the given order.
	 */
	protected <E> List<E> sorted(Collection<E> items) {
		List<E> list = new ArrayList<>(items);
		if (list.stream().allMatch(item -> item instanceof Comparable)) {
			list.sort(null);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	protected <E> List<E> sorted(Collection<E> items, Comparator comparator) {
		List<E> list = new ArrayList<>(items);
		list.sort(comparator);
		return list;
	}

	protected <K, V> Map<K, V> sorted(Map<K, V> map) {
		return map.keySet().stream().allMatch(key -> key instanceof Comparable) ? new TreeMap<>(map) : map;
	}
}
