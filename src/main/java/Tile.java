/**
 * Holds one cell's value, index and four side links, with 99 meaning no link; lit, locked and
 * wired all start false.
 */
public class Tile {
    public int value;
    public boolean lit;
    public boolean locked;
    public int position;
    public boolean[] wired;
    public int[] links;

    public Tile() {
        this.value = 0;
        this.lit = false;
        this.locked = false;
        this.position = 0;
        this.wired = new boolean[] { false, false, false, false };
        this.links = new int[] { 99, 99, 99, 99 };
    }
}
