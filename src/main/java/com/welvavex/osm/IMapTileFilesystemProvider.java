package com.welvavex.osm;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

import org.osmdroid.tileprovider.BitmapOutOfMemoryException;
import org.osmdroid.tileprovider.MapTile;

public interface IMapTileFilesystemProvider {

	/**
	 * Attempts to load the specified map tile from file and return a drawable object.
	 * 
	 * @param aTile MapTile to load
	 * @return Drawable object loaded from file.
	 * @throws BitmapOutOfMemoryException
	 *             when OutOfMemoryError is thrown from Android during bitmap decode
	 */
	public Drawable getDrawable(MapTile aTile) throws BitmapOutOfMemoryException;

	/**
	 * Attempts to load the specified map tile from file and return a drawable object.
	 * 
	 * @param aTile MapTile to load
	 * @param pPackId
	 * @return Drawable object loaded from file.
	 * @throws BitmapOutOfMemoryException
	 *             when OutOfMemoryError is thrown from Android during bitmap decode
	 */
	public Drawable getDrawable(MapTile aTile, long pPackId) throws BitmapOutOfMemoryException;

	/**
	 * Saves the given data in a File archive for the specified MapTile object.
	 * 
	 * @param aTile MapTile to save
	 * @param aData map tile's binary data to be written into the file
	 * @return The handle to the map tile file, or null if the file could not be written.
	 * @throws IOException
	 */
	public File saveFile(MapTile aTile, byte[] aData) throws IOException;

	/**
	 * Releases all resources held by the instance and removes any receivers currently registered.
	 */
	public void detach();

	/**
	 * In MapTileFilesystemProvider this mirrors the external storage state and is refreshed on
	 * media mount and unmount broadcasts.
	 */
	public boolean isReadable();

	/**
	 * When false, MapTileFilesystemProvider.saveFile writes nothing and returns null, so a null
	 * return there is not an error.
	 */
	public boolean isWritable();

}
