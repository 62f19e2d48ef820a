/*
 * Builds a MapData from a binary map resource: the whole resource is read into a shared static
 * byte array, and each section reader finds its own section by scanning for a 0xFF byte followed
 * by that section's marker, then parses from just after the marker. loadMap calls the readers in
 * an order that matters, since readObjects sets wideValues, which readLayers then uses for
 * collision values, and readLayers compares values against the tile size that readHeader stored. A
 * section whose marker is absent is skipped, leaving its MapData fields unset. All loads share the
 * static fields, so calls must not overlap, and checked exceptions leave loadMap unchecked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class MapLoader {

    /**
     * Whole resource, set at the start of loadMap and dropped after a successful load; every
     * reader scans it from index 0.
     */
    private static byte[] data;

    /**
     * Collects x, y and value strings for out-of-range cells of collision layer 0 while readLayers
     * runs, for storeIndexList to turn into spawnPoints.
     */
    private static Vector pendingValues;

    /**
     * Set from the flag in the marker 3 section; when true, sprite slot 0 and collision values are
     * read as 16-bit shorts, otherwise as signed bytes. A later map without that section keeps the
     * previous value.
     */
    static boolean wideValues = false;

    public static MapData loadMap(String mapName) {
        try {
            MapData mapData = new MapData();
            MapLoader.data = readResource(mapName);
            // A missing resource makes readResource return null, which is turned into an exception
            // here instead of failing inside a reader.
            if (MapLoader.data == null) throw new Exception("读取地图数据失败");
            pendingValues = new Vector(15);
            readHeader(mapData);
            readStrings(mapData);
            readObjects(mapData);
            readLayers(mapData);
            readTiles(mapData);
            readRegions(mapData);
            // Releasing the buffers happens only on success; after a failure they stay referenced
            // until the next load replaces them.
            MapLoader.data = null;
            pendingValues.removeAllElements();
            pendingValues = null;
            System.gc();
            return mapData;
        } catch (Throwable t) {
            // sneakyThrow is declared to return so this can be written as a throw statement; it
            // never actually returns.
            throw sneakyThrow(t);
        }
    }

    /**
     * Marker 1 gives map width and height as shorts and tile width and height as signed bytes;
     * marker 0xC gives an unsigned count and that many tile flag bytes.
     */
    public static void readHeader(MapData mapData) throws IOException {
        DataInputStream dis = null;
        try {
            int tempOffset = MapLoader.findMarker(1, data);
            int metaOffset = MapLoader.findMarker(0xc, data);
            if (tempOffset > -1) {
                dis = new DataInputStream(
                        new ByteArrayInputStream(MapLoader.data, tempOffset + 1,
                                MapLoader.data.length - tempOffset - 1));
                mapData.mapWidth = dis.readShort();
                mapData.mapHeight = dis.readShort();
                mapData.tileWidth = dis.readByte();
                mapData.tileHeight = dis.readByte();
                dis.close();
                dis = null;
            }
            if(metaOffset > -1){
                dis = new DataInputStream(
                        new ByteArrayInputStream(MapLoader.data, metaOffset + 1,
                                MapLoader.data.length - metaOffset - 1));
                // Masking makes the count 0 to 255; a count of 0 leaves tileFlags unset rather
                // than empty.
                int flagsCount = dis.readByte()&0xFF;

                if(flagsCount > 0){
                    mapData.tileFlags = new byte[flagsCount];
                    for (int i = 0; i < flagsCount; i++) {
                        mapData.tileFlags[i] = dis.readByte();
                    }
                }
                dis.close();
                dis = null;
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dis = null;
        }
    }

    /**
     * Marker 2 holds an unsigned count, then for each entry a byte id followed by a readUTF
     * string.
     */
    public static void readStrings(MapData mapData) throws IOException {
        DataInputStream dis = null;
        try {
            int tempOffset = MapLoader.findMarker(2, data);
            if (tempOffset > -1) {
                dis = new DataInputStream(
                        new ByteArrayInputStream(MapLoader.data, tempOffset + 1,
                                MapLoader.data.length - tempOffset - 1));
                int tempCount = dis.readByte()&0xFF;
                // imageIds is allocated even for a count of 0, while names is allocated only when
                // the count is positive.
                mapData.imageIds = new byte[tempCount];
                if (tempCount > 0)
                    mapData.names = new String[tempCount];
                for (int i = 0; i < tempCount; i++) {
                    mapData.imageIds[i] = dis.readByte();
                    mapData.names[i] = dis.readUTF();
                }
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dis = null;
        }
    }

    /**
     * Marker 3 holds a short count, the wide-value flag, then eight values per sprite: slot 0 as
     * short or byte per the flag, a byte, four shorts and two bytes, all widened to short with
     * byte values sign-extended (0xC8 becomes -56).
     */
    public static void readObjects(MapData mapData) {
        DataInputStream dis = null;
        try {
            int tempOffset = MapLoader.findMarker(3, data);
            if (tempOffset > -1) {
                dis = new DataInputStream(
                        new ByteArrayInputStream(MapLoader.data, tempOffset + 1,
                                MapLoader.data.length - tempOffset - 1));
                short tempCount = dis.readShort();
                wideValues = dis.readBoolean();
                System.out.println(tempCount+"  "+wideValues);

                mapData.sprites = new short[tempCount][8];
                int offset = 0;
                for (int i = 0; i < tempCount; i++) {
                    if (wideValues) {
                        mapData.sprites[i][offset + 0] = dis.readShort();
                    } else {
                        mapData.sprites[i][offset + 0] = (short)dis.readByte();
                    }
                    mapData.sprites[i][offset + 1] = (short) dis.readByte();
                    mapData.sprites[i][offset + 2] = dis.readShort();
                    mapData.sprites[i][offset + 3] = dis.readShort();
                    mapData.sprites[i][offset + 4] = dis.readShort();
                    mapData.sprites[i][offset + 5] = dis.readShort();
                    mapData.sprites[i][offset + 6] = (short) dis.readByte();
                    mapData.sprites[i][offset + 7] = (short) dis.readByte();
                }
            }
        } catch (IOException e) {
            // Any read error is replaced by a new exception with a fixed message, so the original
            // cause is not kept.
            throw sneakyThrow(new Exception("读取RES数据出错"));
        } finally{
            dis = null;
        }
    }

    /**
     * Checks elements 4 and 5 of the row that rowFor returns for the value against tileWidth and
     * tileHeight; either one larger means out of range.
     */
    private static boolean isOutOfRange(MapData holder, int val) {
        short[] coord = holder.rowFor(val);
        return (coord[4] > holder.tileWidth || coord[5] > holder.tileHeight);
    }

    /**
     * Parses the collected strings back into shorts, so pendingValues "3","7","12" become
     * spawnPoints {3, 7, 12}; an empty list leaves spawnPoints as it was.
     */
    private static void storeIndexList(MapData mapData, Vector tiles) {
        if (tiles.size() == 0) {
            return;
        }
        short[] index = new short[tiles.size()];
        for (int i = 0, length = index.length; i < length; i++) {
            index[i] = Short.parseShort((String)tiles.elementAt(i));
        }
        mapData.spawnPoints = index;
    }

    /**
     * Marker 7 holds an unsigned layer count; each layer has a short cell count, then x and y
     * bytes and a value per cell, stored flat so cell k of layer i occupies indexes 3k to 3k+2.
     */
    public static void readLayers(MapData mapData) throws IOException {
        DataInputStream dis = null;
        try {
            int tempOffset = MapLoader.findMarker(7, data);
            if (tempOffset > -1) {
                dis = new DataInputStream(
                        new ByteArrayInputStream(MapLoader.data, tempOffset + 1,
                                MapLoader.data.length - tempOffset - 1));
                int collisionsCount = dis.readByte()&0xFF;

                mapData.collisions = new short[collisionsCount][];
                for (int i = 0; i < collisionsCount; i++) {
                    int tempCount = dis.readShort();
                    mapData.collisions[i] = new short[tempCount*3];
                    for (int j = 0; j < 3*tempCount; j += 3) {
                        byte x = dis.readByte(), y = dis.readByte();
                        short val;
                        if (wideValues) {
                            val = dis.readShort();
                        } else {
                            val = (short)dis.readByte();
                        }
                        mapData.collisions[i][j + 0] = x;
                        mapData.collisions[i][j + 1] = y;
                        mapData.collisions[i][j + 2] = val;
                        // Only layer 0 is filtered: an out-of-range cell is copied to
                        // pendingValues and its value zeroed in the layer, which relies on
                        // readHeader having set the tile size first.
                        if (i == 0 && isOutOfRange(mapData, val)) {
                            pendingValues.addElement("" + x);
                            pendingValues.addElement("" + y);
                            pendingValues.addElement("" + val);
                            mapData.collisions[i][j + 2] = (short) 0;
                        }
                    }
                }
                // Called even when nothing was collected; storeIndexList returns early on an empty
                // list.
                storeIndexList(mapData, pendingValues);
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dis = null;
        }
    }

    /**
     * Marker 0xB holds an unsigned group count; each group has a short count of boxes, each built
     * from four shorts and a byte.
     */
    public static void readRegions(MapData mapData) throws IOException {
        DataInputStream dis = null;
        try {
            int tempOffset = MapLoader.findMarker(0xb, data);
            if (tempOffset > -1) {
                dis = new DataInputStream(
                        new ByteArrayInputStream(MapLoader.data, tempOffset + 1,
                                MapLoader.data.length - tempOffset - 1));
                int regionsCount = dis.readByte()&0xFF;

                mapData.cells = new Box[regionsCount][];
                for (int i = 0; i < regionsCount; i++) {
                    int tempCount = dis.readShort();
                    mapData.cells[i] = new Box[tempCount];
                    for (int j = 0; j < tempCount; j++) {
                        // Java evaluates arguments left to right, so the stream fields land in the
                        // constructor parameters in file order.
                        mapData.cells[i][j] = new Box(dis.readShort(),
                                dis.readShort(), dis.readShort(), dis.readShort(),
                                dis.readByte());
                    }
                }
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dis = null;
        }
    }

    /**
     * Marker 9 holds an unsigned layer count; each layer has a short count followed by three times
     * that many signed bytes, widened to short.
     */
    private static void readTiles(MapData mapData) {
        DataInputStream dis = null;
        try {
            int tempOffset = MapLoader.findMarker(9, data);
            if (tempOffset > -1) {
                ByteArrayInputStream bs = new ByteArrayInputStream(
                        MapLoader.data, tempOffset + 1, MapLoader.data.length
                        - tempOffset - 1);
                dis = new DataInputStream(
                        bs);
                int tileLayerCount = dis.readByte()&0xFF;

                mapData.layers = new short[tileLayerCount][];
                for (int i = 0; i < tileLayerCount; i++) {
                    int tempCount = dis.readShort();
                    mapData.layers[i] = new short[tempCount * 3];
                    for (int j = 0; j < tempCount * 3; j++) {
                        mapData.layers[i][j] = (short) dis.readByte();
                    }
                }
                dis.close();
                bs.close();
                dis = null;
                bs = null;
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dis = null;
        }
    }

    // Returns the index of the marker byte that follows the first 0xFF in the first
    // matching (0xFF, marker) pair, or -1 if none is found.
    private static int findMarker(int marker, byte[] source) {
        // A two-byte sliding window: the first two bytes fill it, then each new byte shifts it
        // left. The whole file is searched, so the first 0xFF-marker pair anywhere wins; for bytes
        // 05 FF 03 and marker 3 the result is 2 and the reader starts at index 3.
        int result = -1, pos = 0;
        byte[] buffer = new byte[2];
        for (int i = 0; (source != null && i < source.length); i++) {
            byte b = source[i];
            if (pos <= 1) {
                buffer[pos] = b;
                pos++;
            } else {
                buffer[0] = buffer[1];
                buffer[1] = b;
            }
            // The int marker is compared with a signed byte, so only markers 0 to 127 can ever
            // match.
            if (buffer[0] == ((byte) 0xFF) && buffer[1] == marker) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns null when the resource is not found.
     */
    private static byte[] readResource(String path) {
        byte[] result = null;
        try {
            InputStream is = MapLoader.class.getResourceAsStream(path);
            if (is == null) return null;
            int pos = 0;
            // available() may report 0 when the stream cannot tell its size, so that case is
            // copied in 256-byte chunks until end of stream; otherwise a fixed array is filled
            // until full or end of stream.
            int size = is.available();
            if (size <= 0) {
                // read size unknown
                ByteArrayOutputStream bs = new ByteArrayOutputStream(256);
                byte[] buffer = new byte[256];
                while ((pos = is.read(buffer)) != -1) {
                    bs.write(buffer, 0, pos);
                }
                result = bs.toByteArray();
            } else {
                result = new byte[size];
                int n;
                while (pos < size && (n = is.read(result, pos, size - pos)) != -1) pos += n;
            }
            is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers infer T as RuntimeException, so the compiler accepts a checked Throwable being
        // thrown undeclared.
        throw (T) thrown;
    }
}
