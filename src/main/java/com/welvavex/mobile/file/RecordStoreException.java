package com.welvavex.mobile.file;

/**
 * A record store could not be opened, read or written.
 */
public class RecordStoreException extends Exception {

	public RecordStoreException(String message) {
		super(message);
	}
}
