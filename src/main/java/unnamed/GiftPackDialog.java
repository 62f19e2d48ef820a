/*
 * The screen GiftPackScreen.showGiftPack puts up for one gift pack. It orders the pack from
 * OrderFactory (cpId, gameId, actionId, modelId, price) and hands painting and keys to an
 * SmsPaymentScreen, which sends the SMS. When that screen ends, paid or not, the game canvas is
 * shown again and then the listener hears onToggle(paid). If the billing config cannot be read,
 * the order has no number and only a hint saying so, so its send fails and the purchase ends
 * unpaid.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GiftPackDialog extends Canvas implements Routine
{
	private Display display;
	private SmsPaymentScreen pane;
	private OnToggleListener listener;
	private Timer timer = new Timer();

	public GiftPackDialog(MIDlet midlet, String channel, String cpId, String gameId,
			String actionId, String modelId, int price, String title, String desc, String phone)
	{
		this.setFullScreenMode(true);
		this.display = Display.getDisplay(midlet);
		OrderInfo order;
		try
		{
			order = OrderFactory.createOrder(cpId, gameId, actionId, modelId, price);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			order = new OrderInfo();
			order.setChargeHint("计费信息读取失败");
		}
		this.pane = new SmsPaymentScreen(this, order, title + desc);
		// the send runs on its own thread and the wait bar moves, so repaint steadily
		this.timer.schedule(new TimerTask()
		{
			public void run()
			{
				repaint();
			}
		}, 0, 100);
	}

	public void setListener(OnToggleListener listener)
	{
		this.listener = listener;
	}

	protected void paint(Graphics g)
	{
		this.pane.paint(g);
	}

	protected void keyPressed(int key)
	{
		// the screen reads Nokia codes: -1/-2 scroll, -6/-7 are the soft keys
		if(key == Screen.keyUp || key == KEY_NUM2) key = -1;
		else if(key == Screen.keyDown || key == KEY_NUM8) key = -2;
		else if(key == Screen.keySoftLeft) key = -6;
		else if(key == Screen.keySoftRight) key = -7;
		this.pane.handleKey(key);
		this.repaint();
	}

	protected void pointerPressed(int x, int y)
	{
		// a tap on the bottom bar acts as the soft key on that side
		if(y > this.getHeight() - 2 * Screen.fontHeight)
			this.keyPressed(x < this.getWidth() / 2 ? Screen.keySoftLeft : Screen.keySoftRight);
	}

	public void run()
	{
		this.close(true);
	}

	public void reset()
	{
		this.close(false);
	}

	private void close(final boolean paid)
	{
		this.timer.cancel();
		this.display.setCurrent(InputHandler.getInstance().canvas);
		// heard after the canvas is shown again, while GameState.rmsReady is still set, so the
		// game resumes at once (InputHandler.resume) instead of waiting for a key
		this.display.callSerially(new Runnable()
		{
			public void run()
			{
				// hiding the canvas stopped the music (InputHandler.pause); start it again as
				// GiftPackScreen.run/reset do
				GameState state = GameState.getInstance();
				if(state.soundSupported && state.musicOn)
					InputHandler.getInstance().playSound(state.musicPath, state.musicLoops);
				if(listener != null)
					listener.onToggle(paid);
			}
		});
	}
}
