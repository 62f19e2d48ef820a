/*
 * Keeps several named binary records in one RMS record store, where the name at index k lives in
 * record id 2+k. open must run first: it remembers the store name and loads the name list. Reads
 * copy a whole record into a DataInputStream. Writes go to an in-memory buffer from
 * openRecordOutput and reach the store only when saveRecord is called with the same name. The read
 * and write paths rethrow errors unchecked, while open only prints them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordStoreManager
{
  private String storeName;
  private Vector recordNames = new Vector(2);
  private Hashtable pendingStreams = new Hashtable();

  public void open(String paramString) {
    this.storeName = paramString;
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore(paramString, false);

      // record 1 holds the index of record names; data records start at 2
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(localRecordStore.getRecord(1)));

      // The name count is one unsigned byte, matching writeByte in saveRecord, so the list holds
      // at most 255 names.
      int i = localDataInputStream.readUnsignedByte();
      while (i > 0) {
        this.recordNames.addElement(localDataInputStream.readUTF());
        i--;
      }
      localDataInputStream.close();

      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public DataInputStream openRecordInput(String paramString) {
    try {
      if (!this.recordNames.contains(paramString)) {
        throw new Exception(new StringBuffer().append(paramString).append(" 记录不存在").toString());
      }
      RecordStore localRecordStore = RecordStore.openRecordStore(this.storeName, false);
      // The store can be closed before the stream is returned because the record's bytes are
      // already in memory.
      byte[] arrayOfByte = localRecordStore.getRecord(2 + this.recordNames.indexOf(paramString));

      localRecordStore.closeRecordStore();

      return new DataInputStream(new ByteArrayInputStream(arrayOfByte));
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public DataOutputStream openRecordOutput(String paramString, boolean paramBoolean) {
    try {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      int i = this.recordNames.indexOf(paramString);
      // When paramBoolean is true and the record exists, its old bytes are copied in first, so new
      // writes append; otherwise the content is replaced on save. A later call for the same name
      // replaces the pending buffer.
      if ((paramBoolean) && (i > -1)) {
        RecordStore localRecordStore = RecordStore.openRecordStore(this.storeName, false);
        localByteArrayOutputStream.write(localRecordStore.getRecord(2 + i));
        localRecordStore.closeRecordStore();
      }
      this.pendingStreams.put(paramString, localByteArrayOutputStream);
      return new DataOutputStream(localByteArrayOutputStream);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public void saveRecord(String paramString) {
    try {
      if (!this.pendingStreams.containsKey(paramString)) {
        // Removing the buffer before writing makes a repeated saveRecord for the same name do
        // nothing.
        return;
      }
      ByteArrayOutputStream localByteArrayOutputStream = (ByteArrayOutputStream)this.pendingStreams.get(paramString);
      this.pendingStreams.remove(paramString);
      byte[] arrayOfByte1 = localByteArrayOutputStream.toByteArray();
      RecordStore localRecordStore = RecordStore.openRecordStore(this.storeName, true);

      int i = 2 + this.recordNames.indexOf(paramString);
      System.out.println(new StringBuffer().append("recordID= ").append(i).toString());
      if (i < 2) {
        // new record: rewrite the name index, then append the data
        this.recordNames.addElement(paramString);
        // The buffer can be reused because arrayOfByte1 already holds a copy of its bytes.
        localByteArrayOutputStream.reset();

        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeByte(this.recordNames.size());
        for (int j = 0; j < this.recordNames.size(); j++) {
          localDataOutputStream.writeUTF((String)this.recordNames.elementAt(j));
        }
        localDataOutputStream.close();

        byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
        if (localRecordStore.getNumRecords() < 1)
          localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
        else {
          localRecordStore.setRecord(1, arrayOfByte2, 0, arrayOfByte2.length);
        }

        // Lookups assume the id assigned here equals 2 plus the name's position, which holds while
        // records are only added in this order after the index.
        localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
      } else {
        localRecordStore.setRecord(i, arrayOfByte1, 0, arrayOfByte1.length);
      }

      localRecordStore.closeRecordStore();
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
