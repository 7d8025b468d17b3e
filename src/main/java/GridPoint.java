/**
 * Mutable pair of integer coordinates, stored as posX and posY.
 */
final class GridPoint {

    int posX;
    int posY;

    GridPoint(int x, int y) {
        posX = x;
        posY = y;
    }
}
