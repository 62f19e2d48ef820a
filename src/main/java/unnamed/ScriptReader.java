/*
 * Decodes per-map script blocks. A static table, loaded once, maps each command id to a list of
 * field type bytes. A map file starts with an offset table, and loadBlock decodes one block into
 * command ids and one value per field. Strings and int arrays go into pools, which fields reach
 * through (start, length) pairs in indexTable. loadBlock sets the cursor to -1; nextId, seek and
 * nextInRange then move it, and getInt, getString, getIntArray and isFlagSet read the fields of
 * the command under it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ScriptReader
{
	public int mapId;
	int[] blockIds; //from file
	/**
	 * One int per field of each command: either the raw value or the index of a pair in
	 * indexTable.
	 */
	int[][] blockValues;
	int[] offsets; //block offset
	int dataBase;
	/**
	 * Pairs of (start in pool, length) for both pools; a field value points at a pair's first
	 * entry.
	 */
	Vector indexTable;
	Vector intPool;
	Vector stringPool;
	/**
	 * Runs parallel to recordData.
	 */
	static int[] recordIds;
	public static byte[][] recordData;
	/**
	 * Reset to false on failure, so the next constructor tries the load again.
	 */
	static boolean recordsLoaded = false;
	int cursor = 0;// current block reading position
	/**
	 * A value of -1 means no range walk is open.
	 */
	int rangeBase = -1;

	/**
	 * Reads the format: a count, then for each record an int id, a length byte and that many type
	 * bytes. The length is a signed byte, so it ranges from 0 to 127.
	 */
	static void loadRecordTable()
	{
		try
		{
			String dataName = "cmd";
			if(Screen.useLongDataNames)
			{
				dataName = "data00.dat";
			}
			DataInputStream in = new DataInputStream(ScriptReader.class
				.getResourceAsStream("/data/" + dataName));
			int count = in.readInt();
			recordIds = new int[count];
			recordData = new byte[count][];

			for(int i = 0; i < count; i++)
			{
				recordIds[i] = in.readInt();
				byte len = in.readByte();
				recordData[i] = new byte[len];

				for(int j = 0; j < len; j++)
				{
					recordData[i][j] = in.readByte();
				}
			}

			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			recordsLoaded = false;
			return;
		}

		recordsLoaded = true;
	}

	/**
	 * Reads only the block offset table. On an IOException, offsets stays null and loadBlock
	 * returns -1.
	 */
	public ScriptReader(int mapId)
	{
		if(!recordsLoaded)
		{
			loadRecordTable();
		}

		this.mapId = mapId;

		try
		{
			String fileName = "m" + this.mapId + "s";
			if(Screen.useLongDataNames)
			{
				fileName = "map" + this.mapId + "s.dat";
			}
			DataInputStream in = new DataInputStream(this.getClass()
				.getResourceAsStream("/data/" + fileName));
			int count = in.readInt();
			this.offsets = new int[count];

			for(int i = 0; i < count; i++)
			{
				this.offsets[i] = in.readInt();
			}

			// Offsets are counted from the end of the header, which is the 4-byte count plus 4
			// bytes per offset; three blocks give 16.
			this.dataBase = 4 * (count + 1);
			in.close();
		}
		catch(IOException e)
		{
			return;
		}
	}

	/**
	 * Reopens the file and skips to the block on every call. It also rebuilds the pools, so string
	 * and array indexes from an earlier block are no longer valid. Types 1 and 4 are ints, 2 is
	 * one string, 3 is a string array and 5 is an int array; any other type leaves 0. It returns
	 * the command count, or -1.
	 */
	public int loadBlock(int index)
	{
		this.indexTable = new Vector();
		this.intPool = new Vector();
		this.stringPool = new Vector();
		this.cursor = -1;
		if(this.offsets == null)
			return -1;

		try
		{
			String fileName = "m" + this.mapId + "s";
			if(Screen.useLongDataNames)
			{
				fileName = "map" + this.mapId + "s.dat";
			}
			DataInputStream in = new DataInputStream(this.getClass()
				.getResourceAsStream("/data/" + fileName));
			in.skipBytes(this.offsets[index] + this.dataBase);
			int idCount = in.readInt();
			this.blockIds = new int[idCount];
			this.blockValues = new int[idCount][];

			for(int i = 0; i < idCount; i++)
			{
				this.blockIds[i] = in.readInt();
				// An id not in the table gets an empty type list, so no fields are read for it.
				byte[] valueType = this.findRecordData(this.blockIds[i]);
				this.blockValues[i] = new int[valueType.length];

				for(int j = 0; j < valueType.length; j++)
				{
					byte type = valueType[j];
					if(type == 1)
					{
						this.blockValues[i][j] = in.readInt();
					}
					else if(type == 2)
					{
						String str = in.readUTF();
						// A single string is stored as a one-element array, so getString reaches
						// it through the same pair lookup.
						int idx = this.addStringArray(new String[]
						{
							str
						}, this.indexTable, this.stringPool);
						this.blockValues[i][j] = idx;
					}
					else if(type == 4)
					{
						this.blockValues[i][j] = in.readInt();
					}
					else if(type == 5)
					{
						int idx = this.addIntArray(this.readIntArray(in), this.indexTable, this.intPool);
						this.blockValues[i][j] = idx;
					}
					else if(type == 3)
					{
						int idx = this.addStringArray(this.readStringArray(in), this.indexTable, this.stringPool);
						this.blockValues[i][j] = idx;
					}
				}
			}

			in.close();
			return idCount;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * The cursor starts at -1, so the first call returns command 0; past the end the result is -1.
	 */
	public int nextId()
	{
		this.cursor++;
		if(this.cursor < this.blockIds.length)
			return this.blockIds[this.cursor];
		else
			return -1;
	}

	public int getId(int index) {
		return blockIds[index];
	}

	public boolean isFlagSet(int index)
	{
		if(this.cursor < this.blockIds.length && index < this.blockValues[this.cursor].length)
		{
			if(this.blockValues[this.cursor][index] != 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public int getInt(int index)
	{
		if(this.cursor < this.blockIds.length && index < this.blockValues[this.cursor].length)
			return this.blockValues[this.cursor][index];
		else
			return -1;
	}

	public String getString(int index)
	{
		if(this.cursor < this.blockIds.length && index < this.blockValues[this.cursor].length)
		{
			int pos = this.blockValues[this.cursor][index];
			// Only the start of the pair is used, so for a string array this returns its first
			// element.
			int arrayIndex = (Integer)this.indexTable.elementAt(pos);
			return (String)this.stringPool.elementAt(arrayIndex);
		}
		else
			return "";
	}

	public int[] getIntArray(int index)
	{
		if(this.cursor < this.blockIds.length && index < this.blockValues[this.cursor].length)
		{
			int pos = this.blockValues[this.cursor][index];
			int arrayIndex = (Integer)this.indexTable.elementAt(pos);
			int size = (Integer)this.indexTable.elementAt(pos + 1);
			int[] result = new int[size];

			for(int i = 0; i < size; i++)
			{
				result[i] = (Integer)this.intPool.elementAt(arrayIndex + i);
			}

			return result;
		}
		else
			return new int[0];
	}

	private int[] readIntArray(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		int[] arr = new int[len];

		for(int i = 0; i < len; i++)
		{
			arr[i] = in.readInt();
		}

		return arr;
	}

	private String[] readStringArray(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		String[] arr = new String[len];

		for(int i = 0; i < len; i++)
		{
			arr[i] = in.readUTF();
		}

		return arr;
	}

	private byte[] findRecordData(int recordId)
	{
		for(int i = 0; i < recordIds.length; i++)
		{
			if(recordIds[i] == recordId)
				return recordData[i];
		}

		return new byte[0];
	}

	/**
	 * Returns the position where the pair starts. Starting empty, adding [7, 8] returns 0, and the
	 * table becomes [0, 2] with pool [7, 8]. Both pools share indexTable, so the next add of
	 * either kind returns 2.
	 */
	private int addIntArray(int[] arr, Vector idxTable, Vector pool)
	{
		int idx = idxTable.size();
		idxTable.addElement(new Integer(pool.size()));
		idxTable.addElement(new Integer(arr.length));

		for(int i = 0; i < arr.length; i++)
		{
			pool.addElement(new Integer(arr[i]));
		}

		return idx;
	}

	private int addStringArray(String[] arr, Vector idxTable, Vector pool)
	{
		int idx = idxTable.size();
		idxTable.addElement(new Integer(pool.size()));
		idxTable.addElement(new Integer(arr.length));

		for(int i = 0; i < arr.length; i++)
		{
			pool.addElement(arr[i]);
		}

		return idx;
	}

	/**
	 * Moves the cursor straight to a command index and returns its id, or -1.
	 */
	public int seek(int id)
	{
		this.cursor = id;
		if(this.cursor < this.blockIds.length)
			return this.blockIds[this.cursor];
		else
			return -1;
	}

	public int getCount()
	{
		return this.blockIds.length;
	}

	/**
	 * The first call fixes the range at the next command, and at most range commands are then
	 * returned. From cursor 4 with range 3, it returns commands 5, 6 and 7, then -1 with the
	 * cursor parked at 7, and it keeps returning -1 until resetBase.
	 */
	public int nextInRange(byte range)
	{
		if(this.rangeBase == -1)
		{
			this.rangeBase = this.cursor + 1;
		}

		this.cursor++;
		if(this.cursor < this.rangeBase + range && this.cursor < this.blockIds.length)
			return this.blockIds[this.cursor];
		else
		{
			this.cursor = this.rangeBase + range - 1;
			return -1;
		}
	}

	public void resetBase()
	{
		this.rangeBase = -1;
	}
}
