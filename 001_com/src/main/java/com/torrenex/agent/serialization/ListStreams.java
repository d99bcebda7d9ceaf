package com.torrenex.agent.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads lists and maps of protocol messages. Each message is preceded by its class
 * name, so the reader can create it through its no-argument constructor.
 */
public final class ListStreams {

	private ListStreams() {
	}

	public static void writeList(final ProtocolContext context, final DataOutputStream out,
			final List<? extends ProtocolMessage> list) throws IOException {
		out.writeInt(list.size());
		for (final ProtocolMessage message : list) {
			writeMessage(context, out, message);
		}
	}

	/**
	 * Adds the messages read to the given list.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ProtocolMessage> void readList(final ProtocolContext context, final DataInputStream in,
			final List<T> list) throws IOException {
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			list.add((T) readMessage(context, in));
		}
	}

	public static void writeMap(final ProtocolContext context, final DataOutputStream out,
			final Map<? extends ProtocolMessage, ? extends ProtocolMessage> map) throws IOException {
		out.writeInt(map.size());
		for (final Map.Entry<? extends ProtocolMessage, ? extends ProtocolMessage> entry : map.entrySet()) {
			writeMessage(context, out, entry.getKey());
			writeMessage(context, out, entry.getValue());
		}
	}

	/**
	 * Puts the entries read into the given map.
	 */
	@SuppressWarnings("unchecked")
	public static <K extends ProtocolMessage, V extends ProtocolMessage> void readMap(final ProtocolContext context,
			final DataInputStream in, final Map<K, V> map) throws IOException {
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			final K key = (K) readMessage(context, in);
			map.put(key, (V) readMessage(context, in));
		}
	}

	/**
	 * An enum constant travels as its name; other messages write their own fields.
	 */
	public static void writeMessage(final ProtocolContext context, final DataOutputStream out,
			final ProtocolMessage message) throws IOException {
		if (message instanceof Enum) {
			out.writeUTF(((Enum<?>) message).getDeclaringClass().getName());
			out.writeUTF(((Enum<?>) message).name());
		} else {
			out.writeUTF(message.getClass().getName());
			message.write(context, out);
		}
	}

	public static ProtocolMessage readMessage(final ProtocolContext context, final DataInputStream in)
			throws IOException {
		final String className = in.readUTF();
		final ProtocolMessage message;
		try {
			final Class<?> messageClass = Class.forName(className, false, ListStreams.class.getClassLoader());
			if (!ProtocolMessage.class.isAssignableFrom(messageClass)) {
				throw new IOException("not a protocol message: " + className);
			}
			if (messageClass.isEnum()) {
				return (ProtocolMessage) Enum.valueOf(messageClass.asSubclass(Enum.class), in.readUTF());
			}
			message = (ProtocolMessage) messageClass.getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException | RuntimeException e) {
			throw new IOException("cannot create " + className, e);
		}
		message.read(context, in);
		return message;
	}

	/**
	 * A flag, then the string when it is not null.
	 */
	public static void writeOptionalUTF(final DataOutputStream out, final String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	public static String readOptionalUTF(final DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * A port that was free when asked (the socket that found it is closed again), or -1 when none
	 * could be opened.
	 */
	public static int findFreePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return -1;
		}
	}
}
