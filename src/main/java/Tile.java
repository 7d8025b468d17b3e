import java.util.Vector;

/**
 * One grid cell, holding the items placed on it.
 */
final class Tile {
    int rowIndex;
    int columnIndex;
    public Vector items;

    Tile(int row, int col) {
        rowIndex = row;
        columnIndex = col;
        items = new Vector();
    }
}
