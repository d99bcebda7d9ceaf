package com.torrenex.agent.serialization;

import com.torrenex.agent.request.TransferRequest;
import com.torrenex.agent.result.TempFileTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentProtocolTest {

	private static final int VERSION = ProtocolVersion.values().length;

	@Test
	void chunksLargerThanTheBufferAndCorruptChunksAreDetected() throws IOException {
		byte[] large = new byte[40000];
		Arrays.fill(large, (byte) 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new ChunkedOutputStream(new DataOutputStream(bytes)));
		out.writeInt(42);
		out.write(large);
		out.writeUTF("end");
		out.flush();
		byte[] wire = bytes.toByteArray();
		DataInputStream in = chunked(wire);
		assertEquals(42, in.readInt());
		byte[] read = new byte[large.length];
		in.readFully(read);
		assertArrayEquals(large, read);
		assertEquals("end", in.readUTF());
		assertEquals(-1, in.read());

		// header: magic 0-3, length 4-7, length again 8-11, CRC 12-19, data from 20
		byte[] badData = wire.clone();
		badData[20]++;
		assertThrows(IOException.class, () -> chunked(badData).readInt());
		byte[] badMagic = wire.clone();
		badMagic[0]++;
		assertThrows(IOException.class, () -> chunked(badMagic).readInt());
		byte[] badLength = wire.clone();
		badLength[11]++;
		assertThrows(IOException.class, () -> chunked(badLength).readInt());
	}

	private static DataInputStream chunked(byte[] wire) {
		return new DataInputStream(new ChunkedInputStream(new DataInputStream(new ByteArrayInputStream(wire))));
	}

	/**
	 * The temp file check leaves its answer in the context with put; the next transfer request
	 * reads it with getAttribute, and the snapshot then goes by name instead of by content.
	 */
	@Test
	void snapshotGoesByContentOrByNameAfterTheTempFileCheck(@TempDir Path dir) throws IOException {
		File snapshot = dir.resolve("dump.hprof").toFile();
		byte[] content = "heap dump content".getBytes("UTF-8");
		Files.write(snapshot.toPath(), content);
		ProtocolContext ctx = new ProtocolContext(VERSION);

		SnapshotTransfer.TransferOutcome outcome = transfer(ctx, snapshot, dir);
		assertEquals(SnapshotTransfer.TransferMode.CONTENT, outcome.getMode());
		try (InputStream unpacked = new GZIPInputStream(new FileInputStream(outcome.getFile()))) {
			assertArrayEquals(content, unpacked.readAllBytes());
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(true);
		out.writeUTF(snapshot.getAbsolutePath());
		new TempFileTransfer().read(ctx, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		bytes.reset();
		new TransferRequest(snapshot.getAbsolutePath()).write(ctx, out);
		DataInputStream request = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertFalse(request.readBoolean());
		assertTrue(request.readBoolean());

		outcome = transfer(ctx, snapshot, dir);
		assertEquals(SnapshotTransfer.TransferMode.FILENAME_UNCOMPRESSED, outcome.getMode());
		assertEquals(snapshot.getAbsoluteFile(), outcome.getFile());
		assertEquals(content.length, outcome.getSize());

		bytes.reset();
		SnapshotTransfer.writeSnapshot(ctx, out, "no dump", null, true);
		outcome = SnapshotTransfer.readSnapshot(ctx, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), dir.toFile());
		assertNull(outcome.getFile());
		assertEquals("no dump", outcome.getErrorMessage());
	}

	private static SnapshotTransfer.TransferOutcome transfer(ProtocolContext ctx, File file, Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SnapshotTransfer.writeSnapshot(ctx, new DataOutputStream(bytes), null, file, true);
		return SnapshotTransfer.readSnapshot(ctx, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), dir.toFile());
	}
}
