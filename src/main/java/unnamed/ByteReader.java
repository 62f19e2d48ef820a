/*
 * Loads a whole resource into memory for sequential reads and can rewrite the buffer into an
 * Image.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ByteReader {

	public byte[] data;
	int length;
	public int position;

	public ByteReader() {
		position = (length = 0);
	}

	public ByteReader(String filePath) {
		String fileName = null;
		try {
			if (!filePath.startsWith("/")) {
				fileName = "/" + filePath;
			} else {
				fileName = filePath;
			}
			// With useSpriteFiles, a name containing "ani" is cut there and "sprite" is appended:
			// "/res/ani01.bin" becomes "/res/sprite".
			if (Screen.useSpriteFiles) {
				int pos = fileName.indexOf("ani");
				if (pos != -1) {
					fileName = fileName.substring(0, pos);
					fileName = fileName + "sprite";
				}
			}
			InputStream is = getClass().getResourceAsStream(fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
			byte[] temp = new byte[256];
			while ((length = is.read(temp)) != -1) {
				bos.write(temp, 0, length);
			}
			data = bos.toByteArray();
			is.close();
			bos.close();
			is = null;
			bos = null;

			length = data.length;
			position = 0;
		} catch (Exception e) {
			// A missing resource or read error is only logged, leaving data null.
			InputHandler.getInstance().debugPrintln("读取文件：" + fileName + "出错");
		}
	}

	public void clear() {
		data = null;
		length = (position = 0);
	}

	public byte readByte() {
		return data[position++];
	}

	public short readShort() {
		// Big-endian: the first byte read is the high half.
		return (short) ((data[position++] & 255) << 8 | (short) (data[position++] & 255));
	}

	public void skip(int skip) {
		position += skip;
		// Reaching or passing the end wraps the position back to the start.
		if (position >= length) {
			position = 0;
		}
	}

	private byte[] unpackPng() {
		byte[] header = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73,
				72, 68, 82 };
		length = data.length;
		position = 0;
		// Every eighth byte from index 7 is raised by 5 in place. The content is then shifted 16
		// bytes right behind the fixed header, so 100 bytes become 116.
		for (int i = 7; i < length; i += 8) {
			data[i] += 5;
		}

		length = data.length + 16;
		byte[] temp = new byte[length];
		for (int i = 16; i < length; ++i) {
			temp[i] = readByte();
		}

		for (int i = 0; i < 16; ++i) {
			temp[i] = header[i];
		}

		data = null;
		data = temp;
		return data;
	}

	public Image toImage() {
		unpackPng();
		return Image.createImage(data, 0, length);
	}
}
