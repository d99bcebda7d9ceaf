package com.torrenex.agent.sampling;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;

/**
 * Extends the simple {@link PeriodicSampler} by also providing a combined sequence/checksum based key for the sampler.
 * 
 */
public class IdentifiedSampler extends PeriodicSampler {
	public volatile long sequence = 0;
	private String key;

	/**
	 * {@inheritDoc}
	 */
	public IdentifiedSampler(String name, int index, long alternativeQuota) {
		super(name, index, alternativeQuota);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKey() {
		// The key is built lazily and cached; later changes to the sequence number or name do not
		// change it.
		if (key == null) {
			key = buildKey(sequence, getName());
		}
		return key;
	}

	/**
	 * Generates a combined sequence/name checksum based key and returns it as a string.
	 * 
	 * @param sequence the sequence number
	 * @param name the name
	 * @return the combined key
	 */
	public static String buildKey(long sequence, String name) {
		// Base 36 keeps the key short, for example sequence 35 with checksum 36 gives "z_10".
		StringBuilder sb = new StringBuilder(Long.toString(sequence, 36));
		sb.append('_');
		sb.append(Long.toString(checksum(name), 36));
		return sb.toString();
	}

	/**
	 * Creates a checksum over the given name.
	 * 
	 * @param name the name
	 * @return the checksum
	 */
	public static long checksum(String name) {
		Adler32 adler = new Adler32();
		// A null name leaves the Adler-32 state untouched, so it yields the checksum of no input,
		// the same as an empty name.
		if (name != null) {
			try {
				adler.update(name.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException ex) {
				// ignore, UTF-8 is guaranteed to exist on all vms
			}
		}
		return adler.getValue();
	}
}
