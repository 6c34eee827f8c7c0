/*
 * Holds one board cell's kind, index, level and removed flag.
 */
package game;

public final class Cell {

    int x = 0;
    int y = 0;
    byte kind;
    byte index = -1;
    byte level;
    boolean removed;

    public Cell(int x, int y, int kind) {
        this.kind = (byte) kind;
    }
}
