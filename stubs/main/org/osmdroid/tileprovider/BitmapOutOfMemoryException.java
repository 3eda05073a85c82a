// Stands in for org.osmdroid.tileprovider.BitmapOutOfMemoryException of the app's own osmdroid build,
// which osmdroid 3.0.10 lacks: thrown when decoding a tile bitmap runs out of memory.
package org.osmdroid.tileprovider;

public class BitmapOutOfMemoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public BitmapOutOfMemoryException() {
		super();
	}
}
