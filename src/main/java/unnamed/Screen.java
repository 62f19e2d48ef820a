/*
 * Holds global display and input settings as statics. applyScreenMode turns screenMode into width
 * and height, derives the centre and third sizes, and then picks key codes from the phoneModel
 * string. Until it runs, width and height are 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Screen
{
  public static int width;
  public static int height;
  public static int centerX;
  public static int centerY;
  public static int thirdWidth;
  public static int thirdHeight;
  /**
   * Mode 7 is the default, which gives 320 by 240 once applyScreenMode runs.
   */
  public static byte screenMode = 7;

  public static boolean debugMode = false;
  public static boolean useSpriteFiles = true;

  public static int frameCounter = 0;
  public static boolean doubleBuffered = false;
  public static boolean flipFix = false;
  public static boolean swapSoftKeys = false;
  public static boolean touchMode = false;
  public static boolean useLongDataNames = false;
  public static boolean rawSmsAddress = false;
  public static int keyUp = -1;
  public static int keyDown = -2;
  public static int keyLeft = -3;
  public static int keyRight = -4;
  public static int keyFire = -5;
  public static int keySoftLeft = -6;
  public static int keySoftRight = -7;
  public static String phoneModel = "nokia";
  /**
   * Font.getFont with face 0, style 0 and sizes 8, 0 and 16 requests system plain fonts in small,
   * medium and large sizes.
   */
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static final Font mediumFont = Font.getFont(0, 0, 0);
  public static final Font largeFont = Font.getFont(0, 0, 16);
  /**
   * Measured once, when the class loads; HudLayer multiplies it by a character count to get a wrap
   * width.
   */
  public static int hanCharWidth = smallFont.stringWidth("哈");
  public static int fontHeight = smallFont.getHeight();

  public static void applyScreenMode()
  {
    switch (screenMode) {
    case 0:
      width = 128;
      height = 128;
      break;
    case 1:
      width = 128;
      height = 160;
      break;
    case 2:
      width = 176;
      height = 204;
      break;
    case 3:
      width = 176;
      height = 208;
      break;
    case 4:
      width = 176;
      height = 220;
      break;
    case 5:
      width = 208;
      height = 208;
      break;
    case 6:
      width = 240;
      height = 320;
      break;
    case 61:
      width = 240;
      height = 320;
      break;
    case 62:
      width = 240;
      height = 307;
      break;
    case 7:
      width = 320;
      height = 240;
      break;
    case 8:
      width = 360;
      height = 360;
      break;
    case 9:
      width = 360;
      height = 640;
      break;
    // Any mode not listed falls back to 240 by 320.
    default:
      width = 240;
      height = 320;
    }
    // Example for mode 7: centerX 160, centerY 120, thirdWidth 320 / 3 = 106 and thirdHeight 80,
    // since integer division drops the remainder.
    centerX = width >> 1;
    centerY = height >> 1;
    thirdWidth = width / 3;
    thirdHeight = height / 3;
    // A model string that matches no branch, or one that matches the last, empty branch, keeps
    // whatever key codes were set before.
    if (phoneModel.equals("nokia")) {
      keyUp = -1;
      keyDown = -2;
      keyLeft = -3;
      keyRight = -4;
      keyFire = -5;
      keySoftLeft = -6;
      keySoftRight = -7;
    } else if (phoneModel.equals("MotoE2")) {
      keyUp = -1;
      keyDown = -2;
      keyLeft = -3;
      keyRight = -4;
      keyFire = -5;

      keySoftRight = -22;
      keySoftLeft = -21;
    } else if (phoneModel.equals("MotoE398")) {
      keyUp = -1;
      keyDown = -6;
      keyLeft = -2;
      keyRight = -5;
      keySoftLeft = -21;
      keySoftRight = -22;
      keyFire = -20;
    } else if (phoneModel.equals("MotoV600")) {
      keyUp = 1;
      keyDown = 6;
      keyLeft = 2;
      keyRight = 5;
      keySoftLeft = 21;
      keySoftRight = 22;
      keyFire = 20;
    } else if ((phoneModel.equals("nokia1")) || 
      (phoneModel.equals("nokia2"))) {
      // these models keep the current key codes
    }
  }
}
