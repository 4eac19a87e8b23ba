/*
 * Tests two coordinates against two anchors with a bitmask: flags holds four 3-bit groups, each
 * naming which outcomes of one comparison are allowed (1 greater, 2 equal, 4 less).
 */
package unnamed;

public final class AxisFilter {
    public int flags;
    public int xAnchor;
    public int yAnchor;
    public int x;
    public int y;

    /**
     * Groups at bits 0, 4, 8 and 12 compare x–xAnchor, x–yAnchor, y–xAnchor and y–yAnchor, and a
     * zero group imposes nothing. For example, flags 3 passes only when x >= xAnchor.
     */
    public final boolean matches() {
        if ((flags & 7) != 0 && (flags & (this.x > this.xAnchor ? 1 : (this.x == this.xAnchor ? 2 : 4))) == 0) {
            return false;
        }
        if ((flags & 112) != 0 && (flags & ((this.x > this.yAnchor ? 1 : (this.x == this.yAnchor ? 2 : 4)) << 4)) == 0) {
            return false;
        }
        if ((flags & 1792) != 0 && (flags & ((this.y > this.xAnchor ? 1 : (this.y == this.xAnchor ? 2 : 4)) << 8)) == 0) {
            return false;
        }
        if ((flags & 28672) == 0) {
            return true;
        }
        return (flags & ((this.y > this.yAnchor ? 1 : (this.y == this.yAnchor ? 2 : 4)) << 12)) != 0;
    }
}
