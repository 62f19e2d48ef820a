/*
 * Single-field record holding the text read from slot 0 of a RecordReader.
 */
package unnamed;

public class TextParam {
    public String text;

    public void load(RecordReader record) {
        this.text = record.getString(0);
    }
}
