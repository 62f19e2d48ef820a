/*
 * Holds a label and value taken from string fields 0 and 1 of a RecordReader; load leaves index
 * untouched.
 */
package unnamed;

public class PairData {
	public String label, value;
	public int index;
	
	public void load(RecordReader record) {
		this.label = record.getString(0);
		this.value = record.getString(1);
	}
}
