/**
 * One actor on the map: the hero, a creature, a shot, a pick-up or a prop.
 */
final class SpawnSettings {

    int baseX;
    int baseY;
    int speedX;
    int speedY;
    boolean[] collided = new boolean[2];
    int action = 0;
    int counter = 0;
    int facing;
    int health;
    int kind;
    int frame;
    int row;
    int column;
    int total;
    boolean active;

    SpawnSettings() {
    }

    /**
     * The health depends on kind and on the current chapter, so the chapter must be set first.
     */
    public SpawnSettings(int x, int y, int speedX, int speedY, int kind, boolean active) {
        baseX = x;
        baseY = y;
        this.speedX = speedX;
        this.speedY = speedY;
        this.kind = kind;
        this.active = active;

        switch (kind) {
            case 5:
                // For kind 5, chapters other than 2 to 5 leave health at its default of 0.
                if (GameCanvas.chapter == 2) {
                    health = 400;
                } else if (GameCanvas.chapter == 3) {
                    health = 500;
                } else if (GameCanvas.chapter == 4) {
                    health = 700;
                } else if (GameCanvas.chapter == 5) {
                    health = 1000;
                }
                break;

            case 1:
                // Kinds 1 and 2 are stronger from chapter 5 onward, e.g. kind 1 has 20 below it and
                // 40 from it.
                health = GameCanvas.chapter < 5 ? 20 : 40;
                break;
            case 2:
                health = GameCanvas.chapter < 5 ? 60 : 80;
                break;
            case 0:
                health = 20;
                break;
            case 3:
                // Kinds 3 and 4 share health: 40 before chapter 3, 60 after.
                health = GameCanvas.chapter < 3 ? 40 : 60;
                break;
            case 4:
                health = GameCanvas.chapter < 3 ? 40 : 60;
                break;

            default:
                health = 20;
                break;
        }




    }
}
