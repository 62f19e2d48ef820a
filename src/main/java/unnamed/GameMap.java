/*
 * Loads a tile map and its images, tracks a camera over it, and draws it in passes. The
 * constructor loads the data, fills the base tile grid from layer 0, and sizes the viewport to the
 * screen. It then creates a TileScroller that shares the same data and grid. Each frame, callers
 * set the camera and call draw for base tiles, objects and lower layers, then drawOverlay for the
 * remaining layers; both restore the clip they found on entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap {

	MapData mapData;
	public int pixelWidth, pixelHeight;
	public int viewX, viewY;
	public int viewWidth, viewHeight;
	int cols, rows, firstRow, firstCol, lastRow, lastCol,
			tileWidth, tileHeight;
	private int viewRows, viewCols;
	short[][] tiles;
	/**
	 * This is the index of the first layer whose tileFlags entry is 2. It stays 0 when no entry is
	 * 2, so draw adds no layers and drawOverlay draws every layer, including 0.
	 */
	private int firstOverlayLayer;
	private int borderColor = 0xff0000;

	private Box[] hitBoxes;

	public boolean cached = true;

	public TileScroller cache;
	public int cameraX, cameraY;
	public int lastCameraX, lastCameraY;
	int offsetX, offsetY;

	public GameMap(String dataFileName, String imagePath) {
		init(dataFileName, imagePath);
		if (cached) {
			// cached is true during construction, so the scroller is always created here; it is
			// sized to the screen and uses tileWidth as its tile size.
			cache = new TileScroller(Screen.width, Screen.height, tileWidth);
			cache.setMap(mapData, tiles);
		}
	}

	private void init(String dataPrefix, String imagePath) {
		try {
			if (dataPrefix == null)
				throw new Exception("init map error");
			mapData = MapLoader.loadMap(dataPrefix);

			pixelWidth = mapData.mapWidth;
			pixelHeight = mapData.mapHeight;

			// Tile width is taken from mapData.tileWidth and tile height from tileHeight; every
			// grid calculation below divides by these.
			tileWidth = mapData.tileWidth;
			tileHeight = mapData.tileHeight;

			for (int pos = 0, n = mapData.tileFlags.length; pos < n; ++pos) {
				if (mapData.tileFlags[pos] == 2) {
					firstOverlayLayer = pos;
					break;
				}
			}

			loadImages(imagePath);
			buildTiles();
			setViewport(0, 0, Screen.width,
					Screen.height);
		} catch (Throwable t) {
			// Any failure, including checked exceptions from loading, is rethrown unchanged, so
			// construction fails instead of yielding a half-built map.
			throw GameMap.<RuntimeException>sneakyThrow(t);
		}
	}

	private void loadImages(String imagePath) {
		mapData.images = new Image[mapData.names.length];
		for (int pos = 0; pos < mapData.names.length; ++pos) {
			mapData.images[pos] = GameUtils.loadImage(imagePath
					+ mapData.names[pos]);
		}
	}

	private void buildTiles() {
		// Two spare columns and rows are added, so 480 px with 16-px tiles gives 32 columns. Layer
		// 0 is a flat list of (column, row, cellId) triples written into the grid; a later triple
		// for the same cell wins.
		cols = pixelWidth / tileWidth + 2;
		rows = pixelHeight / tileHeight + 2;
		tiles = new short[cols][rows];
		for (int pos = 0; pos < mapData.collisions[0].length; pos += 3) {
			tiles[mapData.collisions[0][pos]][mapData.collisions[0][pos + 1]] = mapData.collisions[0][pos + 2];
		}
	}

	public void setHitBoxes(Box[] boxes) {
		hitBoxes = boxes;
	}

	public Box[] getHitBoxes() {
		return hitBoxes;
	}

	public Box findHitBox(Box player) {
		// Returns the first cell box that overlaps player, in array order, or null. The local rows
		// and cols hide the fields of the same names.
		for (int x = 0, rows = mapData.cells.length; x < rows; ++x) {
			for (int y = 0, cols = mapData.cells[x].length; y < cols; ++y) {
				Box mb = mapData.cells[x][y];
				if (GameUtils.rectsOverlap(player.x, player.y, player.width,
						player.height, mb.x, mb.y, mb.width, mb.height)) {
					return mb;
				}
			}
		}
		return null;
	}

	// ///////////////////////////////////////////// 地图绘制

	public void draw(Graphics g) {
		int px, py;
		short cellId;
		int srcX, srcY, srcWidth, srcHeight;
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		if (cached) {
			// The scroller is shifted by the camera movement since the previous draw. lastCameraX
			// and lastCameraY start at 0, so the first draw scrolls by the full camera position.
			int dx = cameraX - lastCameraX;
			int dy = cameraY - lastCameraY;
			cache.scrollBy(dx, dy);
			lastCameraX = cameraX;
			lastCameraY = cameraY;
			cache.render(g, 0, 0);
		} else {
			// The uncached path walks the tile window set by setCamera. It starts at the negative
			// sub-tile offset so partly visible edge tiles line up.
			px = offsetX;
			py = offsetY;
			for (int col = firstCol; col < lastCol; ++col) {
				for (int row = firstRow; row < lastRow; ++row) {
					cellId = tiles[col][row];
					if (cellId != 0) {
						// A cell row holds the image index at 1, the source rectangle at 2 to 5,
						// and two values at 6 and 7 that are combined into the draw mask; anchor
						// 20 is TOP | LEFT. Cells whose source size differs from the tile size are
						// skipped, and a failed draw is only printed.
						short[] cellData = mapData.rowFor(cellId);
						srcX = cellData[2];
						srcY = cellData[3];
						srcWidth = cellData[4];
						srcHeight = cellData[5];
						byte mask = GameUtils.encodeBits(cellData[6], cellData[7]);
						Image img = mapData.imageFor(cellData[1]);
						if (srcWidth == tileWidth && srcHeight == tileHeight) {
							try {
								GameUtils.drawImageRegion(g, img, srcX, srcY,
										srcWidth, srcHeight, mask, px, py,
										20);
							} catch (Exception e) {
								System.out.println("resId " + cellId);
								System.out.println(srcX + "   " + srcY);
							}
						}
					}
					py += tileHeight;
				}

				py = offsetY;
				px += tileWidth;
			}
		}

		drawObjects(g);

		// Layer 0 is already drawn through the tile grid, so the extra layers start at 1.
		for (int i = 1; i < firstOverlayLayer; ++i) {
			drawLayer(g, i);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawLayer(Graphics g, int layerIndex) {
		if (mapData.collisions == null)
			return;
		short cellId;
		int destX, destY;
		int srcX, srcY, srcWidth, srcHeight;
		short[] layer = mapData.collisions[layerIndex];
		for (int i = 0, n = layer.length; i < n; i += 3) {
			// Tile coordinates are converted to pixels. Only cells overlapping the camera view are
			// drawn, at their world position minus the camera.
			destX = layer[i] * tileWidth;
			destY = layer[i + 1] * tileHeight;
			cellId = layer[i + 2];
			short[] cellData = mapData.rowFor(cellId);
			srcX = cellData[2];
			srcY = cellData[3];
			srcWidth = cellData[4];
			srcHeight = cellData[5];
			byte mask = GameUtils.encodeBits(cellData[6], cellData[7]);
			if (GameUtils
					.rectsOverlap(destX, destY, srcWidth, srcHeight, cameraX,
							cameraY, viewWidth, viewHeight)) {

				Image img = mapData.imageFor(cellData[1]);
				GameUtils.drawImageRegion(g, img, srcX, srcY, srcWidth,
						srcHeight, mask, destX - cameraX, destY - cameraY, 20);
			}
		}
	}

	public void drawOverlay(Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		for (int i = firstOverlayLayer, cols = mapData.collisions.length; i < cols; ++i) {
			drawLayer(g, i);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);

	}

	public void drawHitBoxes(Graphics g, int color) {
		if (hitBoxes == null) {
			return;
		}
		g.setColor(color);
		for (int i = 0, len = hitBoxes.length; i < len; ++i) {
			Box b = hitBoxes[i];
			g.drawRect(b.x - cameraX, b.y - cameraY, b.width, b.height);
		}
	}

	public void drawCollisionBoxes(javax.microedition.lcdui.Graphics g) {
		g.setColor(borderColor);
		for (int i = 0, col = mapData.cells.length; i < col; i++) {
			for (int j = 0, row = mapData.cells[i].length; j < row; j++) {
				g.drawRect(mapData.cells[i][j].x - cameraX, mapData.cells[i][j].y
						- cameraY, mapData.cells[i][j].width,
						mapData.cells[i][j].height);
			}
		}
	}

	public void setViewport(int x, int y, int width, int height) {
		if (pixelWidth >= width) {
			viewX = x;
			viewWidth = width;
		} else {
			// A map smaller than the screen is centered: screen width 240 and map width 200 give
			// viewX 20 and viewWidth 200.
			viewX = (width - pixelWidth) >> 1;
			viewWidth = pixelWidth;
		}
		if (pixelHeight >= height) {
			viewY = y;
			viewHeight = height;
		} else {
			viewY = (height - pixelHeight) >> 1;
			viewHeight = pixelHeight;
		}
		viewCols = viewWidth / tileWidth;
		viewRows = viewHeight / tileHeight;

		// When the map is larger than the view, two extra tiles cover partly visible tiles at both
		// edges.
		if (viewWidth != pixelWidth) {
			viewCols += 2;
		}
		if (viewHeight != pixelHeight)
			viewRows += 2;
	}

	public void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
		int vw = viewWidth;
		int vh = viewHeight;
		// x and y are the point to center on, and the camera is clamped so the view stays inside
		// the map. With a 240 view and an 800 map, x 100 gives 0, x 750 gives 560 and x 400 gives
		// 280.
		if (x <= (vw >> 1)) {
			cameraX = 0;
		} else if (x >= pixelWidth - (vw >> 1)) {
			cameraX = pixelWidth - vw;
		} else {
			cameraX -= (vw >> 1);
		}

		if (y <= (vh >> 1)) {
			cameraY = 0;
		} else if (y >= pixelHeight - (vh >> 1)) {
			cameraY = pixelHeight - vh;
		} else {
			cameraY -= (vh >> 1);
		}

		// The offsets hold the scroll within one tile: cameraX 280 with 16-px tiles gives firstCol
		// 17 and offsetX -8.
		firstCol = cameraX / tileWidth;
		firstRow = cameraY / tileHeight;
		lastRow = firstRow + viewRows;
		lastCol = firstCol + viewCols;

		if (lastRow > rows) {
			lastRow = rows;
		}
		if (lastCol > cols) {
			lastCol = cols;
		}
		offsetX = -(cameraX % tileWidth);
		offsetY = -(cameraY % tileHeight);
	}

	private void drawObjects(Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		short[] points = mapData.spawnPoints;
		if (points == null)
			return;
		int destX, destY;
		short spriteId;
		short[] sprite;
		short sx, sy, w, h;
		// Spawn points are (column, row, spriteId) triples, culled and drawn the same way as layer
		// cells.
		for (int i = 0, n = points.length; i < n; i += 3) {
			destX = points[i] * tileWidth;
			destY = points[i + 1] * tileHeight;
			spriteId = points[i + 2];
			sprite = mapData.rowFor(spriteId);
			sx = sprite[2];
			sy = sprite[3];
			w = sprite[4];
			h = sprite[5];
			byte mask = GameUtils.encodeBits(sprite[6], sprite[7]);
			if (GameUtils.rectsOverlap(destX, destY, w, h, cameraX, cameraY,
					viewWidth, viewHeight)) {
				Image img = mapData.imageFor(sprite[1]);
				GameUtils.drawImageRegion(g, img, sx, sy, w, h, mask, destX
						- cameraX, destY - cameraY, 20);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void release() {
		// Drops every map reference and releases the scroller, so the map cannot be drawn
		// afterwards.
		tiles = null;
		if (mapData != null)
			mapData.clear();
		mapData = null;
		if (cache != null) {
			cache.release();
			cache = null;
		}
	}

	// Rethrows any throwable unchanged without declaring checked exceptions.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is to an erased type and is never checked, so the original throwable
		// propagates. The RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

}
