/*
 * A rectangle used for collision cells, sprite hit and sight boxes, and map trigger areas.
 */
package unnamed;

public class Box {

	public int x, y, width, height;
	public int id;
	public int index;
	public boolean enabled;
	public boolean visible;
	public int kind;

	public Box() {
	}

	public Box(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public Box(int x, int y, int width, int height, int id) {
		set(x, y, width, height);
		this.id = id;
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
