/*
 * Builds an OrderInfo for an SMS charge from a text config resource. createOrder validates the IDs
 * and the amount. fetchOrderParams reads /dcn.bin and picks at random one charge code whose
 * configured price equals the amount. buildOrderFields then assembles the destination, content,
 * price, hint and confirmation fields. Config values are looked up line by line, several pass
 * through decodeField, and the content either appends every ID or packs the cp, game and channel
 * IDs into five base-62 characters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * 根据业务申请和获取购买各种产品的UMC计费信息。
 */
public class OrderFactory {
	private static final Random random = new Random();

	private static String[] fetchOrderParams(String cpId, String gameId,
			String actionId, String modelId, int price) {
		try {
			String dcn = readConfig();
			boolean hasMatch = false;
			Vector vCodes = null;

			// After decoding, the value is a ';'-separated list of 'code|price' entries; for
			// example, entries 'A|10' and 'B|20' with price 10 collect only 'A'. Entries without
			// '|' or with an empty code are skipped, and a non-numeric price throws
			// NumberFormatException, which the IOException handler does not catch.
			String metas = findConfigValue(dcn, "DJSMSCode3");
			if (metas != null && metas.length() != 0) {
				metas = decodeField(metas);

				String c;
				String[] sx = splitString(metas, ";");
				vCodes = new Vector();
				int pos;
				for (int i = 0, imax = sx.length; i < imax; i++) {
					pos = sx[i].indexOf("|");
					if (pos > 0) {
						c = sx[i].substring(0, pos);
						if ((price == Integer.parseInt(sx[i].substring(pos + 1)))) {
							hasMatch = true;
							vCodes.addElement(c);
						}
					}
				}
			}
			// No match, including a missing or empty key, ends in IllegalArgumentException.
			if (!hasMatch) {
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			} else if (!hasMatch) {
				return null;
			}

			final String idx = (String) vCodes.elementAt(randomBelow(vCodes
					.size()));
			return buildOrderFields(dcn, idx, String.valueOf(price), cpId,
					gameId, actionId, modelId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when reading the config fails; the IOException is printed and replaced by
		// this exception.
		throw new IllegalArgumentException("未找到收费代码！");
	}

	private static String[] buildOrderFields(String dcn, String code,
			String gold, String cpId, String gameId, String action, String model) {
		String chargeNumber = decodeField(findConfigValue(dcn, "DJSMSDest3"));
		String chargeHint = findConfigValue(dcn, "DJSMSDesc3");
		StringBuffer sb = new StringBuffer();

		int i = 0;

		// Only the first placeholder is replaced.
		final String moneySign = "#MONEY#";
		if ((i = chargeHint.indexOf(moneySign)) != -1) { // 计费提示模板中含金额占位符时替换为金额
			sb.append(chargeHint.substring(0, i));
			sb.append(gold);
			sb.append(chargeHint.substring(i + moneySign.length()));
			chargeHint = sb.toString();
		}

		// The value '1' selects the compact content: the code plus five base-62 characters built
		// from cpId, gameId and the channel, instead of every ID appended in full.
		final boolean fetchShortCode = "1".equals(findConfigValue(dcn,
				"DJSMSShortCode3"));
		final String fullChanId = decodeField(findConfigValue(dcn, "DJSMSChan3"));

		final String chargeContent;
		if (fetchShortCode) {
			chargeContent = code + toBase62Code(cpId, gameId, fullChanId);
		} else {
			chargeContent = code + cpId + gameId + action + model + fullChanId;
		}

		String freeNumber = decodeField(findConfigValue(dcn, "DJSMSFree3"));
		// 返回收费信息
		final String[] result = new String[] {
			/* chargeNumber */chargeNumber,
			/* chargeContent */chargeContent,
			/* unitPrice */gold,
			/* chargeHint */chargeHint,
			/* requrieConfirm */"2",
			/* freeNumber */freeNumber };
		// Index 4 is fixed at '2', so createOrder always sets the free number, copies the content
		// and requires confirmation.
		return result;
	}

	/**
	 * 申请新的订单，包含了收费信息和是否需要计费提示等参数。申请成功后方可接入业务正式流程。
	 * 
	 * @param cpId
	 *            申请购买产品的内容提供商ID。<strong>必须为3位整数</strong>
	 * @param productId
	 *            购买的产品ID。<strong>须为3位整数</strong>
	 * @param actionId
	 *            执行的动作ID，此参数可选，<strong>若提供则必须为2位 整数</strong>
	 * @param modelId
	 *            模板ID,此参数可选，<strong>若提供则必须为3位整数 </strong>
	 * @param payMoney
	 *            要购买的金额。<strong>必须提供</strong>。
	 * @return 申请成功将返回有效订单。若在收费代码配置等方面发生错误此处将抛出异常导致方法中断。
	 */
	public static OrderInfo createOrder(String cpId, String productId,
			String actionId, String modelId, int payMoney) {
		validateArgs(cpId, productId, actionId, modelId, payMoney);

		OrderInfo smsInfo = new OrderInfo();
		// Missing action and model IDs default to '00' and '000', so each ID in the full content
		// keeps its fixed length.
		final String[] params = fetchOrderParams(cpId, productId,
				(actionId == null) ? "00" : actionId,
				(modelId == null) ? "000" : modelId, payMoney);

		// 收费号码和内容
		smsInfo.setChargeNumber(params[0]);
		smsInfo.setChargeContent(params[1]);

		// The unit price echoes payMoney, so the count is payMoney / payMoney = 1; for example, 10
		// yields one message at 10.
		final int unitPrice = Integer.parseInt(params[2]);
		smsInfo.setUnitPrice(unitPrice);
		smsInfo.setChargeHint(params[3]);
		// 购买条数
		smsInfo.setChargeCount(payMoney / unitPrice);

		// 是否需要免费短信提示2
		if ("2".equals(params[4])) {
			smsInfo.setFreeNumber(params[5]);// 免费短信号码
			smsInfo.setFreeContent(smsInfo.getChargeContent());// 免费短信指令
			smsInfo.setRequiresConfirm(true);
		}
		return smsInfo;
	}

	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void validateArgs(String cpId, String productId,
			String actionId, String modelId, int payMoney) {
		if (cpId == null || productId == null || cpId.length() != 3
				|| productId.length() != 3 || !isNumeric(cpId)
				|| !isNumeric(productId)) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}
		if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
			throw new IllegalArgumentException("无效动作ID！");
		}
		if (modelId != null && (modelId.length() != 3 || !isNumeric(modelId))) {
			throw new IllegalArgumentException("无效机型ID！");
		}

		// Amounts must be even and between 2 and 30; for example, 10 passes, while 15 and 32
		// throw.
		if (payMoney <= 0 || payMoney > 30) {
			throw new IllegalArgumentException("无效计费金额！");
		}
		if (payMoney % 2 != 0) {
			throw new IllegalArgumentException("无效计费金额！");
		}
	}

	private static String readConfig() throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream is = null;

		try {
			is = OrderFactory.class.getResourceAsStream("/dcn.bin");

			byte[] buf = new byte[512];
			int len = 0;
			while ((len = is.read(buf)) > 0) {
				sb.append(new String(buf, 0, len, "UTF-8"));
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		// Carriage returns become spaces so that trim in findConfigValue strips them from CRLF
		// lines.
		return sb.toString().replace('\r', ' ');
	}

	private static String findConfigValue(String data, String key) {

		int pos = 0;
		// Returns the text after the first ':' of the first trimmed line that starts with key, or
		// the whole line if it has no ':'. Only lines ended by a newline are examined, so a final
		// unterminated line is ignored, and a key that is not found gives null.
		int newPos = data.indexOf("\n");
		String line = null;
		while (newPos > 0) {
			line = data.substring(pos, newPos).trim();
			if (line.startsWith(key)) {
				return line.substring(line.indexOf(':') + 1);
			}
			newPos = data.indexOf("\n", pos = newPos + 1);
		}
		return null;
	}

	private static String[] splitString(String s, String delim) {
		Vector r = new Vector();

		int i = 0;
		int pos = 0;
		int length = delim.length();
		// Empty fields are kept: 'a;;b' gives 'a', '', 'b', and a trailing ';' adds a final ''.
		while (s.indexOf(delim, pos) >= pos) {
			pos = s.indexOf(delim, i = pos);
			if (pos == i) {
				r.addElement("");
				pos += length;
			} else {
				r.addElement(s.substring(i, pos));
				pos += length;
			}
		}
		if (pos < s.length()) {
			r.addElement(s.substring(pos));
		} else {
			r.addElement("");
		}

		String[] rr = new String[r.size()];
		r.copyInto(rr);

		return rr;
	}

	private static String decodeField(String s) {
		// Drops the last character, then shifts digits and capitals back three places with
		// wraparound: '3'..'9' become '0'..'6', '0'..'2' become '7'..'9', 'D'..'Z' become
		// 'A'..'W', and 'A'..'C' become 'X'..'Z'. Other bytes are unchanged, and an empty input
		// throws from substring.
		byte[] b = s.substring(0, s.length() - 1).getBytes();
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			byte c = b[i];
			if ('0' <= c && c <= '9') {
				c += c <= '2' ? 7 : -3;
			} else if ('A' <= c && c <= 'Z') {
				c += c <= 'C' ? 23 : -3;
			}
			r[i] = c;
		}
		return new String(r);
	}

	/**
	 * 将totalCode转为62进制编码
	 * 
	 * <pre>
	 *  10 ~ 35 - ALPHA
	 *  36 ~ 61 - alpha
	 * </pre>
	 */
	private static String toBase62Code(String cpId, String gameId,
			String channelId) {
		// 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits; a
		// concatenation beyond the int range throws NumberFormatException from parseInt first.
		final int totalCode = Integer.parseInt(cpId + gameId + channelId);
		if (totalCode > 916132831) {
			throw new IllegalArgumentException("cpId:" + cpId + "gameId:"
					+ gameId + "channelId:" + channelId
					+ ", too large! unsupports!@_@");
		}

		int tcode = totalCode;
		byte[] b64Ary = new byte[200];
		int idx = 0;
		// Digits are written least significant first; keepPositiveBytes reverses them and drops
		// the unused slots. For example, 62 gives '0' then '1', which reverse to '10' and are
		// padded to '00010'.
		for (;;) {
			int rem = tcode % 62;
			byte c;

			if (rem >= 10 && rem < 10 + 26) {
				c = (byte) (rem - 10 + 'A');
			} else if (rem >= 10 + 26 && rem < 10 + 26 + 26) {
				c = (byte) (rem - 10 - 26 + 'a');
			} else {
				c = (byte) (rem - 0 + '0');
			}
			b64Ary[idx++] = c;

			if (tcode < 62) {
				break;
			}
			tcode = (tcode - rem) / 62;
		}

		String result = new String(keepPositiveBytes(b64Ary));
		final int fillUp = 5 - result.length();
		if (fillUp == 0) {
			return result;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fillUp; i++) {
			sb.append('0');
		}
		sb.append(result);
		return sb.toString();
	}

	public static int randomBelow(int upperBound) {
		int r = random.nextInt();
		if (r < 0) {
			r *= -1;
		}
		return r % upperBound;
	}

	/**
	 * Reverses the whole array so the zero bytes of unused slots come first, then copies out the
	 * last count bytes; this works because every written character is a positive byte.
	 */
	private static byte[] keepPositiveBytes(byte[] b64Ary) {
		byte[] reversed = new byte[b64Ary.length];
		int count = 0;

		for (int i = 0; i < b64Ary.length; i++) {
			if ((reversed[b64Ary.length - i - 1] = b64Ary[i]) > 0) {
				count++;
			}
		}

		byte[] ra = new byte[count];
		for (int i = 0; i < count; i++) {
			ra[i] = reversed[reversed.length - count + i];
		}
		return ra;
	}

}
