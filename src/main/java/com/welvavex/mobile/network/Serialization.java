package com.welvavex.mobile.network;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.IOException;

/**
 * Type ids of the objects kept in the app's record format. A serialized object of one of these
 * types starts with its type id (int).
 */
public class Serialization {

	public static final int TYPE_TRIP = 1;
	public static final int TYPE_MAP_TILE = 10;

	public static void writeType(ObjectOutputStream out, int type) throws IOException {
		out.writeInt(type);
	}

	/** Reads the type id and fails unless it is the expected one. */
	public static void verifyType(ObjectInputStream in, int expectedType) throws IOException {
		int type = in.readInt();
		if (type != expectedType) {
			throw new IOException("Serialized object of type " + type + ", expected " + expectedType);
		}
	}
}
