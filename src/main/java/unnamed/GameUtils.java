/*
 * Static helpers shared by the game: bounded random numbers, image loading by file extension,
 * rectangle tests, anchored drawing of images, digit strips and outlined text, reading and slicing
 * text resources, word wrapping by font width, and a tinted background tile. Image regions are
 * drawn through drawImageRegion, which turns the anchor into a top-left offset when Screen.flipFix
 * is set, and drawNumber relies on it. Text wrapping and outlined text both measure and draw with
 * Screen.smallFont. backgroundTile is shared static state: initBackgroundTile builds it once,
 * drawBackgroundOrFill tiles it, and releaseBackgroundTile drops it so the next init builds it
 * again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 一些全局通用的函数
 */
public final class GameUtils
{
    /**
     * 随机数生成器
     */
    public static Random random = new Random();

    /**
     * 产生 min 到 max 中的一个数（限定随机数的产生范围）
     */
    public static int randomRange(int min, int max)
    {
        // The remainder of nextInt by the range size n = max-min+1 lies in -(n-1)..n-1, and abs
        // folds it into 0..n-1; e.g. min 3, max 5 gives n 3, remainder -2..2, result 3..5. Needs
        // max >= min, since n of 0 divides by zero.
        return min+Math.abs(random.nextInt()%(max-min+1));
    }

    /**
     * 产生 0 到 最大的 int 值中的一个数（限定随机数的产生范围）
     */
    public static int nextNonNegative()
    {
        // The unsigned shift clears the sign bit, so the result spans 0 to 2^31-1.
        return random.nextInt()>>>1;
    }

    /**
     * 读取游戏使用的图片
     * path 文件路径
     */
    public static Image loadImage(String path)
    {
        try
        {
            // A null or empty path yields null without logging anything.
            if (path == null || path.equals(""))
                return null;

            String fullPath = path;
            // A leading slash is added when absent, so the resource is looked up from the root
            // rather than relative to a package.
            if (!path.startsWith("/"))
            {
                fullPath = "/" + path;
            }

            // The extension test is case-insensitive and picks one of three loaders; any other
            // extension is logged and returns null.
            if (path.toLowerCase().endsWith(".png"))
            {
                InputHandler.getInstance().debugPrintln("载入图片(" + fullPath + ")");
                return Image.createImage(fullPath);
            }
            else if (path.toLowerCase().endsWith(".ps"))
            {
                // A .ps name is read from a .png resource: the last "ps" is replaced by "png", so
                // "img/a.ps" becomes "/img/a.png".
                int index = fullPath.toLowerCase().lastIndexOf("ps");
                if (index != -1)
                {
                    path = fullPath.substring(0, index);
                    path = path + "png";
                }
                InputHandler.getInstance().debugPrintln("载入图片(" + path + ")");
                return Image.createImage(path);
            }
            else if (path.toLowerCase().endsWith(".pic"))
            {
                InputHandler.getInstance().debugPrintln("载入图片(" + fullPath + ")");
                return GameUtils.loadPicture(fullPath);
            }
            else
            {
                InputHandler.getInstance().debugPrintln("不支持读取的文件格式" + path);
                return null;
            }
        }
        catch(Exception e)
        {
            // Every exception, including a missing resource, is logged and turned into a null
            // image, so callers must handle null.
            InputHandler.getInstance().debugPrintln("读取图片出错>>"+path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 载入资源包封装的图片
     */
    public static Image loadPicture(String path)
    {
        ByteReader byteReader = new ByteReader(path);
        // The reader is cleared and released once the Image is built; only the Image is returned.
        Image tmpImg = byteReader.toImage();
        byteReader.clear();
        byteReader = null;

        return tmpImg;
    }

    /**
     * 判断两个矩形是否相交
     * px 矩形1左上角x坐标
     * py 矩形1左上角y坐标
     * pw 矩形1宽度
     * ph 矩形1高度
     * x  矩形2左上角x坐标
     * y  矩形2左上角y坐标
     * w  矩形2宽度
     * h  矩形2高度
     *
     * 如果相交，则返回true
     */
    public static boolean rectsOverlap(int px, int py, int pw, int ph, int x, int y, int w, int h)
    {
        // Strict comparisons mean rectangles that only share an edge do not overlap: px 0, pw 10
        // and x 10 gives false.
        if (x < px + pw && y < py + ph && x + w > px && y + h > py)
        {
            return true;
        }

        return false;
    }

    /**
     * 返回矩形1相对矩形2的分离方向：1在左，2在右，3在上，4在下，不分离返回0
     */
    public static int rectSeparation(int px, int py, int pw, int ph, int x, int y, int w, int h)
    {
        // Tests run in the order left, right, above, below, so a rect that is both left of and
        // above the other reports 1.
        if ((px + pw) <= x)
            return 1;
        else if (px >= (x + w))
            return 2;
        else if ((py + ph) <= y)
            return 3;
        else if (py >= (y + h))
            return 4;
        else
            return 0;
    }

    /**
     * 确定点(x,y)是否落在矩形(rx,ry,rw,rh)中
     */
    public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh)
    {
        // The point is treated as a 1x1 rectangle, so the rect covers x from rx to rx+rw-1 and a
        // point at x = rx+rw is outside.
        return rectsOverlap(x, y, 1, 1, rx, ry, rw, rh);
    }

    /**
     * 将两个状态位编码为一个字节
     */
    public static byte encodeBits(int curState,int orgState)
    {
            int result = 0;
            // For 0/1 inputs the result is curState*2 + orgState, e.g. cur 1, org 0 gives 2; any
            // other value in either argument gives 0.
            if ( curState == 0 && orgState == 0)
            {
                    result =  0;
            }
            else if ( curState == 1 && orgState == 0)
            {
                    result =  2;
            }
            else if ( curState == 0 && orgState == 1)
            {
                    result =  1;
            }
            else if ( curState == 1 && orgState == 1)
            {
                    result =  3;
            }

            return (byte)result;
    }


    /************************************** 修正屏幕左右显示颠倒Bug ******************************************/
    /**
     * 画图片
     */
    public static final void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        // A null image is skipped silently instead of reaching Graphics.
        if(img == null)
            return;

        g.drawImage(img, x, y, anchor);
    }

    /**
     * 画图片某块数据
     */
    public static final void drawImageRegion(Graphics g, Image img, int xsrc, int ysrc, int width, int height,
            int transform, int xdest, int ydest, int anchor)
    {
        if(img == null)
            return;
        // When the flag is set, the anchor is turned into a pixel offset and drawRegion is called
        // with anchor 0, which is top-left.
        if (Screen.flipFix)	// 修正屏幕左右翻转的问题
        {
            int xOffset = 0;
            int yOffset = 0;
            // Each listed anchor maps to the shift that moves its reference point to the top-left
            // corner; e.g. HCENTER|BOTTOM with width 30, height 20 at (100,50) draws at (85,30).
            // Anchors not listed, such as TOP|LEFT, keep zero offsets.
            switch (anchor)
            {
                case Graphics.HCENTER | Graphics.BOTTOM:		// 中下
                {
                    xOffset = -(width>>1);
                    yOffset = -height;
                }
                break;
                case Graphics.HCENTER | Graphics.VCENTER:		// 中定
                {
                    xOffset = -(width>>1);
                    yOffset = -(height>>1);
                }
                break;
                case Graphics.BOTTOM | Graphics.LEFT:			// 左下
                {
                    xOffset = 0;
                    yOffset = -height;
                }
                break;
                case Graphics.TOP | Graphics.RIGHT:				// 右上
                {
                    xOffset = -width;
                    yOffset = 0;
                }
                break;
                case Graphics.TOP | Graphics.HCENTER:			// 中上
                {
                    xOffset = -(width>>1);
                    yOffset = 0;
                }
                break;
                case Graphics.BOTTOM | Graphics.RIGHT:			// 右下
                {
                    xOffset = -width;
                    yOffset = -height;
                }
                break;
            }
            g.drawRegion(img, xsrc, ysrc, width, height,
                    transform, xdest+xOffset, ydest+yOffset, 0);
        }
        else
        {
            g.drawRegion(img, xsrc, ysrc, width, height, transform, xdest, ydest, anchor);
        }
    }

    /**
     * 从资源文件中读取文本
     */
    public static String readTextResource(String path)
    {
        // The read trace prints only in debug mode; the missing-file message below always prints.
        if (Screen.debugMode)
        {
            System.out.println("读取"+path);
        }
        // An instance is made only to obtain the Class for getResourceAsStream; a path without a
        // leading slash resolves relative to this package.
        InputStream is = new GameUtils().getClass().getResourceAsStream(path);
        if (is == null)
        {
            System.out.println("文件" + path + "不存在");
            return null;
        }

        byte buf[] = new byte[256];

        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        int len;

        try
        {
            // Reads 256-byte chunks into baos until end of stream; an IOException stops reading
            // and keeps the bytes gathered so far.
            while((len =  is.read(buf)) != -1)
            {
                // For .cfg files, 5 is added to the bytes at indexes 7, 15, 23 and so on of each
                // chunk just read, before the chunk is stored.
                if (path.toLowerCase().endsWith(".cfg"))
                {
                    for (int i=7; i<len; i+=8)
                    {
                        int v = buf[i];
                        v += 5;
                        buf[i] = (byte)v;
                    }
                }
                baos.write(buf, 0, len);
            }
        }
        catch( IOException ex)
        {
            ex.printStackTrace();
        }
        buf  = null;
        buf =  baos.toByteArray();

        try
        {
            is.close();
            baos.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        is = null;
        baos = null;
        String sourceStr = null;
        try
        {
            // The bytes are decoded as UTF-8; if that encoding is unavailable the method returns
            // null.
            sourceStr = new String(buf, "UTF-8");
        }
        catch(UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        return sourceStr;
    }

    /**
     * 截取 constant1 与 constant2 之间的子串，任一为 null 时分别从开头或截到末尾
     */
    public static String substringBetween(String source, String constant1, String constant2)
    {
        // A null or empty source returns null.
        if (source == null || source.equals(""))
            return null;

        String result = null;
        int subPos1 = 0;
        int subPos2 = -1;

        // A null constant1 leaves the start at 0; otherwise a constant1 that is not found makes
        // subPos1 -1 and the result null.
        if (constant1 != null)
        {
            subPos1 = source.indexOf(constant1);
        }

        if (subPos1 > -1)
        {
            if (constant2 == null)
            {
                // With no constant2 the rest of the string is returned, e.g. ("key=val", "=",
                // null) gives "val".
                return (constant1 != null) ? source.substring(subPos1+constant1.length()) : source;
            }

            // constant2 is searched only after the end of constant1, so ("a[b]c", "[", "]") finds
            // "]" at 3 and returns "b"; if it is not found the result is null.
            subPos2 = source.indexOf(constant2, (constant1 != null) ? subPos1+constant1.length() : subPos1);

            if (subPos2 > -1)
            {
                return (constant1 != null) ? source.substring(subPos1+constant1.length(), subPos2)
                                           : source.substring(subPos1, subPos2);
            }
            else
                return null;
        }
        else
            return null;
    }

    /**
     * 对一个字符串先根据分隔符进行分散，再转换成字符数组，并按照每行的最大宽度进行折行处理
     *
     * @param source	原字符串
     * @param delimiter	分隔符
     * @param maxWidth	最大宽度
     */
    public static String[] splitAndWrap(String source, String delimiter, int maxWidth)
    {
        String result[] = null;
        // splitByDelimiter drops empty pieces, so no blank lines come out; each piece is wrapped
        // in order and its lines appended.
        String spilit[] = splitByDelimiter(source, delimiter);

        Vector vec = new Vector();

        for (int i=0; spilit!=null && i<spilit.length; i++)
        {
            String wrap[] = wrapTextToWidth(spilit[i], maxWidth);
            for (int j=0; wrap!=null && j<wrap.length; j++)
            {
                vec.addElement(wrap[j]);
            }
        }

        // Returns null, not an empty array, when no line was produced, e.g. for a null source.
        if (vec.size() > 0)
        {
            result = new String[vec.size()];
            vec.copyInto(result);
        }

        vec = null;
        spilit = null;

        return result;
    }

    /**
     * 对一个字符串拆分成多个字符数组
     *
     * @param source 原字符串
     * @param delimiter 分隔符
     */
    public static String[] splitByDelimiter(String source, String delimiter)
    {
        String result[] = null;

        if (source == null || delimiter == null)
        {
            return null;
        }

        int subPos = 0;
        int subSize = 0;
        // Scans from subPos to each next delimiter; a piece is kept only if non-empty, so "a,,b,"
        // with "," gives {"a","b"}.
        while(subPos<source.length())
        {
            subSize = source.indexOf(delimiter, subPos);

            if (subSize != -1)
            {
                if (!source.substring(subPos, subSize).equals(""))
                {
                    // The array grows by one slot per kept piece, copying the old contents; if no
                    // piece is kept, result stays null.
                    if (result == null)
                    {
                        result = new String[1];
                    }
                    else
                    {
                        String tempPluses[] = new String[result.length + 1];
                        System.arraycopy(result, 0, tempPluses, 0, result.length);
                        result = tempPluses;
                    }
                    result[result.length-1] = source.substring(subPos, subSize);
                }

                // Skips past the whole delimiter, so a multi-character delimiter is consumed as
                // one unit.
                subPos = subSize + delimiter.length();
            }
            else
            {
                // No further delimiter: the remainder, if non-empty, becomes the last piece and
                // the loop ends.
                if (!source.substring(subPos).equals(""))
                {
                    if (result == null)
                    {
                        result = new String[1];
                    }
                    else
                    {
                        String tempPluses[] = new String[result.length + 1];
                        System.arraycopy(result, 0, tempPluses, 0, result.length);
                        result = tempPluses;
                    }
                    result[result.length-1] = source.substring(subPos);
                }
                break;
            }
        }

        return result;
    }

    /**
     * 按照规定的宽度折行
     */
    public static String[] wrapTextToWidth(String source, int maxWidth)
    {
        // A non-positive width returns null, while a null or empty source returns a single empty
        // line.
        if (maxWidth <= 0)
            return null;

        String result[] = null;

        if (source == null || source.equals(""))
        {
            result = new String[1];
            result[0] = "";

            return result;
        }

        StringBuffer strBuf = new StringBuffer("");

        for (int i=0; i<source.length(); i++)
        {
            strBuf.append(source.charAt(i));

            // Characters are added one by one and the line is measured with Screen.smallFont; when
            // it grows past maxWidth the last character is removed, the line is stored, and i--
            // makes that character start the next line. The length > 1 test lets a single
            // character wider than maxWidth stand alone on its line.
            if (Screen.smallFont.stringWidth(strBuf.toString()) > maxWidth && strBuf.length() > 1)
            {
                strBuf.deleteCharAt(strBuf.length()-1);
                if (result == null)
                {
                    result = new String[1];
                }
                else
                {
                    String tempPluses[] = new String[result.length + 1];
                    System.arraycopy(result, 0, tempPluses, 0, result.length);
                    result = tempPluses;
                }
                result[result.length-1] = strBuf.toString();

                strBuf.delete(0, strBuf.length());
                i--;
            }
        }

        // Whatever is left after the loop becomes the final line, so a non-empty source yields at
        // least one line.
        if (strBuf.length() > 0)
        {
            if (result == null)
            {
                result = new String[1];
            }
            else
            {
                String tempPluses[] = new String[result.length + 1];
                System.arraycopy(result, 0, tempPluses, 0, result.length);
                result = tempPluses;
            }
            result[result.length-1] = strBuf.toString();
        }
        strBuf = null;

        return result;
    }

    /**
     * Digit buffer reused by every drawNumber call, created on first use with room for 10 digits.
     */
    static byte digitBuffer[] = null;

    /**
     * 画数字字符串（阿拉伯）
     */
    public static void drawNumber(Graphics g, int num, int x, int y, Image numberImage, int w, int h, int anchor)
    {
        // Negative numbers are drawn as 0.
        if(num < 0)
        {
            num = 0;
        }

        int  temp = num;
        byte len = 1;
        // Counts decimal digits, e.g. 305 gives len 3 and 0 gives 1.
        while(temp > 9)
        {
            temp /= 10;
            len++;
        }
        temp = num;

        if (digitBuffer == null)
        {
            digitBuffer = new byte[10];
        }

        if (len > digitBuffer.length)
        {
            digitBuffer = new byte[2 * digitBuffer.length];
        }

        byte i = (byte)(len - 1);
        // Fills digits from the right, so 305 is stored as 3, 0, 5 in digitBuffer[0..2].
        for(int n = 0; n < len; n++)
        {
            digitBuffer[i--] = (byte)(temp % 10);
            temp /= 10;
        }

        for(int n = 0; n < len; n++)
        {
            byte digit = digitBuffer[n];
            if(digit < 0 || digit > 9)
                continue;

            // numberImage is a strip of digits 0-9, each w wide, with source x = digit*w. Only the
            // horizontal anchor bits count, y is always the top, and with none of them set nothing
            // is drawn. With len 3, w 8, x 100: LEFT draws at 100, 108, 116; RIGHT at 76, 84, 92,
            // ending at x; HCENTER at 88, 96, 104.
            if ((anchor & Graphics.LEFT) == Graphics.LEFT)
            {
                GameUtils.drawImageRegion(g, numberImage, digit * w, 0, w, h, 0, x + n * w, y, Graphics.TOP | Graphics.LEFT);
            }
            else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            {
                GameUtils.drawImageRegion(g, numberImage, digit * w, 0, w, h, 0, x - (len-n) * w, y, Graphics.TOP | Graphics.LEFT);
            }
            else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
                GameUtils.drawImageRegion(g, numberImage, digit * w, 0, w, h, 0, x - (len * w) / 2 + n * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 画有轮廓描边的文本，有效对抗背景颜色基调干扰
     * @param str 要显示的文本
     * @param x 横向坐标
     * @param y 纵向坐标
     * @param anchor 锚点
     * @param frontColor 文本颜色
     * @param outlineColor 轮廓描边颜色
     */
    public final static void drawOutlinedText(String str, int x, int y, int anchor, int frontColor,  int outlineColor, Graphics g)
    {
        // The font and last colour stay set on g after the call returns.
        g.setFont(Screen.smallFont);
        g.setColor(outlineColor);
        /*
         * 向四个方向偏移形成描边效果
         */
        g.drawString(str, x, y-1, anchor);
        g.drawString(str, x, y+1, anchor);
        g.drawString(str, x-1, y, anchor);
        g.drawString(str, x+1, y, anchor);

        // The text in frontColor is drawn last so it sits on top of the four outline copies.
        g.setColor(frontColor);
        g.drawString(str, x,y, anchor);
    }

    /**
     * Built by initBackgroundTile and drawn 4x4 by drawBackgroundOrFill; null until built or after
     * release.
     */
    public static Image backgroundTile = null;

	/**
	 * 生成经过过滤处理的背景图块（仅在尚未生成时）
	 */
	public static void initBackgroundTile(Graphics g, int canvasWidth, int canvasHeight, int backColor, int filterType)
	{
		// Built only once; later calls with other sizes or colours keep the old tile until
		// releaseBackgroundTile clears it.
		if (backgroundTile == null)
		{
			// Each tile is a quarter of the canvas plus the remainder, so four across cover it:
			// width 241 gives 60+1 = 61, and 4*61 = 244. The fill uses the full canvas size and is
			// clipped to the tile.
			backgroundTile = Image.createImage(((canvasWidth>>2)+canvasWidth%4), ((canvasHeight>>2)+canvasHeight%4));
			Graphics graphics = backgroundTile.getGraphics();
			graphics.setColor(backColor);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);

			// The tint colour is set on the shared FilterManager before tint runs, and the tinted
			// result replaces the tile.
			FilterManager.getInstance().setTintColor(filterType);
			backgroundTile = FilterManager.getInstance().tint(backgroundTile);
		}
	}

    public static void releaseBackgroundTile()
    {
        if (backgroundTile != null)
        {
            backgroundTile = null;
            // Requests a collection right after dropping the reference so the tile's memory can be
            // reclaimed.
            System.gc();
        }
    }

    /**
     * 生成图片并填充某一个颜色
     *
     * @param width 图片的宽
     * @param height 图片的高
     * @param color 填充的颜色
     * @param filterType 过滤效果，参见FilterManager.java
     */
    public static Image createFilledImage(int width, int height, int color, int filterType)
	{
        // A mutable image of the given size is filled and then tinted like the background tile;
        // each call returns a new Image.
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        FilterManager.getInstance().setTintColor(filterType);
        image = FilterManager.getInstance().tint(image);

		return image;
	}

	public static void drawBackgroundOrFill(Graphics g, int x, int y, int width, int height, int xSpace, int ySpacing,
                                            int backColor, boolean backgroundTileImage)
	{
		// Tile mode draws 16 tiles starting at (x+xSpace, y) and ignores width, height, ySpacing
		// and backColor; if no tile has been built, nothing is drawn.
		if (backgroundTileImage)
		{
			/*
			 * 以4*4的方式平铺背景图块
			 */
			if (backgroundTile != null)
			{
				for (int i=0; i<4; i++)
				{
					for (int j=0; j<4; j++)
					{
						g.drawImage(backgroundTile, x + xSpace + backgroundTile.getWidth()*i, y+backgroundTile.getHeight()*j, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		else
		{
			// Fill mode insets xSpace on both sides and shortens the height by ySpacing, e.g.
			// width 100, xSpace 5 fills 90 pixels from x+5.
			g.setColor(backColor);
			g.fillRect(x + xSpace, y, width-2*xSpace, height-ySpacing);
		}
	}
}
