package com.welvavex.mobile.file;

/**
 * The record ids of a store in ascending order, as they were when the enumeration was made.
 */
public class RecordEnumeration {

	private int[] recordIds;
	private int next = 0;

	RecordEnumeration(int[] recordIds) {
		this.recordIds = recordIds;
	}

	public boolean hasNextElement() {
		return recordIds != null && next < recordIds.length;
	}

	public int nextRecordId() throws InvalidRecordIDException {
		if (!hasNextElement()) {
			throw new InvalidRecordIDException("No more records");
		}
		return recordIds[next++];
	}

	public void destroy() {
		recordIds = null;
	}
}
