/*
 * Holds one SMS charge order as plain fields with getters and setters: the destination and content
 * of the paid message, its unit price and count, a hint, and an optional free message with a
 * confirmation flag. String fields start as empty strings, so toString never prints null for them,
 * and it writes the message fields and numbers one per line.
 */
package unnamed;

/**
 * 使用UMC业务功能付费接口计费时短信的完整信息。
 */
public class OrderInfo {

	/**
	 * 免费短信号码
	 */
	private String freeNumber = "";

	/**
	 * 免费短信内容
	 */
	private String freeContent = "";

	/**
	 * 收费或订购的收费号码
	 */
	private String chargeNumber = "";

	/**
	 * 收费或订购的内容。
	 */
	private String chargeContent = "";

	/**
	 * 收费提示
	 */
	private String chargeHint = "";

	/**
	 * 应收费或订购的条数。
	 */
	private int chargeCount;

	/**
	 * 每条的单价。<b>即刚好购买条数的金额 = 单价*条数</b>
	 */
	private int unitPrice;

	/**
	 * createOrder sets this flag, together with the free number and content, when the confirm
	 * field equals '2'.
	 */
	private boolean requiresConfirm;

	/**
	 * attempts, maxAttempts and timestamp start at zero, and createOrder leaves them unset.
	 */
	private int attempts = 0;

	private int maxAttempts = 0;

	/**
	 * 时间戳
	 */
	private long timestamp;

	/**
	 * For an order from createOrder this is 1, because the unit price equals the requested amount.
	 */
	public int getChargeCount() {
		return chargeCount;
	}

	public String getChargeContent() {
		return chargeContent;
	}

	public String getChargeNumber() {
		return chargeNumber;
	}

	public int getUnitPrice() {
		return unitPrice;
	}

	public String getFreeContent() {
		return freeContent;
	}

	public String getFreeNumber() {
		return freeNumber;
	}

	public String getChargeHint() {
		return chargeHint;
	}
	
	public void setFreeNumber(String freeNumber) {
		this.freeNumber = freeNumber;
	}

	public void setFreeContent(String freeContent) {
		this.freeContent = freeContent;
	}

	public void setUnitPrice(int unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public void setChargeContent(String chargeContent) {
		this.chargeContent = chargeContent;
	}

	public void setChargeCount(int chargeCount) {
		this.chargeCount = chargeCount;
	}

	public void setChargeHint(String chargeHint) {
		this.chargeHint = chargeHint;
	}

	public boolean isRequiresConfirm() {
		return requiresConfirm;
	}

	public void setRequiresConfirm(boolean requiresConfirm) {
		this.requiresConfirm = requiresConfirm;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The confirmation flag, the attempt counters and the timestamp are not printed; the hint line
	 * ends with a blank line so that consecutive orders stay apart.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("免费号码:" + getFreeNumber() + "\n");
		buffer.append("免费内容:" + getFreeContent() + "\n");
		buffer.append("收费号码:" + getChargeNumber() + "\n");
		buffer.append("收费内容:" + getChargeContent() + "\n");
		buffer.append("收费条数:" + getChargeCount() + "\n");
		buffer.append("收费单价:" + getUnitPrice() + "\n");
		buffer.append("收费提示语:" + getChargeHint() + "\n\n");
		return buffer.toString();
	}
}
