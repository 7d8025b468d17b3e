/*
 * Runs a tile-based action game on a 240x320 MIDP canvas. A thread started by the constructor
 * loops in run: it advances a state machine held in gameState, updates the actor list and the tile
 * map, sleeps, then repaints and waits for the frame to be drawn. paint switches on the same
 * gameState to draw the menus, text screens, the scrolling world, the inventory, banners and
 * message panels. Key events only queue codes, and handleInput takes them from the game thread.
 * Each level is read from a packed map resource into tileMap and the route lists, actors are kept
 * in a Vector ordered by cell, and progress is saved to three record-store slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most game state is held in static fields that both run and paint read and write. Images, the key
 * queue, heldKey and frameTick belong to the instance. There is no locking, so an update and a
 * paint are kept apart only by run waiting on serviceRepaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Flipped by the Sound menu entry. Both the main menu and the frame menu build their label
     * text from it on every paint.
     */
    private boolean soundOn = true;
    /**
     * Created by startMusic and set back to null by stopMusic, so startMusic only builds a new
     * player when none is held.
     */
    private Player player;
    /**
     * stateTimer counts ticks within the current state. stateLimit is the tick count after which a
     * timed state moves on; loadStateImages sets it from gameState and some menu actions overwrite
     * it. Splash states step to the next state when stateTimer passes stateLimit, and the menu
     * parks its timer at 29.
     */
    private static int stateTimer, stateLimit;
    /**
     * For each sheet, the offset and size of every frame. Drawing subtracts x and y from the
     * anchor and uses (x + width) by (y + height) as the source frame size. Sheet 5 is indexed by
     * actor kind, sheet 9 by projectile kind - 17 and sheet 3 by item kind - 33, while tiles use
     * their 1-based frame number. For example spriteRects[5][1] = (0, 10, 16, 6) gives a 16x16
     * frame drawn 10 px above baseY.
     */
    private static Rect spriteRects[][] = {
            {new Rect(0, 0, 16, 12), new Rect(0, 0, 32, 12), new Rect(0, 0, 32, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12)},
            {new Rect(0, 16, 16, 12), new Rect(0, 20, 32, 12), new Rect(0, 21, 16, 12), new Rect(0, 29, 16, 12), new Rect(0, 0, 32, 12), new Rect(0, 7, 32, 12), new Rect(0, 19, 16, 12), new Rect(0, 19, 16, 12), new Rect(0, 19, 16, 12), new Rect(0, 0, 32, 24)},
            new Rect[0],
            {new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12), new Rect(0, 4, 16, 12)},
            {new Rect(0, 16, 32, 12), new Rect(0, 21, 16, 12), new Rect(0, 6, 32, 12), new Rect(0, 26, 32, 12), new Rect(0, 0, 16, 12), new Rect(0, 3, 32, 12), new Rect(0, 12, 16, 12)},
            {new Rect(0, 18, 16, 6), new Rect(0, 10, 16, 6), new Rect(0, 18, 16, 6), new Rect(1, 18, 19, 6), new Rect(4, 11, 15, 9), new Rect(4, 22, 20, 6)},
            {new Rect(0, 21, 16, 3), new Rect(0, 4, 16, 12), new Rect(0, 12, 16, 12), new Rect(0, 12, 16, 12), new Rect(1, 12, 19, 12), new Rect(1, 10, 18, 12), new Rect(4, 16, 20, 12), new Rect(0, 20, 32, 12)},
            {new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12)},
            new Rect[0],
            {new Rect(-2, 13, 12, -3), new Rect(0, 6, 6, 13), new Rect(-6, 12, 16, -2), new Rect(18, -1, 12, 15), new Rect(0, 21, 24, 3), new Rect(-1, 17, 21, 3), new Rect(0, 9, 16, 3), new Rect(2, 25, 20, 3), new Rect(0, 15, 18, 3)}
    };
    /**
     * Sheet column for each actor animation frame, indexed [kind][animFrame]. drawActor uses
     * animFrame 0..1 for idle, 2..3 for walk, 4..5 for attack and 6..7 for dying or other actions,
     * and reads the column from here. Only kinds 0 to 5 have a row.
     */
    private static int spriteFrames[][] = {
            {0, 0, 1, 2, 3, 3, 0, 0, 0},
            {0, 1, 0, 1, 0, 1, 1, 1, 1},
            {0, 0, 0, 1, 0, 1, 1, 1, 1},
            {0, 0, 0, 0, 1, 0, 0, 1, 0},
            {0, 0, 0, 1, 0, 1, 1, 1, 1},
            {0, 0, 0, 1, 2, 2, 2, 1, 2}
    };
    /**
     * State machine value. Negative values are splash states that count up to 0, the main menu.
     * The other states are 1 play, 2 load slot, 3 description, 4 about (sound also passes through
     * 4), 7 new game (startLevel replaces it with 1), 8 story tip, 9 inventory, 11 save prompt, 44
     * mission failed, 88 message box and 100 ending.
     */
    static int gameState;
    /**
     * cameraX and cameraY are the scroll origin drawGameWorld uses only while a cutscene runs
     * (actionStep != -1); each play tick moves them 16 px toward targetCameraX and targetCameraY.
     * menuIndex is the selected menu entry (0..5) and menuDirection (-1, 0, 1) tells paint which
     * arrow bounces. hurtCooldown counts up to 24 after the hero is hit; the hero takes hits only
     * when it is 24.
     */
    private static int cameraX = 0,
            cameraY = 0,
            targetCameraX = 0,
            targetCameraY = 0,
            menuIndex, menuDirection,
            hurtCooldown = 24;
    /**
     * While true, the right soft key in the menu cannot resume a level. Starting or loading a game
     * clears it, and game over or the ending sets it again.
     */
    private static boolean freshStart = true; //开始新游戏标志
    /**
     * True while startLevel or a resume from the menu is loading assets. paint then shows the
     * progress bar instead of the world, run skips world updates, and hideNotify does not pause.
     */
    static boolean loading = false;
    /**
     * Length in pixels of the loading bar fill. startLevel and the resume path reset it to 0, and
     * tickLoad adds one per loaded asset.
     */
    private static int loadStep = 0;
    /**
     * Level grid indexed [row][column]; each cell is 16 px wide and 12 px tall. Codes below 48 are
     * terrain drawn from sheet code / 16. Codes 48..63, 81..95 and 97..111 turn into actors the
     * first time their cell is drawn, 64..79 are objects the hero can use, and 113..127 are signs.
     * Codes of magnitude 17..95 block movement, except 71 and 74. Negative codes are compared by
     * magnitude.
     */
    private static byte tileMap[][];
    /**
     * Routes read from the level file, one Vector of Tile per tileCodes entry. Action type 2
     * searches index 0, type 3 index 1 and type 1 index 2.
     */
    private static Vector routeLists[] = new Vector[3];
    /**
     * The one hero actor. startLevel adds it to actors on each level, and it is the actor checked
     * as kind 0 throughout.
     */
    private static SpawnSettings hero = new SpawnSettings(12, 16, 0, 0, 0, true); //英雄
    /**
     * Every live actor, including the hero, shots, pickups and effects. It is kept sorted by cell
     * so findActorIndex can binary search it, and startLevel replaces it on each level.
     */
    private static Vector actors = new Vector();
    /**
     * mapWidth and mapHeight are the map size in pixels (cols * 16 and rows * 12); mapCols and
     * mapRows are the same size in cells. lives counts spare lives and drops on each hero death;
     * below zero the game is lost. rowStride is the row multiplier in findActorIndex's key.
     */
    private static int mapWidth, mapHeight, mapCols, mapRows,
            lives = 0,
            rowStride = 36;
    /**
     * Item count per item index (pickup kind - 33), capped at 9 by pickUpItem. Pickups of kinds
     * 34..40 fill indices 1 to 7; the bow (kind 41) adds arrows and no count.
     */
    private static int items[] = new int[8];
    /**
     * Hero ammunition, capped at 50. Each shot costs one. A bow pickup, a code 19 cell above the
     * hero and a respawn refill it, and a new game starts with 30.
     */
    private static int arrows = 20;
    /**
     * Inventory cursor on the 4 x 2 grid; the cell index is selectedCol + selectedRow * 4.
     */
    private static int selectedCol = 0, selectedRow = 0;
    /**
     * Lines produced by the last wrapText call. Every text screen and panel reads them, and each
     * wrap replaces the whole Vector.
     */
    private static Vector textLines = new Vector();
    /**
     * Index of the first visible line in textLines.
     */
    private static int textScroll = 0;
    /**
     * crackX and crackY are the current cell of a crack that spreads down after a code 69 cell
     * breaks; crackX of -1 means no crack. actionStep is the cutscene clock: -1 when no cutscene
     * is running, otherwise ticks counted up from 0.
     */
    private static int crackX = -1, crackY, actionStep = -1;
    // width and height of this rect hold the tile row and column of the used object
    private static Rect targetTile;
    /**
     * Which object started the cutscene: 1 for code 70, 2 for code 66, 3 for code 67. It picks the
     * route list, the effect at each route point and whether points are read singly or in pairs.
     */
    private static int actionType = 0;
    /**
     * Counts up on every tick once it is non-zero. Code 71 cells hurt the hero only while it is 0,
     * and their drawing can switch to the flashing pose only while it is not 0.
     */
    private static int lightTimer = 0;
    /**
     * Drawing state of code 71 cells. It turns on at a frame where frameTick % 16 is 8 while
     * lightTimer is running and turns off once lightTimer is 0.
     */
    private static boolean flashing = false;
    /**
     * One code per routeLists entry (0..2). The map file lists one route group for each code, in
     * this order.
     */
    private static int tileCodes[] = {67, 72, 68};
    /**
     * Radius in pixels of the lit area around the hero. 0 means battery light is on and
     * drawGameWorld draws no dark mask. It is set back to 50 when the battery runs out and on a
     * new game.
     */
    private static int lightRadius = 50;
    /**
     * Length in ticks of each cutscene segment, filled by buildRoute. Each entry is the larger of
     * the row and column distance between two route points, and a last entry covers the way back
     * to the start.
     */
    private static Vector pathCosts = new Vector();
    /**
     * The route whose cell matches targetTile; set by buildRoute and read by the cutscene steps.
     */
    private static Tile currentRoute;
    /**
     * The camera position buildRoute saved at the start of the route; the last segment pans back
     * to it.
     */
    private static int savedCameraX, savedCameraY;
    /**
     * Value of actionStep when the latest code 77 was placed. The code 77 drawing uses actionStep
     * - lastStepIndex to pick its slice.
     */
    private static int lastStepIndex;
    /**
     * Set once a story tip has scrolled to its last page, so the next fire press closes it instead
     * of scrolling.
     */
    private static boolean atTextEnd = false;
    /**
     * One flag per sign index in the current level. startLevel clears them, and a sign's tip shows
     * only while its flag is false. Flag 5 in chapter 2, 6 in chapter 3 and 4 in chapters 4 and 5
     * also let the boss act and be hit.
     */
    private static boolean storyFlags[] = new boolean[10];
    /**
     * Ticks since the hero last fired, counted up to 8; the hero can fire only when it is 8.
     */
    private static int fireCooldown = 12;
    /**
     * Ticks of battery light left; a battery sets 450. The save stores batteryTimer / 10 in one
     * byte and loading multiplies it back, so 457 comes back as 450.
     */
    private static int batteryTimer;
    /**
     * Highlighted slot (0..2) on the load and save screens. saveGame and loadGame use it to pick
     * the record.
     */
    private static int saveSlot;
    /**
     * Chapter 1..5. It picks the map names, the hero's start position, the tips, and the boss's
     * behaviour and spawns.
     */
    static int chapter = 1;
    /**
     * Stage within the chapter. startLevel increments it before loading, so 0 means the next load
     * is stage 1.
     */
    private static int stage = 0;
    /**
     * Set when the hero walks left into a code 26 cell. The next run pass that is not showing a
     * tip (state 8) moves to the next chapter and opens the save prompt.
     */
    private static boolean pendingStageEnd = false;
    /**
     * Count of minions and hazards the boss has spawned (modes 21 and 23). It drops when they die,
     * never below 0, and the boss's spawn choices in startAttack weigh it.
     */
    private static int enemyCount = 0;
    /**
     * While true, each hero shot adds a second arrow. holyWaterTimer counts down from 200 outside
     * cutscenes, and at 0 a message box ends the effect.
     */
    private static boolean holyWaterActive = false;
    private static int holyWaterTimer;
    /**
     * Small system font used for all text and for every width measurement, including wrapText.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Marquee step for the inventory description. It rises each tick in state 9 and wraps to 0
     * after descScrollMax, which showItemInfo sets from the text width.
     */
    private static int descScroll;
    private static int descScrollMax;
    /**
     * Slot most recently saved to; the save prompt opens with it highlighted.
     */
    private static int lastSlot;
    /**
     * Set by hideNotify during play. In state 1, paint then shows only a prompt and handleInput
     * waits for fire.
     */
    static boolean paused;
    /**
     * Shared generator created on the first randomInt call.
     */
    private static Random random;
    /**
     * Only used to call showEndAd from the last menu entry.
     */
    private Game owner;
    /**
     * Key codes that keyPressed adds on the event thread and handleInput takes on the game thread.
     * handleInput takes the first one and then clears the queue, so at most one press is handled
     * per tick.
     */
    private Vector keyQueue = new Vector();
    /**
     * Last game action pressed during play, cleared on any key release. Movement and fire also
     * check it, so holding a key repeats the action every tick.
     */
    private int heldKey;
    private Image titleImage;
    private Image backgroundImage;
    /**
     * Menu and frame images. [0] is the menu bar and [1] the arrow strip. [2] is the frame skin:
     * 12x14 edge pieces at x 0, 14x14 corners at x 12 and 26, top corners in row 0, bottom corners
     * and horizontal edges at y 14. releaseMenuImages keeps [2] because in-game panels use it.
     */
    private Image uiImages[];
    /**
     * Indexed [sheet][image]. Sheets 0, 1 and 4 hold terrain, 5 one image per creature kind, 8 is
     * allocated for boss stages, and 9 holds one image per projectile kind - 17.
     */
    private Image sprites[][];
    /**
     * HUD images. [0] is drawn beside the health bar, [2] is a digit strip 7 px per digit, [3]
     * holds the two 23 px inventory cursor frames, and [4] is drawn beside the arrow count.
     */
    private Image iconImages[];
    /**
     * Item icons, 15x15, laid out in a row at x = item index * 15; the battery icon in the HUD is
     * at x 45, index 3.
     */
    private Image itemSheet;
    private Image scrollArrow;
    private Image effectImage;
    /**
     * One 50x50 quarter of the light circle. drawGameWorld draws it four times, rotated or
     * mirrored, to make a 100x100 lit area.
     */
    private Image lightImage;
    /**
     * The sheet of the tile being drawn, set inside the drawGameWorld loop before each object tile
     * is drawn.
     */
    private Image currentSprites[];
    private boolean running = true;
    /**
     * Tick counter for animation phases; run wraps it to 0 after 9999999.
     */
    private int frameTick;
    /**
     * While true, closing a pickup message shows a hint about the tools box once, and then turns
     * false. New games set it and saves store it.
     */
    private boolean tipsEnabled = true;
    /**
     * Item index (kind - 33) of the latest pickup. Index 8, the bow, skips the tools box hint.
     */
    private int lastItemType;

    /**
     * Creates and starts a looping MIDI player from /sound.mid. It does nothing while a player is
     * already held, and any exception is ignored.
     */
    private void startMusic() {
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                player.realize();
                player.prefetch();
                // A loop count of -1 makes the player repeat without end.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops and closes the player and clears the field, so the next startMusic builds a fresh
     * player.
     */
    private void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the clip to the area and fills it. The clip is left at that area, so a caller that
     * draws elsewhere afterwards must reset it.
     */
    private static void fillRectArea(Graphics gfx, Rect area, int color) {
        gfx.setClip(area.x, area.y, area.width, area.height);
        gfx.setColor(color);
        gfx.fillRect(area.x, area.y, area.width, area.height);
    }

    /**
     * Draws the text four times in outlineColor at offsets (1, 1), (-1, 1), (0, 0) and (0, 2),
     * then once in textColor at (x, y + 1), which leaves an outline around text one pixel below y.
     * Anchor 20 is TOP | LEFT.
     */
    private static void drawOutlinedText(Graphics gfx, String text, int x, int y, int outlineColor, int textColor) {
        gfx.setColor(outlineColor);
        gfx.drawString(text, x + 1, y + 1, 20);
        gfx.drawString(text, x - 1, y + 1, 20);
        gfx.drawString(text, x, y, 20);
        gfx.drawString(text, x, y + 2, 20);
        gfx.setColor(textColor);
        gfx.drawString(text, x, y + 1, 20);
    }

    /**
     * Builds the path folder/name.png. A missing resource prints a message and returns null, so
     * callers get null images when a file is absent.
     */
    private static Image loadImage(String name, String folder) {
        try {
            return Image.createImage(folder + "/" + name + ".png");
        } catch (Exception ex) {
            System.out.println(folder + "," + name + " doesn't exsit!");
            return null;
        }
    }

    /**
     * Draws only the src part of a sheet at (x, y): the clip is set to the frame size at (x, y)
     * and the whole sheet is drawn shifted by -src.x and -src.y. The clip is then reset to the
     * full screen. For src (30, 0, 15, 12) at (100, 200), the sheet is drawn at (70, 200) and only
     * the area from (100, 200) to (115, 212) shows.
     */
    private static void drawImageClipped(Graphics gfx, Image img, int x, int y, Rect src) {
        gfx.setClip(x, y, src.width, src.height);
        gfx.drawImage(img, x - src.x, y - src.y, 20);
        gfx.setClip(0, 0, 240, 320);
    }

    /**
     * Breaks text into textLines at each '\n' and whenever the running line becomes wider than
     * maxWidth - 10 px. The character that crosses the limit stays on its line, so with maxWidth
     * 180 a line ends on the first character that makes it wider than 170 px. A width break right
     * before a '\n' skips that newline, so no empty line appears. The last line is always added,
     * even when it is empty.
     */
    private static void wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        // textLines points to the new Vector before it is filled, so any reader sees only the new
        // text.
        textLines = lines;
        String line = new String();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(line);
                line = new String();
            } else {
                line = line + text.charAt(i);
                if (font.stringWidth(line) > maxWidth - 10) {
                    lines.addElement(line);
                    line = new String();
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                }
            }
        }
        lines.addElement(line);
    }

    /**
     * Starts at the menu: sets full-screen mode, loads the menu images, creates the route lists
     * and starts the game thread. Any exception is printed and the canvas is left as far as it
     * got.
     */
    public GameCanvas(Game owner) {
        try {
            setFullScreenMode(true);
            this.owner = owner;
            // gameState must be set before loadStateImages, which picks the images and stateLimit
            // from it. 0 starts at the menu, skipping the negative splash states.
            gameState = 0;

            this.loadStateImages();
            initVectors();

            // The thread runs this canvas's run loop, which does every update and repaint.
            Thread thread = new Thread(this);
            thread.start();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Creates the three empty route lists so they exist before the first loadLevel.
     */
    private static void initVectors() {
        for (int i = 0; i < routeLists.length; i++) {
            routeLists[i] = new Vector();
        }
    }
    /**
     * Draws the frame for the current gameState; states -2 and -1 draw nothing. Coordinates assume
     * a 240x320 screen. Any exception is printed and the frame stays partly drawn.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        try {
            System.out.println("gameState == " + gameState);
            graphics.setFont(font);
            // State -3 centres the title on a white screen; colour -1 is 0xFFFFFFFF.
            if (gameState == -3) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) >> 1,
                        (320 - this.titleImage.getHeight()) >> 1, 0);
                return;
            }
            if (gameState != -2 && gameState != -1) {
                if (gameState == 0) {
                    graphics.setClip(0, 0, 240, 320);
                    // Only the last menuOffsets entry (50) is used, which puts the menu bar at y
                    // 309 - 25 = 284, the arrows at 290 and the label at 286.
                    int menuOffsets[] = {-62, -50, -38, -28, -19, -10, -1, 7, 15, 21, 27, 32, 36, 39, 42, 44, 46, 48, 49, 50, 49, 50},
                            offsetCount = menuOffsets.length,
                            menuTime = stateTimer;
                    String menuNames[] = {"Start", "Resume", "Description", "Sound:".concat(this.soundOn ? "On" : "Off"), "About", "Exit"};
                    graphics.drawImage(this.titleImage, 0, 0, 20);
                    int menuCenterX = (240 - this.uiImages[0].getWidth()) >> 1;
                    // A stateTimer of 29 or more is the settled layout: stateLimit 48 makes the
                    // run loop park the timer at 29. Moving the cursor sets stateTimer to 22, and
                    // ticks 22 to 28 then give menuTime 0 to 6, which animates the arrow on the
                    // side the cursor moved toward.
                    if (menuTime >= offsetCount + 7) {
                        graphics.drawImage(this.uiImages[0], menuCenterX, 309 - menuOffsets[offsetCount - 1] / 2, 20);
                        drawImageClipped(graphics, this.uiImages[1], menuCenterX - 14, 315 - menuOffsets[offsetCount - 1] / 2, new Rect(0, 0, 15, 12));
                        drawImageClipped(graphics, this.uiImages[1], menuCenterX + 62 + 20, 315 - menuOffsets[offsetCount - 1] / 2, new Rect(30, 0, 15, 12));
                        graphics.setClip(0, 0, 240, 320);
                        drawOutlinedText(graphics, menuNames[menuIndex], (240 - font.stringWidth(menuNames[menuIndex])) / 2 - 3, 313 - menuOffsets[offsetCount - 1] / 2 - 2, 0, 16501118);
                    } else {
                        menuTime -= offsetCount;
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(this.uiImages[0], menuCenterX, 309 - menuOffsets[offsetCount - 1] / 2, 20);
                        // The bounce is 0, 1, 2, 3, 2, 1, 0 px for menuTime 0 to 6.
                        int animOffset = menuTime < 4 ? menuTime : 6 - menuTime;
                        if (menuDirection == -1) { //左侧偏移
                            // Strip x 15 is the highlighted left arrow and 0 the plain one; the
                            // right arrow uses 45 and 30 the same way.
                            drawImageClipped(graphics, this.uiImages[1], menuCenterX - 14 - animOffset, 315 - menuOffsets[offsetCount - 1] / 2, new Rect(15, 0, 15, 12));
                        } else {
                            drawImageClipped(graphics, this.uiImages[1], menuCenterX - 14, 315 - menuOffsets[offsetCount - 1] / 2, new Rect(0, 0, 15, 12));
                        }
                        if (menuDirection == 1) { //右侧偏移
                            drawImageClipped(graphics, this.uiImages[1], menuCenterX + 62 + animOffset + 20, 315 - menuOffsets[offsetCount - 1] / 2, new Rect(45, 0, 15, 12));
                        } else {
                            drawImageClipped(graphics, this.uiImages[1], menuCenterX + 62 + 20, 315 - menuOffsets[offsetCount - 1] / 2, new Rect(30, 0, 15, 12));
                        }
                        graphics.setClip(0, 0, 240, 320);
                        drawOutlinedText(graphics, menuNames[menuIndex], (240 - font.stringWidth(menuNames[menuIndex])) / 2 - 3, 313 - menuOffsets[offsetCount - 1] / 2 - 2, 0, 16501118);
                    }
                } else if (gameState == 3 || gameState == 4) {
                    // Description and about screens: wrapped text inside the menu frame.
                    this.drawTextScreen(graphics); //描述和关于游戏
                } else if (gameState == 1) {
                    // While paused only the prompt is drawn; the world is not.
                    if (paused) {
                        String message = "Press 5 to continue";
                        drawOutlinedText(graphics, message, (128 - font.stringWidth(message)) / 2 + 4, 58, 0, 16777215);
                    } else {
                        if (loading) { //显示加载标志
                            // The loading screen. The bar's inner fill grows by loadStep px; the
                            // 45 px frame leaves 41 px inside it (45 - 4).
                            this.drawTitleBackground(graphics);
                            String text = "loading...";
                            drawOutlinedText(graphics, text, 120 - font.stringWidth(text) / 2, 160, 0, 16767377);
                            Rect bar = new Rect(97, 180, 45, 7);
                            graphics.setColor(8750469);
                            graphics.fillRoundRect(bar.x, bar.y, bar.width, bar.height, 3, 3);
                            graphics.setColor(15043840);
                            graphics.fillRoundRect(bar.x + 1, bar.y + 1, bar.width - 2, bar.height - 2, 2, 2);
                            graphics.setColor(9195776);
                            // The fill is three one-pixel rows, the middle one in a different
                            // colour from the two outer ones.
                            graphics.fillRect(bar.x + 2, bar.y + 2, loadStep, 1);
                            graphics.fillRect(bar.x + 2, bar.y + 4, loadStep, 1);
                            graphics.setColor(11232256);
                            graphics.fillRect(bar.x + 2, bar.y + 3, loadStep, 1);
                        } else {
                            this.drawGameWorld(graphics);
                        }
                    }
                } else if (gameState == 2) {
                    // Load-slot screen. The slot in saveSlot gets the highlight colours and the
                    // others the plain ones.
                    drawMenuFrame(graphics);
                    if (saveSlot == 0) {
                        drawOutlinedText(graphics, "Game Progress 1", 90, 42, 12477723, 16766097);
                    } else {
                        drawOutlinedText(graphics, "Game Progress 1", 90, 42, 14060081, 0);
                    }
                    if (saveSlot == 1) {
                        drawOutlinedText(graphics, "Game Progress 2", 90, 62, 12477723, 16766097);
                    } else {
                        drawOutlinedText(graphics, "Game Progress 2", 90, 62, 14060081, 0);
                    }
                    if (saveSlot == 2) {
                        drawOutlinedText(graphics, "Game Progress 3", 90, 81, 12477723, 16766097);
                    } else {
                        drawOutlinedText(graphics, "Game Progress 3", 90, 81, 14060081, 0);
                    }
                } else if (gameState == 88) {
                    // Message box state (88): the world is drawn with a small panel above the
                    // hero.
                    if (paused) {
                        String message = "Press 5 to continue";
                        drawOutlinedText(graphics, message, (128 - font.stringWidth(message)) / 2, 58, 0, 16777215);
                    } else {
                        this.drawGameWorld(graphics);
                        // Pixel height of all wrapped lines, which moves the panel down for longer
                        // messages.
                        int textHeight = textLines.size() * font.getHeight();

                        // panelOffsetY follows the vertical camera clamp with a 52 px margin, so
                        // hero.baseY + panelOffsetY is the hero's screen y used to place the
                        // panel.
                        int panelOffsetY = 0;
                        if (hero.baseY < 52) {
                            panelOffsetY = 0;
                        } else if (hero.baseY > mapHeight - 76) {
                            panelOffsetY = 320 - mapHeight;
                        } else {
                            panelOffsetY = 52 - hero.baseY;
                        }

                        // The panel bottom is placed textHeight + 12 below the hero's screen y and
                        // kept within 0..110. For example, with the hero mid-map and one 14 px
                        // line, y = 52 + 14 + 12 = 78.
                        this.drawTextPanel(graphics, 30, Math.max(0, Math.min(hero.baseY + panelOffsetY + textHeight + 12, 110)));
                    }
                } else if (gameState == 9) {
                    if (paused) {
                        String message = "Press 5 to continue";
                        drawOutlinedText(graphics, message, (128 - font.stringWidth(message)) / 2, 58, 0, 16777215);
                    } else {
                        this.drawGameWorld(graphics);
                        // Inventory over the paused world; drawInventory draws the tools box.
                        this.drawInventory(graphics);
                    }
                } else if (gameState == 8) {
                    if (paused) {
                        String message = "Press 5 to continue";
                        drawOutlinedText(graphics, message, (128 - font.stringWidth(message)) / 2, 58, 0, 16777215);
                    } else {
                        this.drawGameWorld(graphics);
                        // A story tip uses the full-width panel that reaches the bottom of the
                        // screen.
                        this.drawTextPanel(graphics, 0, 320);
                    }
                } else if (gameState == 44) {
                    this.drawGameWorld(graphics);
                    // Mission failed: the world is drawn with the sliding banner, whose width
                    // drawBanner takes from stateTimer.
                    this.drawBanner(graphics, "Mission Failed");
                } else if (gameState == 11) { //保存游戏
                    // Save prompt: three slot bars at y 49, 63 and 76, the slot in saveSlot
                    // highlighted, and Yes/No soft-key labels.
                    graphics.setColor(9592579);
                    drawOutlinedText(graphics, "Save Game?", 80, 22, 12477723, 16766097);
                    graphics.setColor(5919232);
                    graphics.fillRect(88, 49, 64, 13);

                    graphics.fillRect(88, 63, 64, 13);

                    graphics.fillRect(88, 76, 64, 13);

                    if (saveSlot == 0) {
                        drawOutlinedText(graphics, "Game Progress 1", 90, 48, 12477723, 16766097);
                    } else {
                        drawOutlinedText(graphics, "Game Progress 1", 90, 48, 14060081, 0);
                    }
                    if (saveSlot == 1) {
                        drawOutlinedText(graphics, "Game Progress 2", 90, 62, 12477723, 16766097);
                    } else {
                        drawOutlinedText(graphics, "Game Progress 2", 90, 62, 14060081, 0);
                    }
                    if (saveSlot == 2) {
                        drawOutlinedText(graphics, "Game Progress 3", 90, 75, 12477723, 16766097);
                    } else {
                        drawOutlinedText(graphics, "Game Progress 3", 90, 75, 14060081, 0);
                    }

                    drawOutlinedText(graphics, "Yes", 5, 110, 12477723, 16766097);
                    drawOutlinedText(graphics, "No", 110, 110, 12477723, 16766097);
                } else if (gameState == 100) {
                    // Ending: the world is drawn with the opening panel of scrolling story text on
                    // top.
                    this.drawGameWorld(graphics);
                    drawEndingPanel(graphics);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Draws the tools box: a 4 x 2 grid of 21 px cells spaced 24 px across and 35 px down. The
     * owned items are packed into the cells in item-index order with their counts, followed by the
     * blinking cursor and a scrolling description of the selected item.
     */
    private void drawInventory(Graphics gfx) {
        fillRectArea(gfx, new Rect(12, 23, 103, 99), 5649408);
        fillRectArea(gfx, new Rect(13, 24, 101, 97), 15240192);
        for (int rowIdx = 0; rowIdx < 2; rowIdx++) {
            for (int colIdx = 0; colIdx < 4; colIdx++) {
                fillRectArea(gfx, new Rect(16 + colIdx * 24, 27 + rowIdx * 35, 21, 21), 16751104);
                fillRectArea(gfx, new Rect(17 + colIdx * 24, 28 + rowIdx * 35, 19, 19), 9722368);
            }
        }
        fillRectArea(gfx, new Rect(16, 99, 95, 19), 15240192);
        fillRectArea(gfx, new Rect(17, 100, 93, 22), 5649408);

        // Only owned items take cells, so cell n holds the n-th non-zero entry of items;
        // findItemSlot maps a cell back to its item.
        int slotCounter = 0;
        for (int itemIdx = 0; itemIdx < items.length; itemIdx++) {
            if (items[itemIdx] != 0) {
                int iconX = slotCounter % 4 * 24 + 19, iconY = slotCounter / 4 * 35 + 29;
                drawImageClipped(gfx, this.itemSheet, iconX, iconY, new Rect(itemIdx * 15, 0, 15, 15));
                // The count comes from the 7 px digit strip. Counts are capped at 9, so one digit
                // is enough.
                drawImageClipped(gfx, this.iconImages[2], iconX + 5, iconY + 21, new Rect(items[itemIdx] * 7, 0, 7, 9));
                slotCounter++;
            }
        }

        // Cell index from the cursor; for example column 2 of row 1 is 2 + 4 = 6.
        int selectionIndex = selectedCol + (selectedRow << 2);
        // The cursor switches between its two 23 px frames every 4 ticks.
        int blinkFrame = frameTick / 4 % 2,
                cursorX = selectedCol * 24 + 17,
                cursorY = selectedRow * 35 + 27;
        drawImageClipped(gfx, this.iconImages[3], cursorX - 1, cursorY - 1, new Rect(blinkFrame * 23, 0, 23, 23));

        int selectedItemType = findItemSlot(selectionIndex);
        if (selectedItemType != -1) {
            // Indexed by item index 1..7, matching the pickup messages; index 0 is empty.
            String descriptions[] = {"", "Sharp tooth of Blood Sucking Bat!",
                    "Blood, For emergency!",
                    "Strong battery, generate power but too heavy.",
                    "Shroud of Mummy, long and stinky...",
                    "Holy Water: Drink to increase your strength",
                    "Beetle Shells:  Glowing and strong.",
                    "Bone: Pale white."
            };
            // The clip keeps the marquee inside the 86 px strip. The text starts at x 111 and
            // moves 3 px left per descScroll step.
            gfx.setClip(21, 99, 86, 22);
            drawOutlinedText(gfx, descriptions[selectedItemType], 111 - descScroll * 3, 101, 0, 16761656);
        }
    }
    /**
     * Returns the items index of the index-th owned item, or -1 when fewer items are owned. With
     * items {0, 2, 0, 1, 0, ...}, index 0 gives 1, index 1 gives 3 and index 2 gives -1.
     */
    private static int findItemSlot(int index) {
        int counter = 0;
        for (int itemIdx = 0; itemIdx < items.length; itemIdx++) {
            if (items[itemIdx] != 0) {
                if (counter == index) {
                    return itemIdx;
                }
                counter++;
            }
        }
        return -1;
    }
    /**
     * Draws one frame of play. It clears the screen and picks a shift that keeps the hero at a
     * fixed screen point, then walks the visible cells row by row, drawing each tile, turning
     * spawn codes into actors and drawing the actors in that cell right after it, so lower rows
     * cover higher ones. The dark mask around the hero and the HUD come last.
     */
    private void drawGameWorld(Graphics gfx) {
        fillRectArea(gfx, new Rect(0, 0, 240, 320), 6567680);
        int cameraShiftX = 0, cameraShiftY = 0;
        // The horizontal shift keeps the hero at screen x 56 and is clamped near the map edges,
        // where the edge tests use a width of 128. For hero.baseX 200 on a 640 px map the shift is
        // 56 - 200 = -144.
        if (hero.baseX < 56) {
            cameraShiftX = 0;
        } else if (hero.baseX > mapWidth - 72) {
            cameraShiftX = 128 - mapWidth;
        } else {
            cameraShiftX = 56 - hero.baseX;
        }
        // The vertical shift works the same way, keeping the hero at screen y 73, with limits
        // mapHeight - 55 and 128 - mapHeight.
        if (hero.baseY < 73) {
            cameraShiftY = 0;
        } else if (hero.baseY > mapHeight - 55) {
            cameraShiftY = 128 - mapHeight;
        } else {
            cameraShiftY = 73 - hero.baseY;
        }
        // During a cutscene the scripted camera replaces the shift that follows the hero.
        if (actionStep != -1) {
            cameraShiftX = -cameraX;
            cameraShiftY = -cameraY;
        }

        // 计算可见瓦片区域优化绘制
        int xStart = 0, xEnd = 0, yStart = 0, yEnd = 0;
        int xCoord = 0, yCoord = 0;
        // With battery light or during a cutscene, the window comes from the camera: from 3
        // columns left of the view it covers 19 columns and 29 rows. Otherwise only cells near the
        // lit area are drawn; with lightRadius 50 that is 10 columns by 11 rows around the hero,
        // since the mask hides the rest.
        if (lightRadius == 0 || actionStep != -1) {
            xStart = (-cameraShiftX / 16) - 3;
            if (xStart < 0) xStart = 0;
            yStart = -cameraShiftY / 12;
            if (yStart < 0) yStart = 0;
            xEnd = xStart + 15 + 4;
            yEnd = yStart + 26 + 3;
            // Clamping to the map keeps indexes in range when the map is smaller than the window.
            if (xEnd > tileMap[0].length) xEnd = tileMap[0].length;
            if (yEnd > tileMap.length) yEnd = tileMap.length;
        } else {
            xStart = (hero.baseX - lightRadius + 8) / 16 - 3;
            if (xStart < 0) xStart = 0;
            yStart = (hero.baseY - lightRadius) / 12 - 1;
            if (yStart < 0) yStart = 0;
            xEnd = xStart + (lightRadius << 1) / 16 + 4;
            yEnd = yStart + (lightRadius << 1) / 12 + 3;
            if (xEnd > tileMap[0].length) xEnd = tileMap[0].length;
            if (yEnd > tileMap.length) yEnd = tileMap.length;
        }

        for (int tileRow = yStart; tileRow < yEnd; tileRow++) {
            for (int tileColumn = xStart; tileColumn < xEnd; tileColumn++) {
                byte tileValue = tileMap[tileRow][tileColumn];
                if (tileValue > 0) {
                    // tileValue / 16 picks the sheet and tileValue % 16 the 1-based frame in it;
                    // for code 67 that is sheet 4, frame 3.
                    int tileSheet = tileValue / 16;
                    Rect sheetRects[] = spriteRects[tileSheet];
                    if (tileSheet < 8) {
                        currentSprites = this.sprites[tileSheet];
                        int frameIdx = tileValue % 16;
                        // Some object codes in 65..79 share another code's image: 79 and 72 use
                        // frame 6, 78 and 73 frame 2, 77 frame 4, 76 frame 3 and 74 frame 7.
                        if (tileValue > 64 && tileValue < 80) {
                            if (tileValue == 79) {
                                frameIdx = 6;
                            } else if (tileValue == 78 || tileValue == 73) {
                                frameIdx = 2;
                            } else if (tileValue == 77) {
                                frameIdx = 4;
                            } else if (tileValue == 72) {
                                frameIdx = 6;
                            } else if (tileValue == 76) {
                                frameIdx = 3;
                            } else if (tileValue == 74) {
                                frameIdx = 7;
                            }
                        }

                        // Code 8 borrows spriteRects[4][3] and every other code uses its own frame
                        // rect. The rect's x and y move the image up and left from the cell
                        // corner, and x + width by y + height is the frame size.
                        Rect tileRect = tileValue != 8 ? sheetRects[frameIdx - 1] : spriteRects[4][3];
                        xCoord = (tileColumn << 4) - tileRect.x + cameraShiftX;
                        yCoord = tileRow * 12 - tileRect.y + cameraShiftY;
                        int tileWidth = tileRect.x + tileRect.width;
                        int tileHeight = tileRect.y + tileRect.height;

                        if (tileValue < 48) {
                            // Code 8, which type 1 routes place with -8 in the next cell, is drawn
                            // from sheet 4 image 3 in a 32x14 strip 24 px lower.
                            if (tileValue == 8) {
                                gfx.setClip(xCoord, yCoord + 24, 32, 14);
                                gfx.drawImage(this.sprites[4][3], xCoord, yCoord + 24, 20);
                            } else if (tileValue == 25) {
                                // Code 25 is drawn from a 16x31 region of sheet 1 image 7, through
                                // drawSpriteFrame, which mirrors it.
                                drawSpriteFrame(gfx, this.sprites[1][7], xCoord, yCoord, new Rect(0, 0, 16, 31), true);
                            } else {
                                gfx.setClip(0, 0, 240, 320);
                                gfx.drawImage(this.currentSprites[frameIdx - 1], xCoord, yCoord, 20);
                            }
                        } else if (tileValue < 64) {
                            // Codes 48..63 become active actors with kind argument code - 16
                            // (kinds 32..47, drawn as item icons) the first time their cell is
                            // drawn outside a cutscene. The cell is then cleared so this happens
                            // only once.
                            if (actionStep == -1) {
                                SpawnSettings newActor = new SpawnSettings(tileColumn << 4, tileRow * 12, 0, 0, tileValue - 16, true);
                                newActor.column = tileColumn;
                                newActor.row = tileRow;
                                insertActor(actors, newActor);
                                tileMap[tileRow][tileColumn] = 0;
                            }
                        } else if (tileValue < 80) {
                            // Object codes 64..79. Several of them animate from frameTick or the
                            // cutscene clock.
                            switch (tileValue) {
                                case 66:
                                    gfx.setClip(0, 0, 128, 128);
                                    gfx.drawImage(this.sprites[4][8], xCoord, yCoord, 20);
                                    break;
                                case 78: {
                                    // The overlay height follows the cutscene clock from
                                    // actionStep 9: 0 for 9..11, 1 for 12..14, 2 for 15..17 and 3
                                    // from 18 on. It picks an 8 px slice at x 0, 8 or 16, and code
                                    // 73 always shows the x 16 slice.
                                    int wallHeight = Math.min(3, (actionStep - 9) / 3);
                                    gfx.setClip(0, 0, 128, 128);
                                    gfx.drawImage(this.sprites[4][8], xCoord, yCoord, 20);
                                    if (wallHeight != 0) {
                                        drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord + 4, yCoord + 15, new Rect(8 * (wallHeight - 1), 0, 8, 16));
                                    }
                                    break;
                                }
                                case 73:
                                    gfx.setClip(0, 0, 128, 128);
                                    gfx.drawImage(this.sprites[4][8], xCoord, yCoord, 20);
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord + 4, yCoord + 15, new Rect(16, 0, 8, 16));
                                    break;
                                case 69:
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, 0, tileWidth, tileHeight));
                                    break;
                                case 70: {
                                    // Code 70 switches between its two frame rows on every tick.
                                    int crackFrame = this.frameTick % 2;
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, tileHeight * crackFrame, tileWidth, tileHeight));
                                    break;
                                }
                                case 79:
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, 0, tileWidth, tileHeight));
                                    gfx.drawImage(this.sprites[4][7], xCoord, yCoord, 20);
                                    break;
                                case 68:
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, 0, tileWidth, tileHeight));
                                    break;
                                case 77: {
                                    // sliceOffset runs 0, 0, 1, 1, 2, 2, 3, 3 over each 8 ticks
                                    // since the code 77 was placed. Each step moves the image down
                                    // 8 px and shortens the clip by 8 px.
                                    int sliceOffset = (actionStep - lastStepIndex) % 8 / 2;
                                    gfx.setClip(xCoord, yCoord + sliceOffset * 8, 32, 38 - sliceOffset * 8);
                                    gfx.drawImage(this.currentSprites[frameIdx - 1], xCoord, yCoord + sliceOffset * 8, 20);
                                    break;
                                }
                                case 72:
                                    // Code 72 always shows its fourth row (index 3).
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, tileHeight * 3, tileWidth, tileHeight));
                                    break;
                                case 67: {
                                    // Code 67 switches between rows 0 and 1 on every tick.
                                    int cycle = this.frameTick % 2;
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, tileHeight * cycle, tileWidth, tileHeight));
                                    break;
                                }
                                case 76:
                                    drawImageClipped(gfx, this.currentSprites[frameIdx - 1], xCoord, yCoord, new Rect(0, 0, tileWidth, tileHeight));
                                    break;
                                case 71:
                                    // Code 71 bobs on a 16-tick cycle. Intensity rises 0..8 and
                                    // falls again, lifting the image 3 px per step above a black
                                    // block that shrinks as it rises. At frameTick % 16 = 4 the
                                    // intensity is 4: the image is 39 px above the cell and the
                                    // block is 8x6. While flashing, the image is held 51 px up and
                                    // the block is reduced to 2x2.
                                    if (this.frameTick % 16 == 8 && !flashing && lightTimer != 0) {
                                        flashing = true;
                                    } else if (lightTimer == 0) {
                                        flashing = false;
                                    }

                                    if (!flashing) {
                                        int flickerPhase = this.frameTick % 16;
                                        int flickerIntensity = flickerPhase > 8 ? 16 - flickerPhase : flickerPhase;
                                        gfx.drawImage(this.currentSprites[frameIdx - 1], xCoord, yCoord - flickerIntensity * 3 - 27, 20);
                                        gfx.setColor(0);
                                        int glowWidth = 16 - flickerIntensity * 2,
                                                glowHeight = 12 - flickerIntensity * 2 * 3 / 4;
                                        gfx.fillRect(xCoord + 8 - glowWidth / 2, yCoord + 21 - glowHeight / 2, glowWidth, glowHeight);
                                    } else {
                                        gfx.drawImage(this.currentSprites[frameIdx - 1], xCoord, yCoord - 24 - 27, 20);
                                        gfx.setColor(0);
                                        gfx.fillRect(xCoord + 7, yCoord + 3, 2, 2);
                                    }
                                    break;
                                case 74:
                                    // Code 74 draws frame 7 (index 6) held high, like the flashing
                                    // pose of code 71.
                                    gfx.drawImage(this.currentSprites[6], xCoord, yCoord - 24 - 27, 20);
                                    gfx.setColor(0);
                                    gfx.fillRect(xCoord + 7, yCoord + 5, 2, 2);
                                    break;
                                case 65:
                                    gfx.drawImage(this.currentSprites[frameIdx - 1], xCoord, yCoord, 20);
                                    break;
                                default:
                                    gfx.drawImage(this.currentSprites[frameIdx - 1], xCoord, yCoord, 20);
                                    break;
                            }
                        } else if (tileValue < 96) {
                            // Codes 81..95 spawn actors of kind code - 81 that are not active;
                            // kind 6 is the exception and starts active, facing down.
                            if (actionStep == -1) {
                                // Code 85 makes a kind 4 actor through its own branch and leaves
                                // column and row as the constructor set them.
                                if (tileValue == 85) {
                                    SpawnSettings newActor = new SpawnSettings(tileColumn << 4, tileRow * 12, 0, 0, tileValue - 81, false);
                                    insertActor(actors, newActor);
                                    tileMap[tileRow][tileColumn] = 0;
                                } else {
                                    SpawnSettings newActor = new SpawnSettings(tileColumn << 4, tileRow * 12, 0, 0, tileValue - 81, false);
                                    if (newActor.kind == 6) {
                                        newActor.active = true;
                                        newActor.facing = 2;
                                    }
                                    newActor.column = tileColumn;
                                    newActor.row = tileRow;
                                    insertActor(actors, newActor);
                                    tileMap[tileRow][tileColumn] = 0;
                                }
                            }
                        } else if (tileValue < 112) {
                            // Codes 97..111 become active actors with kind argument code - 97,
                            // even during a cutscene. A kind 5 actor's facing comes from the
                            // chapter: 3 in chapters 2 and 3, 2 in chapters 4 and 5.
                            SpawnSettings newActor = new SpawnSettings(tileColumn << 4, tileRow * 12, 0, 0, tileValue - 97, true);
                            newActor.column = tileColumn;
                            newActor.row = tileRow;
                            if (newActor.kind == 5) {
                                newActor.facing = new int[]{3, 3, 2, 2}[chapter - 2];
                            }
                            insertActor(actors, newActor);
                            tileMap[tileRow][tileColumn] = 0;
                        }
                    }
                }

                // After the cell's tile, every actor filed in this cell is drawn. A probe with
                // only row and column set is enough for findActorIndex's key.
                SpawnSettings probe = new SpawnSettings();
                probe.row = tileRow;
                probe.column = tileColumn;

                // The binary search can land on any actor of the cell; the two scans below widen
                // it to the whole run, which is contiguous because the list is ordered by cell.
                int searchIndex = findActorIndex(actors, probe, false);
                int lastIdx = actors.size() - 1;

                if (searchIndex != -1) {
                    boolean reachedEnd = false;
                    int rightIdx = searchIndex;

                    if (searchIndex == lastIdx) {
                        reachedEnd = true;
                    }

                    // Walks right until an actor belongs to another cell, then steps back one so
                    // rightIdx ends on the last match; it also stops at the end of the list.
                    while (!reachedEnd) {
                        rightIdx++;
                        SpawnSettings curActor = (SpawnSettings) actors.elementAt(rightIdx);

                        if (curActor.column != tileColumn || curActor.row != tileRow) {
                            reachedEnd = true;
                            rightIdx--;
                        }

                        if (rightIdx == lastIdx) {
                            break;
                        }
                    }

                    reachedEnd = false;
                    int leftIdx = searchIndex;

                    if (searchIndex == 0) {
                        reachedEnd = true;
                    }

                    // The same walk to the left, so leftIdx ends on the first actor of the cell.
                    while (!reachedEnd) {
                        leftIdx--;
                        SpawnSettings curActor = (SpawnSettings) actors.elementAt(leftIdx);

                        if (curActor.column != tileColumn || curActor.row != tileRow) {
                            reachedEnd = true;
                            leftIdx++;
                        }

                        if (leftIdx == 0) {
                            break;
                        }
                    }

                    for (int drawIdx = leftIdx; drawIdx <= rightIdx; drawIdx++) {
                        SpawnSettings sceneActor = (SpawnSettings) actors.elementAt(drawIdx);
                        // Kinds below 16 are creatures and the hero, drawn by drawActor; kinds
                        // 17..31 are projectiles drawn from sheet 9 by projectile type (kind -
                        // 17).
                        if (sceneActor.kind < 16) {
                            this.drawActor(gfx, sceneActor, cameraShiftX, cameraShiftY, 0, 0);
                        } else if (sceneActor.kind < 32) {
                            int projectileType = sceneActor.kind - 17;
                            Rect itemRect = spriteRects[9][projectileType];
                            int drawX = sceneActor.baseX + cameraShiftX - itemRect.x,
                                    drawY = sceneActor.baseY + cameraShiftY - itemRect.y + 3;
                            int frameWidth = itemRect.x + itemRect.width;
                            int frameHeight = itemRect.y + itemRect.height;

                            // Type 0 (kind 17, the hero's arrow) takes its row from facing.
                            if (projectileType == 0) {
                                drawImageClipped(gfx, this.sprites[9][projectileType], drawX + 1, drawY, new Rect(0, sceneActor.facing * frameHeight, frameWidth, frameHeight));
                            } else if (projectileType == 2) {
                                // Type 2 switches between two frames every 4 ticks.
                                drawImageClipped(gfx, this.sprites[9][projectileType], drawX - 2, drawY, new Rect(this.frameTick / 4 % 2 * frameWidth, 0, frameWidth, frameHeight));
                            } else if (projectileType == 3) {
                                // Type 3 facing right uses two animated rows. Facing left draws
                                // one 31x14 frame rotated 180 degrees, and other facings draw it
                                // mirrored.
                                if (sceneActor.facing == 0) {
                                    drawImageClipped(gfx, this.sprites[9][projectileType], drawX + itemRect.x, drawY - 15, new Rect(0, ((sceneActor.facing << 1) + this.frameTick % 2) * frameHeight, frameWidth, frameHeight));
                                } else if (sceneActor.facing == 1) {
                                    drawSpriteRegion(gfx, this.sprites[9][projectileType], drawX + itemRect.x - 12, drawY - 15, new Rect(0, 0, 31, 14), 2);
                                } else {
                                    drawSpriteRegion(gfx, this.sprites[9][projectileType], drawX + itemRect.x + 2, drawY - 21, new Rect(0, 0, 31, 14), 3);
                                }
                            } else if (projectileType == 4) {
                                // Type 4 (kind 21) stays hidden while counter is negative;
                                // spawnAttack starts it at -4 as a delay. After that, frame =
                                // counter / 4. health holds the shooter's kind, and a kind 7
                                // shooter shifts it 2 px.
                                if (sceneActor.counter >= 0) {
                                    drawImageClipped(gfx, this.sprites[9][projectileType], drawX - itemRect.x - 4 + (sceneActor.health == 7 ? 2 : 0), drawY, new Rect(sceneActor.counter / 4 * frameWidth, 0, frameWidth, frameHeight));
                                }
                            } else if (projectileType == 5) {
                                // Type 5 (kind 22) appears once counter is above 0, with its row
                                // from facing.
                                if (sceneActor.counter > 0) {
                                    int frame = sceneActor.counter / 4;
                                    drawImageClipped(gfx, this.sprites[9][projectileType], drawX - itemRect.x, drawY - 3, new Rect(frame * frameWidth, sceneActor.facing * frameHeight, frameWidth, frameHeight));
                                }
                            } else if (projectileType == 6) {
                                // Type 6 (kind 23) picks frame 3 below -4, 2 for -4..-1, 1 for
                                // 0..3 and 0 after that. spawnAttack starts counter at -8, so each
                                // cycle plays 3, 2, 1, 0.
                                int frame = sceneActor.counter < -4 ? 3 : (sceneActor.counter < 0 ? 2 : (sceneActor.counter < 4 ? 1 : 0));
                                drawImageClipped(gfx, this.sprites[9][projectileType], drawX - itemRect.x + (sceneActor.health == 7 ? 2 : 0), drawY + 3, new Rect(frame * frameWidth, 0, frameWidth, frameHeight));
                            } else if (projectileType == 7) {
                                // Type 7 (kind 24) falls with a shadow on its target cell, and
                                // after landing (action no longer 0) plays its impact frames.
                                if (sceneActor.action == 0) {
                                    int frame = sceneActor.counter / 4;
                                    drawImageClipped(gfx, this.sprites[9][projectileType], drawX + itemRect.x, drawY - 6, new Rect(frame * frameWidth, 0, frameWidth, frameHeight));
                                    gfx.setColor(0);
                                    int shadowX = (sceneActor.column << 4) + cameraShiftX,
                                            shadowY = sceneActor.row * 12 + cameraShiftY;
                                    // the shadow grows as the falling object gets closer to the ground
                                    int fallHeight = sceneActor.row * 12 - sceneActor.baseY;
                                    int shadowSize;
                                    // The shadow is 12 px wide at 0 px above the cell and 4 px at
                                    // 24 px; from 48 px up it stays at 2 px.
                                    if (fallHeight < 48) {
                                        shadowSize = (36 - fallHeight) / 3;
                                    } else {
                                        shadowSize = 2;
                                    }
                                    gfx.fillArc(shadowX + 10 - shadowSize / 2, shadowY + shadowSize / 3, shadowSize, (shadowSize << 1) / 3, 0, 360);
                                } else {
                                    // Impact frames start at column 2; landing sets counter to 4,
                                    // so the first impact frame is (4 - 4) / 2 + 2 = 2.
                                    int frame = (sceneActor.counter - 4) / 2;
                                    drawImageClipped(gfx, this.sprites[9][projectileType], drawX - itemRect.x, drawY, new Rect((frame + 2) * frameWidth, 0, frameWidth, frameHeight));
                                }
                            }
                        } else if (sceneActor.kind < 48) {
                            // Kinds 32..47 are pickups drawn from itemSheet by kind - 33, 9 px
                            // above baseY.
                            int itemIndex = sceneActor.kind - 33;
                            int itemX = sceneActor.baseX + cameraShiftX;
                            int itemY = sceneActor.baseY - 13 + cameraShiftY;
                            Rect itemRect = new Rect(itemIndex * 15, 0, 15, 15);
                            drawImageClipped(gfx, this.itemSheet, itemX, itemY + 4, itemRect);
                        } else if (sceneActor.kind < 80) {
                            // Kinds 48..79: the opened object (64) and the falling pieces (66),
                            // each drawn from one terrain image.
                            int drawX = sceneActor.baseX + cameraShiftX;
                            int drawY = sceneActor.baseY + cameraShiftY;
                            gfx.setClip(0, 0, this.getWidth(), this.getHeight());

                            switch (sceneActor.kind) {
                                case 64:
                                    gfx.drawImage(this.sprites[4][0], drawX, drawY, 20);
                                    break;
                                case 66:
                                    gfx.drawImage(this.sprites[1][3], drawX, drawY - 5, 20);
                                    break;
                                case 68:
                                    gfx.drawImage(this.sprites[4][4], drawX, drawY, 20);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // The hero in action 7 is drawn again after the tiles so it appears above the terrain.
        if (hero.action == 7) {
            // Redrawn here with the same shift the tile loop used.
            this.drawActor(gfx, hero, cameraShiftX, cameraShiftY, 0, 0);
        }
        // Dark mask: four quarter-circles form a 100x100 lit square centred 8 px right of and 8 px
        // above the hero's screen position, and everything outside it is filled black. There is no
        // mask with battery light or during a cutscene.
        if (actionStep == -1 && lightRadius != 0) {
            gfx.setClip(0, 0, 240, 320);
            int lightX = hero.baseX + cameraShiftX - 50 + 8,
                    lightY = hero.baseY - 20 + cameraShiftY - 50 + 12;
            // Transforms 0, 1, 2 and 3 give the top-left, bottom-left, bottom-right and top-right
            // quarters from the one 50x50 image.
            drawSpriteRegion(gfx, this.lightImage, lightX, lightY, new Rect(0, 0, 50, 50), 0);
            drawSpriteRegion(gfx, this.lightImage, lightX, lightY + 50, new Rect(0, 0, 50, 50), 1);
            drawSpriteRegion(gfx, this.lightImage, lightX + 50, lightY + 50, new Rect(0, 0, 50, 50), 2);
            drawSpriteRegion(gfx, this.lightImage, lightX + 50, lightY, new Rect(0, 0, 50, 50), 3);
            gfx.setColor(0);
            gfx.setClip(0, 0, 240, 320);
            // The four black fills cover the areas above, below, left of and right of the lit
            // square.
            gfx.fillRect(0, 0, 240, lightY);
            gfx.fillRect(0, lightY + 100, 240, 320 - lightY - 100);
            gfx.fillRect(0, lightY, lightX, 100);
            gfx.fillRect(lightX + 100, lightY, 240 - lightX - 100, 100);
        }

        gfx.setClip(0, 0, this.getWidth(), this.getHeight());
        gfx.setColor(16711680);
        // The health bar is hero.health / 6 wide; 200 health gives 33 px.
        gfx.fillRect(16, 12, hero.health / 6, 5);
        gfx.setColor(0);
        gfx.drawRoundRect(10, 10, 40, 8, 3, 3);
        gfx.setColor(12166016);
        gfx.drawRoundRect(11, 11, 38, 6, 2, 2);
        gfx.drawImage(this.iconImages[0], 3, 4, 20);
        gfx.drawImage(this.iconImages[4], 58, 2, 20);
        // The arrow count is shown as two digits, with no tens digit below 10.
        int arrowTens = arrows / 10;
        int arrowOnes = arrows % 10;
        if (arrowTens != 0) {
            drawImageClipped(gfx, this.iconImages[2], 76, 12, new Rect(arrowTens * 7, 0, 7, 9));
        }
        drawImageClipped(gfx, this.iconImages[2], 83, 12, new Rect(arrowOnes * 7, 0, 7, 9));
        // With battery light on, the HUD shows the battery icon and batteryTimer / 10; 450 ticks
        // shows 45.
        if (lightRadius == 0) {
            drawImageClipped(gfx, this.itemSheet, 91, 6, new Rect(45, 0, 15, 15));  //Battery
            int batterySeconds = batteryTimer / 10;
            int batteryTens = batterySeconds / 10;
            int batteryOnes = batterySeconds % 10;
            if (batteryTens != 0) {
                drawImageClipped(gfx, this.iconImages[2], 109, 12, new Rect(batteryTens * 7, 0, 7, 9));
            }
            drawImageClipped(gfx, this.iconImages[2], 116, 12, new Rect(batteryOnes * 7, 0, 7, 9));
        }
        // A stage opens with the room banner: stateTimer climbs to 20 in play and stops there, so
        // the banner shows until then. The name comes from the chapter and the number from the
        // stage.
        if (stateTimer != 20 && gameState == 1) {
            String page[] = {
                    "Slacking Room:",
                    "Controlling Room:",
                    "Remorse Room:",
                    "Weirdo Room:",
                    "Reincarnation Room:"
            }, roman[] = {
                    "One", "Two", "Three", "Four", "Five", "Six"
            };
            drawBanner(gfx, page[chapter - 1].concat(roman[stage - 1]));
        }
    }
    /**
     * Draws a framed banner that opens and closes with stateTimer: off rises to 15 and falls back,
     * and each step moves the left edge 4 px out from the centre. At stateTimer 10, off is 10,
     * left is 66 and right is 160.
     */
    private void drawBanner(Graphics g, String text) {
        int off = stateTimer < 15 ? stateTimer : 30 - stateTimer,
                left = 106 - (off << 2),
                right = 240 - left - 14;
        g.setColor(4800256);
        g.setClip(left + 1, 147, right - left + 14 - 2, 27);
        g.fillRect(left + 1, 147, right - left + 14 - 2, 27);
        drawImageClipped(g, uiImages[2], left, 146, new Rect(12, 0, 14, 14));
        drawImageClipped(g, uiImages[2], right, 146, new Rect(26, 0, 14, 14));
        drawImageClipped(g, uiImages[2], right, 160, new Rect(26, 14, 14, 14));
        drawImageClipped(g, uiImages[2], left, 160, new Rect(12, 14, 14, 14));
        // tileWidth is the gap between the left corner and the centre. Below 12 px only the four
        // fixed centre pieces at x 108 and 120 are drawn; otherwise tileWidth / 12 edge pieces are
        // laid inward from both corners, 3 for left 66.
        int tileWidth = 120 - left - 14;
        if (tileWidth < 12) {
            drawImageClipped(g, uiImages[2], 108, 141, new Rect(0, 14, 12, 14));
            drawImageClipped(g, uiImages[2], 108, 164, new Rect(0, 14, 12, 14));
            drawImageClipped(g, uiImages[2], 120, 141, new Rect(0, 14, 12, 14));
            drawImageClipped(g, uiImages[2], 120, 164, new Rect(0, 14, 12, 14));
        } else {
            int numTiles = tileWidth / 12;
            for (int i = 0; i < numTiles; i++) {
                drawImageClipped(g, uiImages[2], left + 14 + i * 12, 141, new Rect(0, 14, 12, 14));
                drawImageClipped(g, uiImages[2], left + 14 + i * 12, 164, new Rect(0, 14, 12, 14));
                drawImageClipped(g, uiImages[2], right - (i + 1) * 12, 141, new Rect(0, 14, 12, 14));
                drawImageClipped(g, uiImages[2], right - (i + 1) * 12, 164, new Rect(0, 14, 12, 14));
            }
            drawImageClipped(g, uiImages[2], 108, 141, new Rect(0, 14, 12, 14));
            drawImageClipped(g, uiImages[2], 108, 164, new Rect(0, 14, 12, 14));
            drawImageClipped(g, uiImages[2], 120, 141, new Rect(0, 14, 12, 14));
            drawImageClipped(g, uiImages[2], 120, 164, new Rect(0, 14, 12, 14));
        }
        // The text is clipped to the inside of the banner, so it appears as the banner opens. Its
        // x centres the string on 120 by counting each character as wide as 'a'.
        g.setClip(left + 3, 147, right - left + 14 - 6, 26);
        int strW = font.stringWidth("a"), strH = font.getHeight();
        drawOutlinedText(g, text, 120 - strW * (text.length() / 2), 160 - strH / 2 - 1, 0, 16761656);
    }
    /**
     * Draws one actor. action selects the animation row group (0 idle, 1 walk, 2 attack, 3 hurt,
     * 5 dying, 7 alternate) and counter the frame within it.
     */
    private void drawActor(Graphics gfx, SpawnSettings s, int offX, int offY, int camX, int camY)
    {
        // counter 8 is lowered to 7 so counter / 4 stays 0 or 1 and the frames stay within
        // spriteFrames' rows.
        if(s.counter == 8)
            s.counter = 7;
        int animFrame, frameColumn, frameRow;
        // Idle alternates frames 0 and 1 each tick, walk uses 2..3, attack 4..5 and dying 6..7;
        // any other action uses 6.
        if(s.action == 0)
            animFrame = s.counter % 2;
        else if(s.action == 1)
            animFrame = s.counter / 4 + 2;
        else if(s.action == 2)
            animFrame = s.counter / 4 + 4;
        else if(s.action == 5)
            animFrame = s.counter / 4 + 6;
        else
            animFrame = 6;
        // The hero's walk uses frame 2 for counters 0..1 and 4..5 and frame 3 for 2..3 and 6..7,
        // so it changes twice as often as other walkers.
        if(s == hero && s.action == 1)
            animFrame = s.counter >= 2 ? (s.counter < 4 ? 3 : (s.counter >= 6 ? 3 : 2)) : 2;
        if(s.kind == 7 && s.action == 5)
            frameColumn = 0;
        else
            frameColumn = spriteFrames[s.kind][animFrame];
        // For most kinds, facing 0 is row 0 drawn mirrored and facing n > 0 uses row n - 1, so
        // right and left share one row.
        frameRow = s.facing;
        // Frame geometry comes from spriteRects[5][kind]; kind 0's (0, 18, 16, 6) gives a 16x24
        // frame drawn 18 px above baseY.
        Rect rect = spriteRects[5][s.kind];
        int drawX = s.baseX - rect.x + offX + camX;
        int drawY = s.baseY - rect.y + offY + camY;
        int width = rect.x + rect.width;
        int height = rect.y + rect.height;

        // Dying actors take the last branch, which draws only on even frameTick values so they
        // flicker.
        if(s.action != 5)
        {
            // Kind 6 has its own row layout: facing picks the row directly, hurt uses the row
            // below, and nothing is drawn while it attacks.
            if(s.kind < 16)
                if(s.kind == 6)
                {
                    if(s.action == 2)
                    {
                        return;
                    }
                    if(s.action == 3)
                    {
                        drawImageClipped(gfx, sprites[5][s.kind], drawX, drawY, new Rect(frameColumn * width, (frameRow + 1) * height, width, height));
                        int itemOffsetX = 0, itemOffsetY = 0;
                        if(s.facing == 0)
                        {
                            itemOffsetX = 27;
                            itemOffsetY = -10;
                        } else
                            if(s.facing == 1)
                            {
                                itemOffsetX = 12;
                                itemOffsetY = -10;
                            } else
                                if(s.facing == 2)
                                {
                                    itemOffsetX = 6;
                                    itemOffsetY = -10;
                                } else
                                {
                                    itemOffsetX = 6;
                                    itemOffsetY = -20;
                                }
                        drawImageClipped(gfx, null, drawX + itemOffsetX, drawY + itemOffsetY, new Rect(frameColumn * 9, 0, 9, 9));
                        return;
                    }
                    drawImageClipped(gfx, sprites[5][s.kind], drawX, drawY, new Rect(frameColumn * width, frameRow * height, width, height));
                    return;
                } else
                if(s.kind != 0 || hurtCooldown % 3 == 0)
                {
                    // The hero is drawn only on ticks where hurtCooldown % 3 == 0, so it blinks
                    // after a hit; once the cooldown reaches 24 (divisible by 3) it shows every
                    // tick. Action 7 draws from effectImage instead: rows 0..23 while counter is
                    // below 4, rows 24..47 after.
                    if(s.action != 7)
                    {
                        if(frameRow == 0)
                            drawSpriteFrame(gfx, sprites[5][s.kind], drawX, drawY, new Rect(frameColumn * width, 0, width, height), true);
                        else
                            drawImageClipped(gfx, sprites[5][s.kind], drawX, drawY, new Rect(frameColumn * width, (frameRow - 1) * height, width, height));
                    } else
                    {
                        Rect r;
                        if(s.counter < 4)
                            r = new Rect(0, 0, 16, 24);
                        else
                            r = new Rect(0, 24, 16, 24);
                        drawImageClipped(gfx, effectImage, drawX, drawY, r);
                    }
                    // A hero attack also draws the bow from sheet 9 image 1: row 0 to the right
                    // when facing 0, row 1 to the left when facing 1, and nothing when facing up
                    // or down. The column is animFrame - 4.
                    if(s.action == 2 && s.kind == 0)
                    {
                        Rect weaponRect = spriteRects[9][1];
                        int weaponOffsetX = 0, weaponColumn = 0;
                        int weaponRow = 0;
                        if(s.facing == 0)
                        {
                            weaponOffsetX = 16;
                            weaponColumn = animFrame - 4;
                            weaponRow = 0;
                        } else
                        {
                            if(s.facing != 1)
                                return;
                            weaponOffsetX = -weaponRect.width;
                            weaponColumn = animFrame - 4;
                            weaponRow = 1;
                        }
                        drawImageClipped(gfx, sprites[9][1], drawX + weaponOffsetX, drawY + weaponRect.y, new Rect(weaponColumn * weaponRect.width, weaponRow * weaponRect.height, weaponRect.width, weaponRect.height));
                    }
                }
        } else
            if(frameTick % 2 == 0)
                if(frameRow == 0)
                    drawSpriteFrame(gfx, sprites[5][s.kind], drawX, drawY, new Rect(frameColumn * width, 0, width, height), true);
                else
                    drawImageClipped(gfx, sprites[5][s.kind], drawX, drawY, new Rect(frameColumn * width, (frameRow - 1) * height, width, height));
    }
    /**
     * Full-screen text for the description and about screens: up to 12 lines from textScroll, font
     * height + 5 px apart, starting at y 34 inside the menu frame.
     */
    private void drawTextScreen(Graphics gfx)
    {
        drawMenuFrame(gfx);
        int lineSpacing = font.getHeight() + 5;
        int startIndex = textScroll;
        int endIndex = Math.min(textScroll + 12, textLines.size());
        gfx.setColor(268435455);
        for(int i = startIndex; i < endIndex; i++)
        {
            String text = (String)textLines.elementAt(i);
            drawOutlinedText(gfx, text, 13, 34 + (i - textScroll) * lineSpacing, 0, -1);
        }

    }
    /**
     * Draws the message or tip panel with its bottom near y and up to two lines from textScroll.
     * State 8 uses a full-width box down to the screen bottom; other states fit the box to the
     * first line. A blinking down arrow shows while more than two lines remain.
     */
    private void drawTextPanel(Graphics gfx, int x, int y)
    {
        // panelHeight is two lines of font height + 2, and the box top sits another 15 px above
        // that.
        int panelHeight = (font.getHeight() + 2) << 1, panelY = y - panelHeight - 15;
        gfx.setClip(0, 0, getWidth(), getHeight());
        gfx.setColor(9592579);
        String defaultMessage = "Got one bone.";
        // The first line sets the small box's width; with no text, a fixed string's width is used.
        String currentLine = textLines.size() > 0 ? (String)textLines.elementAt(0) : defaultMessage;
        if(gameState == 8)
        {
            gfx.fillRect(x + 1, panelY + 1, 238, 320 - panelY - 2);
            drawImageClipped(gfx, uiImages[2], x, panelY, new Rect(12, 0, 14, 14));
            drawImageClipped(gfx, uiImages[2], x + 240 - 14, panelY, new Rect(26, 0, 14, 14));
            drawImageClipped(gfx, uiImages[2], x + 240 - 14, 306, new Rect(26, 14, 14, 14));
            drawImageClipped(gfx, uiImages[2], x, 306, new Rect(12, 14, 14, 14));
            // 18 top and bottom edge pieces cross the width; the last is pulled back 8 px (x 210
            // instead of 218) so it meets the right corner.
            for(int k = 0; k < 18; k++)
                if(k != 17)
                {
                    drawImageClipped(gfx, uiImages[2], x + k * 12 + 14, panelY - 5, new Rect(0, 14, 12, 14));
                    drawImageClipped(gfx, uiImages[2], x + k * 12 + 14, 310, new Rect(0, 14, 12, 14));
                } else
                {
                    drawImageClipped(gfx, uiImages[2], x + k * 12 + 6, panelY - 5, new Rect(0, 14, 12, 14));
                    drawImageClipped(gfx, uiImages[2], x + k * 12 + 6, 310, new Rect(0, 14, 12, 14));
                }

            // (320 - panelY) / 24 side pieces go on each side, 12 px apart from panelY + 12.
            int count = (320 - panelY) / 24;
            for(int l = 0; l < count; l++)
            {
                drawImageClipped(gfx, uiImages[2], x - 4, panelY + l * 12 + 12, new Rect(0, 0, 12, 14));
                drawImageClipped(gfx, uiImages[2], x + 240 - 9, panelY + l * 12 + 12, new Rect(0, 0, 12, 14));
            }

        } else
        {
            int stringLen = font.stringWidth(currentLine);

            gfx.fillRect(x + 3, panelY + 3, stringLen + 8, panelHeight / 2 + 10);
            drawImageClipped(gfx, uiImages[2], x, panelY, new Rect(12, 0, 14, 14));
            drawImageClipped(gfx, uiImages[2], x + stringLen, panelY, new Rect(26, 0, 14, 14));
            drawImageClipped(gfx, uiImages[2], x + stringLen, panelY + panelHeight / 2, new Rect(26, 14, 14, 14));
            drawImageClipped(gfx, uiImages[2], x, panelY + panelHeight / 2, new Rect(12, 14, 14, 14));
            // stringLen / 12 edge pieces, the last one pushed against the right corner; with a
            // line narrower than 12 px none are drawn.
            int tileStrip = stringLen / 12;
            for(int m = 0; m < tileStrip; m++)
                if(m != tileStrip - 1)
                {
                    drawImageClipped(gfx, uiImages[2], x + m * 12 + 14, panelY - 5, new Rect(0, 14, 12, 14));
                    drawImageClipped(gfx, uiImages[2], x + m * 12 + 14, panelY + panelHeight / 2 + 4, new Rect(0, 14, 12, 14));
                } else
                {
                    drawImageClipped(gfx, uiImages[2], x + stringLen - 12, panelY - 5, new Rect(0, 14, 12, 14));
                    drawImageClipped(gfx, uiImages[2], x + stringLen - 12, panelY + panelHeight / 2 + 4, new Rect(0, 14, 12, 14));
                }

            int rowStrip = panelHeight / 24 - 1;
            for(int n = 0; n < rowStrip; n++)
            {
                drawImageClipped(gfx, uiImages[2], x - 4, panelY + n * 12 + 12, new Rect(0, 0, 12, 14));
                drawImageClipped(gfx, uiImages[2], x + stringLen + 3, panelY + n * 12 + 12, new Rect(0, 0, 12, 14));
            }

        }

        int lineSpacing = font.getHeight() + 4;
        int startIndex = textScroll;
        int totalLines = textLines.size();
        int endIndex = Math.min(textScroll + 2, totalLines);

        gfx.setColor(268435455);
        for(int i = startIndex; i < endIndex; i++)
        {
            currentLine = (String)textLines.elementAt(i);

            if(i < totalLines)
            {
                int textX = x + (gameState == 8 ? 4 : 1) + 7;
                // Rows are placed by a fixed offset above y; state 8 adds 1 px and other states 4
                // px.
                int textY = y + (i - textScroll - panelHeight / lineSpacing) * lineSpacing - 30 + (gameState == 8 ? 1 : 4);

                drawOutlinedText(gfx, currentLine, textX, textY, 0, 16761656);
            }
        }

        // The arrow shows while textScroll is more than two lines from the end, bobbing 1 px every
        // other tick.
        if(textScroll < totalLines - 2)
            gfx.drawImage(scrollArrow, 226, 310 + frameTick % 2, 20);
    }
    /**
     * Frame shared by the load, description and about screens: tiled background, a border of 17
     * pieces across and 21 down, the menu bar with the current entry's label, and soft-key labels.
     * Yes is left out on the text screens, which only go back.
     */
    private void drawMenuFrame(Graphics gfx)
    {
        drawTitleBackground(gfx);
        String menuNames[] = {
         "Start",
         "Resume",
         "Description",
         "Sound:".concat(soundOn ? "On" : "Off"),
         "About",
         "Exit"
        };
        int centerX = (240 - uiImages[0].getWidth()) >> 1;
        for(int i = 0; i < 17; i++)
        {
            drawImageClipped(gfx, uiImages[2], 22 + i * 12, 16, new Rect(0, 14, 12, 14));
            drawImageClipped(gfx, uiImages[2], 22 + i * 12, 289, new Rect(0, 14, 12, 14));
        }

        for(int j = 0; j < 21; j++)
        {
            drawImageClipped(gfx, uiImages[2], 4, 33 + j * 12, new Rect(0, 0, 12, 14));
            drawImageClipped(gfx, uiImages[2], 223, 33 + j * 12, new Rect(0, 0, 12, 14));
        }

        drawImageClipped(gfx, uiImages[2], 8, 21, new Rect(12, 0, 14, 14));
        drawImageClipped(gfx, uiImages[2], 218, 21, new Rect(26, 0, 14, 14));
        drawImageClipped(gfx, uiImages[2], 8, 285, new Rect(12, 14, 14, 14));
        drawImageClipped(gfx, uiImages[2], 218, 285, new Rect(26, 14, 14, 14));
        gfx.drawImage(uiImages[0], centerX, 11, 20);
        drawOutlinedText(gfx, menuNames[menuIndex], (240 - font.stringWidth(menuNames[menuIndex])) / 2, 15, 0, 16501118);
        if(gameState != 3 && gameState != 4)
            drawOutlinedText(gfx, "Yes", 6, 300, 8537600, 16775013);
        drawOutlinedText(gfx, "No", 240 - font.stringWidth("No") - 6, 300, 8537600, 16775013);
    }
    /**
     * Resets stateTimer and sets how long the current state lasts: 36 ticks for -3, 16 for -2 and
     * -1, 48 for the menu, 32 for play and 8 otherwise. State -3 loads the title image, and the
     * menu and game-over states load the menu images.
     */
    private void loadStateImages() {
        stateTimer = 0;
        stateLimit = gameState == -3 ? 36 : (gameState == -2 ? 16 : (gameState == -1 ? 16 : (gameState == 0 ? 48 : (gameState == 1 ? 32 : 8))));

        if (gameState == -3) {
            this.titleImage = loadImage("m", "/l");
            return;
        }
        if (gameState == -2 || gameState == -1) {
            return;
        }
        if (gameState == 0 || gameState == 44) {
            this.backgroundImage = loadImage("bk_m", "/l");
            this.titleImage = loadImage("l", "/l");
            this.uiImages = new Image[4];
            this.uiImages[0] = loadImage("lb", "/l");
            this.uiImages[1] = loadImage("ls", "/l");
            this.uiImages[2] = loadImage("sk", "/l");
            this.uiImages[3] = loadImage("s+", "/l");
        }
    }
    /**
     * Drops the title, menu bar, arrow and uiImages[3] images before a level loads. The frame skin
     * uiImages[2] and the background stay.
     */
    private void releaseMenuImages() {
        this.titleImage = null;
        this.uiImages[0] = null;
        uiImages[1] = null;
        uiImages[3] = null;
        System.gc();
    }
    /**
     * Grows the loading bar by one pixel and makes the pending repaint finish now, so the bar
     * moves between asset loads on the game thread.
     */
    private void tickLoad() {
        loadStep++;
        this.repaint();
        this.serviceRepaints();
    }
    /**
     * Tiles the background at 64 x 32 px steps, 4 across and 11 down; nothing is drawn when it is
     * not loaded.
     */
    private void drawTitleBackground(Graphics gfx) {
        if (backgroundImage != null) {
            for (int row = 0; row < 11; row++)
                for (int col = 0; col < 4; col++)
                    gfx.drawImage(this.backgroundImage, col << 6, row << 5, 0);
        }
    }
    /**
     * Frees every level sheet except sheet 5, which releaseSprites5 drops separately, plus the
     * item, light, HUD and scroll-arrow images.
     */
    private void releaseLevelImages() {
        this.effectImage = null;
        System.gc();
        for (int idx = 0; idx < 10; idx++) {
            if (idx != 5 && this.sprites != null && this.sprites[idx] != null) {
                for (int k = 0; k < this.sprites[idx].length; k++) {
                    this.sprites[idx][k] = null;
                    System.gc();
                }

                this.sprites[idx] = null;
                System.gc();
            }
        }
        this.itemSheet = null;
        System.gc();
        this.lightImage = null;
        this.iconImages = null;
        this.scrollArrow = null;
        System.gc();
    }
    /**
     * Drops only the creature sheet, so a resume or new level reloads it for the right stage type.
     */
    private void releaseSprites5() {
        if (this.sprites != null) {
            this.sprites[5] = null;
        }
        System.gc();
    }
    /**
     * Loads terrain sheets 0, 1 and 4, projectile images 1..4 of sheet 9, and the item, light, HUD
     * and scroll-arrow images, calling tickLoad between loads to move the progress bar.
     */
    private void loadLevelSprites() {
        tickLoad();

        loadImage("b", "/0");
        tickLoad();

        this.effectImage = loadImage("pic_7", "/5");
        tickLoad();

        // A fresh 10-sheet table replaces the old one. Sheets 2, 3 and 5..8 stay null here; the
        // creature or boss loader fills 5 afterwards.
        this.sprites = new Image[10][];
        this.sprites[0] = new Image[6];
        for (int idx = 0; idx < this.sprites[0].length; idx++) {
            this.sprites[0][idx] = loadImage("pic_" + (idx + 1), "/0");
        }
        tickLoad();

        this.sprites[1] = new Image[10];
        for (int idx = 0; idx < this.sprites[1].length; idx++) {
            // Image 9 of sheet 1 is not loaded and stays null.
            if (idx != 8) {
                this.sprites[1][idx] = loadImage("pic_" + (idx + 1), "/1");
                tickLoad();
            }
        }
        this.itemSheet = loadImage("3", "/0");

        this.sprites[4] = new Image[9];
        for (int idx = 0; idx < this.sprites[4].length; idx++) {
            this.sprites[4][idx] = loadImage("pic_" + (idx + 1), "/4");
            tickLoad();
        }

        // Sheet 9 has 9 slots but only the first four load here; boss stages add more.
        this.sprites[9] = new Image[9];
        for (int idx = 0; idx < 4; idx++) {
            this.sprites[9][idx] = loadImage("9" + (idx + 1), "/9");
            tickLoad();
        }

        this.lightImage = loadImage("z", "/0");
        tickLoad();

        this.iconImages = new Image[5];
        for (int idx = 0; idx < this.iconImages.length; idx++) {
            this.iconImages[idx] = loadImage("i" + (idx + 1), "/9");
            tickLoad();
        }

        this.scrollArrow = loadImage("d", "/9");
        tickLoad();
    }
    /**
     * Creature sheet for ordinary stages; boss stages use loadBossSprites.
     */
    private void loadCreatureSprites() {
        // The menu images are dropped first. Only kinds 0..4 get images, so slots 5 and 6 stay
        // null.
        releaseMenuImages();
        sprites[5] = new Image[7];
        sprites[5][1] = loadImage("pic_2", "/5");
        tickLoad();
        sprites[5][4] = loadImage("pic_5", "/5");
        tickLoad();
        sprites[5][2] = loadImage("pic_3", "/5");
        tickLoad();
        sprites[5][3] = loadImage("pic_4", "/5");
        tickLoad();
        sprites[5][0] = loadImage("pic_1", "/5");
        tickLoad();
    }
    /**
     * For boss stages: drops the menu images, loads sheet 9 slots 0, 1 and 4..7 (kinds 17, 18 and
     * 21..24) and creature images for kinds 0, 1 and 5. Sheet 8 is only allocated.
     */
    private void loadBossSprites() {
        releaseMenuImages();
        sprites[8] = new Image[8];
        for(int i = 0; i < 8; i++)
            if(i != 3 && i != 2)
            {
                sprites[9][i] = loadImage("9" + (i + 1), "/9");
                tickLoad();
            }

        sprites[5] = new Image[7];
        sprites[5][1] = loadImage("pic_2", "/5");
        sprites[5][0] = loadImage("pic_1", "/5");
        sprites[5][5] = loadImage("pic_6", "/5");
        System.gc();
    }
    /**
     * Soft keys from different handsets are folded into -6 (left) and -7 (right). Keys 9, 7 and 0
     * keep their raw codes; everything else becomes a MIDP game action.
     */
    protected final void keyPressed(int key) {
        if (key == 21 || key == -21 || key == -11)
            key = -6;
        else if (key == 22 || key == -22 || key == -8) {
            key = -7;
        }
        int code;
        if (key == -6 || key == -7 || key == KEY_NUM9 || key == KEY_NUM7 || key == KEY_NUM0) {
            code = key;
        } else {
            code = getGameAction(key);
        }
        // During unpaused play the action is also held for repeated movement; every key is queued
        // for handleInput either way.
        if (gameState == 1 && !paused) {
            heldKey = code;
        }
        keyQueue.addElement(new Integer(code));
    }
    protected final void keyReleased(int key) {
        // Any release clears the held action, even if another key is still down.
        this.heldKey = 0;
    }
    /**
     * Pauses play when the canvas is hidden, except while a level is loading; other states are
     * left as they are.
     */
    public final void hideNotify() {
        if (gameState != 1 || loading) {
            return;
        }
        paused = true;
    }
    /**
     * The ending text, in a panel that opens out: heightOffset grows from 7 to 27 over 20 ticks,
     * which widens and lowers the box.
     */
    private void drawEndingPanel(Graphics g) {
        int heightOffset = stateTimer < 20 ? stateTimer + 7 : 27;
        // The left edge is 120 - 3 * heightOffset: 99 at the start and 39 fully open, with the
        // right edge mirrored about 120.
        int left = 120 - heightOffset * 3;
        int top = 150 - (heightOffset << 1) - 2;
        int borderSize = 14;
        int tileSize = 12;
        drawImageClipped(g, uiImages[2], left, top + 20, new Rect(12, 0, borderSize, borderSize));
        drawImageClipped(g, uiImages[2], 240 - left - borderSize, top + 20, new Rect(26, 0, borderSize, borderSize));
        drawImageClipped(g, uiImages[2], 240 - left - borderSize, 300 - top + 20 - 2, new Rect(26, borderSize, borderSize, borderSize));
        drawImageClipped(g, uiImages[2], left, 300 - top + 20 - 2, new Rect(12, borderSize, borderSize, borderSize));
        // Edge piece counts come from the half-width and half-height; a count of 0 draws only the
        // centre pieces.
        int countHorizontal = (120 - left - borderSize) / tileSize;
        int countVertical = (150 - top) / tileSize;
        if (countHorizontal == 0) {
            drawImageClipped(g, uiImages[2], 108, top - 5 + 20, new Rect(0, borderSize, tileSize, borderSize));
            drawImageClipped(g, uiImages[2], 120, top - 5 + 20, new Rect(0, borderSize, tileSize, borderSize));
            drawImageClipped(g, uiImages[2], 120, 300 - top + 2 + 20, new Rect(0, borderSize, tileSize, borderSize));
            drawImageClipped(g, uiImages[2], 108, 300 - top + 2 + 20, new Rect(0, borderSize, tileSize, borderSize));
        } else {
            for (int i = 0; i <= countHorizontal; i++) {
                drawImageClipped(g, uiImages[2], left + i * tileSize + borderSize, top - 5 + 20, new Rect(0, borderSize, tileSize, borderSize));
                drawImageClipped(g, uiImages[2], 240 - (left + i * tileSize + borderSize) - tileSize, top - 5 + 20, new Rect(0, borderSize, tileSize, borderSize));
                drawImageClipped(g, uiImages[2], left + i * tileSize + borderSize, 300 - top + 4 + 20 - 2, new Rect(0, borderSize, tileSize, borderSize));
                drawImageClipped(g, uiImages[2], 240 - (left + i * tileSize + borderSize) - tileSize, 300 - top + 4 + 20 - 2, new Rect(0, borderSize, tileSize, borderSize));
            }
        }
        if (countVertical == 0) {
            drawImageClipped(g, uiImages[2], left - 4, top + borderSize, new Rect(0, 0, tileSize, borderSize));
            drawImageClipped(g, uiImages[2], 240 - left - 8, top + borderSize, new Rect(0, 0, tileSize, borderSize));
        } else {
            for (int j = 0; j <= countVertical; j++) {
                drawImageClipped(g, uiImages[2], left - 4, top + j * tileSize + 12 + 20, new Rect(0, 0, tileSize, borderSize));
                drawImageClipped(g, uiImages[2], 240 - left - 9, top + j * tileSize + 12 + 20, new Rect(0, 0, tileSize, borderSize));
                drawImageClipped(g, uiImages[2], left - 4, 300 - (top + j * tileSize + borderSize) + 20 - 2, new Rect(0, 0, tileSize, borderSize));
                drawImageClipped(g, uiImages[2], 240 - left - 9, 300 - (top + j * tileSize + borderSize) + 20 - 2, new Rect(0, 0, tileSize, borderSize));
            }
        }
        // The text clip follows the opening box, so lines appear as it grows.
        g.setClip(left + 10, top + 20 + 8, heightOffset * 6 - 20, (heightOffset << 2) - 8);
        int lineHeight = font.getHeight();
        // Five lines are shown from textScroll, but never starting past the last five. run
        // advances textScroll every 5 ticks after the first 20.
        int startIndex = Math.min(textLines.size() - 5, textScroll);
        int endIndex = Math.min(startIndex + 5, textLines.size());
        for (int k = startIndex; k < endIndex; k++) {
            String text = (String) textLines.elementAt(k);
            drawOutlinedText(g, text, left + 15, top + 20 + (k - startIndex) * lineHeight + 14, 0, 16761656);
        }
    }
    /**
     * Game loop on its own thread. Each pass advances frameTick, updates the current state, sleeps
     * 50 ms in splash and menu states and 100 ms otherwise, then asks for a repaint and waits for
     * it. Exceptions end the loop after being printed.
     */
    public final void run() {
        try {
            while (running) {
                // Wraps before the counter can overflow; animation phases only use small
                // remainders, so a wrap costs one odd frame at most.
                if (frameTick < 9999999) {
                    frameTick++;
                } else {
                    frameTick = 0;
                }
                // A stage end waits until no tip (state 8) is open. It then opens the save prompt
                // on the last saved slot and moves to the next chapter with stage 0, which
                // startLevel raises to 1.
                if (pendingStageEnd && gameState != 8) {
                    gameState = 11;
                    saveSlot = lastSlot;
                    chapter++;
                    stage = 0;
                    pendingStageEnd = false;
                }

                // Splash states count to stateLimit and then step to the next state; reaching 0
                // starts music and loads the menu images.
                if (gameState < 0) {
                    if (++stateTimer > stateLimit) {
                        gameState++;
                        // Keys pressed during the splash are dropped.
                        this.keyQueue.removeAllElements();

                        if (gameState == 0) {
                            startMusic();
                        }
                        this.loadStateImages();
                    }
                }

                else if (gameState == 0) {
                    // Menu: past the intro (stateLimit 48) the timer parks at 29, which paint
                    // treats as the settled layout. Input is read from tick 3, and at tick 20 the
                    // queue is flushed.
                    if (++stateTimer > stateLimit) {
                        stateTimer = 29;
                    }

                    else if (stateTimer == 20) {
                        this.keyQueue.removeAllElements();
                    }

                    else if (stateTimer > 2) {
                        handleInput();
                    }
                }

                else if (gameState == 1) {
                    if (!loading) {
                        // The first 20 ticks of a stage only show the banner; world logic runs
                        // once stateTimer reaches 20 and stays there.
                        stateTimer = stateTimer < 20 ? stateTimer + 1 : 20;
                        // Sorting here and after the actor pass keeps the draw order and
                        // findActorIndex's search valid after actors move.
                        sortActors(actors);

                        if (stateTimer == 20) {

                            if (!paused) {

                                // Both cooldowns climb one per tick to their caps: 24 for taking
                                // hits, 8 for firing.
                                hurtCooldown = hurtCooldown < 24 ? hurtCooldown + 1 : 24;
                                fireCooldown = fireCooldown < 8 ? fireCooldown + 1 : 8;

                                // Holy water runs down only outside cutscenes; at 0 a message box
                                // ends it.
                                if(actionStep == -1){
                                    holyWaterTimer = holyWaterTimer > 0 ? holyWaterTimer - 1 : 0;
                                }
                                if(holyWaterTimer == 0 && holyWaterActive){
                                    gameState = 88;
                                    textScroll = 0;
                                    wrapText("Holy Water is expired!", 180);
                                    holyWaterActive = false;
                                }
                                handleInput();
                                // Camera pans 16 px per tick toward its target, which cutscene
                                // routes set.
                                if(hero != null){
                                    if (cameraX > targetCameraX) cameraX -= 16;
                                    else if (cameraX < targetCameraX) cameraX += 16;
                                    if (cameraY > targetCameraY) cameraY -= 16;
                                    else if (cameraY < targetCameraY) cameraY += 16;
                                }

                                // actorCount is taken before the pass. Each removal below lowers
                                // both actorIdx and actorCount, so the actor that slides into the
                                // freed index is still visited.
                                int actorCount = actors.size();
                                int actorIdx = 0;
                                actorLoop:
                                while(true)
                                {
                                    if(actorIdx >= actorCount)
                                    {
                                        sortActors(actors);
                                        break;
                                    }
                                    SpawnSettings actor = (SpawnSettings)actors.elementAt(actorIdx);
                                    // A falling object (kind 24) lands when (baseY - 6) / 12
                                    // equals its target row; for row 10 that is baseY 126. It then
                                    // switches to its impact animation once (frame marks this) and
                                    // hits the hero for 40 when the hero is in that row, the
                                    // column test passes and hurtCooldown is 24.
                                    if(actor.kind == 24 && actor.row == (actor.baseY - 6) / 12 && actor.frame != 1)
                                    {
                                        actor.action = 5;
                                        actor.counter = 4;
                                        actor.frame = 1;
                                        if(hero.row == actor.row && (hero.column == actor.column || hero.column == actor.frame) && hurtCooldown == 24)
                                            hitActor(actor, hero, 40);
                                    }
                                    // The boss (kind 5) acts only after its chapter's story flag
                                    // is set: 5 in chapter 2, 6 in chapter 3, 4 in chapters 4 and
                                    // 5.
                                    if(actor.kind != 5)
                                        chooseEnemyAction(actor);
                                    else
                                        if(chapter == 2 && storyFlags[5])
                                            chooseEnemyAction(actor);
                                        else if(chapter == 3 && storyFlags[6])
                                            chooseEnemyAction(actor);
                                        else if(chapter == 4 && storyFlags[4])
                                            chooseEnemyAction(actor);
                                        else if(chapter == 5 && storyFlags[4])
                                            chooseEnemyAction(actor);
                                    // collided[0] is set by the update when the move is blocked;
                                    // collided[1] is set when the actor hit something.
                                    actor.collided[0] = false;
                                    actor.collided[1] = false;
                                    // Tests the actor's movement this tick against tiles and other
                                    // actors, setting collided.
                                    updateActor(actor);
                                    boolean removeFlag;
                                    // Works out whether the actor is removed this tick; each
                                    // removal path leaves the block early with removeFlag set.
                                    resolveBlock:
                                    {
                                        if(actor.collided[0])
                                        {
                                            // The result is not used; the call only advances the
                                            // shared random sequence.
                                            randomInt(100);
                                            // diffX and diffY decide which way a blocked creature
                                            // turns.
                                            int diffX = hero.frame - actor.frame,
                                                diffY = hero.row - actor.row;
                                            if(actor.speedY != 0)
                                            {
                                                if(actor != hero)
                                                {
                                                    // A blocked vertical shot (kind 16 or more) is
                                                    // removed; a blocked creature switches to horizontal
                                                    // movement toward the hero at 4 px per tick and is
                                                    // tested again.
                                                    if(actor.kind >= 16)
                                                    {
                                                        actors.removeElement(actor);
                                                        removeFlag = true;
                                                        break resolveBlock;
                                                    }
                                                    actor.speedX = diffX > 0 ? 4 : -4;
                                                    actor.speedY = 0;
                                                    actor.facing = actor.speedX > 0 ? 0 : (actor.speedX < 0 ? 1 : actor.facing);
                                                    actor.collided[0] = false;
                                                    updateActor(actor);
                                                } else
                                                {
                                                    // the hero slides around a corner when blocked near a tile edge
                                                    int offsetInTile = hero.baseX - (hero.baseX / 16 << 4);
                                                    if(offsetInTile != 4 && offsetInTile != 12)
                                                    {
                                                        removeFlag = false;
                                                        break resolveBlock;
                                                    }
                                                    // 100 is used when the diagonal cell lies outside
                                                    // the map; its magnitude is not below 16, so it
                                                    // never opens a slide.
                                                    byte sideTile = 100;
                                                    if(offsetInTile == 4)
                                                    {
                                                        if(actor.speedY < 0)
                                                        {
                                                            if(hero.row > 0 && hero.column > 0)
                                                                sideTile = tileMap[hero.row - 1][hero.column - 1];
                                                        } else
                                                        if(hero.row < mapRows - 1 && hero.column > 0)
                                                            sideTile = tileMap[hero.row + 1][hero.column - 1];
                                                        if(Math.abs(sideTile) < 16)
                                                            actor.speedX = -4;
                                                    } else
                                                    if(offsetInTile == 12)
                                                    {
                                                        if(actor.speedY < 0)
                                                        {
                                                            if(hero.row > 0 && hero.column < mapCols - 1)
                                                                sideTile = tileMap[hero.row - 1][hero.column + 1];
                                                        } else
                                                        if(hero.row < mapRows - 1 && hero.column < mapCols - 1)
                                                            sideTile = tileMap[hero.row + 1][hero.column + 1];
                                                        if(Math.abs(sideTile) < 16)
                                                            actor.speedX = 4;
                                                    }
                                                    // The slide replaces the vertical move and is tested
                                                    // again at once.
                                                    actor.speedY = 0;
                                                    actor.facing = actor.speedX > 0 ? 0 : (actor.speedX < 0 ? 1 : actor.facing);
                                                    actor.collided[0] = false;
                                                    updateActor(actor);
                                                }
                                            } else
                                            if(actor.speedX != 0)
                                            {
                                                // A horizontal block: non-hero movers turn vertical
                                                // toward the hero, and the hero may step 3 px up or
                                                // down onto a neighbouring row.
                                                byte levelTile = 0;
                                                byte belowTile = 0;
                                                byte aboveTile = 0;
                                                if(actor != hero)
                                                {
                                                    // Shots and pickups (kinds 16..48) are removed when
                                                    // they hit a wall sideways.
                                                    if(actor.kind >= 16 && actor.kind <= 48)
                                                    {
                                                        actors.removeElement(actor);
                                                        removeFlag = true;
                                                        break resolveBlock;
                                                    }
                                                    actor.speedY = diffY > 0 ? 3 : -3;
                                                    actor.speedX = 0;
                                                    actor.facing = actor.speedY > 0 ? 2 : (actor.speedY < 0 ? 3 : actor.facing);
                                                    actor.collided[0] = false;
                                                    updateActor(actor);
                                                } else
                                                {
                                                    // The hero steps up (-3) when the cell ahead-above
                                                    // is walkable and the cell beside it or below it has
                                                    // code 21, and steps down (+3) in the mirrored case.
                                                    // offsetInRow, baseY mod 12, chooses which cell
                                                    // counts as ahead.
                                                    byte frontTile = 100;
                                                    int offsetInRow = hero.baseY - hero.baseY / 12 * 12;
                                                    if(actor.speedX < 0)
                                                    {
                                                        if(hero.row > 0 && hero.column > 0)
                                                            frontTile = offsetInRow == 0 ? tileMap[hero.row - 1][hero.column - 1] : (offsetInRow != 9 && offsetInRow != 6 ? 19 : tileMap[hero.row][hero.column - 1]);
                                                        if(hero.column > 0)
                                                        {
                                                            if(hero.row >= 0)
                                                                levelTile = tileMap[hero.row][hero.column - 1];
                                                            if(hero.row < mapRows - 1)
                                                                belowTile = tileMap[hero.row + 1][hero.column - 1];
                                                            if(hero.row > 0)
                                                                aboveTile = tileMap[hero.row - 1][hero.column - 1];
                                                        }
                                                        if(isWalkable(frontTile) && isPlateTile(levelTile, belowTile))
                                                            actor.speedY = -3;
                                                        if(hero.row < mapRows - 1 && hero.column > 0)
                                                            frontTile = offsetInRow == 0 ? tileMap[hero.row][hero.column - 1] : (offsetInRow == 9 ? tileMap[hero.row + 1][hero.column - 1] : 19);
                                                        if(isWalkable(frontTile) && isPlateTile(levelTile, aboveTile))
                                                            actor.speedY = 3;
                                                    } else
                                                    {
                                                        if(hero.row > 0 && hero.column < mapCols - 1)
                                                            frontTile = offsetInRow == 0 ? tileMap[hero.row - 1][hero.column + 1] : (offsetInRow != 9 && offsetInRow != 6 ? 19 : tileMap[hero.row][hero.column + 1]);
                                                        if(hero.column < mapCols - 1)
                                                        {
                                                            if(hero.row >= 0)
                                                                levelTile = tileMap[hero.row][hero.column + 1];
                                                            if(hero.row < mapRows - 1)
                                                                belowTile = tileMap[hero.row + 1][hero.column + 1];
                                                            if(hero.row > 0)
                                                                aboveTile = tileMap[hero.row - 1][hero.column + 1];
                                                        }
                                                        if(isWalkable(frontTile) && isPlateTile(levelTile, belowTile))
                                                            actor.speedY = -3;
                                                        if(hero.row < mapRows - 1 && hero.column < mapCols - 1)
                                                            frontTile = offsetInRow == 0 ? tileMap[hero.row][hero.column + 1] : (offsetInRow == 9 ? tileMap[hero.row + 1][hero.column + 1] : 19);
                                                        if(isWalkable(frontTile) && isPlateTile(levelTile, aboveTile))
                                                            actor.speedY = 3;
                                                    }
                                                    // A side-step replaces the horizontal move and is
                                                    // tested again at once.
                                                    if(actor.speedY != 0)
                                                    {
                                                        actor.speedX = 0;
                                                        actor.facing = actor.speedY > 0 ? 2 : (actor.speedY < 0 ? 3 : actor.facing);
                                                        actor.collided[0] = false;
                                                        updateActor(actor);
                                                    }
                                                }
                                            }
                                        }
                                        // Any actor above kind 16 that touched something this tick
                                        // (collided[1]) is removed, such as an arrow that hit.
                                        if(actor.kind > 16 && actor.collided[1])
                                        {
                                            actors.removeElement(actor);
                                            removeFlag = true;
                                        } else
                                        {
                                            removeFlag = false;
                                        }
                                    }
                                    // Stepping back keeps the loop from skipping the actor that
                                    // moved into this index.
                                    if(removeFlag)
                                    {
                                        actorIdx--;
                                        actorCount--;
                                    }
                                    // Movement is applied after collision handling, then the cell
                                    // is recomputed: the column from the right edge (baseX + 15)
                                    // and the row from baseY plus an offset per kind. Kind 24
                                    // keeps its target row.
                                    moveActor(actor);
                                    actor.column = (actor.baseX + 15) / 16;
                                    if(actor.kind < 16)
                                        actor.row = (actor.baseY + 2) / 12;
                                    else
                                    if(actor.kind < 32)
                                    {
                                        if(actor.kind != 24)
                                            actor.row = (actor.baseY + 3) / 12;
                                    } else
                                    if(actor.kind < 48)
                                        actor.row = (actor.baseY + 2) / 12;
                                    else
                                    {
                                        // Kinds 48 and above also count total up each tick, and
                                        // kind 64 is filed two columns to the right.
                                        if(actor.kind == 64)
                                            actor.column += 2;
                                        actor.total++;
                                        actor.row = (actor.baseY + 12) / 12;
                                    }
                                    // finished is true once a death animation (action 5) has run
                                    // a full 8 ticks.
                                    boolean finished;
                                    // counter drives animation and timed states; action 7 holds it
                                    // still.
                                    if(actor.action != 7)
                                        actor.counter++;
                                    // Hurt (action 3) lasts 5 ticks, after which the actor snaps
                                    // back to the 8 x 6 px movement grid.
                                    if(actor.action == 3 && actor.counter >= 5)
                                    {
                                        actor.action = 0;
                                        actor.counter = 0;
                                        actor.baseX = (actor.baseX / 8) << 3;
                                        actor.baseY = (actor.baseY / 6) * 6;
                                    }
                                    // Every 8 counter ticks a cycle ends. Dying actors finish;
                                    // others return to idle, except the hero while walking or in
                                    // action 7.
                                    if(actor.counter >= 8)
                                    {
                                        actor.counter = 0;
                                        if(actor.action == 5)
                                        {
                                            if(actor.kind == 0)
                                            {
                                                // With lives at 0, the first death makes it -1 and
                                                // the game is lost; with spare lives the hero
                                                // revives at 100 health with 20 arrows.
                                                if(--lives < 0)
                                                {
                                                    gameState = 44;
                                                    stateTimer = 0;
                                                    finished = true;
                                                } else
                                                {
                                                    actor.health = 100;
                                                    actor.action = 0;
                                                    actor.counter = 0;
                                                    arrows = 20;
                                                    finished = false;
                                                }
                                            } else
                                                finished = true;
                                        } else
                                        {
                                            if(actor.kind != 0 || actor.action != 7 && actor.action != 1)
                                                actor.action = 0;
                                            finished = false;
                                        }
                                    } else
                                    {
                                        finished = false;
                                    }
                                    if(finished)
                                    {
                                        // Each dead creature lowers enemyCount, never below 0, for
                                        // the boss's spawn choices.
                                        if(actor.kind < 16 && --enemyCount < 0)
                                            enemyCount = 0;
                                        int roll = randomInt(100);
                                        // Active actors resolve death by kind. Kinds 1..4 turn
                                        // into pickups of kinds 34, 40, 37 and 39. The boss clears
                                        // cells in chapters 2..4 or ends the game in chapter 5.
                                        // Kinds 21, 23 and 24 have their own handling, and other
                                        // kinds are removed.
                                        if(actor.active)
                                            switch(actor.kind)
                                            {
                                            // Only reached by the hero after its last life;
                                            // stopping the whole pass leaves the game-over state
                                            // as set.
                                            case 0:
                                                gameState = 44;
                                                stateTimer = 0;
                                                hero.counter = 6;
                                                break actorLoop;

                                            case 1:
                                                transformActor(actor, 34);
                                                break;

                                            case 2:
                                                transformActor(actor, 40);
                                                break;

                                            case 3:
                                                transformActor(actor, 37);
                                                break;

                                            case 4:
                                                transformActor(actor, 39);
                                                break;

                                            case 5:
                                                // Before chapter 5, the boss's death clears two
                                                // fixed cells of that chapter's map and removes the
                                                // boss.
                                                if(chapter < 5)
                                                {
                                                    if(chapter == 2)
                                                    {
                                                        tileMap[3][3] = 0;
                                                        tileMap[2][3] = 0;
                                                    } else
                                                    if(chapter == 3)
                                                    {
                                                        tileMap[11][6] = 0;
                                                        tileMap[10][6] = 0;
                                                    } else
                                                    if(chapter == 4)
                                                    {
                                                        tileMap[4][3] = 0;
                                                        tileMap[3][3] = 0;
                                                    }
                                                    actors.removeElement(actor);
                                                    actorIdx--;
                                                    actorCount--;
                                                    break;
                                                }
                                                // Chapter 5 ends the game: the ending text is
                                                // wrapped at 100 px for its narrow panel, and
                                                // freshStart makes the menu require a new game.
                                                gameState = 100;
                                                stateTimer = 0;
                                                wrapText("What a Monster. If 731E is to get hold of its poison, it will be unthinkable.  Jack looked around and found a strange footprint near the wall.Someone else is here?The body in Monster,is that Tian?Fear crept through Jack...To be continued...",
                                                        100);
                                                freshStart = true;
                                                actors.removeElement(actor);
                                                actorIdx--;
                                                actorCount--;
                                                break;

                                            // A finished kind 21 spawn animation turns into an
                                            // inactive kind 1 creature with 20 health.
                                            case 21:
                                                actor.kind = 1;
                                                actor.action = 0;
                                                actor.health = 20;
                                                actor.active = false;
                                                break;

                                            // For kind 23, facing counts the cycles left, 5..14 as
                                            // set by spawnAttack. Each finish spends one and
                                            // restarts the animation, and the hazard is removed
                                            // once it drops below 0.
                                            case 23:
                                                actor.facing--;
                                                if(actor.facing < 0)
                                                {
                                                    enemyCount--;
                                                    actors.removeElement(actor);
                                                    actorIdx--;
                                                    actorCount--;
                                                    break;
                                                }
                                                actor.counter = 0;
                                                break;

                                            // A landed object (kind 24) is removed once its impact
                                            // animation ends.
                                            case 24:
                                                actors.removeElement(actor);
                                                actorIdx--;
                                                actorCount--;
                                                actor.active = false;
                                                break;

                                            default:
                                                actors.removeElement(actor);
                                                actorIdx--;
                                                actorCount--;
                                                actor.active = false;
                                                break;
                                            }
                                        else if(actor.kind == 66)
                                        {
                                            // A finished falling piece (kind 66) leaves code 20 in
                                            // the cell below its own.
                                            actors.removeElement(actor);
                                            tileMap[actor.row + 1][actor.column] = 20;
                                            actorIdx--;
                                            actorCount--;
                                        } else if(actor.kind == 64)
                                        {
                                            // The opened object (kind 64) is removed once its
                                            // animation ends.
                                            actors.removeElement(actor);
                                            actorIdx--;
                                            actorCount--;
                                        } else
                                        {
                                            // fewer arrows left means better odds of dropping a bow
                                            int dropChance = (50 - arrows) / 10 + 3;
                                            // With 20 arrows dropChance is (50 - 20) / 10 + 3 = 6:
                                            // rolls 0..5 drop a bow (41), 6..14 blood (35), 15..17
                                            // holy water (38), and anything else leaves nothing.
                                            if(roll < dropChance){
                                                transformActor(actor, 41);
                                            } else if(roll < dropChance * 5 / 2){
                                                transformActor(actor, 35);
                                            } else if(roll < dropChance * 3){
                                                transformActor(actor, 38);
                                            } else {
                                                actors.removeElement(actor);
                                                actorIdx--;
                                                actorCount--;
                                            }
                                        }
                                    }
                                    actorIdx++;
                                }
                                // Every 4 ticks the crack moves one row down. A cell of magnitude
                                // above 16 turns into code 5 and the crack goes on; the first
                                // other cell turns into 6 and stops it, as does the bottom of the
                                // map.
                                if(crackX != -1 && crackY != -1 && frameTick % 4 == 0)
                                {
                                    if(++crackY < tileMap.length && Math.abs(tileMap[crackY][crackX]) > 16)
                                    {
                                        tileMap[crackY][crackX] = 5;
                                    } else
                                    {
                                        if(crackY < tileMap.length)
                                            tileMap[crackY][crackX] = 6;
                                        crackX = -1;
                                    }
                                }
                                // Cutscene script. At tick 8 the hero stops and the route is
                                // built. Each segment then spends 16 ticks for the camera to move
                                // to its point, plus its pathCosts ticks, with an effect at the
                                // end; type 1 adds a second effect 8 ticks later. The last segment
                                // pans back. With costs [3, 5]: camera to point 0 at tick 16,
                                // effect at 19, follow-up at 27, camera back at 35, and the
                                // cutscene ends at tick 41.
                                routeStep:
                                if(actionStep != -1)
                                {
                                    if(++actionStep == 8)
                                    {
                                        hero.speedX = 0;
                                        hero.speedY = 0;
                                        hero.action = 0;
                                        // The route list depends on the object used; types 2 and 3
                                        // also replace the object's cell with its opened code (78
                                        // or 76).
                                        if(actionType == 1)
                                            buildRoute(routeLists[2]);
                                        else if(actionType == 2)
                                        {
                                            tileMap[targetTile.width][targetTile.height] = 78;
                                            buildRoute(routeLists[0]);
                                        } else if(actionType == 3)
                                        {
                                            tileMap[targetTile.width][targetTile.height] = 76;
                                            buildRoute(routeLists[1]);
                                        }
                                    } else
                                    {
                                        // At tick 20 a type 2 route turns its own cell into 73,
                                        // the final pose of the rising overlay.
                                        if(actionStep == 20){
                                            switch(actionType){
                                                case 2:
                                                    tileMap[currentRoute.rowIndex][currentRoute.columnIndex] = 73;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if(actionStep > 8)
                                        {
                                            // The loop rebuilds each segment's start and end ticks
                                            // from pathCosts on every tick and acts only on the
                                            // one matching tick.
                                            int stepCount = pathCosts.size();
                                            int startStep = 16;
                                            Vector pointVector = currentRoute.points;
                                            for(int sIdx = 0; sIdx < stepCount; sIdx++)
                                            {
                                                int endStep = startStep + ((Integer)pathCosts.elementAt(sIdx)).intValue();
                                                // Segments are 16 ticks apart except after the last,
                                                // whose end is also where the loop runs out.
                                                int nextStartStep = endStep + (sIdx == stepCount - 1 ? 0 : 16);
                                                if(actionStep == startStep)
                                                {
                                                    if(sIdx == stepCount - 1)
                                                    {
                                                        targetCameraX = savedCameraX;
                                                        // The camera's y target is rounded down to 16 px so
                                                        // the 16 px pan steps land on it exactly.
                                                        targetCameraY = savedCameraY / 16 << 4;
                                                        break routeStep;
                                                    }
                                                    // Types 2 and 3 store two points per segment and
                                                    // type 1 one, the same step buildRoute used.
                                                    GridPoint centerPoint = (GridPoint)pointVector.elementAt(actionType != 1 ? sIdx * 2 : sIdx);
                                                    // The point's row is turned into pixels at 12 px per
                                                    // row and rounded down to 16. The camera aims to put
                                                    // the point at screen (112, 160), clamped to the
                                                    // map: a point at column 20, row 20 gives centre
                                                    // (320, 240) and target (208, 80).
                                                    int centerX = centerPoint.posX << 4,
                                                        centerY = centerPoint.posY * 12 / 16 << 4,
                                                        offsetX = centerX - 112,
                                                        offsetY = centerY - 160;

                                                    targetCameraX = Math.min(mapWidth - 240, Math.max(0, offsetX));
                                                    targetCameraY = Math.min(mapHeight - 320, Math.max(0, offsetY)) / 16 << 4;
                                                    break routeStep;
                                                }
                                                if(actionStep == endStep)
                                                {
                                                    switch(actionType)
                                                    {
                                                    // Type 1 places code 77, which plays a sliding
                                                    // animation, and records the tick for its slices.
                                                    case 1:
                                                        if(sIdx != stepCount - 1)
                                                        {
                                                            GridPoint p1 = (GridPoint)pointVector.elementAt(sIdx);
                                                            int r1 = p1.posY;
                                                            int c1 = p1.posX;
                                                            tileMap[r1][c1] = 77;
                                                            lastStepIndex = endStep;
                                                        }
                                                        break;

                                                    // Type 2 clears both cells and puts two kind 66
                                                    // pieces 24 px above them with horizontal speeds -2
                                                    // and 2. They start in the dying pose, so they
                                                    // finish after one cycle.
                                                    case 2:
                                                        if(sIdx != stepCount - 1)
                                                        {
                                                            GridPoint p1 = (GridPoint)pointVector.elementAt(sIdx * 2);
                                                            GridPoint p2 = (GridPoint)pointVector.elementAt(sIdx * 2 + 1);
                                                            int r1 = p1.posY;
                                                            int c1 = p1.posX;
                                                            int r2 = p2.posY;
                                                            int c2 = p2.posX;
                                                            tileMap[r1][c1] = 0;
                                                            tileMap[r2][c2] = 0;
                                                            SpawnSettings s1 = new SpawnSettings(c1 << 4, r1 * 12 - 24, -2, 0, 66, false);
                                                            SpawnSettings s2 = new SpawnSettings(c2 << 4, r2 * 12 - 24, 2, 0, 66, false);
                                                            s1.action = 5;
                                                            s2.action = 5;
                                                            insertActor(actors, s1);
                                                            insertActor(actors, s2);
                                                        }
                                                        break;

                                                    // Type 3 turns both cells of the pair into code 74.
                                                    case 3:
                                                        if(sIdx != stepCount - 1)
                                                        {
                                                            GridPoint p1 = (GridPoint)pointVector.elementAt(sIdx * 2);
                                                            tileMap[p1.posY][p1.posX] = 74;
                                                            p1 = (GridPoint)pointVector.elementAt(sIdx * 2 + 1);
                                                            tileMap[p1.posY][p1.posX] = 74;
                                                        }
                                                        break;

                                                    default:
                                                        break;
                                                    }
                                                    break routeStep;
                                                }
                                                // Eight ticks after a type 1 effect, code 8 and -8
                                                // replace the sliding cell and the one to its right.
                                                if(actionStep == endStep + 8)
                                                {
                                                    if(actionType == 1 && sIdx != stepCount - 1)
                                                    {
                                                        GridPoint p1 = (GridPoint)pointVector.elementAt(sIdx);
                                                        int r1 = p1.posY;
                                                        int c1 = p1.posX;
                                                        tileMap[r1][c1] = 8;
                                                        tileMap[r1][c1 + 1] = -8;
                                                    }
                                                    break routeStep;
                                                }
                                                // A tick inside this segment's span that needs no
                                                // action just waits.
                                                if(actionStep < nextStartStep)
                                                {
                                                    break routeStep;
                                                }
                                                startStep = nextStartStep;
                                            }

                                            // Past every segment: the cutscene ends and its costs
                                            // are cleared for the next one.
                                            actionStep = -1;
                                            pathCosts.removeAllElements();
                                        }
                                    }
                                }

                                // Code 71 hurts the hero for 60 when the hero stands on it while
                                // frameTick % 16 is outside 5..11, the part of the cycle where its
                                // bobbing image is low.
                                if(lightTimer == 0)
                                {
                                    int heroCol = hero.baseX / 16;
                                    int heroRow = (hero.baseY + 2) / 12;
                                    if(heroCol > 0 && heroCol < mapCols && heroRow > 0 && heroRow < mapRows && Math.abs(frameTick % 16 - 8) > 3 && hurtCooldown == 24
                                            && tileMap[heroRow][heroCol] == 71 && Math.abs(frameTick % 16 - 8) > 3)
                                    {
                                        hitActor(null, hero, 60);
                                        hurtCooldown = 0;
                                    }
                                }
                                if(lightTimer != 0)
                                    lightTimer++;
                                // Battery light runs down only outside cutscenes; when it runs
                                // out, the normal light radius returns and a message opens.
                                if(batteryTimer != 0 && actionStep == -1 && --batteryTimer == 0){
                                    lightRadius = 50;
                                    gameState = 88;
                                    textScroll = 0;
                                    wrapText("Battery Flat!", 100);
                                }
                                // The hero's cell triggers events. Code 19 directly above refills
                                // arrows to 50, and codes 113..127 are signs.
                                if(hero.row >= 0 && hero.row < mapRows && hero.column > 0 && hero.total < mapCols)
                                {
                                    byte tile = tileMap[hero.row][hero.column];
                                    byte tileA = 0;
                                    if(hero.row > 0)
                                        tileA = tileMap[hero.row - 1][hero.column];
                                    if(tileA == 19 && arrows < 50){
                                        arrows = 50;
                                        gameState = 88;
                                        textScroll = 0;
                                        wrapText("Got 50 arrows", 180);
                                    }
                                    if(tile > 112 && tile < 128)
                                    {
                                        // The sign index is code - 113. Sign 11 opens the save
                                        // prompt, sign 10 does nothing, and others show their
                                        // chapter's tip once per level, since storyFlags records
                                        // it.
                                        int sign = tile - 113;
                                        if(sign == 11){
                                            gameState = 11;
                                            saveSlot = lastSlot;
                                        }else if(sign != 10 && !storyFlags[sign])
                                        {
                                            // State 8 shows the tip in the full-width panel until
                                            // handleInput closes it.
                                            gameState = 8;
                                            String tipArray[] = null;
                                            if(chapter == 1)
                                            {
                                                tipArray = new String[] {
                                                        "A secret path in the Tomb.",
                                                        "Is that keyhole? I can open it with a sharp object",
                                                        "Will Monster come out from the \nbottom of the coffin?",
                                                        "The skull should be the control of\n the security setting.\n Find some hard to try.",
                                                        "Bronze Ring...Tie a rope on it to \nrepel down?",
                                                        "Careful with that sharp tool.",
                                                        "Tian is looking for 'Mother of all \npoisons'.  What is it?",
                                                        "Where would these stairs lead to?",
                                                        "How to switch this off?",
                                                        "One is turnable but one not...\numm..."
                                                };
                                            } else
                                            if(chapter == 2)
                                            {
                                                tipArray = new String[] {
                                                        "One more level down.  Even this \nleads me to Hell, I will bring Tian \nback.",
                                                        "But, if Tian has already got through\n, he would have turned off the \nsecurity system.",
                                                        "",
                                                        "Hope I have a cigarette to smoke.",
                                                        "Stinky!  Can't breath.",
                                                        "This mummy is different from the \nrest."
                                                };
                                            } else
                                            if(chapter == 3)
                                            {
                                                tipArray = new String[] {
                                                        "Blood Bats!  Show me your teeth, \nI need it to be a key.",
                                                        "Tough to open the statue...",
                                                        "So many stone doors.  Treasures in there?",
                                                        "Holy Water helps to kill those \nmonsters.",
                                                        "These statues all facing wall. \nFeeling remorse?",
                                                        "More stinky! Must be another \nmummy!",
                                                        "You again?"
                                                };
                                            } else
                                            if(chapter == 4)
                                            {
                                                tipArray = new String[] {
                                                        "Ha, I think I am used to this place.",
                                                        "I am complete confused with this \nplace.",
                                                        "A long hallway...",
                                                        "Oh, dizzy!",
                                                        "Haha, old friend, good to meet again. (the stench is getting stronger)\nMummy, ssssss"
                                                };
                                            } else
                                            if(chapter == 5)
                                            {
                                                tipArray = new String[] {
                                                        "Have gone through 4 chambers \nand still could not find Tian.\n Has he been here?",
                                                        "Wow, deep chute!",
                                                        "The statue is starring at me.",
                                                        "Too many these weird rooms!",
                                                        "Jack: That monster gives me a \nbad feeling!!\nMonster:  Ha Ha, I am...\nJack: Japanese?  He is speaking \nJapanese?  Egyptian mummy speaks \nJapanese??\nMonster: I am Tian, Save me.\nJack: Tian?  You are Tian?\nMonster: sssssss\nJack: Tian has been swallowed by\n the mummy!\nJack: He is coming!!\n"
                                                };
                                            }
                                            textScroll = 0;
                                            // Wrapped at 190 px to fit the full-width panel.
                                            wrapText(tipArray[sign], 190);
                                            storyFlags[sign] = true;
                                        }
                                    }
                                }
                            } else
                            {
                                // While paused only input is read, so fire can unpause.
                                handleInput();
                            }
                        }
                    }
                }

                else if (gameState == 9) {
                    // The inventory marquee moves one step per tick and wraps after descScrollMax.
                    if (++descScroll > descScrollMax) {
                        descScroll = 0;
                    }
                    this.handleInput();
                }

                else if (gameState == 44) {
                    // Game over shows for 20 ticks, then returns to the menu, drops the creature
                    // sheet, loads the menu images and requires a new game.
                    if (++stateTimer == 20) {
                        gameState = 0;
                        stateTimer = 0;
                        this.sprites[5] = null;
                        System.gc();
                        this.loadStateImages();

                        freshStart = true;
                    }
                }

                else if (gameState == 100) {
                    // Ending: after 20 ticks the text scrolls one line every 5 ticks, and input is
                    // read so fire can leave once it has scrolled through.
                    if (++stateTimer > 20) {
                        if (stateTimer % 5 == 0) {
                            textScroll++;
                        }
                        this.handleInput();
                    }
                }

                else {
                    // The remaining states only react to keys.
                    this.handleInput();
                }

                // Splash and menu states tick every 50 ms, everything else every 100 ms.
                if (gameState <= 0) {
                    sleepMillis(50L);
                } else {
                    sleepMillis(100L);
                }

                // serviceRepaints returns after the frame is painted, so the next update does not
                // start while paint is still drawing.
                this.repaint();
                this.serviceRepaints();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Inserts at the index findActorIndex reports for the actor's cell, keeping the list in cell
     * order; an equal key puts it beside an actor of the same cell.
     */
    private static void insertActor(Vector list, SpawnSettings actor)
    {
        list.insertElementAt(actor, findActorIndex(list, actor, true));
    }
    /**
     * Selection sort by cell (row, column), ties broken by pixel position. Later elements are
     * drawn on top, so lower rows cover higher ones. The key uses a 1024 stride, for example row
     * 3, column 5 gives 3077.
     */
    private static void sortActors(Vector vector)
    {
        int count = vector.size();
        for(int sortPass = 0; sortPass < count - 1; sortPass++)
        {
            SpawnSettings first = (SpawnSettings)vector.elementAt(sortPass);
            int minKey1 = (first.row << 10) + first.column;
            // The second key is pixel y, then x, with the same 1024 stride, so within one cell the
            // actor higher on screen comes first.
            int minKey2 = (first.baseY << 10) + first.baseX;
            int selectedIdx = sortPass;
            for(int passIdx = sortPass + 1; passIdx < count; passIdx++)
            {
                SpawnSettings candidate = (SpawnSettings)vector.elementAt(passIdx);
                int candidateKey1 = (candidate.row << 10) + candidate.column;
                if(minKey1 > candidateKey1)
                {
                    selectedIdx = passIdx;
                    minKey1 = candidateKey1;
                    minKey2 = (candidate.baseY << 10) + candidate.baseX;
                } else
                if(minKey1 == candidateKey1)
                {
                    int candidateKey2 = (candidate.baseY << 10) + candidate.baseX;
                    if(minKey2 > candidateKey2)
                    {
                        selectedIdx = passIdx;
                        minKey2 = candidateKey2;
                    }
                }
            }

            // A swap rather than a shift, so actors with equal keys can change order between
            // passes.
            if(selectedIdx != sortPass)
            {
                vector.setElementAt(vector.elementAt(selectedIdx), sortPass);
                vector.setElementAt(first, selectedIdx);
            }
        }

    }
    /**
     * Binary search on row * rowStride + column. With forInsert true it returns the insertion
     * index; with forInsert false it returns -1 when no actor has that cell. Any actor in the
     * matching run may be returned.
     */
    private static int findActorIndex(Vector list, SpawnSettings s, boolean forInsert)
    {
        int size = list.size();
        if(size == 0)
        {
            if(forInsert)
                return 0;
            else
                return -1;
        }
        int minIdx = 0;
        int maxIdx = size - 1;
        // The key uses rowStride (36): row 3, column 5 gives 113.
        int index = s.row * rowStride + s.column;
        do
        {
            int midIdx = (minIdx + maxIdx) / 2;
            SpawnSettings middle = (SpawnSettings)list.elementAt(midIdx);
            int middleKey = middle.column + rowStride * middle.row;
            if(index < middleKey)
                maxIdx = midIdx - 1;
            else
            if(index > middleKey)
                minIdx = midIdx + 1;
            else
                return midIdx;
        } while(minIdx <= maxIdx);
        // When no actor has the key, minIdx is where it would go in order.
        if(forInsert)
            return minIdx;
        else
            return -1;
    }
    /**
     * Collision box: the actor's position, the frame width from its sheet's rect and a fixed
     * height of 3 px. Kinds 48 and above use a 32 px width.
     */
    private static Rect actorRect(SpawnSettings s)
    {
        Rect r = new Rect(0, 25, 32, 3);
        if(s.kind < 16)
            r = spriteRects[5][s.kind];
        else
        if(s.kind < 32)
            r = spriteRects[9][s.kind - 17];
        else
        if(s.kind < 48)
            r = spriteRects[3][s.kind - 33];
        return new Rect(s.baseX, s.baseY, r.width, 3);
    }
    /**
     * Finds the route whose cell is targetTile in the given list and fills pathCosts with one
     * duration per segment: the larger of the row and column distance from the previous point,
     * starting at the camera's cell (pixels / 16), plus the way back. For points (5, 2) and (9, 4)
     * with the camera cell at (0, 0), the costs are 5, 4 and 9.
     */
    private static void buildRoute(Vector routes)
    {
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        int startCol = cameraX / 16,
            startRow = cameraY / 16;
        GridPoint lastPoint = new GridPoint(startCol, startRow);
        for(int i = 0; i < routes.size(); i++)
        {
            Tile t = (Tile)routes.elementAt(i);
            if(t.rowIndex == targetTile.width && t.columnIndex == targetTile.height)
            {
                currentRoute = t;
                Vector points = t.points;
                int pointCount = points.size();
                // Types 2 and 3 store points in pairs and only the first of each pair counts for
                // distance.
                int pointStep = actionType != 1 ? 2 : 1;
                for(int j = 0; j < pointCount; j += pointStep)
                {
                    GridPoint p = (GridPoint)points.elementAt(j);
                    int deltaRow = Math.abs(p.posY - lastPoint.posY);
                    int deltaCol = Math.abs(p.posX - lastPoint.posX);
                    pathCosts.addElement(new Integer(Math.max(deltaRow, deltaCol)));
                    lastPoint = p;
                }
                GridPoint startPoint = new GridPoint(startCol, startRow);
                int rowDiff = Math.abs(startPoint.posY - lastPoint.posY);
                int colDiff = Math.abs(startPoint.posX - lastPoint.posX);
                pathCosts.addElement(new Integer(Math.max(rowDiff, colDiff)));
                return;
            }
        }
    }
    /**
     * True when either cell has magnitude 21; the hero's vertical side-step in run needs one next
     * to the blocked path.
     */
    private static boolean isPlateTile(int first, int second)
    {
        if(Math.abs(first) == 21 || Math.abs(second) == 21)
            return true;
        else
            return false;
    }
    /**
     * Open cells have magnitude below 16, and sign codes 113..127 are open too. 19 and 100, used
     * for cells that are missing or not in line, are not open.
     */
    private static boolean isWalkable(int tile)
    {
        if(Math.abs(tile) < 16 || tile > 112 && tile < 128)
            return true;
        else
            return false;
    }

    /**
     * Applies the result of attacker touching target: arrows (17) hit creatures, and creature
     * attacks and kinds 1, 4, 5 hurt the hero only when hurtCooldown is at 24. The boss can be
     * hit only after that chapter's story flag is set.
     */
    private void handleCollision(SpawnSettings attacker, SpawnSettings target)
    {
        if(attacker.kind == 17)
        {
            if(target.kind < 16 && target.kind > 0)
            {
                // The boss takes arrow hits only once its chapter's flag is set, the same flags
                // that let it act.
                if(target.kind != 5) {
                    attacker.collided[1] = true;
                    hitActor(attacker, target, 20);
                }
                else if(chapter == 2 && storyFlags[5] || chapter == 3 && storyFlags[6] || chapter == 4 && storyFlags[4] || chapter == 5 && storyFlags[4])
                {
                    attacker.collided[1] = true;
                    hitActor(attacker, target, 20);
                }
            }
        } else
        if(attacker.kind > 17)
        {
            // Enemy shots and every other attacker above kind 17 hurt the hero: kind 25 for 60,
            // the rest for 20.
            if(target.kind == 0) {
                attacker.collided[1] = true;
                if(hurtCooldown == 24){
                    hitActor(attacker, target, attacker.kind == 25 ? 60 : 20);
                    hurtCooldown = 0;
                }
            }
        } else
        if(attacker.kind == 1)
        {
            attacker.collided[1] = true;
            if(target.kind == 0 && hurtCooldown == 24 && target.action != 7)
            {
                hitActor(attacker, target, 20);
                hurtCooldown = 0;
            }
        } else
        if(attacker.kind == 4)
        {
            if (target.kind == 0 && target.action != 7) {
                attacker.collided[1] = true;
                if (hurtCooldown == 24) {
                    hitActor(attacker, target, 40);
                    hurtCooldown = 0;
                }
            }
        } else
        if(attacker.kind == 5)
        {
            if(target.kind == 0)
            {
                attacker.collided[1] = true;
                if(hurtCooldown == 24 && target.action != 7){
                    hitActor(attacker, target, 20);
                    hurtCooldown = 0;
                }
            }
        } else
        {
            // Kind 7 passes through kind 23.
            if(attacker.kind == 7 && target.kind == 23)
                return;
            // The hero touching a pickup collects it; touching anything else marks only that it
            // touched something.
            if(attacker.kind == 0)
            {
                if(target.kind == 34)
                    pickUpItem(target, "Got Bat's tooth");
                else if (target.kind == 35) {
                    pickUpItem(target, "Got Blood Bag");
                } else
                if(target.kind == 36)
                    pickUpItem(target, "Got Battery");
                else
                if(target.kind == 37)
                    pickUpItem(target, "Got Shroud");
                else if(target.kind == 38)
                    pickUpItem(target, "Got Holy Water");
                else
                if(target.kind == 39)
                    pickUpItem(target, "Got Beetle Shell");
                else
                if(target.kind == 40)
                    pickUpItem(target, "Got Bone");
                else if(target.kind == 41){
                    pickUpItem(target, "Got Bow and Arrow");
                    // A bow adds 15..29 arrows, capped at 50.
                    arrows += randomInt(15)+15;
                    arrows = Math.min(arrows, 50);
                }
                else
                    attacker.collided[1] = true;
            } else
            {
                attacker.collided[1] = true;
            }
        }
        // Kind 67 is never marked as touching, so contact does not remove it.
        if(attacker.kind == 67)
            attacker.collided[1] = false;
    }
    /**
     * Counts the item (the bow is left out) with a cap of 9, sets the pickup dying so run removes
     * it when its counter next passes 8, and opens a message box.
     */
    private void pickUpItem(SpawnSettings s, String text)
    {
        if(s.kind != 41)
        {
            items[s.kind - 33]++;
            if(items[s.kind - 33] > 9)
                items[s.kind - 33] = 9;
        }
        s.action = 5;
        s.counter = 100;
        gameState = 88;
        lastItemType = s.kind - 33;
        textScroll = 0;
        wrapText(text, 180);
    }
    /**
     * Tests the actor's tiles for its current speed, then checks its leading edge against nearby
     * actors. Creatures test tiles only when on a cell edge, and everything else every call.
     * Neighbours are scanned outward from the actor's list position in both directions, and a scan
     * stops once rows differ by more than 2.
     */
    private void updateActor(SpawnSettings actor)
    {
        // Falling objects, the opened object and falling pieces have no collision.
        if(actor.kind == 24)
            return;
        if(actor.kind == 66 || actor.kind == 64)
            return;
        if(actor.kind < 16)
        {
            if(actor.baseX % 16 == 0)
                checkHorizontalBlock(actor);
            if(actor.baseY % 12 == 0)
                checkVerticalBlock(actor);
        } else
        {
            checkHorizontalBlock(actor);
            checkVerticalBlock(actor);
        }
        Rect boundary = actorRect(actor);
        // The hero's arrow box reaches 9 px higher than its rect.
        if(actor.kind == 17)
        {
            boundary.y -= 9;
            boundary.height += 9;
        }
        // Kind 23 tests only a 12x12 box against a 6x6 part of the hero, and only while the hero
        // can be hurt.
        if(actor.kind == 23)
        {
            Rect rect = new Rect(actor.baseX, actor.baseY - 9, 12, 12);
            Rect rect2 = actorRect(hero);
            rect2 = new Rect(rect2.x + 5, rect2.y, 6, 6);
            if(rectsOverlap(rect2, rect) && hurtCooldown == 24)
                handleCollision(actor, hero);
            return;
        }
        // Each direction tests the mover's box against a strip on the neighbour's facing side: its
        // top when moving down, below it when moving up, its left edge when moving right and its
        // right edge when moving left.
        if(actor.speedY > 0)
        {
            int backIdx = actors.indexOf(actor);
            int forwardIdx = backIdx;
            while(backIdx != 0)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(--backIdx);
                // Neighbours with a negative counter (spawn delay), kind 24 or action 10 are
                // skipped, and dying ones are not hit.
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x + 5, otherRect.y - 3, 6, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.total >= actor.total - 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
            while(forwardIdx != actors.size() - 1)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(++forwardIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x + 5, otherRect.y - 3, 6, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.total <= actor.total + 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
        } else
        if(actor.speedY < 0)
        {
            int backIdx = actors.indexOf(actor);
            int forwardIdx = backIdx;
            while(backIdx != 0)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(--backIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x + 5, otherRect.y + 3, 6, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.total >= actor.total - 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
            while(forwardIdx != actors.size() - 1)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(++forwardIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x + 5, otherRect.y + 3, 6, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.total <= actor.total + 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
        } else
        if(actor.speedX > 0)
        {
            int backIdx = actors.indexOf(actor);
            int forwardIdx = backIdx;
            while(backIdx != 0)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(--backIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x - 4, otherRect.y, 4, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.total >= actor.total - 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
            while(forwardIdx != actors.size() - 1)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(++forwardIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x - 4, otherRect.y, 4, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.total <= actor.total + 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
        } else
        if(actor.speedX < 0)
        {
            int backIdx = actors.indexOf(actor);
            int forwardIdx = backIdx;
            while(backIdx != 0)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(--backIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x + otherRect.width, otherRect.y, 4, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.total >= actor.total - 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
            while(forwardIdx != actors.size() - 1)
            {
                SpawnSettings other = (SpawnSettings)actors.elementAt(++forwardIdx);
                if(other.counter >= 0 && other.kind != 24 && other.action != 10)
                {
                    Rect otherRect = actorRect(other);
                    Rect contact = new Rect(otherRect.x + otherRect.width, otherRect.y, 4, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.total <= actor.total + 2 && rectsOverlap(contact, boundary) && other.action != 5)
                        handleCollision(actor, other);
                }
            }
        }
    }
    /**
     * Sets collided[0] when moving up or down into a blocking cell in either column the actor
     * overlaps, or at the top or bottom row. Magnitudes 17..95 block except 71 and 74. Codes 5..7
     * block too, except for the hero when it is on a cell edge, which clears the flag instead.
     */
    private static void checkVerticalBlock(SpawnSettings s)
    {
        if(s == null)
            return;
        if(s.speedY > 0)
        {
            int column1 = s.baseX / 16;
            // baseX + 15 reaches the next column whenever the actor is not on a cell edge, so both
            // columns it covers are checked.
            int column2 = (s.baseX + 15) / 16;
            int row = s.baseY / 12;
            if(row != tileMap.length - 1)
            {
                byte tile0 = tileMap[row + 1][column1];
                byte tile1 = tileMap[row + 1][column2];
                if(Math.abs(tile0) > 16 && Math.abs(tile0) < 96 || Math.abs(tile1) > 16 && Math.abs(tile1) < 96)
                {
                    if(tile0 != 71 && tile1 != 71 && tile0 != 74 && tile1 != 74)
                        s.collided[0] = true;
                } else
                if(s.kind == 0 && s.baseX % 16 == 0)
                    s.collided[0] = false;
                else
                if(tile0 > 4 && tile0 < 8 || tile1 > 4 && tile1 < 8)
                    s.collided[0] = true;
            } else
            {
                s.collided[0] = true;
            }
        }
        if(s.speedY < 0)
        {
            int column1 = s.baseX / 16;
            int column2 = (s.baseX + 15) / 16;
            int row = s.baseY / 12;
            if(row != 0)
            {
                byte tile0 = tileMap[row - 1][column1];
                byte tile1 = tileMap[row - 1][column2];
                if(Math.abs(tile0) > 16 && Math.abs(tile0) < 96 || Math.abs(tile1) > 16 && Math.abs(tile1) < 96)
                {
                    if(tile0 != 71 && tile1 != 71 && tile0 != 74 && tile1 != 74)
                        s.collided[0] = true;
                } else
                if(s.kind == 0 && s.baseX % 16 == 0)
                    s.collided[0] = false;
                else
                if(tile0 > 4 && tile0 < 8 || tile1 > 4 && tile1 < 8)
                    s.collided[0] = true;
            } else
            {
                s.collided[0] = true;
            }
        }
    }
    /**
     * Sets collided[0] for horizontal moves, checking the cells beside the actor at rows baseY /
     * 12 and (baseY + 6) / 12. Codes 5 and 6 block here, but 7 does not, and the first and last
     * columns count as walls.
     */
    private static void checkHorizontalBlock(SpawnSettings s)
    {
        if(s == null)
            return;
        if(s.speedX > 0)
        {
            int column = s.baseX / 16;
            int row1 = s.baseY / 12;
            int row2 = (s.baseY + 6) / 12;
            if(column != tileMap[0].length - 1)
            {
                byte tile0 = tileMap[row1][column + 1];
                byte tile1 = tileMap[row2][column + 1];
                if(Math.abs(tile0) > 16 && Math.abs(tile0) < 96 || Math.abs(tile1) > 16 && Math.abs(tile1) < 96)
                {
                    if(tile0 != 71 && tile1 != 71 && tile0 != 74 && tile1 != 74)
                        s.collided[0] = true;
                } else
                if(tile0 > 4 && tile0 < 7 || tile1 > 4 && tile1 < 7)
                    s.collided[0] = true;
            } else
            {
                s.collided[0] = true;
            }
        }
        if(s.speedX < 0)
        {
            int column = s.baseX / 16;
            int row1 = s.baseY / 12;
            int row2 = (s.baseY + 6) / 12;
            if(column != 0)
            {
                byte tile0 = tileMap[row1][column - 1];
                byte tile1 = tileMap[row2][column - 1];
                if(Math.abs(tile0) > 16 && Math.abs(tile0) < 96 || Math.abs(tile1) > 16 && Math.abs(tile1) < 96)
                {
                    if(tile0 != 71 && tile1 != 71 && tile0 != 74 && tile1 != 74)
                    {
                        if(s.kind == 0)
                        {
                            // the hero walking into tile 26 ends the stage
                            if(Math.abs(tile0) != 26 && Math.abs(tile1) != 26)
                                s.collided[0] = true;
                            else
                                pendingStageEnd = true;
                        } else
                        {
                            s.collided[0] = true;
                        }
                    }
                } else
                if(tile0 > 4 && tile0 < 7 || tile1 > 4 && tile1 < 7)
                    s.collided[0] = true;
            } else
            {
                s.collided[0] = true;
            }
        }
    }
    /**
     * Subtracts damage from health and puts the target into the hurt or dying state. A
     * hurt target is knocked 2 px along the source's motion. No damage is applied during
     * cutscenes.
     */
    private void hitActor(SpawnSettings source, SpawnSettings target, int damage)
    {
        if(actionStep != -1)
            return;
        target.action = 3;
        target.counter = 0;
        target.health -= damage;
        if(target.health <= 0) {
            target.action = 5;
            target.counter = 0;
        }
        if(source != null)
            if(target.action != 5)
            {
                // Knockback follows the source's direction at 2 px across or 1 px down or up, and
                // facing is set against it so the target faces its source.
                target.speedX = source.speedX > 0 ? 2 : (source.speedX < 0 ? -2 : 0);
                target.speedY = source.speedY > 0 ? 1 : (source.speedY < 0 ? -1 : 0);
                target.facing = target.speedX > 0 ? 1 : (target.speedX < 0 ? 0 : (target.speedY > 0 ? 3 : (target.speedY < 0 ? 2 : target.facing)));
            } else
            {
                target.speedX = 0;
                target.speedY = 0;
            }
        // The knockback is tested now; only the hero is moved straight away, and other actors move
        // in the normal pass.
        updateActor(target);
        if(!target.collided[0] && !target.collided[1] && target.kind == 0)
            moveActor(target);
    }
    /**
     * An interrupt is printed and the sleep ends early.
     */
    private static void sleepMillis(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Takes at most one queued key per call and clears the rest at the end, then acts on it for
     * the current state. In play, movement and fire also follow heldKey, so holding a key repeats
     * it every tick.
     */
    private void handleInput()
    {
        Integer key;
        if(!keyQueue.isEmpty())
        {
            key = (Integer)keyQueue.firstElement();
            keyQueue.removeElement(key);
        } else
        {
            key = null;
        }
        if(gameState == 1)
        {
            if(paused)
            {
                if(key != null && key.intValue() == FIRE)
                    paused = false;
            } else
            {
                // The hero takes no input during a cutscene.
                if(actionStep == -1)
                {
                    // Before reading keys, an idle or walking hero is stopped and snapped to the 8
                    // x 6 grid. A move therefore lasts one tick: 8 px across or 6 px up or down
                    // per press or held tick.
                    if(hero.action < 3)
                    {
                        if(hero.counter == 0)
                            hero.action = 0;
                        hero.baseX = hero.baseX / 8 << 3;
                        hero.baseY = hero.baseY / 6 * 6;
                        hero.speedX = 0;
                        hero.speedY = 0;
                    } else if(hero.action == 7)
                    {
                        hero.speedX = 0;
                        hero.speedY = 0;
                    }
                    int code = 0;
                    if(key != null)
                        code = key.intValue();
                    if(code != 0 || heldKey != 0)
                    {
                        if(hero.action != 3 && hero.action != 5)
                        {
                            // Up and down are checked first, so they win over left and right; in
                            // action 7 only vertical moves work.
                            if(code == UP || heldKey == UP)
                            {
                                hero.speedY = -6;
                                hero.facing = 3;
                                advanceSpriteFrame();
                            } else if(code == DOWN || heldKey == DOWN)
                            {
                                hero.speedY = 6;
                                hero.facing = 2;
                                advanceSpriteFrame();
                            } else if(code == LEFT || heldKey == LEFT)
                            {
                                if(hero.action != 7)
                                {
                                    hero.speedX = -8;
                                    hero.facing = 1;
                                    advanceSpriteFrame();
                                }
                            } else if((code == RIGHT || heldKey == RIGHT) && hero.action != 7)
                            {
                                hero.speedX = 8;
                                hero.facing = 0;
                                advanceSpriteFrame();
                            }
                        }
                        if(code == FIRE || heldKey == FIRE)
                        {
                            // Firing needs the cooldown at 8 and the hero not dying or in action
                            // 7.
                            if(hero.action != 7 && hero.action != 5 && fireCooldown == 8)
                                startAttack(hero);
                        } else if(code == KEY_NUM9)
                        {
                            // Key 9 opens the inventory and prepares the description of the item
                            // under the cursor.
                            if(hero.action != 5)
                            {
                                gameState = 9;
                                int slot = findItemSlot(selectedCol + (selectedRow << 2));
                                if(slot != -1)
                                    showItemInfo(slot);
                            }
                        } else if(code == -6)
                        {
                            // The left soft key leaves for the menu, freeing level images; the
                            // menu intro then runs for 40 ticks.
                            gameState = 0;
                            releaseLevelImages();
                            releaseSprites5();
                            loadStateImages();
                            stateTimer = 0;
                            stateLimit = 40;
                        }
                    }
                }
                // Keys pressed during a cutscene are dropped, not kept for later.
                keyQueue.removeAllElements();
            }
        } else if(gameState == 0)
        {
            if(key != null)
            {
                int code = key.intValue();
                // Menu moves wrap over the six entries and restart the arrow bounce from
                // stateTimer 22.
                if(code == UP || code == LEFT)
                {
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 5;
                    stateTimer = 22;
                    menuDirection = -1;
                } else if(code == DOWN || code == RIGHT)
                {
                    menuIndex = menuIndex < 5 ? menuIndex + 1 : 0;
                    stateTimer = 22;
                    menuDirection = 1;
                } else if(code == -6 || code == FIRE)
                {
                    stateTimer = 0;
                    stateLimit = 48;
                    // Entry 0 maps to state 7 (new game) and the others to menuIndex + 1: Resume
                    // 2, Description 3, Sound 4, About 5, Exit 6.
                    gameState = menuIndex == 0 ? 7 : menuIndex + 1;
                    menuDirection = 0;
                    if(gameState == 7)
                    {
                        // New game: chapter 1 with stage 0, so startLevel loads map 1-1.
                        freshStart = false;
                        tipsEnabled = true;
                        chapter = 1;
                        stage = 0;
                        startLevel(true);
                    } else if(gameState == 2)
                    {
                        saveSlot = 0;
                    } else if(gameState == 3)
                    {
                        textScroll = 0;
                        wrapText("Key Control:\nMovement: 2, 4, 6, 8\nOpen Object Menu: 9\nAttack, Use Tools: 5\nHint: Better effect when play \nin the dark!\n", 212);
                    } else if(gameState == 4)
                    {
                        // Sound turns on or off at once and the menu stays open.
                        soundOn = !soundOn;
                        if(soundOn)
                            startMusic();
                        else
                            stopMusic();
                        gameState = 0;
                    } else if(gameState == 5)
                    {
                        gameState = 4;
                        textScroll = 0;
                        wrapText("Example Studio Inc.", 212);
                    } else if(gameState == 6)
                    {
                        owner.showEndAd();
                    }
                } else if(code == -7 && !freshStart)
                {
                    // The right soft key resumes the level still in memory, reloading its sprites;
                    // the boss set is chosen by the same stage list startLevel uses.
                    releaseLevelImages();
                    releaseSprites5();
                    releaseMenuImages();
                    gameState = 1;
                    stateTimer = 0;
                    loading = true;
                    loadStep = 0;
                    loadLevelSprites();
                    if(chapter == 2 && stage == 4 || chapter == 3 && stage == 3 || chapter == 4 && stage == 4 || chapter == 5 && stage == 6)
                        loadBossSprites();
                    else
                        loadCreatureSprites();
                    loading = false;
                }
            }
        } else if(gameState == 3 || gameState == 4)
        {
            if(key != null)
            {
                int code = key.intValue();
                if(code == UP)
                {
                    // Text screens scroll four lines at a time. Down stops at the largest multiple
                    // of 4 not above the line count: with 18 lines the offset goes 0, 4, 8, 12,
                    // 16.
                    textScroll = textScroll > 3 ? textScroll - 4 : 0;
                } else if(code == DOWN)
                {
                    int size = textLines.size();
                    textScroll = textScroll < (size / 4 << 2) - 4 ? textScroll + 4 : size / 4 << 2;
                } else if(code == -7)
                {
                    // The right soft key goes back to the menu.
                    gameState = 0;
                    stateTimer = 0;
                }
            }
        } else if(gameState == 2)
        {
            if(key != null)
            {
                int code = key.intValue();
                if(code == UP)
                {
                    // Slot selection wraps over the three slots.
                    saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
                } else if(code == DOWN)
                {
                    saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
                } else if(code != -6 && code != FIRE)
                {
                    if(code == -7)
                    {
                        gameState = 0;
                        stateTimer = 0;
                    }
                } else
                {
                    // An empty slot starts chapter 1. startLevel then moves one stage past the
                    // saved one unless it is the chapter's last.
                    if(!loadGame())
                    {
                        chapter = 1;
                        stage = 0;
                    }
                    freshStart = false;
                    System.gc();
                    startLevel(false);
                    hero.action = 0;
                }
            }
        } else if(gameState == 11)
        {
            if(key != null)
            {
                int code = key.intValue();
                if(code == UP)
                {
                    saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
                } else if(code == DOWN)
                {
                    saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
                } else if(code != -6 && code != FIRE)
                {
                    if(code == -7)
                    {
                        gameState = 1;
                        // No skips saving and starts the next stage.
                        startLevel(true);
                    }
                } else
                {
                    // Yes saves to the highlighted slot, remembers it for the next prompt and
                    // starts the next stage.
                    saveGame();
                    lastSlot = saveSlot;
                    startLevel(true);
                }
            }
        } else if(gameState == 100)
        {
            // Fire only works after the text has scrolled through, which takes (lines - 9) * 5 +
            // 20 ticks; 25 lines need 100.
            int endTime = (textLines.size() - 9) * 5 + 20;
            if(stateTimer > endTime)
            {
                if(key != null && key.intValue() == FIRE)
                {
                    gameState = 0;
                    stateTimer = 0;
                    releaseLevelImages();
                    releaseSprites5();
                    releaseMenuImages();
                    loadStateImages();
                }
            }
        } else if(gameState == 9)
        {
            if(key != null)
            {
                int code = key.intValue();
                if(code != -1)
                {
                    if(code == LEFT)
                    {
                        selectedCol = selectedCol > 0 ? selectedCol - 1 : 3;
                        int slot = findItemSlot(selectedCol + (selectedRow << 2));
                        if(slot != -1)
                            showItemInfo(slot);
                    } else if(code == RIGHT)
                    {
                        selectedCol = selectedCol < 3 ? selectedCol + 1 : 0;
                        int slot = findItemSlot(selectedCol + (selectedRow << 2));
                        if(slot != -1)
                            showItemInfo(slot);
                    } else if(code == UP)
                    {
                        // Up and down both switch between the two rows.
                        selectedRow = selectedRow == 0 ? 1 : 0;
                        int slot = findItemSlot(selectedCol + (selectedRow << 2));
                        if(slot != -1)
                            showItemInfo(slot);
                    } else if(code == DOWN)
                    {
                        selectedRow = selectedRow == 0 ? 1 : 0;
                        int slot = findItemSlot(selectedCol + (selectedRow << 2));
                        if(slot != -1)
                            showItemInfo(slot);
                    } else if(code != -6 && code != FIRE)
                    {
                        // The right soft key or 9 closes the inventory.
                        if(code == -7 || code == KEY_NUM9)
                            gameState = 1;
                    } else
                    {
                        // Fire or the left soft key uses the selected item; an empty cell does
                        // nothing.
                        int slot = findItemSlot(selectedCol + (selectedRow << 2));
                        if(slot == -1)
                        {
                            keyQueue.removeAllElements();
                            return;
                        }
                        // A battery (index 3) lights the whole view for 450 ticks. Blood (2) heals
                        // 60 up to 200, and holy water (5) starts its 200-tick effect.
                        if(slot == 3)
                        {
                            items[slot]--;
                            lightRadius = 0;
                            batteryTimer = 450;
                            gameState = 1;
                        } else if(slot == 2)
                        {
                            items[slot]--;
                            hero.health += 60;
                            hero.health = Math.min(hero.health, 200);
                            gameState = 1;
                        } else if(slot == 5)
                        {
                            items[slot]--;
                            holyWaterActive = true;
                            holyWaterTimer = 200;
                            gameState = 88;
                            wrapText("Use Holy Water to double strength", 180);
                        } else
                        {
                            // width and height of the target hold the tile row and column
                            Rect target;
                            // Other items need a target cell near the hero: index 1 looks for code
                            // 65 above or below, 4 for 69 below or 70 ahead, 6 for 67 ahead and 7
                            // for 66 above. Ahead means column - 2 facing left, column + 1 facing
                            // right, and the next row up or down, each with its two neighbours. x
                            // is 1 for targets found ahead.
                            if(slot != -1)
                            {
                                switch(slot)
                                {
                                    case 1:
                                        if(hero.row > 0)
                                        {
                                            if(tileMap[hero.row - 1][hero.column] == 65)
                                            {
                                                target = new Rect(0, 0, hero.row - 1, hero.column);
                                                break;
                                            }
                                            if(hero.column > 0 && tileMap[hero.row - 1][hero.column - 1] == 65)
                                            {
                                                target = new Rect(0, 0, hero.row - 1, hero.column - 1);
                                                break;
                                            }
                                        }
                                        if(hero.row < tileMap.length - 1)
                                        {
                                            if(tileMap[hero.row + 1][hero.column] == 65)
                                            {
                                                target = new Rect(0, 0, hero.row + 1, hero.column);
                                                break;
                                            }
                                            if(hero.column > 0 && tileMap[hero.row + 1][hero.column - 1] == 65)
                                            {
                                                target = new Rect(0, 0, hero.row + 1, hero.column - 1);
                                                break;
                                            }
                                        }
                                        target = null;
                                        break;
                                    case 4:
                                        if(hero.row < mapRows - 1 && Math.abs(tileMap[hero.row + 1][hero.column]) == 69)
                                        {
                                            target = new Rect(0, 0, hero.row + 1, hero.column);
                                            break;
                                        }
                                        if(hero.facing == 1 && hero.column > 1)
                                        {
                                            if(tileMap[hero.row][hero.column - 2] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row, hero.column - 2);
                                                break;
                                            }
                                            if(hero.row > 0 && tileMap[hero.row - 1][hero.column - 2] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column - 2);
                                                break;
                                            }
                                            if(hero.row < mapRows - 1 && tileMap[hero.row + 1][hero.column - 2] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column - 2);
                                                break;
                                            }
                                            target = null;
                                            break;
                                        }
                                        if(hero.facing == 0 && hero.column < mapCols - 1)
                                        {
                                            if(tileMap[hero.row][hero.column + 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row, hero.column + 1);
                                                break;
                                            }
                                            if(hero.row > 0 && tileMap[hero.row - 1][hero.column + 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column + 1);
                                                break;
                                            }
                                            if(hero.row < mapRows - 1 && tileMap[hero.row + 1][hero.column + 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column + 1);
                                                break;
                                            }
                                            target = null;
                                            break;
                                        }
                                        if(hero.facing == 2 && hero.row < mapRows - 1)
                                        {
                                            if(tileMap[hero.row + 1][hero.column] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column);
                                                break;
                                            }
                                            if(hero.column > 0 && tileMap[hero.row + 1][hero.column - 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column - 1);
                                                break;
                                            }
                                            if(hero.column < mapCols - 1 && tileMap[hero.row + 1][hero.column + 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column + 1);
                                                break;
                                            }
                                            target = null;
                                            break;
                                        }
                                        if(hero.facing == 3 && hero.row > 0)
                                        {
                                            if(tileMap[hero.row - 1][hero.column] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column);
                                                break;
                                            }
                                            if(hero.column > 0 && tileMap[hero.row - 1][hero.column - 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column - 1);
                                                break;
                                            }
                                            if(hero.column < mapCols - 1 && tileMap[hero.row - 1][hero.column + 1] == 70)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column + 1);
                                                break;
                                            }
                                        }
                                        target = null;
                                        break;
                                    case 6:
                                        if(hero.facing == 1 && hero.column > 1)
                                        {
                                            if(tileMap[hero.row][hero.column - 2] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row, hero.column - 2);
                                                break;
                                            }
                                            if(hero.row > 0 && tileMap[hero.row - 1][hero.column - 2] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column - 2);
                                                break;
                                            }
                                            if(hero.row < mapRows - 1 && tileMap[hero.row + 1][hero.column - 2] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column - 2);
                                                break;
                                            }
                                            target = null;
                                            break;
                                        }
                                        if(hero.facing == 0 && hero.column < mapCols - 1)
                                        {
                                            if(tileMap[hero.row][hero.column + 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row, hero.column + 1);
                                                break;
                                            }
                                            if(hero.row > 0 && tileMap[hero.row - 1][hero.column + 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column + 1);
                                                break;
                                            }
                                            if(hero.row < mapRows - 1 && tileMap[hero.row + 1][hero.column + 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column + 1);
                                                break;
                                            }
                                            target = null;
                                            break;
                                        }
                                        if(hero.facing == 2 && hero.row < mapRows - 1)
                                        {
                                            if(tileMap[hero.row + 1][hero.column] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column);
                                                break;
                                            }
                                            if(hero.column > 0 && tileMap[hero.row + 1][hero.column - 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column - 1);
                                                break;
                                            }
                                            if(hero.column < mapCols - 1 && tileMap[hero.row + 1][hero.column + 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row + 1, hero.column + 1);
                                                break;
                                            }
                                            target = null;
                                            break;
                                        }
                                        if(hero.facing == 3 && hero.row > 0)
                                        {
                                            if(tileMap[hero.row - 1][hero.column] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column);
                                                break;
                                            }
                                            if(hero.column > 0 && tileMap[hero.row - 1][hero.column - 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column - 1);
                                                break;
                                            }
                                            if(hero.column < mapCols - 1 && tileMap[hero.row - 1][hero.column + 1] == 67)
                                            {
                                                target = new Rect(1, 0, hero.row - 1, hero.column + 1);
                                                break;
                                            }
                                        }
                                        target = null;
                                        break;
                                    case 7:
                                        if(hero.row > 0 && tileMap[hero.row - 1][hero.column] == 66)
                                        {
                                            target = new Rect(0, 0, hero.row - 1, hero.column);
                                            break;
                                        }
                                        target = null;
                                        break;
                                    default:
                                        target = null;
                                        break;
                                }
                            } else
                            {
                                target = null;
                            }
                            if(target != null)
                            {
                                // The item is used up only when a target was found.
                                items[slot] = items[slot] > 0 ? items[slot] - 1 : 0;
                                int targetRow = target.width;
                                int targetCol = target.height;
                                switch(tileMap[targetRow][targetCol])
                                {
                                    case 65:
                                    {
                                        // Code 65 and the cell to its right are cleared and
                                        // replaced by a kind 64 actor 19 px higher, already dying
                                        // so it disappears after one cycle.
                                        tileMap[targetRow][targetCol] = 0;
                                        tileMap[targetRow][targetCol + 1] = 0;
                                        SpawnSettings opened = new SpawnSettings(targetCol << 4, targetRow * 12 - 19, -4, 0, 64, false);
                                        opened.row = targetRow;
                                        opened.column = targetCol;
                                        insertActor(actors, opened);
                                        gameState = 1;
                                        opened.action = 5;
                                        break;
                                    }
                                    case 66:
                                        // Code 66 starts cutscene type 2 with the hero in its walk
                                        // pose, and the camera jumps to the 128 px block holding
                                        // the hero.
                                        actionStep = 0;
                                        targetTile = target;
                                        hero.speedY = 3;
                                        hero.facing = 3;
                                        hero.action = 1;
                                        gameState = 1;
                                        actionType = 2;
                                        centerCamera();
                                        break;
                                    case 67:
                                        // Code 67 becomes 76 at once and starts cutscene type 3.
                                        tileMap[target.width][target.height] = 76;
                                        gameState = 1;
                                        targetTile = target;
                                        actionType = 3;
                                        actionStep = 0;
                                        centerCamera();
                                        break;
                                    case 69:
                                        // Only a code 69 found directly below (x 0) breaks. It
                                        // becomes 4, and the crack starts spreading down from that
                                        // cell.
                                        if(target.x == 0)
                                        {
                                            tileMap[targetRow][targetCol] = 4;
                                            crackX = targetCol;
                                            crackY = targetRow;
                                            gameState = 1;
                                        }
                                        break;
                                    case 70:
                                        // Code 70 becomes 79 and starts cutscene type 1.
                                        tileMap[targetRow][targetCol] = 79;
                                        targetTile = target;
                                        actionStep = 0;
                                        gameState = 1;
                                        actionType = 1;
                                        centerCamera();
                                        break;
                                    default:
                                        break;
                                }
                            } else
                            {
                                // No target: a message box says so and the item is kept.
                                wrapText("Can't use any object!", 180);
                                gameState = 88;
                            }
                        }
                    }
                }
                keyQueue.removeAllElements();
            }
        } else if(gameState == 8)
        {
            if(key != null)
            {
                int code = key.intValue();
                // Fire or down scrolls two lines, stopping at the last page; fire pressed on the
                // last page closes the tip.
                if(code == FIRE || code == DOWN)
                {
                    int panelHeight = font.getHeight() << 1;
                    // The last page starts at size - 2, since the panel shows two lines.
                    int lastScroll = textLines.size() - panelHeight / font.getHeight();
                    textScroll += 2;
                    textScroll = textScroll < lastScroll ? textScroll : lastScroll;
                    textScroll = Math.max(textScroll, 0);
                    if(atTextEnd && code == FIRE)
                    {
                        gameState = 1;
                        textScroll = 0;
                        atTextEnd = false;
                    }
                    if(textScroll >= lastScroll)
                        atTextEnd = true;
                }
                keyQueue.removeAllElements();
            }
        } else if(gameState == 88)
        {
            if(key != null && key.intValue() == FIRE)
            {
                // The first message closed while tipsEnabled is on, unless it came from a bow, is
                // followed by the tools box hint; later ones just close.
                if(tipsEnabled && lastItemType != 8)
                {
                    tipsEnabled = false;
                    gameState = 88;
                    textScroll = 0;
                    wrapText("Press 9 to open Tools Box!", 180);
                } else
                {
                    gameState = 1;
                }
            }
            keyQueue.removeAllElements();
        }
        keyQueue.removeAllElements();
    }
    /**
     * Turns the actor into a pickup that bounces for 8 ticks (action 6).
     */
    private static void transformActor(SpawnSettings s, int newKind)
    {
        s.kind = newKind;
        s.speedX = 0;
        s.speedY = 0;
        s.action = 6;
        s.counter = 0;
        s.active = true;
    }
    /**
     * Adds speed to position, clamped to the map's pixel size, unless the actor was blocked or
     * touched something this tick. Bouncing pickups (action 6) rise 3 px per tick for 4 ticks and
     * then fall. During a cutscene, actors below kind 32 do not move.
     */
    private static void moveActor(SpawnSettings s)
    {
        if(s.action == 6)
            if(s.counter < 4)
                s.baseY -= 3;
            else
                s.baseY += 3;
        if(actionStep != -1 && s.kind < 32)
        {
            return;
        } else
        if(!s.collided[0] && !s.collided[1])
        {
            // Kind 3 moves only on even counter ticks, so at half speed.
            if(s.kind == 3)
            {
                if(s.counter % 2 == 0) {
                    s.baseX = Math.max(Math.min(s.baseX + s.speedX, mapWidth), 0);
                    s.baseY = Math.max(Math.min(s.baseY + s.speedY, mapHeight), 0);
                }
            } else
            if(s.kind == 24)
            {
                // Kind 24 stops once landed. Other non-hero kinds stand still while attacking or
                // during a spawn delay (negative counter), and the hero only while dying.
                if(s.action != 5) {
                    s.baseX = Math.max(Math.min(s.baseX + s.speedX, mapWidth), 0);
                    s.baseY = Math.max(Math.min(s.baseY + s.speedY, mapHeight), 0);
                }
            } else
            if(s.kind != 0)
            {
                if(s.action != 2 && s.counter >= 0) {
                    s.baseX = Math.max(Math.min(s.baseX + s.speedX, mapWidth), 0);
                    s.baseY = Math.max(Math.min(s.baseY + s.speedY, mapHeight), 0);
                }
            } else
            {
                if(s.action != 5) {
                    s.baseX = Math.max(Math.min(s.baseX + s.speedX, mapWidth), 0);
                    s.baseY = Math.max(Math.min(s.baseY + s.speedY, mapHeight), 0);
                }
            }
        }
    }
    /**
     * Picks a creature's next action from one roll of 0..99: the lowest band turns or moves, the
     * next band attacks when facing the hero, and the rest idles. Kind 2 instead attacks with a
     * chapter-based chance. Nothing changes during a cutscene or in action 50.
     */
    private void chooseEnemyAction(SpawnSettings s)
    {
        int monsterKind = s.kind;
        if(actionStep != -1)
            return;
        if(monsterKind < 16 && s.action != 50)
        {
            // Rows are indexed by kind as {turn band end, attack band end, 100}. They are rebuilt
            // on every call, so the distance cuts below do not build up.
            int chances[][] = {
                {
                    80, 90, 100
                }, {
                    80, 90, 100
                }, {
                    80, 85, 100
                }, {
                    60, 75, 100
                }, {
                    60, 90, 100
                }, {
                    80, 90, 100
                }
            };
            if(s.action < 2)
            {
                int x = randomInt(100);
                int dx = Math.abs(hero.baseX - s.baseX);
                int dy = Math.abs(hero.baseY - s.baseY);
                boolean preferHorizontal = false;
                if(dx > dy)
                    preferHorizontal = true;
                else
                if(dx >= dy && s.facing < 2)
                    preferHorizontal = true;
                // Non-kind-7 creatures may change course on even counter ticks and kind 7 only at
                // counter 0; none change while attacking, dying or in action 4.
                boolean canTurn = (monsterKind != 7 && s.counter % 2 == 0 || monsterKind == 7 && s.counter == 0)
                        && s.action != 2 && s.action != 4 && s.action != 5;
                switch(monsterKind)
                {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    {
                        int dist = dx + dy;
                        // Within 200 px (dx + dy) both bands shrink by the larger distance / 3.
                        // For kind 1 60 px away they become 60 and 70: rolls 0..59 turn, 60..69
                        // attack. Farther away both are 0 and the creature only idles.
                        if(dist <= 200 && dx <= 240 && dy <= 320)
                        {
                            int offset = Math.max(dx, dy);
                            chances[monsterKind][0] -= offset / 3;
                            chances[monsterKind][1] -= offset / 3;
                        } else
                        {
                            chances[monsterKind][0] = 0;
                            chances[monsterKind][1] = 0;
                        }
                        if(x < chances[monsterKind][0])
                        {
                            if(preferHorizontal)
                            {
                                // Within the turn band, x % 4 and x % 3 choose: face and walk
                                // toward the hero on the main axis, walk away on it when x % 3 ==
                                // 0, or switch to the other axis when x % 4 == 0.
                                if(x % 4 != 0)
                                {
                                    if(!canTurn)
                                        break;
                                    if(x % 3 != 0)
                                    {
                                        faceHorizontally(s, hero);
                                        return;
                                    }
                                    if(s.kind != 2)
                                    {
                                        s.speedY = 0;
                                        s.action = 1;
                                        s.speedX = hero.baseX > s.baseX ? -4 : 4;
                                        s.facing = s.speedX == 4 ? 0 : 1;
                                    }
                                    return;
                                }
                                if(!canTurn)
                                    break;
                                faceVertically(s, hero);
                                return;
                            }
                            if(x % 4 != 0)
                            {
                                if(!canTurn)
                                    break;
                                if(x % 3 != 0)
                                {
                                    faceVertically(s, hero);
                                    return;
                                }
                                if(s.kind != 2)
                                {
                                    s.speedY = hero.baseY > s.baseY ? -3 : 3;
                                    s.speedX = 0;
                                    s.action = 1;
                                    s.facing = s.speedY == -3 ? 3 : 2;
                                }
                                return;
                            }
                            if(!canTurn)
                                break;
                            faceHorizontally(s, hero);
                            return;
                        }
                        if(x < chances[monsterKind][1])
                        {
                            // An attack happens only when the creature faces the hero.
                            if(s.facing == 0 && s.baseX < hero.baseX || s.facing == 1 && s.baseX > hero.baseX || s.facing == 2 && s.baseY < hero.baseY || s.facing == 3 && s.baseY > hero.baseY)
                                startAttack(s);
                            break;
                        }
                        // Idling waits for counter 0 so a walk step is not cut off.
                        if(s.counter == 0){
                            s.action = 0;
                            s.counter = 0;
                            s.speedX = 0;
                            s.speedY = 0;
                        }
                        break;
                    }
                    case 2:
                        // Kind 2 attacks on 30 + 4 * chapter percent of rolls, 42 in chapter 3.
                        if(x < 30 + (chapter << 2))
                            startAttack(s);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Maps the shooter's kind to a spawn mode: kind 3 to 19, kind 2 to 20 and the boss to a
     * chapter mix. The hero uses mode 17 only with arrows left, spending one and resetting
     * fireCooldown.
     */
    private void startAttack(SpawnSettings s)
    {
        if(s.kind == 3){
            spawnAttack(s, 19);
        } else
        if(s.kind == 0){
            if(arrows > 0){
                spawnAttack(s, 17);
                fireCooldown = 0;
                arrows--;
            }
        } else if(s.kind == 2){
            spawnAttack(s, 20);
        } else if(s.kind == 5){
            // Chapter 2 calls mode 21 once for each minion below 4, or mode 22 when there are 4 or
            // more. Chapters 3..5 choose mode 24 with a chance of 20 percent (chapter 3) or 15
            // percent (chapters 4 and 5) per live minion, otherwise mode 21 or 23; chapter 5 rolls
            // twice.
            int r;
            if(chapter == 2){
                if(enemyCount < 4){
                    int n = 4 - enemyCount;
                    for(int j = 0; j < n; j++)
                        spawnAttack(s, 21);
                } else {
                    spawnAttack(s, 22);
                }
            } else if(chapter == 3){
                r = randomInt(100);
                if(r < enemyCount * 20)
                    spawnAttack(s, 24);
                else
                    spawnAttack(s, 23);
            } else if(chapter == 4){
                r = randomInt(100);
                if(r < enemyCount * 15)
                    spawnAttack(s, 24);
                else if(r % 3 == 0)
                    spawnAttack(s, 21);
                else
                    spawnAttack(s, 23);
            } else if(chapter == 5){
                r = randomInt(100);
                if(r < enemyCount * 15)
                    spawnAttack(s, 24);
                else if(r % 3 == 0)
                    spawnAttack(s, 21);
                else
                    spawnAttack(s, 23);
                r = randomInt(100);
                if(r < enemyCount * 15)
                    spawnAttack(s, 24);
                else if(r % 3 == 0)
                    spawnAttack(s, 21);
                else
                    spawnAttack(s, 23);
            }

            // A last roll of randomInt(4) adds a mode 21, 22 or 23 call for results 1, 2 and 3.
            switch(randomInt(4))
            {
                case 1:
                    spawnAttack(s, 21);
                    break;
                case 2:
                    spawnAttack(s, 22);
                    break;
                case 3:
                    spawnAttack(s, 23);
                    break;
                case 4:
                    spawnAttack(s, 24);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Spawns a projectile or minion in front of shooter in its facing direction (facing 0 right,
     * 1 left, 2 down, 3 up). A probe one step long must not be blocked. Every mode except 24 does
     * nothing while the shooter is already attacking.
     */
    private void spawnAttack(SpawnSettings shooter, int mode)
    {
        // Mode 21 creates a kind 21 spawn 24 px to the side or 12 px up or down. It is blocked
        // when the probe hits a wall, or, facing sideways, when either of the next two cells is a
        // wall. The spawn starts still in the dying pose with counter -4, hidden for four ticks,
        // and when the animation finishes run turns it into a kind 1 creature.
        if(mode == 21)
        {
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0)
            {
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 24;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1)
            {
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX - 24;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2)
            {
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX + (shooter.kind == 7 ? 6 : 0);
                startY = shooter.baseY + 12;
            } else
            if(shooter.facing == 3)
            {
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX + (shooter.kind == 7 ? 6 : 0);
                startY = shooter.baseY - 12;
            }
            // The shot moves at twice the probe's speed.
            SpawnSettings shot = new SpawnSettings(startX, startY, speedX << 1, speedY << 1, mode, false);

            boolean spawnAllowed = true;
            // Facing right checks the cell at baseX + 20 and the one after it; facing left checks
            // baseX - 16 and the one before it.
            if(shooter.facing == 0)
            {
                int col = (shooter.baseX + 20) / 16;
                byte tile = tileMap[shooter.row][col];
                byte nextTile;
                if(col < tileMap[0].length - 1)
                    nextTile = tileMap[shooter.row][col + 1];
                else
                    nextTile = tile;
                if(Math.abs(tile) > 16 && Math.abs(tile) < 96 || Math.abs(nextTile) > 16 && Math.abs(nextTile) < 96)
                    spawnAllowed = false;
            } else
            if(shooter.facing == 1)
            {
                int col = (shooter.baseX - 16) / 16;
                byte tile = tileMap[shooter.row][col];
                byte nextTile;
                if(col > 0)
                    nextTile = tileMap[shooter.row][col - 1];
                else
                    nextTile = tile;
                if(Math.abs(tile) > 16 && Math.abs(tile) < 96 || Math.abs(nextTile) > 16 && Math.abs(nextTile) < 96)
                    spawnAllowed = false;
            }
            // The probe starts at the shooter with the plain speed, so the block test looks one
            // step ahead of the shooter.
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0] && spawnAllowed)
            {
                enemyCount++;
                shot.facing = shooter.facing;
                shot.health = shooter.kind;
                shot.speedX = 0;
                shot.speedY = 0;
                shot.action = 5;
                shot.counter = -4;
                shot.active = true;
                insertActor(actors, shot);
            }
        } else
        if(mode == 22)
        {
            // Mode 22 fires a shot at twice the probe speed that stays hidden until its counter,
            // started at -4, rises above 0.
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0)
            {
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 4;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1)
            {
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX - 12;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2)
            {
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX - 4;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 3)
            {
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX - 4;
                startY = shooter.baseY;
            }
            SpawnSettings shot = new SpawnSettings(startX, startY, speedX << 1, speedY << 1, mode, false);
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0])
            {
                shot.facing = shooter.facing;
                shot.counter = -4;
                shot.active = true;
                insertActor(actors, shot);
            }
        } else
        if(mode == 23)
        {
            // Mode 23 creates a still kind 23 hazard that plays from counter -8 and repeats for
            // 5..14 cycles, counted down in facing by run.
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0)
            {
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 16;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1)
            {
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX - 12;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2)
            {
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX + (shooter.kind == 7 ? 6 : 0);
                startY = shooter.baseY + 12;
            } else
            if(shooter.facing == 3)
            {
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX + (shooter.kind == 7 ? 6 : 0);
                startY = shooter.baseY - 12;
            }
            SpawnSettings shot = new SpawnSettings(startX, startY, speedX << 1, speedY << 1, mode, false);
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0])
            {
                shot.facing = randomInt(10) + 5;
                enemyCount++;
                shot.health = shooter.kind;
                shot.speedX = 0;
                shot.speedY = 0;
                shot.action = 5;
                shot.counter = -8;
                shot.active = true;
                insertActor(actors, shot);
            }
        } else
        if(mode == 19)
        {
            // Mode 19, used by kind 3, moves at the plain 4 or 3 px per tick.
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0)
            {
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 16;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1)
            {
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX - 12;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2)
            {
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 3)
            {
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX;
                startY = shooter.baseY;
            }
            SpawnSettings shot = new SpawnSettings(startX, startY, speedX, speedY, mode, false);
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0])
            {
                shot.facing = shooter.facing;
                shot.active = true;
                insertActor(actors, shot);
            }
        } else
        if(mode == 20)
        {
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            // Kind 2 picks a random facing 0..2, so it never fires up. The shot starts one step
            // back at double speed, so its first move lands on the spawn point.
            shooter.facing = randomInt(100) % 3;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0)
            {
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 12;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1)
            {
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX - 12;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2)
            {
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX;
                startY = shooter.baseY + 12;
            } else
            if(shooter.facing == 3)
            {
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX;
                startY = shooter.baseY - 12;
            }
            SpawnSettings shot = new SpawnSettings(startX - (speedX << 1), startY - (speedY << 1), speedX << 1, speedY << 1, mode, false);
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0])
            {
                shot.facing = shooter.facing;
                shot.active = true;
                insertActor(actors, shot);
            }
        } else
        if(mode == 17){
            // The hero's arrow moves at four times the probe speed (16 px across or 12 px up or
            // down per tick) and starts two probe steps back, so its first move leaves it two
            // steps ahead.
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0)
            {
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 4;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1)
            {
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2)
            {
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX;
                startY = shooter.baseY - 3;
            } else
            if(shooter.facing == 3)
            {
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX;
                startY = shooter.baseY - 6;
            }
            SpawnSettings shot = new SpawnSettings(startX - (speedX << 1), startY - (speedY << 1), speedX << 2, speedY << 2, mode, false);
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0]){
                shot.facing = shooter.facing;
                shot.active = true;
                insertActor(actors, shot);
                shot.column = (shot.baseX + 15) / 16;
                shot.row = (shot.baseY + 3) / 12;
            }
            // holy water adds a second arrow
            if(holyWaterActive) {
                // The second arrow starts 12 px farther along the facing direction and moves at
                // half the main arrow's speed.
                switch(shooter.facing){
                    case 0:
                        shot = new SpawnSettings(startX+12 - (speedX << 1), startY - (speedY << 1), speedX<<1, speedY<<1, mode, false);
                        probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
                        checkHorizontalBlock(probe);
                        checkVerticalBlock(probe);
                        if(!probe.collided[0]){
                            shot.facing = shooter.facing;
                            shot.active = true;
                            shot.column = (shot.baseX + 15) / 16;
                            shot.row = (shot.baseY + 3) / 12;
                            insertActor(actors, shot);
                        }
                        break;
                    case 1:
                        shot = new SpawnSettings(startX-12 - (speedX << 1), startY - (speedY << 1), speedX<<1, speedY<<1, mode, false);
                        probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
                        checkHorizontalBlock(probe);
                        checkVerticalBlock(probe);
                        if(!probe.collided[0]){
                            shot.facing = shooter.facing;
                            shot.active = true;
                            shot.column = (shot.baseX + 15) / 16;
                            shot.row = (shot.baseY + 3) / 12;
                            insertActor(actors, shot);
                        }
                        break;
                    case 2:
                        shot = new SpawnSettings(startX - (speedX << 1), startY - (speedY << 1)+12, speedX<<1, speedY<<1, mode, false);
                        probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
                        checkHorizontalBlock(probe);
                        checkVerticalBlock(probe);
                        if(!probe.collided[0]){
                            shot.facing = shooter.facing;
                            shot.active = true;
                            shot.column = (shot.baseX + 15) / 16;
                            shot.row = (shot.baseY + 3) / 12;
                            insertActor(actors, shot);
                        }
                        break;
                    case 3:
                        shot = new SpawnSettings(startX - (speedX << 1), startY - (speedY << 1) - 12, speedX<<1, speedY<<1, mode, false);
                        probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
                        checkHorizontalBlock(probe);
                        checkVerticalBlock(probe);
                        if(!probe.collided[0]){
                            shot.facing = shooter.facing;
                            shot.active = true;
                            shot.column = (shot.baseX + 15) / 16;
                            shot.row = (shot.baseY + 3) / 12;
                            insertActor(actors, shot);
                        }
                        break;
                    default:
                        break;
                }

            }
        } else
        if(mode == 24){
            // Mode 24 drops 1..3 objects. The first lands on the hero's cell with 70 percent
            // chance; the rest land -5..+4 cells away, and only on open cells. Each starts 12..45
            // px above its cell and falls 3 px per tick (30 percent of drops), 6 (35 percent) or 1
            // (35 percent).
            int startColumn = hero.column, startRow = hero.row;
            int num = randomInt(3) + 1;
            for(int i = 0; i < num; i++){
                int dropCol, dropRow;
                if(i == 0 && randomInt(100) < 70){
                    dropCol = hero.column;
                    dropRow = hero.row;
                } else {
                    dropCol = startColumn + randomInt(10) - 5;
                    dropRow = startRow + randomInt(10) - 5;
                }
                if(dropCol >= 0 && dropCol < mapCols && dropRow >= 0 && dropRow < mapRows && Math.abs(tileMap[dropRow][dropCol]) < 16){
                    int dropHeight = randomInt(12) * 3 + 12;
                    int r = randomInt(100);
                    int fallSpeed = r < 30 ? 3 : (r < 65 ? 6 : 1);
                    SpawnSettings s = new SpawnSettings(dropCol << 4, dropRow * 12 - dropHeight, 0, fallSpeed, mode, true);
                    s.row = dropRow;
                    s.column = dropCol;
                    insertActor(actors, s);
                }
            }

        } else
        if(mode == 25){
            // Mode 25 fires at double speed from the shooter's edge, 6 px right when facing up or
            // down.
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0){
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 4;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1){
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2){
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX + 6;
                startY = shooter.baseY - 3;
            } else
            if(shooter.facing == 3){
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX + 6;
                startY = shooter.baseY - 12;
            }
            SpawnSettings shot = new SpawnSettings(startX, startY, speedX << 1, speedY << 1, mode, false);
            SpawnSettings probe = new SpawnSettings(shooter.baseX, shooter.baseY, speedX, speedY, mode, false);
            checkHorizontalBlock(probe);
            checkVerticalBlock(probe);
            if(!probe.collided[0]){
                shot.facing = shooter.facing;
                shot.active = true;
                insertActor(actors, shot);
            }
        } else{
            // Any other mode spawns its shot without a block test.
            if(shooter.action == 2)
                return;
            shooter.action = 2;
            shooter.counter = 0;
            int speedX = 0;
            int speedY = 0;
            int startX = 0;
            int startY = 0;
            if(shooter.facing == 0){
                speedX = 4;
                speedY = 0;
                startX = shooter.baseX + 4;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 1){
                speedX = -4;
                speedY = 0;
                startX = shooter.baseX;
                startY = shooter.baseY;
            } else
            if(shooter.facing == 2){
                speedX = 0;
                speedY = 3;
                startX = shooter.baseX;
                startY = shooter.baseY - 3;
            } else
            if(shooter.facing == 3){
                speedX = 0;
                speedY = -3;
                startX = shooter.baseX;
                startY = shooter.baseY - 12;
            }
            SpawnSettings shot = new SpawnSettings(startX - (speedX << 1), startY - (speedY << 1), speedX << 1, speedY << 1, mode, false);
            shot.facing = shooter.facing;
            shot.active = true;
            insertActor(actors, shot);
        }
    }
    /**
     * Advances the hero walk animation. On code 5 or 6 cells it uses the alternate row (action
     * 7), 3 frames at a time, and cancels horizontal motion.
     */
    private static void advanceSpriteFrame()
    {
        // The cell row at baseY + 9, tested only when the hero is on a column edge.
        int rowDelta = (hero.baseY + 15 - 6) / 12;
        if(hero.baseX % 16 == 0 && rowDelta >= 0 && rowDelta < mapRows && (tileMap[rowDelta][hero.column] == 5 || tileMap[rowDelta][hero.column] == 6))
        {
            // In action 7, counter steps by 3 and wraps above 8: 0, 3, 6, 0.
            hero.counter += 3;
            if(hero.counter > 8)
                hero.counter = 0;
            hero.action = 7;
            if(hero.speedX != 0)
                hero.speedX = 0;
        } else
        {
            hero.action = 1;
            hero.counter++;
            if(hero.counter > 7)
                hero.counter = 0;
        }
    }
    /**
     * Sets the camera, and its target so nothing pans, to the 128 px block holding the hero,
     * clamped to the last 128 px of the map, then rounds y down to 16. A hero at (300, 200) on a
     * 640 x 480 map gives (256, 128).
     */
    private static void centerCamera()
    {
        cameraX = hero.baseX < mapWidth - 128 ? hero.baseX / 128 << 7 : mapWidth - 128;
        cameraY = hero.baseY < mapHeight - 128 ? hero.baseY / 128 << 7 : mapHeight - 128;
        cameraY = cameraY / 16 << 4;
        targetCameraX = cameraX;
        targetCameraY = cameraY;
    }
    /**
     * Restarts the description marquee. Each step moves 3 px and the text starts 90 px right of
     * the strip's left edge, so (width + 90) / 3 steps move its right end to that edge; 150 px of
     * text takes 80 steps.
     */
    private static void showItemInfo(int itemSlot) {
        String descriptions[] = {"", "Sharp tooth of Blood Sucking Bat!",
                "Blood, For emergency!",
                "Strong battery, generate power but too heavy.",
                "Shroud of Mummy, long and stinky...",
                "Holy Water: Drink to increase your strength",
                "Beetle Shells:  Glowing and strong.",
                "Bone: Pale white."
        };
        descScroll = 0;
        descScrollMax = (font.stringWidth(descriptions[itemSlot]) + 90) / 3;
    }
    /**
     * Writes the slot as chapter, stage, eight item counts, arrows and batteryTimer / 10, one byte
     * each, then the tips flag. The store gets three one-byte -1 records the first time it is
     * used; the slot's record is found by stepping through the enumeration saveSlot times and is
     * overwritten. Store errors are printed, and play goes on in state 1.
     */
    private void saveGame()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(chapter);
            out.writeByte(stage);
            for (int i = 0; i < items.length; i++) {
                out.writeByte(items[i]);
            }
            out.writeByte(arrows);
            out.writeByte(batteryTimer / 10);
            out.writeBoolean(tipsEnabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int recordIndex = 0;
        byte[] data = bytes.toByteArray();
        byte[] emptySlot = {-1};
        try {
            RecordStore store = RecordStore.openRecordStore("rssave7", true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.numRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    store.addRecord(emptySlot, 0, emptySlot.length);
                }
            }
            // reset restarts the enumeration, which follows store changes (third argument true),
            // so the records just added are included.
            records.reset();
            int recordId;
            while (true) {
                recordId = records.nextRecordId();
                if (recordIndex == saveSlot) {
                    break;
                }
                recordIndex++;
            }
            store.setRecord(recordId, data, 0, data.length);
            records.destroy();
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        gameState = 1;
    }
    /**
     * Reads the slot saveGame writes. A record whose first byte is -1 is empty and returns false
     * so the caller starts a new game; a chapter is always at least 1, so a real save never starts
     * with -1. Battery time left turns battery light on.
     */
    private boolean loadGame()
    {
        try {
            RecordStore store = RecordStore.openRecordStore("rssave7", true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            int recordIndex = 0;
            if (records.numRecords() == 0) {
                byte[] emptySlot = {-1};
                for (int i = 0; i < 3; i++) {
                    store.addRecord(emptySlot, 0, emptySlot.length);
                }
            }
            records.reset();
            int recordId;
            while (true) {
                recordId = records.nextRecordId();
                if (recordIndex == saveSlot) {
                    break;
                }
                recordIndex++;
            }
            if (store.getRecord(recordId)[0] == -1) {
                records.destroy();
                store.closeRecordStore();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            try {
                chapter = in.readByte();
                stage = in.readByte();
                for (int i = 0; i < items.length; i++) {
                    items[i] = in.readByte();
                }
                arrows = in.readByte();
                batteryTimer = in.readByte() * 10;
                tipsEnabled = in.readBoolean();
                if (batteryTimer != 0) {
                    lightRadius = 0;
                } else {
                    lightRadius = 50;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            records.destroy();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    /**
     * Sets a walker moving 3 px per tick toward the hero vertically, up when level with it. Kind 2
     * does not walk and only faces down.
     */
    private static void faceVertically(SpawnSettings s, SpawnSettings h)
    {
        if(s.kind != 2)
        {
            s.speedY = h.baseY <= s.baseY ? -3 : 3;
            s.speedX = 0;
            s.action = 1;
            s.facing = s.speedY != -3 ? 2 : 3;
        } else {
            s.facing = 2;
        }
    }
    /**
     * Sets a walker moving 4 px per tick toward the hero horizontally, left when level with it.
     * Kind 2 only turns to face the hero.
     */
    private static void faceHorizontally(SpawnSettings s, SpawnSettings h)
    {
        if(s.kind != 2)
        {
            s.speedY = 0;
            s.action = 1;
            s.speedX = h.baseX <= s.baseX ? -4 : 4;
            s.facing = s.speedX != 4 ? 1 : 0;
        } else
        {
            s.facing = h.baseX > s.baseX ? 0 : 1;
        }
    }
    /**
     * Draws a region with transform 0 (none), 1 (rotate 270), 2 (rotate 180) or 3 (mirror).
     * Nothing is drawn when x or y is 128 or more, or the image is null, and drawing errors are
     * ignored.
     */
    private static void drawSpriteRegion(Graphics g, Image img, int x, int y, Rect r, int transform)
    {
        if(x >= 128 || y >= 128)
            return;
        if(img == null){
            return;
        }
        try{
            if(transform == 0)
            {
                g.drawRegion(img, r.x, r.y, r.width, r.height, Sprite.TRANS_NONE, x, y, 0);
            } else
            if(transform == 1)
            {
                g.drawRegion(img, r.x, r.y, r.width, r.height, Sprite.TRANS_ROT270, x, y, 0);
            } else
            if(transform == 2)
            {
                g.drawRegion(img, r.x, r.y, r.width, r.height, Sprite.TRANS_ROT180, x, y, 0);
            } else
            if(transform == 3)
                g.drawRegion(img, r.x, r.y, r.width, r.height, Sprite.TRANS_MIRROR, x, y, 0);
        }catch(Exception e){
            return;
        }
    }
    /**
     * Draws the region mirrored left to right; a null image or a drawing error draws nothing.
     */
    private static void drawSpriteFrame(Graphics gfx, Image sprite, int x, int y, Rect rect, boolean mirrored)
    {
        if(sprite == null){
            return;
        }
        try{
            gfx.drawRegion(sprite, rect.x, rect.y, rect.width, rect.height, Sprite.TRANS_MIRROR, x, y, 0);
        }catch(Exception e){
            return;
        }
    }
    /**
     * Loads the next stage. It clears the map and actors, frees level images, advances stage up to
     * the chapter's limit, reads map "chapter-stage" from /m, loads sprites, and places the hero
     * at the stage's start with full health. Stage 1-1 also resets lives, arrows, items, light and
     * hints. The camera starts near the hero, clamped and rounded to 16 px.
     */
    private void startLevel(boolean nextLevel)
    {
        gameState = 1;
        loading = true;
        loadStep = 0;
        System.gc();
        tileMap = null;
        System.gc();
        actors = new Vector();
        System.gc();
        // A fresh queue drops keys pressed before the level loaded.
        this.keyQueue = new Vector();
        this.releaseLevelImages();
        this.releaseSprites5();
        this.backgroundImage = loadImage("bk_m", "/l");
        // Stages per chapter. At the last one stage stays, so the same map loads again.
        int maxStage[] = { 3, 4, 3, 4, 6 };
        if (stage < maxStage[chapter - 1]) {
            stage++;
        }
        // Chapter 2, stage 4 gives "2-4", which is also one of the boss stages.
        String levelKey = "" + chapter + "-" + stage;
        loadLevel(levelKey, "/m");
        this.loadLevelSprites();
        if((chapter == 2 && stage == 4) || (chapter == 3 && stage == 3) || (chapter == 4 && stage == 4) || (chapter == 5 && stage == 6)){
            this.loadBossSprites();
        }
        else
        {
            this.loadCreatureSprites();
        }
        actors.addElement(hero);
        // Both tables are indexed [chapter - 1][stage - 1]. The hero's row is not set here; run
        // recomputes it on the first tick.
        int positions[][][] = {
                {{16, 12}, {264, 12}, {280, 273}},
                {{436, 264}, {88, 12}, {184, 15}, {132, 36}},
                {{224, 339}, {232, 348}, {136, 267}},
                {{248, 429}, {440, 21}, {72, 201}, {120, 171}},
                {{244, 212},  {132, 32}, {132, 12},{4, 111}, {132, 12},{184, 276}}
        },facings[][] = {
                {2, 2, 3},
                {3, 2, 2, 2},
                {2, 2, 3},
                {2, 2, 2, 3},
                {2, 3, 2, 3, 3, 3}
        };
        hero.baseX = positions[chapter - 1][stage - 1][0];
        hero.baseY = positions[chapter - 1][stage - 1][1];
        hero.column = (hero.baseX + 15) / 16;
        hero.facing = facings[chapter - 1][stage - 1];
        if(chapter == 1 && stage == 1){
            lives = 0;
            hero.health = 200;
            arrows = 30;
            tipsEnabled = true;
        }
        fireCooldown = 0;
        hurtCooldown = 24;
        hero.action = 0;
        hero.counter = 0;

        holyWaterActive = false;
        // The camera aims to put the hero near screen (120, 160), rounded to 16 px and clamped to
        // the map; a hero at (436, 264) gives x (436 - 120 + 8) / 16 * 16 = 320.
        int targetX = (hero.baseX - 120 + 8) / 16;
        targetX = targetX << 4;
        int targetY = (hero.baseY - 160 + 12) / 16;
        targetY = targetY << 4;
        cameraX = Math.max(0, Math.min(targetX, mapWidth - 240));
        cameraY = Math.max(0, Math.min(targetY, mapHeight - 320));
        cameraY = cameraY / 16;
        cameraY = cameraY << 4;
        targetCameraX = cameraX;
        targetCameraY = cameraY;
        for(int k = 0; k < storyFlags.length; k++)
            storyFlags[k] = false;
        if(chapter == 1 && stage == 1){
            for(int k = 0; k < items.length; k++)
                items[k] = 0;
            lightRadius = 50;
            batteryTimer = 0;
        }
        this.backgroundImage = null;
        System.gc();
        sleepMillis(100L);
        hero.health = 200;
        loading = false;
        // One more bar step and an immediate repaint to finish the loading screen.
        this.tickLoad();
        stateTimer = 0;
    }
    /**
     * Returns 0..maxVal - 1 by taking the remainder of a full-range int and flipping its sign when
     * negative. The generator is seeded from the clock on first use.
     */
    private static int randomInt(int maxVal) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int val = random.nextInt() % maxVal;
        if (val < 0) {
            val = -val;
        }
        return val;
    }
    /**
     * Inclusive test, so rectangles that only share an edge count as overlapping: (0, 0, 4, 3) and
     * (4, 0, 4, 3) overlap.
     */
    private static boolean rectsOverlap(Rect r1, Rect r2)
    {
        if(r1.x <= r2.x + r2.width && r1.y <= r2.y + r2.height && r2.x <= r1.x + r1.width && r2.y <= r1.y + r1.height)
            return true;
        else
            return false;
    }
    /**
     * Reads the whole stream, copying into a buffer 1024 bytes larger after each read, then
     * returns the first bytesRead bytes.
     */
    private static byte[] readStream(InputStream in) {  //从流读取byte数据子程序
        byte[] temp = null, data = new byte[1024];
        int bytesRead = 0, chunks = 0;
        try {
            int count;
            while ((count = in.read(data, bytesRead, 1024)) != -1) {
                temp = new byte[data.length];
                bytesRead += count;
                System.arraycopy(data, 0, temp, 0, temp.length); //复制数据
                chunks++;
                data = new byte[1024 * (chunks + 1)];  //扩充容量
                System.arraycopy(temp, 0, data, 0, temp.length);
            }
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        byte[] result = new byte[bytesRead];
        System.arraycopy(temp, 0, result, 0, bytesRead); //复制数据
        return result;
    }
    /**
     * Finds levelKey in a packed resource and builds the map. Byte 0 is the entry count and bytes
     * 1..2 the base offset of level data. Each entry is a length byte, the name and a 2-byte start
     * offset, and a level ends where the next entry's offset begins. Level data holds rows,
     * columns, a skip count, the grid row by row, and then the route groups.
     */
    private static void loadLevel(String levelKey, String folder) { //关卡地图读取
        // A 1 x 1 image is created only to get a Class for getResourceAsStream.
        Image image = Image.createImage(1, 1);
        byte pack[] = readStream(image.getClass().getResourceAsStream(folder)), levelData[] = null;
        int levelCount = pack[0];  //地图文件数
        int currentPos = 3;
        int headerSize = ((pack[1] & 0xFF) << 8) + (pack[2] & 0xFF);  //地图文件起始定位
        boolean isLevelLoaded = false;

        for(int i = 0; i < levelCount; i++)
        {
            int currLen = pack[currentPos];
            currentPos++;
            byte nameBytes[] = new byte[currLen];
            System.arraycopy(pack, currentPos, nameBytes, 0, currLen);
            String currLevel = new String(nameBytes);
            if(currLevel.equals(levelKey))
            {
                currentPos += currLen;
                isLevelLoaded = true;
                break;
            }
            // Skips the name and its 2-byte offset to reach the next entry.
            currentPos += currLen + 2;
        }

        if(isLevelLoaded)
        {
            // The start is the matched entry's offset. The end is read from the next entry, past
            // its length byte (at currentPos + 2) and its name.
            int levelStart = ((pack[currentPos] & 0xFF) << 8) + (pack[currentPos + 1] & 0xFF);
            int nameLen = pack[currentPos + 2];
            int levelEnd = ((pack[currentPos + nameLen + 3] & 0xFF) << 8) + (pack[currentPos + nameLen + 4] & 0xFF);
            levelData = new byte[levelEnd - levelStart];
            // Offsets count from headerSize, the start of the level data block.
            System.arraycopy(pack, levelStart + headerSize, levelData, 0, levelEnd - levelStart);
        }
        System.gc();
        int rows = levelData[0] & 0xFF;
        int cols = levelData[1] & 0xFF;
        // A count byte b at index 2 skips b more bytes, so the grid starts at index 3 + b.
        int offset = 2 + ((levelData[2] & 0xFF) + 1);
        tileMap = new byte[rows][cols];
        for(int i = 0; i < rows; i++)
        {
            System.arraycopy(levelData, offset, tileMap[i], 0, cols);
            offset += cols;
        }

        // Cells are 16 px wide and 12 px tall; a 40 x 30 cell map is 640 x 360 px.
        mapWidth = cols << 4;
        mapHeight = rows * 12;
        mapCols = cols;
        mapRows = rows;
        for(int i = 0; i < routeLists.length; i++)
        {
            routeLists[i] = null;
            System.gc();
            routeLists[i] = new Vector();
        }

        // One route group per tileCodes entry, in that order: a route count, then for each route
        // its column, row, point count and that many (x, y) byte pairs.
        for(int i = 0; i < tileCodes.length; i++)
        {
            int tileCount = levelData[offset++];
            for(int j = 0; j < tileCount; j++)
            {
                byte tileColumn = levelData[offset++];
                byte tileRow = levelData[offset++];
                Tile tile = new Tile(tileColumn, tileRow);
                int pointCount = levelData[offset++];
                for(int r = 0; r < pointCount; r++)
                {
                    GridPoint point = new GridPoint(levelData[offset++], levelData[offset++]);
                    tile.points.addElement(point);
                }

                routeLists[i].addElement(tile);
            }

        }
    }

}
