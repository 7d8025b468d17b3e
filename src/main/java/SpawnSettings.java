final class SpawnSettings {

    int baseX;
    int baseY;
    int width;
    int height;
    boolean[] visibility = new boolean[2];
    int elapsed = 0;
    int counter = 0;
    int duration;
    int delay;
    int kind;
    int frame;
    int phase;
    int step;
    int total;
    boolean active;

    SpawnSettings() {
    }

    /**
     * The delay depends on kind and on the current chapter, so the chapter must be set first.
     */
    public SpawnSettings(int x, int y, int w, int h, int type, boolean act) {
        baseX = x;
        baseY = y;
        width = w;
        height = h;
        kind = type;
        active = act;

        switch (type) {
            case 5:
                // For kind 5, chapters other than 2 to 5 leave delay at its default of 0.
                if (GameCanvas.chapter == 2) {
                    delay = 400;
                } else if (GameCanvas.chapter == 3) {
                    delay = 500;
                } else if (GameCanvas.chapter == 4) {
                    delay = 700;
                } else if (GameCanvas.chapter == 5) {
                    delay = 1000;
                }
                break;

            case 1:
                // Kinds 1 and 2 wait longer from chapter 5 onward, e.g. kind 1 is 20 below it and
                // 40 from it.
                delay = GameCanvas.chapter < 5 ? 20 : 40;
                break;
            case 2:
                delay = GameCanvas.chapter < 5 ? 60 : 80;
                break;
            case 0:
                delay = 20;
                break;
            case 3:
                // Kinds 3 and 4 share timings: 40 before chapter 3, 60 after.
                delay = GameCanvas.chapter < 3 ? 40 : 60;
                break;
            case 4:
                delay = GameCanvas.chapter < 3 ? 40 : 60;
                break;

            default:
                delay = 20;
                break;
        }




    }
}
