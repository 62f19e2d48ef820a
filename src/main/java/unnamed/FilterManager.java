/*
 * Singleton that makes a tinted copy of an image: it reads the ARGB pixels, masks every
 * non-transparent one with tintColor and builds a new alpha-enabled image, holding the pixel
 * arrays for one call only.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class FilterManager {
  public int[] srcPixels;
  public int[] dstPixels;
  public static int tintColor = 0xB1000000;
  private static FilterManager instance = null;

  public static FilterManager getInstance() {
    if (instance == null) {
      instance = new FilterManager();
    }
    return instance;
  }

  public void setTintColor(int Color) {
    tintColor = Color;
  }

  public Image tint(Image image) {
    srcPixels = new int[image.getWidth() * image.getHeight()];
    dstPixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(srcPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int i = 0; i < dstPixels.length; i++) {
      // Addition binds before &, so the mask is tintColor + 0x00FFFFFF; the default 0xB1000000
      // gives 0xB1FFFFFF, which keeps RGB and ANDs the alpha with 0xB1, while fully transparent
      // pixels stay 0.
      if ((srcPixels[i] & 0xFFFFFFFF &0xFF000000) != 0x00000000)
        dstPixels[i] = (srcPixels[i] & tintColor + 0x00FFFFFF);
      }
    Image nowimage = Image.createRGBImage(dstPixels, image.getWidth(), image.getHeight(), true);
    clearBuffers();
    return nowimage;
  }
  
  public void clearBuffers() {
    srcPixels = null;
    dstPixels = null;
  }
}
