package com.welvavex.mobile.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * Reads objects in the app's record format, which ObjectOutputStream writes. An object is its
 * length (int) followed by its fields; each field is a presence flag (boolean) followed, when
 * present, by its value in DataInput form. Reading stops at the object's end: fields past it count
 * as absent, and fields the reader does not read are skipped by doneReadingObject.
 */
public class ObjectInputStream extends DataInputStream {

	private final PositionalInputStream positionalStream;
	/** End positions of the objects being read, innermost last. */
	private final Stack<Integer> objectEnds = new Stack<Integer>();

	public ObjectInputStream(PositionalInputStream in) {
		super(in);
		positionalStream = in;
	}

	public void startReadingObject() throws IOException {
		int length = readInt();
		objectEnds.push(Integer.valueOf(positionalStream.getPosition() + length));
	}

	/** Reads the presence flag of the next field; false once the current object has no more fields. */
	public boolean nextFieldPresent() throws IOException {
		if (!objectEnds.isEmpty() && positionalStream.getPosition() >= objectEnds.peek().intValue()) {
			return false;
		}
		return readBoolean();
	}

	/** Moves to the end of the current object, past any fields not read. */
	public void doneReadingObject() throws IOException {
		int end = objectEnds.pop().intValue();
		int position = positionalStream.getPosition();
		if (position > end) {
			throw new IOException("Read past the end of an object");
		}
		skipBytes(end - position);
	}

	public String readUTFField() throws IOException {
		return nextFieldPresent() ? readUTF() : null;
	}

	public int readIntField(int defaultValue) throws IOException {
		return nextFieldPresent() ? readInt() : defaultValue;
	}

	public long readLongField(long defaultValue) throws IOException {
		return nextFieldPresent() ? readLong() : defaultValue;
	}

	public double readDoubleField(double defaultValue) throws IOException {
		return nextFieldPresent() ? readDouble() : defaultValue;
	}
}
