package com.welvavex.mobile.util;

import java.io.ByteArrayInputStream;

/**
 * An input stream over a byte array that tells how far it has read.
 */
public class PositionalInputStream extends ByteArrayInputStream {

	public PositionalInputStream(byte[] data) {
		super(data);
	}

	/** The number of bytes read or skipped so far. */
	public int getPosition() {
		return pos;
	}
}
