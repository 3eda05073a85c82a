package com.welvavex.mobile.file;

/**
 * The record id names no record of the store.
 */
public class InvalidRecordIDException extends RecordStoreException {

	public InvalidRecordIDException(String message) {
		super(message);
	}
}
