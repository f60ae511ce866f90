/*
 * Runs a fixed-shooter arcade game and its attract, menu, option and help screens on a Java ME
 * lcdui Graphics surface, keeping all state in static fields shared by every caller. start() must
 * follow the constructor: it derives a 20 by 40 text grid, the invader grid, cannon limits,
 * shields and saucer line from the screen size, loads images, sounds and the stored high score,
 * and builds the demo wave. During play each frame() call runs updateFrame twice; each step moves
 * the cannon from held keys, advances the bombs and the single cannon shot, moves one invader of
 * the formation, and runs the saucer, score and soft-key panel. Drawing is incremental: every
 * moving object erases only its own old area, either by filling black or, when fastDraw is 0, by
 * re-blitting that area of frameBuffer through a clip. Shields and ground are bitmasks that
 * impacts carve, and the key handlers only change state that the next draw call renders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InvaderGame {

    /**
     * Canvas that receives load progress from start() and whose showInfo is called when the help
     * section is left.
     */
    private static MainCanvas owner;
    /**
     * Time the soft-key panel timer was last restarted; drawPrompt measures elapsed time from it,
     * so resetMessage must run whenever a new panel should appear.
     */
    private static long messageStart;
    /**
     * Set to 1 by drawPanel after it paints the panel, which makes later drawPanel calls return at
     * once; drawPrompt and resetMessage clear it so the panel can be painted again at its next
     * offset.
     */
    public static byte messageShown;
    /**
     * 0 tells drawPanel to measure labelWidth, textWidth and boxWidth from its labels; set to 1
     * afterwards, so the widths are measured once per message.
     */
    public static byte messageSized;
    private static int labelWidth;
    private static int textWidth;
    private static int boxWidth;
    private static SoundPlayer sound;
    public static int musicId;
    /**
     * Number of move sounds played so far this wave; playStep uses it as the index into both
     * invaderSounds and soundThresholds, and restartMusic replays entry soundStep - 1.
     */
    private static int soundStep = 0;
    /**
     * Frame limits for playStep: the next move sound plays only if the sweep just finished took at
     * most this many updateFrame calls, so each later sound needs a faster formation.
     */
    private static byte[] soundThresholds = {127, 25, 10, 5, 2, 1};
    /**
     * Ids of the six move sounds, loaded only when musicChoice is 5; the int id from load is
     * narrowed to a byte.
     */
    public static byte[] invaderSounds = new byte[6];
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 40;
    private static int waveNumber;
    /**
     * originX, originY, colUnit and rowUnit define a 20-column by 40-row text grid centred on the
     * screen; colX, rowY and the grid mode of drawText turn grid cells into pixels with them.
     */
    private static int originX;
    private static int originY;
    private static int colUnit;
    private static int rowUnit;
    private static int baseShift;
    /**
     * Band colours of the invader rows; colorAt walks this list from its last entry towards the
     * first as y moves down past each row band.
     */
    private static final int[] rowColors =
            {0xFFFF00, 0xFFFF00, 0xFF00FF, 0xFF00FF, 0x00FFFF, 0x00FFFF, 0x00FF00, 0x00FF00, 0xFF00FF};
    /**
     * Number of invader columns; start() lowers it from 11 until the columns and their sideways
     * travel fit the screen width.
     */
    private static int columnCount = 11;
    /**
     * blockRows and rowGap are reduced in start() until the descent allowance, the five rows and
     * the top area fit above the shields.
     */
    private static int blockRows = 7;
    private static int rowGap = 8;
    private static int colGap = 2;
    public static int charGap = 3;
    /**
     * updateFrame calls since the formation last completed a sweep; updateInvaders resets it, and
     * playStep and advanceGrid read it as the duration of that sweep.
     */
    private static int frameTick;
    /**
     * Bitmap font of 5 by 8 pixel tiles; printable characters use frame code - 32 and codes of 128
     * and above go through specialChars.
     */
    private static TiledSprite font;
    private static Image fontImage;
    /**
     * Progress through the line lists of the score-table and insert-coin screens: stepIndex counts
     * finished lines and stepOffset indexes the matching (column, row) pair, so it stays at 2 *
     * stepIndex.
     */
    private static int stepIndex;
    private static int stepOffset;
    /**
     * State of drawText type 1: time of the next toggle, whether the text is currently shown, and
     * how many toggles have happened.
     */
    private static long blinkDeadline;
    private static int blinkState = 1;
    private static int blinkCount = 0;
    /**
     * Pixel position of the text drawText is working on; it is computed only when textStart is 1,
     * so multi-call animations keep their place between calls.
     */
    private static int textX;
    private static int textY;
    /**
     * 1 means the next drawText call computes a fresh position; drawText sets it to 0 when it
     * starts a string and back to 1 when that string finishes, so callers set it to 1 before
     * drawing an unrelated string while an animated one may still be running.
     */
    public static byte textStart = 1;
    /**
     * Time after which drawText type 2 may draw its next character, and the index of that
     * character.
     */
    private static long charDeadline;
    private static int charIndex;
    private static Image titleImage;
    private static Image logoImage;
    /**
     * Attract screen id used by drawAttract: 1 title, 2 score table, 3 and 6 demo play, 4 insert
     * coin, and 5 and 7 the variants of 2 and 4 with the walking-invader animation.
     */
    public static int screen = 1;
    /**
     * Set whenever a screen must be repainted from scratch; the current screen's draw method
     * clears it after its full repaint.
     */
    private static byte redrawFlag;
    /**
     * Which of the 12 vertical strips wipeScreen clears next; 0 also means no wipe is in progress.
     */
    private static int wipeStep;
    public static byte firstDraw = 1;
    private static int demoStep = 0;
    /**
     * Title labels; index 1 holds the high score, index 3 the last game's score and index 4 the
     * start prompt, which drawTitle fills from localized text.
     */
    public static final String[] scoreLabels = {"HI-SCORE", "00000", "SCORE", "00000", ""};
    /**
     * One (column, row) grid pair per scoreLabels entry; a column of -1 centres the label on the
     * screen.
     */
    private static final int[] labelPos = {3, 19, 13, 19, 6, 22, 13, 22, -1, 26};
    private static final int[] labelColors = {0x0000FF, 0xFFFFFF, 0xFFFF, 0xFFFFFF, 0xFF00};
    /**
     * Whether each scoreLabels entry blinks; drawTitle passes entry 4 as the drawText type.
     */
    private static final int[] labelBlink = {0, 0, 0, 0, 1};
    /**
     * (column, row) grid pairs for menuTexts, consumed two at a time through stepOffset.
     */
    private static final int[] stepPos = {-1, 7, -1, 10, -1, 15, 7, 19, 7, 22, 7, 25, 7, 28};
    private static final int[] stepColors = {0xFF00, 0xFF00, 0xFFFF, 0xFF00FF, 0xFF00FF, 0xFFFF00, 0xFFFF00};
    /**
     * drawText type per menuTexts line: 2 types the line one character per call, 0 draws it at
     * once.
     */
    private static final int[] stepModes = {2, 2, 0, 2, 2, 2, 2};
    /**
     * Grid (column, row) pairs of the three invader icons and the saucer icon beside the score
     * table lines.
     */
    private static final int[] iconPos = {4, 28, 4, 25, 4, 22, 4, 19};
    /**
     * Score table lines; entry 0 is set by drawScoreTable to one of two spellings depending on
     * whether the animated variant runs.
     */
    private static String[] menuTexts = {"PLAY", "SPACE   INVADERS", "*SCORE ADVANCE TABLE*", "=? MISTERY", "=30 POINTS", "=20 POINTS", "=10 POINTS"};
    private static final int[] menuColors = {0xFFFF00, 0xFFFF00, 0xFF00FF, 0xFF00FF};
    /**
     * Cursor sprite frames cycled by nextFrame for the walking-invader animations.
     */
    private static final int[] selectFrames = {4, 5};
    /**
     * slideX is the walking invader's x offset and slideStep its step per call; bounceX and
     * bounceStep move the carried letter; bounceCount flips each time the walker reaches column
     * 11.
     */
    private static int slideX;
    private static int slideStep;
    private static int bounceX;
    private static int bounceStep;
    /**
     * Set to 1 when the current screen's walking animation has finished, which hands control to
     * the next branch of that screen's draw method.
     */
    private static byte slideDone = 0;
    private static int bounceCount;
    /**
     * Insert-coin lines; entry 0 is overwritten by drawInsertCoin with one of two spellings.
     */
    private static final String[] coinTexts = {"INSERT  COIN", "(1 PLAYER ONLY)", "1 PLAYER  1 COIN"};
    private static final int[] coinPos = {-1, 15, -1, 20, -1, 24};
    private static final int[] coinColors = {0xFFFF, 0xFF00FF, 0xFFFF00};
    private static final int[] coinModes = {2, 2, 2};
    private static final int[] coinFrames = {4, 5};
    /**
     * Walker on the insert-coin screen: x offset from originX, fixed y in pixels and pixels moved
     * per call.
     */
    private static int coinX;
    private static int coinY;
    private static int coinStep;
    /**
     * 1 while the soft-key panel on the title or menu screen still has to slide away; set by
     * resetMessage and cleared when drawPrompt reports it has finished.
     */
    private static byte messagePending;
    /**
     * Lives including the cannon in play; drawLives shows livesLeft - 1 spare cannons.
     */
    private static byte livesLeft;
    /**
     * Starting lives, cycled from 3 to 5 by handleOptionKey.
     */
    public static byte stockSetting = 3;
    /**
     * Score step for extra lives, either 1500 or 3000; addScore grants a life at each multiple
     * below four times this value.
     */
    public static int extendScore = 1500;
    /**
     * Index into musicNames: 0 to 4 pick a background tune file, 5 plays the move sounds instead,
     * and 6, the last entry, is excluded by every background-music check along with -1 and 5.
     */
    public static byte musicChoice;
    public static byte moveSoundSetting;
    /**
     * 1 erases moved objects by filling black; 0 restores covered pixels from frameBuffer instead
     * wherever they lie at or below clipLimit.
     */
    public static byte fastDraw = 1;
    /**
     * Palettes passed to ResourceLoader.loadImage when colorMode is 1, for the sprite, title and
     * logo images respectively.
     */
    private static short[] spritePalette = {0, 255, 255, 255, 255, 255, 0, 255, 0, 255, 255, 255, 255, 0, 255,
        255, 255, 255, 0, 0, 255, 255, 255, 255, 255, 255, 0, 255, 255, 255, 255, 0, 0, 255, 255, 255, 0, 112, 112,
        112, 112, 112, 0, 55, 55, 55, 55, 55, 121, 0, 121, 121, 121, 121, 50, 0, 50, 50, 50, 50};
    private static short[] titlePalette = {148, 138, 20, 148, 148, 148, 84, 86, 108, 108, 108, 108,
        219, 211, 4, 219, 219, 219, 124, 114, 157, 158, 157, 157,
        76, 70, 12, 76, 76, 76, 36, 118, 140, 140, 140, 140,
        252, 246, 4, 252, 252, 252, 24, 32, 25, 32, 32, 32,
        138, 149, 163, 163, 163, 163, 52, 70, 92, 92, 92, 92,
        108, 106, 52, 108, 108, 108, 28, 46, 68, 68, 68, 68,
        188, 170, 4, 188, 188, 188, 96, 120, 140, 140, 140, 140,
        105, 100, 147, 147, 147, 147};
    private static short[] logoPalette = {4, 50, 76, 76, 76, 76, 116, 114, 116, 116, 116, 116,
        92, 94, 92, 94, 94, 94, 4, 106, 164, 164, 164, 164,
        68, 66, 68, 68, 68, 68, 4, 62, 92, 92, 92, 92,
        4, 126, 196, 196, 196, 196, 4, 98, 148, 148, 148, 148,
        4, 90, 140, 140, 140, 140, 148, 150, 148, 150, 150, 150,
        252, 254, 252, 254, 254, 254};
    /**
     * 0 draws in per-object colours; 1 loads palette-mapped images and draws text and effects in
     * white.
     */
    public static byte colorMode = 0;
    /**
     * Settings read from storage outside this class; start() copies them into the live options,
     * keeping the defaults of stock and extend when they are 0.
     */
    public static int loadedExtend;
    public static byte loadedStock;
    public static byte loadedMoveSound;
    public static byte loadedColorMode;
    /**
     * Label colours on the options screen; the selected entry is recoloured and the previously
     * selected one reset to white.
     */
    private static final int[] menuTextColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    /**
     * Selected option row, 0 to 3, and the row selected before the last key, so drawOptions can
     * erase the cursor at its old place.
     */
    private static byte menuIndex = 0;
    private static byte prevMenuIndex = 1;
    /**
     * 1 when the options screen must repaint labels, cursor and the selected value on its next
     * call.
     */
    private static byte optionsDirty;
    /**
     * Time after which drawCursorBlink advances the cursor animation; 0 forces the next call to
     * draw.
     */
    private static long nextDrawTime;
    /**
     * Names shown for musicChoice; drawOptions replaces entries 5 and 6 with localized text.
     */
    public static String[] musicNames = {"BUBBLE BOBBLE", "PUZZLE BOBBLE", "ELEVATOR ACT.", "ARKANOID",
        "CLEOPATRA", "CLASSIC", "OFF"};
    public static byte loadedMusic = 5;
    /**
     * 1 makes drawHelp recompute the page count for subScreen and restart at page 1; handleHelpKey
     * sets it again when the section is left.
     */
    public static byte helpRedraw = 1;
    /**
     * Page images of the help, drawing and advert sections, loaded when their page is drawn and
     * dropped by handleHelpKey before each page change.
     */
    private static final Image[] helpImages = new Image[11];
    /**
     * Main menu selection 0 to 3, shown on grid rows 24, 28, 32 and 36.
     */
    public static int menuCursor;
    private static int menuCursorX;
    /**
     * Selected info-screen entry 0 to 2; it also chooses which page set drawHelp shows.
     */
    public static int subScreen = 0;
    /**
     * Page count of the help section being shown and its 1-based current page.
     */
    private static int pageCount;
    private static int pageIndex = 1;
    private static final Image[] advertImages = new Image[3];
    private static final Image[] drawImages = new Image[12];
    private static Image invImage;
    /**
     * 14 by 8 tiles of inv.png used for menu cursors, score table icons and the walking invaders;
     * the formation uses separate sprites over the same image.
     */
    private static TiledSprite cursorSprite;
    /**
     * Frame pair cycled by the menu and options cursors.
     */
    private static final short[] cursorFrames = {2, 3};
    /**
     * Invader sprites stored row-major, slot = row * columnCount + col with row 0 at the top; a
     * null slot is a destroyed invader.
     */
    private static TiledSprite[] invaders;
    /**
     * Invader kind per slot: 2 for the top row, 1 for rows 1 and 2, 0 for rows 3 and 4;
     * invaderFrame uses it to pick the sprite pair.
     */
    private static byte[] invaderType;
    /**
     * Animation phase per slot, flipped each time that invader moves so it alternates between its
     * two frames.
     */
    private static byte[] invaderPhase;
    /**
     * Pixels the formation moves down at each edge bounce; advanceGrid raises a reduced value to 8
     * once the grid has dropped more than maxDrop steps.
     */
    private static int dropStep;
    private static int dropStepBase;
    /**
     * Drop count after which a reduced dropStep returns to 8; only set to 5, by start(), when the
     * screen is too short for the normal layout.
     */
    private static int maxDrop = 0;
    /**
     * Offsets of the formation from gridStartX and gridStartY; each invader's position is derived
     * from them when it moves.
     */
    public static int gridX;
    public static int gridY;
    /**
     * Grid cell of the invader updateInvaders moves next; it walks left to right through a row and
     * then up to the row above.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Signed sideways step added to gridX at the end of each sweep; its sign flips at the edges.
     */
    private static int gridDelta;
    /**
     * Pixel origin of the formation, computed in start() from the screen size.
     */
    private static int gridStartX;
    private static int gridStartY;
    /**
     * 1 from the edge bounce that moved the grid down until the end of the next sweep; while set,
     * each moved invader's old strip above it is erased and spawnShot refuses new bombs.
     */
    private static byte gridDropPending = 0;
    /**
     * 0 until the start-of-round score blink finishes; until then updateInvaders does nothing and
     * pause repaints skip the playfield.
     */
    private static byte roundStarted = 0;
    /**
     * Sideways step size, 3 normally and 4 for the rightward steps of a lone last invader.
     */
    private static int gridStepX = 3;
    /**
     * Pixel allowance for the formation's sideways travel; buildWave starts gridX at invCell / 2 *
     * gridStepX.
     */
    private static int invCell;
    private static int invaderX;
    private static int invaderY;
    /**
     * Sideways steps taken this wave; on the second one gameActive is set, starting bombs and the
     * cannon.
     */
    private static int moveCount;
    /**
     * Highest and lowest column that still holds an invader, recomputed on every updateInvaders
     * call and used by the edge test in advanceGrid.
     */
    private static int maxCol;
    private static int minCol;
    /**
     * Set by updateInvaders when no invader is left; the finishing invader explosion turns it into
     * levelCleared.
     */
    private static byte allDestroyed;
    /**
     * Once set, invaders restored from frameBuffer are erased 12 pixels wide instead of 14,
     * leaving out two pixels on one side chosen by the direction of travel.
     */
    private static byte narrowErase;
    private static Image frameBuffer;
    /**
     * Screen y at which frameBuffer is drawn; areas above it are erased with black, areas at or
     * below it are restored from the image.
     */
    private static int clipLimit;
    private static Image shotImage;
    private static TiledSprite shotSprite;
    // six ints per shot: type, x, y, target y, ticks, animation step
    private static int[] shots = new int[18];
    /**
     * Frame offsets cycled for bomb type 0; a shot's sixth field indexes this list and wraps to 0
     * at its end, and the next two lists serve types 1 and 2.
     */
    public static byte[] shotAnim1 = {3, 1, 2, 3, 4, 2, 8, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2};
    public static byte[] shotAnim2 = {6, 7, 3, 1, 4, 7, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1};
    public static byte[] shotAnim3 = {1, 3, 2, 1, 3, 2, 4, 3, 2, 4, 5, 3, 2, 4, 5, 3, 2};
    /**
     * Set when a bomb and the cannon shot collide; updateCannonShot then plays drawFlash before
     * the cannon may fire again.
     */
    private static byte shotsCollided;
    /**
     * Point of the last bomb impact on a shield; drawHitMarks repaints the invaders whose cell
     * contains it.
     */
    private static int hitX;
    private static int hitY;
    private static Image explosionImage;
    private static Image invBebImage;
    private static Image invBerImage;
    private static Image hitShotImage;
    /**
     * Phase toggle of drawShotBurst; like the other toggles below, each call flips it, so one call
     * draws the effect and the next erases it.
     */
    private static byte flashToggle = 1;
    /**
     * hitMarkVisible is 1 while a bomb impact mark is on screen; hitMarkTimer counts down
     * updateFrame steps until it is erased.
     */
    private static byte hitMarkVisible;
    private static byte hitMarkTimer;
    private static Image inveImage;
    private static TiledSprite inveSprite;
    /**
     * Phase toggle of drawInvaderExplosion, set to 1 when a hit starts so the first acting call
     * draws the explosion.
     */
    private static int invToggle = 1;
    private static Image canImage;
    private static TiledSprite cannon;
    private static int cannonX;
    private static int cannonY;
    /**
     * Horizontal limits of the cannon, symmetric about the screen centre.
     */
    private static int cannonMinX;
    private static int cannonMaxX;
    /**
     * 0 stops bombs, cannon movement and shot updates; set after the formation's second sideways
     * step, by the insert-coin animation, and cleared by buildWave.
     */
    private static byte gameActive = 0;
    private static Image canShotImage;
    private static TiledSprite canShotSprite;
    /**
     * Position of the cannon shot; after an invader hit they are moved to that invader's cell so
     * its explosion is drawn there.
     */
    private static int canShotX;
    private static int canShotY;
    /**
     * Index into scoreValues, advanced by every cannon shot and reset to 0 when a saucer appears,
     * so the saucer bonus depends on how many shots were fired since.
     */
    private static int cycleIndex;
    /**
     * 1 while a cannon shot or its ending effect is in progress; fireCannon does nothing until it
     * returns to 0.
     */
    private static byte cannonShooting = 0;
    /**
     * Which ending effect updateCannonShot plays for the current shot: invader explosion, top-line
     * burst, saucer explosion or shield damage.
     */
    private static byte invaderHitPending = 0;
    private static byte canHitPending = 0;
    private static byte ufoHitPending = 0;
    private static byte shieldHitPending = 0;
    /**
     * Which of the four pixel rows passed in the shot's last move hit a shield, so drawShieldHit
     * places the damage at the right height.
     */
    private static int shieldHitOffset;
    private static Image canHitImage;
    private static Image canBebImage;
    private static Image canBerImage;
    private static byte shieldToggle = 1;
    private static byte hitFlashToggle = 1;
    private static byte canHitToggle = 1;
    /**
     * Shield bitmaps: maskColumns shields side by side, each maskRows rows of maskBytesPerRow
     * bytes with 22 of the 24 bits used and bit 7 as the leftmost pixel; maskLeft and maskSpacing
     * give each shield's x, maskTop their top row.
     */
    private static int maskRows;
    private static int maskTop;
    private static int maskLeft;
    private static int maskSpacing;
    private static int maskBytesPerRow;
    private static int maskColumns;
    /**
     * Shield pixel bits; the byte for pixel (x, row) of shield s is s * maskRows * maskBytesPerRow
     * + row * maskBytesPerRow + x / 8.
     */
    private static byte[] shieldMask;
    /**
     * Eight-pixel-wide stamps, one byte per row with bit 7 on the left, cut out of a shield where
     * a bomb or the cannon shot hits it; filled in by initShieldMasks.
     */
    private static byte[] invShape;
    private static byte[] canShape;
    private static Image ufoImage;
    private static TiledSprite ufoSprite;
    /**
     * Saucer bonus points, picked by cycleIndex when the saucer is hit.
     */
    private static final int[] scoreValues = {50, 50, 100, 150, 100, 100, 50, 300, 100, 100, 100, 50, 150, 100, 100};
    /**
     * The saucer launches when ufoTimer reaches ufoTimerBase times the number of invader slots,
     * e.g. 15 * 55 = 825 updateFrame calls with 11 columns.
     */
    private static int ufoTimerBase = 15;
    private static int ufoX;
    private static int ufoY;
    /**
     * 1 while the saucer flies; ufoStage counts calls of its explosion sequence and ufoTimer
     * counts calls until the next launch.
     */
    private static byte ufoActive;
    private static int ufoStage;
    private static int ufoTimer;
    /**
     * Y of the one-pixel ground line, just above the bottom 8-pixel text row.
     */
    private static int groundY;
    /**
     * One bit per ground pixel, bit 7 leftmost within each byte; bomb impacts clear bits and
     * drawGround paints cleared bits black.
     */
    private static byte[] groundMask;
    /**
     * 0 makes the next drawGround call repaint the whole line; drawGround sets it back to 1.
     */
    private static byte groundDirty;
    /**
     * Score text of seven characters, two spaces then five digits, drawn in the HUD.
     */
    private static StringBuffer scoreBuffer;
    private static StringBuffer highScoreBuffer;
    /**
     * Score of the running game; highScore follows it once beaten, bestScore keeps the best seen,
     * and lastScore is the value last drawn, with -1 forcing a redraw.
     */
    private static int score = 0;
    public static int highScore = 0;
    public static int bestScore = 0;
    private static int lastScore = -1;
    /**
     * 1 before a round starts; updateScore blinks the score and then clears it, and the HUD shows
     * the start line while it is set outside demo.
     */
    private static byte startPending;
    /**
     * Set when the running score has beaten the stored high score, so saveHighScore writes the
     * record.
     */
    private static byte highScoreChanged;
    /**
     * dying is 1 while the cannon's death sequence runs; gameEnded is 1 from the last death on.
     */
    public static byte dying;
    public static byte gameEnded;
    /**
     * paused is set by suspend and cleared by resume, which also sets resumed so the next full
     * repaint in updateFrame includes the playfield.
     */
    private static byte paused;
    private static byte resumed;
    private static byte levelCleared;
    /**
     * Score at which the next extra life is given.
     */
    private static int extendAt;
    /**
     * 1 during the scripted attract play; it suppresses scoring, player movement and the timed
     * bombs.
     */
    private static byte demoMode;
    /**
     * Set on a death to make updateDeath repaint the whole screen on its next call.
     */
    private static byte redrawAll;
    /**
     * updateDeath calls since the cannon was hit; at 80 the death ends.
     */
    private static int deathTimer;
    private static byte gameOverShown = 0;
    /**
     * Makes the next updateFrame clear and repaint the whole screen; set after a new wave is
     * built.
     */
    private static byte forceRedraw;
    /**
     * 1 when an invader overlaps the cannon's centre at cannon height; bombs then do not kill the
     * cannon.
     */
    private static byte invadersNear;
    public static byte musicStarted = 0;
    public static long musicStart;
    public static byte gameMusicLoaded = 0;
    public static byte invaderMusicLoaded = 0;
    /**
     * Y of the title and logo images on the title screen; drawPrompt redraws the logo at logoY
     * under its panel.
     */
    private static int titleY;
    private static int logoY;
    /**
     * Colour setting as edited on the options screen; drawOptions starts it from colorMode and
     * left or right flips it.
     */
    public static byte colorOption;
    /**
     * Pairs of (character code of 128 or more, font frame) for characters outside the direct code
     * - 32 mapping.
     */
    private static final int[] specialChars = {192, 65, 193, 66, 194, 67, 196, 62, 199, 69, 200, 70,
        201, 71, 202, 72, 203, 73, 204, 74, 205, 75, 206, 76, 207, 77, 209, 78,
        210, 79, 211, 80, 212, 81, 213, 82, 214, 63, 217, 83, 218, 84, 219, 85, 220, 64};
    /**
     * 1 after a matching key sequence; bombs then pass through the cannon.
     */
    private static byte invincible;
    /**
     * Key code sequences compared with the end of keyHistory by recordKey; only a match of the
     * second one has an effect.
     */
    private static final byte[][] codeSequences = {{52, 50, 54, 52, 55, 56, 51, 55, 55}, {48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48}};
    /**
     * The last 11 key codes, oldest first.
     */
    private static byte[] keyHistory = new byte[11];
    /**
     * shotTicks counts updateFrame calls since the last bomb request was served; a new bomb is
     * allowed once it exceeds nextShotDelay.
     */
    private static int nextShotDelay;
    private static int shotTicks;
    /**
     * Set at the end of a sweep that took under 10 calls and kept for the rest of the wave; moving
     * bombs then repaint the invaders they overlap.
     */
    private static byte invaderQuick;
    public static int hitMarkX;
    public static int hitMarkY;
    /**
     * Cannon pixels per call: 0 when no direction key is held, otherwise raised to 1 and never
     * beyond.
     */
    private static int cannonSpeed = 1;
    /**
     * Topmost and bottommost rows that still hold an invader, and the bottom row as of the last
     * drop.
     */
    private static int firstRow;
    private static int lastRow;
    private static int rowIndex;
    /**
     * Extra pixels the grid dropped at the last bounce because bottom rows had been cleared;
     * updateInvaders erases them together with dropStep.
     */
    private static int dropDelta;
    /**
     * 1 when the cursor reaches or passes the cell at firstRow and maxCol, which ends a sweep.
     */
    private static byte lastInvader;
    private static TiledSprite currentInvader;
    private static int currentIndex;
    private static long lastShotTime;
    private static byte ufoDirection = 0;
    /**
     * Alternates 0 and 1 on each updateFrame; the explosion helpers act only on 1, so each of
     * their phases spans two calls.
     */
    private static byte renderToggle;
    /**
     * Counts 1 to 3 over updateFrame calls; the saucer moves only on 3.
     */
    private static int frameStep = 1;
    /**
     * Set once the panel has started sliding; for type 5 drawPrompt then stops repainting the
     * panel.
     */
    private static byte messageDone;
    /**
     * Bottom pixel of the current help page's content.
     */
    private static int helpBottom;

    /**
     * Writes the canvas and screen size into static fields, so every instance shares them; start()
     * must run afterwards before any drawing.
     */
    public InvaderGame(MainCanvas canvas, int screenW, int screenH) {
        owner = canvas;
        screenWidth = screenW;
        screenHeight = screenH;
    }

    /**
     * Requests garbage collection and sleeps 100 ms; an interrupted sleep is ignored.
     */
    private static void pauseAfterGc() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception caught) {
        }
    }

    /**
     * Updates only the stored size; the grid, shields, cannon limits and invader layout computed
     * in start() keep their old values.
     */
    public static void setScreenSize(int screenW, int screenH) {
        screenWidth = screenW;
        screenHeight = screenH;
    }

    /**
     * Loads settings, images, sounds and the stored high score and derives every layout value from
     * the screen size; the order matters because the cannon limits come from gridStartX, the
     * shields from the cannon, the saucer line from gridStartY, and buildWave(-1) needs all of
     * them plus the loaded sprites.
     */
    public static void start() {
        sound = MainCanvas.sound;
        owner.setProgress(70);
        if (loadedStock != 0) {
            stockSetting = loadedStock;
        }
        if (loadedExtend != 0) {
            extendScore = loadedExtend;
        }
        colorMode = loadedColorMode;
        musicChoice = loadedMusic;
        moveSoundSetting = loadedMoveSound;
        loadImages();
        // Example: a 176-pixel-wide screen gets charGap 2, so colUnit is 7, the 20-column grid is
        // 140 pixels wide and originX is (176 - 140) / 2 = 18.
        charGap = screenWidth <= 132 ? 1 : (screenWidth <= 176 ? 2 : 3);
        colUnit = 5 + charGap;
        // Example: height 208 gives rowUnit 5, a 200-pixel grid and originY 4; any height under
        // 128 uses 3, so the grid can be taller than the screen and originY negative.
        rowUnit = screenHeight < 128 ? 3 : (screenHeight / 40);
        originX = (screenWidth - 20 * colUnit) / 2;
        originY = (screenHeight - (rowUnit * 40)) / 2;
        groundY = screenHeight - 8 - 1;
        // One bit per pixel, so when the width is not a multiple of 8 its last few pixels have no
        // ground bits.
        groundMask = new byte[screenWidth / 8];
        fontImage = ResourceLoader.loadImage("/font.png");
        if (fontImage != null) {
            font = new TiledSprite(fontImage, 5, 8);
        }
        invCell = screenWidth <= 120 ? 8 : screenWidth <= 132 ? 14 : 16;
        invImage = ResourceLoader.loadImage("/inv.png");
        if (invImage != null) {
            cursorSprite = new TiledSprite(invImage, 14, 8);
        }
        // Example of the loop below: width 128 gives invCell 14 and a travel of 14 * 3 = 42; 6
        // columns need 6 * 17 + 42 = 144 pixels, 5 need 127, so columnCount ends at 5.
        colGap = 3;
        while (screenWidth - columnCount * (14 + colGap) - invCell * gridStepX < 0) {
            columnCount--;
        }
        // All per-invader arrays hold five rows of columnCount slots.
        invaders = new TiledSprite[columnCount * 5];
        invaderType = new byte[columnCount * 5];
        invaderPhase = new byte[columnCount * 5];
        // Centres the columns, then moves the formation left by half its travel because buildWave
        // starts gridX at that half; width 176 with 7 columns of 17 and travel 48 gives (176 -
        // 119) / 2 - 24 = 4.
        gridStartX = (screenWidth - columnCount * (14 + colGap)) / 2 - invCell * gridStepX / 2;
        canHitImage = ResourceLoader.loadImage("/canhit.png");
        // 40 + 4 * rowGap is the height of five 8-pixel rows with four gaps; the loop either
        // removes one descent row or narrows rowGap, as its inner test decides, until at least 18
        // pixels remain above the grid, and stops when rowGap would reach 0.
        dropStep = 8;
        while (groundY - blockRows * dropStep - (24 + 2 * dropStep) - (40 + 4 * rowGap) < 18) {
            if ((groundY - (blockRows - 1) * dropStep - (40 + 4 * rowGap)) + (40 + 4 * rowGap) +
                    (4 * dropStep) <= groundY - 8 - 16 - 2 * dropStep) {
                blockRows--;
            } else if (rowGap - 1 <= 0) {
                break;
            } else {
                rowGap--;
            }
        }
        gridStartY = groundY - blockRows * dropStep - (24 + 2 * dropStep) - (40 + 4 * rowGap);
        // If the loop could not make room, the tightest layout is used: gap 1, a small dropStep
        // and maxDrop 5, after which advanceGrid switches to 8-pixel drops.
        if (groundY - blockRows * dropStep - (24 + 2 * dropStep) - (40 + 4 * rowGap) < 18) {
            rowGap = 1;
            dropStep = screenHeight >= 128 ? 4 : 1;
            maxDrop = 5;
            gridStartY = groundY - blockRows * dropStep - 40 - (40 + 4 * rowGap);
        }
        // Kept so buildWave can restore dropStep after advanceGrid has changed it.
        dropStepBase = dropStep;
        inveImage = ResourceLoader.loadImage("/inve.png");
        // The explosion sheet holds six frames stacked vertically, one per band colour as chosen
        // in drawInvaderExplosion.
        inveSprite = new TiledSprite(inveImage, inveImage.getWidth(), inveImage.getHeight() / 6);
        shotImage = ResourceLoader.loadImage("/shot.png");
        if (shotImage != null) {
            shotSprite = new TiledSprite(shotImage, 3, 7);
        }
        explosionImage = ResourceLoader.loadImage("/invse.png");
        hitShotImage = ResourceLoader.loadImage("/hitshote.png");
        // Sized by the image heights; initShieldMasks writes rows 0 to 7 of invShape and 0 to 8 of
        // canShape, so the two images need at least that many rows.
        if (invBebImage != null) {
            invShape = new byte[invBebImage.getHeight()];
        }
        if (cannon != null) {
            // The left limit is derived from gridStartX so the cannon's travel follows the
            // formation; cannonMaxX leaves the same margin on the right, and cannonY leaves an
            // 8-pixel gap above the ground.
            cannonMinX = gridStartX + 14 - cannon.frameWidth / 2;
            cannonMaxX = screenWidth - cannon.frameWidth - cannonMinX;
            cannonY = groundY - cannon.frameHeight - 8;
        }
        canShotImage = ResourceLoader.loadImage("/canshot.png");
        if (canShotImage != null) {
            // The shot image holds six frames side by side, one per band colour as chosen in
            // updateCannonShot.
            canShotSprite = new TiledSprite(canShotImage, canShotImage.getWidth() / 6, canShotImage.getHeight());
        }
        if (canBebImage != null) {
            canShape = new byte[canBebImage.getHeight()];
        }
        // 2 to 5 shields: widths under 120, under 176, under 240, and wider.
        maskColumns = screenWidth < 120 ? 2 : (screenWidth < 176 ? 3 : (screenWidth < 240 ? 4 : 5));
        maskBytesPerRow = 3;
        if (cannon != null) {
            // The first shield starts just right of the cannon's centre at its leftmost position;
            // maskSpacing spreads the 22-pixel shields so the last one ends maskLeft pixels from
            // the right edge, up to integer rounding.
            maskLeft = cannonMinX + cannon.frameWidth / 2 + 1;
        }
        maskSpacing = 22 + (screenWidth - 2 * maskLeft - 22 * maskColumns) / (maskColumns - 1);
        maskRows = 16;
        if (cannon != null) {
            // The shields' bottom row lies 8 pixels above the cannon's top.
            maskTop = cannonY - maskRows - 8;
        }
        shieldMask = new byte[maskColumns * (maskRows * maskBytesPerRow)];
        if (ufoSprite != null) {
            // The saucer flies just above the formation but never above y 16, below the two
            // 8-pixel HUD text rows.
            ufoY = (gridStartY - 16) < ufoSprite.frameHeight ? 16 : (gridStartY - ufoSprite.frameHeight);
        }
        // The record holds a flag byte and, when it is non-zero, the score as an int; a missing or
        // short record leaves highScore at 0.
        byte[] record = ResourceLoader.readRecord("highscore");
        // Starts as two spaces and five zeros, the layout formatScore keeps.
        scoreBuffer = new StringBuffer(7).append(" ").append(" ").append(0).append(0).append(0).append(0).append(0);
        if (record != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(input);
            try {
                if (data.readByte() != 0) {
                    highScore = data.readInt();
                }
            } catch (Exception caught) {
            }
        }
        owner.setProgress(80);
        loadBackgroundMusic();
        loadInvaderMusic();
        highScoreBuffer = new StringBuffer();
        formatHighScore();
        if (highScore != 0) {
            scoreLabels[1] = highScoreBuffer.toString();
            bestScore = highScore;
        }
        // Prepares the demo wave so the attract screens can draw a playfield at once.
        buildWave(-1);
        pauseAfterGc();
        owner.setProgress(100);
    }

    /**
     * Loads the colour-dependent images, as stored for colorMode 0 and mostly palette-mapped for
     * 1; other values load nothing and keep the previous images. The cannon and saucer sprites are
     * then rebuilt from whatever images are held.
     */
    public static void loadImages() {
        if (colorMode == 0) {
            titleImage = ResourceLoader.loadImage("/title.png");
            logoImage = ResourceLoader.loadImage("/taito.png");
            invBebImage = ResourceLoader.loadImage("/invbeb.png");
            invBerImage = ResourceLoader.loadImage("/invber.png");
            canBebImage = ResourceLoader.loadImage("/canbeb.png");
            canBerImage = ResourceLoader.loadImage("/canber.png");
            canImage = ResourceLoader.loadImage("/can.png");
            ufoImage = ResourceLoader.loadImage("/ufo.png");
        } else if (colorMode == 1) {
            titleImage = ResourceLoader.loadImage("/title.png", titlePalette);
            logoImage = ResourceLoader.loadImage("/taito.png", logoPalette);
            invBebImage = ResourceLoader.loadImage("/invbeb.png");
            invBerImage = ResourceLoader.loadImage("/invber.png", spritePalette);
            canBebImage = ResourceLoader.loadImage("/canbeb.png");
            canBerImage = ResourceLoader.loadImage("/canber.png", spritePalette);
            canImage = ResourceLoader.loadImage("/can.png", spritePalette);
            ufoImage = ResourceLoader.loadImage("/ufo.png", spritePalette);
        }
        if (canImage != null) {
            cannon = new TiledSprite(canImage, canImage.getWidth() / 6, canImage.getHeight());
            // Sets the cannon's collision box 3 pixels in from each side and 2 pixels down from
            // the top.
            cannon.setBounds(3, 2, cannon.frameWidth - 6, cannon.frameHeight - 2);
        }
        if (ufoImage != null) {
            // Four saucer frames side by side: updateUfo draws 0 or 1 and the explosion sequence 2
            // or 3.
            ufoSprite = new TiledSprite(ufoImage, ufoImage.getWidth() / 4, ufoImage.getHeight());
        }
    }

    /**
     * Starts a new game from wave 0: clears the score and its flags, restores the extra-life
     * threshold and lives, rebuilds the wave and starts the background tune unless move sounds or
     * silence were chosen.
     */
    public static void resetGame() {
        pauseAfterGc();
        waveNumber = 0;
        score = 0;
        highScoreChanged = 0;
        formatScore();
        formatHighScore();
        if (cannon != null) {
            cannon.setSequence((int[]) null);
        }
        extendAt = extendScore;
        livesLeft = waveNumber == -1 ? (byte) 3 : stockSetting;
        buildWave(waveNumber);
        loadBackgroundMusic();
        loadInvaderMusic();
        // Drops keys still held from the menus so they do not move the cannon on the first step.
        KeyInput.keys = 0;
        resetMessage();
        if (musicChoice != 6 && musicChoice != -1 && musicChoice != 5 && sound != null) {
            sound.play(musicId, 0);
            musicStart = System.currentTimeMillis();
            musicStarted = 1;
            try {
                Thread.sleep(200L);
            } catch (Exception caught) {
            }
        }
        frameStep = 1;
        pauseAfterGc();
    }

    /**
     * Loads the background tune for musicChoice 0 to 4 once; gameMusicLoaded stays 1 until
     * restartMusic releases the tune, so repeated calls do nothing.
     */
    private static void loadBackgroundMusic() {
        if (gameMusicLoaded == 1) {
            return;
        }
        if (musicChoice != 6 && musicChoice != -1 && musicChoice != 5) {
            // Marked as loaded before the load itself, so the flag is set even without a sound
            // player.
            gameMusicLoaded = 1;
            if (sound != null) {
                String path;
                if (musicChoice == 0) {
                    path = "/bm1.mid";
                } else if (musicChoice == 1) {
                    path = "/bm2.mid";
                } else if (musicChoice == 2) {
                    path = "/bm3.mid";
                } else if (musicChoice == 3) {
                    path = "/bm4.mid";
                } else if (musicChoice == 4) {
                    path = "/bm5.mid";
                } else {
                    return;
                }
                musicId = sound.load(path);
            }
        }
    }

    /**
     * Loads the six move sounds once, only when musicChoice is 5.
     */
    private static void loadInvaderMusic() {
        if (invaderMusicLoaded == 1) {
            return;
        }
        if (musicChoice != 6 && musicChoice == 5) {
            invaderMusicLoaded = 1;
            if (sound != null) {
                invaderSounds[0] = (byte) sound.load("/invader_move_1.mid");
                invaderSounds[1] = (byte) sound.load("/invader_move_2.mid");
                invaderSounds[2] = (byte) sound.load("/invader_move_3.mid");
                invaderSounds[3] = (byte) sound.load("/invader_move_4.mid");
                invaderSounds[4] = (byte) sound.load("/invader_move_5.mid");
                invaderSounds[5] = (byte) sound.load("/invader_move_6.mid");
            }
        }
    }

    /**
     * Marks the game paused, resets the saucer frame and stops sound; background music is stopped
     * only if it was started, move sounds always.
     */
    public static void suspend() {
        paused = 1;
        if (ufoSprite != null) {
            ufoSprite.setFrame(0);
        }
        if (musicChoice != 6 && musicChoice != -1 && musicChoice != 5 && sound != null && musicStarted == 1) {
            musicStarted = 0;
            sound.stop();
        }
        if (musicChoice == 5) {
            sound.stop();
        }
    }

    /**
     * Clears pause, forces the next drawGround to repaint, drops held keys, restarts music and the
     * panel timer; resumed makes the next full repaint in updateFrame include the playfield.
     */
    public static void resume() {
        resumed = 1;
        paused = 0;
        groundDirty = 0;
        KeyInput.keys = 0;
        restartMusic();
        resetMessage();
    }

    /**
     * Only while the game is running: the background tune is released, loaded again and played
     * from the start, and in move-sound mode the last step sound played is repeated.
     */
    private static void restartMusic() {
        if (gameEnded == 0) {
            if (musicChoice != 6 && musicChoice != -1 && musicChoice != 5 && sound != null) {
                sound.release(musicId);
                gameMusicLoaded = 0;
                loadBackgroundMusic();
                sound.play(musicId, 0);
                musicStart = System.currentTimeMillis();
                musicStarted = 1;
            }
            if (musicChoice == 5 && soundStep > 0) {
                sound.play(invaderSounds[soundStep - 1], 0);
                musicStarted = 1;
            }
        }
    }

    /**
     * Resets all per-wave state for wave 'wave'; -1 builds the attract demo. Sprites are created
     * for empty slots and parked off screen at (-14, -8) until updateInvaders first moves each of
     * them.
     */
    private static void buildWave(int wave) {
        waveNumber = wave;
        if (wave == -1) {
            demoStep = 0;
            demoMode = 1;
        } else {
            demoMode = 0;
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columnCount; col++) {
                int slot = row * columnCount + col;
                if (invImage != null && invaders[slot] == null) {
                    invaders[slot] = new TiledSprite(invImage, 14, 8);
                }
                invaders[slot].setPosition(-14, -8);
                invaderPhase[slot] = 0;
                byte value;
                if (row == 0) {
                    value = 2;
                } else if (row == 1 || row == 2) {
                    value = 1;
                } else {
                    value = 0;
                }
                invaderType[slot] = value;
            }
        }
        dropStep = dropStepBase;
        dropDelta = 0;
        rowIndex = 4;
        gridStepX = 3;
        gridX = invCell / 2 * gridStepX;
        // Each wave starts one dropStep lower, up to four steps; e.g. wave 2 with dropStep 8
        // starts 16 pixels down, and waves 4 and later 32.
        gridY = waveNumber == -1 ? 0 : (waveNumber < 5 ? waveNumber : 4) * dropStep;
        cannonX = cannonMinX;
        cannon.setPosition(cannonX, cannonY);
        cannon.setSequence((int[]) null);
        cursorCol = 0;
        cursorRow = 4;
        // Shields and ground are restored in full for every wave.
        initShieldMasks();
        for (int i = 0; i < groundMask.length; i++) {
            groundMask[i] = -1;
        }
        startPending = 1;
        // -1 in a shot's type field marks the slot free.
        for (int i = 0; i < shots.length; i += 6) {
            shots[i] = -1;
        }
        ufoActive = 0;
        if (ufoSprite != null) {
            ufoSprite.setFrame(0);
        }
        shotsCollided = 0;
        gameActive = 0;
        cannonShooting = 0;
        paused = 0;
        moveCount = 0;
        cycleIndex = 0;
        cannonX = cannonMinX;
        roundStarted = 0;
        // The formation starts moving right.
        gridDelta = gridStepX;
        deathTimer = 0;
        ufoX = screenWidth;
        ufoTimer = 0;
        frameTick = 0;
        shotTicks = 0;
        nextShotDelay = 0;
        soundStep = 0;
        sound.setVolume(20);
        pauseAfterGc();
        hitMarkVisible = 0;
        dying = 0;
        gameEnded = 0;
        levelCleared = 0;
        gameOverShown = 0;
        allDestroyed = 0;
        gridDropPending = 0;
        narrowErase = 0;
        invaderQuick = 0;
        lastScore = -1;
        invaderHitPending = 0;
        ufoHitPending = 0;
        canHitPending = 0;
        shotsCollided = 0;
        shieldHitPending = 0;
        // Puts the cannon-shot sprite back at the cannon's centre, the same reset every ending
        // effect performs.
        canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
    }

    /**
     * Switching to a different screen requests a full repaint; selecting the current screen again
     * is ignored.
     */
    public static void setScreen(int next) {
        if (screen == next) {
            return;
        }
        screen = next;
        redrawFlag = 1;
    }

    /**
     * Runs one call of the current attract screen; the first call, or one with firstDraw set,
     * clears the screen and restarts at the title with 3 lives shown. Always returns 0.
     */
    public static int drawAttract(Graphics g, boolean firstFrame) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (firstFrame || firstDraw == 1) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            setScreen(1);
            firstDraw = 0;
            redrawFlag = 1;
            startPending = 0;
            livesLeft = 3;
            wipeStep = 0;
            MainCanvas.pausedFlag = 0;
        }
        switch (screen) {
            case 1:
                drawTitle(g);
                return 0;
            case 2:
                drawScoreTable(g, false);
                return 0;
            case 3:
            // The demo screens build a fresh demo wave on entry and then run frame() each call.
            case 6:
                if (redrawFlag == 1) {
                    buildWave(-1);
                    frame(g, true);
                    redrawFlag = 0;
                    return 0;
                }
                frame(g, false);
                return 0;
            case 4:
                drawInsertCoin(g, false);
                return 0;
            case 5:
                drawScoreTable(g, true);
                return 0;
            case 7:
                drawInsertCoin(g, true);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Draws the title screen once per entry, first lets the soft-key panel slide out, then blinks
     * the start prompt; after the 30 toggles drawText type 1 counts, about 3 seconds at 100 ms
     * each, the score table follows.
     */
    private static void drawTitle(Graphics g) {
        if (redrawFlag == 1) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            // The title image is centred in the space above the high-score row and the logo in the
            // space below the prompt row plus its 8-pixel height.
            titleY = (rowY(labelPos[1]) - titleImage.getHeight()) / 2;
            logoY = rowY(labelPos[9]) + 8 +
                    ((screenHeight - (rowY(labelPos[9]) + 8)) - logoImage.getHeight()) / 2;
            ResourceLoader.drawImage(g, titleImage, 0, titleY, Graphics.HCENTER);
            ResourceLoader.drawImage(g, logoImage, 0, logoY, Graphics.HCENTER);
            stepIndex = 0;
            stepOffset = 0;
            textStart = 1;
            // The short prompt is used when the full one would be wider than the screen.
            if (LevelList.getText("firestart").length() * (5 + charGap) > screenWidth) {
                scoreLabels[4] = LevelList.getText("firestartshort");
            } else {
                scoreLabels[4] = LevelList.getText("firestart");
            }
            drawLabelList(g, scoreLabels, labelPos, labelColors);
            redrawFlag = 0;
            resetMessage();
            blinkCount = 0;
        }
        if (messagePending == 1) {
            if (drawPrompt(g, 3) == 1) {
                messagePending = 0;
            }
            return;
        }
        if (drawText(g, scoreLabels[4], labelPos[8], labelPos[9], labelColors[4], labelBlink[4], true) == 1) {
            redrawFlag = 1;
            setScreen(2);
            messageSized = 0;
        }
    }

    /**
     * Score table screen. Its lines appear one by one through drawText; once the second is out,
     * the three invader icons and the saucer are drawn beside their lines. In the active variant
     * an invader then walks across the first line and carries one of its letters; the screen ends
     * with the panel slide and a wipe into demo play.
     */
    private static void drawScoreTable(Graphics g, boolean active) {
        if (redrawFlag == 1) {
            if (!active) {
                ResourceLoader.setColor(g, 0);
                fillBox(g, 0, 0, screenWidth, screenHeight);
                menuTexts[0] = "PLAY";
            } else {
                // The walker starts at the grid's right edge and steps left one pixel per call;
                // the carried letter sits at column 11.
                slideX = originX + 20 * colUnit;
                bounceX = 11 * colUnit;
                menuTexts[0] = "PLA@";
                slideDone = 0;
                slideStep = -1;
                bounceCount = 0;
                bounceStep = 0;
            }
            drawHud(g);
            if (screenHeight >= 128) {
                drawText(g, "*ACMESOFT*", -1, 35, 0xFFFF, 0, true);
            }
            stepIndex = 0;
            stepOffset = 0;
            if (cursorSprite != null) {
                cursorSprite.setSequence((int[]) null);
            }
            if (ufoSprite != null) {
                ufoSprite.setFrame(0);
            }
            redrawFlag = 0;
        }
        // One line per finished drawText; the stepOffset pair gives its grid cell.
        if (stepIndex < menuTexts.length) {
            if (drawText(g, menuTexts[stepIndex], stepPos[stepOffset], stepPos[stepOffset + 1],
                    stepColors[stepIndex], stepModes[stepIndex], true) == 1) {
                stepIndex++;
                stepOffset += 2;
            }
            // Runs on every call while stepIndex is 2, repainting the icons each time.
            if (stepIndex == 2) {
                int slot = 0;
                int iconSlot = 0;
                while (slot < 3) {
                    if (cursorSprite != null) {
                        if (colorMode == 0) {
                            ResourceLoader.setColor(g, menuColors[slot]);
                        } else {
                            ResourceLoader.setColor(g, 0xFFFFFF);
                        }
                        // Each icon's cell is first filled with its row colour, then the icon
                        // frame is painted over it.
                        fillBox(g, originX + colUnit * iconPos[iconSlot],
                                originY + rowUnit * iconPos[iconSlot + 1],
                                cursorSprite.frameWidth, cursorSprite.frameHeight);
                        cursorSprite.setFrame(iconSlot);
                        cursorSprite.setPosition(originX + colUnit * iconPos[iconSlot],
                                originY + rowUnit * iconPos[iconSlot + 1]);
                        cursorSprite.paint(g);
                    }
                    slot++;
                    iconSlot += 2;
                }
                if (ufoSprite != null) {
                    ufoSprite.setPosition(originX + colUnit * iconPos[6] - 3, originY + rowUnit * iconPos[7]);
                    ufoSprite.paint(g);
                }
                if (cursorSprite != null) {
                    cursorSprite.setSequence(selectFrames);
                }
            }
            // In the active variant this sets the font frame the walker will carry and returns on
            // every call of the text phase.
            if (font != null && active) {
                font.setFrame(32);
                return;
            }
            if (stepIndex == menuTexts.length) {
                resetMessage();
                return;
            }
        } else if (active && slideDone == 0) {
            slideX += slideStep;
            bounceX += bounceStep;
            if (colorMode == 0) {
                ResourceLoader.setColor(g, 0xFF00);
            } else {
                ResourceLoader.setColor(g, 0xFFFFFF);
            }
            if (cursorSprite != null) {
                // Erases and repaints the walker at its new x; its sprite frames advance each
                // call.
                fillBox(g, originX + slideX, originY + stepPos[1] * rowUnit,
                        cursorSprite.frameWidth, cursorSprite.frameHeight);
                cursorSprite.nextFrame();
                cursorSprite.setPosition(originX + slideX, originY + rowUnit * stepPos[1]);
                cursorSprite.paint(g);
            }
            // The letter is drawn the way drawText draws characters: a coloured 5 by 8 box with
            // the font tile over it.
            fillBox(g, originX + bounceX, originY + stepPos[1] * rowUnit, 5, 8);
            if (font != null) {
                font.setPosition(originX + bounceX, originY + rowUnit * stepPos[1]);
                font.paint(g);
            }
            // Clears the column just left of the letter, which a rightward-moving letter would
            // otherwise leave behind.
            ResourceLoader.setColor(g, 0);
            fillBox(g, originX + bounceX - 1, originY + stepPos[1] * rowUnit, 1, 8);
            if (slideX <= 11 * colUnit + 2) {
                slideStep *= -1;
                bounceStep = 1;
                bounceCount ^= 1;
                if (bounceCount == 0) {
                    slideDone = 1;
                    return;
                }
            } else if (slideX > originX + 20 * colUnit) {
                if (font != null && active) {
                    font.setFrame(57);
                }
                slideStep *= -1;
                bounceStep = -1;
                return;
            }
        } else if (drawPrompt(g, 3) == 1 && wipeScreen(g) == 1) {
            setScreen(active ? 6 : 3);
        }
    }

    /**
     * Insert-coin screen. Its three lines appear as on the score table; in the active variant an
     * invader then walks in from the left to column 11 and a demo bomb falls onto the first line,
     * and after its burst a wipe leads to the next screen.
     */
    private static void drawInsertCoin(Graphics g, boolean active) {
        if (redrawFlag == 1) {
            stepIndex = 0;
            stepOffset = 0;
            redrawFlag = 0;
            drawHud(g);
            if (!active) {
                coinTexts[0] = "INSERT   COIN";
            } else {
                gameActive = 1;
                gridDropPending = 0;
                coinX = 0;
                coinY = originY + 7 * rowUnit;
                coinTexts[0] = "INSERT CCOIN";
                slideDone = 0;
                if (cursorSprite != null) {
                    cursorSprite.setSequence(coinFrames);
                    slideX = -cursorSprite.frameWidth;
                }
                coinStep = 1;
                // Makes spawnShot accept the request below at once, since any shotTicks value
                // exceeds -1; gameActive and gridDropPending are set above for the same test. The
                // bomb uses text-grid column 11, starts at row 8 and bursts at row 15.
                nextShotDelay = -1;
                // the demo shot that hits the misspelt letter
                spawnShot(2, 11, 8, 15);
            }
        }
        if (stepIndex < coinTexts.length) {
            if (drawText(g, coinTexts[stepIndex], coinPos[stepOffset], coinPos[stepOffset + 1],
                    coinColors[stepIndex], coinModes[stepIndex], true) == 1) {
                stepIndex++;
                stepOffset += 2;
                return;
            }
        } else if (active && slideDone == 0) {
            if (colorMode == 0) {
                ResourceLoader.setColor(g, 0xFF00FF);
            } else {
                ResourceLoader.setColor(g, 0xFFFFFF);
            }
            // The walker moves coinStep pixels per call until it stands at column 11, less a
            // 2-pixel margin.
            if (coinX <= 11 * colUnit - 2) {
                if (cursorSprite != null) {
                    fillBox(g, originX + coinX, coinY, cursorSprite.frameWidth, cursorSprite.frameHeight);
                    cursorSprite.nextFrame();
                    cursorSprite.setPosition(originX + coinX, coinY);
                    cursorSprite.paint(g);
                }
                coinX += coinStep;
                return;
            }
            // updateShots returns 1 once the bomb's burst at its target row has been erased.
            if (updateShots(g) == 1) {
                slideDone = 1;
                gameActive = 0;
                return;
            }
        } else if (wipeScreen(g) == 1) {
            redrawFlag = 1;
            setScreen(active ? 2 : 5);
        }
    }

    /**
     * Clears the play area from y 15 through the ground line one vertical strip per call, after a
     * one-second wait before the first strip, and returns 1 on the 13th call. Example: width 176
     * makes strips 14 pixels wide, so 12 strips cover 168 pixels and the 13th, at x 168, covers
     * the remainder.
     */
    private static byte wipeScreen(Graphics g) {
        if (wipeStep == 0) {
            try {
                Thread.sleep(1000L);
            } catch (Exception caught) {
            }
        }
        ResourceLoader.setColor(g, 0);
        fillBox(g, wipeStep * (screenWidth / 12), 15,
                screenWidth / 12, screenHeight - (screenHeight - groundY) - 15 + 1);
        if (wipeStep++ == 12) {
            wipeStep = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Options screen. The first pass draws the title image, the header flanked by two cursor icons
     * and the current values right-aligned on rows 23, 26, 29 and 32; later calls repaint only
     * when optionsDirty is set, and every call keeps the panel and cursor animation going.
     */
    public static void drawOptions(Graphics g, boolean firstPass) {
        if (firstPass) {
            textStart = 1;
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            int imageY = 0;
            int textY = 0;
            if (titleImage != null) {
                // Splits the free space above row 23 into three equal gaps: above the image,
                // between image and header, and below the header.
                imageY = (rowY(23) - titleImage.getHeight() - 8) / 3;
                textY = 2 * imageY + titleImage.getHeight();
            }
            if (titleImage != null) {
                ResourceLoader.drawImage(g, titleImage, screenWidth / 2, imageY, Graphics.HCENTER);
            }
            if (colorMode == 0) {
                ResourceLoader.setColor(g, 0xFF00);
            } else {
                ResourceLoader.setColor(g, 0xFFFFFF);
            }
            if (cursorSprite != null) {
                cursorSprite.setSequence((int[]) null);
                cursorSprite.setFrame(4);
            }
            // The header icons sit one frame width left of the centred header and from charGap
            // short of its right end.
            fillBox(g, screenWidth / 2 - LevelList.getText("option").length() *
                    (5 + charGap) / 2 - cursorSprite.frameWidth, textY, cursorSprite.frameWidth, cursorSprite.frameHeight);
            cursorSprite.setPosition(screenWidth / 2 - LevelList.getText("option").length() *
                    (5 + charGap) / 2 - cursorSprite.frameWidth, textY);
            cursorSprite.paint(g);
            fillBox(g, screenWidth / 2 + LevelList.getText("option").length() *
                    (5 + charGap) / 2 - charGap, textY, cursorSprite.frameWidth, cursorSprite.frameHeight);
            cursorSprite.setPosition(screenWidth / 2 + LevelList.getText("option").length() *
                    (5 + charGap) / 2 - charGap, textY);
            cursorSprite.paint(g);
            drawText(g, LevelList.getText("option"), -1, textY, 0xFFFF, 0, false);
            musicNames[5] = LevelList.getText("moveSound");
            musicNames[6] = LevelList.getText("off");
            if (cursorSprite != null) {
                cursorSprite.setSequence(cursorFrames);
            }
            drawText(g, "" + stockSetting, -2, 23, 0xFFFFFF, 0, true);
            drawText(g, "" + extendScore, -2, 26, 0xFFFFFF, 0, true);
            drawText(g, musicNames[musicChoice], -2, 29, 0xFFFFFF, 0, true);
            colorOption = colorMode;
            String colorText;
            if (colorOption == 0) {
                colorText = LevelList.getText("on");
            } else {
                colorText = LevelList.getText("off");
            }
            drawText(g, colorText, -2, 32, 0xFFFFFF, 0, true);
            nextDrawTime = 0L;
            optionsDirty = 1;
            resetMessage();
        }
        // The selected label turns red, or grey in white mode, the previous one returns to white,
        // and all four labels are redrawn.
        if (optionsDirty == 1) {
            if (colorMode == 0) {
                menuTextColors[menuIndex] = 0xFF0000;
            } else {
                menuTextColors[menuIndex] = 0x606060;
            }
            menuTextColors[prevMenuIndex] = 0xFFFFFF;
            drawText(g, LevelList.getText("stock"), 0, 23, menuTextColors[0], 0, true);
            drawText(g, LevelList.getText("extend"), 0, 26, menuTextColors[1], 0, true);
            drawText(g, LevelList.getText("sound"), 0, 29, menuTextColors[2], 0, true);
            drawText(g, LevelList.getText("color"), 0, 32, menuTextColors[3], 0, true);
            ResourceLoader.setColor(g, 0);
            // Erases the cursor at the previous row; drawCursorBlink paints it at the new one.
            if (cursorSprite != null) {
                fillBox(g, originX - cursorSprite.frameWidth, (23 + prevMenuIndex * 3) * rowUnit + originY,
                        cursorSprite.frameWidth, cursorSprite.frameHeight);
                cursorSprite.setPosition(originX - cursorSprite.frameWidth,
                        (23 + menuIndex * 3) * rowUnit + originY);
            }
            String optionText;
            switch (menuIndex) {
                case 0:
                    drawText(g, "" + stockSetting, -2, 23, 0xFFFFFF, 0, true);
                    break;
                case 1:
                    drawText(g, "" + extendScore, -2, 26, 0xFFFFFF, 0, true);
                    break;
                case 2:
                    ResourceLoader.setColor(g, 0);
                    // The value area is blanked first so a shorter new name leaves no old
                    // characters behind.
                    fillBox(g, originX + 6 * colUnit, 29 * rowUnit + originY,
                            20 * colUnit, 8);
                    drawText(g, musicNames[musicChoice], -2, 29, 0xFFFFFF, 0, true);
                    break;
                case 3:
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, 17 * colUnit + originX, 32 * rowUnit + originY,
                            3 * colUnit, 8);
                    if (colorOption == 0) {
                        optionText = LevelList.getText("on");
                    } else {
                        optionText = LevelList.getText("off");
                    }
                    drawText(g, optionText, -2, 32, 0xFFFFFF, 0, true);
                    break;
                default:
                    break;
            }
            optionsDirty = 0;
        }
        drawPrompt(g, 10);
        // The cursor is animated only when it fits left of the grid.
        if (originX - cursorSprite.frameWidth >= 0) {
            drawCursorBlink(g);
        }
    }

    /**
     * Up and down move the selection with wrap-around; left and right change the selected value:
     * stock cycles 3 to 5, extend alternates between 1500 and 3000, music cycles through all names
     * and colour flips. Every key, even one that matches nothing, marks the screen dirty.
     */
    public static void handleOptionKey(int key) {
        if (KeyInput.isDown(key)) {
            prevMenuIndex = menuIndex;
            menuIndex++;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (KeyInput.isUp(key)) {
            prevMenuIndex = menuIndex;
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (KeyInput.isRight(key)) {
            switch (menuIndex) {
                case 0:
                    stockSetting++;
                    if (stockSetting > 5) {
                        stockSetting = 3;
                    }
                    break;
                case 1:
                    // 1500 + 1500 = 3000 passes the test, while 3000 + 1500 exceeds 3000 and wraps
                    // to 1500.
                    if ((extendScore + 1500) > 3000) {
                        extendScore = 1500;
                    } else {
                        extendScore += 1500;
                    }
                    break;
                case 2:
                    musicChoice++;
                    if (musicChoice >= musicNames.length) {
                        musicChoice = 0;
                    }
                    break;
                case 3:
                    colorOption = (byte) (colorOption ^ 1);
                    break;
                default:
                    break;
            }
        } else if (KeyInput.isLeft(key)) {
            switch (menuIndex) {
                case 0:
                    stockSetting--;
                    if (stockSetting < 3) {
                        stockSetting = 5;
                    }
                    break;
                case 1:
                    if ((extendScore - 1500) < 1500) {
                        extendScore = 3000;
                    } else {
                        extendScore -= 1500;
                    }
                    break;
                case 2:
                    musicChoice--;
                    if (musicChoice <= -1) {
                        musicChoice = (byte) (musicNames.length - 1);
                    }
                    break;
                case 3:
                    colorOption = (byte) (colorOption ^ 1);
                    break;
                default:
                    break;
            }
        }
        optionsDirty = 1;
    }

    /**
     * Draws each label at once at its (column, row) pair, with -1 centring it. Each character is a
     * box filled with the label colour and the font tile painted over it, so the character's
     * colour comes from the box.
     */
    private static void drawLabelList(Graphics g, String[] labels, int[] positions, int[] colors) {
        int label = 0;
        int idx = 0;
        while (label < labels.length) {
            int x;
            if (positions[idx] == -1) {
                x = (screenWidth - labels[label].length() * colUnit) / 2;
            } else if (positions[idx] == -2) {
                x = 20 - labels[label].length() * colUnit + originX;
            } else {
                x = positions[idx] * colUnit + originX;
            }
            int y = positions[idx + 1] * rowUnit + originY;
            if (colorMode == 0) {
                ResourceLoader.setColor(g, colors[label]);
            } else {
                ResourceLoader.setColor(g, 0xFFFFFF);
            }
            for (int glyph = 0; glyph < labels[label].length(); glyph++) {
                fillBox(g, x + glyph * (5 + charGap), y, 5, 8);
                // Codes of 128 and above are looked up in specialChars; others use frame code -
                // 32, e.g. 'A' (65) uses frame 33.
                if ((short) labels[label].charAt(glyph) >= 128) {
                    for (int pair = 0; pair < specialChars.length; pair += 2) {
                        if (specialChars[pair] == (short) labels[label].charAt(glyph) && font != null) {
                            font.setFrame(specialChars[pair + 1]);
                        }
                    }
                } else if (font != null) {
                    font.setFrame((byte) labels[label].charAt(glyph) - 32);
                }
                if (font != null) {
                    font.setPosition(x + glyph * (5 + charGap), y);
                    font.paint(g);
                }
            }
            label++;
            idx += 2;
        }
    }

    /**
     * Draws text in one of three modes and returns 1 when it is finished: type 0 draws everything
     * now, type 1 blinks it every 100 ms and finishes after 30 toggles, type 2 adds one character
     * per call. With grid true, column and row are text-grid cells and -1, -2, -3 mean centred,
     * right-aligned to column 20 and the grid's left or top edge; with grid false they are pixels
     * and the codes refer to the screen.
     */
    public static byte drawText(Graphics g, String text, int column, int row, int color, int type, boolean grid) {
        if (textStart == 1) {
            // While the cannon is dying, outside state 11 and in colour mode, all text is drawn
            // red.
            if (dying == 1 && MainCanvas.state != 11 && colorMode == 0) {
                color = 0xFF0000;
            }
            int basePos;
            if (grid) {
                if (column == -1) {
                    textX = (screenWidth - text.length() * colUnit) / 2;
                } else if (column == -2) {
                    textX = (20 - text.length()) * colUnit + originX;
                } else if (column == -3) {
                    textX = originX;
                } else {
                    textX = column * colUnit + originX;
                }
                if (row == -2) {
                    // Grid row -2 is the last 8 pixels of the 40-row grid, and -1 lies 16 pixels
                    // below its top.
                    basePos = originY + 40 * rowUnit - 8;
                } else if (row == -1) {
                    basePos = originY + 20 - 4;
                } else if (row == -3) {
                    basePos = originY;
                } else {
                    basePos = row * rowUnit + originY;
                }
            } else {
                if (column == -1) {
                    textX = (screenWidth - text.length() * (5 + charGap)) / 2;
                } else if (column == -2) {
                    textX = screenWidth - text.length() * (5 + charGap);
                } else if (column == -3) {
                    textX = 0;
                } else {
                    textX = column;
                }
                if (row == -2) {
                    basePos = screenHeight - 8;
                } else if (row == -1) {
                    basePos = screenHeight / 2 - 4;
                } else if (row == -3) {
                    basePos = 0;
                } else {
                    basePos = row;
                }
            }
            textY = basePos;
            charIndex = 0;
            textStart = 0;
        }
        // In white mode the requested colour is still used while optionsDirty is set, which lets
        // the options screen show its highlight.
        if (colorMode == 0 || optionsDirty == 1) {
            ResourceLoader.setColor(g, color);
        } else {
            ResourceLoader.setColor(g, 0xFFFFFF);
        }
        switch (type) {
            case 0:
                for (int glyph = 0; glyph < text.length(); glyph++) {
                    fillBox(g, textX + glyph * (5 + charGap), textY, 5, 8);
                    if ((short) text.charAt(glyph) >= 128) {
                        for (int pair = 0; pair < specialChars.length; pair += 2) {
                            if (specialChars[pair] == (short) text.charAt(glyph) && font != null) {
                                font.setFrame(specialChars[pair + 1]);
                            }
                        }
                    } else if (font != null) {
                        font.setFrame((byte) text.charAt(glyph) - 32);
                    }
                    if (font != null) {
                        font.setPosition(textX + glyph * (5 + charGap), textY);
                        font.paint(g);
                    }
                }
                textStart = 1;
                return 1;
            case 1:
                // Every 100 ms the text is either erased or redrawn; blinkCount counts both kinds,
                // so 30 toggles take about 3 seconds.
                if (blinkDeadline < System.currentTimeMillis()) {
                    blinkState ^= 1;
                    switch (blinkState) {
                        case 0:
                            ResourceLoader.setColor(g, 0);
                            fillBox(g, textX, textY, text.length() * (5 + charGap), 8);
                            break;
                        case 1:
                            if (colorMode == 0) {
                                ResourceLoader.setColor(g, color);
                            } else {
                                ResourceLoader.setColor(g, 0xFFFFFF);
                            }
                            for (int glyph = 0; glyph < text.length(); glyph++) {
                                fillBox(g, textX + glyph * (5 + charGap), textY, 5, 8);
                                if ((short) text.charAt(glyph) >= 128) {
                                    for (int pair = 0; pair < specialChars.length; pair += 2) {
                                        if (specialChars[pair] == (short) text.charAt(glyph)) {
                                            font.setFrame(specialChars[pair + 1]);
                                        }
                                    }
                                } else if (font != null) {
                                    font.setFrame((byte) text.charAt(glyph) - 32);
                                }
                                if (font != null) {
                                    font.setPosition(textX + glyph * (5 + charGap), textY);
                                    font.paint(g);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    blinkDeadline = System.currentTimeMillis() + 100L;
                    blinkCount++;
                }
                if (blinkCount == 30) {
                    blinkCount = 0;
                    textStart = 1;
                    return 1;
                }
                return 0;
            case 2:
                // charDeadline is set to the current time, so the next character needs only the
                // clock to move on; the call after the last character returns 1.
                if (charDeadline < System.currentTimeMillis()) {
                    if (charIndex < text.length()) {
                        fillBox(g, textX + charIndex * (5 + charGap), textY, 5, 8);
                        if ((short) text.charAt(charIndex) >= 128) {
                            for (int pair = 0; pair < specialChars.length; pair += 2) {
                                if (specialChars[pair] == (short) text.charAt(charIndex) && font != null) {
                                    font.setFrame(specialChars[pair + 1]);
                                }
                            }
                        } else if (font != null) {
                            font.setFrame((byte) text.charAt(charIndex) - 32);
                        }
                        if (font != null) {
                            font.setPosition(textX + charIndex * (5 + charGap), textY);
                            font.paint(g);
                        }
                        charIndex++;
                        charDeadline = System.currentTimeMillis();
                        return 0;
                    }
                    textStart = 1;
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Example: rowUnit 5 and originY 4 put row 23 at y 119.
     */
    private static int rowY(int row) {
        return row * rowUnit + originY;
    }

    private static int colX(int col) {
        return col * colUnit + originX;
    }

    /**
     * Appends the key to the sliding history and compares each code sequence with the newest
     * entries; a sequence shorter than the history is aligned to its end.
     */
    private static void recordKey(int key) {
        int i;
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte) key;
        for (int seq = 0; seq < codeSequences.length; seq++) {
            int j;
            // Counts matching leading entries; a full count means the whole sequence was the most
            // recent input.
            for (j = 0; j < codeSequences[seq].length
                    && codeSequences[seq][j] == keyHistory[keyHistory.length - codeSequences[seq].length + j]; j++) {
            }
            if (j == codeSequences[seq].length) {
                switch (seq) {
                    case 1:
                        invincible = 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every key feeds the code history; fire or up shoots only while play is active and the cannon
     * is alive, the game running and not paused.
     */
    public static void handleKey(int key) {
        recordKey(key);
        if (gameActive != 0 && dying != 1 && gameEnded != 1 && paused != 1) {
            if (KeyInput.isFire(key) || KeyInput.isUp(key)) {
                fireCannon();
            }
        }
    }

    /**
     * Starts a bomb when play is active, the grid is not mid-drop and more than nextShotDelay
     * calls have passed. For type, column, row and targetY, -1 means a random type, a random
     * column, the column's lowest invader and no target; other values are used as given, row and
     * targetY as text-grid rows.
     */
    private static void spawnShot(int type, int column, int row, int targetY) {
        if (gameActive != 0 && gridDropPending != 1) {
            int baseY = 0;
            if (shotTicks > nextShotDelay) {
                int shotType;
                if (type != -1) {
                    shotType = type;
                } else {
                    // Draws 0 to 3 and retries on 3, so types 0, 1 and 2 are equally likely.
                    while ((shotType = random.nextInt() & 3) == 3) {
                    }
                }
                int invader;
                if (column != -1) {
                    invader = column;
                } else if (demoMode == 1) {
                    invader = column;
                } else {
                    // Draws 0 to 15 and retries until the value names an existing column.
                    while ((invader = random.nextInt() & 0xf) >= columnCount || invader < 0) {
                    }
                }
                if (row == -1) {
                    // lowest living invader in the chosen column
                    int idx = invaders.length;
                    // The scan starts in the bottom row and steps up one row at a time; e.g. with
                    // 11 columns and column 3 it tests slots 47, 36, 25, 14 and 3.
                    int depth = columnCount - invader;
                    int slot;
                    for (; (slot = idx - depth) >= 0; idx = slot, depth = columnCount) {
                        if (invaders[slot] != null) {
                            baseY = invaders[slot].y;
                            break;
                        }
                    }
                    // No invader in the column: no bomb this time, and the delay is not redrawn.
                    if (baseY == 0) {
                        return;
                    }
                } else {
                    baseY = row;
                }
                int slot = 0;
                // Uses the first free of the three slots; if all are busy the request is dropped,
                // but the delay below is still redrawn.
                while (slot < shots.length) {
                    if (shots[slot] != -1) {
                        slot += 6;
                        continue;
                    }
                    shots[slot] = shotType;
                    if (column != -1 && demoMode == 0) {
                        // An explicit column outside demo mode is a text-grid column, with the
                        // 3-pixel bomb centred in its cell; otherwise it is an invader column
                        // centred in its 14 + colGap pitch.
                        shots[slot + 1] = originX + invader * colUnit + (colUnit - 3) / 2;
                    } else {
                        shots[slot + 1] = gridX + invader * (14 + colGap) + gridStartX + (14 + colGap) / 2;
                    }
                    if (row != -1) {
                        shots[slot + 2] = originY + baseY * rowUnit;
                    } else {
                        shots[slot + 2] = baseY;
                    }
                    if (targetY != -1) {
                        targetY = originY + targetY * rowUnit;
                    }
                    shots[slot + 3] = targetY;
                    shots[slot + 4] = 0;
                    shots[slot + 5] = 0;
                    break;
                }
                // Accepts only delays above maskRows + 2 and at most 30; with 16-row shields that
                // is 19 to 30 calls.
                do {
                    nextShotDelay = random.nextInt() & 0x1f;
                } while (nextShotDelay <= maskRows + 2 || nextShotDelay > 30);
                shotTicks = 0;
            }
        }
    }

    /**
     * Advances every active bomb two pixels per call, testing each pixel for its target row, the
     * cannon shot, the shields, the cannon and the ground; a bomb is drawn only after it has
     * travelled more than 10 pixels. Returns 1 when a targeted or ground burst has finished, which
     * also ends the pass over the remaining bombs.
     */
    private static byte updateShots(Graphics g) {
        if (gameActive == 0) {
            return 0;
        }
        for (int slot = 0; slot < shots.length; slot += 6) {
            int type = shots[slot];
            if (type != -1) {
                int x = shots[slot + 1];
                int y = shots[slot + 2];
                int targetY = shots[slot + 3];
                int ticks = shots[slot + 4];
                // Erases the bomb at its previous position before it moves.
                if (ticks > 10) {
                    if (fastDraw == 1) {
                        ResourceLoader.setColor(g, 0);
                        fillBox(g, x, y - 2, 3, 7);
                    } else if (y < clipLimit + 2) {
                        ResourceLoader.setColor(g, 0);
                        fillBox(g, x, y - 2, 3, 7);
                    } else {
                        g.setClip(x, y - 2, 3, 7);
                        ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // During a drop, repaints any invader the bomb's sprite overlaps, since the erase
                // above may have cut into it.
                if (gridDropPending == 1) {
                    for (int check = 0; check < invaders.length; check++) {
                        if (invaders[check] != null && shotSprite.collidesWith(invaders[check])) {
                            invaders[check].setFrame(invaders[check].frameCursor);
                            invaders[check].paint(g);
                        }
                    }
                }
                shotSprite.setPosition(x, y);
                int colorIndex = 0;
                // Picks the sheet row for the band colour at the bomb's y; colours not listed keep
                // row 0.
                switch (colorAt(y)) {
                    case 0x00FF00:
                        colorIndex = 0;
                        break;
                    case 0x00FFFF:
                        colorIndex = 0;
                        break;
                    case 0xFF0000:
                        colorIndex = 3;
                        break;
                    case 0xFF00FF:
                        colorIndex = 2;
                        break;
                    case 0xFFFF00:
                        colorIndex = 1;
                        break;
                    case 0xFFFFFF:
                        colorIndex = 4;
                        break;
                    default:
                        break;
                }
                // Frame = type * 9 + colour row * 27 + animation offset; e.g. type 1 in the yellow
                // band with offset 7 is 9 + 27 + 7 = 43.
                if (type == 0) {
                    shotSprite.setFrame(type * 9 + colorIndex * 27 + shotAnim1[shots[slot + 5]]);
                    if (++shots[slot + 5] >= shotAnim1.length) {
                        shots[slot + 5] = 0;
                    }
                } else if (type == 1) {
                    shotSprite.setFrame(type * 9 + colorIndex * 27 + shotAnim2[shots[slot + 5]]);
                    if (++shots[slot + 5] >= shotAnim2.length) {
                        shots[slot + 5] = 0;
                    }
                } else {
                    shotSprite.setFrame(type * 9 + colorIndex * 27 + shotAnim3[shots[slot + 5]]);
                    if (++shots[slot + 5] >= shotAnim3.length) {
                        shots[slot + 5] = 0;
                    }
                }
                if (ticks > 10) {
                    shotSprite.paint(g);
                }
                // Moves one pixel at a time up to y + 2, so no obstacle between the two positions
                // is skipped.
                int limit = y + 2;
                while (shots[slot + 2] < limit) {
                    int curY = shots[slot + 2];
                    int curTicks = shots[slot + 4];
                    shotSprite.setPosition(x, curY);
                    // A targeted bomb skips all collision tests and bursts on reaching targetY;
                    // the burst takes two calls and the slot is freed only on the second.
                    if (targetY != -1) {
                        if (curY >= targetY) {
                            if (drawShotBurst(g, x, targetY) == 1) {
                                shots[slot] = -1;
                                return 1;
                            }
                            return 0;
                        }
                    } else {
                        if (invaderQuick == 1) {
                            for (int check = 0; check < columnCount * 5; check++) {
                                if (invaders[check] != null && curTicks > 9 &&
                                        shotSprite.collidesWith(invaders[check])) {
                                    invaders[check].setFrame(invaders[check].frameCursor);
                                    invaders[check].paint(g);
                                }
                            }
                        }
                        // Tested only once the bomb has moved more than 8 pixels; afterwards
                        // shotsCollided makes updateCannonShot play drawFlash.
                        if (cannonShooting == 1 && curTicks > 8 && shotSprite.collidesWith(canShotSprite)) {
                            // bomb and cannon shot destroy each other
                            if (fastDraw == 1 || limit - 2 < clipLimit) {
                                ResourceLoader.setColor(g, 0);
                                fillBox(g, x, limit - 2, 3, 7);
                                fillBox(g, canShotSprite.x, canShotSprite.y, canShotSprite.frameWidth, canShotSprite.frameHeight);
                            } else {
                                g.setClip(x, limit - 2, 3, 7);
                                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setClip(canShotSprite.x, canShotSprite.y, canShotSprite.frameWidth, canShotSprite.frameHeight);
                                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                            shotSprite.setPosition(-10, -10);
                            shots[slot] = -1;
                            shotsCollided = 1;
                            return 0;
                        }
                        // Tests the bomb's bottom edge, curY + 7, at each of its three columns
                        // against the shields.
                        for (int side = 0; side < 3; side++) {
                            if (shieldHitUp(x + side, curY + 7) == 1) {
                                // The impact mark is centred on the hit column and drawn from 3
                                // pixels above the bomb's bottom.
                                hitX = x + side - invBebImage.getWidth() / 2;
                                hitY = curY + 7 - 4;
                                drawHitMark(g, hitX, hitY);
                                if (curTicks > 8) {
                                    if (fastDraw == 1) {
                                        ResourceLoader.setColor(g, 0);
                                        fillBox(g, x, limit - 2, 3, 7);
                                    } else if (limit < clipLimit + 2) {
                                        ResourceLoader.setColor(g, 0);
                                        fillBox(g, x, limit - 2, 3, 7);
                                    } else {
                                        g.setClip(x, limit - 2, 3, 7);
                                        ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                }
                                shotSprite.setPosition(-10, -10);
                                shots[slot] = -1;
                                return 0;
                            }
                        }
                        // Death needs the bomb at cannon height, a sprite collision, no running
                        // death, no invader on top of the cannon and invincible off.
                        if (invincible == 0 && curY >= cannonY - 7 && shotSprite.collidesWith(cannon) &&
                                dying == 0 && invadersNear == 0) {
                            dying = 1;
                            redrawAll = 1;
                            shotSprite.setPosition(-10, -10);
                            return 0;
                        }
                        // Reaching the ground: a burst, then one ground pixel is removed under the
                        // bomb's middle column, x + 1.
                        if (curY >= groundY - 7) {
                            if (drawShotBurst(g, x, curY - 1) == 1) {
                                if (fastDraw == 1) {
                                    ResourceLoader.setColor(g, 0);
                                    fillBox(g, x + 1, groundY, 1, 1);
                                } else {
                                    g.setClip(x + 1, groundY, 1, 1);
                                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                // Clears bit 7 - (p mod 8) of byte p / 8 for p = x + 1; e.g. x 20
                                // clears bit 2 of byte 2.
                                groundMask[(x + 1) / 8] &= ~(1 << 7 - (x + 1 - (x + 1) / 8 * 8));
                                shotSprite.setPosition(-10, -10);
                                shots[slot] = -1;
                                return 1;
                            }
                            return 0;
                        }
                    }
                    shots[slot + 2]++;
                    shots[slot + 4]++;
                }
            }
        }
        return 0;
    }

    /**
     * Erases an impact mark pixel by pixel, touching only pixels set in invShape: at or below
     * clipLimit each is restored from frameBuffer through a 1 by 1 clip, above it filled black.
     * Bit b of a row maps to x + 7 - b.
     */
    private static final void drawInvShape(Graphics g, int x, int y) {
        for (int rowIndex = 0; rowIndex < invShape.length; rowIndex++) {
            for (int bit = 0; bit < 8; bit++) {
                if (((invShape[rowIndex] >> bit) & 1) == 1) {
                    if (y >= clipLimit) {
                        g.setClip(x + 8 - bit - 1, y + rowIndex, 1, 1);
                        ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        ResourceLoader.setColor(g, 0);
                        fillBox(g, x + 8 - bit - 1, y + rowIndex, 1, 1);
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Removes the previous impact mark, if one is shown, then with x of 0 or more draws a new one
     * at (x, y) and starts its countdown; called with -1 it only removes. Invaders overlapping the
     * mark are repainted after each change.
     */
    private static void drawHitMark(Graphics g, int x, int y) {
        if (hitMarkVisible == 1) {
            hitMarkVisible = 0;
            if (fastDraw == 1) {
                // In fast mode the mark is covered with invBebImage; otherwise only its pixels are
                // restored.
                ResourceLoader.drawImage(g, invBebImage, hitMarkX, hitMarkY, 0);
            } else {
                drawInvShape(g, hitMarkX, hitMarkY);
            }
            drawHitMarks(g);
        }
        if (x >= 0) {
            hitMarkX = x;
            hitMarkY = y;
            hitMarkVisible = 1;
            hitMarkTimer = 4;
            ResourceLoader.drawImage(g, invBerImage, hitMarkX, hitMarkY, 0);
            drawHitMarks(g);
        }
    }

    /**
     * Repaints the ground line pixel by pixel from groundMask, only when groundDirty is 0; bit 7
     * of byte c is pixel x = c * 8.
     */
    private static void drawGround(Graphics g) {
        if (groundDirty == 0) {
            groundDirty = 1;
            for (int col = 0; col < groundMask.length; col++) {
                for (int bit = 0; bit < 8; bit++) {
                    if (((groundMask[col] >> bit) & 1) == 0) {
                        ResourceLoader.setColor(g, 0);
                    } else if (colorMode == 0) {
                        ResourceLoader.setColor(g, 0xFF0000);
                    } else {
                        ResourceLoader.setColor(g, 0xFFFFFF);
                    }
                    g.drawLine(col * 8 + (7 - bit), groundY, col * 8 + (7 - bit), groundY);
                }
            }
        }
    }

    /**
     * Two-call bomb burst: the first call draws invBerImage at x - charGap and returns 0, the
     * second waits 30 ms, erases a box the size of explosionImage and returns 1.
     */
    private static byte drawShotBurst(Graphics g, int x, int y) {
        flashToggle ^= 1;
        switch (flashToggle) {
            case 0:
                if (colorMode == 0) {
                    ResourceLoader.setColor(g, 0xFF0000);
                } else {
                    ResourceLoader.setColor(g, 0xFFFFFF);
                }
                ResourceLoader.drawImage(g, invBerImage, x - charGap, y, 0);
                return 0;
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception caught) {
                }
                if (fastDraw == 1) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, x - charGap, y, explosionImage.getWidth(), explosionImage.getHeight());
                } else {
                    g.setClip(x - charGap, y, explosionImage.getWidth(), explosionImage.getHeight());
                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-call effect after a bomb met the cannon shot, finishing at once without its image. In
     * fast mode the first call draws the flash on a band-coloured box and the second erases it; in
     * both modes the second call resets the shot sprite to the cannon.
     */
    private static byte drawFlash(Graphics g, int x, int y) {
        if (hitShotImage == null) {
            return 1;
        }
        hitFlashToggle ^= 1;
        switch (hitFlashToggle) {
            case 0:
                if (fastDraw == 1) {
                    ResourceLoader.setColor(g, colorAt(y));
                    fillBox(g, x, y, hitShotImage.getWidth(), hitShotImage.getHeight());
                    ResourceLoader.drawImage(g, hitShotImage, x, y, 0);
                }
                return 0;
            case 1:
                if (fastDraw == 1) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, x, y, hitShotImage.getWidth(), hitShotImage.getHeight());
                }
                canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-phase explosion where the cannon shot hit an invader; it acts only when renderToggle is
     * 1, so each phase lasts two updateFrame calls. The first phase replaces the invader cell with
     * the band's explosion frame, the second waits 30 ms, erases the cell and returns 1.
     */
    private static byte drawInvaderExplosion(Graphics g, int x, int y) {
        if (renderToggle != 1) {
            return 0;
        }
        invToggle ^= 1;
        switch (invToggle) {
            case 0:
                if (fastDraw == 1 || y < clipLimit) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, x, y, inveSprite.frameWidth, inveSprite.frameHeight);
                } else {
                    g.setClip(x, y, inveSprite.frameWidth, inveSprite.frameHeight);
                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                int spriteFrame = 0;
                // Sheet frame by band: red 0, yellow 1, magenta 2, cyan 3, green 4, white 5.
                switch (colorAt(y)) {
                    case 0x00FF00:
                        spriteFrame = 4;
                        break;
                    case 0x00FFFF:
                        spriteFrame = 3;
                        break;
                    case 0xFF0000:
                        spriteFrame = 0;
                        break;
                    case 0xFF00FF:
                        spriteFrame = 2;
                        break;
                    case 0xFFFF00:
                        spriteFrame = 1;
                        break;
                    case 0xFFFFFF:
                        spriteFrame = 5;
                        break;
                    default:
                        break;
                }
                inveSprite.setFrame(spriteFrame);
                inveSprite.setPosition(x, y);
                inveSprite.paint(g);
                return 0;
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception caught) {
                }
                if (fastDraw == 1 || y < clipLimit) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, x, y, inveSprite.frameWidth, inveSprite.frameHeight);
                } else {
                    g.setClip(x, y, inveSprite.frameWidth, inveSprite.frameHeight);
                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Same per-pixel erase as drawInvShape, using the cannon-shot stamp canShape.
     */
    private static final void drawCanShape(Graphics g, int x, int y) {
        for (int rowIndex = 0; rowIndex < canShape.length; rowIndex++) {
            for (int bit = 0; bit < 8; bit++) {
                if (((canShape[rowIndex] >> bit) & 1) == 1) {
                    if (y >= clipLimit) {
                        g.setClip(x + 8 - bit - 1, y + rowIndex, 1, 1);
                        ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        ResourceLoader.setColor(g, 0);
                        fillBox(g, x + 8 - bit - 1, y + rowIndex, 1, 1);
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Two-phase shield damage from the cannon shot, acting only on renderToggle 1: canBerImage is
     * drawn, then covered by canBebImage in fast mode or erased pixel by pixel through canShape.
     */
    private static byte drawShieldHit(Graphics g, int x, int y) {
        if (renderToggle != 1) {
            return 0;
        }
        shieldToggle ^= 1;
        switch (shieldToggle) {
            case 0:
                if (canBerImage != null) {
                    ResourceLoader.drawImage(g, canBerImage, x, y, 0);
                }
                return 0;
            case 1:
                if (fastDraw == 1) {
                    if (canBebImage != null) {
                        ResourceLoader.drawImage(g, canBebImage, x, y, 0);
                    }
                } else {
                    drawCanShape(g, x, y);
                }
                canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-phase burst where the cannon shot reached the saucer line without a hit: a band-coloured
     * box with canHitImage, then a black box and the shot reset; it acts only on renderToggle 1.
     */
    private static byte drawCanHit(Graphics g, int x, int y) {
        if (renderToggle != 1) {
            return 0;
        }
        canHitToggle ^= 1;
        switch (canHitToggle) {
            case 0:
                ResourceLoader.setColor(g, colorAt(y));
                fillBox(g, x - charGap, y, canHitImage.getWidth(), canHitImage.getHeight());
                ResourceLoader.drawImage(g, canHitImage, x - charGap, y, 0);
                return 0;
            case 1:
                ResourceLoader.setColor(g, 0);
                fillBox(g, x - charGap, y, canHitImage.getWidth(), canHitImage.getHeight());
                canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Repaints, with their current frame, the invaders whose 14-pixel cell spans hitX and whose
     * bottom is at or below hitY.
     */
    private static void drawHitMarks(Graphics g) {
        for (int idx = 0; idx < invaders.length; idx++) {
            if (invaders[idx] != null && invaders[idx].y + 8 >= hitY &&
                    invaders[idx].x <= hitX && invaders[idx].x + 14 >= hitX) {
                invaders[idx].setFrame(invaders[idx].frameCursor);
                invaders[idx].paint(g);
            }
        }
    }

    /**
     * Reads the held-key bits during live play outside demo: bit 8 moves the cannon left, bit 0x10
     * right, one pixel per call, never past cannonMinX or cannonMaxX.
     */
    private static void moveCannon() {
        if (gameActive != 0 && dying != 1 && gameEnded != 1 && paused != 1 && demoMode != 1) {
            if ((KeyInput.keys & 8) != 0) {
                if (cannonSpeed < 1) {
                    cannonSpeed++;
                }
                if (cannonX - cannonSpeed > cannonMinX - 1) {
                    cannonX -= cannonSpeed;
                }
            } else if ((KeyInput.keys & 0x10) != 0) {
                if (cannonSpeed < 1) {
                    cannonSpeed++;
                }
                if (cannonX + cannonSpeed < cannonMaxX + 1) {
                    cannonX += cannonSpeed;
                }
            } else {
                cannonSpeed = 0;
            }
            // At either limit the held keys are cleared, so the key must be pressed again to keep
            // moving.
            if (cannonX == cannonMinX || cannonX == cannonMaxX) {
                KeyInput.keys = 0;
            }
        }
    }

    /**
     * Draws the score headings and values, the start line while a round waits outside demo, the
     * credit line and the lives; real values appear only in state 5 outside demo, zeros otherwise.
     */
    private static byte drawHud(Graphics g) {
        // Resets drawText's position latch, which an animated text may have left cleared.
        textStart = 1;
        drawText(g, "SCORE (1)", -3, 0, 0xFFFF, 0, false);
        drawText(g, "HI-SCORE", -2, 0, 0xFF, 0, false);
        if (MainCanvas.state == 5 && demoMode == 0) {
            drawText(g, highScoreBuffer.toString() + " ", -2, 8, 0xFF, 0, false);
            drawText(g, scoreBuffer.toString(), -3, 8, 0xFFFFFF, 0, false);
        } else {
            drawText(g, "00000 ", -2, 8, 0xFF, 0, false);
            drawText(g, "  00000", -3, 8, 0xFFFFFF, 0, false);
        }
        if (startPending == 1 && demoMode == 0) {
            drawText(g, "PLAY PLAYER (1)", -1, -1, 0xFF00, 0, false);
        }
        drawText(g, "CREDIT  ", -2, -2, 0xFF00FF, 0, false);
        drawText(g, "1", -2, -2, 0xFFFF, 0, false);
        drawLives(g);
        return 0;
    }

    /**
     * Draws the lives count at the bottom left followed by livesLeft - 1 cannon icons, blanking
     * the rest of stockSetting + 2 slots and stopping at half the screen width. The cannon's
     * position and frame sequence are saved and restored around it. Example: 3 lives with stock 3
     * show icons in slots 0 and 1 and blank slots 2 to 4.
     */
    private static void drawLives(Graphics g) {
        short savedX = 0;
        short savedY = 0;
        short[] savedSequence = null;
        if (cannon != null) {
            savedX = cannon.x;
            savedY = cannon.y;
            savedSequence = cannon.frameSequence;
            cannon.setSequence((short[]) null);
        }
        drawText(g, "" + livesLeft, -3, -2, 0xFFFF, 0, false);
        if (dying == 1) {
            if (cannon != null) {
                cannon.setFrame(2);
            }
        } else if (cannon != null) {
            cannon.setFrame(0);
        }
        for (int i = 0; i < stockSetting - 1 + 3; i++) {
            if (cannon != null) {
                // Icons start after three character cells, leaving room for the count.
                if (3 * (5 + charGap) + i * cannon.frameWidth > screenWidth / 2) {
                    break;
                }
            }
            if (i < livesLeft - 1) {
                if (cannon != null) {
                    cannon.setPosition(3 * (5 + charGap) + i * cannon.frameWidth, groundY + 1);
                    cannon.paint(g);
                }
            } else {
                ResourceLoader.setColor(g, 0);
                if (cannon != null) {
                    fillBox(g, 3 * (5 + charGap) + i * cannon.frameWidth, groundY + 1,
                            cannon.frameWidth, cannon.frameHeight);
                }
            }
        }
        if (cannon != null) {
            if (savedSequence != null) {
                cannon.setSequence(savedSequence);
            }
            cannon.setPosition(savedX, savedY);
        }
    }

    /**
     * Clears the 8-pixel row at screen mid-height, where drawHud put the start line, then repaints
     * the ground and all shields.
     */
    private static void drawFrameGround(Graphics g) {
        ResourceLoader.setColor(g, 0);
        fillBox(g, 0, screenHeight / 2 - 4, screenWidth, 8);
        groundDirty = 0;
        drawGround(g);
        drawShieldMask(g, -1);
    }

    /**
     * Draws shield pixels from shieldMask. With -1 every shield is drawn, set bits red (white in
     * white mode with fastDraw) and clear bits as background; with a shield index only that
     * shield's clear bits are erased.
     */
    private static void drawShieldMask(Graphics g, int shieldIndex) {
        int y = 0;
        int start;
        int limit;
        if (shieldIndex != -1) {
            start = shieldIndex * (maskBytesPerRow * maskRows);
            limit = start + maskBytesPerRow * maskRows;
        } else {
            start = 0;
            limit = shieldMask.length;
        }
        for (int idx = start; idx < limit; idx++) {
            // Each byte index belongs to shield idx / (bytes per shield), which gives its x.
            int sx = maskLeft + idx / (maskBytesPerRow * maskRows) * maskSpacing;
            int sy = maskTop + y;
            int bit = 7;
            for (int col = 0; col < 22; col++) {
                // The inner loop moves idx to the row's next byte every 8 columns, so with the
                // outer ++ each 22-pixel row uses exactly 3 bytes: columns 0-7, 8-15 and 16-21.
                if (bit == -1) {
                    bit = 7;
                    idx++;
                }
                if (shieldIndex == -1) {
                    if (fastDraw == 1) {
                        if (((shieldMask[idx] >> bit) & 1) == 0) {
                            ResourceLoader.setColor(g, 0);
                        } else if (colorMode == 0) {
                            ResourceLoader.setColor(g, 0xFF0000);
                        } else {
                            ResourceLoader.setColor(g, 0xFFFFFF);
                        }
                        g.drawLine(sx + col, sy, sx + col, sy);
                    } else if (((shieldMask[idx] >> bit) & 1) == 0) {
                        if (sy >= clipLimit) {
                            g.setClip(sx + col, sy, 1, 1);
                            ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                        } else {
                            ResourceLoader.setColor(g, 0);
                            g.drawLine(sx + col, sy, sx + col, sy);
                        }
                    } else {
                        ResourceLoader.setColor(g, 0xFF0000);
                        g.drawLine(sx + col, sy, sx + col, sy);
                    }
                } else if (fastDraw == 1) {
                    ResourceLoader.setColor(g, 0);
                    if (((shieldMask[idx] >> bit) & 1) == 0) {
                        g.drawLine(sx + col, sy, sx + col, sy);
                    }
                } else if (sy >= clipLimit) {
                    g.setClip(sx + col, sy, 1, 1);
                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                } else {
                    ResourceLoader.setColor(g, 0);
                    if (((shieldMask[idx] >> bit) & 1) == 0) {
                        g.drawLine(sx + col, sy, sx + col, sy);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                bit--;
            }
            // Row within the shield, restarting at each new shield.
            y++;
            if (y >= maskRows) {
                y = 0;
            }
        }
    }

    /**
     * Fills every shield with set bits, rounds its top corners, cuts the arch out of its bottom,
     * and ORs the fixed stamps into invShape and canShape.
     */
    private static void initShieldMasks() {
        int bit = 4;
        for (int i = 0; i < shieldMask.length; i++) {
            shieldMask[i] = -1;
        }
        for (int c = 0; c < maskColumns; c++) {
            int byteIndex = 0;
            int bitPos = 7;
            // Four passes with bit going 4, 3, 2, 1: top row r loses columns below bit and from 22
            // - bit on, e.g. 0-3 and 18-21 in row 0; row maskRows - 4 + r loses columns 3 + bit to
            // 17 - bit, e.g. 7-13 in the first arch row and 4-16 in the last.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 22; col++) {
                    // round off the top corners
                    if (col < bit || col >= 22 - bit) {
                        shieldMask[byteIndex + c * (maskRows * maskBytesPerRow)] &= ~(1 << bitPos);
                    }
                    // cut the arch out of the bottom
                    if (col > 4 + bit - 2 && col < 22 - (4 + bit)) {
                        shieldMask[byteIndex + (maskRows * maskBytesPerRow - 4 * maskBytesPerRow) +
                                c * (maskRows * maskBytesPerRow)] &= ~(1 << bitPos);
                    }
                    // byteIndex advances after bit 0 and once more at the row's end, i.e. 3 bytes
                    // per row.
                    if (bitPos == 0) {
                        bitPos = 8;
                        byteIndex++;
                    }
                    bitPos--;
                }
                bitPos = 7;
                bit--;
                byteIndex++;
            }
            bit = 4;
        }
        // The stamp bits are ORed in, so running this again for a new wave leaves the stamps
        // unchanged.
        invShape[0] |= 0x20;
        invShape[1] |= 0x80;
        invShape[1] |= 8;
        invShape[2] |= 0x20;
        invShape[2] |= 0x10;
        invShape[2] |= 4;
        invShape[3] |= 0x40;
        invShape[3] |= 0x20;
        invShape[3] |= 0x10;
        invShape[3] |= 8;
        invShape[4] |= 0x80;
        invShape[4] |= 0x20;
        invShape[4] |= 0x10;
        invShape[4] |= 8;
        invShape[5] |= 0x40;
        invShape[5] |= 0x20;
        invShape[5] |= 0x10;
        invShape[5] |= 8;
        invShape[5] |= 4;
        invShape[6] |= 0x80;
        invShape[6] |= 0x20;
        invShape[6] |= 0x10;
        invShape[6] |= 8;
        invShape[7] |= 0x40;
        invShape[7] |= 0x10;
        invShape[7] |= 4;
        canShape[0] |= 0x80;
        canShape[0] |= 8;
        canShape[0] |= 1;
        canShape[1] |= 0x20;
        canShape[1] |= 2;
        canShape[2] |= 0x40;
        canShape[2] |= 0x20;
        canShape[2] |= 0x10;
        canShape[2] |= 8;
        canShape[2] |= 4;
        canShape[2] |= 2;
        canShape[3] = -1;
        canShape[4] = -1;
        canShape[5] = -1;
        canShape[6] |= 0x40;
        canShape[6] |= 0x20;
        canShape[6] |= 0x10;
        canShape[6] |= 8;
        canShape[6] |= 4;
        canShape[6] |= 2;
        canShape[7] |= 0x20;
        canShape[7] |= 4;
        canShape[8] |= 0x80;
        canShape[8] |= 0x10;
        canShape[8] |= 1;
    }

    /**
     * Clears shield bytes under an invader that has reached the shield band: for each of x, x + 7
     * and x + 14 that falls in a shield, the 8-pixel byte column containing it is cleared from the
     * shield's top down to the invader's bottom. Example: an invader 10 pixels into a shield
     * clears bytes 1 and 2 of those rows.
     */
    private static void eraseShield(int index) {
        int localY = invaders[index].y + 8 - maskTop;
        for (int i = 0; i < maskColumns; i++) {
            int shieldX = maskLeft + i * maskSpacing;
            for (int offset = 0; offset <= 14; offset += 7) {
                if (invaders[index].x + offset >= shieldX && invaders[index].x + offset <= shieldX + 22) {
                    for (int b = 1; b <= maskBytesPerRow; b++) {
                        if (invaders[index].x + offset - shieldX < b * 8) {
                            for (int byteIndex = b - 1; byteIndex < localY * maskBytesPerRow + (b - 1);
                                    byteIndex += maskBytesPerRow) {
                                shieldMask[byteIndex + i * (maskBytesPerRow * maskRows)] = 0;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests a falling bomb pixel against the shields; on a set pixel it carves invShape into that
     * shield starting 4 rows above the point and returns 1. The right edge, shield x + 22, is
     * accepted and clamped to bit 21.
     */
    private static byte shieldHitUp(int x, int y) {
        int idx = 0;
        int bit = 0;
        boolean found = false;
        if (y < maskTop || y > (maskTop + maskRows) - 1) {
            return 0;
        }
        int col;
        for (col = 0; col < maskColumns; col++) {
            if (x <= maskLeft + col * maskSpacing + 22 && x >= maskLeft + col * maskSpacing) {
                bit = x - (maskLeft + col * maskSpacing);
                idx = col * (maskBytesPerRow * maskRows);
                found = true;
                break;
            }
        }
        if (!found) {
            return 0;
        }
        if (bit == 22) {
            bit--;
        }
        // Row offset of the hit, then byte bit / 8 and bit 7 - bit % 8 within the row.
        idx += (y - maskTop) * maskBytesPerRow;
        if (((shieldMask[idx + bit / 8] >> (7 - (bit - bit / 8 * 8))) & 1) == 1) {
            carveShield(idx - 4 * maskBytesPerRow, bit, col + 1);
            return 1;
        }
        return 0;
    }

    /**
     * Cannon-shot counterpart of shieldHitUp: x must lie within the shield's 22 pixels, and the
     * stamp carved is canShape, starting 5 rows above the point.
     */
    private static byte shieldHitDown(int x, int y) {
        int idx = 0;
        int bit = 0;
        boolean found = false;
        if (y < maskTop || y > (maskTop + maskRows) - 1) {
            return 0;
        }
        int col;
        for (col = 0; col < maskColumns; col++) {
            if (x <= maskLeft + col * maskSpacing + 22 - 1 && x >= maskLeft + col * maskSpacing) {
                bit = x - (maskLeft + col * maskSpacing);
                idx = col * (maskBytesPerRow * maskRows);
                found = true;
                break;
            }
        }
        if (!found) {
            return 0;
        }
        if (bit == 22) {
            bit--;
        }
        idx += (y - maskTop) * maskBytesPerRow;
        if (((shieldMask[idx + bit / 8] >> (7 - (bit - bit / 8 * 8))) & 1) == 1) {
            carveCan(idx - 5 * maskBytesPerRow, bit, col + 1);
            return 1;
        }
        return 0;
    }

    /**
     * Clears the set bits of invShape from the shield, one shield row per stamp row, centring the
     * 8-pixel stamp by moving bit left half the image width. Writes outside shield columnNo - 1
     * are skipped, so a stamp that starts above the shield only carves its lower rows. A negative
     * start drops the stamp's leftmost bits: bit -2 starts at stamp bit 5 and covers shield
     * columns 0 to 5.
     */
    private static void carveShield(int start, int bit, int columnNo) {
        if (invBebImage != null) {
            bit -= invBebImage.getWidth() / 2;
        }
        int col = 0;
        int shift = 7;
        if (bit < 0) {
            shift = 7 + bit;
        }
        for (int row = 0; row < invShape.length; row++) {
            // 22 pixels per row; col and start track the bit and byte of shield column x.
            for (int x = 0; x < 22; x++) {
                if (start >= (columnNo - 1) * (maskBytesPerRow * maskRows) &&
                        start < columnNo * (maskBytesPerRow * maskRows)) {
                    if (x >= bit && x < bit + 8) {
                        if (((invShape[row] >> shift) & 1) == 1) {
                            shieldMask[start] &= ~(1 << (7 - col));
                        }
                        shift--;
                    }
                    if (shift == -1) {
                        shift = 7;
                    }
                }
                if (++col == 8) {
                    start++;
                    col = 0;
                }
            }
            col = 0;
            shift = 7;
            if (bit < 0) {
                shift = 7 + bit;
            }
            start++;
        }
    }

    /**
     * Same carving as carveShield with the cannon-shot stamp canShape.
     */
    private static void carveCan(int start, int bit, int columnNo) {
        if (canBebImage != null) {
            bit -= canBebImage.getWidth() / 2;
        }
        int col = 0;
        int shift = 7;
        if (bit < 0) {
            shift = 7 + bit;
        }
        for (int row = 0; row < canShape.length; row++) {
            for (int x = 0; x < 22; x++) {
                if (start >= (columnNo - 1) * (maskBytesPerRow * maskRows) &&
                        start < columnNo * (maskBytesPerRow * maskRows)) {
                    if (x >= bit && x < bit + 8) {
                        if (((canShape[row] >> shift) & 1) == 1) {
                            shieldMask[start] &= ~(1 << (7 - col));
                        }
                        shift--;
                    }
                    if (shift == -1) {
                        shift = 7;
                    }
                }
                if (++col == 8) {
                    start++;
                    col = 0;
                }
            }
            col = 0;
            shift = 7;
            if (bit < 0) {
                shift = 7 + bit;
            }
            start++;
        }
    }

    /**
     * Before a round, blinks the score and returns 1 when the blink ends, at once in demo, so
     * updateFrame can start the round; afterwards it redraws the score, and the high score when
     * beaten, whenever score changed. Returns 0 otherwise.
     */
    private static byte updateScore(Graphics g) {
        if (startPending == 1) {
            if (demoMode == 1) {
                startPending = 0;
                return 1;
            }
            if (drawText(g, scoreBuffer.toString(), -3, 8, 0xFFFFFF, 1, false) == 1) {
                startPending = 0;
                return 1;
            }
        } else {
            if (demoMode == 1) {
                return 0;
            }
            if (score != lastScore) {
                lastScore = score;
                formatScore();
                drawText(g, scoreBuffer.toString(), -3, 8, 0xFFFFFF, 0, false);
                if (score > highScore) {
                    highScoreChanged = 1;
                    highScore = score;
                    highScoreBuffer.delete(0, 5);
                    // Six-digit values are shown in thousands, e.g. 123456 becomes 123K and is
                    // padded to 0123K.
                    if (highScore >= 100000) {
                        highScoreBuffer.append(highScore / 1000 + "K");
                    } else {
                        highScoreBuffer.append(highScore);
                    }
                    int digits = highScoreBuffer.length();
                    // Pads with leading zeros to five characters.
                    for (int i = 0; i < 5 - digits; i++) {
                        highScoreBuffer.insert(i, 0);
                    }
                    drawText(g, highScoreBuffer.toString() + " ", -2, 8, 0xFF, 0, false);
                }
            }
        }
        return 0;
    }

    /**
     * Rebuilds the seven-character score text; e.g. 350 becomes two spaces and 00350.
     */
    private static void formatScore() {
        scoreBuffer.delete(0, 7);
        if (score >= 100000) {
            scoreBuffer.append(score / 1000 + "K");
        } else {
            scoreBuffer.append(score);
        }
        int digits = scoreBuffer.length();
        for (int i = 0; i < 5 - digits; i++) {
            scoreBuffer.insert(i, 0);
        }
        scoreBuffer.insert(0, " ");
        scoreBuffer.insert(1, " ");
    }

    /**
     * Five-digit, zero-padded high score text.
     */
    private static void formatHighScore() {
        highScoreBuffer.delete(0, 5);
        highScoreBuffer.append(highScore);
        int digits = highScoreBuffer.length();
        for (int i = 0; i < 5 - digits; i++) {
            highScoreBuffer.insert(i, 0);
        }
    }

    /**
     * Moves one invader per call, the one at the grid cursor, so the formation ripples from the
     * bottom-left towards the top-right and speeds up as invaders are destroyed. Each call rescans
     * the grid for live columns and rows; with none left it sets allDestroyed. After the last
     * invader of a sweep it plays the step sound and advances the grid for the next sweep.
     */
    private static void updateInvaders(Graphics g) {
        if (roundStarted == 0 || dying == 1) {
            return;
        }
        maxCol = -1;
        minCol = columnCount;
        invadersNear = 0;
        firstRow = -1;
        lastRow = -1;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columnCount; col++) {
                int idx = row * columnCount + col;
                if (invaders[idx] != null) {
                    if (col > maxCol) {
                        maxCol = col;
                    }
                    // invadersNear: an invader within one drop of the cannon's top that overlaps
                    // the cannon's centre column.
                    if (invaders[idx].y + 8 + dropStep - 1 >= cannonY && cannon != null &&
                            invaders[idx].x < cannonX + cannon.frameWidth / 2 &&
                            invaders[idx].x + 14 > cannonX + cannon.frameWidth / 2) {
                        invadersNear = 1;
                    }
                    if (firstRow == -1) {
                        firstRow = idx / columnCount;
                    }
                    lastRow = idx / columnCount;
                }
            }
            for (int col = columnCount - 1; col >= 0; col--) {
                if (invaders[row * columnCount + col] != null && col < minCol) {
                    minCol = col;
                }
            }
        }
        if (maxCol == -1) {
            if (musicChoice == 5 && demoMode == 0 && sound != null) {
                sound.stop();
            }
            allDestroyed = 1;
            return;
        }
        lastInvader = 0;
        // Skips destroyed slots, walking right and then up a row and wrapping from the top live
        // row to the bottom one; at least one invader exists here, so the loop ends.
        while (invaders[cursorRow * columnCount + cursorCol] == null) {
            if (cursorRow == firstRow && cursorCol == maxCol) {
                lastInvader = 1;
            }
            if (++cursorCol >= columnCount) {
                if (--cursorRow < firstRow) {
                    cursorRow = lastRow;
                }
                cursorCol = 0;
            }
        }
        if (cursorRow == firstRow && cursorCol == maxCol) {
            lastInvader = 1;
        }
        // Target position from the current grid offsets and the cursor's cell.
        invaderX = baseShift + gridX + cursorCol * (14 + colGap) + gridStartX;
        invaderY = gridY + cursorRow * (8 + rowGap) + gridStartY;
        // After a drop, the strip the invader left above it, dropStep + dropDelta tall, is erased.
        if (gridDropPending == 1) {
            if (fastDraw == 1 || invaderY - dropStep < clipLimit) {
                g.setColor(0);
                fillBox(g, invaderX, invaderY - dropStep - dropDelta, 14, dropStep + dropDelta);
            } else {
                g.setClip(invaderX, invaderY - dropStep - dropDelta, 14, dropStep + dropDelta);
                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        currentIndex = cursorRow * columnCount + cursorCol;
        currentInvader = invaders[currentIndex];
        // An invader whose bottom lies in the shield band erases the shield beneath it.
        if (invaderY + 8 > maskTop && invaderY + 8 <= maskTop + maskRows) {
            eraseShield(currentIndex);
        }
        if (fastDraw == 1 || invaderY < clipLimit) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, currentInvader.x, currentInvader.y, 14, 8);
        } else {
            // With narrowErase, moving left restores the cell's left 12 pixels and moving right
            // its right 12.
            if (narrowErase == 0) {
                g.setClip(currentInvader.x, currentInvader.y, 14, 8);
            } else if (gridDelta < 0) {
                g.setClip(currentInvader.x, currentInvader.y, 12, 8);
            } else {
                g.setClip(currentInvader.x + 2, currentInvader.y, 12, 8);
            }
            ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        currentInvader.setPosition(invaderX, invaderY);
        currentInvader.setFrame(invaderFrame(currentIndex));
        invaderPhase[currentIndex] ^= 1;
        currentInvader.paint(g);
        // An invader reaching the cannon's top kills the cannon.
        if (invaderY + 8 > cannonY) {
            redrawAll = 1;
            dying = 1;
        }
        if (lastInvader == 1) {
            playStep();
            advanceGrid();
            // A sweep of fewer than 10 calls turns invaderQuick on for the rest of the wave.
            if (frameTick < 10) {
                invaderQuick = 1;
            }
            frameTick = 0;
        }
        // Next cell; past the rightmost live column the cursor goes up a row to the leftmost live
        // column.
        if (++cursorCol > maxCol) {
            cursorCol = minCol;
            if (--cursorRow < firstRow) {
                cursorRow = lastRow;
            }
        }
    }

    /**
     * Applies the sideways step for the next sweep, or at an edge reverses and drops the
     * formation. frameTick of 1 here means the whole sweep was a single call, i.e. one invader is
     * left.
     */
    private static void advanceGrid() {
        // With one invader left, narrow erasing starts if any invader lives in rows 3 or 4.
        if (frameTick == 1 && narrowErase == 0) {
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null && i >= columnCount * 3) {
                    narrowErase = 1;
                    break;
                }
            }
        }
        if (gridDropPending == 1) {
            gridDropPending = 0;
        }
        // A lone invader moving right steps 4 pixels.
        if (frameTick == 1 && gridDelta > 0 && gridDelta != 4) {
            gridDelta = 4;
            gridStepX = 4;
        }
        // The step is taken only if the leftmost and rightmost live columns stay between
        // gridStartX and the mirrored right margin less one cell width.
        if (baseShift + gridX + minCol * (14 + colGap) + gridStartX + gridDelta >= gridStartX &&
                baseShift + gridX + maxCol * (14 + colGap) + gridStartX + gridDelta <= screenWidth - gridStartX - 14) {
            gridX += gridDelta;
            if (++moveCount == 2) {
                gameActive = 1;
            }
            return;
        }
        // At an edge: reverse, keep the faster rightward speed for a lone invader, then drop.
        gridDelta *= -1;
        if (frameTick == 1) {
            if (gridDelta > 0) {
                gridStepX = 4;
                gridDelta = 4;
            } else {
                gridStepX = 3;
                gridDelta = -3;
            }
        }
        // Once the drops so far exceed maxDrop, a reduced dropStep returns to 8; e.g. dropStep 4
        // with maxDrop 5 switches when gridY reaches 20.
        if (dropStep != 8 && (gridY + dropStep) / dropStep > maxDrop) {
            dropStep = 8;
        }
        dropDelta = 0;
        // When bottom rows were cleared since the last drop, the grid also moves down rowGap per
        // cleared row; e.g. rowIndex 4, lastRow 2 and rowGap 8 add 16 pixels.
        if (dropStepBase != rowGap && lastRow != rowIndex) {
            dropDelta = (rowIndex - lastRow) * rowGap;
            gridY += dropDelta;
            rowIndex = lastRow;
        }
        gridY += dropStep;
        gridDropPending = 1;
    }

    /**
     * In move-sound mode outside demo, plays the next of the six sounds when the finished sweep
     * took at most soundThresholds[soundStep] calls; after the sixth nothing more plays this wave.
     */
    private static void playStep() {
        if (musicChoice == 5 && demoMode == 0 &&
                soundStep < soundThresholds.length && frameTick <= soundThresholds[soundStep]) {
            if (sound != null) {
                sound.play(invaderSounds[soundStep], 0);
            }
            soundStep++;
        }
    }

    /**
     * Colour of the horizontal band at y: white in white mode, red while dying, magenta above the
     * grid, then bands of rowGap + 8 pixels taken from the end of rowColors, red from the shield
     * top down and yellow in any gap left between.
     */
    private static int colorAt(int y) {
        if (colorMode == 1) {
            return 0xFFFFFF;
        }
        if (dying == 1) {
            return 0xFF0000;
        }
        if (y < gridStartY) {
            return 0xFF00FF;
        }
        // Example: gridStartY 40 and rowGap 8 make y 40 to 48 rowColors[7] and 49 to 64
        // rowColors[6], since the first band, ending at 32, lies above the grid.
        int bottom = gridStartY - 8;
        for (int i = rowColors.length - 1; bottom < maskTop && i >= 0; bottom += rowGap + 8, i--) {
            if (y <= bottom) {
                return rowColors[i];
            }
        }
        if (y >= maskTop) {
            return 0xFF0000;
        }
        return 0xFFFF00;
    }

    /**
     * Erases the cannon at its sprite position and repaints it at cannonX; does nothing before
     * play is active.
     */
    private static void drawCannon(Graphics g) {
        if (gameActive == 0) {
            return;
        }
        if (fastDraw == 1) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, cannon.x, cannon.y, cannon.frameWidth, cannon.frameHeight);
        } else {
            g.setClip(cannon.x, cannon.y, cannon.frameWidth, cannon.frameHeight);
            ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        cannon.setPosition(cannonX, cannonY);
        cannon.paint(g);
    }

    /**
     * Launches a shot from the cannon's centre when none is in progress and at least 100 ms have
     * passed since the last invader explosion ended; each launch advances cycleIndex, wrapping
     * after 15.
     */
    private static void fireCannon() {
        if (cannonShooting != 1 && lastShotTime + 100L <= System.currentTimeMillis()) {
            if (++cycleIndex >= scoreValues.length) {
                cycleIndex = 0;
            }
            if (cannon != null) {
                canShotX = cannonX + cannon.frameWidth / 2;
            }
            canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
            invaderHitPending = 0;
            canHitPending = 0;
            shieldHitPending = 0;
            cannonShooting = 1;
        }
    }

    /**
     * One step of the cannon shot: while an ending effect is pending it plays that effect until it
     * reports done; otherwise it erases the shot's tail, moves it up 4 pixels and tests invaders,
     * the four rows passed for shields, the saucer and the saucer line.
     */
    private static void updateCannonShot(Graphics g) {
        if (cannonShooting == 0) {
            return;
        }
        if (invaderHitPending == 1) {
            if (drawInvaderExplosion(g, canShotX, canShotY) == 1) {
                if (allDestroyed == 1) {
                    levelCleared = 1;
                }
                lastShotTime = System.currentTimeMillis();
                cannonShooting = 0;
                invaderHitPending = 0;
            }
        } else if (ufoHitPending == 1) {
            if (updateUfoAnim(g) == 1) {
                cannonShooting = 0;
                ufoHitPending = 0;
            }
        } else if (canHitPending == 1) {
            // When the grid top lies within 16 + image height of the screen top, the top burst is
            // skipped and the shot simply ends.
            if (16 + canHitImage.getHeight() > gridStartY + gridY) {
                cannonShooting = 0;
                canHitPending = 0;
                canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
                return;
            }
            if (drawCanHit(g, canShotX, canShotY) == 1) {
                cannonShooting = 0;
                canHitPending = 0;
            }
        } else if (shotsCollided == 1) {
            if (drawFlash(g, canShotX, canShotY) == 1) {
                cannonShooting = 0;
                shotsCollided = 0;
            }
        } else if (shieldHitPending == 1) {
            if (canBebImage != null && drawShieldHit(g, canShotX - canBebImage.getWidth() / 2,
                    canShotY - 5 - shieldHitOffset) == 1) {
                cannonShooting = 0;
                shieldHitPending = 0;
            }
        } else {
            // Erases the lower 4 pixels of the 1-pixel-wide shot drawn last call.
            if (fastDraw == 1 || canShotY + 4 <= clipLimit) {
                ResourceLoader.setColor(g, 0);
                fillBox(g, canShotX, canShotY + 4, 1, 4);
            } else {
                g.setClip(canShotX, canShotY + 4, 1, 4);
                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // Tested before and after the move, so an invader overlapping either position is hit.
            if (checkInvaderHit(g) == 1) {
                return;
            }
            int colorSlot = 0;
            switch (colorAt(canShotY)) {
                case 0x00FF00:
                    colorSlot = 4;
                    break;
                case 0x00FFFF:
                    colorSlot = 3;
                    break;
                case 0xFF0000:
                    colorSlot = 0;
                    break;
                case 0xFF00FF:
                    colorSlot = 2;
                    break;
                case 0xFFFF00:
                    colorSlot = 1;
                    break;
                case 0xFFFFFF:
                    colorSlot = 5;
                    break;
                default:
                    break;
            }
            canShotSprite.setFrame(colorSlot);
            canShotSprite.setPosition(canShotX, canShotY);
            canShotSprite.paint(g);
            canShotY -= 4;
            // Tests the four rows from the new position upward; the first shield hit stops the
            // shot and records its row for the damage effect.
            for (int hitIdx = 0; hitIdx < 4; hitIdx++) {
                if (shieldHitDown(canShotX, canShotY - hitIdx) == 1) {
                    shieldHitOffset = hitIdx;
                    ResourceLoader.setColor(g, 0);
                    if (fastDraw == 1) {
                        if (canShotSprite != null) {
                            fillBox(g, canShotX, canShotY + 4, canShotSprite.frameWidth, canShotSprite.frameHeight);
                        }
                    } else {
                        g.setClip(canShotX, canShotY + 4, canShotSprite.frameWidth, canShotSprite.frameHeight);
                        ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    shieldToggle = 1;
                    shieldHitPending = 1;
                    return;
                }
            }
            if (checkInvaderHit(g) == 1) {
                return;
            }
            if (ufoActive == 1 && ufoSprite != null && canShotSprite != null &&
                    canShotSprite.collidesWith(ufoSprite)) {
                ResourceLoader.setColor(g, 0);
                fillBox(g, canShotX, canShotY + 4, 1, 4);
                ufoHitPending = 1;
                ufoActive = 0;
                return;
            }
            // Coming within 4 pixels of the saucer line ends the shot with the top burst.
            if (canShotY - 4 <= ufoY) {
                canHitPending = 1;
                canHitToggle = 1;
                ResourceLoader.setColor(g, 0);
                fillBox(g, canShotX, canShotY + 4, 1, 4);
            }
        }
    }

    /**
     * Finds the first invader the shot sprite overlaps, removes it, moves the shot position to its
     * cell for the explosion and scores 30, 20 or 10 by row; e.g. with 11 columns slot 15 is in
     * row 1 and scores 20.
     */
    private static final byte checkInvaderHit(Graphics g) {
        for (int idx = 0; idx < columnCount * 5; idx++) {
            if (invaders[idx] != null && canShotSprite != null &&
                    canShotSprite.collidesWith(invaders[idx])) {
                invaderHitPending = 1;
                invToggle = 1;
                if (fastDraw == 1 || canShotY + 4 < clipLimit) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, canShotX, canShotY + 4, 1, 4);
                } else {
                    g.setClip(canShotX, canShotY + 4, 1, 4);
                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                canShotX = invaders[idx].x;
                canShotY = invaders[idx].y;
                invaders[idx] = null;
                addScore(idx < columnCount ? 30 : (idx < 3 * columnCount ? 20 : 10), g);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the flying saucer 2 pixels per call, left for direction 0 and right for 1, and
     * deactivates it once it has fully left the screen.
     */
    private static void updateUfo(Graphics g) {
        if (ufoActive != 0 && dying != 1) {
            if (ufoDirection == 0
                    ? ufoSprite != null && (ufoX -= 2) <= -ufoSprite.frameWidth
                    : ufoSprite != null && (ufoX += 2) >= screenWidth) {
                ufoActive = 0;
                ufoTimer = 0;
            }
            if (ufoSprite != null) {
                if (dying == 1) {
                    ufoSprite.setFrame(1);
                } else {
                    ufoSprite.setFrame(0);
                }
                ufoSprite.setPosition(ufoX, ufoY);
                ufoSprite.paint(g);
            }
        }
    }

    /**
     * Saucer explosion, one stage per call: stage 1 draws the explosion frame, 9 erases it, 10
     * shows the bonus where the saucer was and adds it, 19 erases the value, resets the saucer and
     * returns 1; other stages only wait.
     */
    private static byte updateUfoAnim(Graphics g) {
        if (ufoStage != 0) {
            if (ufoStage == 1) {
                if (ufoSprite != null) {
                    if (dying == 1) {
                        ufoSprite.setFrame(3);
                    } else {
                        ufoSprite.setFrame(2);
                    }
                    ufoSprite.paint(g);
                }
            } else if (ufoStage == 9) {
                ResourceLoader.setColor(g, 0);
                if (ufoSprite != null) {
                    fillBox(g, ufoX, ufoY, ufoSprite.frameWidth, ufoSprite.frameHeight);
                }
            } else if (ufoStage == 10) {
                if (ufoSprite != null) {
                    textStart = 1;
                    // A saucer partly off the left edge shows its value at x 0.
                    if (ufoSprite.x < 0) {
                        drawText(g, "" + scoreValues[cycleIndex], 0, ufoY, 0xFF00FF, 0, false);
                    } else {
                        drawText(g, "" + scoreValues[cycleIndex], ufoSprite.x, ufoY, 0xFF00FF, 0, false);
                    }
                }
                addScore(scoreValues[cycleIndex], g);
            } else if (ufoStage == 19) {
                ResourceLoader.setColor(g, 0);
                if (ufoSprite != null) {
                    if (ufoSprite.x < 0) {
                        fillBox(g, 0, ufoSprite.y, ("" + scoreValues[cycleIndex]).length() *
                                (5 + charGap), 8);
                    } else {
                        fillBox(g, ufoSprite.x, ufoSprite.y, ("" + scoreValues[cycleIndex]).length() *
                                (5 + charGap), 8);
                    }
                }
                ufoStage = 0;
                ufoX = screenWidth;
                if (ufoSprite != null) {
                    ufoSprite.setPosition(ufoX, ufoY);
                    ufoSprite.setFrame(0);
                }
                ufoTimer = 0;
                return 1;
            }
        }
        ufoStage++;
        return 0;
    }

    /**
     * Called on each updateFrame while dying. On the 80th call a life is lost, the game ends if
     * none remain or the last moved invader has reached the cannon, and a full repaint follows;
     * while still dying the two-frame death animation advances every other call, and otherwise the
     * cannon is erased and returned to the left unless the game ended.
     */
    private static void updateDeath(Graphics g) {
        if (++deathTimer >= 80) {
            // invaderY belongs to the last moved invader; within 14 pixels of the cannon's top it
            // also ends the game.
            if (--livesLeft == 0 || invaderY + 14 >= cannonY) {
                gameEnded = 1;
            }
            redrawAll = 1;
            dying = 0;
            deathTimer = 0;
            if (cannon != null) {
                cannon.setSequence((int[]) null);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (redrawAll == 1) {
            redrawAll = 0;
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            if (fastDraw == 0) {
                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
            }
            drawHud(g);
            drawShieldMask(g, -1);
            // A flying saucer is cancelled after updateUfo's call, which draws it only when not
            // dying; a saucer explosion is jumped to stage 1 or 10 for one call and then dropped.
            if (ufoActive == 1) {
                updateUfo(g);
                ufoActive = 0;
                ufoTimer = 0;
            } else if (ufoHitPending == 1) {
                if (ufoStage < 9) {
                    ufoStage = 1;
                } else if (ufoStage < 19) {
                    ufoStage = 10;
                }
                updateUfoAnim(g);
                ufoStage = 0;
                ufoHitPending = 0;
            } else {
                ResourceLoader.setColor(g, 0);
                if (ufoSprite != null) {
                    fillBox(g, ufoX, ufoY, ufoSprite.frameWidth, ufoSprite.frameHeight);
                    ufoX = screenWidth;
                    ufoSprite.setPosition(ufoX, ufoY);
                }
            }
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setFrame(invaderFrame(i));
                    invaders[i].paint(g);
                }
            }
            drawLives(g);
            groundDirty = 0;
            drawGround(g);
            // At the start of a death all bombs and the cannon shot are cleared and the death
            // frame sequence is set.
            if (dying == 1) {
                for (int i = 0; i < shots.length; i += 6) {
                    if (shots[i] != -1) {
                        shotSprite.setPosition(-10, -10);
                        shots[i] = -1;
                    }
                }
                canShotSprite.setPosition(cannonX + cannon.frameWidth / 2, canShotY = cannonY);
                hitMarkVisible = 0;
                invaderHitPending = 0;
                canHitPending = 0;
                shieldHitPending = 0;
                cannonShooting = 0;
                int[] deadAnim = {3, 4};
                if (cannon != null) {
                    cannon.setSequence(deadAnim);
                    cannon.setPosition(cannonX, cannonY);
                }
            }
        }
        if (dying == 1) {
            if (cannon != null) {
                if (fastDraw == 1) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, cannon.x, cannon.y, cannon.frameWidth, cannon.frameHeight);
                } else {
                    g.setClip(cannon.x, cannon.y, cannon.frameWidth, cannon.frameHeight);
                    ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                cannon.paint(g);
                // Frames advance every other call, on renderToggle 0.
                if (renderToggle == 0) {
                    cannon.nextFrame();
                }
            }
            return;
        }
        if (fastDraw == 1) {
            ResourceLoader.setColor(g, 0);
            if (cannon != null) {
                fillBox(g, cannonX, cannonY, cannon.frameWidth, cannon.frameHeight);
            }
        } else {
            g.setClip(cannonX, cannonY, cannon.frameWidth, cannon.frameHeight);
            ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (gameEnded == 0) {
            cannonX = cannonMinX;
        }
    }

    /**
     * Frame = band colour row * 6 + kind * 2 + phase, so each colour row of the sheet holds three
     * kinds of two frames; e.g. green (row 5), kind 2, phase 1 gives 33.
     */
    private static final byte invaderFrame(int idx) {
        int colorSlot = 0;
        switch (colorAt(invaders[idx].y)) {
            case 0x00FF00:
                colorSlot = 5;
                break;
            case 0x00FFFF:
                colorSlot = 4;
                break;
            case 0xFF0000:
                colorSlot = 1;
                break;
            case 0xFF00FF:
                colorSlot = 3;
                break;
            case 0xFFFF00:
                colorSlot = 2;
                break;
            case 0xFFFFFF:
                colorSlot = 6;
                break;
            default:
                break;
        }
        return (byte) (colorSlot * 6 + invaderType[idx] * 2 + invaderPhase[idx]);
    }

    /**
     * Pause overlay. When the canvas flags a fresh pause, the HUD, ground, invaders and shields
     * are repainted first; then black diagonal lines two pixels apart are drawn over the whole
     * screen, the first loop covering the top-left triangle and the branch covering the rest,
     * split by whether the screen is taller than wide.
     */
    public static void drawPause(Graphics g, boolean redraw) {
        if (!redraw) {
            return;
        }
        if (MainCanvas.pausedFlag == 1) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            if (fastDraw == 0) {
                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
            }
            textStart = 1;
            drawText(g, "SCORE (1)", -3, 0, 0xFFFF, 0, false);
            drawText(g, "HI-SCORE", -2, 0, 0xFF, 0, false);
            if (MainCanvas.state == 5 && demoMode == 0) {
                drawText(g, highScoreBuffer.toString() + " ", -2, 8, 0xFF, 0, false);
                drawText(g, scoreBuffer.toString(), -3, 8, 0xFFFFFF, 0, false);
            } else {
                drawText(g, "00000 ", -2, 8, 0xFF, 0, false);
                drawText(g, "  00000", -3, 8, 0xFFFFFF, 0, false);
            }
            drawText(g, "CREDIT  ", -2, -2, 0xFF00FF, 0, false);
            drawText(g, "1", -2, -2, 0xFFFF, 0, false);
            drawLives(g);
            if (roundStarted == 1) {
                groundDirty = 0;
                drawGround(g);
                for (int i = 0; i < invaders.length; i++) {
                    if (invaders[i] != null) {
                        invaders[i].setFrame(invaders[i].frameCursor);
                        invaders[i].paint(g);
                    }
                }
                drawShieldMask(g, -1);
            }
            MainCanvas.pausedFlag = 0;
        }
        // black diagonal hatching over the whole screen
        ResourceLoader.setColor(g, 0);
        int width = screenWidth;
        int height = screenHeight;
        short start = 0;
        while (start < width && start < height) {
            g.drawLine(start, 0, 0, start);
            start = (short) (start + 2);
        }
        short right = (short) (width - 1);
        short bottom = (short) (height - 1);
        if (height >= width) {
            short lineEnd = (short) (height / 2 * 2 == height ? height - 1 : height);
            short span = (short) (width - 1);
            int step = 0;
            short y;
            for (short prev = start; (y = (short) (prev + step)) < lineEnd; prev = y, step = 2) {
                g.drawLine(0, y, right, y - span);
            }
            short lastX = (short) (width - 1);
            short offset = (short) (height - width);
            int step2 = 1;
            short x;
            for (int prev = height - y; (x = (short) (prev + step2)) <= lastX; prev = x, step2 = 2) {
                g.drawLine(x, bottom, right, offset + x);
            }
        } else {
            short lineEnd = (short) width;
            short span = (short) (height - 1);
            int step = 0;
            short x;
            for (short prev = start; (x = (short) (prev + step)) < lineEnd; prev = x, step = 2) {
                g.drawLine(x, 0, x - span, bottom);
            }
            short lastX = (short) (width - 1);
            short offset = (short) (width - height);
            int step2 = 1;
            short x2;
            for (int prev = x - height; (x2 = (short) (prev + step2)) <= lastX; prev = x2, step2 = 2) {
                g.drawLine(x2, bottom, right, x2 - offset);
            }
        }
    }

    /**
     * Types GAME OVER over the grid's top row one letter per call while showing the cannon's frame
     * 6; once typed it saves the high score, redraws the line at once, restarts the panel and does
     * nothing more this game.
     */
    private static void drawGameOver(Graphics g) {
        if (gameOverShown == 1) {
            return;
        }
        if (drawText(g, "GAME OVER", -1, gridStartY, 0xFF, 2, false) == 0) {
            if (cannon != null) {
                cannon.setFrame(6);
                cannon.setPosition(cannonX, cannonY);
                cannon.paint(g);
                cannon.setFrame(0);
            }
            return;
        }
        saveHighScore(g);
        ResourceLoader.setColor(g, 0);
        fillBox(g, 0, gridStartY, screenWidth, 8);
        drawText(g, "GAME OVER", -1, gridStartY, 0xFF, 0, false);
        resetMessage();
        drawPrompt(g, 5);
        gameOverShown = 1;
    }

    /**
     * Repaints the ground, shields and remaining invaders of a started round, and the game-over
     * line and panel if the game has ended.
     */
    private static void drawPlayfield(Graphics g) {
        if (MainCanvas.state != 11) {
            resumed = 0;
        }
        if (roundStarted == 1) {
            groundDirty = 0;
            drawGround(g);
            drawShieldMask(g, -1);
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setFrame(invaders[i].frameCursor);
                    invaders[i].paint(g);
                }
            }
        }
        if (gameEnded == 1) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, gridStartY, screenWidth, 8);
            drawText(g, "GAME OVER", -1, gridStartY, 0xFF, 0, false);
            drawPrompt(g, 5);
        }
    }

    /**
     * Adds points outside demo and grants one life when the score reaches extendAt, only below
     * four times extendScore; with 1500 lives come at 1500, 3000 and 4500 but not at 6000.
     */
    private static void addScore(int points, Graphics g) {
        if (demoMode == 1) {
            return;
        }
        score += points;
        if (score >= extendAt && score < extendScore * 4) {
            livesLeft++;
            extendAt += extendScore;
            drawLives(g);
        }
    }

    /**
     * Runs two game steps per call, the second only if the first did not end the demo; always
     * returns false.
     */
    public static boolean frame(Graphics g, boolean firstFrame) {
        if (!updateFrame(g, firstFrame)) {
            return false;
        }
        for (int i = 0; i < 1; i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            updateFrame(g, false);
        }
        return false;
    }

    /**
     * One game step: cannon input, an optional full repaint, counters, saucer launch, demo script
     * and start handling, then one of death, game over, next wave or normal play. Returns false
     * only when the demo finished in this step.
     */
    private static boolean updateFrame(Graphics g, boolean firstFrame) {
        if (++renderToggle > 1) {
            renderToggle = 0;
        }
        moveCannon();
        if (firstFrame || forceRedraw == 1) {
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            if (fastDraw == 0) {
                ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
            }
            drawHud(g);
            if (resumed == 1) {
                drawPlayfield(g);
            }
            forceRedraw = 0;
        }
        frameTick++;
        shotTicks++;
        // Launches the saucer when ufoTimer hits its limit, only if the saucer line is above the
        // formation; otherwise the timer starts over.
        if (ufoSprite != null && ++ufoTimer == ufoTimerBase * (columnCount * 5) && gameEnded == 0) {
            if (ufoY + ufoSprite.frameHeight < gridStartY + gridY) {
                do {
                    ufoDirection = (byte) (random.nextInt() & 1);
                } while (ufoDirection != 0 && ufoDirection != 1);
                // Direction 0 starts at the right edge, 1 just left of the screen.
                ufoX = ufoDirection == 0 ? screenWidth : -ufoSprite.frameWidth;
                ufoSprite.setPosition(ufoX, ufoY);
                cycleIndex = 0;
                ufoActive = 1;
            } else {
                ufoTimer = 0;
            }
        }
        if (demoMode == 1 && demoUpdate(g) == 1) {
            return false;
        }
        // The end of the start blink clears the start line and starts the round.
        if (updateScore(g) == 1) {
            drawFrameGround(g);
            roundStarted = 1;
        }
        if (dying == 1) {
            updateDeath(g);
        } else if (gameEnded == 1) {
            drawGameOver(g);
        } else if (levelCleared == 1 && renderToggle == 1) {
            if (musicChoice == 5) {
                for (int i = 0; i < invaderSounds.length; i++) {
                    if (sound != null) {
                        sound.stop();
                    }
                }
            }
            buildWave(++waveNumber);
            try {
                Thread.sleep(1000L);
            } catch (Exception caught) {
            }
            forceRedraw = 1;
        } else {
            // Bombs are requested only on every other step.
            if (renderToggle == 0 && demoMode == 0) {
                spawnShot(-1, -1, -1, -1);
            }
            updateCannonShot(g);
            updateShots(g);
            updateInvaders(g);
            drawCannon(g);
            // hitMarkTimer is decremented on each check, so a mark started at 4 is erased on the
            // fifth step.
            if (hitMarkVisible == 1 && hitMarkTimer-- <= 0) {
                drawHitMark(g, -1, -1);
            }
            if (demoMode == 0 && frameStep == 3) {
                updateUfo(g);
            }
            if (++frameStep > 3) {
                frameStep = 1;
            }
        }
        if (demoMode == 0 && gameEnded == 0) {
            drawPrompt(g, 5);
        }
        return true;
    }

    /**
     * Scripted demo: the cannon walks to fixed spots, at each requesting a bomb from a given
     * column and firing, then returns to the left and wipes into insert-coin screen 4 from demo 3
     * or 7 from demo 6. Every call of the final stage returns 1, ending the step early.
     */
    private static byte demoUpdate(Graphics g) {
        if (gameActive == 0) {
            return 0;
        }
        switch (demoStep) {
            case 0:
                // First stop: past the right edge of the second shield.
                if (cannon != null && cannonX < maskLeft + maskSpacing + 22) {
                    cannonX++;
                    break;
                }
                // spawnShot ignores this request if its delay has not run out or all slots are
                // busy; the script moves on either way.
                spawnShot(2, columnCount - 1 - 1, -1, -1);
                fireCannon();
                demoStep++;
                break;
            case 1:
                if (cannonX > screenWidth / 4) {
                    cannonX--;
                    break;
                }
                spawnShot(1, columnCount - 1 - 6, -1, -1);
                fireCannon();
                demoStep++;
                break;
            case 2:
                if (cannonX < screenWidth / 4 * 3) {
                    cannonX++;
                    break;
                }
                spawnShot(2, columnCount - 1 - 1, -1, -1);
                fireCannon();
                demoStep++;
                break;
            case 3:
                if (cannon != null && cannonX > screenWidth / 2 - cannon.frameWidth / 2) {
                    cannonX--;
                    break;
                }
                fireCannon();
                demoStep++;
                break;
            case 4:
                if (cannonX > cannonMinX) {
                    cannonX--;
                    break;
                }
                if (wipeScreen(g) == 1) {
                    setScreen(screen == 3 ? 4 : 7);
                    demoMode = 0;
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Soft-key panel timing: the panel stays in place for 2.5 s, then sinks one pixel every 125
     * ms, and once it has sunk more than its height, 8 + 2 * charGap, the area is tidied and 1 is
     * returned. type selects the labels and what is restored under the panel: 5 in play, 3
     * attract, 4 help pages, 10 and 13 back screens, 12 main menu. Example: charGap 2 makes the
     * panel 12 pixels tall, so 1 comes at 2500 + 13 * 125 = 4125 ms.
     */
    private static byte drawPrompt(Graphics g, int type) {
        int step = 0;
        long elapsed = System.currentTimeMillis() - messageStart;
        if (elapsed > 2500L) {
            step = (int) ((elapsed - 2500L) / 125L);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (step != 0) {
            // While the offset is below the font height, or after each painted frame, the panel
            // area is cleared and its usual content restored for the given type.
            if (step < MainCanvas.labelFontHeight || messageShown == 1) {
                messageShown = 0;
                if (type == 5) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, MainCanvas.labelX, MainCanvas.labelY - 2 * charGap,
                            MainCanvas.pauseWidth + 10, 8 + 2 * charGap);
                    if (colorMode == 0) {
                        ResourceLoader.setColor(g, 0xFF0000);
                    } else {
                        ResourceLoader.setColor(g, 0xFFFFFF);
                    }
                    if (fastDraw == 0) {
                        g.setClip(MainCanvas.labelX, MainCanvas.labelY - 2 * charGap,
                                MainCanvas.pauseWidth + 10, 8 + 2 * charGap);
                        ResourceLoader.drawImage(g, frameBuffer, 0, clipLimit, Graphics.HCENTER);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (roundStarted == 1) {
                        g.setClip(MainCanvas.labelX, MainCanvas.labelY - 2 * charGap,
                                MainCanvas.pauseWidth + 10, 8 + 2 * charGap);
                        g.drawLine(0, groundY, screenWidth, groundY);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    textStart = 1;
                    drawText(g, "CREDIT  ", -2, -2, 0xFF00FF, 0, false);
                    drawText(g, "1", -2, -2, 0xFFFF, 0, false);
                } else if (type == 10 || type == 13 || type == 12) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, 0, screenHeight - 8 - 2 * charGap, screenWidth, 8 + 2 * charGap);
                    if (type == 12 && rowY(36) + 8 >= screenHeight - 8 - 2 * charGap) {
                        drawText(g, LevelList.getText("title"), -1, 36, 0xFF00, 0, true);
                    }
                } else if (type == 3) {
                    if (screen == 1) {
                        ResourceLoader.setColor(g, 0);
                        fillBox(g, 0, screenHeight - 8 - 2 * charGap, screenWidth, 8 + 2 * charGap);
                        g.setClip(0, screenHeight - 8 - 2 * charGap, screenWidth, 8 + 2 * charGap);
                        ResourceLoader.drawImage(g, logoImage, 0, logoY, Graphics.HCENTER);
                    } else {
                        ResourceLoader.setColor(g, 0);
                        fillBox(g, 0, screenHeight - 8 - 2 * charGap, screenWidth, 8 + 2 * charGap);
                        drawLives(g);
                        drawText(g, "CREDIT  ", -2, -2, 0xFF00FF, 0, false);
                        drawText(g, "1", -2, -2, 0xFFFF, 0, false);
                    }
                } else if (type == 4) {
                    ResourceLoader.setColor(g, 0);
                    fillBox(g, 0, screenHeight - 8 - 2 * charGap, screenWidth, 8 + 2 * charGap);
                    drawText(g, "%", colX(0), screenHeight - 8, 0xFF00, 0, false);
                    drawText(g, "&", colX(19), screenHeight - 8, 0xFF00, 0, false);
                    drawText(g, "<" + pageIndex + "/" + pageCount + ">", -1, screenHeight - 8, 0xFF00, 0, false);
                }
                groundDirty = 0;
            }
            if (step > 8 + 2 * charGap) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (type == 5) {
                    drawGround(g);
                }
                messageSized = 0;
                return 1;
            }
            messageDone = 1;
        }
        if (type == 5 && messageDone == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            return 0;
        }
        if (type == 5) {
            if (gameEnded == 0) {
                drawPanel(g, null, MainCanvas.pauseLabel, step);
            } else {
                drawPanel(g, MainCanvas.titleLabel, MainCanvas.retryLabel, step);
            }
        } else if (type == 10 || type == 13 || type == 4) {
            drawPanel(g, null, MainCanvas.backLabel, step);
        } else if (type == 12) {
            drawPanel(g, null, MainCanvas.exitLabel, step);
        } else if (type == 3) {
            if (screen == 1) {
                drawPanel(g, MainCanvas.exitLabel, MainCanvas.menuLabel, step);
            } else {
                drawPanel(g, MainCanvas.titleLabel, MainCanvas.startLabel, step);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Draws the right label in a box at the bottom right and, if given, the left label in a box of
     * the same width at the bottom left, both lowered by height pixels; nothing is drawn when
     * already shown for this step or without a right label. Example: a four-letter label with
     * charGap 2 is 4 * 7 - 2 = 26 pixels wide, in a 36-pixel box.
     */
    private static void drawPanel(Graphics g, String leftLabel, String rightLabel, int height) {
        if (messageShown == 1) {
            return;
        }
        if (rightLabel == null) {
            return;
        }
        if (messageSized == 0) {
            textWidth = rightLabel.length() * (5 + charGap) - charGap;
            labelWidth = textWidth;
            boxWidth = textWidth;
            if (leftLabel != null) {
                labelWidth = leftLabel.length() * (5 + charGap) - charGap;
                if (labelWidth > boxWidth) {
                    boxWidth = labelWidth;
                }
            }
            messageSized = 1;
        }
        ResourceLoader.setColor(g, 0);
        g.fillRect(screenWidth - boxWidth - 10, screenHeight - 8 + height - 2 * charGap,
                boxWidth + 10, 8 + 2 * charGap);
        if (dying == 1 && MainCanvas.state != 11 && colorMode == 0) {
            ResourceLoader.setColor(g, 0xFF0000);
        } else {
            ResourceLoader.setColor(g, 0xFFFFFF);
        }
        g.drawRect(screenWidth - boxWidth - 10, screenHeight - 8 + height - 2 * charGap,
                boxWidth + 10, 8 + 2 * charGap);
        textStart = 1;
        drawText(g, rightLabel, screenWidth - boxWidth - 5 + (boxWidth - textWidth) / 2,
                screenHeight - 8 + height, 0xFFFF, 0, false);
        if (leftLabel != null) {
            ResourceLoader.setColor(g, 0);
            g.fillRect(-1, screenHeight - 8 + height - 2 * charGap,
                    boxWidth + 10, 8 + 2 * charGap);
            ResourceLoader.setColor(g, 0xFFFFFF);
            g.drawRect(-1, screenHeight - 8 + height - 2 * charGap,
                    boxWidth + 10, 8 + 2 * charGap);
            textStart = 1;
            drawText(g, leftLabel, 5 + (boxWidth - labelWidth) / 2,
                    screenHeight - 8 + height, 0xFFFF, 0, false);
        }
        messageShown = 1;
    }

    /**
     * Restarts the panel: timer and shown, sized and done flags, and marks it pending.
     */
    private static void resetMessage() {
        messageStart = System.currentTimeMillis();
        messageDone = 0;
        messageShown = 0;
        messageSized = 0;
        messagePending = 1;
    }

    /**
     * Main menu: on entry or after a key, the title, a header flanked by two cursor icons and four
     * centred entries on rows 24 to 36 are drawn and the cursor is placed left of the selected
     * entry; each call then animates the cursor and the panel.
     */
    public static void drawMenu(Graphics g, boolean firstPass) {
        if (firstPass || redrawFlag == 1) {
            textStart = 1;
            redrawFlag = 0;
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            int imageY = 0;
            int textY = 0;
            if (titleImage != null) {
                imageY = (rowY(23) - titleImage.getHeight() - 8) / 3;
                textY = 2 * imageY + titleImage.getHeight();
            }
            if (titleImage != null) {
                ResourceLoader.drawImage(g, titleImage, screenWidth / 2, imageY, Graphics.HCENTER);
            }
            if (colorMode == 0) {
                ResourceLoader.setColor(g, 0xFF00);
            } else {
                ResourceLoader.setColor(g, 0xFFFFFF);
            }
            if (cursorSprite != null) {
                cursorSprite.setSequence((int[]) null);
                cursorSprite.setFrame(0);
            }
            fillBox(g, screenWidth / 2 - LevelList.getText("menu").length() * (5 + charGap) / 2
                    - cursorSprite.frameWidth, textY, cursorSprite.frameWidth, cursorSprite.frameHeight);
            cursorSprite.setPosition(screenWidth / 2 - LevelList.getText("menu").length() * (5 + charGap) / 2
                    - cursorSprite.frameWidth, textY);
            cursorSprite.paint(g);
            fillBox(g, screenWidth / 2 + LevelList.getText("menu").length() * (5 + charGap) / 2
                    - charGap, textY, cursorSprite.frameWidth, cursorSprite.frameHeight);
            cursorSprite.setPosition(screenWidth / 2 + LevelList.getText("menu").length() * (5 + charGap) / 2
                    - charGap, textY);
            cursorSprite.paint(g);
            drawText(g, LevelList.getText("menu"), -1, textY, 0xFFFF, 0, false);
            if (cursorSprite != null) {
                cursorSprite.setSequence(cursorFrames);
            }
            textStart = 1;
            drawText(g, LevelList.getText("option"), -1, 24, 0xFF00, 0, true);
            drawText(g, LevelList.getText("stuff"), -1, 28, 0xFF00, 0, true);
            drawText(g, LevelList.getText("lang"), -1, 32, 0xFF00, 0, true);
            drawText(g, LevelList.getText("title"), -1, 36, 0xFF00, 0, true);
            resetMessage();
            switch (menuCursor) {
                case 0:
                    menuCursorX = screenWidth / 2 - LevelList.getText("option").length() * (5 + charGap) / 2;
                    break;
                case 1:
                    menuCursorX = screenWidth / 2 - LevelList.getText("stuff").length() * (5 + charGap) / 2;
                    break;
                case 2:
                    menuCursorX = screenWidth / 2 - LevelList.getText("lang").length() * (5 + charGap) / 2;
                    break;
                case 3:
                    menuCursorX = screenWidth / 2 - LevelList.getText("title").length() * (5 + charGap) / 2;
                    break;
                default:
                    menuCursorX = 0;
                    break;
            }
            if (cursorSprite != null) {
                cursorSprite.setSequence(cursorFrames);
                cursorSprite.setPosition(menuCursorX - cursorSprite.frameWidth - charGap,
                        rowY(24 + menuCursor * 4));
            }
        }
        drawCursorBlink(g);
        if (messagePending == 1 && drawPrompt(g, 12) == 1) {
            messagePending = 0;
        }
    }

    /**
     * Puts the animated cursor two frame widths left of x.
     */
    public static void placeCursor(int x, int y) {
        if (cursorSprite != null) {
            cursorSprite.setSequence(cursorFrames);
            cursorSprite.setPosition(x - 2 * cursorSprite.frameWidth, y);
        }
    }

    /**
     * Every 100 ms repaints the cursor cell with a cyan or white box and the sprite's next frame.
     */
    public static void drawCursorBlink(Graphics g) {
        if (cursorSprite == null) {
            return;
        }
        if (nextDrawTime < System.currentTimeMillis()) {
            if (colorMode == 0) {
                ResourceLoader.setColor(g, 0xFFFF);
            } else {
                ResourceLoader.setColor(g, 0xFFFFFF);
            }
            fillBox(g, cursorSprite.x, cursorSprite.y, cursorSprite.frameWidth, cursorSprite.frameHeight);
            cursorSprite.nextFrame();
            cursorSprite.paint(g);
            nextDrawTime = System.currentTimeMillis() + 100L;
        }
    }

    /**
     * Up and down move through the four entries with wrap-around; any key repaints the menu.
     */
    public static void handleMenuKey(int key) {
        if (KeyInput.isUp(key)) {
            if (--menuCursor == -1) {
                menuCursor = 3;
            }
        } else if (KeyInput.isDown(key) && ++menuCursor == 4) {
            menuCursor = 0;
        }
        redrawFlag = 1;
    }

    /**
     * Info screen with three headings and entries; the cursor sits left of entry subScreen on row
     * 9, 25 or 34, and lines that would not fit the width use their short variants.
     */
    public static void drawInfoScreen(Graphics g, boolean firstPass) {
        if (firstPass || redrawFlag == 1) {
            redrawFlag = 0;
            if (cursorSprite != null) {
                if (subScreen == 0) {
                    cursorSprite.setPosition(screenWidth / 2 - LevelList.getText("gthi").length() *
                            (5 + charGap) / 2 - cursorSprite.frameWidth - charGap, rowY(9));
                } else if (subScreen == 1) {
                    cursorSprite.setPosition(screenWidth / 2 - LevelList.getText("gtsd12").length() *
                            (5 + charGap) / 2 - cursorSprite.frameWidth - charGap, rowY(25));
                } else if (subScreen == 2) {
                    cursorSprite.setPosition(screenWidth / 2 - LevelList.getText("gtspi2").length() *
                            (5 + charGap) / 2 - cursorSprite.frameWidth - charGap, rowY(34));
                }
            }
            ResourceLoader.setColor(g, 0);
            fillBox(g, 0, 0, screenWidth, screenHeight);
            drawText(g, LevelList.getText("gthh"), -1, 3, 0xFF00, 0, true);
            drawText(g, LevelList.getText("gthi"), -1, 9, 0xFFFF00, 0, true);
            drawText(g, LevelList.getText("gtsh"), -1, 16, 0xFF00, 0, true);
            if ((LevelList.getText("gtsdi1").length() * (5 + charGap)) >= screenWidth) {
                drawText(g, LevelList.getText("gtsdi1s"), -1, 22, 0xFFFF00, 0, true);
            } else {
                drawText(g, LevelList.getText("gtsdi1"), -1, 22, 0xFFFF00, 0, true);
            }
            drawText(g, LevelList.getText("gtsd12"), -1, 25, 0xFFFF00, 0, true);
            if ((LevelList.getText("gtspi1").length() * (5 + charGap)) >= screenWidth) {
                drawText(g, LevelList.getText("gtspi1s"), -1, 31, 0xFFFF00, 0, true);
            } else {
                drawText(g, LevelList.getText("gtspi1"), -1, 31, 0xFFFF00, 0, true);
            }
            drawText(g, LevelList.getText("gtspi2"), -1, 34, 0xFFFF00, 0, true);
            resetMessage();
        }
        drawPrompt(g, 13);
        drawCursorBlink(g);
    }

    /**
     * Up or right selects the previous entry, down or left the next, wrapping over 0 to 2; any key
     * repaints.
     */
    public static void handleInfoKey(int key) {
        if (KeyInput.isUp(key) || KeyInput.isRight(key)) {
            subScreen--;
            if (subScreen == -1) {
                subScreen = 2;
            }
        } else if (KeyInput.isDown(key) || KeyInput.isLeft(key)) {
            subScreen++;
            if (subScreen == 3) {
                subScreen = 0;
            }
        }
        redrawFlag = 1;
    }

    /**
     * Help section for subScreen: 0 help pages (8), 1 drawing pages (number of draw images + 2), 2
     * advert pages (6). helpRedraw or a first pass restarts at page 1 with a full repaint; the
     * panel runs on page 1 only.
     */
    public static void drawHelp(Graphics g, boolean firstPass) {
        if (helpRedraw == 1) {
            helpRedraw = 0;
            firstPass = true;
            switch (subScreen) {
                case 0:
                    pageCount = 8;
                    break;
                case 1:
                    pageCount = ResourceLoader.countImages("draw") + 2;
                    break;
                case 2:
                    pageCount = 6;
                    break;
                default:
                    break;
            }
        }
        ResourceLoader.setColor(g, 0);
        if (firstPass) {
            fillBox(g, 0, 0, screenWidth, screenHeight);
            ResourceLoader.setColor(g, 0xFFFFFF);
            pageIndex = 1;
            redrawFlag = 1;
        }
        switch (subScreen) {
            case 0:
                drawHelpPages(g);
                break;
            case 1:
                drawDrawPages(g);
                break;
            case 2:
                drawAdvertPages(g);
                break;
            default:
                break;
        }
        if (pageIndex == 1) {
            drawPrompt(g, 4);
        }
    }

    /**
     * Draws the current help page once after each key: pages load their images as needed, write
     * wrapped text and place the image below it, and all pages end with the page indicator.
     */
    private static void drawHelpPages(Graphics g) {
        if (redrawFlag == 0) {
            return;
        }
        redrawFlag = 0;
        ResourceLoader.setColor(g, 0);
        fillBox(g, 0, 0, screenWidth, screenHeight);
        switch (pageIndex) {
            case 1:
                if (colorMode == 0) {
                    helpImages[0] = ResourceLoader.loadImage("/help1.png");
                    helpImages[1] = ResourceLoader.loadImage("/help2.png");
                } else {
                    helpImages[0] = ResourceLoader.loadImage("/help1.png", spritePalette);
                    helpImages[1] = ResourceLoader.loadImage("/help2.png", spritePalette);
                }
                if (helpImages[0] != null) {
                    ResourceLoader.drawImage(g, helpImages[0], screenWidth / 2, rowY(18), Graphics.HCENTER);
                }
                if (helpImages[1] != null) {
                    ResourceLoader.drawImage(g, helpImages[1], screenWidth / 2, rowY(29), Graphics.HCENTER);
                }
                drawText(g, LevelList.getText("gtcl1"), -1, 2, 0xFF00, 0, true);
                // The short variant is used when the line would be 20 columns or wider.
                if (LevelList.getText("gtcl2").length() * (5 + charGap) >= 20 * colUnit) {
                    drawText(g, LevelList.getText("gtcl2s"), -1, 6, 0xFFFF00, 0, true);
                } else {
                    drawText(g, LevelList.getText("gtcl2"), -1, 6, 0xFFFF00, 0, true);
                }
                drawText(g, LevelList.getText("gtcr1"), -1, 10, 0xFF00, 0, true);
                if (LevelList.getText("gtcr2").length() * (5 + charGap) >= 20 * colUnit) {
                    drawText(g, LevelList.getText("gtcr2s"), -1, 14, 0xFFFF00, 0, true);
                } else {
                    drawText(g, LevelList.getText("gtcr2"), -1, 14, 0xFFFF00, 0, true);
                }
                drawText(g, LevelList.getText("gtcf1"), -1, 22, 0xFF00, 0, true);
                drawText(g, LevelList.getText("gtcf2"), -1, 26, 0xFFFF00, 0, true);
                helpBottom = rowY(29) + helpImages[1].getHeight();
                break;
            case 2:
                if (colorMode == 0) {
                    helpImages[2] = ResourceLoader.loadImage("/help3.png");
                } else {
                    helpImages[2] = ResourceLoader.loadImage("/help3.png", spritePalette);
                }
                if (helpImages[2] != null) {
                    // The image goes on the row right after the wrapped text.
                    helpBottom = rowY(drawWrapped(g, LevelList.getText("gtg"), 0xFF00, 2));
                    ResourceLoader.drawImage(g, helpImages[2], screenWidth / 2, helpBottom, Graphics.HCENTER);
                }
                helpBottom += helpImages[2].getHeight() + 8;
                break;
            case 3:
                if (colorMode == 0) {
                    helpImages[3] = ResourceLoader.loadImage("/help4.png");
                } else {
                    helpImages[3] = ResourceLoader.loadImage("/help4.png", spritePalette);
                }
                if (helpImages[3] != null) {
                    helpBottom = rowY(drawWrapped(g, LevelList.getText("gtr"), 0xFF00, 2));
                    ResourceLoader.drawImage(g, helpImages[3], screenWidth / 2, helpBottom, Graphics.HCENTER);
                }
                helpBottom += helpImages[3].getHeight() + 8;
                break;
            case 4:
                if (colorMode == 0) {
                    helpImages[4] = ResourceLoader.loadImage("/help5.png");
                } else {
                    helpImages[4] = ResourceLoader.loadImage("/help5.png", spritePalette);
                }
                if (helpImages[4] != null) {
                    helpBottom = rowY(drawWrapped(g, LevelList.getText("gtu"), 0xFF00, 2));
                    ResourceLoader.drawImage(g, helpImages[4], screenWidth / 2, helpBottom, Graphics.HCENTER);
                }
                helpBottom += helpImages[4].getHeight() + 3 * 8;
                break;
            case 5:
                if (colorMode == 0) {
                    helpImages[5] = ResourceLoader.loadImage("/help6.png");
                } else {
                    helpImages[5] = ResourceLoader.loadImage("/help6.png", spritePalette);
                }
                if (helpImages[5] != null) {
                    helpBottom = rowY(drawWrapped(g, LevelList.getText("gtn"), 0xFF00, 2));
                    ResourceLoader.drawImage(g, helpImages[5], screenWidth / 2, helpBottom, Graphics.HCENTER);
                }
                helpBottom += helpImages[5].getHeight() + 8;
                break;
            case 6:
                if (colorMode == 0) {
                    helpImages[6] = ResourceLoader.loadImage("/help7.png");
                } else {
                    helpImages[6] = ResourceLoader.loadImage("/help7.png", spritePalette);
                }
                if (helpImages[6] != null) {
                    helpBottom = rowY(drawWrapped(g, LevelList.getText("gtl"), 0xFF00, 2));
                    ResourceLoader.drawImage(g, helpImages[6], screenWidth / 2, helpBottom, Graphics.HCENTER);
                }
                helpBottom += helpImages[6].getHeight() + 8;
                break;
            case 7:
                if (colorMode == 0) {
                    helpImages[7] = ResourceLoader.loadImage("/help8.png");
                    helpImages[8] = ResourceLoader.loadImage("/help9.png");
                    helpImages[9] = ResourceLoader.loadImage("/help10.png");
                    helpImages[10] = ResourceLoader.loadImage("/help11.png");
                } else {
                    helpImages[7] = ResourceLoader.loadImage("/help8.png", spritePalette);
                    helpImages[8] = ResourceLoader.loadImage("/help9.png", spritePalette);
                    helpImages[9] = ResourceLoader.loadImage("/help10.png", spritePalette);
                    helpImages[10] = ResourceLoader.loadImage("/help11.png", spritePalette);
                }
                if (helpImages[7] != null) {
                    ResourceLoader.drawImage(g, helpImages[7], colX(0), rowY(8), 0);
                }
                if (helpImages[8] != null) {
                    ResourceLoader.drawImage(g, helpImages[8], colX(0), rowY(12), 0);
                }
                if (helpImages[9] != null) {
                    ResourceLoader.drawImage(g, helpImages[9], colX(0), rowY(16), 0);
                }
                if (helpImages[10] != null) {
                    ResourceLoader.drawImage(g, helpImages[10], colX(0), rowY(20), 0);
                }
                drawText(g, LevelList.getText("gts"), -1, 2, 0xFFFF00, 0, true);
                drawText(g, "10 " + LevelList.getText("gtp"), 3, 8, 0xFF00, 0, true);
                drawText(g, "20 " + LevelList.getText("gtp"), 3, 12, 0xFF00, 0, true);
                drawText(g, "30 " + LevelList.getText("gtp"), 3, 16, 0xFF00, 0, true);
                drawText(g, "050,100,", 3, 20, 0xFF00, 0, true);
                drawText(g, "150,200 " + LevelList.getText("gtp"), 2, 24, 0xFF00, 0, true);
                helpBottom = rowY(24);
                break;
            case 8:
                drawText(g, "ABOUT", -1, screenHeight / 5, 0xFFFFFF, 0, false);
                drawText(g, "INVANNIVERSARY", -1, screenHeight / 5 * 2, 0xFFFFFF, 0, false);
                drawText(g, "(C) 2005 ACMESOFT", -1, screenHeight / 5 * 3, 0xFFFFFF, 0, false);
                drawText(g, "V GAME_1.2.9", -1, screenHeight / 5 * 4, 0xFFFFFF, 0, false);
                break;
            default:
                break;
        }
        drawText(g, "%", colX(0), screenHeight - 8, 0xFF00, 0, false);
        drawText(g, "&", colX(19), screenHeight - 8, 0xFF00, 0, false);
        drawText(g, "<" + pageIndex + "/" + pageCount + ">", -1, screenHeight - 8, 0xFF00, 0, false);
    }

    /**
     * Centres text over grid lines four rows apart, breaking at the last space that fits in a
     * screen-wide line, and returns the row after the last line. Example: width 176 with charGap 2
     * fits 25 characters per line, and three lines from row 2 return row 14.
     */
    private static int drawWrapped(Graphics g, String text, int color, int startY) {
        int curY = 0;
        int textLength = text.length();
        int rowChars = screenWidth / (5 + charGap);
        int textPos = 0;
        while (textPos < textLength) {
            int breakPos;
            // If the rest fits, or no space lies after the current position within the line, the
            // rest is drawn as one line; lines after the first begin with the space they broke at.
            if (textLength <= textPos + rowChars || (breakPos = text.lastIndexOf(' ', textPos + rowChars)) <= textPos) {
                drawText(g, text.substring(textPos), -1, curY * 4 + startY, color, 0, true);
                curY++;
                break;
            }
            drawText(g, text.substring(textPos, breakPos), -1, curY * 4 + startY, color, 0, true);
            textPos = breakPos;
            curY++;
        }
        return curY * 4 + startY;
    }

    /**
     * Drops the current section's images and collects garbage before any page change; up or right
     * turn forward and down or left back, both wrapping, while fire or cancel calls owner.showInfo
     * and sets helpRedraw so the section starts fresh next time.
     */
    public static void handleHelpKey(int key) {
        redrawFlag = 1;
        switch (subScreen) {
            case 0:
                for (int i = 0; i < helpImages.length; i++) {
                    helpImages[i] = null;
                }
                break;
            case 1:
                for (int i = 0; i < drawImages.length; i++) {
                    drawImages[i] = null;
                }
                break;
            case 2:
                for (int i = 0; i < advertImages.length; i++) {
                    advertImages[i] = null;
                }
                break;
            default:
                break;
        }
        pauseAfterGc();
        if (KeyInput.isUp(key) || KeyInput.isRight(key)) {
            pageIndex += 1;
            if (pageIndex == pageCount + 1) {
                pageIndex = 1;
            }
        } else if (KeyInput.isDown(key) || KeyInput.isLeft(key)) {
            pageIndex -= 1;
            if (pageIndex == 0) {
                pageIndex = pageCount;
            }
        } else if (KeyInput.isFire(key) || KeyInput.isCancel(key)) {
            owner.showInfo();
            helpRedraw = 1;
        }
        if (pageIndex == 1) {
            resetMessage();
        }
    }

    /**
     * Drawing section pages: text pages use wrapped text from row 17, image pages load and draw
     * one image each, and all end with the page indicator.
     */
    private static void drawDrawPages(Graphics g) {
        if (redrawFlag == 0) {
            return;
        }
        redrawFlag = 0;
        ResourceLoader.setColor(g, 0);
        fillBox(g, 0, 0, screenWidth, screenHeight);
        switch (pageIndex) {
            case 1:
                drawWrapped(g, LevelList.getText("gtc"), 0xFF00, 17);
                break;
            case 2:
                drawImages[0] = ResourceLoader.loadImage("/draw1.png");
                ResourceLoader.drawImage(g, drawImages[0], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 3:
                drawImages[1] = ResourceLoader.loadImage("/draw2.png");
                ResourceLoader.drawImage(g, drawImages[1], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 4:
                drawImages[2] = ResourceLoader.loadImage("/draw3.png");
                if (drawImages[2] != null) {
                    ResourceLoader.drawImage(g, drawImages[2], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 5:
                drawImages[3] = ResourceLoader.loadImage("/draw4.png");
                if (drawImages[3] != null) {
                    ResourceLoader.drawImage(g, drawImages[3], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 6:
                // Page 6 continues the gti text below the gtc text by chaining the returned row.
                drawWrapped(g, LevelList.getText("gti"), 0xFF00, drawWrapped(g, LevelList.getText("gtc"), 0xFF00, 17));
                break;
            case 7:
                drawImages[4] = ResourceLoader.loadImage("/draw5.png");
                if (drawImages[4] != null) {
                    ResourceLoader.drawImage(g, drawImages[4], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 8:
                drawImages[5] = ResourceLoader.loadImage("/draw6.png");
                if (drawImages[5] != null) {
                    ResourceLoader.drawImage(g, drawImages[5], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 9:
                drawImages[6] = ResourceLoader.loadImage("/draw7.png");
                if (drawImages[6] != null) {
                    ResourceLoader.drawImage(g, drawImages[6], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 10:
                drawImages[7] = ResourceLoader.loadImage("/draw8.png");
                if (drawImages[7] != null) {
                    ResourceLoader.drawImage(g, drawImages[7], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 11:
                drawWrapped(g, LevelList.getText("gtpl"), 0xFF00, 17);
                break;
            case 12:
                drawImages[8] = ResourceLoader.loadImage("/draw9.png");
                if (drawImages[8] != null) {
                    ResourceLoader.drawImage(g, drawImages[8], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 13:
                drawImages[9] = ResourceLoader.loadImage("/draw10.png");
                if (drawImages[9] != null) {
                    ResourceLoader.drawImage(g, drawImages[9], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 14:
                drawImages[10] = ResourceLoader.loadImage("/draw11.png");
                if (drawImages[10] != null) {
                    ResourceLoader.drawImage(g, drawImages[10], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 15:
                drawImages[11] = ResourceLoader.loadImage("/draw12.png");
                if (drawImages[11] != null) {
                    ResourceLoader.drawImage(g, drawImages[11], screenWidth / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }
        drawText(g, "%", colX(0), screenHeight - 8, 0xFF00, 0, false);
        drawText(g, "&", colX(19), screenHeight - 8, 0xFF00, 0, false);
        drawText(g, "<" + pageIndex + "/" + pageCount + ">", -1, screenHeight - 8, 0xFF00, 0, false);
    }

    /**
     * Advert section pages: text pages chain wrapped blocks from row 17, image pages centre one
     * image on the screen.
     */
    private static void drawAdvertPages(Graphics g) {
        if (redrawFlag == 0) {
            return;
        }
        redrawFlag = 0;
        ResourceLoader.setColor(g, 0);
        fillBox(g, 0, 0, screenWidth, screenHeight);
        drawText(g, "%", colX(0), screenHeight - 8, 0xFF00, 0, false);
        drawText(g, "&", colX(19), screenHeight - 8, 0xFF00, 0, false);
        drawText(g, "<" + pageIndex + "/" + pageCount + ">", -1, screenHeight - 8, 0xFF00, 0, false);
        switch (pageIndex) {
            case 1:
                drawWrapped(g, LevelList.getText("gtst"), 0xFF00, drawWrapped(g, LevelList.getText("gtsiII"), 0xFF00, 17));
                break;
            case 2:
                advertImages[0] = ResourceLoader.loadImage("/advert1.png");
                if (advertImages[0] != null) {
                    ResourceLoader.drawImage(g, advertImages[0], screenWidth / 2, screenHeight / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 3:
                drawWrapped(g, LevelList.getText("gtsi"), 0xFF00, 17);
                drawWrapped(g, LevelList.getText("gtc1"), 0xFF00, 20);
                drawWrapped(g, LevelList.getText("gtc2"), 0xFF00, 23);
                break;
            case 4:
                advertImages[1] = ResourceLoader.loadImage("/advert2.png");
                if (advertImages[1] != null) {
                    ResourceLoader.drawImage(g, advertImages[1], screenWidth / 2, screenHeight / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 5:
                drawWrapped(g, LevelList.getText("gtf"), 0xFF00, drawWrapped(g, LevelList.getText("gtsiII"), 0xFF00, 17));
                break;
            case 6:
                advertImages[2] = ResourceLoader.loadImage("/advert3.png");
                if (advertImages[2] != null) {
                    ResourceLoader.drawImage(g, advertImages[2], screenWidth / 2, screenHeight / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops all sound, stores the finished score without its two leading spaces as the title's
     * last-score label, and when the high score changed shows a message and writes the record in
     * the flag-and-int format start() reads.
     */
    private static void saveHighScore(Graphics g) {
        if (musicChoice != 6 && musicChoice != -1 && musicChoice != 5 && sound != null) {
            sound.stop();
        }
        if (musicChoice == 5) {
            for (int i = 0; i < invaderSounds.length; i++) {
                if (sound != null) {
                    sound.stop();
                }
            }
        }
        // formatScore keeps two leading spaces; the title labels take the five digits alone.
        scoreBuffer.delete(0, 2);
        scoreLabels[3] = scoreBuffer.toString();
        if (highScore > bestScore) {
            bestScore = highScore;
        }
        if (highScoreChanged == 1) {
            drawText(g, LevelList.getText("w"), -1, gridStartY, 0xFF, 0, false);
            ByteArrayOutputStream save = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(save);
            try {
                data.writeByte(1);
                data.writeInt(highScore);
            } catch (Exception caught) {
            }
            ResourceLoader.writeRecord("highscore", save.toByteArray());
            scoreLabels[1] = scoreBuffer.toString();
        }
    }

    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }
}
