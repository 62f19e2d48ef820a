/*
 * Full-screen canvas that turns key and touch events into fields the InputHandler reads, and draws
 * each frame by asking the core to clear and render. Keys and screen corners set or clear bits in
 * keyState, lastKeyCode holds the last pressed key and touchPoint holds the current touch.
 * Visibility changes pause and resume the core, and painting can go through an off-screen image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas {
  private InputHandler core;
  private Image buffer;
  private Graphics bufferGraphics;
  public int keyState;
  public int lastKeyCode;
  public int canvasHeight;
  public int canvasWidth;
  public int[] softKeySize = { 40, 30 };
  /**
   * Holds the current touch point, or -1, -1 when nothing is touching.
   */
  public int[] touchPoint = { -1, -1 };
  public boolean topLeftTouched;
  public boolean topRightTouched;
  public boolean pointerHeld;

  GameCanvas(InputHandler core) {
    // Screen mode is applied before going full screen, and sizeChanged is called by hand so the
    // canvas size is known before the first touch or paint.
    Screen.applyScreenMode();
    this.setFullScreenMode(true);
    this.core = core;
    sizeChanged(getWidth(), getHeight());
    // Screen.doubleBuffered decides whether off-screen buffering is used.
    setOffscreen(Screen.doubleBuffered);
  }

  protected void paint(Graphics surface) {
    // The buffered path composes the frame off-screen and copies it with one drawImage; the buffer
    // is Screen.width by Screen.height, not the canvas size.
    if (buffer != null) {
      core.clearScreen(bufferGraphics, 0);
      core.render(bufferGraphics);
      surface.drawImage(buffer, 0, 0, 0);
      return;
    }
    core.clearScreen(surface, 0);
    core.render(surface);
  }

  protected void pointerPressed(int x, int y) {
    // The top-left 40 by 30 zone sets topLeftTouched, and the top-right zone sets topRightTouched and
    // pointerHeld.
    if (GameUtils.pointInRect(x, y, 0, 0, softKeySize[0], softKeySize[1])) {
      topLeftTouched = true;
    }
    if (GameUtils.pointInRect(x, y, canvasWidth - softKeySize[0], 0, softKeySize[0], softKeySize[1])) {
      topRightTouched = true;
      pointerHeld = true;
    }    
    // The bottom corners act as the soft keys and apply the same keyState update that keyPressed
    // applies for keySoftLeft and keySoftRight.
    if (GameUtils.pointInRect(x, y, 0, canvasHeight - softKeySize[1], softKeySize[0], softKeySize[1])) {
      keyState |= 1 << 5;
    } else if (GameUtils.pointInRect(x, y, canvasWidth - softKeySize[0], canvasHeight - softKeySize[1], softKeySize[0], softKeySize[1])) {
      keyState |= 1 << 6;
    }
    touchPoint[0] = x;
    touchPoint[1] = y;
  }

  protected void pointerReleased(int x, int y) {
    if (GameUtils.pointInRect(x, y, 0, canvasHeight - softKeySize[1], softKeySize[0], softKeySize[1])) {
      // Mirrors keyReleased for the soft keys, so a tap in a bottom corner presses and releases
      // like the key.
      keyState &= ~(1 << 5);
    } else if (GameUtils.pointInRect(x, y, canvasWidth - softKeySize[0], canvasHeight - softKeySize[1], softKeySize[0], softKeySize[1])) {
      keyState &= ~(1 << 6);
    }
    touchPoint[0] = -1;
    touchPoint[1] = -1;
    pointerHeld = false;
  }
  
  protected void keyPressed(int keyCode) {
    if (keyCode == Screen.keyUp) {
      keyState |= 1 << 0;
    } else if (keyCode == Screen.keyDown) {
      keyState |= 1 << 1;
    } else if (keyCode == Screen.keyLeft) {
      keyState |= 1 << 2;
    } else if (keyCode == Screen.keyRight) {
      keyState |= 1 << 3;
    } else if (keyCode == Screen.keyFire) {
      keyState |= 1 << 4;
    } else if (keyCode == Screen.keySoftLeft) {
      keyState |= 1 << 5;
    } else if (keyCode == Screen.keySoftRight) {
      keyState |= 1 << 6;
    }
    lastKeyCode = keyCode;
    // Codes 48 to 57, 42 and 35 are the MIDP keypad keys 0 to 9, * and #; each one sets its own
    // constant in lastKeyCode, which callers read as the key code, and its own bit of keyState,
    // which keyReleased clears with the matching complement mask.
    switch (keyCode) {
    case 48: 
      lastKeyCode = 0x6d;
      keyState |= 1 << 7;
      break;
    case 49: 
      lastKeyCode = 0x72;
      keyState |= 1 << 8;
      break;
    case 50: 
      lastKeyCode = 0x74;
      keyState |= 1 << 9;
      break;
    case 51: 
      lastKeyCode = 0x79;
      keyState |= 1 << 10;
      break;
    case 52: 
      lastKeyCode = 0x66;
      keyState |= 1 << 11;
      break;
    case 53: 
      lastKeyCode = 0x67;
      keyState |= 1 << 12;
      break;
    case 54: 
      lastKeyCode = 0x68;
      keyState |= 1 << 13;
      break;
    case 55: 
      lastKeyCode = 0x76;
      keyState |= 1 << 14;
      break;
    case 56: 
      lastKeyCode = 0x62;
      keyState |= 1 << 15;
      break;
    case 57: 
      lastKeyCode = 0x6e;
      keyState |= 1 << 16;
      break;
    case 42: 
      lastKeyCode = 0x75;
      keyState |= 1 << 17;
      break;
    case 35: 
      lastKeyCode = 0x6a;
      keyState |= 1 << 18;
      // The # key also raises pointerHeld, the same flag that a top-right tap sets.
      pointerHeld = true;
      break;
    }
  }

  protected void keyReleased(int keyCode) {
    if (keyCode == Screen.keyUp) {
      keyState &= ~(1 << 0);
    } else if (keyCode == Screen.keyDown) {
      keyState &= ~(1 << 1);
    } else if (keyCode == Screen.keyLeft) {
      keyState &= ~(1 << 2);
    } else if (keyCode == Screen.keyRight) {
      keyState &= ~(1 << 3);
    } else if (keyCode == Screen.keyFire) {
      keyState &= ~(1 << 4);
    } else if (keyCode == Screen.keySoftLeft) {
      keyState &= ~(1 << 5);
    } else if (keyCode == Screen.keySoftRight) {
      keyState &= ~(1 << 6);
    }
    switch (keyCode) {
      case 48: 
        keyState &= ~(1 << 7);
        break;
      case 49: 
        keyState &= ~(1 << 8);
        break;
      case 50: 
        keyState &= ~(1 << 9);
        break;
      case 51: 
        keyState &= ~(1 << 10);
        break;
      case 52: 
        keyState &= ~(1 << 11);
        break;
      case 53: 
        keyState &= ~(1 << 12);
        break;
      case 54: 
        keyState &= ~(1 << 13);
        break;
      case 55: 
        keyState &= ~(1 << 14);
        break;
      case 56: 
        keyState &= ~(1 << 15);
        break;
      case 57: 
        keyState &= ~(1 << 16);
        break;
      case 42: 
        keyState &= ~(1 << 17);
        break;
      case 35: 
        keyState &= ~(1 << 18);
        break;
    }
    // Cleared on any release, so with two keys held, lastKeyCode reads 0 as soon as either one is
    // let go.
    lastKeyCode = 0;
    pointerHeld = false;
  }

  protected void sizeChanged(int newWidth, int newHeight) {
    canvasWidth = newWidth;
    canvasHeight = newHeight;
  }

  protected void showNotify() {
    core.resume();
  }

  protected void hideNotify() {
    core.pause();
  }

  public void setOffscreen(boolean enabled) {
    // The old buffer is always dropped first, so passing false makes paint draw straight to the
    // screen.
    buffer = null;
    bufferGraphics = null;
    if (enabled) {
      buffer = Image.createImage(Screen.width, Screen.height);
      bufferGraphics = buffer.getGraphics();
    }
  }
}
