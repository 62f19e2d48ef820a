/*
 * Decoded record row. indexes holds one int per field, used directly as a number or flag, or as an
 * index into strings or into the offsets/values pool.
 */
package unnamed;

public class RecordReader {
    public int version;
    public String[] strings;// 字符串表
    public int[] ints;// 整型表
    public int[] offsets;// 整型区间
    public int[] values;// 值
    public int[] indexes;

    public boolean isSet(int index) {
        return this.indexes[index] != 0;
    }

    public String getString(int index) {
        int j = this.indexes[index];
        return this.strings[j];
    }

    public int getInt(int index) {
        return this.indexes[index];
    }

    /**
     * Copies offsets[j + 1] values starting at values[offsets[j]]. With offsets {0, 3} and j = 0,
     * it returns values[0..2].
     */
    public int[] getIntArray(int index) {
        int j = this.indexes[index];
        int k = this.offsets[j];
        int l = this.offsets[j + 1];
        int[] buffer = new int[l];
        for (int i = 0; i < l; ++i) {
            buffer[i] = this.values[k + i];
        }
        return buffer;
    }
}
