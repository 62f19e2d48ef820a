/*
 * Presents one of nine purchasable gift-pack offers as a GiftPackDialog on the MIDlet's display
 * and tracks the outcome. showGiftPack records the chosen offer and raises GameState.rmsReady; run
 * records a successful send and reset a cancelled one, both resuming background music when sound
 * is supported and enabled and lowering rmsReady again. While rmsReady is up, paint and handleKeys
 * forward drawing and key presses to pane.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import midlet.GameMIDlet;

public class GiftPackScreen implements Routine{
	
	private InputHandler game=InputHandler.getInstance();
	/**
	 * Drawing and key handling go to this pane only while it is non-null.
	 */
	private SmsPaymentScreen pane;//礼包显示界面
	/**
	 * Index of the last offer passed to showGiftPack, returned by getState.
	 */
	private int state=0;
	
	public String channelCode = "109";
	
	/**
	 * True after run, false after reset; it keeps its last value until one of them runs again.
	 */
	private boolean sendConfirmed;
	
	/**
	 * which picks the offer, 0 to 8; any other value still stores state and raises rmsReady but
	 * shows no dialog. The cases differ only in the two-digit code, the count (4 for cases 0 and
	 * 6, 2 for the rest), the title and the description. Each dialog gets a new PaymentHandler
	 * listener before it becomes the MIDlet's current displayable, replacing whatever was shown.
	 */
	public void showGiftPack(int which){
		state=which;

		// Raised before the dialog appears so paint and handleKeys start forwarding to pane; run
		// and reset lower it again.
		GameState.getInstance().rmsReady=true;

		switch(which){
		case 0:
			GiftPackDialog choiceMenu = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "01", channelCode,4,
					"【超值大礼包】", "获取超值大礼包：极品橙色套装+振魂灵5个+战斗太阳水（大）5个+10000金币。", "13000000000");
                choiceMenu.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu);
			break;
		case 1:
			GiftPackDialog choiceMenu1 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "02", channelCode,2,
					"【飞行机械鸟】", "获得飞行机械鸟，快速飞行不遇敌！", "13000000000");
                choiceMenu1.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu1);
			break;
		case 2:
			GiftPackDialog choiceMenu2 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "03", channelCode,2,
					"【连升三级】", "立刻让全体队员连升三级！", "13000000000");
                choiceMenu2.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu2);
			break;
		case 3:
			GiftPackDialog choiceMenu3 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "04", channelCode,2,
					"【极品套装】", "获取极品橙色套装，立马变强力！", "13000000000");
                choiceMenu3.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu3);
			break;
		case 4:
			GiftPackDialog choiceMenu4 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "05", channelCode,2,
					"【2倍经验】", "开启2倍经验，加快升级速度！", "13000000000");
                choiceMenu4.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu4);
			break;
		case 5:
			GiftPackDialog choiceMenu5 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "06", channelCode,2,
					"【8000金币】", "立马获得8000金币，极品装备尽情购买！", "13000000000");
                choiceMenu5.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu5);
			break;
		case 6:
			GiftPackDialog choiceMenu6 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "07", channelCode,4,
					"【正版激活】", "您的试玩时间已到，开启后续所有剧情，更多精彩等您体验！开启后再无其他强制计费点，重启游戏也无需再次付费。", "13000000000");
                choiceMenu6.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu6);
			break;
		case 7:
			GiftPackDialog choiceMenu7 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "08", channelCode,2,
					"【秒杀敌人】", "死神降临，如灭天轮回瞬间秒杀所有敌人！仅限本次，推荐仅对强力怪物使用。", "13000000000");
                choiceMenu7.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu7);
			break;
		case 8:
			GiftPackDialog choiceMenu8 = new GiftPackDialog(GameMIDlet.getInstance(),
					InputHandler.getInstance().channel, "133", "004", "09", channelCode,2,
					"【原地复活】", "小队所有成员立即原地复活，生命全满，继续游戏爽快不间断！", "13000000000");
                choiceMenu8.setListener(new PaymentHandler());
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(choiceMenu8);
			break;
		}
	}

	public void run(){
	 	System.out.println("监听结果：发送成功");
	 	// Music restarts with GameState's path and loop count, and only when the device supports
	 	// sound and music is switched on.
	 	if(GameState.getInstance().soundSupported&&GameState.getInstance().musicOn) InputHandler.getInstance().playSound(GameState.getInstance().musicPath, GameState.getInstance().musicLoops);
		sendConfirmed = true;
		GameState.getInstance().rmsReady=false;
	}

	public void reset(){
	 	System.out.println("监听结果：取消发送");
	 	if(GameState.getInstance().soundSupported&&GameState.getInstance().musicOn) InputHandler.getInstance().playSound(GameState.getInstance().musicPath, GameState.getInstance().musicLoops);
		GameState.getInstance().rmsReady=false;
		sendConfirmed = false;
	}

	public void paint(Graphics g){
		if(GameState.getInstance().rmsReady){
			if(pane!=null) pane.paint(g);
		}
		
	}

	/**
	 * Each key is tested on its own, so several can be forwarded in one call.
	 */
	public void handleKeys() {
		if(GameState.getInstance().rmsReady){
			if(pane==null) return;
			// Keys -7, -6 and -5 clear all input after forwarding, so one press is handled once;
			// -1 and -2 are not cleared and keep firing while held.
			if(game.isKeyDown(-7)){
				pane.handleKey(-7);
				game.clearInput();
			}
			if(game.isKeyDown(-6)){
				pane.handleKey(-6);
				game.clearInput();
			}
			// the 't' and 'b' character keys act as alternates for -1 / -2
			if(game.isKeyDown(-1)||game.isKeyDown(116)){
				pane.handleKey(-1);
			}
			if(game.isKeyDown(-2)||game.isKeyDown(98)){
				pane.handleKey(-2);
			}
			if(game.isKeyDown(-5)){
				pane.handleKey(-5);
				game.clearInput();
			}
		} 
	}

	/**
	 * Availability comes from GameState.hasTreasure, not from any state kept here.
	 */
	public boolean isAvailable(){
		return GameState.getInstance().hasTreasure;
	}
	public int getState() {
		return state;
	}
}
