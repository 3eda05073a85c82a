package com.welvavex.mobile.file;

import com.welvavex.mobile.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A named store of byte records kept as files in the app's files folder: one folder per store
 * ("rms/<name>"), one file per record ("<id>.rec") and a counter file holding the next record id.
 * Record ids start at 1 and are never reused. Records are written through at once, so closing a
 * store has nothing to do.
 */
public class RecordStore {

	private static final String NEXT_ID_FILE = "nextId";
	private static final String RECORD_SUFFIX = ".rec";
	/** Guards changes to every store, so that concurrent adds get distinct ids. */
	private static final Object LOCK = new Object();

	private final File dir;

	private RecordStore(File dir) {
		this.dir = dir;
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		File dir = new File(new File(Application.getPlatformProvider().getContext().getFilesDir(), "rms"), name);
		synchronized (LOCK) {
			if (!dir.isDirectory()) {
				if (!createIfNecessary) {
					throw new RecordStoreException("Record store " + name + " not found");
				}
				if (!dir.mkdirs()) {
					throw new RecordStoreException("Unable to create record store " + name);
				}
			}
		}
		return new RecordStore(dir);
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		synchronized (LOCK) {
			int recordId = 1;
			File nextIdFile = new File(dir, NEXT_ID_FILE);
			if (nextIdFile.exists()) {
				recordId = Integer.parseInt(new String(readFile(nextIdFile)).trim());
			}
			byte[] nextId = String.valueOf(recordId + 1).getBytes();
			writeFile(nextIdFile, nextId, 0, nextId.length);
			writeFile(recordFile(recordId), data, offset, numBytes);
			return recordId;
		}
	}

	public byte[] getRecord(int recordId) throws RecordStoreException {
		File file = recordFile(recordId);
		if (!file.exists()) {
			throw new InvalidRecordIDException("No record " + recordId + " in " + dir.getName());
		}
		return readFile(file);
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
		synchronized (LOCK) {
			if (!recordFile(recordId).exists()) {
				throw new InvalidRecordIDException("No record " + recordId + " in " + dir.getName());
			}
			writeFile(recordFile(recordId), data, offset, numBytes);
		}
	}

	public void deleteRecord(int recordId) throws RecordStoreException {
		synchronized (LOCK) {
			if (!recordFile(recordId).delete()) {
				throw new InvalidRecordIDException("No record " + recordId + " in " + dir.getName());
			}
		}
	}

	public int getNumRecords() throws RecordStoreException {
		return recordIds().length;
	}

	/** The bytes taken by all records of the store. */
	public int getSize() throws RecordStoreException {
		int size = 0;
		int[] ids = recordIds();
		for (int i = 0; i < ids.length; i++) {
			size += (int) recordFile(ids[i]).length();
		}
		return size;
	}

	/**
	 * Enumerates the records present now, by ascending id. Records added or deleted later are not
	 * reflected, whatever keepUpdated says.
	 */
	public RecordEnumeration enumerateRecords(boolean keepUpdated) throws RecordStoreException {
		return new RecordEnumeration(recordIds());
	}

	public void closeRecordStore() {
	}

	private int[] recordIds() throws RecordStoreException {
		String[] names = dir.list();
		if (names == null) {
			throw new RecordStoreException("Record store " + dir.getName() + " is gone");
		}
		int count = 0;
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			if (names[i].endsWith(RECORD_SUFFIX)) {
				ids[count++] = Integer.parseInt(names[i].substring(0, names[i].length() - RECORD_SUFFIX.length()));
			}
		}
		ids = Arrays.copyOf(ids, count);
		Arrays.sort(ids);
		return ids;
	}

	private File recordFile(int recordId) {
		return new File(dir, recordId + RECORD_SUFFIX);
	}

	private static byte[] readFile(File file) throws RecordStoreException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return read == data.length ? data : Arrays.copyOf(data, read);
		} catch (IOException e) {
			throw new RecordStoreException("Unable to read " + file + ": " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void writeFile(File file, byte[] data, int offset, int numBytes) throws RecordStoreException {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data, offset, numBytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException("Unable to write " + file + ": " + e);
		}
	}
}
