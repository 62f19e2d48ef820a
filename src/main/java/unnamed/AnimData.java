/*
 * Parses a chunked binary animation file into flat arrays that AnimPlayer indexes directly. load
 * reads a chunk count, then for each chunk an id byte and a short size, and either hands the chunk
 * to a reader for the part table, shapes, frames or images, or skips it by its size. The tables
 * chain together: a frame's steps in frameParts name shapes, a shape names runs of sprites and
 * boxes, and each sprite names a part-table entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class AnimData {
    short[] partTable;
    short[] partOffset;
    byte[] cellCount;
    short[] sprites;
    byte[] cellBoxCount;
    short[] boxStart;
    short[] boxes;
    byte[] frameParts;
    short[] frameNum;
    short[] frameOffset;
    Image[] images;
    String[] imageNames;
    byte imageCount;
    Image[] altImages;
    ByteReader reader;
    String basePath;

    /**
     * Every chunk is consumed inside this loop before the reader is cleared. The readers for ids
     * -95, -94 and -93 ignore chunkSize, so they must read exactly that many bytes or the next id
     * and size come from the wrong place.
     */
    static AnimData load(String path, String altPath) {
        AnimData data = new AnimData();
        data.basePath = altPath;
        data.reader = new ByteReader(path);
        byte chunkCount = data.reader.readByte();
        for (byte i = 0; i < chunkCount; i++) {
            byte chunkId = data.reader.readByte();
            short chunkSize = data.reader.readShort();
            switch (chunkId) {
                case -95:
                    readPartTable(data);                    break;
                case -94:
                    readShapes(data);                    break;
                case -93:
                    readFrames(data);                    break;
                case -96:
                    readImages(data, chunkSize);                    break;
                default:
                    data.reader.skip(chunkSize);
            }
        }
        data.reader.clear();
        data.reader = null;
        return data;
    }

    /**
     * Each entry has six values, so a stored count of 4 gives 24 shorts. A flag byte of 1 makes
     * the second and third value of each entry 16-bit; otherwise every value is one unsigned byte
     * (0..255).
     */
    private static void readPartTable(AnimData data) {
        int count = data.reader.readShort() * 6;
        boolean use16Bit = false;
        if (data.reader.readByte() == 1) {
            use16Bit = true;
        }
        data.partTable = new short[count];
        for (short i = 0; i < count; i++) {
            if (i % 6 == 1 || i % 6 == 2) {
                if (use16Bit) {
                    short value = data.reader.readShort();
                    data.partTable[i] = value;
                } else {
                    short value = (short)(data.reader.readByte() & 0xff);
                    data.partTable[i] = value;
                }
            } else {
                data.partTable[i] = (short)(data.reader.readByte() & 0xff);
            }
        }
    }

    /**
     * Sprites are stored as triples and boxes as five values, with the third and fourth box values
     * unsigned and the fifth sign-extended. partOffset counts sprites and is multiplied by 3 when
     * used, but boxStart is used directly as an index into boxes.
     */
    private static void readShapes(AnimData data) {
        short count = data.reader.readShort();
        data.cellCount = new byte[count];
        data.partOffset = new short[count];
        data.cellBoxCount = new byte[count];
        data.boxStart = new short[count];
        for (int i = 0; i < count; i++) {
            data.partOffset[i] = data.reader.readShort();
            data.cellCount[i] = data.reader.readByte();
            data.boxStart[i] = data.reader.readShort();
            data.cellBoxCount[i] = data.reader.readByte();
        }
        short spriteCount = data.reader.readShort();
        data.sprites = new short[spriteCount * 3];
        for (int i = 0; i < data.sprites.length; i += 3) {
            data.sprites[i + 0] = data.reader.readShort();
            data.sprites[i + 1] = data.reader.readShort();
            data.sprites[i + 2] = data.reader.readShort();
        }
        short boxCount = data.reader.readShort();
        data.boxes = new short[boxCount * 5];
        for (int i = 0; i < data.boxes.length; i += 5) {
            data.boxes[i + 0] = data.reader.readShort();
            data.boxes[i + 1] = data.reader.readShort();
            data.boxes[i + 2] = (short)(data.reader.readByte() & 0xff);
            data.boxes[i + 3] = (short)(data.reader.readByte() & 0xff);
            data.boxes[i + 4] = data.reader.readByte();
        }
    }

    /**
     * The position moves past the whole chunk before parsing starts, so the outer loop stays
     * aligned even if parsing stops early. On an exception the stack trace is printed and any
     * later images stay null.
     */
    private static void readImages(AnimData data, int chunkSize) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data.reader.data, data.reader.position, chunkSize);
        data.reader.position += chunkSize;
        DataInputStream dis = new DataInputStream(bais);
        try {
            byte imageCount = dis.readByte();
            data.imageCount = imageCount;
            data.imageNames = new String[imageCount];
            data.images = new Image[imageCount];
            for (byte i = 0; i < imageCount; i++) {
                String fileName = dis.readUTF();
                data.imageNames[i] = fileName;
                data.images[i] = GameUtils.loadImage(data.basePath + data.imageNames[i]);
            }
            bais.close();
            bais = null;
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A frame spans frameNum steps starting at frameOffset in frameParts.
     */
    private static void readFrames(AnimData data) {
        short frameCount = data.reader.readShort();
        data.frameOffset = new short[frameCount];
        data.frameNum = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            data.frameOffset[i] = data.reader.readShort();
            data.frameNum[i] = data.reader.readShort();
        }
        short partCount = data.reader.readShort();
        data.frameParts = new byte[partCount];
        for (int i = 0; i < partCount; i++) {
            data.frameParts[i] = data.reader.readByte();
        }
    }

    private AnimData() {
    }
}
