/*
 * Scrolls a tile map by keeping an off-screen image a little larger than the view and using it as
 * a ring buffer, where map pixel p sits at buffer offset p modulo the buffer size. setMap fills
 * the buffer from the map's top-left corner. scrollBy splits a move into steps of at most one
 * tile, moveView clamps each step to the map, and updateTiles redraws only the column or row that
 * scrolled into the margin, reusing the slot the opposite edge left. render copies the buffer to
 * the screen in up to four pieces to undo the wrap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileScroller
{

    /**
     * 缓冲区尺寸，即视图尺寸按瓦片对齐后加上margin
     */
    private final int bufferWidth;
    private final int bufferHeight;

    /**
     * 缓冲区能容纳的列数和行数
     */
    private final int visibleCols;
    private final int visibleRows;

    private final int viewWidth;

    private final int viewHeight;

    /**
     * x,y缓冲原点
     */
    private int originX;

    /**
     * originX and originY are the map pixel of the ring's left and top edge and always move by a
     * whole tile. While steps stay within one tile, updateTiles keeps origin <= scroll <= origin +
     * margin, so the view stays inside the buffered span.
     */
    private int originY;

    /**
     * 当前场景绘制的起始坐标
     */
    private int scrollX;

    /**
     * scrollX and scrollY are the map pixel at the view's top-left, clamped by moveView to the
     * range 0 to maxScrollX or maxScrollY.
     */
    private int scrollY;

    /**
     * 瓦片地图缓冲区，大小为视图大小+margin
     */
    private Image buffer;
    private Graphics bufferGraphics;


    /**
     * buffSize*瓦片的大小
     */
    private final int margin;

    /**
     * 瓦片地图
     */
    private short[][] tiles;
    private int tileSize;
    private int mapWidth;
    private int mapHeight;
    private int maxScrollX;
    private int maxScrollY;
    MapData tileSet;

    /**
     * tileSize must be positive, or for a non-empty view the rounding loops below never end.
     */
    private TileScroller(int width, int height, int tileSize, int buffSize)
    {
    	this.viewWidth = width;
    	this.viewHeight = height;
        this.tileSize = tileSize;
        margin = tileSize * buffSize;

        int cw = 0;
        // Rounds the view up to whole tiles; for example, a width of 170 with tile 16 gives 176.
        while (cw < viewWidth)
        {
            cw += tileSize;
        }
        //缓冲区的大小为对齐后的视图大小+margin
        bufferWidth = cw + margin;
        int ch = 0;
        while (ch < viewHeight)
        {
            ch += tileSize;
        }
        //缓冲区的大小为对齐后的视图大小+margin
        bufferHeight = ch + margin;
        // With a 176 x 208 view, tile 16 and buffSize 2, the buffer is 208 x 240, giving 13
        // columns and 15 rows; both sizes are exact multiples of tileSize.
        visibleCols = (bufferWidth / tileSize);
        visibleRows = (bufferHeight / tileSize);
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        // This fill colour stays the current colour of bufferGraphics, and drawColumn and drawRow
        // rely on it to blank each strip.
        bufferGraphics.setColor(0x0f0101);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    public TileScroller(int width, int height, int tileSize)
    {
        this(width, height, tileSize, 2);
    }

    public void setMap(MapData tileSet, short[][] tiles)
    {
        this.tileSet = tileSet;
        this.tiles = tiles;

        // The map is indexed tiles[column][row], so the outer length is the width in tiles; for
        // example, 40 columns of 16 pixels with a 176-wide view allow scrollX up to 464.
        mapWidth = this.tiles.length;
        mapHeight = this.tiles[0].length;
        maxScrollX = mapWidth * tileSize - viewWidth;
        maxScrollY = mapHeight * tileSize - viewHeight;
        // Draws the map's top-left block at buffer (0,0), which matches the zero origin and scroll
        // of a new instance.
        drawAllTiles();
    }

    /**
     * 绘制地图
     */
    private void drawAllTiles()
    {
        // Both limits are capped at the map size, so a map smaller than the buffer leaves the rest
        // in the fill colour.
        int cols = visibleCols;
        int rows = visibleRows;
        if (cols > tiles.length)
        {
            cols = tiles.length;
        }
        if (rows > tiles[0].length)
        {
            rows = tiles[0].length;
        }
        for (int j = 0; j < rows; j++)
        {
            for (int i = 0; i < cols; i++)
            {
                int x = i * tileSize;
                int y = j * tileSize;
                // Tile id 0 is empty and skipped. Other ids look up a row in tileSet: entry 1
                // picks the image, entries 2 to 5 are read as source x, y, width and height, and
                // entries 6 and 7 combine into the transform. Only tiles exactly tileSize square
                // are drawn, and a drawing failure is printed and that tile is skipped.
                short resId = tiles[i][j];

                if (resId != 0)
                {
                    short[] row = tileSet.rowFor(resId);
                    short iSrcX = row[2];
                    short iSrcY = row[3];
                    short iSrcW = row[4];
                    short iSrcH = row[5];
                    byte transform = GameUtils.encodeBits(row[6], row[7]);
                    Image res = tileSet.imageFor(row[1]);
                    if (iSrcW == tileSize && iSrcH == tileSize)
                    {
                        try
                        {
                            GameUtils.drawImageRegion(this.bufferGraphics,
                                                        res, iSrcX, iSrcY, iSrcW,
                                                        iSrcH, transform, x, y,
                                                        Graphics.TOP |
                                                        Graphics.LEFT);
                        }
                        catch (Exception e)
                        {
                            System.out.println("resId " + resId);
                            System.out.println(iSrcX + "   " + iSrcY);
                        }
                    }
                }
            }
        }
    }

    /**
     * 移动
     * @param dx int
     * @param dy int
     */
    public final void scrollBy(int dx, int dy)
    {
        // Each moveView call may scroll at most one tile, because updateTiles refreshes one column
        // and one row per call. Larger moves are split: for example, dx = -40 with tile 16 becomes
        // -16, -16, then -8. The horizontal part runs before the vertical one.
        if (dx != 0)
        {
            int absDx = dx;
            if (absDx < 0)
            {
                absDx = -absDx;
            }
            if (absDx <= tileSize)
            {
                moveView(dx, 0);
            }
            else
            {
                 int num = absDx / tileSize;
                 int mod = absDx % tileSize;
                 for (int i = 0; i < num; i++)
                 {
                     moveView(((dx < 0) ? -tileSize : tileSize), 0);
                 }
                 moveView(((dx < 0) ? -mod : mod), 0);
            }
        }
        if (dy != 0)
        {
            int absDy = dy;
            if (absDy < 0)
            {
                absDy = -absDy;
            }
            if (absDy <= tileSize)
            {
                moveView(0, dy);
            }
            else
            {
                int num = absDy / tileSize;
                int mod = absDy % tileSize;
                for (int i = 0; i < num; i++)
                {
                    moveView(0, (dy < 0) ? -tileSize : tileSize);
                }
                moveView(0, (dy < 0) ? -mod : mod);
            }
        }
    }

    public void moveView(int x, int y)
    {
        try
        {
            // Negative results clamp to 0. Past maxScrollX or maxScrollY, the scroll is pinned to
            // the limit and the call returns without calling updateTiles and without updating the
            // other axis.
            x += scrollX;
            y += scrollY;
            if (x < 0)
            {
                x = 0;
            }
            if (y < 0)
            {
                y = 0;
            }

            if (x > maxScrollX)
            {
                scrollX = maxScrollX;
                return;
            }

            if (y > maxScrollY)
            {
                scrollY = maxScrollY;
                return;
            }
            updateTiles(x, y);
            return;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            // The separator below prints only after this handler, since both normal paths return.
            System.out.println("x = " + x);
            System.out.println("mapLastx  = " + maxScrollX);
            System.out.println("y = " + y);
            System.out.println("mapLasty  = " + maxScrollY);
            System.out.println("carx = " + originX + " buffSize = " +
                               margin);
        }
        System.out.println("---------------");
    }


    /**
     * 更新背景地图，
     * 负责背景地图移动时屏幕外的地图绘制
     *
     * @param x int view的x坐标
     * @param y int
     */
    private void updateTiles(int x, int y)
    {
        scrollX = x;
        scrollY = y;
        // Crossing the margin to the right draws the first column beyond the ring, (originX +
        // bufferWidth) / tileSize, into slot originX % bufferWidth, which the leftmost column
        // vacates, and then advances the origin. For example, with buffer 208, tile 16 and margin
        // 32, scrollX 33 from origin 0 draws column 13 at buffer x 0 and sets originX to 16.
        if (x > originX + margin) //人物朝 > 方向移动
        {
            int firstCol = lastColumn(); //计算出最后一列
            // Once the map's last column has been drawn, no column is drawn and the origin stays
            // put.
            if (firstCol < mapWidth)
            {
                int firstRow = firstRow();//从第一行
                int rows = rowsBelow(); //有多少完整行数据需要画出来
                int holeX = subTileX(); //缓冲X 开始
                int holeY = subTileY(); //缓冲y 开始
                drawColumn(firstCol,
                           firstRow,
                           rows,
                           holeX,
                           holeY);
                originX += tileSize;
            }
        }
        // Going left, the origin steps back first, so firstColumn and subTileX name the newly
        // exposed column and its slot.
        if (x < originX) //人物朝←方向移动
        {
            originX -= tileSize;
            int firstRow = firstRow();
            int rows = rowsBelow();
            int holeX = subTileX();
            int holeY = subTileY();
            drawColumn(firstColumn(),
                       firstRow,
                       rows,
                       holeX,
                       holeY);

        }
        // The two vertical cases mirror the horizontal ones using rows, lastRow and drawRow.
        if (y > originY + margin)
        {
            int firstRow = lastRow();
            if (firstRow < mapHeight)
            {
                int cols = colsRight();
                int holeX = subTileX();
                int holeY = subTileY();
                drawRow(firstColumn(),
                        firstRow,
                        cols,
                        holeX,
                        holeY);
                originY += tileSize;
            }
        }
        if (y < originY)
        {
            originY -= tileSize;
            int cols = colsRight();
            int holeX = subTileX();
            int holeY = subTileY();
            drawRow(firstColumn(),
                    firstRow(),
                    cols,
                    holeX,
                    holeY);
        }
    }

    /**
     * 绘制缓冲区列
     * @param firstColumn int 起始列
     * @param firstRow int 起始行
     * @param rows int 总行数
     * @param holeX int 缓冲区x
     * @param holeY int 缓冲区y
     */
    private void drawColumn(int firstColumn, int firstRow, int rows, int holeX,
                            int holeY)
    {
        // Blanks the full slot height with the current fill colour, so tiles with id 0 or an
        // unexpected size leave no stale pixels.
        bufferGraphics.fillRect(holeX, 0, tileSize, bufferHeight);
        // The column is split at the ring's bottom edge: the first rows tiles go from holeY
        // downward and the rest wrap to the top. For example, with buffer 240, tile 16 and originY
        // 48, rows is 12, placing tiles at y 48 to 224 and then 3 more at y 0, 16 and 32.
        for (int fr = 0; fr < rows && firstRow + fr < mapHeight; ++fr)
        {
            int y = fr * tileSize + holeY;
            short resId = tiles[firstColumn][firstRow + fr];
            if (resId != 0)
            {
                short[] row = tileSet.rowFor(resId);
                short iSrcX = row[2];
                short iSrcY = row[3];
                short iSrcW = row[4];
                short iSrcH = row[5];
                byte transform = GameUtils.encodeBits(row[6], row[7]);
                Image res = tileSet.imageFor(row[1]);
                if (iSrcW == tileSize && iSrcH == tileSize)
                {
                    try
                    {
                        GameUtils.drawImageRegion(this.bufferGraphics,
                                                        res, iSrcX, iSrcY, iSrcW,
                                                        iSrcH, transform, holeX, y,
                                                        Graphics.TOP |
                                                        Graphics.LEFT);
                    }
                    catch (Exception e)
                    {
                        System.out.println("resId " + resId);
                        System.out.println(iSrcX + "   " + iSrcY);
                    }
                }
            }
        }
        // The wrapped part brings the total up to visibleRows, and both loops stop at the map's
        // last row.
        for (int fr = rows; fr < visibleRows && firstRow + fr < mapHeight; ++fr)
        {
            int y = (fr - rows) * tileSize;
            short resId = tiles[firstColumn][firstRow + fr];
            if (resId != 0)
            {
                short[] row = tileSet.rowFor(resId);
                short iSrcX = row[2];
                short iSrcY = row[3];
                short iSrcW = row[4];
                short iSrcH = row[5];
                byte transform = GameUtils.encodeBits(row[6], row[7]);
                Image res = tileSet.imageFor(row[1]);
                if (iSrcW == tileSize && iSrcH == tileSize)
                {
                    try
                    {
                        GameUtils.drawImageRegion(this.bufferGraphics,
                                                        res, iSrcX, iSrcY, iSrcW,
                                                        iSrcH, transform, holeX, y,
                                                        Graphics.TOP |
                                                        Graphics.LEFT);
                    }
                    catch (Exception e)
                    {
                        System.out.println("resId " + resId);
                        System.out.println(iSrcX + "   " + iSrcY);
                    }
                }
            }
        }
    }

    private void drawRow(int firstColumn, int firstRow, int columns, int holeX,
                         int holeY)
    {

        // Uses the same split as drawColumn, but across the width: columns tiles from holeX
        // rightward, and the remainder wrapped to x 0.
        bufferGraphics.fillRect(0, holeY, bufferWidth, tileSize);
        for (int fc = 0; fc < columns && firstColumn + fc < mapWidth; ++fc)
        {

            int x = fc * tileSize + holeX;
            short resId = tiles[firstColumn + fc][firstRow];

            if (resId != 0)
            {
                short[] row = tileSet.rowFor(resId);
                short iSrcX = row[2];
                short iSrcY = row[3];
                short iSrcW = row[4];
                short iSrcH = row[5];
                byte transform = GameUtils.encodeBits(row[6], row[7]);
                Image res = tileSet.imageFor(row[1]);
                if (iSrcW == tileSize && iSrcH == tileSize)
                {
                    try
                    {
                        GameUtils.drawImageRegion(this.bufferGraphics,
                                                        res, iSrcX, iSrcY, iSrcW,
                                                        iSrcH, transform, x, holeY,
                                                        Graphics.TOP |
                                                        Graphics.LEFT);
                    }
                    catch (Exception e)
                    {
                        System.out.println("resId " + resId);
                        System.out.println(iSrcX + "   " + iSrcY);
                    }
                }
            }
        }

        for (int fc = columns; fc < visibleCols && firstColumn + fc < mapWidth; ++fc)
        {
            int x = (fc - columns) * tileSize;
            short resId = tiles[firstColumn + fc][firstRow];
            if (resId != 0)
            {
                short[] row = tileSet.rowFor(resId);
                short iSrcX = row[2];
                short iSrcY = row[3];
                short iSrcW = row[4];
                short iSrcH = row[5];
                byte transform = GameUtils.encodeBits(row[6], row[7]);
                Image res = tileSet.imageFor(row[1]);
                if (iSrcW == tileSize && iSrcH == tileSize)
                {
                    try
                    {
                        GameUtils.drawImageRegion(this.bufferGraphics,
                                                        res, iSrcX, iSrcY, iSrcW,
                                                        iSrcH, transform, x, holeY,
                                                        Graphics.TOP |
                                                        Graphics.LEFT);
                    }
                    catch (Exception e)
                    {
                        System.out.println("resId " + resId);
                        System.out.println(iSrcX + "   " + iSrcY);
                    }
                }
            }
        }
    }

    /**
     * Undoes the wrap. The source corner is (scrollX % bufferWidth, scrollY % bufferHeight), and
     * _w and _hh are what remains of the buffer to its right and below it. The pieces are the main
     * block, the part wrapped to the left edge, the part wrapped to the top, and the wrapped
     * corner. For example, with buffer 208, view 176 and scrollX 100, 108 pixels come from x 100
     * and 68 from x 0 at dx + 108; at scrollX 20, _w is 188, so the second piece is skipped and
     * the first is clipped to 176.
     */
    public void render(Graphics g, int dx, int dy)
    {
        //缓冲区中从当前位置到右边缘和下边缘的剩余尺寸
        final int _w = bufferWidth - (scrollX % bufferWidth);
        final int _hh = (bufferHeight - (scrollY %  bufferHeight));

        drawClipped(g, buffer, scrollX % bufferWidth,
                    scrollY % bufferHeight, _w, _hh,
                    Sprite.TRANS_NONE, dx, dy, 0);

        drawClipped(g, buffer, 0, scrollY % bufferHeight,
                    viewWidth - _w, _hh, Sprite.TRANS_NONE,
                    ((dx + _w)), dy, 0);


        drawClipped(g, buffer, 0 + scrollX % bufferWidth, 0,
                    _w, viewHeight - _hh,
                    Sprite.TRANS_NONE, dx, ((dy + _hh)), 0);

        drawClipped(g, buffer, 0, 0,
                    viewWidth - _w, viewHeight - _hh,
                    Sprite.TRANS_NONE, ((dx + _w)), ((dy + _hh)), 0);

    }


    private void drawClipped(Graphics g, Image gs, int x, int y, int w, int h,
                             int transform, int dx, int dy, int anchor)
    {
        int dw = w;
        int dh = h;
        // Pieces with no width or height, as when the view does not cross the ring edge on that
        // axis, are skipped; wider or taller pieces are cut to the view size.
        if (dw <= 0 || dh <= 0 || x < 0 || y < 0) {
            return;
        }
        if (w > viewWidth) {
            w = viewWidth;
        }
        if (h > viewHeight) {
            h = viewHeight;
        }
        GameUtils.drawImageRegion(g, gs, x, y, w, h, transform, dx, dy, anchor);
    }

    /**
     * 第一列
     * @return int
     */
    private int firstColumn()
    {
        return originX / tileSize;
    }

    /**
     * 第一行
     * @return int
     */
    private int firstRow()
    {
        return originY / tileSize;
    }

    private int subTileX()
    {
        // The buffer slot of the origin column; since originX and bufferWidth are tile multiples,
        // it always lies on the tile grid.
        return originX % bufferWidth;
    }

    private int subTileY()
    {
        return originY % bufferHeight;
    }

    /**
     * 最后一列
     * @return int
     */
    private int lastColumn()
    {
        // The first map column past the buffered span, which takes over the origin column's slot.
        return (originX + bufferWidth) / tileSize;
    }

    /**
     * 最后一行
     * @return int
     */
    private int lastRow()
    {
        return (originY + bufferHeight) / tileSize;
    }

    /**
     * 有多少完整行要绘制
     * @return int
     */
    private int rowsBelow()
    {
        // The exact number of tiles from the origin's slot to the buffer's bottom edge, for
        // example (240 - 48) / 16 = 12.
        return (bufferHeight - (originY % bufferHeight)) / tileSize;
    }

    /**
     * 有多少完整列要绘制
     * @return int
     */
    private int colsRight()
    {
        return (bufferWidth - (originX % bufferWidth)) / tileSize;
    }

    public void release()
    {
        // Nothing rebuilds the buffer afterward, so the instance must not be rendered, scrolled or
        // given a new map after release.
        buffer = null;
        bufferGraphics = null;
        tiles=null;
    }

}
