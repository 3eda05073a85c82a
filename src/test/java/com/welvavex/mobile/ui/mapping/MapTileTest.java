package com.welvavex.mobile.ui.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import org.junit.Test;

public class MapTileTest {

	/** Read back in the order and with the calls WelvavexTileFilesystemProvider uses. */
	@Test
	public void serializedTileReadsBackAsTheTileCacheReadsIt() throws Exception {
		MapTile tile = new MapTile('a', "0231");
		tile.imgData = new byte[] { 1, 2, 3 };
		ObjectInputStream in = new ObjectInputStream(new PositionalInputStream(tile.serialize(true)));
		Serialization.verifyType(in, 10);
		in.startReadingObject();
		assertTrue(in.nextFieldPresent());
		assertEquals('a', TileSystem.getMapTypeChar(in.readUTF()));
		assertTrue(in.nextFieldPresent());
		assertEquals("0231", in.readUTF());
		assertTrue(in.nextFieldPresent());
		byte[] image = new byte[in.readInt()];
		in.read(image);
		in.doneReadingObject();
		assertArrayEquals(new byte[] { 1, 2, 3 }, image);
		assertFalse(in.available() > 0);
	}
}
