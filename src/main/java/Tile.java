import java.util.Vector;

/**
 * One route of a level: the cell of the object that sets it off, and the cells it runs through.
 */
final class Tile {
    int columnIndex;
    int rowIndex;
    public Vector points;

    Tile(int column, int row) {
        columnIndex = column;
        rowIndex = row;
        points = new Vector();
    }
}
