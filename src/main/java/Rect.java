// A rectangle: position and size, in pixels.
final class Rect {
	public int x, y, width, height;

	public Rect() {
	}

	/**
	 * The four values are copied, so later changes to r leave this one alone.
	 */
	public Rect(Rect r) {
		this(r.x, r.y, r.width, r.height);
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
