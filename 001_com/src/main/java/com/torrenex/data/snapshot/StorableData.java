/*
 * Binary persistence contract; load receives the version of the stored format so that older
 * layouts can still be read.
 */
package com.torrenex.data.snapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public interface StorableData extends Serializable {
	void store(DataOutputStream out) throws IOException;
	
	void load(DataInputStream in, int version) throws IOException;
}
