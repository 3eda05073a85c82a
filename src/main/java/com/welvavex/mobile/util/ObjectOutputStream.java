package com.welvavex.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * Writes objects in the app's record format (see ObjectInputStream). The fields of an object are
 * gathered until doneWritingObject, which writes the object's length before them.
 */
public class ObjectOutputStream {

	private final ByteArrayOutputStream root = new ByteArrayOutputStream();
	/** Bodies of the objects being written, innermost last. */
	private final Stack<ByteArrayOutputStream> objects = new Stack<ByteArrayOutputStream>();
	private DataOutputStream out = new DataOutputStream(root);

	public void startWritingObject() {
		objects.push(new ByteArrayOutputStream());
		out = new DataOutputStream(objects.peek());
	}

	public void doneWritingObject() throws IOException {
		ByteArrayOutputStream body = objects.pop();
		out = new DataOutputStream(objects.isEmpty() ? root : objects.peek());
		out.writeInt(body.size());
		body.writeTo(out);
	}

	public void writeFieldPresent(boolean present) throws IOException {
		out.writeBoolean(present);
	}

	public void writeUTF(String value) throws IOException {
		out.writeUTF(value);
	}

	public void writeInt(int value) throws IOException {
		out.writeInt(value);
	}

	public void writeLong(long value) throws IOException {
		out.writeLong(value);
	}

	public void writeDouble(double value) throws IOException {
		out.writeDouble(value);
	}

	public void write(byte[] data) throws IOException {
		out.write(data);
	}

	/** A string field; null is written as an absent field. */
	public void writeUTFField(String value) throws IOException {
		writeFieldPresent(value != null);
		if (value != null) {
			writeUTF(value);
		}
	}

	public void writeIntField(int value) throws IOException {
		writeFieldPresent(true);
		writeInt(value);
	}

	public void writeLongField(long value) throws IOException {
		writeFieldPresent(true);
		writeLong(value);
	}

	public void writeDoubleField(double value) throws IOException {
		writeFieldPresent(true);
		writeDouble(value);
	}

	public byte[] toByteArray() {
		return root.toByteArray();
	}
}
