/*
 * Stores one order record per RMS store, with the store named from game, channel, user and section
 * values. openStore opens the named store, creating it if needed. loadRecord and saveRecord each
 * open the store, use only record 1, and close it in a finally block, so no store stays open
 * between calls. The record always starts with an attempts int; the remaining order fields follow
 * only when attempts is below sectionId, so both methods must keep the same field order and
 * condition.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreUtil {

	// 打开读取渠道的store(rms)
	private static RecordStore openStore(String gameId, String channelId, String UserId,
			String gameUserId, int sectionId)
	{
		RecordStore recordStore = null;
		// The true flags create a missing store and open it writable, and AUTHMODE_ANY lets other
		// suites reach it. Any failure is printed and null is returned, which callers treat as no
		// store.
		try
		{
			// 打开store
			recordStore = RecordStore.openRecordStore(
					buildStoreName(gameId, channelId, UserId, gameUserId, sectionId), true, RecordStore.AUTHMODE_ANY, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return recordStore;
	}
	
	// 生成RMS文件名
	public static String buildStoreName(
			String gameId, String channelId, String UserId,
			String gameUserId, int sectionId
	) {
		// A null or empty UserId becomes "00". The name is "dcn" + gameId + channelId + that value
		// + sectionId, so ("G1","C2",null,"x",3) gives "dcnG1C2003".
		String p = UserId;
		if (p == null || p.length() == 0) {
			p = "00";
		}
		String b2 = gameUserId;
		if (b2 == null || b2.length() == 0) {
			b2 = "000";
		}

		StringBuffer sb = new StringBuffer();
		sb.append("dcn").append(gameId).append(channelId).append(p).append(sectionId);
		return sb.toString();
	}

	// 从数据库读取计费点
	public static OrderInfo loadRecord(
			String userId, String gameId, String channelId,
			String UserId, int sectionId)
	{
		RecordStore recordStore ;
		// Arguments are forwarded in the order received, so userId fills openStore's gameId slot
		// and gameId its channelId slot; saveRecord forwards the same way, so both reach the same
		// store.
		recordStore = openStore(userId, gameId, channelId, UserId, sectionId);
		if (recordStore == null) {
			return null;
		}

		OrderInfo oi;
		try {
			// Returning here still runs the finally block, so an empty store is closed and yields
			// null.
			if (recordStore.getNumRecords() == 0) {
				return null;
			}
			// 读出store转成byte[]
			byte[] data = new byte[recordStore.getRecordSize(1)];
			int len = recordStore.getRecord(1, data, 0);
			// 使其成为调控数据流
			ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, len);
			DataInputStream dis = new DataInputStream(bais);

			//将store中的信息转换成OrderInfo
			oi = new OrderInfo();

			// parse attempts
			int attempts = dis.readInt();
			oi.setAttempts(attempts);
			// This is the same test saveRecord applies when writing. data.length > 4 means more
			// than the 4-byte attempts int was stored. A short or mismatched record throws, and
			// the whole result becomes null.
			if (attempts < sectionId && data.length > 4) {

				oi.setUnitPrice(dis.readInt());
				oi.setChargeNumber(dis.readUTF());
				oi.setChargeContent(dis.readUTF());
				oi.setChargeHint(dis.readUTF());
				oi.setChargeCount(dis.readInt());
				oi.setFreeNumber(dis.readUTF());
				oi.setFreeContent(dis.readUTF());
				oi.setRequiresConfirm(dis.readBoolean());
				oi.setMaxAttempts(dis.readInt());
				oi.setTimestamp(dis.readLong());
			}

			bais.close();
			dis.close();

		} catch (Exception e) {
			e.printStackTrace();
			oi = null;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return oi;
	}

	// 更新数据库
	public static void saveRecord(OrderInfo oi,
			String userId, String gameId, String channelId,
			String UserId, int sectionId)
	{
		RecordStore recordStore = null;
		recordStore = openStore(userId, gameId, channelId, UserId, sectionId);
		if (recordStore == null) {
			return;
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeUTF throws on a null string; that exception is only printed, and nothing is
			// stored.
			dos.writeInt(oi.getAttempts());
			if (oi.getAttempts() < sectionId) {

				dos.writeInt(oi.getUnitPrice());
				dos.writeUTF(oi.getChargeNumber());
				dos.writeUTF(oi.getChargeContent());
				dos.writeUTF(oi.getChargeHint());
				dos.writeInt(oi.getChargeCount());
				dos.writeUTF(oi.getFreeNumber());
				dos.writeUTF(oi.getFreeContent());
				dos.writeBoolean(oi.isRequiresConfirm());
				dos.writeInt(oi.getMaxAttempts());
				dos.writeLong(oi.getTimestamp());
			}

			byte[] data = baos.toByteArray();
			// The first record added to a fresh store gets ID 1, which loadRecord reads; later
			// saves overwrite it.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
}
