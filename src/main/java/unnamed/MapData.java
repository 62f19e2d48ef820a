/*
 * Holds one loaded map: its size, per-tile flags, an image table looked up by id, sprite rows
 * keyed by their first value, render layers, Box cells and collision areas. Lookups scan the
 * arrays in order, and clear drops the references so the map's data can be garbage collected.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 地图数据容器
 */
final class MapData {
    // 地图属性
    public short mapWidth, mapHeight;// 地图宽高
    public byte tileHeight, tileWidth;// 瓦片高 瓦片宽
    public byte[] tileFlags;// 瓦片属性标记

    // 资源
    public byte[] imageIds;// 图片id
    public String[] names;// 名字
    public Image[] images;// 图片资源

    public short[][] sprites;// 精灵资源
    public short[] spawnPoints;
    public short[][] layers;// 地图渲染图层
    public Box[][] cells;// 图层格子数据
    public short[][] collisions;// 碰撞区域

    /**
     * Scans imageIds in order and returns the image at the same index in images. If the id is
     * absent, find stays 0, so with ids {4, 7} a request for 9 returns images[0].
     */
    public Image imageFor(int imageId) {
        int find = 0;
        int count = imageIds.length;
        for (int index = 0; index < count; ++index) {
            if (imageIds[index] == imageId) {
                find = index;
                break;
            }
        }
        return images[find];
    }

    /**
     * Returns the first sprite row whose element 0 equals row, or null when none matches.
     */
    public short[] rowFor(int row) {
        int i;
        int count = sprites.length;
        for (i = 0; i < count; ++i) {
            if (sprites[i][0] == row)
                return sprites[i];
        }
        return null;
    }

    /**
     * For collisions, images, names and cells, each slot is nulled before the array is dropped, so
     * any other reference to the same array no longer keeps those entries reachable.
     */
    public void clear() {
        if (collisions != null) {
            for (int i = 0; i < collisions.length; ++i) {
                collisions[i] = null;
            }
        }
        collisions = null;
        tileFlags = null;
        layers = null;

        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = null;
            }
        }
        images = null;

        if (names != null) {
            for (int i = 0; i < names.length; ++i) {
                names[i] = null;
            }
        }
        names = null;
        sprites = null;

        if (cells != null) {
            for (int j = 0; j < cells.length; ++j) {
                cells[j] = null;
            }
        }
        cells = null;
    }
}
