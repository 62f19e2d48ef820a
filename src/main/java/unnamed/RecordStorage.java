/*
 * Buffers writes per key in memory and stores each buffer in a single RMS record store. Record 1
 * is a directory holding the key count as one byte followed by each key in UTF form. The data for
 * the key at list position i is kept in record i+2. A caller opens a stream with openOutput,
 * writes to it, then calls saveRecord with the same key to store it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordStorage {
	private static final RecordStorage instance=new RecordStorage();
	private String storeName;
	private Vector keys=new Vector(2);
	private Hashtable streams=new Hashtable();
	
	public DataOutputStream openOutput(String key,boolean reload)
			{
		try{
			ByteArrayOutputStream bos;
			bos=new ByteArrayOutputStream();
			int index=keys.indexOf(key);
			// With reload set and a key that was saved before, the stored bytes are copied in
			// first, so new writes append to them.
			if(reload && index>-1){
				RecordStore store=RecordStore.openRecordStore(storeName,false);
				bos.write(store.getRecord(2+index));
				store.closeRecordStore();
			}
			streams.put(key,bos);
			return new DataOutputStream(bos);
		}catch(Throwable t){
			throw rethrow(t);
		}
	}
	
	public void saveRecord(String key)
			{
		try{
			if(!streams.containsKey(key)){
				return;
			}
			ByteArrayOutputStream bos;
			bos=(ByteArrayOutputStream)streams.get(key);
			streams.remove(key);
			byte[] data=bos.toByteArray();
			RecordStore store=RecordStore.openRecordStore(storeName,true);
			// An unknown key gives -1+2=1, so any value below 2 means the key is new.
			int recordIndex=keys.indexOf(key)+2;
			if(recordIndex<2){
				keys.addElement(key);
				bos.reset();
				DataOutputStream dos=new DataOutputStream(bos);
				dos.writeByte(keys.size());
				for(int i=0;i<keys.size();i++){
					dos.writeUTF((String)keys.elementAt(i));
				}
				dos.close();
				byte keyData[]=bos.toByteArray();
				if(store.getNumRecords()<1)
					store.addRecord(keyData,0,keyData.length);
				else
					store.setRecord(1,keyData,0,keyData.length);
				// The directory is written first, so a brand-new store gives it record id 1 and
				// gives the first data record id 2.
				store.addRecord(data,0,data.length);
			}else{
				store.setRecord(recordIndex,data,0,data.length);
			}
			store.closeRecordStore();
		}catch(Throwable t){
			throw rethrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
