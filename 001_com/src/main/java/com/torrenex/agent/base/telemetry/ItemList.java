package com.torrenex.agent.base.telemetry;

import com.torrenex.agent.base.mbean.ValueCodec;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.stream.LengthPrefixedRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Record holding a list of key, category, label and value items, written as an int count followed
 * by each item in list order.
 */
public class ItemList extends LengthPrefixedRecord {
	public static class Item {
		private final String key;
		private final String category;
		private final String label;
		private final String value;

		/**
		 * @param key The key.
		 * @param category The category.
		 * @param label The label.
		 * @param value The value.
		 */
		public Item(String key, String category, String label, String value) {
			super();
			this.key = key;
			this.category = category;
			this.label = label;
			this.value = value;
		}

		/**
		 * Reads fields in the same order write emits them; reordering either side breaks the wire
		 * format.
		 */
		public Item(DataInput in) throws IOException {
			key = in.readUTF();
			category = in.readUTF();
			label = in.readUTF();
			// Only the value goes through ValueCodec; the other three fields are plain UTF
			// strings.
			value = ValueCodec.readString(in);
		}

		public void write(DataOutput out) throws IOException {
			out.writeUTF(key);
			out.writeUTF(category);
			out.writeUTF(label);
			ValueCodec.writeString(out, value);
		}

		public String getKey() {
			return key;
		}

		public String getCategory() {
			return category;
		}

		public String getLabel() {
			return label;
		}

		public String getValue() {
			return value;
		}
	}

	private List<Item> items = new ArrayList<Item>();

	/**
	 * @param items The items to be recorded.
	 */
	public ItemList(List<Item> items) {
		this.items = items;
	}

	public ItemList() throws IOException {
	}

	@Override
	protected void writeContent(DataOutput out) throws IOException {
		// The count written here is what read loops on, so it must match the number of items
		// written.
		out.writeInt(items.size());
		for (Item item : items) {
			item.write(out);
		}
	}

	@Override
	public void read(ExtendedDataInput in, int version) throws IOException {
		// Replaces the list instead of clearing it, so a list passed to the constructor is never
		// modified by reading.
		items = new ArrayList<Item>();
		// A zero or negative count yields an empty list rather than an error.
		for (int count = in.readInt(); count > 0; count--) {
			items.add(new Item(in));
		}
	}

	/**
	 * Returns the items of this record.
	 * @return The items of this record.
	 */
	public List<Item> getItems() {
		return items;
	}
}
