/*
 * Runs a pay-by-SMS purchase screen: it shows the fee text and pack info, sends one text message
 * per confirmation on a worker thread, and counts how many have gone out. handleKey drives a small
 * state machine: intro, sending, partly paid, network error, incomplete warning and success. On
 * confirm, startSending runs run() on a new thread, which sends, adds the fee to a persisted
 * total, saves progress and picks the next state. paint draws the current state from the wrapped
 * message, info and dialog lines, shifted by a scroll offset that every state change resets.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPaymentScreen implements Runnable
{
	private Thread thread;
	private String number;
	private String text;
	/**
	 * One of the byte constants below, changed only through setState so the scroll offset resets
	 * with it.
	 */
	private byte state;
	private Routine game;
	private RecordStorage store;
	/**
	 * One more than the messages sent for this order: 1 means none sent yet, which also picks the
	 * free number for the next send.
	 */
	private byte sentCount;
	/**
	 * Running sum of unitFee over successful sends, written to the record "cost"; at 50 or more,
	 * confirming skips sending.
	 */
	private short totalCost;
	private int unitFee;
	private int freeMessages;
	private int maxMessages;
	private String infoText;
	private Image icon;
	private String[] messageLines;
	private String[] infoLines;
	private int titleHeight;
	private int infoTop;
	private int barHeight;
	/**
	 * Zero or negative; all scrolled content is drawn shifted up by this many pixels.
	 */
	private int scrollY;
	String title;
	private final byte INTRO = 1;
	private final byte PERMISSION_REQUESTING = 2;
	private final byte PAYMENT_FAILED = 3;
	private final byte PAYMENT_SUCCESS = 4;
	private final byte NETWORK_FAILED = 5;
	private final byte PAYMENT_INCOMPLETE = 6;
	/**
	 * Pixel offset of the busy blocks, advanced on each paint of the sending state.
	 */
	private int busyOffset;
	int boxWidth;
	int boxHeight;
	int boxX;
	int boxY;
	private String[] dialogLines;
	/**
	 * Suffix of the progress record name, "payTimes" + payIndex.
	 */
	private int payIndex;
	private String altText;
	private String altNumber;
	/**
	 * Nonzero means a multi-message order; zero ends the order after one successful send.
	 */
	private int repeatable;

	/**
	 * The purchase screen for one order: game hears run() once the order is paid and reset() when
	 * the player leaves unpaid. The first message goes to the order's free number when it asks for
	 * one (requiresConfirm), and counts among the messages to send; info is the pack's text.
	 */
	public SmsPaymentScreen(Routine game, OrderInfo order, String info)
	{
		this.game = game;
		this.store = new RecordStorage();
		this.number = order.getChargeNumber();
		this.text = order.getChargeContent();
		// freeMessages stays 0 otherwise, so maxMessages is just the charge count; with
		// confirmation, a charge count of 3 gives 4.
		if(order.isRequiresConfirm())
		{
			this.altNumber = order.getFreeNumber();
			this.altText = order.getFreeContent();
			this.freeMessages = 1;
		}
		this.unitFee = order.getUnitPrice();
		this.maxMessages = order.getChargeCount() + this.freeMessages;
		this.repeatable = 1;
		this.sentCount = 1;
		this.infoText = info;
		// A blank 1x1 header image, so setMessage makes titleHeight 3.
		this.icon = Image.createImage(1, 1);
		this.barHeight = Screen.fontHeight + 4;
		this.boxWidth = Screen.width - 20;
		// Room for four dialog lines with 2 px leading plus 12 px of padding, centred vertically.
		this.boxHeight = 4 * (Screen.fontHeight + 2) + 12;
		this.boxX = 10;
		this.boxY = (Screen.height - this.boxHeight) / 2;
		// setMessage also fixes titleHeight and infoTop, which paint uses to place both text
		// sections.
		this.setMessage(order.getChargeHint());
		this.setInfoText(info);
		this.setState(INTRO);
	}

	public void handleKey(int key)
	{
		// Scrolling works in every state, including while sending.
		if(key == -1)
		{
			this.scrollUp();
		}
		else if(key == -2)
		{
			this.scrollDown();
		}
		else
		{
			switch(this.state)
			{
			case PAYMENT_FAILED:
			case INTRO:
				if(key == -6)
				{
					// Once the total reaches 50, confirming shows the cap notice and jumps to
					// success without sending.
					if(this.totalCost >= 50)
					{
						this.setMessage("您消费已经满50元，之后所有的收费将对您免费！");
						this.setState(PAYMENT_SUCCESS);
					}
					else
					{
						// The busy state is set before the thread starts so paint shows the wait
						// box at once; run() later replaces it.
						this.setState(PERMISSION_REQUESTING);
						this.startSending();
					}
				}
				else if(key == -7)
				{
					// Above 1 means messages already went out, so leaving first warns instead of
					// resetting the game.
					if(this.sentCount > 1)
					{
						this.setDialogText("您还未完成付费\r\n建议您继续付费");
						this.setState(PAYMENT_INCOMPLETE);
					}
					else if(this.game != null)
					{
						this.game.reset();
					}
				}
				break;
			case PAYMENT_SUCCESS:
				if(key == -6 && this.game != null)
					this.game.run();
				break;
			case NETWORK_FAILED:
				if(key == -6 || key == -7)
				{
					// Either key closes the error: with earlier sends the progress screen returns,
					// otherwise the intro.
					if(this.sentCount > 1)
						this.setState(PAYMENT_FAILED);
					else
						this.setState(INTRO);
				}
				break;
			// Non-scroll keys are ignored while a send is in progress.
			case PERMISSION_REQUESTING: //not used
				break;
			case PAYMENT_INCOMPLETE:
				// -7 returns to the progress screen to keep paying; -6 saves progress before
				// resetting the game.
				if(key == -7)
				{
					this.setState(PAYMENT_FAILED);
				}
				else if(key == -6 && this.game != null)
				{
					this.saveState();
					this.game.reset();
				}
			}

		}
	}

	public void paint(Graphics g)
	{
		g.setColor(16777215);
		g.fillRect(0, 0, Screen.width, Screen.height);
		g.setColor(16737792);
		g.fillRect(0, Screen.height - this.barHeight, Screen.width, this.barHeight);
		// Keeps scrolled content from drawing over the bottom soft-key bar.
		g.setClip(0, 0, Screen.width, Screen.height - this.barHeight);
		// The error and sending states keep the previous title, since they only add an overlay
		// box.
		switch(this.state)
		{
		case INTRO:
			this.title = "资费说明";
			break;
		case PAYMENT_FAILED:
		case PAYMENT_SUCCESS:
		case PAYMENT_INCOMPLETE:
			this.title = "发送状态";
		}

		g.drawImage(this.icon, 0, this.scrollY, 0);
		g.setColor(15424535);
		g.fillRect(0, this.titleHeight + this.scrollY, Screen.width, this.barHeight);
		g.setColor(16777215);
		g.drawString(this.title, 2, this.titleHeight + this.scrollY + 2, 0);
		if(this.state != PAYMENT_SUCCESS)
		{
			g.setColor(15424535);
			g.fillRect(0, this.infoTop + this.scrollY, Screen.width, this.barHeight);
			g.setColor(16777215);
			g.drawString("业务信息", 2, 2 + this.infoTop + this.scrollY + 2, 0);
		}

		g.setFont(Screen.smallFont);
		g.setColor(51, 51, 51);
		int i;
		if(this.messageLines != null)
		{
			for(i = 0; i < this.messageLines.length; ++i)
			{
				g.drawString(this.messageLines[i], 2, 2 + this.scrollY + this.titleHeight + this.barHeight
					+ Screen.fontHeight * i, 0);
			}
		}

		if(this.state != PAYMENT_SUCCESS && this.infoLines != null)
		{
			for(i = 0; i < this.infoLines.length; ++i)
			{
				g.drawString(this.infoLines[i], 2, 2 + this.scrollY + this.infoTop + this.barHeight + Screen.fontHeight
					* i, 0);
			}
		}

		// Clip is reset so the overlay box and soft-key labels are not cut to the content area.
		g.setClip(0, 0, Screen.width, Screen.height);
		if(this.state == PAYMENT_INCOMPLETE || this.state == NETWORK_FAILED || this.state == PERMISSION_REQUESTING)
		{
			this.drawStatusBox(g);
		}

		String left = null;
		String right = null;
		switch(this.state)
		{
		case INTRO:
		case PAYMENT_FAILED:
			left = "点播";
			right = "返回";
			break;
		case PAYMENT_SUCCESS:
			left = "确定";
			break;
		case NETWORK_FAILED:
			left = "确定";
			right = "返回";
			break;
		case PERMISSION_REQUESTING: //not used
			break;
		case PAYMENT_INCOMPLETE:
			left = "退出";
			right = "付费";
		}

		g.setColor(16777215);
		UiOverlay.getInstance().drawSoftKeyLabels(g, left, right);
	}

	public void run()
	{
		String smsNo;
		String smsContent;
		// Only the first send of an order that has a free number goes there; every later send uses
		// the charge number.
		if(this.altNumber != null && this.altText != null && this.sentCount == 1)
		{
			smsNo = this.altNumber;
			smsContent = this.altText;
		}
		else
		{
			smsNo = this.number;
			smsContent = this.text;
		}

		smsNo = smsNo.trim();
		smsContent = smsContent.trim();
		if(!Screen.rawSmsAddress && !smsNo.startsWith("sms://"))
		{
			smsNo = "sms://" + smsNo;
		}

		MessageConnection msgConn = null;

		// Any failure to open, build or send sets the error state and returns before cost or
		// progress change; finally still closes the connection.
		try
		{
			msgConn = (MessageConnection)Connector.open(smsNo);
			TextMessage smsMessage = (TextMessage)msgConn.newMessage("text");
			smsMessage.setPayloadText(smsContent);
			msgConn.send(smsMessage);
		}
		catch(SecurityException e)
		{
			this.setDialogText("发送失败！请检查手机网络或话费余额后再试！");
			this.setState(NETWORK_FAILED);
			return;
		}
		catch(Exception e)
		{
			this.setDialogText("发送失败！请检查手机网络或话费余额后再试！");
			this.setState(NETWORK_FAILED);
			return;
		}
		finally
		{
			if(msgConn != null)
			{
				try
				{
					msgConn.close();
				}
				catch(Exception e)
				{
				}
			}
		}

		System.out.println("发送短信号码:" + smsNo);
		System.out.println("发送短信指令:" + smsContent);
		if(this.state == NETWORK_FAILED) return;

		// Each successful send adds unitFee, the first free-number send included.
		this.totalCost += this.unitFee;

		try
		{
			// Stored as one short; a write failure is only printed and the in-memory total stands.
			DataOutputStream out = this.store.openOutput("cost", false);
			out.writeShort(this.totalCost);
			this.store.saveRecord("cost");
		}
		catch(Exception e)
		{
			e.printStackTrace();;
		}

		if(this.repeatable != 0)
		{
			++this.sentCount;
			// E.g. with maxMessages 4 and fee 2, the fourth send makes sentCount 5, so the order
			// completes; with fee 10, sentCount 6 gives 60 > 50 and ends it early.
			if(this.sentCount > this.maxMessages
					|| this.unitFee * this.sentCount > 50)
			{
				this.sentCount = 1;
				this.saveState();
				this.setMessage("恭喜您发送成功！祝游戏愉快！");
				this.setInfoText(this.infoText);
				this.setState(PAYMENT_SUCCESS);
				return;
			}

			// Progress is saved after each partial send so leaving later keeps the count.
			this.saveState();
			StringBuffer buffer = new StringBuffer(20);
			if(this.altNumber != null && this.altText != null)
			{
				// Sent is sentCount - 1 and remaining is maxMessages minus that: sentCount 2 of 4
				// reads one sent, three to go.
				buffer.append("您已经成功发送"
					+ (this.sentCount - 1)
					+ "条短信，还需发送"
					+ (this.maxMessages - (this.sentCount - 1))
					+ "条短信(信息费"
					+ this.unitFee
					+ "元/条，不含通信费"
					+ "),按点播继续。"
					+ "第一条免费短信是用来接收免费游戏信息。");
			}
			else
			{
				buffer.append("您已经成功发送"
					+ (this.sentCount - 1)
					+ "条短信，还需发送"
					+ (this.maxMessages - (this.sentCount - 1))
					+ "条短信(信息费"
					+ this.unitFee + "元/条，不含通信费" + "),按点播继续。");
			}

			this.setMessage(buffer.toString());
			this.setInfoText(this.infoText);
			this.setState(PAYMENT_FAILED);
		}
		else
		{
			this.setMessage("恭喜您发送成功！祝游戏愉快！");
			this.setInfoText(this.infoText);
			this.setState(PAYMENT_SUCCESS);
		}

	}

	private void startSending()
	{
		// The field is cleared right after starting, so each call launches a fresh worker running
		// run().
		if(this.thread == null)
		{
			this.thread = new Thread(this);
			this.thread.start();
		}

		this.thread = null;
	}

	private void saveState()
	{
		try
		{
			// Field order is fixed: count byte, free content, free number, charge content, charge
			// number, fee, info, free count, max count; missing free values are written as empty
			// strings so the order holds.
			DataOutputStream out = this.store.openOutput("payTimes" + this.payIndex, false);
			out.writeByte(this.sentCount);
			if(this.altText == null)
			{
				out.writeUTF("");
			}
			else
			{
				out.writeUTF(this.altText);
			}

			if(this.altNumber == null)
			{
				out.writeUTF("");
			}
			else
			{
				out.writeUTF(this.altNumber);
			}

			out.writeUTF(this.text);
			out.writeUTF(this.number);
			out.writeInt(this.unitFee);
			out.writeUTF(this.infoText);
			out.writeInt(this.freeMessages);
			out.writeInt(this.maxMessages);
			this.store.saveRecord("payTimes" + this.payIndex);
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	private void setMessage(String message)
	{
		// Wrapping at width - 4 leaves 2 px margins; infoTop is title + bar + message lines + 2,
		// e.g. 3 lines of 16 px with a 20 px bar give 3 + 20 + 48 + 2 = 73.
		this.messageLines = GameUtils.splitAndWrap(message, "\r\n", Screen.width
			- 4);
		this.titleHeight = this.icon.getHeight() + 2;
		this.infoTop = this.messageLines.length * Screen.fontHeight
			+ this.barHeight + 2 + this.titleHeight;
	}

	private void setInfoText(String info)
	{
		this.infoLines = GameUtils.splitAndWrap(info, "\r\n", Screen.width - 4);
	}

	private void scrollUp()
	{
		// Stops once the content top is back at 0.
		if(this.scrollY < 0)
		{
			this.scrollY += Screen.fontHeight;
		}

	}

	private void scrollDown()
	{
		int windowHeight = Screen.height - this.barHeight;
		int contentHeight = this.titleHeight + (this.messageLines.length + this.infoLines.length)
			* Screen.fontHeight + 2 * this.barHeight + 4;
		if(contentHeight > windowHeight)
		{
			if(this.scrollY > -(contentHeight - windowHeight))
			{
				this.scrollY -= Screen.fontHeight;
			}
		}

	}

	private void drawStatusBox(Graphics g)
	{
		g.setColor(15424535);
		// An outline one pixel down and right, drawn before the fill, shows as a shadow edge.
		g.drawRect(this.boxX + 1, this.boxY + 1, this.boxWidth, this.boxHeight);
		g.setColor(255, 255, 255);
		g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.setColor(16737792);
		g.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.setColor(0);
		switch(this.state)
		{
		case PERMISSION_REQUESTING:
			// Anchor 33 is HCENTER|BOTTOM, so the text sits just above the screen centre.
			g.drawString("请稍候...", Screen.centerX, Screen.centerY, 33);
			g.setColor(16444981);
			g.fillRect(this.boxX, this.boxY + this.boxHeight - 10, this.boxWidth, 10);
			g.setColor(16737792);
			g.drawRect(this.boxX, this.boxY + this.boxHeight - 10, this.boxWidth, 10);
			g.setClip(this.boxX, this.boxY + this.boxHeight - 10, this.boxWidth, 10);
			// Three 5x7 blocks 7 px apart move along the strip, clipped to it so they vanish at
			// its right end.
			g.fillRect(this.boxX + this.busyOffset, this.boxY + this.boxHeight - 8, 5, 7);
			g.fillRect(this.boxX + 5 + 2 + this.busyOffset, this.boxY + this.boxHeight - 8, 5, 7);
			g.fillRect(this.boxX + 10 + 4 + this.busyOffset, this.boxY + this.boxHeight - 8, 5, 7);
			g.setClip(0, 0, Screen.width, Screen.height);
			// The offset grows 4 px per paint and wraps to 0 once it reaches the box width.
			if(this.busyOffset < this.boxWidth)
			{
				this.busyOffset += 4;
			}
			else
			{
				this.busyOffset = 0;
			}
			break;
		case NETWORK_FAILED:
		case PAYMENT_INCOMPLETE:
			this.drawDialogText(g);
		}

	}

	private void setDialogText(String text)
	{
		this.dialogLines = GameUtils.splitAndWrap(text, "\r\n", this.boxWidth - 4);
	}

	private void drawDialogText(Graphics g)
	{
		if(this.dialogLines != null)
		{
			for(int i = 0; i < this.dialogLines.length; ++i)
			{
				// Lines are centred as a block: a 68 px box holding 2 lines of 12 px font plus 2
				// leading starts (68 - 28) / 2 = 20 px down.
				g.drawString(this.dialogLines[i], Screen.centerX, this.boxY
					+ (this.boxHeight - this.dialogLines.length * (Screen.fontHeight + 2)) / 2
					+ (Screen.fontHeight + 2) * i, 17);
			}
		}

	}

	private void setState(byte newState)
	{
		// Each state change scrolls back to the top, because the content height differs per state.
		this.state = newState;
		this.scrollY = 0;
	}
}
