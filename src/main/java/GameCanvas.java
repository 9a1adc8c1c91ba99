/*
 * Runs a two-on-two ball game on one full-screen canvas: run() loops on its own thread through
 * updateGame, repaint, then a wait until paint sets frameReady, so updates and drawing take turns.
 * Key handlers either record held keys or walk a MenuItem tree built in the constructor, and the
 * page on screen is the code of menu.current.parent. menuState picks the mode (100 title, 0 menu,
 * 1 single match, 2 tournament, 0xb and 0x6f prompts) and phase picks the rally step. Images are
 * loaded and dropped per theme and page, loading makes update and paint skip, and progress is kept
 * in record store "BBV".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable {

    final boolean colorDisplay;
    final GameMIDlet midlet;
    volatile Thread gameThread = null;
    /**
     * Read once in the constructor from getWidth and getHeight. Clips, layout, the table tiling
     * and the camera clamp all use these cached values, so a later size change is not picked up.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Holds the Graphics of the current paint call, so it only has meaning while paint runs. paint
     * draws through this field and through g, which are the same object.
     */
    Graphics canvasGraphics;
    Font font;
    /**
     * Held-key flags. keyPressed sets them, keyReleased clears them, and updateGame polls them
     * once per update to move the serve cursor and the human player's aim. fireHeld and
     * specialHeld are also copied onto the human Chaser on each update. startMatch clears all six,
     * so a key held across a match start does nothing.
     */
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean fireHeld;
    boolean specialHeld;
    /**
     * Shared timing for run. frameStartMs is the start of the current pass. lastFrameMs first
     * keeps the previous start, then is overwritten with how long the pass took, and that value
     * decides the sleep.
     */
    static long lastFrameMs;
    static long frameStartMs;
    /**
     * run keeps looping while this is non-zero, and the constructor sets it to 1. The wait for
     * frameReady also exits when it drops to 0, so the thread can end.
     */
    volatile byte running;
    Image bgTop;
    Image bgBottom;
    Image ballImage;
    Image courtImage;
    Image cursorImage;
    Image sideTableImage;
    Image sideTableEdgeImage;
    Image netImage;
    Image scoreFontImage;
    Image powerBar;
    Image powerBarBack;
    Image leftSideImage;
    Image scoreboardImage;
    Image tableImage;
    Image titleImage;
    /**
     * The scene's items Vector is both the update list and the draw order. drawCourt paints in
     * index order, so later items cover earlier ones. buildScene appends the court outline first,
     * and loadTheme inserts its side actors at index 1 so they sit right after it, behind the net,
     * ball and players.
     */
    ItemList scene;
    MenuNavigator menu;
    Projectile ball;
    int[] courtCornerX = { 0, 0, 0, 0 };
    int[] courtCornerY = { 0, 0 };
    /**
     * Tune bytes handed to the Sound constructor with type 1. switchServer, playMenuMusic, the
     * tournament win and the match win each replace this array just before building a new Sound.
     */
    byte[] soundData = { 2, 74, 58, 64, 4, 1, -95, 26, -93, 80, 33, 3, 84, 53, 82, 16, 53, 67, 85, 33, 3, -112, 33, 3, -107, 33,
            3, 80, 33, 4, -107, -127, 8, 40, -44, 8, 64, -43, 13, 80, -124, 8, 80, -43, 13, 84, -124, 22, 74, 4, 32, 74,
            -124, 32, 66, -118, 53, 82, 16, 73, 88, 16, -127, 52, -112, 97, 36, -112, 98, 14, 52, -127, 0, 0, 0, 0 };
    /**
     * Two Courts built in buildScene, each with its opponent pointing at the other. teams[0] is
     * the human's pair: its first player is human-controlled and its characters come from the
     * grid. teams[1] is the computer pair, whose labels and characters come from pickRandomNames.
     */
    Court[] teams;
    static final short[][] paletteSwaps;
    static final short[] skinPalette;
    /**
     * Body colour per character. Team 0 indexes it with the character directly, so a team 0
     * character must be below 10. Team 1 reduces its 0..99 character modulo the length.
     */
    static final short[] bodyPalette = { -1518, -4096, -80, -817, -1437, -80, -817, -1437, -80, -80 };
    /** Sprite x/y offsets per animation frame. */
    static final byte[] spriteOffsets;
    /**
     * Four portraits for the visible two-by-two window of the character grid; slot i holds cell
     * scrollOffset + i. loadCellImages fills them and clearCellImages drops them.
     */
    Image[] cellImages;
    /**
     * One recoloured sprite sheet per player, at index team * 2 + player, so indexes 2 and 3
     * belong to teams[1].
     */
    Image[] babeImages = new Image[4];
    /**
     * Template colours in 4444 ARGB. Index 0 takes bodyPalette, index 1 skinPalette, and indices
     * 2..9 a paletteSwaps row.
     */
    static final short[] keyColors = { -4096, -2731, -91, -364, -380, -637, -910, -1183, -1456, -1728 };
    /**
     * Maps a grid slot to the cellImages entry drawn there. With 0, 1, 2, 3, each slot shows its
     * own image.
     */
    byte[] frameOrder = {
        0, 1, 2, 3
    };
    /**
     * locked uses 0 for an available cell and 1 for a locked one. The first two cells start
     * available; unlockNextCell opens the rest one at a time in index order.
     */
    byte[] locked = {
        0, 0, 1, 1, 1, 1
    };
    /**
     * Debug switch. While true, releasing key 0 or 1 forces a result, 2 serves, 4 toggles the
     * court outline actor, 6 toggles the debug line and 7 opens every cell, and paint blinks the
     * word cheat.
     */
    boolean cheatMode;
    /**
     * Set once three key-6 releases in a row reach keyReleased while a menu shows. From then on,
     * loadPlayerFrames gives every player the same skin colour at its next sprite load.
     */
    boolean cheatUnlocked;
    /**
     * Counts consecutive key-6 releases in menus; any other key released there resets it to 0.
     */
    byte cheatKeyCount;

    static {
        skinPalette = new short[]{ -688, -2, -1024, -1024, -1330, -2, -2, -1024, -1024, -1437 };
        // The swap loop reads only columns 2..9 of each row. Row 0, column 2 also serves as the
        // skin colour once cheatUnlocked. Team 1 picks a row with character % 9.
        paletteSwaps = new short[][]{
            { 0, 0, -91, -364, -380, -637, -910, -1183, -1456, -1728 },
            { -326, -326, -599, -616, -617, -889, -906, -1163, -701, -975 },
            { -1164, -1165, -1437, -1693, -1966, -1966, -2239, -2495, -3495, -32 },
            { -330, -602, -619, -875, -891, -1164, -1420, -1436, -1073, -25 },
            { -362, -378, -634, -906, -907, -1163, -1435, -1692, -1343, -33 },
            { -326, -326, -599, -616, -617, -889, -906, -1163, -701, -975 },
            { -326, -326, -599, -616, -617, -889, -906, -1163, -701, -975 },
            { -326, -326, -599, -616, -617, -889, -906, -1163, -701, -975 },
            { -326, -326, -599, -616, -617, -889, -906, -1163, -701, -975 } };
        // Nine x, y pairs, one per player animation frame. drawCourt adds the pair at frame << 1,
        // so frame 5 moves the player sprite 9 pixels right and 4 down before the fixed -20, -40
        // shift.
        spriteOffsets = new byte[]{ 14, 9, 12, 9, 14, 9, 12, 9, 16, 8, 9, 4, 9, -5, 9, -3, 16, 8 };
    }

    /**
     * Mode switch read by paint, updateGame and both key handlers: 100 title screen, 0 menu, 1
     * single match, 2 tournament, 0xb quit prompt, 0x6f prompt to replace a paused match. Only 1
     * and 2 run the match update.
     */
    byte menuState = 0;
    /**
     * openPauseMenu writes savedState and savedInMenu together with savedNode, and the quit prompt
     * writes the first two. They are read back when the player resumes or cancels.
     */
    byte savedState = 0;
    /**
     * Persistent settings, stored as record 1. Index 0 is 1 when sound is on. Index 1 is the
     * tournament level, raised after a win at the 0x46 match and capped at 15, which shifts
     * opponent settings in startMatch. Indexes 3 and 4 are the two team 0 characters.
     */
    byte[] saveData = {
        1, 0, 0, 0, 0
    };
    /**
     * Cleared at the start of paint; if it is still false at the end, paint calls onFrameEnd.
     */
    boolean paintDone;
    /**
     * True while images, sprites or the scene are being rebuilt. updateGame returns at once and
     * paint only signals frameReady, so neither touches half-built state.
     */
    boolean loading;
    /**
     * True while a menu page shows instead of play. In drawCourt it hides the ball, cursors and
     * scoreboard, and in keyReleased it routes keys to menu navigation.
     */
    boolean inMenu;
    boolean savedInMenu;
    /**
     * Theme index handed to loadTheme when a transition reaches frame 2; 0, 1 and 2 pick the three
     * table sets.
     */
    byte matchKind;
    /**
     * Grid cursor, from 0 to locked.length - 1, laid out in columns of two. After a win at 0x46 it
     * holds unlockNextCell's result instead, where -1 means nothing new was opened.
     */
    byte selectedCell;
    /**
     * Index of the first grid cell in the visible window. It moves in steps of 2, one column, and
     * with six cells the key and onAction paths keep it between 0 and 2, so loadCellImages reads
     * inside locked.
     */
    byte scrollOffset;
    /**
     * True when loadRecordStore found no saved data. The title then asks about sound, and
     * keyReleased clears the flag after a soft-key answer.
     */
    boolean noSave;
    /**
     * Toggled by cheat key 6; while true, drawCourt prints the last update time, the sprite draw
     * count and the phase.
     */
    boolean showDebug;
    /**
     * Set by hideNotify. The next keyPressed is ignored and the next keyReleased only clears the
     * flag, so the first press and release after the canvas was hidden are swallowed.
     */
    byte hideFlag = 0;
    /**
     * Key events are ignored while this is above 0. updateGame lowers it by one per update, so
     * setting 5 blocks keys for five updates.
     */
    byte splashFrames;
    /**
     * Title progress. At 0, paint draws the title with a message and moves to 1. At 1, paint loads
     * the images, builds the scene and moves to 2. While it is below 2, keyReleased leaves the
     * title without loading the theme.
     */
    byte titleStep;
    /**
     * Index into teams for the human's side. It keeps its default of 0 here, and the serve, aim
     * and power-bar checks all compare against it.
     */
    byte humanSide;
    /**
     * Team currently serving, set by setServer and switchServer.
     */
    byte servingTeam;
    /**
     * Points needed to win; canWin also requires a two-point lead.
     */
    int maxPoints;
    /**
     * Rally step: 1 waits for the serve, 2 plays the serve wind-up, 3 is the rally, 4 pauses after
     * a point, and 6 and 7 show the result of a team 0 or team 1 win.
     */
    byte phase;
    /**
     * Loading transition counter, where 0 means none. Setting 1 makes the next paint draw the
     * loading text and raise it to 2. updateGame at 2 then reloads the player sprites and theme,
     * and loadPlayerFrames resets the counter to 0.
     */
    byte transitionFrames;
    int frameMs;
    /**
     * Read position shared by every nextToken call. Callers set it to 0 before the first token of
     * a string, and each call leaves it one past the delimiter it stopped at.
     */
    int textCursor;
    int lastKey;
    /**
     * Vertical offset of the scrolled text pages, 0 or negative in font-height steps. It is reset
     * to 0 when the page is left with -6.
     */
    int scrollY;
    /**
     * Handshake with run: run clears it before repaint, then yields until paint sets it to 1.
     */
    volatile byte frameReady;

    long lastTimeMs;
    long startTick;
    /**
     * Simulation clock handed to the ball and the teams; each match update adds 75 in five steps
     * of 15.
     */
    long gameTime;
    /**
     * Counts updateGame calls, including those on the title. It drives blinking, the backlight
     * refresh and the 30-update waits.
     */
    long tick;
    /**
     * gameTime of the last serve; phase 2 measures the wind-up from it.
     */
    long lastServeTime;
    /**
     * The tick at which the current point pause or serve wait began.
     */
    long stateStart;

    /**
     * Resume entry, kept outside the root list until openPauseMenu inserts it. It is removed again
     * on resume, on reset, on return to the title and at the next pause.
     */
    MenuItem resumeNode;
    MenuItem savedNode;
    MenuItem gameOverNode;
    MenuItem semiFinalNode;
    /**
     * Names for computer opponents. loadNameList refills it from string 0x63, and pickRandomNames
     * drains it two at a time.
     */
    Vector namePool;
    /**
     * Cache for drawWrappedText: the lines of wrappedText, rebuilt only when a different String
     * object is passed.
     */
    Vector wrappedLines;
    String wrappedText;
    /**
     * Bio page fields, filled by loadCharacterInfo from the four ';' fields of a character's
     * string.
     */
    String bioName;
    String bioLine2;
    String bioLine3;
    String bioLine4;
    /**
     * Current tune. It is created when the title is left, then stopped and rebuilt whenever the
     * tune changes, so the methods that call stop on it expect it to exist.
     */
    Sound music;

    /**
     * Scene actors, each giving one Sprite a position. cursorActor and aimActor share cursorSprite
     * and show its frames 0 and 1.
     */
    Animator ballActor;
    Animator courtLineActor;
    Animator cursorActor;
    Animator aimActor;
    Animator sideTableActor;
    Animator sideTableEdgeActor;
    Animator netActor;
    Animator arrowActor;
    Animator scoreboardActor;

    Sprite ballSprite;
    Sprite groundSprite;
    Sprite cursorSprite;
    Sprite sideTable;
    Sprite sideTableEdge;
    Sprite netSprite;
    Sprite scoreSprite;
    Sprite arrowSprite;
    Sprite scoreboardSprite;

    /**
     * Camera state. updateGame sets cameraPos to the thing to follow, clampedCam is that target
     * limited to the court, and courtOffset is the eased scroll that both projections subtract.
     */
    Vector3 cameraPos;
    Vector3 courtOffset;
    Vector3 clampedCam;
    Vector3 cameraScratch;
    /**
     * buildScene uses screenPos and aimPos for the court corners, drawCourt uses scratchPos for
     * the ball shadow, and projectedPos is the single result object of projectToScreen.
     */
    Vector3 screenPos;
    Vector3 aimPos;
    Vector3 scratchPos;
    Vector3 projectedPos;
    Random rng;

    /**
     * Prepares the state that needs no large images and builds the fixed menu tree. When a title
     * image exists, loading the rest waits for paint's title steps.
     */
    GameCanvas(GameMIDlet midlet) {
        this.cameraPos = new Vector3();
        this.inMenu = true;
        this.maxPoints = 15;
        this.cheatMode = false;
        this.namePool = new Vector();
        this.wrappedLines = new Vector();
        this.screenPos = new Vector3();
        this.aimPos = new Vector3();
        this.projectedPos = new Vector3();
        this.cameraScratch = new Vector3();
        this.scratchPos = new Vector3();
        this.rng = new Random();
        // Seeded from the clock, so opponent names and characters differ between runs.
        this.rng.setSeed(System.currentTimeMillis());
        this.midlet = midlet;
        this.running = 1;
        this.colorDisplay = Display.getDisplay(midlet).isColor();
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        System.out.println("iDisplaySizeX:" + this.screenWidth);
        System.out.println("iDisplaySizeY:" + this.screenHeight);
        this.scene = new ItemList();
        // A missing title image is only printed; titleImage stays null and the title screen is
        // skipped below.
        try {
            this.titleImage = Image.createImage("/title.png");
            // Blocks keys for the first five updates.
            this.splashFrames = 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // With a title, menuState 100 lets paint show it and call loadImages and buildScene on its
        // second frame. Without one, the scene is built here at once, and loadImages must come
        // first because buildScene's sprites use its images.
        if (titleImage != null) {
            menuState = 100;
        } else {
            loadImages();
            buildScene();
        }

        // Four slots, matching the two-by-two grid window.
        this.cellImages = new Image[4];
        this.menu = new MenuNavigator();
        // Root items carry codes 10 to 16, and the handlers test menu.current.parent.code, so each
        // code names the page shown after descending into that item: 10 single match, 11
        // tournament, 12 character grid, 13 options, 14 and 15 text pages, 16 quit confirmation.
        MenuItem rootMenu = this.menu.rootMenu;
        rootMenu.addChild((byte) 10, getString(0));
        rootMenu.addChild((byte) 11, getString(1));
        rootMenu.addChild((byte) 12, getString(2));
        rootMenu.addChild((byte) 13, getString(3));
        rootMenu.addChild((byte) 14, getString(4));
        rootMenu.addChild((byte) 15, getString(5));
        rootMenu.addChild((byte) 16, getString(6));
        // Selection starts on the first root item.
        this.menu.current = (MenuItem) rootMenu.children.elementAt(0);
        // Built outside the tree with its parent set to rootMenu, so it can be inserted at root
        // index 0 and removed again. Its single child gives navigate(2) somewhere to land, and
        // landing there, under parent code 0x11, resumes the match.
        this.resumeNode = new MenuItem();
        this.resumeNode.label = getString(41);
        this.resumeNode.parent = rootMenu;
        this.resumeNode.code = 0x11;

        this.resumeNode.addChild((byte) 0x1d, "");
        MenuItem child0 = (MenuItem) rootMenu.children.elementAt(0);
        // Root item 10 gets one child, so descending into it lands on page 0xa, where onAction
        // starts a single match.
        child0.addChild((byte) 0x1c, "");

        // Tournament chain under item 11. 0x1b is the first match, which leads to 0x20 after a win
        // and to 0x21 after a loss. The win path runs 0x20, 0x28, 0x2a, 0x32, 0x3c, 0x46, 0x50 and
        // 0x65, each one navigate(2) deeper.
        MenuItem child1 = (MenuItem) rootMenu.children.elementAt(1);
        child1.addChild((byte) 0x1b, "");
        MenuItem node = (MenuItem) child1.children.elementAt(0);
        node.addChild((byte) 0x20, getString(0x1c));
        node.addChild((byte) 0x21, getString(0x1d));
        MenuItem playersNode = node;
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x28, "");
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x2a, getString(0x21));
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x32, "");
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x3c, getString(0x22));
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x46, "");

        // semiFinalNode is the 0x32 item, the semi final's versus page, where a win at a 0x29
        // screen jumps to.
        this.semiFinalNode = (MenuItem) node.parent;
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x50, "");
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 0x65, "");
        // Loss path under 0x21: 0x29 is one more match, followed by 0x33 and 0x3d. A win at 0x29
        // jumps to semiFinalNode instead.
        node = (MenuItem) playersNode.children.elementAt(1);
        node.addChild((byte) 41, "");
        node = (MenuItem) node.children.elementAt(0);
        node.addChild((byte) 51, getString(0x26));
        this.gameOverNode = ((MenuItem) node.children.elementAt(0)).addChild((byte) 0x3d, "");
        // Options under item 13. 0x17 is the sound toggle, whose label paint rewrites. 0x7b leads
        // to a reset confirmation, and its own 0x7b child triggers the reset in onAction.
        MenuItem child2 = (MenuItem) rootMenu.children.elementAt(3);
        child2.addChild((byte) 0x17, getString(0x24));
        child2.addChild((byte) 0x7b, getString(0x2a));
        ((MenuItem) child2.children.elementAt(1)).addChild((byte) 0x7b, getString(0x19));
        ((MenuItem) rootMenu.children.elementAt(4)).addChild((byte) 24, "");
        ((MenuItem) rootMenu.children.elementAt(5)).addChild((byte) 25, "");
        // Quit chain: item 16, then 0x1a, whose page quits through onAction. 0x1f only gives 0x1a
        // a child to descend to.
        child2 = (MenuItem) rootMenu.children.elementAt(6);
        child2.addChild((byte) 26, "");
        MenuItem child3 = (MenuItem) child2.children.elementAt(0);
        child3.addChild((byte) 0x1f, "");
        // Grid chain: item 12 opens page 0xc, its 0x14 child opens the bio page, and 0x15 gives
        // 0x14 a child to descend to.
        child2 = (MenuItem) rootMenu.children.elementAt(2);
        child2.addChild((byte) 0x14, "");
        child2 = (MenuItem) child2.children.elementAt(0);
        child2.addChild((byte) 0x15, "");
    }

    /**
     * Builds the four player sprite sheets from one template image, recolours each copy by its
     * player's character, and attaches each one as a Sprite2 to the player's Animator. updateGame
     * calls it on transition frame 2, and it ends the transition by setting transitionFrames to 0.
     */
    public void loadPlayerFrames() {
        this.loading = true;
        // Drops the previous sheets first, so they can be collected before four new ones are made.
        releasePlayerSprites();
        this.transitionFrames = 0;
        for (byte i = 0; i < 4; i++) {
            try {
                Image sourceImage = Image.createImage("/player_babe_00.png");
                int width = sourceImage.getWidth();
                int height = sourceImage.getHeight();
                // DirectUtils creates a mutable image filled with ARGB 0, so pixels the template
                // leaves transparent stay transparent after the copy.
                this.babeImages[i] = DirectUtils.createImage(width, height, 0);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.babeImages[i].getGraphics());
                directGraphics.drawImage(sourceImage, 0, 0, 0, 0);
                sourceImage = null;
                // The template is dropped right after copying, keeping peak memory to one template
                // plus one sheet; it is reloaded for each player.
                System.gc();
                short[] buf = new short[width * height];
                // Pixels come back as 16-bit 4444 ARGB shorts, the same format as keyColors and
                // the palettes, so a plain == compares colours.
                directGraphics.getPixels(buf, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
                int bodyIndex;
                int skinIndex;
                int swapIndex;
                // Team 0 characters are indices used directly. Team 1 characters are random
                // 0..99 from pickRandomNames, reduced per palette: character 37 gives body 7, skin 7
                // and swap row 37 % 9 = 1.
                if (i < 2) {
                    bodyIndex = this.teams[0].players[i].character;
                    skinIndex = bodyIndex;
                    swapIndex = 0;
                } else {
                    bodyIndex = this.teams[1].players[i % 2].character % bodyPalette.length;
                    skinIndex = this.teams[1].players[i % 2].character % skinPalette.length;
                    swapIndex = this.teams[1].players[i % 2].character % paletteSwaps.length;
                }
                // Replace the key colours of the template sprite with this player's palette.
                for (int j = 0; j < width * height; j++) {
                    // Each pixel is checked against all ten keys in order, and a colour written
                    // for an earlier key is still compared with the later keys. Keys 2 to 9 are
                    // replaced only for team 1 (i > 1), so team 0 keeps the template colours
                    // there. For team 0 character 3, the body key becomes bodyPalette[3] and the
                    // skin key skinPalette[3].
                    for (int k = 0; k < keyColors.length; k++) {
                        if (k == 0) {
                            if (keyColors[k] == buf[j]) {
                                buf[j] = bodyPalette[bodyIndex];
                            }
                        } else if (k == 1) {
                            if (keyColors[k] == buf[j]) {
                                if (!cheatUnlocked) {
                                    buf[j] = skinPalette[skinIndex];
                                } else {
                                    buf[j] = paletteSwaps[0][2];
                                }
                            }
                        } else if (i > 1 && keyColors[k] == buf[j]) {
                            buf[j] = paletteSwaps[swapIndex][k];
                        }
                    }
                }
                // Writing back with transparency on keeps the alpha channel of the recoloured
                // pixels.
                directGraphics.drawPixels(buf, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                buf = null;
                // i >> 1 picks the team and i % 2 the player, so i = 3 is teams[1].players[1].
                Animator owner = this.teams[i >> 1].players[i % 2].owner;
                Sprite2 sprite = new Sprite2(this.babeImages[i], "/player_babe_00.dat");
                sprite.setClip(0, 0, this.screenWidth, this.screenHeight);
                owner.playerSprite = sprite;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
                this.midlet.quit();
            }
        }
        this.loading = false;
    }

    /**
     * Splits string 100 + playerIndex into the four bio fields shown on page 0x14. The fields are
     * cleared first, so an empty string leaves blank lines. Otherwise the string needs at least
     * three ';' separators: after the last field textCursor sits one past the end, and a further
     * read would start beyond the string.
     */
    public void loadCharacterInfo(byte playerIndex) {
        this.bioName = "";
        this.bioLine2 = "";
        this.bioLine3 = "";
        this.bioLine4 = "";
        String name = getString(100 + playerIndex);
        if (name != "") {
            this.textCursor = 0;
            this.bioName = nextToken(name, ";");
            this.bioLine2 = nextToken(name, ";");
            this.bioLine3 = nextToken(name, ";");
            this.bioLine4 = nextToken(name, ";");
        }
    }

    /**
     * Draws one match frame: the tiled table, then every active scene actor in list order through
     * the matching projection, then the power bar, the blinking result text and the debug line. In
     * a menu or a transition, the ball, both cursors and the scoreboard are skipped, and the
     * method returns after the actor loop.
     */
    public void drawCourt(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.setFont(this.font);
        // tableImage is half the screen wide (see loadCourtImages), so this loop normally draws it
        // twice across the top.
        for (int x = 0; x < this.screenWidth / this.tableImage.getWidth(); x++) {
            g.drawImage(this.tableImage, x * this.tableImage.getWidth(), 0, 0);
        }
        int drawCount = 0;
        int actorCount = 0;
        boolean hideActors = false;
        if (this.inMenu || this.transitionFrames != 0) {
            hideActors = true;
        }
        Enumeration e = this.scene.items.elements();
        while (e.hasMoreElements()) {
            Animator actor = (Animator) e.nextElement();
            boolean shouldDraw = true;
            if (actor.active) {
                if (actor.sprite != null) {
                    actor.sprite.anchorY = actor.elapsed;
                    if (actor == this.ball.body) {
                        if (hideActors) {
                            continue;
                        }
                        // The ball is projected with the court perspective, then shifted so the
                        // projected point is the bottom centre of its frame.
                        this.projectOnCourt(this.cameraScratch, actor.pos);
                        this.cameraScratch.x -= actor.sprite.frameWidth >> 1;
                        this.cameraScratch.y -= actor.sprite.frameHeight;
                        // The ball and its shadow are skipped while ballActor is below -65536 on
                        // y.
                        if (this.ballActor.pos.y < -65536) {
                            continue;
                        }
                    } else if (actor.sprite == this.cursorSprite) {
                        if (hideActors) {
                            continue;
                        }
                        // The cursor and the aim marker share this branch because both use
                        // cursorSprite; the projected point becomes the frame's centre.
                        this.projectOnCourt(this.cameraScratch, actor.pos);
                        this.cameraScratch.x -= actor.sprite.frameWidth >> 1;
                        this.cameraScratch.y -= actor.sprite.frameHeight >> 1;
                    } else {
                        // From here cameraScratch refers to the shared projectedPos, so a later
                        // projectOnCourt into cameraScratch writes into that object.
                        this.cameraScratch = this.projectToScreen(actor.pos);
                    }
                    // The scoreboard has z 100, so projectToScreen scales its position by 0 and
                    // returns y 0. x is then replaced to centre it, which keeps it fixed at the
                    // top of the screen.
                    if (actor == this.scoreboardActor) {
                        if (this.inMenu) {
                            continue;
                        }
                        this.cameraScratch.x = (this.screenWidth >> 1) - (this.scoreboardImage.getWidth() >> 1);
                    }

                    if (shouldDraw) {
                        if (actor == this.ball.body) {
                            // Ball shadow on the ground
                            Vector3 shadowPos = new Vector3(this.cameraScratch);
                            shadowPos.x = actor.pos.x;
                            shadowPos.y = actor.pos.y;
                            shadowPos.z = 0;
                            this.projectOnCourt(this.scratchPos, shadowPos);
                            this.scratchPos.x -= actor.sprite.frameWidth >> 1;
                            this.scratchPos.y -= actor.sprite.frameHeight >> 1;
                            actor.sprite.drawX = this.scratchPos.x;
                            actor.sprite.drawY = this.scratchPos.y - this.scratchPos.z;
                            actor.sprite.frameIndex = 1;
                            drawCount += actor.sprite.draw(g);
                        }
                        actor.sprite.drawX = this.cameraScratch.x;
                        // Height above the ground is shown by moving the sprite up by the
                        // projected z.
                        actor.sprite.drawY = this.cameraScratch.y - this.cameraScratch.z;
                        actor.sprite.frameIndex = actor.frame;
                        drawCount += actor.sprite.draw(g);

                        if (actor == this.scoreboardActor && !hideActors) {
                            // Each team's score is drawn as two digits from the ten-frame font,
                            // team 0 at offsets 3 and 14 and team 1 at 33 and 45, so a score of 7
                            // shows as 0 and 7.
                            this.scoreSprite.drawX = this.cameraScratch.x + 3;
                            this.scoreSprite.drawY = 3;
                            this.scoreSprite.frameIndex = this.teams[0].score / 10;
                            this.scoreSprite.draw(g);
                            this.scoreSprite.drawX = this.cameraScratch.x + 14;
                            this.scoreSprite.drawY = 3;
                            this.scoreSprite.frameIndex = this.teams[0].score % 10;
                            this.scoreSprite.draw(g);
                            this.scoreSprite.drawX = this.cameraScratch.x + 33;
                            this.scoreSprite.drawY = 3;
                            this.scoreSprite.frameIndex = this.teams[1].score / 10;
                            this.scoreSprite.draw(g);
                            this.scoreSprite.drawX = this.cameraScratch.x + 45;
                            this.scoreSprite.drawY = 3;
                            this.scoreSprite.frameIndex = this.teams[1].score % 10;
                            this.scoreSprite.draw(g);
                            continue;
                        }
                        if (actor == this.courtLineActor) {
                            // The outline is clipped below y 60. Corner x values from buildScene
                            // are shifted by this actor's projected x; courtCornerY[0] is the row for
                            // court y 0 and courtCornerY[1] the row for Projectile.height.
                            g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
                            g.setColor(0xFFFFFF);
                            int[] screenRefs = { 0, 0, 0, 0 };
                            for (byte i = 0; i < 4; i++) {
                                screenRefs[i] = this.courtCornerX[i] + this.cameraScratch.x;
                            }
                            g.drawLine(screenRefs[0], this.courtCornerY[0], screenRefs[3], this.courtCornerY[0]);
                            g.drawLine(screenRefs[3], this.courtCornerY[0], screenRefs[1], this.courtCornerY[1]);
                            g.drawLine(screenRefs[1], this.courtCornerY[1], screenRefs[2], this.courtCornerY[1]);
                            g.drawLine(screenRefs[2], this.courtCornerY[1], screenRefs[0], this.courtCornerY[0]);
                        }
                    }
                    // Actors that have a Sprite end here, so actorCount only counts player actors.
                    continue;
                }
                if (actor.playerSprite != null) {
                    // Players have no Sprite. They use playerSprite, drawn with per-frame offsets
                    // and mirrored when facing is -1.
                    this.projectOnCourt(this.cameraScratch, actor.pos);
                    try {
                        this.cameraScratch.x += spriteOffsets[actor.frame << 1];
                        this.cameraScratch.y += spriteOffsets[(actor.frame << 1) + 1];
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    int flags = 0;
                    if (actor.facing == -1) {
                        flags = DirectGraphics.FLIP_HORIZONTAL;
                    }
                    actor.playerSprite.draw(g, (byte) actor.frame, this.cameraScratch.x - 20, this.cameraScratch.y - 40, flags);
                }
                actorCount++;
            }
        }
        // In menus and transitions, the power bar and result text are left out.
        if (hideActors) {
            return;
        }
        Chaser chaser = this.teams[0].players[0];
        // In phases 1 and 2 the bar shows only when the human team serves, and in phase 1 it
        // cycles while the chaser is human-controlled. In phase 3 it shows for the human's first
        // shot, or while the chaser's plannedShot is 2 and it advances as fire or special is held.
        if (this.phase != 1 && this.phase != 2) {
            if (this.phase == 3) {
                if (this.ball.shooter == chaser && this.ball.shotCount == 1) {
                    drawPowerBar(g, chaser);
                } else if (this.teams[0].activeSide == 0 && chaser.plannedShot == 2) {
                    if ((this.specialHeld || this.fireHeld) && chaser.humanControlled) {
                        chaser.step += 15;
                    }
                    // With step at 90 and fire held, it becomes 105 and wraps to 5, so the bar
                    // refills from nearly empty.
                    chaser.step %= 100;
                    drawPowerBar(g, chaser);
                }
            }
        } else if (this.humanSide == this.servingTeam) {
            if (this.phase == 1) {
                if (chaser.humanControlled) {
                    chaser.step += 15;
                }
                chaser.step %= 100;
            }
            drawPowerBar(g, chaser);
        }
        boolean blinkOn = false;
        // Blinking text is on for 6 of every 10 updates.
        if (this.tick % 10L < 6L) {
            blinkOn = true;
        }
        if (blinkOn) {
            if (this.phase == 6) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                drawText(g, getString(0x1e), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (this.phase == 7) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                drawText(g, getString(0x1f), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        if (this.showDebug) {
            g.setColor(0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Debug line: the last update interval in ms, the sprites drawn, and the phase.
            g.drawString("" + this.frameMs + " d:" + drawCount + " :" + this.phase, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws text split into lines at each '^', one font height apart from textY. Lines outside the
     * screen are skipped but still move y down, and that is how scrollY scrolls the text pages.
     */
    public void drawWrappedText(Graphics g, String text, int textX, int textY, int textAlignment) {
        // The split is cached by String identity, so passing the same object every frame splits it
        // only once.
        if (this.wrappedText != text) {
            this.wrappedLines.removeAllElements();
            this.textCursor = 0;
            // For "A^B", the first call returns "A" and sets textCursor to 2; the loop then reads
            // "B" and stops at 4. The first call sits outside the loop, so a string without any
            // '^' still yields its one line.
            String token = nextToken(text, "^");
            this.wrappedLines.addElement(token);

            int len = text.length();
            while (this.textCursor < len) {
                token = nextToken(text, "^");
                this.wrappedLines.addElement(token);
            }
            this.wrappedText = text;
            System.gc();
        }
        Enumeration e = this.wrappedLines.elements();
        while (e.hasMoreElements()) {
            String line = (String) e.nextElement();
            // Only the y range is tested; the caller's clip limits what actually shows.
            if (textY >= 0 && textY < this.screenHeight) {
                drawText(g, line, textX, textY, textAlignment);
            }
            textY += this.font.getHeight();
        }
    }

    /**
     * Draws the back plate centred at y 24, then reveals the bar through a clip 3 + width * step /
     * 100 pixels wide. With a 60-pixel bar and step 50, the clip is 33 pixels.
     */
    public void drawPowerBar(Graphics g, Chaser chaser) {
        int centerX = (this.screenWidth >> 1) - (this.powerBarBack.getWidth() >> 1);
        g.setClip(centerX, 24, this.powerBarBack.getWidth(), this.powerBarBack.getHeight());
        g.drawImage(this.powerBarBack, centerX, 24, 0);
        g.setClip(centerX + 2, 26, 3 + (((this.powerBar.getWidth()) * chaser.step) / 100), 8);
        g.drawImage(this.powerBar, centerX + 2, 26, 0);
    }

    /**
     * Draws the soft-key labels on the bottom row, label1 at the left edge and label2 at the
     * right, each as white text on a black box as wide as the text. Passing " " leaves that side
     * empty; the test compares references, which matches the interned " " literal the callers
     * pass.
     */
    public void drawBottomLabels(Graphics g, String label1, String label2) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int txtYPos = this.screenHeight - this.font.getHeight();
        int txtHeight = this.font.getHeight();
        if (label1 != " ") {
            g.setColor(0);
            int txtXPos = 0;
            g.fillRect(txtXPos, txtYPos, this.font.substringWidth(label1, 0, label1.length()), txtHeight);
            g.setColor(0xFFFFFF);
            g.drawString(label1, txtXPos, txtYPos, Graphics.LEFT | Graphics.TOP);
        }
        if (label2 != " ") {
            g.setColor(0);
            int txtXPos2 = this.screenWidth - this.font.substringWidth(label2, 0, label2.length());
            g.fillRect(txtXPos2, txtYPos, this.font.substringWidth(label2, 0, label2.length()), txtHeight);
            g.setColor(0xFFFFFF);
            g.drawString(label2, txtXPos2, txtYPos, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawText(Graphics g, String str, int x, int y, int anchor) {
        g.setColor(g.getColor());
        g.drawString(str, x, y, anchor);
    }

    /**
     * Rebuilds namePool from string 0x63, one entry per ';'-separated name, so the pool holds
     * every name again before opponents are drawn.
     */
    public void loadNameList() {
        this.namePool.removeAllElements();
        String rawNames = getString(0x63);
        this.textCursor = 0;
        int nameCount = rawNames.length();
        while (this.textCursor < nameCount) {
            String name = nextToken(rawNames, ";");
            this.namePool.addElement(name);
        }
    }

    /**
     * Creates the fixed scene actors and both teams, reads the save, and measures the court
     * outline corners. The order matters: loadRecordStore writes the team characters, and the
     * corner projection needs courtLineActor and courtOffset. It ends with releaseImages, so every
     * sprite except cursorSprite is left without an image until loadCourtImages binds fresh ones.
     */
    public void buildScene() {
        this.loading = true;
        this.groundSprite = new Sprite(this.courtImage);
        this.groundSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.groundSprite.repeatX = 6;
        this.courtLineActor = new Animator(this.groundSprite);
        // The court sits at the bottom of the screen; its y is also the base row that
        // projectOnCourt adds.
        this.courtLineActor.pos.y = this.screenHeight - this.groundSprite.frameHeight;
        this.scene.items.addElement(this.courtLineActor);
        this.scoreboardSprite = new Sprite(this.scoreboardImage);
        this.scoreboardSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.scoreboardActor = new Animator(this.scoreboardSprite);
        this.scoreboardActor.pos.x = 128;
        this.scoreboardActor.pos.z = 100;
        this.scene.items.addElement(this.scoreboardActor);

        this.cursorSprite = new Sprite(this.cursorImage, 1, 2);
        this.cursorSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.cursorActor = new Animator(this.cursorSprite);
        this.cursorActor.setAnimation(0, 0, 0, false, false);
        this.scene.items.addElement(this.cursorActor);
        // The aim marker uses frame 1 of the same two-frame sprite the serve cursor shows at frame
        // 0.
        this.aimActor = new Animator(this.cursorSprite);
        this.aimActor.setAnimation(1, 0, 0, false, false);
        this.scene.items.addElement(this.aimActor);
        this.netSprite = new Sprite(this.netImage);
        this.netSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.netActor = new Animator(this.netSprite);
        this.netActor.pos.x = 87;
        this.netActor.pos.y = 32;
        this.scene.items.addElement(this.netActor);
        this.ballSprite = new Sprite(this.ballImage, 2, 1);
        this.ballSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.ballActor = new Animator(this.ballSprite);
        this.ballActor.pos.x = Fixed.fromInt(-9);
        this.ballActor.pos.y = 0;
        this.scene.items.addElement(this.ballActor);
        // The Projectile drives ballActor's position, and drawCourt recognises the ball through
        // ball.body.
        this.ball = new Projectile(this.ballActor);
        this.teams = new Court[2];
        // Player actors have no Sprite; drawCourt draws them through playerSprite, which
        // loadPlayerFrames attaches later.
        Animator actor0 = new Animator(null);
        actor0.loopFlag = 99;
        this.scene.items.addElement(actor0);
        Animator actor1 = new Animator(null);
        actor1.loopFlag = 99;
        this.scene.items.addElement(actor1);
        this.teams[0] = new Court(actor0, actor1, this.ball, (byte) -1);
        Animator actor2 = new Animator(null);
        actor2.loopFlag = 99;
        this.scene.items.addElement(actor2);
        Animator actor3 = new Animator(null);
        actor3.loopFlag = 99;
        this.scene.items.addElement(actor3);
        this.teams[1] = new Court(actor2, actor3, this.ball, (byte) 1);
        this.teams[0].opponent = this.teams[1];
        this.teams[1].opponent = this.teams[0];
        // Default team 0 characters are 0 and 1, the two cells open from the start;
        // loadRecordStore may replace them.
        this.teams[0].players[0].character = 0;
        this.teams[0].players[1].character = 1;

        this.teams[0].autoPlay = false;
        this.teams[0].players[0].humanControlled = true;
        // startMatch overwrites this baseDelay before each match.
        this.teams[0].players[1].baseDelay = 100;

        this.scoreSprite = new Sprite(this.scoreFontImage, 10, 1);
        this.scoreSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);

        this.startTick = this.tick;
        System.gc();

        this.courtOffset = new Vector3();
        this.clampedCam = new Vector3();

        this.courtOffset.x = 0;
        this.courtOffset.y = 0;

        this.phase = 1;
        // noSave records whether a save existed, which decides whether the title asks about sound.
        this.noSave = !loadRecordStore();
        // Screen corners of the court outline
        this.aimPos.x = -Projectile.halfWidth;
        // courtCornerX holds the x of (-halfWidth, 0), (halfWidth, height), (-halfWidth, height) and
        // (halfWidth, 0). Only two y values are kept because each edge shares one row.
        this.aimPos.y = 0;
        projectOnCourt(this.screenPos, this.aimPos);
        this.courtCornerX[0] = this.screenPos.x;
        this.courtCornerY[0] = this.screenPos.y;
        this.aimPos.x = Projectile.halfWidth;
        this.aimPos.y = Projectile.height;
        projectOnCourt(this.screenPos, this.aimPos);
        this.courtCornerX[1] = this.screenPos.x;
        this.courtCornerY[1] = this.screenPos.y;
        this.aimPos.x = -Projectile.halfWidth;
        this.aimPos.y = Projectile.height;
        projectOnCourt(this.screenPos, this.aimPos);
        this.courtCornerX[2] = this.screenPos.x;
        this.aimPos.x = Projectile.halfWidth;
        this.aimPos.y = 0;
        projectOnCourt(this.screenPos, this.aimPos);
        this.courtCornerX[3] = this.screenPos.x;
        releaseImages();
        this.loading = false;
    }

    /** Maps a court position onto the screen with the court's perspective. */
    public void projectOnCourt(Vector3 out, Vector3 worldPos) {
        int scaledX = Fixed.mul(worldPos.x, 0x80000);
        int scaledY = Fixed.mul(worldPos.y, 452198);
        out.y = this.courtLineActor.pos.y + Fixed.toInt(scaledY);
        // x spreads with the row: the factor is (60 + 5 * row / 31) / 58, so a scaled x of 58
        // lands 60 pixels from the centre at row 0 and 65 pixels at row 31. The centre is 88
        // pixels (72 + 16) minus the camera scroll.
        int adj = (5 * Fixed.toInt(scaledY) / 31 + 60) * Fixed.toInt(scaledX) / 58;
        out.x = -this.courtOffset.x + 72 + adj + 16;
        // z gets its own scale, and drawCourt subtracts it from y to lift the sprite.
        out.z = Fixed.toInt(Fixed.mul(worldPos.z, 786432));
    }

    /**
     * Parallax projection for scenery. The offset from the camera scroll is scaled by (100 - z) /
     * 100, so z 0 moves with the court, z 60 at 40 percent and z 100 not at all. Example: x 240, z
     * 60 and scroll 50 give (190 * 40) / 100 = 76. It returns the shared projectedPos, so callers
     * must use the result before the next call.
     */
    public Vector3 projectToScreen(Vector3 pos) {
        int scale = 100 - pos.z;
        this.projectedPos.y = ((pos.y - this.courtOffset.y) * scale) / 100;
        this.projectedPos.x = ((pos.x - this.courtOffset.x) * scale) / 100;
        this.projectedPos.z = 0;
        return this.projectedPos;
    }

    /**
     * Returns the entry at index in the MIDlet's strings array; an index outside it throws.
     */
    public String getString(int index) {
        return this.midlet.strings[index];
    }

    /**
     * Returns the text from textCursor up to the next delimiter or the end, and moves textCursor
     * past that delimiter. On "Ann;Bo" from 0 it returns "Ann" and sets 4, then returns "Bo" and
     * sets 7, one past the length, which is how loops over the string detect the end. The
     * delimiter is compared one character at a time, so it must be a single character.
     */
    public String nextToken(String source, String delimiter) {
        if (source == "") {
            return new String("");
        }
        int startPos = this.textCursor;
        int endPos = this.textCursor;
        while (endPos < source.length() && source.substring(endPos, endPos + 1).compareTo(delimiter) != 0) {
            endPos++;
        }
        this.textCursor = endPos + 1;
        return new String(source.substring(startPos, endPos));
    }

    /**
     * Called when the canvas is hidden. It arms hideFlag and, during live play in either mode,
     * pauses the match unless a result is on screen.
     */
    protected void hideNotify() {
        hideFlag = 1;
        if (this.menuState == 1 || this.menuState == 2) {
            if (!this.inMenu) {
                if (this.phase != 6 && this.phase != 7) {
                    openPauseMenu();
                }
            }
        }
    }

    /**
     * Replaces the table theme. unloadTheme drops the old side actors and images, loadCourtImages
     * loads this theme's images and rebinds the existing sprites, and three new side actors are
     * inserted near the start of the scene. Themes 0 to 2 are handled; any other value leaves
     * arrowActor out of the scene.
     */
    public void loadTheme(byte theme) {
        unloadTheme();
        this.loading = true;
        loadCourtImages(theme);
        this.sideTable = new Sprite(this.sideTableImage);
        this.sideTable.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.sideTableActor = new Animator(this.sideTable);
        // Both insertions use index 1, so sideTableEdgeActor ends up before sideTableActor, right
        // after the court outline.
        this.scene.items.insertElementAt(this.sideTableActor, 1);

        this.sideTableEdge = new Sprite(this.sideTableEdgeImage);
        this.sideTableEdge.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.sideTableEdgeActor = new Animator(this.sideTableEdge);
        this.scene.items.insertElementAt(this.sideTableEdgeActor, 1);

        this.arrowSprite = new Sprite(this.leftSideImage);
        this.arrowSprite.setClipBounds(0, 0, this.screenWidth, this.screenHeight);
        this.arrowSprite.repeatX = 5;
        this.arrowActor = new Animator(this.arrowSprite);
        // Placement per theme. Theme 0 puts the arrow actor at index 1, first of the three. Themes
        // 1 and 2 put it at indexOf(edge) + 2, which is index 3 with the edge at 1, after the side
        // table.
        switch (theme) {
            case 0:
                // z 60 makes these actors move at 40 percent of the camera scroll in
                // projectToScreen, and the arrow's z 50 makes it move at half.
                this.sideTableActor.pos.x = 240;
                this.sideTableActor.pos.y = -8;
                this.sideTableActor.pos.z = 60;

                this.sideTableEdgeActor.pos.x = 0;
                this.sideTableEdgeActor.pos.y = 90;
                this.sideTableEdgeActor.pos.z = 60;

                this.arrowActor.pos.x = 0;
                this.arrowActor.pos.y = 64;
                this.arrowActor.pos.z = 50;
                this.scene.items.insertElementAt(this.arrowActor, 1);
                break;
            case 1:
                this.sideTableActor.pos.x = 300;
                this.sideTableActor.pos.y = 0;
                this.sideTableActor.pos.z = 60;
                this.sideTableEdgeActor.pos.x = 0;
                this.sideTableEdgeActor.pos.y = 0;
                this.sideTableEdgeActor.pos.z = 60;

                this.arrowActor.pos.x = 0;
                this.arrowActor.pos.y = 96;
                this.arrowActor.pos.z = 50;
                this.scene.items.insertElementAt(this.arrowActor, this.scene.items.indexOf(this.sideTableEdgeActor) + 2);
                break;
            case 2:
                this.sideTableActor.pos.x = 280;
                this.sideTableActor.pos.y = 5;
                this.sideTableActor.pos.z = 60;
                this.sideTableEdgeActor.pos.x = 0;
                this.sideTableEdgeActor.pos.y = 5;
                this.sideTableEdgeActor.pos.z = 60;

                this.arrowActor.pos.x = 0;
                this.arrowActor.pos.y = 48;
                this.arrowActor.pos.z = 50;
                this.scene.items.insertElementAt(this.arrowActor, this.scene.items.indexOf(this.sideTableEdgeActor) + 2);
                break;
        }
        System.gc();
        this.loading = false;
    }

    /**
     * Resets both teams and the ball for a new match with team 0 serving, then sets the opponents'
     * skill from table tableIndex 0..3, each value shifted by saveData[1]. A tableIndex outside
     * 0..3 keeps the opponents' previous values. It also sets transitionFrames to 1, so the next
     * paint starts the sprite and theme reload.
     */
    public void startMatch(byte tableIndex) {
        // music must already exist here; it is created when the title is left.
        this.music.stop();
        this.transitionFrames = 1;
        this.teams[0].resetPositions();
        this.teams[1].resetPositions();
        // reach 458752 equals 0x70 << 12, compared with 0x50 << 12 or 0x60 << 12 for the opponents
        // below.
        this.teams[0].players[0].reach = 458752;
        this.teams[0].players[1].reach = 458752;

        // Only players[0] is human-controlled, so the partner gets fixed settings that saveData[1]
        // does not change.
        this.teams[0].players[1].baseDelay = 500;
        this.teams[0].players[1].step = 60;
        this.phase = 1;

        this.ball.hasLanded = false;
        this.ball.launched = false;
        this.ball.atRest = false;

        // setServer also places the serve cursor and hides the aim marker.
        setServer((byte) 0, (byte) 0);
        this.fireHeld = false;
        this.specialHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;

        switch (tableIndex) {
            case 0:
                this.teams[1].players[0].aggression = 45;
                this.teams[1].players[1].aggression = 45;
                // Per level, baseDelay drops by 4 (<< 2), difficulty drops by 1 and step rises by
                // 1. Level 5 at table 0 gives baseDelay 630, difficulty 30 and step 41.
                this.teams[1].players[0].baseDelay = 650 - (this.saveData[1] << 2);
                this.teams[1].players[1].baseDelay = 650 - (this.saveData[1] << 2);

                this.teams[1].players[0].difficulty = 35 - this.saveData[1];
                this.teams[1].players[1].difficulty = 35 - this.saveData[1];
                this.teams[1].players[0].step = 36 + this.saveData[1];
                this.teams[1].players[1].step = 36 + this.saveData[1];
                this.teams[1].players[0].threshold = 4;
                this.teams[1].players[1].threshold = 4;
                this.teams[1].players[0].reach = 0x50 << 12;
                this.teams[1].players[1].reach = 0x50 << 12;
                break;
            case 1:
                this.teams[1].players[0].aggression = 50;
                this.teams[1].players[1].aggression = 50;
                this.teams[1].players[0].baseDelay = 630 - (this.saveData[1] << 2);
                this.teams[1].players[1].baseDelay = 630 - (this.saveData[1] << 2);

                this.teams[1].players[0].difficulty = 34 - this.saveData[1];
                this.teams[1].players[1].difficulty = 34 - this.saveData[1];
                this.teams[1].players[0].step = 50 + this.saveData[1];
                this.teams[1].players[1].step = 50 + this.saveData[1];
                this.teams[1].players[0].threshold = 5;
                this.teams[1].players[1].threshold = 5;
                this.teams[1].players[0].reach = 0x50 << 12;
                this.teams[1].players[1].reach = 0x50 << 12;
                break;
            case 2:
                this.teams[1].players[0].aggression = 55;
                this.teams[1].players[1].aggression = 55;
                this.teams[1].players[0].baseDelay = 610 - (this.saveData[1] << 2);
                this.teams[1].players[1].baseDelay = 610 - (this.saveData[1] << 2);

                this.teams[1].players[0].difficulty = 33 - this.saveData[1];
                this.teams[1].players[1].difficulty = 33 - this.saveData[1];
                this.teams[1].players[0].step = 60 + this.saveData[1];
                this.teams[1].players[1].step = 60 + this.saveData[1];
                this.teams[1].players[0].threshold = 5;
                this.teams[1].players[1].threshold = 5;
                this.teams[1].players[0].reach = 0x60 << 12;
                this.teams[1].players[1].reach = 0x60 << 12;
                break;
            case 3:
                this.teams[1].players[0].aggression = 70;
                this.teams[1].players[1].aggression = 70;
                this.teams[1].players[0].baseDelay = 550 - (this.saveData[1] << 2);
                this.teams[1].players[1].baseDelay = 550 - (this.saveData[1] << 2);

                this.teams[1].players[0].difficulty = 30 - this.saveData[1];
                this.teams[1].players[1].difficulty = 30 - this.saveData[1];
                this.teams[1].players[0].step = 70 + this.saveData[1];
                this.teams[1].players[1].step = 70 + this.saveData[1];
                this.teams[1].players[0].threshold = 6;
                this.teams[1].players[1].threshold = 6;
                this.teams[1].players[0].reach = 0x60 << 12;
                this.teams[1].players[1].reach = 0x60 << 12;
                break;
        }
    }

    /**
     * Gives the serve to teams[whichCourt] and puts the serve cursor at a start point on that
     * team's half: x 262144 for team 0 and 1310720 for team 1, both at y 262144. The aim marker
     * stays hidden until launchBall shows it.
     */
    public void setServer(byte whichCourt, byte serveType) {
        this.teams[whichCourt].serve(serveType);
        this.servingTeam = whichCourt;
        if (whichCourt == 0) {
            this.cursorActor.pos.x = 262144;
            this.cursorActor.pos.y = 262144;
        } else {
            this.cursorActor.pos.x = 1310720;
            this.cursorActor.pos.y = 262144;
        }
        this.aimActor.active = false;
    }

    /**
     * True when the team has at least maxPoints and leads by two or more. With 15 needed, 15-13
     * and 17-15 win, while 15-14 and 14-12 do not.
     */
    public boolean canWin(byte whichCourt) {
        byte opponent = (byte) ((whichCourt + 1) % 2);
        if (this.teams[whichCourt].score >= this.teams[opponent].score + 2 && this.teams[whichCourt].score >= this.maxPoints) {
            return true;
        }
        return false;
    }

    public void switchServer(byte serveResult) {
        // The point and the next serve go to the team other than the argument. switchServer(0)
        // makes team 1 serve and adds 1 to teams[1].score, which drawCourt shows as that team's
        // score.
        this.servingTeam = (byte) ((serveResult + 1) % 2);

        this.teams[this.servingTeam].score++;

        // A short tune follows each point, chosen by which team won it; it plays only when
        // saveData[0] is 1.
        this.music.stop();
        if (this.servingTeam == 0) {
            this.soundData = new byte[]{2, 74, 58, 64, 4, 0, 25, 30, 70, -123, 106, 65, -124, 32, -125, -108, 73, 58, -112, 97, 26,
                    21, -88, 0};
        } else {
            this.soundData = new byte[]{2, 74, 58, 64, 4, 0, 19, 30, 70, 42, 35, 4, 28, -127, 6, 24, -127, -90, -128, 0};
        }
        this.music = new Sound(this.soundData, 1);
        if (this.saveData[0] == 1) {
            this.music.play(1);
        }
    }

    /**
     * Pressing a key only sets held flags, scrolls text pages and starts a human serve; menu moves
     * happen on release in keyReleased. -1 to -5 are FullCanvas's arrow and select codes and 48 to
     * 57 the digit keys, so 2, 4, 6 and 8 act as arrows, 1, 3 and 5 as fire, and 7 and 9 as
     * special.
     */
    public void keyPressed(int keyCode) {
        if (this.splashFrames > 0) {
            return;
        }
        if (hideFlag != 0) {
            return;
        }
        this.lastKey = keyCode;
        // On text pages 0xe and 0xf, up scrolls back one line while scrollY is below 0. Down
        // scrolls while the text still reaches past two font heights above the bottom: with font
        // height 12, 20 lines and screen height 128, it scrolls while scrollY + 240 > 104.
        // keyReleased applies the same step again.
        if (this.inMenu && (this.menu.current.parent.code == 0xe || this.menu.current.parent.code == 0xf)) {
            if ((keyCode == -1 || keyCode == 0x32) && this.scrollY < 0) {
                this.scrollY += this.font.getHeight();
            } else if (keyCode == -2 || keyCode == 0x38) {
                if (this.scrollY + (this.font.getHeight() * this.wrappedLines.size()) > this.screenHeight - (this.font.getHeight() * 2)) {
                    this.scrollY -= this.font.getHeight();
                }
            }
        }
        switch (keyCode) {
            case -5:
            case 49:
            case 51:
            case 53:
                this.fireHeld = true;
                // Fire serves only for a human server in live play at phase 1, and only once both
                // teams report bothReady; the serve then enters the phase 2 wind-up.
                if ((this.menuState == 1 || this.menuState == 2) && this.phase == 1) {
                    if (this.servingTeam == this.humanSide) {
                        if (this.teams[0].bothReady() && this.teams[1].bothReady()) {
                            serveBall();
                            this.phase = 2;
                        }
                    }
                }
                break;
            case 52:
            case -3:
                this.leftHeld = true;
                break;
            case 54:
            case -4:
                this.rightHeld = true;
                break;
            case 56:
            case -2:
                this.downHeld = true;
                break;
            case 50:
            case -1:
                this.upHeld = true;
                break;
            case 55:
            case 57:
                this.specialHeld = true;
                break;
        }
    }

    /**
     * Key releases do the main work: leaving the title, cheat keys, menu navigation and selection,
     * pausing, and moving on from match results. Afterwards the key's held flag is cleared.
     */
    public void keyReleased(int keyCode) {
        if (this.splashFrames > 0) {
            return;
        }
        if (hideFlag != 0) {
            hideFlag = 0;
            return;
        }
        // Title handling. With a save, any key leaves the title, frees titleImage, loads theme 0
        // and starts the tune, but keys released before titleStep reaches 2 only switch menuState
        // to 0. Without a save, the sound question takes -7 for on and -6 for off, and only the
        // off answer is written to the store.
        if (this.menuState == 100) {
            if (!this.noSave) {
                this.menuState = 0;
                if (this.titleStep < 2) {
                    return;
                }
                this.titleImage = null;
                System.gc();
                loadTheme((byte) 0);
                this.music = new Sound(this.soundData, 1);
                if (this.saveData[0] == 1) {
                    this.music.play(1);
                }
                // Ignores keys for the next five updates.
                this.splashFrames = 5;
            } else if (keyCode == -7) {
                this.noSave = false;
                this.saveData[0] = 1;
                onFrameEnd();
                this.splashFrames = 5;
            } else if (keyCode == -6) {
                this.saveData[0] = 0;
                saveRecordStore();
                this.noSave = false;
                onFrameEnd();
                this.splashFrames = 5;
            }
            return;
        }
        if (this.cheatMode) {
            if (keyCode == 0x30) {
                this.phase = 7;
            }
            if (keyCode == 0x31) {
                this.phase = 6;
            }
            if (keyCode == 0x32) {
                setServer((byte) 0, (byte) 0);
                serveBall();
            }
            if (keyCode == 0x34) {
                this.courtLineActor.active = !this.courtLineActor.active;
            }
            if (keyCode == 0x36) {
                this.showDebug = !this.showDebug;
            }
            if (keyCode == 0x37) {
                for (int i = 0; i < this.locked.length; i++) {
                    this.locked[i] = 0;
                }
            }
        }
        // Three consecutive key-6 releases in a menu set cheatUnlocked; counting stops once it is
        // set.
        if (this.inMenu) {
            if (!this.cheatUnlocked) {
                if (keyCode != 0x36) {
                    this.cheatKeyCount = 0;
                } else {
                    this.cheatKeyCount++;
                }
                if (this.cheatKeyCount == 3) {
                    this.cheatUnlocked = true;
                }
            }
            // Same scrolling step as in keyPressed, applied again on release.
            if (this.menu.current.parent.code == 0xe || this.menu.current.parent.code == 0xf) {
                if ((keyCode == -1 || keyCode == 0x32) && this.scrollY < 0) {
                    this.scrollY += this.font.getHeight();
                } else if (keyCode == -2 || keyCode == 0x38) {
                    if (this.scrollY + (this.font.getHeight() * this.wrappedLines.size()) > this.screenHeight - (this.font.getHeight() * 2)) {
                        this.scrollY -= this.font.getHeight();
                    }
                }
            }
            switch (keyCode) {
                case -5:
                case 53:
                    // Select acts through onAction on the root list and on the options page (0xd).
                    // On the grid (0xc) it picks a character instead.
                    if (this.menu.current.parent == this.menu.rootMenu || this.menu.current.parent.code == 0xd) {
                        onAction(keyCode);
                    }
                    if (this.menu.current.parent.code == 0xc) {
                        // The chosen cell must be open and not already in the team. The pair then
                        // shifts, so with characters 0 and 1, picking 3 gives 1 and 3. Each label
                        // becomes the first ';' field of that character's string.
                        if (this.locked[this.selectedCell] == 0 && this.teams[0].players[0].character != this.selectedCell && this.teams[0].players[1].character != this.selectedCell) {
                            this.teams[0].players[0].character = this.teams[0].players[1].character;
                            this.teams[0].players[1].character = this.selectedCell;
                            this.textCursor = 0;
                            this.teams[0].players[0].label = nextToken(getString(100 + this.teams[0].players[0].character), ";");
                            this.textCursor = 0;
                            this.teams[0].players[1].label = nextToken(getString(100 + this.teams[0].players[1].character), ";");
                        }
                    }
                    break;
                case 0x36:
                case -4:
                    this.rightHeld = false;
                    // Grid moves: right and left jump a column of 2 cells, down and up move one
                    // cell, and the four-cell window scrolls a column when the selection leaves
                    // it. At cell 3 with scrollOffset 0, right gives 5, which is past 0 + 3, so
                    // scrollOffset becomes 2 and cells 2..5 are reloaded.
                    if (this.menu.current.parent.code == 0xc) {
                        if (this.selectedCell < this.locked.length - 2) {
                            this.selectedCell += 2;
                            if (this.selectedCell > this.scrollOffset + 3) {
                                this.scrollOffset += 2;
                                loadCellImages(this.scrollOffset);
                            }
                        }
                    }
                    break;
                case 0x34:
                case -3:
                    this.leftHeld = false;
                    if (this.menu.current.parent.code == 0xc) {
                        if (this.selectedCell >= 2) {
                            this.selectedCell -= 2;
                            if (this.selectedCell < this.scrollOffset) {
                                this.scrollOffset -= 2;
                                loadCellImages(this.scrollOffset);
                            }
                        }
                    }
                    break;
                case 0x38:
                case -2:
                    this.downHeld = false;
                    // Outside the grid, down calls navigate with 1 and up with 0 to move within
                    // the current list.
                    if (this.menu.current.parent.code != 0xc) {
                        this.menu.navigate((byte) 1);
                    } else if (this.selectedCell < this.locked.length - 1) {
                        this.selectedCell++;
                        if (this.selectedCell > this.scrollOffset + 3) {
                            this.scrollOffset += 2;
                            loadCellImages(this.scrollOffset);
                        }
                    }
                    break;
                case 0x32:
                case -1:
                    this.upHeld = false;
                    if (this.menu.current.parent.code != 0xc) {
                        this.menu.navigate((byte) 0);
                    } else if (this.selectedCell > 0) {
                        this.selectedCell--;
                        if (this.selectedCell < this.scrollOffset) {
                            this.scrollOffset -= 2;
                            loadCellImages(this.scrollOffset);
                        }
                    }
                    break;
                case -7:
                    onAction(keyCode);
                    break;
                // The back key first cancels a pending prompt (0xb or 0x6f). Otherwise it climbs
                // one level according to the page: out of the reset confirmation, from the bio
                // page back to the grid with its portraits reloaded, or out of any page under root
                // items 12 to 16.
                case -6:
                    if (this.menuState == 0xb) {
                        this.menuState = this.savedState;
                        this.inMenu = this.savedInMenu;
                        return;
                    } else if (this.menuState == 0x6f) {
                        this.menu.current = (MenuItem) this.menu.rootMenu.children.elementAt(0);
                        this.menuState = 0;
                        return;
                    } else if (this.menu.current.parent.code == 0x7b) {
                        this.menu.current = this.menu.current.parent;
                    } else if (this.menu.current.parent.code == 0x14) {
                        releaseBackground();
                        loadCellImages(this.scrollOffset);
                        this.menu.current = this.menu.current.parent;
                    } else if (this.menu.current.parent.code > 0xb && this.menu.current.parent.code <= 0x10) {
                        clearCellImages();
                        // Leaving from the sound item or from the grid's 0x14 item saves, which
                        // stores sound changes and team picks.
                        if (this.menu.current.code == 0x17) {
                            saveRecordStore();
                        }
                        if (this.menu.current.code == 0x14) {
                            saveRecordStore();
                        }
                        this.menu.current = this.menu.current.parent;
                        this.scrollY = 0;
                    }
                    // On a versus screen (11, 32, 33, 42, 60), the back key asks to quit. The mode
                    // and inMenu are saved, and menuState 0xb shows the prompt, where -7 in
                    // onAction returns to the title and -6 restores the saved state.
                    switch (this.menu.current.parent.code) {
                        case 11:
                        case 32:
                        case 33:
                        case 42:
                        case 60:
                            this.savedState = this.menuState;
                            this.menuState = 0xb;
                            this.savedInMenu = this.inMenu;
                            this.inMenu = true;
                            break;
                    }
                    break;
            }
        } else if (this.menuState == 1) {
            if (this.phase != 6 && this.phase != 7) {
                if (keyCode == -6 || keyCode == -7) {
                    openPauseMenu();
                    return;
                }
            } else if (this.menu.current.parent.code == 0xa) {
                backToTitle();
                return;
            }
        } else if (this.menuState == 2) {
            // Result screens in character mode (menuState 2) move the menu on before play resumes.
            // A loss (phase 7) at 0x28, 0x32 or 0x46 jumps to gameOverNode. A win (phase 6) steps
            // one level deeper with navigate(2) and draws new opponents. A win at 0x46 also raises
            // the level, opens the next cell, saves and plays a new tune.
            if (this.phase == 7) {
                if (this.menu.current.parent.code == 0x1b) {
                    this.menu.current = (MenuItem) this.menu.current.parent.children.elementAt(1);
                    this.menu.navigate((byte) 2);
                    this.inMenu = true;
                    pickRandomNames();
                    return;
                } else if (this.menu.current.parent.code == 0x29) {
                    this.menu.navigate((byte) 2);
                    this.inMenu = true;
                    playMenuMusic();
                    return;
                } else if (this.menu.current.parent.code == 0x28 || this.menu.current.parent.code == 0x32 || this.menu.current.parent.code == 0x46) {
                    this.menu.current = this.gameOverNode;
                    this.inMenu = true;
                    playMenuMusic();
                    return;
                }
            } else if (this.phase == 6) {
                if (this.menu.current.parent.code == 0x1b) {
                    this.menu.current = (MenuItem) this.menu.current.parent.children.elementAt(0);
                    this.menu.navigate((byte) 2);
                    this.inMenu = true;
                    pickRandomNames();
                    return;
                } else if (this.menu.current.parent.code == 0x28) {
                    this.menu.navigate((byte) 2);
                    this.inMenu = true;
                    pickRandomNames();
                    return;
                } else if (this.menu.current.parent.code == 0x29) {
                    this.menu.current = this.semiFinalNode;
                    pickRandomNames();
                    this.inMenu = true;
                    return;
                } else if (this.menu.current.parent.code == 0x32) {
                    this.menu.navigate((byte) 2);
                    this.inMenu = true;
                    pickRandomNames();
                    return;
                } else if (this.menu.current.parent.code == 0x46) {
                    this.menu.navigate((byte) 2);
                    this.inMenu = true;

                    // The level rises once per win at 0x46, capped at 15, and startMatch shifts
                    // the opponent settings by it.
                    this.saveData[1]++;
                    if (this.saveData[1] > 15) {
                        this.saveData[1] = 15;
                    }

                    // unlockNextCell also marks the returned cell available. -1 means every cell is
                    // already open, and paint at code 0x50 then shows another text without a
                    // background.
                    this.selectedCell = unlockNextCell();
                    if (this.selectedCell != -1) {
                        loadBackground(this.selectedCell);
                    }
                    saveRecordStore();
                    this.music.stop();
                    this.soundData = new byte[]{2, 74, 58, 64, 4, 0, 121, 28, -126, 48, 32, -62, 48, 32, -62, 48, 32, -62, 16, 35, 2,
                            16, 49, 82, 16, 49, 2, 16, 47, 66, 116, 47, 66, 116, 47, 66, 116, 47, 66, 116, 47, 66, 116,
                            47, 66, 116, 47, 66, 116, 47, 66, 116, 32, 66, -80, 32, -62, -75, 32, -62, -80, 32, -62, 16,
                            43, 82, 16, 43, 82, -20, 33, 3, 52, 43, 67, 52, 43, 67, 52, 43, 67, 52, 43, 67, 52, 43, 67,
                            52, 43, 67, 52, 43, 67, 52, 43, 64, 0};

                    this.music = new Sound(this.soundData, 1);
                    if (this.saveData[0] == 1) {
                        this.music.play(1);
                    }
                    return;
                }
            } else if (keyCode == -6 || keyCode == -7) {
                openPauseMenu();
                return;
            }
        }
        // Held flags are cleared here for every path that did not return above, menu keys
        // included.
        switch (keyCode) {
            case -5:
            case 0x31:
            case 0x33:
            case 0x35:
                this.fireHeld = false;
                break;
            case 0x34:
            case -3:
                this.leftHeld = false;
                break;
            case 0x36:
            case -4:
                this.rightHeld = false;
                break;
            case 0x38:
            case -2:
                this.downHeld = false;
                break;
            case 0x32:
            case -1:
                this.upHeld = false;
                break;
            case 0x37:
            case 0x39:
                this.specialHeld = false;
                break;
        }
    }

    /**
     * Loads this theme's table, side and edge images plus the shared scoreboard, net, power bar
     * and ball images, then points any existing sprites at them, so the sprites from buildScene
     * get images again after releaseImages. Any load error is printed and stops loading, leaving
     * the remaining images null.
     */
    public void loadCourtImages(byte theme) {
        releaseImages();
        String tilePath = "";
        String leftPath = "";
        String rightPath = "";
        String edgePath = "";
        switch (theme) {
            case 0:
                tilePath = "/ats.png";
                leftPath = "/atp.png";
                rightPath = "/atrb.png";
                edgePath = "/atrs.png";
                break;
            case 1:
                tilePath = "/ass.png";
                leftPath = "/asp.png";
                rightPath = "/ashr.png";
                edgePath = "/ashl.png";
                break;
            case 2:
                tilePath = "/aps.png";
                leftPath = "/app.png";
                rightPath = "/appr.png";
                edgePath = "/appl.png";
                break;
        }
        try {
            Image tile = Image.createImage(tilePath);
            // The table strip is built half a screen wide by drawing the tile one more time than
            // fits. With width 128 and a 24-pixel tile, 64 / 24 + 1 = 3 copies cover 72 pixels,
            // and the image clips the rest.
            this.tableImage = Image.createImage(this.screenWidth / 2, tile.getHeight());
            Graphics graphics = this.tableImage.getGraphics();
            graphics.setClip(0, 0, this.tableImage.getWidth(), this.tableImage.getHeight());
            for (int i = 0; i < this.tableImage.getWidth() / tile.getWidth() + 1; i++) {
                graphics.drawImage(tile, i * tile.getWidth(), 0, 0);
            }
            tile = null;
            System.gc();
            Image courtTiles = Image.createImage("/court_tiles.png");
            // The court image is two copies of court_tiles side by side.
            this.courtImage = Image.createImage(courtTiles.getWidth() * 2, courtTiles.getHeight());
            Graphics courtGraphics = this.courtImage.getGraphics();
            courtGraphics.setClip(0, 0, this.courtImage.getWidth(), this.courtImage.getHeight());
            for (int i = 0; i < 2; i++) {
                courtGraphics.drawImage(courtTiles, i * courtTiles.getWidth(), 0, 0);
            }
            courtTiles = null;
            System.gc();
            this.leftSideImage = Image.createImage(leftPath);
            this.sideTableImage = Image.createImage(rightPath);
            this.sideTableEdgeImage = Image.createImage(edgePath);
            this.scoreFontImage = Image.createImage("/scoreboard_font.png");
            this.netImage = Image.createImage("/net_center.png");
            this.scoreboardImage = Image.createImage("/scoreboard.png");
            this.powerBarBack = Image.createImage("/power_bar_back.png");
            this.powerBar = Image.createImage("/power_bar.png");
            this.ballImage = Image.createImage("/ball.png");
            if (this.arrowSprite != null) {
                this.arrowSprite.image = this.leftSideImage;
            }
            if (this.sideTable != null) {
                this.sideTable.image = this.sideTableImage;
            }
            if (this.sideTableEdge != null) {
                this.sideTableEdge.image = this.sideTableEdgeImage;
            }
            if (this.scoreSprite != null) {
                this.scoreSprite.image = this.scoreFontImage;
            }
            if (this.netSprite != null) {
                this.netSprite.image = this.netImage;
            }
            if (this.scoreboardSprite != null) {
                this.scoreboardSprite.image = this.scoreboardImage;
            }
            if (this.ballSprite != null) {
                this.ballSprite.image = this.ballImage;
            }
            if (this.groundSprite != null) {
                this.groundSprite.image = this.courtImage;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the two halves of a character picture, which paint draws with bgBottom directly under
     * bgTop. Cell 0 gives "/tg01.png" and "/bg01.png"; cell 9 gives "/tg10.png" with no zero
     * padding. A failed load is printed and leaves the failed field null.
     */
    public void loadBackground(byte cell) {
        this.loading = true;
        releaseBackground();
        String path = "/tg";
        byte number = (byte) (cell + 1);
        if (number < 10) {
            path = path + "0";
        }
        String fileName = path + number + ".png";
        try {
            this.bgTop = Image.createImage(fileName);
            String bottomPath = "/bg";
            if (number < 10) {
                bottomPath = bottomPath + "0";
            }
            this.bgBottom = Image.createImage(bottomPath + number + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.loading = false;
    }

    /**
     * Loads the images buildScene needs for its sprites, including cursors.png. No other method
     * here loads that file, and releaseImages never detaches it, so the cursor keeps its image
     * through theme changes.
     */
    public void loadImages() {
        this.loading = true;
        try {
            this.ballImage = Image.createImage("/ball.png");
            this.scoreFontImage = Image.createImage("/scoreboard_font.png");
            this.scoreboardImage = Image.createImage("/scoreboard.png");
            Image courtTiles = Image.createImage("/court_tiles.png");
            this.courtImage = Image.createImage(courtTiles.getWidth() * 2, courtTiles.getHeight());
            Graphics graphics = this.courtImage.getGraphics();
            graphics.setClip(0, 0, this.courtImage.getWidth(), this.courtImage.getHeight());
            for (int i = 0; i < 2; i++) {
                graphics.drawImage(courtTiles, i * courtTiles.getWidth(), 0, 0);
            }
            courtTiles = null;
            System.gc();
            this.netImage = Image.createImage("/net_center.png");
            this.cursorImage = Image.createImage("/cursors.png");
            this.powerBar = Image.createImage("/power_bar.png");
            this.powerBarBack = Image.createImage("/power_bar_back.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.loading = false;
    }

    /**
     * Store "BBV" holds record 1 = saveData and record 2 = locked. In a new store the two
     * addRecord calls get IDs 1 and 2, which saveRecordStore relies on. Returns true only when
     * existing records were read; any exception is printed and leaves the in-memory defaults.
     */
    public boolean loadRecordStore() {
        boolean loaded = false;
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("BBV", true);
            if (db.getNumRecords() == 0) {
                // A new store first records the current team characters, so the save matches the
                // in-memory team.
                this.saveData[3] = this.teams[0].players[0].character;
                this.saveData[4] = this.teams[0].players[1].character;
                db.addRecord(this.saveData, 0, this.saveData.length);
                db.addRecord(this.locked, 0, this.locked.length);
            } else {
                // getRecord copies into the existing arrays, so stored records must be no longer
                // than saveData (5 bytes) and locked (6 bytes).
                db.getRecord(1, this.saveData, 0);
                db.getRecord(2, this.locked, 0);
                this.teams[0].players[0].character = this.saveData[3];
                this.teams[0].players[1].character = this.saveData[4];
                loaded = true;
            }
            db.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        return loaded;
    }

    /**
     * Loads four portraits starting at firstCell. File names use the two-digit number cell + 1, so
     * cell 0 is "/tg01.png", but index 4 takes the "/bg" prefix ("/bg05.png"). firstCell + 3 must
     * stay below locked.length.
     */
    public void loadCellImages(byte firstCell) {
        clearCellImages();
        this.loading = true;
        for (int i = 0; i < 4; i++) {
            String path;
            if (firstCell + i != 4) {
                path = "/tg";
            } else {
                path = "/bg";
            }
            byte number = (byte) (i + firstCell + 1);
            if (number < 10) {
                path = path + "0";
            }
            String fileName = path + number + ".png";
            if (this.locked[firstCell + i] == 0) {
                try {
                    this.cellImages[i] = Image.createImage(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Locked cells are shown as a silhouette.
                try {
                    Image source = Image.createImage(fileName);
                    int width = source.getWidth();
                    int height = source.getHeight();
                    // A mutable copy is needed because getPixels and drawPixels work through the
                    // image's Graphics.
                    this.cellImages[i] = Image.createImage(width, height);
                    Graphics graphics = this.cellImages[i].getGraphics();
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    graphics.drawImage(source, 0, 0, 0);
                    source = null;
                    System.gc();
                    short[] buf = new short[width * height];
                    directGraphics.getPixels(buf, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_444_RGB);
                    // Every pixel whose 444 RGB value differs from the top-left pixel is set to 0.
                    // Pixels matching it are taken as background and keep their colour.
                    for (int j = 0; j < width * height; j++) {
                        if (buf[j] != buf[0]) {
                            buf[j] = 0;
                        }
                    }
                    directGraphics.drawPixels(buf, false, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.loading = false;
    }

    /**
     * Acts on the selected item. Prompt answers come first, then toggles and page actions that
     * need no navigation; otherwise it descends with navigate(2) and reacts to the page entered.
     * Leaf items, which have no children, end it without moving.
     */
    public void onAction(int code) {
        // Quit prompt: -7 goes to the title and anything else is ignored here; keyReleased handles
        // -6.
        if (this.menuState == 0xb) {
            if (code == -7) {
                backToTitle();
            }
            return;
        }
        // Replace-match prompt: the paused game is dropped by starting a single match when the
        // chosen item is 0x1c, the child of root item 10, and a tournament otherwise.
        if (this.menuState == 0x6f) {
            if (this.menu.current.code == 0x1c) {
                startGame();
            } else {
                startTournament();
            }
            return;
        }
        if (this.menu.current.code == 0x17) {
            // sound on/off
            if (this.saveData[0] == 1) {
                this.saveData[0] = 0;
                this.music.stop();
            } else {
                this.saveData[0] = 1;
            }
        } else if (this.menu.current.parent.code == 0x7b) {
            // reset progress
            this.saveData[1] = 0;
            this.selectedCell = 0;
            this.scrollOffset = 0;
            this.teams[0].players[0].character = 0;
            this.teams[0].players[1].character = 1;
            this.saveData[3] = this.teams[0].players[0].character;
            this.saveData[4] = this.teams[0].players[1].character;
            // Cells 0 and 1 stay open, the rest are locked again, and the level has returned to 0.
            for (byte i = 2; i < this.locked.length; i++) {
                this.locked[i] = 1;
            }
            saveRecordStore();
            // Removing resumeNode drops any paused match.
            this.menu.rootMenu.children.removeElement(this.resumeNode);
            unloadTheme();
            releasePlayerSprites();
            this.menuState = 0;
            this.menu.current = this.menu.current.parent;
            return;
        } else if (this.menu.current.parent.code == 0x50 || this.menu.current.parent.code == 0x33) {
            backToTitle();
            releaseBackground();
            saveRecordStore();
            return;
        }
        if (this.menu.current.children.size() == 0) {
            return;
        }
        byte prev = this.menu.current.parent.code;
        this.menu.navigate((byte) 2);
        if (this.menu.current.parent.code == 0xa) {
            // resumeNode at root index 0 means a match is paused, so starting a new one asks first
            // (menuState 0x6f) instead of replacing it.
            if (this.menu.rootMenu.children.elementAt(0) == this.resumeNode) {
                this.menuState = 0x6f;
            } else {
                startGame();
            }
        } else if (this.menu.current.parent.code == 0xb) {
            if (this.menu.rootMenu.children.elementAt(0) == this.resumeNode) {
                this.menuState = 0x6f;
            } else {
                startTournament();
            }
        } else if (this.menu.current.parent.code == 0x11) {
            // Resume: restore the state saved by openPauseMenu, drop resumeNode, and reload the
            // sprites and theme through transitionFrames.
            this.menuState = this.savedState;
            this.inMenu = this.savedInMenu;
            this.menu.current = this.savedNode;
            this.menu.rootMenu.children.removeElement(this.resumeNode);
            this.transitionFrames = 1;
        } else if (this.menu.current.parent.code == 0xc) {
            // The grid opens on the lower of the two team characters, with the window one column
            // earlier when possible: cell 3 gives (1 * 2) - 2 = 0, and cell 5 gives 2.
            this.selectedCell = this.teams[0].players[0].character < this.teams[0].players[1].character ? this.teams[0].players[0].character : this.teams[0].players[1].character;
            this.scrollOffset = (byte) (((this.selectedCell >> 1) * 2) - 2);
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
            // releaseImages frees the theme images to make room for portraits. With courtImage
            // null, paint draws a plain background behind the grid.
            releaseImages();
            loadCellImages(this.scrollOffset);
        } else if (this.menu.current.parent.code == 0x14) {
            // Bio page: only open cells are shown, and a locked cell sends the selection back up.
            if (this.locked[this.selectedCell] == 0) {
                clearCellImages();
                loadBackground(this.selectedCell);
                loadCharacterInfo(this.selectedCell);
            } else {
                this.menu.current = this.menu.current.parent;
            }
        } else if (this.menu.current.parent.code == 0x1a) {
            this.midlet.quit();
        } else if (this.menu.current.parent.code == 0x1b) {
            // Tournament matches by page: 0x1b uses difficulty table 0 with theme 0, 0x29 table 1
            // with the current theme, 0x28 table 1 with theme 0, 0x32 table 2 with theme 1, and
            // 0x46 table 3 with theme 2. startMatch already sets transitionFrames, and the
            // transition reloads the sprites and the theme from matchKind.
            this.inMenu = false;
            this.matchKind = 0;
            System.gc();
            startMatch((byte) 0);
            this.transitionFrames = 1;
        } else if (this.menu.current.parent.code == 0x33) {
            backToTitle();
        } else if (this.menu.current.parent.code == 0x29) {
            this.inMenu = false;
            startMatch((byte) 1);
            this.transitionFrames = 1;
        } else if (this.menu.current.parent.code == 0x28) {
            this.inMenu = false;
            startMatch((byte) 1);
            this.matchKind = 0;
            unloadTheme();
            loadTheme(this.matchKind);
            this.transitionFrames = 1;
        } else if (this.menu.current.parent.code == 0x32) {
            this.inMenu = false;
            startMatch((byte) 2);
            this.matchKind = 1;
            unloadTheme();
            loadTheme(this.matchKind);
            this.transitionFrames = 1;
        } else if (this.menu.current.parent.code == 0x46) {
            this.inMenu = false;
            startMatch((byte) 3);
            this.matchKind = 2;
            unloadTheme();
            loadTheme(this.matchKind);
            this.transitionFrames = 1;
        }
    }

    /**
     * Draws whichever screen menuState, transitionFrames and inMenu select, and each return path
     * sets frameReady so run can start the next update. During loading it only sets that flag and
     * leaves the screen as it was.
     */
    public void paint(Graphics g) {
        if (this.loading) {
            this.frameReady = 1;
            return;
        }
        this.paintDone = false;
        this.canvasGraphics = g;
        this.canvasGraphics.setFont(this.font);
        g.setFont(this.font);
        boolean blinkState = false;
        if (this.tick % 10L < 6L) {
            blinkState = true;
        }
        this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.menuState == 100) {
            // Title step 0 shows the title with a message at once. The heavy loadImages and
            // buildScene wait for the next frame, so this frame appears before them.
            if (this.titleStep == 0) {
                this.titleStep++;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.titleImage, 0, 0, 0);
                g.setColor(0xFFFFFF);
                this.drawText(g, this.getString(43), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                this.frameReady = 1;
                return;
            }
            if (this.titleStep == 1) {
                this.titleStep++;
                this.loadImages();
                this.buildScene();
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            // Without a save, the sound question is drawn over a plain fill with both soft-key
            // labels.
            if (this.noSave) {
                g.setColor(0xFCEA89);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                drawWrappedText(g, this.getString(46), (this.screenWidth >> 1) + 2, (this.screenHeight >> 1) + 2, Graphics.HCENTER | Graphics.TOP);
                this.drawBottomLabels(g, this.getString(18), this.getString(17));
            } else {
                g.drawImage(this.titleImage, 0, 0, 0);
                if (blinkState) {
                    g.setColor(0xFFFFFF);
                    drawText(g, this.getString(39), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
            }
            this.frameReady = 1;
            return;
        }
        this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // During a transition, the court is drawn without actors and with a loading message. The
        // counter is advanced, which tells updateGame to reload on its next pass.
        if (this.transitionFrames != 0) {
            this.transitionFrames++;
            this.drawCourt(this.canvasGraphics);
            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.canvasGraphics.setColor(0);
            drawText(this.canvasGraphics, getString(0x2b), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            this.frameReady = 1;
            return;
        }
        if (this.transitionFrames == 0) {
            if (!this.inMenu) {
                if (this.menuState == 1 || this.menuState == 2) {
                    this.drawCourt(this.canvasGraphics);
                }
            } else {
                // A menu page draws over the court when the theme images are loaded. When
                // portraits or a bio picture replaced them, it fills a plain colour. When neither
                // is present, it reloads theme 0 for the next frame.
                if (this.courtImage != null) {
                    this.drawCourt(this.canvasGraphics);
                } else if (this.cellImages[0] == null && this.bgTop == null) {
                    this.loadTheme((byte) 0);
                } else {
                    this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.canvasGraphics.setColor(0xFCEA89);
                    this.canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                if (this.menuState != 0xb && this.menuState != 0x6f) {
                    switch (this.menu.current.parent.code) {
                        case 11:
                        case 32:
                        case 33:
                        case 42:
                        case 60: {
                            int top = 48;
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.canvasGraphics.setColor(0);
                            if (this.menu.current.parent.code == 11) {
                                drawText(this.canvasGraphics, getString(0x1b), this.screenWidth >> 1, top, Graphics.HCENTER | Graphics.TOP);
                            }
                            int lineY = top + 2 * this.font.getHeight();
                            drawText(this.canvasGraphics, this.teams[0].players[0].label + " / " + this.teams[0].players[1].label, this.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.TOP);
                            lineY += this.font.getHeight();
                            drawText(this.canvasGraphics, getString(44), this.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.TOP);
                            lineY += this.font.getHeight();
                            drawText(this.canvasGraphics, this.teams[1].players[0].label + " / " + this.teams[1].players[1].label, this.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.TOP);
                            drawBottomLabels(this.canvasGraphics, getString(0x16), getString(0x17));
                            break;
                        }
                        case 0xc: {
                            // Grid slots fill columns of two: slot 0 top left, 1 below it, 2 top
                            // right, 3 below that, each 56 by 56. Cells not in the team get a dark
                            // overlay, and the selected cell gets a red frame.
                            for (int cell = 0; cell < 4; cell++) {
                                int destRegionY = 2 + cell % 2 * (this.screenHeight >> 1);
                                int destRegionX = 4 + (cell >> 1) * (this.screenWidth >> 1);
                                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.canvasGraphics);
                                directGraphics.setARGBColor(0x64000000);
                                this.canvasGraphics.setClip(destRegionX, destRegionY, 56, 56);
                                if (this.cellImages[this.frameOrder[cell]] != null) {
                                    this.canvasGraphics.drawImage(this.cellImages[this.frameOrder[cell]], destRegionX, destRegionY, 0);
                                }
                                if (this.teams[0].players[0].character != cell + scrollOffset && this.teams[0].players[1].character != cell + scrollOffset) {
                                    int[] polyX = new int[]{
                                        destRegionX, destRegionX + 56, destRegionX + 56, destRegionX};
                                    int[] polyY = new int[]{
                                        destRegionY, destRegionY, destRegionY + 56, destRegionY + 56};
                                    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x50000000);
                                }
                                if (cell + this.scrollOffset == this.selectedCell) {
                                    this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                    directGraphics.setARGBColor(0);
                                    this.canvasGraphics.setColor(0xFF0000);
                                    this.canvasGraphics.drawRect(destRegionX, destRegionY, 56, 56);
                                }
                            }
                            drawBottomLabels(this.canvasGraphics, getString(0xf), getString(0x10));
                            break;
                        }
                        case 0xd: {
                            this.canvasGraphics.setColor(0);
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            // The sound item's label is rebuilt every frame from saveData[0], so
                            // drawMenu shows the current setting.
                            String title = getString(26) + " " + (this.saveData[0] == 1 ? getString(0x14) : getString(0x15));
                            if (this.menu.current.code == 23) {
                                this.menu.current.label = title;
                            }
                            drawBottomLabels(this.canvasGraphics, getString(0xf), getString(0x13));
                            break;
                        }
                        case 0xe: {
                            this.canvasGraphics.setColor(0);
                            // Clipping one font row below the top and above the bottom keeps
                            // scrolled text off the title and soft-key rows.
                            this.canvasGraphics.setClip(0, this.font.getHeight(), this.screenWidth, this.screenHeight - (this.font.getHeight() * 2));
                            drawWrappedText(this.canvasGraphics, getString(7), 0, this.font.getHeight() + this.scrollY, 0);
                            drawBottomLabels(this.canvasGraphics, getString(0xf), " ");
                            break;
                        }
                        case 0xf: {
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.canvasGraphics.setColor(0);
                            this.canvasGraphics.setClip(0, this.font.getHeight(), this.screenWidth, this.screenHeight - (this.font.getHeight() * 2));
                            drawWrappedText(this.canvasGraphics, getString(0x8), 0, this.font.getHeight() + this.scrollY, 0);
                            drawBottomLabels(this.canvasGraphics, getString(0xf), " ");
                            break;
                        }
                        case 0x10: {
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.canvasGraphics.setColor(0);
                            drawText(this.canvasGraphics, getString(0x19), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                            drawBottomLabels(this.canvasGraphics, getString(0x12), getString(0x11));
                            break;
                        }
                        case 0x14: {
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.canvasGraphics.drawImage(this.bgTop, 0, 0, 0);
                            this.canvasGraphics.drawImage(this.bgBottom, 0, 0 + this.bgTop.getHeight(), 0);
                            this.canvasGraphics.setColor(0);
                            drawText(this.canvasGraphics, getString(10) + ":", 68, 16, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, this.bioName, 68, 26, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, getString(11) + ":", 68, 40, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, this.bioLine2, 68, 50, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, getString(12) + ":", 68, 64, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, this.bioLine3, 68, 74, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, getString(13) + ":", 68, 88, Graphics.LEFT | Graphics.TOP);
                            drawText(this.canvasGraphics, this.bioLine4, 68, 98, Graphics.LEFT | Graphics.TOP);
                            drawBottomLabels(this.canvasGraphics, getString(0xf), " ");
                            break;
                        }
                        case 51: {
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.canvasGraphics.setColor(0);
                            this.canvasGraphics.setClip(0, this.font.getHeight(), this.screenWidth, this.screenHeight - (this.font.getHeight() * 2));
                            drawWrappedText(this.canvasGraphics, getString(0x20), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                            drawBottomLabels(this.canvasGraphics, " ", getString(0x16));
                            break;
                        }
                        case 0x50: {
                            // selectedCell -1 means no cell was opened, so no picture is drawn and
                            // a different text is shown.
                            if (this.selectedCell != -1) {
                                this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                this.canvasGraphics.setColor(0xFCEA89);
                                this.canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                this.canvasGraphics.drawImage(this.bgTop, 0, 0, 0);
                                this.canvasGraphics.drawImage(this.bgBottom, 0, 0 + this.bgTop.getHeight(), 0);
                            }
                            this.canvasGraphics.setColor(0);
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            if (this.selectedCell != -1) {
                                drawWrappedText(this.canvasGraphics, getString(0x24), 96, 20, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                drawWrappedText(this.canvasGraphics, getString(0x25), this.screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                            }
                            drawBottomLabels(this.canvasGraphics, " ", getString(0x16));
                            break;
                        }
                        case 0x7b: {
                            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.canvasGraphics.setColor(0);
                            drawWrappedText(this.canvasGraphics, getString(0x2d), this.screenWidth >> 1, 48, Graphics.HCENTER | Graphics.TOP);
                            drawBottomLabels(this.canvasGraphics, getString(0x12), getString(0x11));
                            break;
                        }
                    }
                } else {
                    // The prompt screens (0xb and 0x6f) show the question and soft keys in place
                    // of a page.
                    this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.canvasGraphics.setColor(0);
                    drawText(this.canvasGraphics, getString(0x19), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    drawWrappedText(this.canvasGraphics, getString(0x28), this.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                    drawBottomLabels(this.canvasGraphics, getString(18), getString(17));
                }
                this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.canvasGraphics.setColor(0);
                // The page title is the parent's label; a parent without one shows string 9 and
                // only a right soft key.
                if (this.menuState != 0xb && this.menuState != 0x6f) {
                    if (this.menu.current.parent.label != null) {
                        drawText(this.canvasGraphics, this.menu.current.parent.label, this.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        drawText(this.canvasGraphics, getString(9), this.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                        drawBottomLabels(this.canvasGraphics, " ", getString(0x13));
                    }
                }
            }
        }
        if (this.cheatMode && blinkState) {
            this.canvasGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.drawString("cheat", 0, 0, 0);
        }
        this.canvasGraphics.setColor(0);
        // The item list is not drawn in tournament mode or at the quit prompt; those screens come
        // from the page drawing above.
        if (this.inMenu && this.transitionFrames == 0 && this.menuState != 2 && this.menuState != 0xb) {
            this.drawMenu(g);
        }
        this.frameReady = 1;
        if (!this.paintDone) {
            this.onFrameEnd();
        }
    }

    /**
     * Swaps in the menu tune and plays it only when sound is on.
     */
    public void playMenuMusic() {
        this.music.stop();
        this.soundData = new byte[]{
            2, 74, 58, 64, 4, 0, 79, 28, -94, -84, 65, -86, -112, -126, 74, -60, -44, 80, 106, -92, 32, -110,
            -79, 81, 88, -96, -43, 72, 65, 68, -30, -125, 21, 33, 4, -109, 97, -120, -96, -59, 72, 65, 36, -40, -94,
            113, 65, -118, -112, -126, -120, -92, 0
        };
        this.music = new Sound(this.soundData, 1);
        if (this.saveData[0] == 1) {
            this.music.play(1);
        }
    }

    /**
     * Drops the theme's images and side actors and takes the actors out of the scene; the menu
     * paint reads the null courtImage as no court to draw. loadTheme rebuilds all of it.
     * removeElement leaves the list unchanged for actors that are not in it.
     */
    public void unloadTheme() {
        this.loading = true;
        releaseImages();

        this.tableImage = null;
        this.leftSideImage = null;
        this.sideTableImage = null;
        this.sideTableEdgeImage = null;

        this.arrowSprite = null;
        this.sideTable = null;
        this.sideTableEdge = null;

        this.scene.items.removeElement(this.arrowActor);
        this.scene.items.removeElement(this.sideTableActor);
        this.scene.items.removeElement(this.sideTableEdgeActor);

        this.arrowActor = null;
        this.sideTableActor = null;
        this.sideTableEdgeActor = null;

        System.gc();
        this.loading = false;
    }

    /**
     * Detaches the images from every created sprite except the cursor and clears the image fields
     * so memory can be reclaimed. The sprites stay in the scene and get images again from
     * loadCourtImages.
     */
    public void releaseImages() {
        if (this.arrowSprite != null) {
            this.arrowSprite.image = null;
        }
        if (this.sideTable != null) {
            this.sideTable.image = null;
        }
        if (this.sideTableEdge != null) {
            this.sideTableEdge.image = null;
        }
        if (this.scoreSprite != null) {
            this.scoreSprite.image = null;
        }
        if (this.netSprite != null) {
            this.netSprite.image = null;
        }
        if (this.scoreboardSprite != null) {
            this.scoreboardSprite.image = null;
        }
        if (this.ballSprite != null) {
            this.ballSprite.image = null;
        }
        if (this.groundSprite != null) {
            this.groundSprite.image = null;
        }
        this.tableImage = null;
        this.leftSideImage = null;
        this.sideTableImage = null;
        this.sideTableEdgeImage = null;
        this.scoreFontImage = null;
        this.netImage = null;
        this.scoreboardImage = null;
        this.powerBarBack = null;
        this.powerBar = null;
        this.ballImage = null;
        this.courtImage = null;
        System.gc();
    }

    public void releaseBackground() {
        this.bgTop = null;
        this.bgBottom = null;
        System.gc();
    }

    /**
     * Frees the four player sprite sheets and unhooks them from their Animators, so drawCourt
     * skips those players. teams must already exist.
     */
    public void releasePlayerSprites() {
        for (byte i = 0; i < 4; i++) {
            Animator owner = this.teams[i >> 1].players[i % 2].owner;
            if (owner.playerSprite != null) {
                Sprite2 sprite = owner.playerSprite;
                sprite.image = null;
                sprite.frames = null;
                owner.playerSprite = null;
            }
            System.gc();
        }
        System.gc();
    }

    /**
     * Empty hook, run at the end of paint and after the title's sound answer.
     */
    public void onFrameEnd() {
    }

    /**
     * Drops the four grid portraits.
     */
    public void clearCellImages() {
        this.loading = true;
        for (int i = 0; i < 4; i++) {
            this.cellImages[i] = null;
        }
        System.gc();
        this.loading = false;
    }

    /**
     * Lists the labels of the current item and its siblings from y 32, one font height apart, with
     * the current one in red.
     */
    public void drawMenu(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int y = 32;
        int index = 0;
        Enumeration e = this.menu.current.parent.children.elements();
        while (e.hasMoreElements()) {
            MenuItem item = (MenuItem) e.nextElement();
            if (item == this.menu.current) {
                g.setColor(0xFF, 0, 0);
            } else {
                g.setColor(0);
            }
            drawText(g, item.label, this.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += this.font.getHeight();
            index++;
        }
    }

    /**
     * Frame loop: each pass updates, requests a repaint, then yields until paint sets frameReady,
     * so update and paint never overlap. A frame is padded to 80 ms: 30 ms of work sleeps 50 ms,
     * 0 ms sleeps 80 ms, while a frame measured at 80 ms or more is not padded. Every paint path must set
     * frameReady or this loop spins forever.
     */
    public final void run() {
        while (this.running != 0) {
            // lastFrameMs holds the previous start only until the measurement below replaces it.
            lastFrameMs = frameStartMs;
            frameStartMs = System.currentTimeMillis();
            this.frameReady = 0;
            this.updateGame();
            this.repaint();
            while (this.frameReady == 0 && this.running != 0) {
                Thread.yield();
            }
            try {
                lastFrameMs = System.currentTimeMillis() - frameStartMs;
                if (lastFrameMs >= 0L && lastFrameMs < 80L) {
                    Thread.sleep(80L - lastFrameMs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Once running drops to 0, the midlet is notified and destroyed.
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    /**
     * Writes saveData, with the current team characters copied into indexes 3 and 4, and locked
     * into records 1 and 2 of "BBV". setRecord needs those records, which loadRecordStore creates.
     * Returns false after printing any error.
     */
    public boolean saveRecordStore() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("BBV", true);
            db.getNumRecords();
            this.saveData[3] = this.teams[0].players[0].character;
            this.saveData[4] = this.teams[0].players[1].character;
            db.setRecord(1, this.saveData, 0, this.saveData.length);
            db.setRecord(2, this.locked, 0, this.locked.length);
            db.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println(e);
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            return false;
        }
    }

    /**
     * Draws two opponent names without replacement and gives each a random character 0..99, which
     * loadPlayerFrames turns into palette picks. At least two names must be left in namePool.
     */
    public void pickRandomNames() {
        // Math.abs(nextInt()) % size picks an index: with 10 names and 12345 it is 5.
        // removeElement deletes the first equal entry, so the second draw cannot repeat this name
        // unless the pool held it twice.
        int randNameIndex = Math.abs(this.rng.nextInt()) % this.namePool.size();
        this.teams[1].players[0].label = (String) this.namePool.elementAt(randNameIndex);
        this.namePool.removeElement(this.teams[1].players[0].label);
        this.teams[1].players[0].character = (byte) (Math.abs(this.rng.nextInt()) % 100);
        randNameIndex = Math.abs(this.rng.nextInt()) % this.namePool.size();
        this.teams[1].players[1].label = (String) this.namePool.elementAt(randNameIndex);
        this.namePool.removeElement(this.teams[1].players[1].label);
        this.teams[1].players[1].character = (byte) (Math.abs(this.rng.nextInt()) % 100);
    }

    protected void showNotify() {
    }

    /**
     * Returns to the root menu in menu mode, dropping a paused match, the theme and the player
     * sprites, then reloads theme 0 as the menu background.
     */
    public void backToTitle() {
        this.menu.current = (MenuItem) this.menu.rootMenu.children.elementAt(0);
        this.menu.rootMenu.children.removeElement(this.resumeNode);
        // Picked again because resumeNode may have been at index 0 before its removal.
        this.menu.current = (MenuItem) this.menu.rootMenu.children.elementAt(0);
        unloadTheme();
        releasePlayerSprites();
        this.menuState = 0;
        this.inMenu = true;
        loadTheme((byte) 0);
    }

    /**
     * Pause: save the state and the current node, then put resumeNode at the top of the
     * root menu. It is removed first so it is never listed twice.
     */
    public void openPauseMenu() {
        this.savedState = this.menuState;
        this.savedInMenu = this.inMenu;
        this.savedNode = this.menu.current;
        this.menu.rootMenu.children.removeElement(this.resumeNode);
        // current is moved to a root child only so that current.parent is rootMenu for the insert
        // below.
        this.menu.current = (MenuItem) this.menu.rootMenu.children.elementAt(0);
        this.menuState = 0;
        this.inMenu = true;
        this.menu.current.parent.children.insertElementAt(this.resumeNode, 0);
        this.menu.current = this.resumeNode;
    }

    /**
     * Starts tournament mode from the menu. Team 0 labels come from the first field of their
     * characters' strings, the pool is refilled, two opponents are drawn, and menuState 2 lets the
     * menu pages drive the matches.
     */
    public void startTournament() {
        this.textCursor = 0;
        this.teams[0].players[0].label = nextToken(getString(100 + this.teams[0].players[0].character), ";");
        this.textCursor = 0;
        this.teams[0].players[1].label = nextToken(getString(100 + this.teams[0].players[1].character), ";");
        loadNameList();
        pickRandomNames();
        this.menuState = 2;
    }

    /**
     * Starts a single match at difficulty table 0 and theme 0, with a refilled name pool and fresh
     * opponents.
     */
    public void startGame() {
        this.menuState = 1;
        this.inMenu = false;
        this.matchKind = 0;
        System.gc();
        startMatch((byte) 0);
        this.transitionFrames = 1;
        loadNameList();
        pickRandomNames();
    }

    /**
     * Opens the first locked cell in index order and returns it: with locked 0, 0, 0, 1, 1, 1 it
     * returns 3 and clears that entry. Returns -1 when no cell is locked.
     */
    public byte unlockNextCell() {
        byte tempSelectedCell = -1;
        for (byte i = 0; i < this.locked.length; i++) {
            if (this.locked[i] == 1) {
                tempSelectedCell = i;
                this.locked[i] = 0;
                break;
            }
        }
        return tempSelectedCell;
    }

    /**
     * One game update. It counts down the splash, ticks the title, refreshes the backlight and
     * runs a pending reload. In live play it also steps the ball, teams and actors, advances the
     * phase machine and eases the camera. Passes skipped for loading leave tick unchanged.
     */
    public void updateGame() {
        if (this.loading) {
            return;
        }

        if (splashFrames > 0) {
            splashFrames--;
        }
        if (this.menuState == 100) {
            this.tick++;
            return;
        }
        if (this.tick % 130L == 0L) {
            // Backlight is set to 100 on ticks divisible by 130.
            DeviceControl.setLights(0, 100);
        }
        // Transition frame 2 follows a paint that showed the loading text at frame 1.
        if (this.transitionFrames == 2) {
            loadPlayerFrames();
            loadTheme(this.matchKind);
        }
        if ((this.menuState == 1 || this.menuState == 2) && this.menuState != 100) {
            if (!this.inMenu) {
                // The ball advances in five sub-steps of 15 time units, 75 per update, while the
                // teams and actors advance once with frameStep 4915.
                for (int i = 0; i < 5; i++) {
                    this.gameTime += 15L;
                    this.ball.update(this.gameTime);
                }
                int frameStep = 4915;
                this.teams[0].update(this.gameTime, frameStep);
                this.teams[1].update(this.gameTime, frameStep);
                Enumeration e = this.scene.items.elements();
                while (e.hasMoreElements()) {
                    Animator actor = (Animator) e.nextElement();
                    actor.advance(frameStep);
                }

                switch (this.phase) {
                    case 2: {
                        // Serve wind-up: after 200 units the server plays animation 5 once its
                        // owner's frameTotal is 0, and after 1200 the ball is hit and the rally
                        // starts. At 75 per update, that is the 3rd update for the animation and
                        // the 17th for the hit.
                        int elapsedTime = (int) (this.gameTime - this.lastServeTime);
                        if (elapsedTime > 1200) {
                            launchBall();
                            this.phase = 3;
                            this.lastServeTime = this.gameTime;
                            this.ball.shotCount = 1;
                            break;
                        }
                        if (elapsedTime > 200 && this.teams[this.servingTeam].players[0].owner.frameTotal == 0) {
                            this.teams[this.servingTeam].players[0].owner.setAnimation(5, 3, 163840, false, false);
                        }
                        break;
                    }
                    case 3:
                        // The cursor follows the ball's altPos and the aim marker its landingPos,
                        // both drawn on the ground.
                        Vector3.set(this.cursorActor.pos, this.ball.altPos);
                        this.cursorActor.pos.z = 0;
                        Vector3.set(this.aimActor.pos, this.ball.landingPos);
                        this.aimActor.pos.z = 0;
                        // The point ends on the first of these checks that holds: the ball at
                        // rest, the ball landed, or a team reporting lastResult 1 after a launch.
                        // On landing, scorer is the in-play team whose direction matches the side
                        // the ball came down on, with a fallback based on who is in play;
                        // switchServer then credits and serves the other team.
                        if (this.ball.atRest) {
                            this.phase = 4;
                            this.stateStart = this.tick;
                            switchServer(this.teams[0].lastResult > this.teams[1].lastResult ? (byte) 0 : (byte) 1);
                        } else if (this.ball.hasLanded) {
                            this.phase = 4;
                            this.stateStart = this.tick;
                            byte side = this.ball.directionSign();
                            int scorer = -1;
                            if (this.teams[0].inPlay && this.teams[0].direction == side) {
                                scorer = 0;
                            }
                            if (this.teams[1].inPlay && this.teams[1].direction == side) {
                                scorer = 1;
                            }
                            if (scorer == -1) {
                                scorer = this.teams[0].inPlay ? 1 : 0;
                            }
                            switchServer((byte) scorer);
                            this.teams[0].inPlay = false;
                            this.teams[1].inPlay = false;
                        } else if (this.ball.launched) {
                            int scorer = this.teams[0].lastResult > this.teams[1].lastResult ? 0 : 1;
                            if (this.teams[scorer].lastResult == 1) {
                                this.phase = 4;
                                this.stateStart = this.tick;
                                switchServer((byte) scorer);
                            }
                        }
                        // Camera target during the rally: altPos while the ball is pending, and
                        // the ball itself after the first shot.
                        if (this.ball.pending) {
                            Vector3.set(cameraPos, this.ball.altPos);
                        } else if (this.ball.shotCount > 1) {
                            Vector3.set(cameraPos, this.ball.body.pos);
                        }

                        this.ball.body.pos.x += this.ball.body.sprite.frameWidth >> 1;
                        break;
                    case 4:
                        // After 30 updates of point pause: if team 0 has won, the win tune plays
                        // (phase 6); if team 1 has won, phase 7 shows; otherwise the team just
                        // credited by switchServer serves again.
                        if (this.tick - this.stateStart > 30L) {
                            this.stateStart = this.tick;
                            if (canWin((byte) 0)) {
                                this.phase = 6;
                                this.music.stop();
                                this.soundData = new byte[]{2, 74, 58, 64, 4, 0, 63, 32, -125, 76, 43, 82, 16, 53, 2, 16, 56, -62, 12,
                                        57, 82, 16, 57, 2, 12, 33, 4, -111, -118, 12, 84, -124, 18, 70, 4, 32, 86, 36, 24,
                                        66, -123, 96, 66, 6, 24, 86, -92, 32, 105, 32, 0};
                                this.music = new Sound(this.soundData, 1);
                                if (this.saveData[0] == 1) {
                                    this.music.play(1);
                                }
                            } else if (canWin((byte) 1)) {
                                this.phase = 7;
                            } else {
                                setServer(this.servingTeam, (byte) 0);
                                this.phase = 1;
                            }
                        }
                        break;
                    case 1:
                        // AI serve: after 30 updates in phase 1, once the serving player is
                        // in position, the ball is shown and a non-human server serves.
                        if (this.tick - this.stateStart > 30L && this.teams[this.servingTeam].players[0].inPosition) {
                            this.ball.body.active = true;
                            if (this.servingTeam != this.humanSide) {
                                serveBall();
                                this.phase = 2;
                            }
                        }
                        // Human serve: the cursor moves 16384 per update while keys are held, then
                        // is clamped to the server's own half, at least 65536 inside each line and
                        // 131072 from the centre. For direction 1, x lies between -halfWidth +
                        // 65536 and -131072.
                        if (this.servingTeam == this.humanSide) {
                            if (this.leftHeld) {
                                this.cursorActor.pos.x -= 16384;
                            }
                            if (this.rightHeld) {
                                this.cursorActor.pos.x += 16384;
                            }
                            if (this.upHeld) {
                                this.cursorActor.pos.y -= 16384;
                            }
                            if (this.downHeld) {
                                this.cursorActor.pos.y += 16384;
                            }

                            if (this.cursorActor.pos.y < 65536) {
                                this.cursorActor.pos.y = 65536;
                            }
                            if (this.cursorActor.pos.y > Projectile.height - 65536) {
                                this.cursorActor.pos.y = Projectile.height - 65536;
                            }

                            if (this.teams[this.servingTeam].direction == 1) {
                                if (this.cursorActor.pos.x > -(2 * 65536)) {
                                    this.cursorActor.pos.x = -(2 * 65536);
                                }
                                if (this.cursorActor.pos.x < -Projectile.halfWidth + 65536) {
                                    this.cursorActor.pos.x = -Projectile.halfWidth + 65536;
                                }
                            } else {
                                if (this.cursorActor.pos.x < 65536 * 2) {
                                    this.cursorActor.pos.x = 65536 * 2;
                                }
                                if (this.cursorActor.pos.x > Projectile.halfWidth - 65536) {
                                    this.cursorActor.pos.x = Projectile.halfWidth - 65536;
                                }
                            }

                            // The camera watches the cursor once both teams are ready, and the
                            // ball until then.
                            if (this.teams[0].bothReady() && this.teams[1].bothReady()) {
                                Vector3.set(this.cameraPos, this.cursorActor.pos);
                            } else {
                                Vector3.set(this.cameraPos, this.ball.body.pos);
                            }
                        } else {
                            // Computer serve: the camera follows team 0's first player.
                            Vector3.set(this.cameraPos, this.teams[0].players[0].owner.pos);
                        }
                        break;
                }
                Chaser chaser = this.teams[this.humanSide].players[0];
                // Direction keys set the aim of the human's first player one 65536 unit from its
                // position. This applies during rallies, and during serve phases only when the
                // other team serves; nothing changes while plannedShot is non-zero.
                if ((this.phase == 3 || (this.phase == 2 || this.phase == 1) && this.humanSide != this.servingTeam) && chaser.plannedShot == 0) {
                    if (this.leftHeld) {
                        chaser.aim.x = chaser.owner.pos.x - 65536;
                    }
                    if (this.rightHeld) {
                        chaser.aim.x = chaser.owner.pos.x + 65536;
                    }
                    if (this.upHeld) {
                        chaser.aim.y = chaser.owner.pos.y - 65536;
                    }
                    if (this.downHeld) {
                        chaser.aim.y = chaser.owner.pos.y + 65536;
                    }
                }
                chaser.fireHeld = this.fireHeld;
                chaser.specialHeld = this.specialHeld;
                // Camera follows its target with easing, clamped to the court.
                this.clampedCam.x = this.cameraPos.x - (this.screenWidth >> 1);
                if (this.clampedCam.x < 0) {
                    this.clampedCam.x = 0;
                }
                if (this.clampedCam.x > 180 - this.screenWidth) {
                    this.clampedCam.x = 180 - this.screenWidth;
                }
                int dx = this.clampedCam.x - this.courtOffset.x;
                this.courtOffset.x += dx / 3;
            }
        }

        this.tick++;
        // frameMs is the time between updates, shown by the debug line.
        this.frameMs = (int) (System.currentTimeMillis() - this.lastTimeMs);
        this.lastTimeMs = System.currentTimeMillis();
    }

    /**
     * Makes the ball visible and launches it from its current spot, then sets lastServeTime and
     * shotCount 1 so the phase 2 timer starts here.
     */
    public void serveBall() {
        this.ball.body.active = true;
        Vector3 groundPos = new Vector3(0, 0, Fixed.toFixed(1));
        this.ball.launch(this.ball.body.pos, groundPos, 0x78 << 16, 0xA, this.ball.body.pos.y, this.gameTime, null);
        this.lastServeTime = this.gameTime;
        this.ball.shotCount = 1;
    }

    /**
     * Hits the serve: the serving team returns the ball toward the cursor position, the rally
     * phase begins and the aim marker appears.
     */
    public void launchBall() {
        this.teams[this.servingTeam].returnShot(this.gameTime, this.cursorActor.pos);
        this.phase = 3;
        this.ball.shotCount = 1;
        this.aimActor.active = true;
    }
}
