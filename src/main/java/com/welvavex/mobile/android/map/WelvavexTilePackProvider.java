package com.welvavex.mobile.android.map;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.File;
import java.io.IOException;

import org.osmdroid.tileprovider.BitmapOutOfMemoryException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;

/**
 * Stores tiles in map packs
 */
public class WelvavexTilePackProvider extends WelvavexTileFilesystemProvider {

  private String mimeType = "image/png"; //$NON-NLS-1$
  private MapPackManager mapPackManager;
  private boolean updateLastAccessed = true;
  private static volatile boolean cleaningInProgress = false;

  /**
   *
   * @param packManager for storing files
   * @param aRegisterReceiver a way for the provider to be notified that the sdcard has been mounted.
   */
  public WelvavexTilePackProvider(MapPackManager packManager, final IRegisterReceiver aRegisterReceiver) {
    super(aRegisterReceiver);
    this.mapPackManager = packManager;
  }

  /**
   * @param packManager for storing files
   * @param aRegisterReceiver a way for the provider to be notified that the sdcard has been mounted.
   * @param useLastAccessed whether or not to update the last accessed time for the tiles used
   */
  public WelvavexTilePackProvider(MapPackManager packManager, final IRegisterReceiver aRegisterReceiver, final boolean useLastAccessed) {
    super(aRegisterReceiver);
    this.mapPackManager = packManager;
    this.updateLastAccessed = useLastAccessed;
  }

  /**
   * @param aRegisterReceiver a way for the provider to be notified that the sdcard has been mounted.
   */
  public WelvavexTilePackProvider(final IRegisterReceiver aRegisterReceiver) {
    super(aRegisterReceiver);
  }

  @Override
  public Drawable getDrawable(final MapTile tile) throws BitmapOutOfMemoryException {
    return getDrawable(tile, -1);
  }

  /**
   * Returns the drawable for the map tile
   *
   * @param mapPackId the map pack id of interest. if -1 then all map packs will be considered
   */
  @Override
  public Drawable getDrawable(final MapTile tile, final long mapPackId) throws BitmapOutOfMemoryException {
    final String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1));
    char type = ((WelvavexMapTile)tile).getType();
    Drawable retVal = null;
    if (mapPackId != -1 && mapPackManager != null) {
        //Check for map pack tile
        String tilePath = mapPackManager.getTilePath(quadKey, type, mapPackId, false);
        if (tilePath != null) {
            final File tileFile = new File(tilePath);
            retVal = getDrawableFromFile(tile, tileFile);
            if (retVal != null) {
              retVal.setColorFilter(new PorterDuffColorFilter(0x7F66FFFF, PorterDuff.Mode.SRC_ATOP));
              return retVal;
            } else { //drawable is null
                //fall back to non-map pack tiles;
                return getDrawable(tile, -1);
            }
        } else { //tilePath is null
          //fall back to non-map pack tiles;
          return getDrawable(tile, -1);
        }
    } else {
        //Check directory of  map pack tiles first

        final String fileName = TileSystem.GetTileName(quadKey, type);
        final String fileDir = getTilePath(quadKey, ConfigurationManager.Maps.mapPackRoot.get());
        final File tileFile = new File(fileDir, fileName);

        if (tileFile.exists()) {
          retVal = getDrawableFromFile(tile, tileFile);

          if (retVal != null) {
            if (this.updateLastAccessed) {
              //Non map packs tiles now counting towards map pack counter
              updateLastAccessed(tile);
            }
            return retVal;
          }
        }
    }
    return super.getDrawable(tile);
  }

  @Override
  protected void updateLastAccessed(MapTile tile) {
    if (mapPackManager != null) {
        String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1));
        mapPackManager.updateLastAccessed(quadKey, ((WelvavexMapTile)tile).getType());
    }
  }

  @Override
  public File saveFile(final MapTile tile, final byte[] tileData) throws IOException {
    File retFile = super.saveFile(tile, tileData);
    if (retFile != null && mapPackManager != null) {
        mapPackManager.insertTile(tile, retFile, mimeType, (int)retFile.length());
    }
    return retFile;
  }

  @Override
  protected long getNumberOfFiles() {
      if (mapPackManager != null) {
          return mapPackManager.getNumberOfFiles();
      }
      return 0;
  }

  @Override
  public long getUsedSpace() {
      if (mapPackManager != null) {
          return mapPackManager.getUsedSpace();
      }
      return 0;
  }

  @Override
  protected void checkAndCleanUpCache(final long newFileSize) {

      if (!cleaningInProgress) {
        // The flag is shared by every provider, so the lock is too.
        synchronized (WelvavexTilePackProvider.class) {
          if (cleaningInProgress)
            return;
          cleaningInProgress= true;
        }

        try {
          if(!(getUsedSpace() + fileSizeOnDisk(newFileSize) >= maxAllowedSpace && getNumberOfFiles() != 0 && mapPackManager != null)) {
            return;
          }


          final Cursor c = mapPackManager.getTilesCursorForCleanup();

          if (c == null)
            return;

          long realCacheSize = getUsedSpace();
          long deletedCount = 0;
          final long space_free = maxAllowedSpace / 10;
          while (c.moveToNext()) {

            final int filesize = c.getInt(c.getColumnIndex("size")); //$NON-NLS-1$
            final String type = c.getString(c.getColumnIndex("type")); //$NON-NLS-1$
            final String filename = c.getString(c.getColumnIndex("filename")); //$NON-NLS-1$
            final String quadKey = c.getString(c.getColumnIndex("quadkey")); //$NON-NLS-1$
            final int packId = c.getInt(c.getColumnIndex("set_id")); //$NON-NLS-1$
            if (filename != null)  {
              File tileFile = new File(filename);

              realCacheSize -= filesize;
              tileFile.delete();
            }

            //delete at least one db item for each file deleted
            mapPackManager.deleteTile(quadKey, type, packId);

            //Every 25 iterations send a broadcast
            if ((++deletedCount % 25) == 0) {
              mapPackManager.sendUpdatedBroadcast();
            }

            if ((realCacheSize + space_free) < maxAllowedSpace) {
              break;
            }
          }

          c.close();

          usedSpace = realCacheSize;

        } finally {
          cleaningInProgress = false;
        }
      }
  }

}
