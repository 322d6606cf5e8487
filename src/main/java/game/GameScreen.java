/*
 * Runs the play screen of a 176 x 208 display: renderFrame is called once per frame and switches
 * on gameState between resource loading, level start, gameplay, the continue countdown, help,
 * ranking name entry, dialogue, scrolling story text, location titles and the level-0 intro ride.
 * Each gameplay frame first draws the map, actors and HUD, then runs updateScene, which spawns the
 * levelData rows whose trigger boxes the view has reached, updates the player, enemies, camera
 * markers, effects and obstacles, and finally moves the camera. Every pooled actor is a Sprite
 * taken from a fixed pool by allocActor and filed by kind in actorGroups by placeActor, so
 * removing one has to undo both, as killActor does with releaseActor and removeFromGroup. Keys,
 * score, lives, sounds and images are static state shared with MainCanvas and MainScreen, and the
 * constructor must run before loading because resource reads go through instance.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen
{
    private static final byte STATE_WALK = 2;
    private static final byte STATE_RUN = 3;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_HURT = 4;
    private static final byte STATE_JUMP = 1;
    /**
     * Filled during loading state 6 from /anim00.bin to /anim11.bin, each read with a fixed byte
     * count, after which Sprite.loadSpriteDef is called with that index; the array has 28 slots
     * but only those twelve indices are ever loaded here.
     */
    public static byte[][] animData;
    private static final byte STATE_DEAD = 13;
    private static final byte STATE_FALL = 12;
    private static final byte STATE_BLOCK = 3;
    private static final byte STATE_STUN = 10;
    private static final byte NO_TARGET = 99;
    private static final byte STATE_SLASH = 5;
    private static final byte STATE_THRUST = 4;
    private static final byte STATE_ALERT = 1;
    private static final byte STATE_SPECIAL = 8;
    private static final byte STATE_GUARD = 9;
    private static final byte STATE_RECOVER = 11;
    private static final byte STATE_KNOCK = 7;
    private static final byte STATE_FLEE = 6;
    private static final byte STATE_STAND = 0;
    private static final byte STATE_COUNTER = 2;
    /**
     * Spawn rows in the levelData format for the riders of the level-0 intro ride; state 13 passes
     * each row straight to Sprite.setup instead of spawnActor, so these riders never enter a pool
     * or group.
     */
    public int[][][] spawnTable;
    public byte introPlays;
    public byte introCount;
    /**
     * Holds the intro riders built with new Sprite() when the ride starts; only state 13 moves and
     * draws them, and introCount says how many slots are live.
     */
    public Sprite[] introActors;
    /**
     * Cleared when a new ground attack starts and set by checkCombat when that attack connects;
     * updatePlayer reads it as the attack animation ends to grow or reset killStreak.
     */
    private boolean comboHit;
    public boolean paused = false;
    private boolean sideLocked;
    private boolean tailLocked;
    private boolean diagonalMove;
    /**
     * Raised for rageTimer frames when the special key is pressed with less than 5 rage; drawHud
     * shows the warning text while it is set and updatePlayer counts the timer down.
     */
    public boolean rageActive;
    /**
     * Set together with running = false by the menu's last item; the game screen only raises it,
     * and whoever owns the loop decides what to do with it.
     */
    public static boolean exitRequested;
    /**
     * Raised by startLevel for the whole time it rebuilds the level; the gameplay state spins
     * until it drops before touching the pools or the map.
     */
    public boolean loading;
    /**
     * While true, gameplay frames draw the scene and then the pause menu and return before
     * updateScene, so nothing moves and stateTimer is not advanced.
     */
    public boolean showMenu;
    /**
     * Cleared to leave the game screen: from the menu, on a continue timeout or refusal, and after
     * ranking name entry.
     */
    public boolean running;
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private byte locationIndex;
    private String[][] locationNames;
    /**
     * Number of hits in the current chain kept by registerCombo; the HUD shows it only when it is
     * above 1.
     */
    public byte comboCount;
    /**
     * System.currentTimeMillis() of the last connecting player hit, compared against the next one
     * in registerCombo.
     */
    public long lastHitTime;
    /**
     * Frames the combo counter stays on screen; set to 50 by each chained hit and counted down by
     * drawHud, once per HUD draw.
     */
    public byte comboTimer;
    /**
     * Rises once per renderFrame call and drives blinking, the level-3 reinforcement rhythm and
     * other periodic checks; it is reset to 0 just before it would reach Integer.MAX_VALUE.
     */
    private int frameCounter;
    /**
     * Raised by spawnActor for each enemy type and lowered only by killActor; levels 1 to 4 end
     * when it is 0 or below.
     */
    private byte enemiesRemaining;
    private byte dialogLine;
    /**
     * Which dialogue scene runs in state 10, from 0 to 4; each level trigger in gameplay only
     * fires while dialogScene is below its own scene number, so every scene plays once per run.
     */
    private byte dialogScene;
    /**
     * Entry 0 is the opening story, entries 1 to 5 are the line lists of dialogue scenes 0 to 4
     * (state 10 reads dialogueLines[dialogScene + 1]), and entry 6 is the ending text.
     */
    private String[][] dialogueLines;
    private String pendingText;
    /**
     * Bit 1 and bit 2 mark that the player entered a slope obstacle at its lower or upper end, bit
     * 4 that the player is on it; startLevel clears it and updateObstacles maintains it.
     */
    public int comboFlags;
    /**
     * Special-move meter from 0 to 30, raised by chained hits and by being hit; the special costs
     * 5, and the HUD bar maps 30 to 32 px.
     */
    public byte rage;
    public byte rageTimer;
    public static Image[] images;
    /**
     * Current screen state read by renderFrame: 1 gameplay, 3 continue prompt, 4 level start, 6
     * resource loading, 8 help, 9 ranking name entry, 10 dialogue, 11 scrolling story text, 12
     * location titles, 13 intro ride.
     */
    private byte gameState;
    /**
     * One short per map cell in row-major order, taken as unsigned bytes from the map file;
     * drawTile treats the values as 1-based tileset numbers and canMove compares them with
     * wallTileLimits.
     */
    private short[] tileData;
    private byte tileHeight;
    private byte tileWidth;
    private short mapRows;
    private short mapCols;
    /**
     * Frame count for the name-entry screen; the selected initial is hidden whenever blinkTimer %
     * 8 is 4 or more.
     */
    public byte blinkTimer;
    /**
     * Static countdown lowered by one at the start of every renderFrame call while positive.
     */
    static short messageTimer;
    public Image overlayImage;
    private short[][][] frameTable;
    /**
     * Selects the story shown in state 11: 0 for the opening text after loading, 1 for the ending
     * after the last level.
     */
    private byte endingIndex;
    /**
     * Set by the constructor; loadStage and loadSounds look up resources through
     * instance.getClass(), so a GameScreen must exist before either runs.
     */
    public static GameScreen instance;
    public boolean fastMode = false;
    public static boolean soundOff;
    /**
     * Per pool, the number of sprites whose active flag is set; allocActor raises it and
     * releaseActor lowers it, and drawActors stops scanning a pool once it has drawn that many.
     */
    private byte[] active;
    /**
     * Number of non-null entries in each actorGroups list, so group loops can stop before reaching
     * the end of the 30 slots.
     */
    private byte[] groupCounts;
    /**
     * Frames the current direction has been walked since the last release, used by
     * handlePlayerInput to switch from walking to running after 10.
     */
    private byte walkFrames;
    private byte holdTicks;
    /**
     * Three fixed pools of Sprites created once in the constructor; allocActor hands them out by
     * clearing nothing but the active flag and a few fields, and drawActors draws every active
     * sprite from here.
     */
    private Sprite[][] actorPool;
    /**
     * Pool sizes indexed by pool number; pool 0 has 2 sprites, pool 1 has 50 and pool 2 has 10.
     */
    private static byte[] groupSizes;
    private int cameraMinX;
    /**
     * Current level from 0 to 4; it indexes levelData, wallTileLimits and the stage files loaded
     * by loadStage.
     */
    private byte levelIndex;
    /**
     * Extra lives left; a death with lives still 0 or above after the decrement respawns the
     * player, otherwise the continue prompt opens.
     */
    static byte lives;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by spawnActor whenever a type 0 or 11 row spawns, which happens at each level start
     * because the first row of every level is the player.
     */
    private Sprite player;
    private Sprite secondPlayer;
    /**
     * The enemy whose health bar and portrait the HUD shows; set by the last exchange of hits and
     * cleared every 80 gameplay frames.
     */
    private Sprite targetActor;
    private Sprite[] extraActors;
    private TileMap tileMap;
    /**
     * Number of tiles per row of the tileset image, used by drawTile to turn a tile number into
     * image coordinates.
     */
    private byte tilesPerRow;
    /**
     * Highlighted pause-menu item from 0 to 4, wrapped at both ends by drawMenu.
     */
    private static byte menuSelection;
    private byte[][] auxData;
    private short[] scrollOffset;
    private static Player[] sounds;
    private short[] wallTileLimits;
    /**
     * Number of consecutive ground attacks that connected; it picks animation 3, 4 or 5 for the
     * next attack and drops to 0 after a miss.
     */
    private byte killStreak;
    private byte[] scoreDigits;
    /**
     * 0-based ranking place gained by the last recordScore call, or -1 when the score did not
     * rank.
     */
    public static byte rankIndex;
    /**
     * Index of the initial being edited on the name-entry screen, from 0 to 2; reaching 3 saves
     * and leaves.
     */
    public byte nameCursor;
    public char[] nameChars;
    private byte loadProgress;
    private int cameraMaxX;
    /**
     * Spawn rows per level. Each row is type, subtype, flags, x, y and a trigger box of left, top,
     * right and bottom that isVisible matches against the view; rows with flag 4 spawn at once.
     * Type 0 is the player and 11 the riding player, 1 to 3 and 5 are enemies, 6 to 8 are bosses,
     * 9 picks an effect, obstacle or camera marker by subtype, and 10 is an obstacle. Type 5 rows
     * carry a tenth column copied into behavior. The first row of each level is the player at x
     * -60.
     */
    private int[][][] levelData;
    /**
     * One entry per spawn row of the current level: -1 while the row has not spawned, 1 after it
     * has, so updateScene spawns each row once.
     */
    private byte[] spawnFlags;
    /**
     * The levelData rows of the current level, paired by index with spawnFlags.
     */
    private int[][] currentSpawns;
    /**
     * Raised by one for each killActor call and once more when a rider is knocked out; drawHud
     * shows four digits.
     */
    static int score;
    /**
     * Pool numbers whose sprites drawActors sorts by y before drawing; only pool 1 is listed.
     */
    private byte[] priority;
    /**
     * Frames spent in the current gameState, raised at the end of renderFrame and reset on most
     * state changes; several states time their exits and countdowns from it.
     */
    private int stateTimer;
    /**
     * In state 10 the index of the first visible wrapped line; in state 11 a pixel scroll counter
     * that rises by one per frame up to 230.
     */
    private short textScroll;
    /**
     * Wrapped lines of the text on screen, rebuilt by wrapText and read by drawTextBox and the
     * state-11 scroller.
     */
    private Vector textLines;
    private static int soundCount;
    private static Player currentSound;
    private Image tileImage;
    /**
     * Level clock starting at 99; it drops once every 40 gameplay frames and the continue prompt
     * opens when it falls below 1.
     */
    private byte timeLeft;
    private byte[] timerDigits;
    /**
     * Ten lists of 30 slots that group actors by kind: 0 the player, 2 enemies, 7 camera markers,
     * 8 effects, 9 obstacles. Removal leaves null holes, so loops skip nulls and use groupCounts
     * to stop early.
     */
    private Sprite[][] actorGroups;
    private short viewOffset;
    /**
     * Height of the HUD band at the top of the screen; map y coordinates are pushed down by it
     * when drawn and pulled back by it in the collision tests.
     */
    private short hudHeight;

    /**
     * Pool 1 supplies the player, enemies and obstacles and pool 2 effect subtypes 0, 1 and 6, as
     * chosen in spawnActor.
     */
    static
    {
        groupSizes = new byte[]
        {
            2, 50, 10
        };
        // Sixty image slots filled one per frame by the loading state, each from /<index>.png.
        images = new Image[60];
        score = 0;
        lives = 0;
        messageTimer = 0;
        sounds = null;
        currentSound = null;
        soundOff = false;
        menuSelection = 0;
        exitRequested = false;
        rankIndex = -1;
        animData = new byte[28][];
        instance = null;
    }

    /**
     * Sets every field, allocates the sprite pools and ends in loading state 6; renderFrame then
     * loads images, animations and sounds over the next frames before the first level or the
     * opening story.
     */
    public GameScreen()
    {
        showMenu = false;
        running = false;
        loading = true;
        gameState = 0;
        loadProgress = 0;
        pendingText = null;
        actorGroups = new Sprite[10][];
        groupCounts = new byte[10];
        actorPool = new Sprite[groupSizes.length][];
        active = new byte[groupSizes.length];
        // Only pool 1 is sorted, so the player and enemies overlap by depth while pool 2 effects
        // keep their slot order.
        priority = new byte[]
        {
            1
        };
        overlayImage = null;
        scrollOffset = new short[]
        {
            2056, 1190, 1520, 536
        };
        auxData = null;
        nameChars = new char[3];
        nameCursor = 0;
        blinkTimer = 0;
        player = null;
        secondPlayer = null;
        targetActor = null;
        extraActors = null;
        viewOffset = 0;
        hudHeight = 24;
        tileData = null;
        tileImage = null;
        tileWidth = 16;
        tileHeight = 16;
        mapCols = 0;
        mapRows = 0;
        tilesPerRow = 0;
        diagonalMove = false;
        sideLocked = false;
        tailLocked = false;
        endingIndex = 0;
        textScroll = 0;
        textLines = null;
        locationIndex = 0;
        // Lines shown one under another on the location-title screen, chosen by locationIndex.
        locationNames = new String[][]
        {
            {
                "日本", "仓津岛", "清泽料理店"
            },
            {
                "日本", "东京"
            }
        };
        // Entries 0 and 6 end in runs of newlines; wrapText turns each into an empty line, and
        // because state 11 reads lines modulo the line count, these form the blank stretch before
        // the text scrolls round again.
        dialogueLines = new String[][]
        {
            {
                "     \u56db\u5e74\u4e86\uff0c\u6bcf\u4e00\u523b\u6211\u90fd\u544a\u8bc9\u81ea\u5df1\u5feb\u70b9\u9192\u6765\u3002\n     \u4ec7\u4eba\u7684\u8138\u4e00\u4e2a\u4e2a\u6d6e\u73b0\u5728\u773c\u524d\uff0c\u90fd\u662f\u7f57\u6bd4\u4e00\u624b\u8c03\u6559\u51fa\u6765\u7684\u6740\u624b\u3002\n     \u590d\u4ec7\uff0c\u5982\u6b64\u66b4\u8650\u800c\u4e11\u6076\u7684\u884c\u4e3a\uff0c\u7adf\u7136\u5f97\u5230\u547d\u8fd0\u4e4b\u795e\u7684\u7737\u987e\u3002\u8fd9\u8bc1\u5b9e\u4e0d\u4ec5\u5929\u6709\u7406\uff0c\u800c\u4e14\u5929\u7406\u4e0d\u53ef\u8fdd\u3002\n\n\n\n\n\n\n\n\n\n\n"
            },
            {
                "\u5de5\u85e4\uff1a\n     \u54c8\u54c8\uff0c\u4eca\u5929\u4ec0\u4e48\u98ce\u5439\u6765\u4e86\u5f02\u56fd\u53cb\u4eba\u3002\u5c0f\u59d0\u60f3\u5403\u70b9\u4ec0\u4e48\uff1f",
                "\u6d77\u745e\uff1a\n     \u6211\u6765\u89c1\u4e00\u4e2a\u4eba\uff0c\u5de5\u85e4\u660e\u3002",
                "\u5de5\u85e4\uff1a\n     \u2026\u2026\n     \u4f60\u627e\u5de5\u85e4\u660e\u505a\u4ec0\u4e48\uff1f",
                "\u6d77\u745e\uff1a\n     \u6211\u8981\u4e00\u628a\u65e5\u672c\u5200\uff0c\u6765\u6d88\u706d\u8001\u9f20\u3002",
                "\u5de5\u85e4\uff1a\n     \u6211\u5c31\u662f\u4f60\u8981\u627e\u7684\u4eba\uff0c\u4f46\u6211\u4e3a\u4ec0\u4e48\u8981\u5e2e\u4f60\uff1f",
                "\u6d77\u745e\uff1a\n     \u6211\u6d88\u706d\u7684\u8001\u9f20\u66fe\u7ecf\u662f\u4f60\u7684\u597d\u5f92\u5f1f\uff0c\u7f57\u6bd4\u6740\u624b\u96c6\u56e2\u7684\u91d1\u724c\u6740\u624b\uff0c\u73b0\u5728\u4e1c\u4eac\u9ed1\u793e\u4f1a\u7ec4\u7ec7\u7684\u603b\u5934\u76ee\u3002",
                "\u5de5\u85e4\uff1a\n     \u9ed1\u6728\u77b3\uff1f\uff01\u2026\u2026\n     \u597d\u5427\uff0c\u6211\u9700\u8981\u4e00\u4e2a\u6708\u6765\u953b\u9020\u4e00\u628a\u5200\uff0c\u6211\u5efa\u8bae\u4f60\u7ec3\u4e60\u3002"
            },
            {
                "\u5de5\u85e4\uff1a\n     \u9ed1\u6728\u77b3\u52a0\u5165\u90a3\u4e2a\u6df7\u86cb\u7f57\u6bd4\u7684\u7ec4\u7ec7\u4ee5\u540e\uff0c\u6211\u66fe\u53d1\u8a93\u4e0d\u518d\u94f8\u5251\uff0c\u5982\u4eca\u5374\u4e3a\u4e86\u6740\u6b7b\u81ea\u5df1\u6700\u5f97\u610f\u5f92\u5f1f\uff0c\u953b\u9020\u4e86\u8fd9\u628a\u6740\u4eba\u7684\u51f6\u5668\u3002\u771f\u662f\u9020\u7269\u5f04\u4eba\u554a\uff01\n     \u4f46\u662f\u6211\u5e76\u4e0d\u8ba4\u540c\u4f60\u7684\u884c\u4e3a\uff0c\u53ea\u662f\u6ca1\u6709\u5176\u5b83\u529e\u6cd5\u3002\n     \u6211\u53ef\u4ee5\u6beb\u4e0d\u81ea\u5938\u7684\u8bf4\u8fd9\u662f\u6211\u6700\u597d\u7684\u4e00\u628a\u5200\uff0c\u751a\u81f3\u6bd4\u9ed1\u6728\u77b3\u90a3\u628a\u66f4\u597d\u3002\u5728\u4f60\u624b\u4e0a\u66f4\u662f\u5982\u864e\u6dfb\u7ffc\uff0c\u52c7\u4e0d\u53ef\u6321\u3002\u4f46\u590d\u4ec7\u4e4b\u9014\u51b3\u975e\u5766\u9014\uff0c\u4f60\u81ea\u5df1\u5c0f\u5fc3\u884c\u4e8b,\u8d70\u5427\u3002"
            },
            {
                "\u6d77\u745e\uff1a\n     \u4f60\u8fd8\u662f\u4e2a\u5b69\u5b50\uff1f\u5feb\u79bb\u5f00\u8fd9\u4e2a\u662f\u975e\u4e4b\u5730\uff0c\u6211\u6765\u590d\u4ec7\u4e0d\u60f3\u6ee5\u6740\u65e0\u8f9c\u3002",
                "\u5ddd\u5b50\uff1a\n     \u5c11\u5e9f\u8bdd\uff0c\u6562\u6765\u8fd9\u91cc\uff0c\u4f60\u7684\u4e0b\u573a\u53ea\u6709\u6b7b\uff01"
            },
            {
                "\u6253\u624b\uff1a\n     \u8001\u5927\uff0c\u6211\u4eec\u9ed1\u9f99\u5e2e\u8fd9\u4e48\u591a\u7537\u4eba\u5bf9\u4ed8\u4e00\u4e2a\u5973\u4eba\u662f\u4e0d\u662f\u4e0d\u592a\u5149\u5f69\uff1f",
                "\u9ed1\u874e\uff1a\n     \u6df7\u86cb\uff01\u4f60\u4ee5\u4e3a\u6211\u4eec\u4e1c\u4eac\u9ed1\u5e2e\u9f99\u5934\u5b9d\u5ea7\u4e0a\u5750\u7684\u662f\u4e2a\u7537\u4eba\u5417\uff1f\u8fd9\u4e2a\u5973\u4eba\u4ee5\u524d\u662f\u7f57\u6bd4\u624b\u4e0b\u7684\u738b\u724c\u6740\u624b\uff0c\u79c1\u81ea\u8131\u79bb\u7ec4\u7ec7\u624d\u88ab\u8ffd\u6740\uff0c\u6ca1\u60f3\u5230\u5374\u80fd\u6b7b\u91cc\u9003\u751f\u3002\u5979\u53ef\u4e0d\u662f\u7701\u6cb9\u7684\u706f\uff01\u4eca\u5929\u5979\u53ef\u662f\u6765\u62a5\u4ec7\u7684\uff0c\u5979\u4e0d\u6b7b\u6211\u4eec\u5c31\u5f97\u6b7b\uff01\u7ed9\u6211\u6740\uff01"
            },
            {
                "\u9ed1\u6728\u77b3\uff1a\n     \u679c\u7136\u662f\u5de5\u85e4\u660e\u7684\u5200\uff0c\u4eba\u5026\uff0c\u5200\u4e0d\u5026\u3002\u4f60\u867d\u6b66\u827a\u6bd4\u4e0d\u4e0a\u6b66\u58eb\uff0c\u4e0d\u8fc7\u8d77\u7801\u53ef\u4ee5\u6b7b\u5f97\u50cf\u4e2a\u6b66\u58eb\u3002"
            },
            {
                "     \u7f57\u6bd4\uff0c\u4f60\u4eec\u4ece\u6765\u4e0d\u66fe\u5bf9\u6211\u6709\u4efb\u4f55\u4ec1\u6148\uff0c\u5373\u4f7f\u6211\u809a\u5b50\u91cc\u6000\u7740\u4f60\u7684\u5b69\u5b50\u3002\u4f60\u4eec\u5728\u6211\u7684\u5a5a\u793c\u4e0a\u5927\u5c60\u6740\uff0c\u5728\u6211\u5934\u4e0a\u5f00\u4e86\u4e00\u67aa\uff0c\u53ef\u6211\u5374\u8fd8\u6d3b\u7740\u3002\u90a3\u4e48\uff0c\u4f60\u4eec\u5c31\u5f97\u4e3a\u4f60\u4eec\u7684\u6240\u505a\u4ed8\u51fa\u4ee3\u4ef7\uff01\n     \u4f60\u4eec\u5f88\u5feb\u5c31\u53ef\u4ee5\u4e0e\u9ed1\u6728\u77b3\u518d\u4f1a\u2026\u2026\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
            }
        };
        dialogScene = 0;
        dialogLine = 0;
        currentSpawns = null;
        spawnFlags = null;
        // per level: type, subtype, flags, x, y, then the trigger area
        levelData = new int[][][]
        {
            {
                {11, 0, 4, -60, 138, 0, 0, 0, 0},
                {5, 0, 0, 400, 180, 350, 0, 350, 200, 0},
                {5, 0, 0, 500, 130, 350, 0, 350, 200, 0},
                {5, 0, 0, 3000, 140, 2950, 0, 2950, 200, 1},
                {5, 0, 0, 5000, 150, 4950, 0, 4950, 200, 1},
                {5, 0, 0, 5000, 170, 4950, 0, 4950, 200, 1},
                {5, 0, 0, 10000, 130, 9950, 0, 9950, 200, 1},
                {5, 0, 0, 10000, 150, 9950, 0, 9950, 200, 1},
                {5, 0, 0, 10000, 180, 9950, 0, 9950, 200, 1},
                {5, 0, 0, 15000, 130, 14950, 0, 14950, 200, 1},
                {5, 0, 0, 15000, 180, 14950, 0, 14950, 200, 1},
                {5, 0, 0, 20000, 150, 19950, 0, 19950, 200, 1},
                {5, 0, 0, 23000, 170, 22950, 0, 22950, 200, 1}
            },
            {
                {0, 0, 4, -60, 138, 0, 0, 0, 0},
                {1, 0, 0, 400, 140, 290, 50, 290, 180},
                {9, 99, 0, 400, 0, 300, 50, 400, 180},
                {1, 0, 0, 600, 130, 550, 50, 550, 180},
                {1, 0, 0, 820, 140, 690, 50, 750, 180},
                {2, 0, 0, 820, 180, 690, 50, 750, 180},
                {9, 99, 0, 800, 0, 700, 50, 800, 180},
                {1, 0, 0, 700, 140, 900, 50, 900, 180},
                {2, 0, 0, 1000, 180, 950, 50, 850, 180},
                {1, 0, 0, 1040, 130, 990, 50, 890, 180},
                {2, 0, 0, 1050, 180, 1000, 50, 1000, 180},
                {2, 0, 0, 1000, 170, 1090, 50, 1100, 180},
                {2, 0, 0, 1220, 180, 1090, 50, 1100, 180},
                {9, 99, 0, 1200, 0, 1100, 50, 1200, 180},
                {3, 0, 0, 1350, 180, 1300, 50, 1300, 180},
                {3, 0, 0, 1450, 130, 1400, 50, 1400, 180},
                {9, 9, 0, 350, 222, 340, 50, 360, 200},
                {9, 9, 0, 1050, 222, 1040, 50, 1060, 200},
                {9, 8, 0, 1500, 212, 1490, 50, 1500, 200},
                {10, 1, 0, 1600, 254, 1490, 50, 1500, 280},
                {6, 0, 0, 1600, 180, 1550, 50, 1600, 280}
            },
            {
                {0, 0, 4, -60, 276, 0, 0, 0, 0},
                {9, 4, 0, 96, 149, 0, 50, 0, 180},
                {9, 4, 0, 288, 149, 192, 50, 192, 180},
                {9, 5, 0, 386, 149, 288, 50, 288, 180},
                {9, 2, 0, 431, 258, 288, 50, 288, 180},
                {9, 3, 0, 418, 270, 288, 50, 288, 180},
                {9, 4, 0, 527, 149, 384, 50, 384, 180},
                {9, 4, 0, 719, 149, 576, 50, 576, 180},
                {9, 5, 0, 817, 149, 672, 50, 672, 180},
                {9, 2, 0, 862, 258, 672, 50, 672, 180},
                {9, 3, 0, 849, 270, 672, 50, 672, 180},
                {9, 4, 0, 958, 149, 768, 50, 768, 180},
                {9, 4, 0, 1150, 149, 960, 50, 960, 180},
                {9, 4, 0, 1342, 149, 1152, 50, 1152, 180},
                {9, 16, 0, 650, 236, 550, 50, 650, 280},
                {9, 16, 0, 634, 252, 550, 50, 650, 280},
                {9, 16, 0, 618, 268, 550, 50, 650, 280},
                {9, 16, 0, 602, 284, 550, 50, 650, 280},
                {9, 16, 0, 586, 300, 550, 50, 650, 280},
                {9, 16, 0, 570, 316, 550, 50, 650, 280},
                {9, 16, 0, 554, 332, 550, 50, 650, 280},
                {9, 16, 0, 916, 116, 850, 50, 900, 180},
                {9, 16, 0, 900, 132, 850, 50, 900, 180},
                {1, 0, 0, 350, 270, 300, 50, 300, 180},
                {1, 0, 0, 380, 256, 300, 50, 300, 180},
                {1, 0, 0, 375, 280, 300, 50, 300, 180},
                {1, 0, 0, 370, 285, 300, 50, 300, 180},
                {1, 0, 0, 385, 290, 300, 50, 300, 180},
                {2, 0, 0, 450, 140, 500, 50, 650, 180},
                {3, 0, 0, 670, 140, 490, 50, 490, 180},
                {9, 99, 0, 650, 0, 500, 50, 650, 180},
                {2, 0, 0, 500, 125, 700, 50, 700, 180},
                {2, 0, 0, 700, 140, 700, 50, 700, 180},
                {2, 0, 0, 500, 130, 700, 50, 700, 180},
                {2, 0, 0, 700, 135, 700, 50, 700, 180},
                {3, 0, 0, 600, 120, 800, 50, 800, 180},
                {3, 0, 0, 500, 138, 790, 50, 790, 180},
                {9, 99, 0, 900, 0, 800, 50, 900, 180},
                {1, 0, 0, 1000, 250, 1000, 50, 1000, 180},
                {2, 0, 0, 950, 260, 1150, 50, 1150, 180},
                {2, 0, 0, 1200, 270, 1150, 50, 1150, 180},
                {2, 0, 0, 1200, 280, 1150, 50, 1150, 180},
                {3, 0, 0, 1200, 290, 1200, 50, 1200, 180},
                {3, 0, 0, 1400, 280, 1130, 50, 1130, 180},
                {2, 0, 0, 1230, 270, 1130, 50, 1130, 180},
                {2, 0, 0, 1230, 260, 1230, 50, 1232, 180},
                {2, 0, 0, 1230, 240, 1130, 50, 1130, 180},
                {3, 0, 0, 1230, 245, 1230, 50, 1232, 180},
                {3, 0, 0, 1230, 236, 1130, 50, 1130, 180},
                {1, 0, 0, 1400, 250, 1200, 50, 1200, 180},
                {1, 0, 0, 1230, 280, 1200, 50, 1200, 180}
            },
            {
                {0, 0, 4, -60, 466, 0, 0, 0, 0},
                {9, 17, 4, 112, 260, 0, 0, 0, 0},
                {9, 17, 4, 224, 148, 0, 0, 0, 0},
                {9, 4, 4, 320, 149, 0, 0, 0, 0},
                {9, 5, 4, 418, 149, 0, 0, 0, 0},
                {9, 2, 4, 463, 258, 0, 0, 0, 0},
                {9, 3, 4, 450, 270, 0, 0, 0, 0},
                {9, 4, 4, 559, 149, 0, 0, 0, 0},
                {7, 0, 4, 1200, 300, 0, 0, 0, 0}
            },
            {
                {0, 0, 4, -60, 198, 0, 0, 0, 0},
                {9, 11, 4, 178, 214, 0, 0, 0, 0},
                {8, 0, 4, 350, 168, 0, 0, 0, 0}
            }
        };
        // per level: highest tile index that blocks movement
        wallTileLimits = new short[]
        {
            24, 66, 90, 186, 110
        };
        scoreDigits = new byte[4];
        // The clock starts at 99 for the HUD's two digit cells; startLevel resets it to the same
        // value.
        timeLeft = 99;
        timerDigits = new byte[2];
        tileMap = null;
        cameraMinX = 0;
        cameraMaxX = 0;
        stateTimer = 0;
        frameTable = new short[5][][];
        comboHit = false;
        killStreak = 0;
        enemiesRemaining = 0;
        rage = 0;
        // Ten slots for the intro riders, more than the five rows spawnTable provides.
        introActors = new Sprite[10];
        introCount = 0;
        introPlays = 0;
        // The x values are negative, so the intro riders start off the left edge of the view and
        // overtake it during the ride.
        spawnTable =
                new int[][][]
                        {
                                {
                                        {
                                                5, 0, 4, -180, 120, 0, 0, 0, 0
                                        },
                                        {
                                                5, 0, 4, -80, 130, 0, 0, 0, 0
                                        },
                                        {
                                                10, 0, 4, -50, 150, 0, 0, 0, 0
                                        },
                                        {
                                                5, 0, 4, -100, 170, 0, 0, 0, 0
                                        },
                                        {
                                                5, 0, 4, -200, 180, 0, 0, 0, 0
                                        }
                                }
                        };

        comboFlags = 0;
        lastHitTime = 0L;
        comboCount = 0;
        comboTimer = 0;
        rageActive = false;
        rageTimer = 0;
        walkFrames = 0;
        holdTicks = 0;
        // MainCanvas.started gates the star key that pauses gameplay.
        MainCanvas.started = true;
        running = true;
        showMenu = false;
        levelIndex = 0;
        score = 0;
        // With the check lives >= 0 after each decrement, 2 gives three deaths before the continue
        // prompt: 2 to 1 respawns, 1 to 0 respawns, 0 to -1 does not.
        lives = 2;
        TileMap.tileWidth = 16;
        TileMap.tileHeight = 16;
        // The view is the 208-px screen height minus the 24-px HUD band.
        TileMap.setViewSize(176, 184);
        // State 6 is the loading screen, so the first frames load resources.
        gameState = 6;
        // The pools are built once here; startLevel only marks their sprites inactive, so the same
        // Sprite objects are reused for the whole session.
        for (int i = actorPool.length - 1; i >= 0; i--)
        {
            actorPool[i] = new Sprite[groupSizes[i]];
            for (int j = groupSizes[i] - 1; j >= 0; j--)
            {
                actorPool[i][j] = new Sprite();
            }
            active[i] = 0;
        }
        // Set last, after all fields are ready; loadStage and loadSounds depend on it.
        instance = this;
    }

    /**
     * Puts actor into the first empty slot of group grp. The group goes into group and the slot
     * into groupSlot, which removeFromGroup later uses to clear that slot. A free slot must
     * exist: startLevel creates each group with 30 slots, and with all of them filled the store
     * lands past the end.
     */
    private void placeActor(int grp, Sprite actor)
    {
        int l = 0;
        for (; l < actorGroups[grp].length; l++)
        {
            if (actorGroups[grp][l] == null)
            {
                break;
            }
        }
        actorGroups[grp][l] = actor;
        actor.group = (byte) grp;
        actor.groupSlot = (byte) l;
        groupCounts[grp]++;
    }

    /**
     * Reads a little-endian 32-bit int at offset, so byte offset + 3 ends up highest. Adding 256 to
     * a negative byte turns its sign-extended value back into 0..255. Bytes 0x2C, 0x01, 0, 0 give
     * 300.
     */
    static int readInt(byte data[], int offset)
    {
        int value = 0;
        for (int i = 3; i >= 0; i--)
        {
            value <<= 8;
            value += data[i + offset];
            if (data[i + offset] < 0)
            {
                value += 256;
            }
        }
        return value;
    }

    /**
     * Every landing hit removes a flat 3 health whatever the attack, and only a true result lets
     * checkCombat run the reactions; a regular enemy with 9 health on difficulty 2 needs three
     * hits.
     */
    private boolean tryHit(Sprite sprite, Sprite target)
    {
        if (sprite.hitTest(target))
        {
            target.health -= 3;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true when the step is allowed: stepActor moves only on true. While the player is in
     * phase 10, every sprite may step anywhere.
     */
    private boolean canStep(int dx, int dy, Sprite sprite)
    {
        if (player.phase == 10)
        {
            return true;
        }
        // The box corners come from clipBox offsets around the moved position, and hudHeight is
        // removed from y so the box is in map pixels.
        short left = (short) (sprite.posX + dx + sprite.clipBox[0]);
        short top = (short) (sprite.posY + dy + sprite.clipBox[1] - hudHeight);
        short right = (short) (sprite.posX + dx + sprite.clipBox[2]);
        short bottom = (short) (sprite.posY + dy + sprite.clipBox[3] - hudHeight);
        // The allowed band reaches 32 px past each side of the visible 176-px view, so actors may
        // ride slightly off screen.
        if (left >= TileMap.viewX - 32 && top >= 0 && right < TileMap.viewX + 176 + 32 && bottom < TileMap.mapPixelHeight)
        {
            // Inside the band, a box whose top is at or above map y 80 is refused: a top of 80 is
            // blocked, 81 passes.
            if (top <= 80 || bottom >= TileMap.mapPixelHeight)
            {
                return false;
            }
            return true;
        }
        // Outside the band the player is held back while riders may still move, which lets them
        // enter from off screen.
        return sprite.equals(player) ? false : true;
    }

    /**
     * Returns true when moving the sprite by (dx, dy) is allowed. The rules apply in this order. While the player is in
     * phase 0, anything may move. The player ignores walls while comboFlags is non-zero. Obstacles
     * in group 9 block. Then the tiles decide.
     */
    private boolean canMove(int dx, int dy, Sprite sprite)
    {
        if (player.phase == 0)
        {
            return true;
        }
        if (sprite == player && comboFlags != 0)
        {
            return true;
        }
        int seen = 0;
        // test the moved box against the obstacles
        sprite.posX += dx;
        sprite.posY += dy;
        // Stops as soon as groupCounts[9] obstacles have been seen, since removed obstacles leave
        // null holes in the list.
        for (int slot = 0; seen < groupCounts[9] && slot < actorGroups[9].length; slot++)
        {
            Sprite obstacle = actorGroups[9][slot];
            if (obstacle == null)
            {
                continue;
            }
            seen++;
            if (obstacle.collidesWith(sprite))
            {
                sprite.posX -= dx;
                sprite.posY -= dy;
                return false;
            }
        }
        sprite.posX -= dx;
        sprite.posY -= dy;

        short left = (short) (sprite.posX + dx + sprite.clipBox[0]);
        short top = (short) (sprite.posY + dy + sprite.clipBox[1] - hudHeight);
        short right = (short) (sprite.posX + dx + sprite.clipBox[2]);
        short bottom = (short) (sprite.posY + dy + sprite.clipBox[3] - hudHeight);
        int maxX;
        // Level 0 scrolls past the map's own width, so its right limit is cameraMaxX instead of
        // the map width.
        if (levelIndex == 0)
        {
            maxX = cameraMaxX;
        }
        else
        {
            maxX = TileMap.mapPixelWidth;
        }
        // The move is allowed only if all four corner tiles have a value above the level's
        // wallTileLimits entry. A box outside the map is refused for the player and allowed for
        // every other sprite.
        if (left >= 0 && top >= 0 && right < maxX && bottom < TileMap.mapPixelHeight)
        {
            // Pixels become cells by shifting right by 4 for 16-px tiles: a box with left 40 and
            // top 100 tests cell row 6, column 2, at index 6 * mapCols + 2. The single & evaluates
            // all four corner tests.
            return (tileData[(top >> 4) * TileMap.mapCols + (left >> 4)] > wallTileLimits[levelIndex]) & (tileData[(top >> 4) * TileMap.mapCols + (right >> 4)] > wallTileLimits[levelIndex]) & (tileData[(bottom >> 4) * TileMap.mapCols + (left >> 4)] > wallTileLimits[levelIndex]) & (tileData[(bottom >> 4) * TileMap.mapCols + (right >> 4)] > wallTileLimits[levelIndex]);
        }
        return !sprite.equals(player);
    }

    public int recordScore()
    {
        int rank;
        // Walks past every stored score that is at least as high as the new one, so a tie ranks
        // below the older entry; with 900, 700, 700, 500 stored, a new 700 stops at index 3.
        for (rank = 0; rank < 8 && score <= MainScreen.rankScores[rank]; rank++)
        {
        }

        // Only eight places exist; reaching index 8 means the score did not rank.
        if (rank < 8)
        {
            rankIndex = (byte) rank;
            // Entries rank to 6 move down one place, and entry 7 falls off the table.
            for (int i = 6; i >= rank; i--)
            {
                MainScreen.rankNames[i + 1] = MainScreen.rankNames[i];
                MainScreen.rankLevels[i + 1] = MainScreen.rankLevels[i];
                MainScreen.rankStages[i + 1] = MainScreen.rankStages[i];
                MainScreen.rankScores[i + 1] = MainScreen.rankScores[i];
            }

            // After the shift, slot rank still holds the displaced entry's name, so its first three
            // characters seed the initials to edit. Names must be at least 3 characters long.
            MainScreen.rankNames[rank] = new String(MainScreen.rankNames[rank]);
            // Stage and level both record the 1-based level on which the run ended.
            MainScreen.rankStages[rank] = (byte) (levelIndex + 1);
            MainScreen.rankScores[rank] = score;
            MainScreen.rankLevels[rank] = (byte) (levelIndex + 1);
            nameCursor = 0;
            nameChars[0] = MainScreen.rankNames[rank].charAt(0);
            nameChars[1] = MainScreen.rankNames[rank].charAt(1);
            nameChars[2] = MainScreen.rankNames[rank].charAt(2);
        }
        else
        {
            rankIndex = -1;
        }
        // Restarts the blink cycle for the name-entry screen that a ranked result leads to.
        blinkTimer = 0;
        return rankIndex;
    }

    /**
     * Creates the actor for one spawn row: info[0] picks the pool, the starting health and the
     * group, then Sprite.setup reads the row and placeActor files the sprite. Nothing is created
     * for unknown types or subtypes, and the row is returned as null.
     */
    private Sprite spawnActor(int info[])
    {
        int group = -1;
        Sprite sprite = null;
        switch (info[0])
        {
        case 0:
        case 11:
            // Type 11 is the riding player of level 0 and starts in phase 10 to ride in; type 0
            // starts in phase 0 to walk in from the left.
            sprite = allocActor(1);
            if (info[0] == 11)
            {
                sprite.phase = 10;
            }
            else
            {
                sprite.phase = 0;
            }
            // The player field follows the most recently spawned player row, which is the first
            // row of each level.
            player = sprite;
            // The HUD bars divide by maxHealth, and a respawn refills health from it.
            sprite.health = 50;
            sprite.maxHealth = 50;
            sprite.hasShadow = true;
            group = 0;
            break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 8:
            sprite = allocActor(1);
            // Types 1, 2, 3 and 5 are regular enemies with 3, 9 or 15 health by difficulty; types
            // 6, 7 and 8 are bosses with 30, 50 or 100. At 3 damage a hit, a boss on difficulty 1
            // needs ten hits.
            if (info[0] < 6)
            {
                switch (MainScreen.difficulty)
                {
                case 1:
                    sprite.health = 3;
                    sprite.maxHealth = 3;
                    break;

                case 2:
                    sprite.health = 9;
                    sprite.maxHealth = 9;
                    break;

                case 3:
                    sprite.health = 15;
                    sprite.maxHealth = 15;
                    break;

                default:
                    break;
                }
            }
            else
            {
                switch (MainScreen.difficulty)
                {
                case 1:
                    sprite.health = 30;
                    sprite.maxHealth = 30;
                    break;

                case 2:
                    sprite.health = 50;
                    sprite.maxHealth = 50;
                    break;

                case 3:
                    sprite.health = 100;
                    sprite.maxHealth = 100;
                    break;

                default:
                    break;
                }
            }
            sprite.hasShadow = true;
            if (info[0] == 5)
            {
                // Only type 5 rows carry the tenth column; updateRider reads behavior 0 as leaving
                // after a while and 1 as turning to attack.
                sprite.behavior = info[9];
            }
            group = 2;
            // Every enemy type is counted here, and killActor is the only place that lowers the
            // count.
            enemiesRemaining++;
            break;

        case 9:
            switch (info[1])
            {
            case 0:
            case 1:
            case 6:
                // Effect subtypes 0, 1 and 6 come from the smaller pool 2 and go to group 8, where
                // updateEffects runs them.
                sprite = allocActor(2);
                group = 8;
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 11:
            case 15:
            case 16:
            case 17:
                // These subtypes are solid obstacles in group 9 that canMove tests against.
                sprite = allocActor(1);
                group = 9;
                break;

            case 14:
                sprite = allocActor(1);
                group = 8;
                break;

            // Camera markers are plain new Sprite objects outside every pool, so drawActors never
            // draws them and updateCameraMarkers only removes them from group 7.
            case 99:
                sprite = new Sprite();
                group = 7;
                break;

            default:
                break;
            }
            break;

        case 10:
            sprite = allocActor(1);
            group = 9;
            break;

        default:
            break;
        }
        // A null sprite means an unknown row or an exhausted pool, and the row is silently
        // dropped.
        if (sprite != null)
        {
            sprite.setup(info);
            placeActor(group, sprite);
        }
        return sprite;
    }

    /**
     * Knockback arc driven by phaseTimer. The sprite's arcOffset is reset to -8, -4, -2 and 0 at
     * frames 0, 9, 14 and 17 and rises by 2 on every frame before 17, so frame 0 ends at -6 and
     * frame 8 at 10. Until frame 17 the sprite is also pushed 4 px per frame. The player is pushed
     * through movePlayerDir, so walls still apply to the player.
     */
    private void applyGravity(Sprite sprite)
    {
        // The arc rises by 2 on each pushed frame.
        sprite.arcStep = 2;
        if (sprite.phaseTimer == 0)
        {
            sprite.arcOffset = -8;
        }
        else
        if (sprite.phaseTimer == 9)
        {
            sprite.arcOffset = -4;
        }
        else
        if (sprite.phaseTimer == 14)
        {
            sprite.arcOffset = -2;
        }
        else
        if (sprite.phaseTimer == 17)
        {
            sprite.arcOffset = 0;
        }
        if (sprite.phaseTimer < 17)
        {
            // knocked back away from the facing side
            if ((sprite.flipFlags & 1) != 0)
            {
                if (sprite.equals(player))
                {
                    movePlayerDir(4, 4);
                }
                else
                {
                    sprite.move(4, 0);
                }
            }
            else
            if (sprite.equals(player))
            {
                movePlayerDir(3, 4);
            }
            else
            {
                sprite.move(-4, 0);
            }
            sprite.arcOffset += sprite.arcStep;
        }
    }

    /**
     * Bounces two colliding riders, or a rider and the player, apart: both enter phase 9 and an
     * effect of subtype 14 appears between them. timer becomes the step size that phase 9 passes
     * to stepActor for four frames, so each moves 8 px. The lower sprite moves down: sprite at y
     * 150 and other at y 140 give dy 10, so sprite goes down 8 px and other up 8 px.
     */
    private void separateActors(Sprite sprite, Sprite other)
    {
        sprite.phase = 9;
        other.phase = 9;
        sprite.phaseTimer = 0;
        other.phaseTimer = 0;
        int dy = sprite.posY - other.posY;
        int info[] = new int[9];
        info[0] = 9;
        info[1] = 14;
        info[2] = 4;
        info[3] = (sprite.posX + other.posX) / 2;
        // sprite.posY - dy / 2 is the midpoint of the two y values, matching the x average above.
        info[4] = sprite.posY - dy / 2;
        spawnActor(info);
        sprite.timer = 2;
        other.timer = 2;
        if (dy > 0)
        {
            other.mode = 1;
            sprite.mode = 2;
        }
        else
        {
            sprite.mode = 1;
            other.mode = 2;
        }
    }

    /**
     * Turns the held, pressed and released keys into one player action per frame; the first
     * matching branch wins, so a held direction blocks every attack key below it.
     */
    private void handlePlayerInput()
    {
        if ((MainCanvas.keysPrevious & (MainCanvas.KEY_FIRE | MainCanvas.KEY_5)) != 0L)
        {
            holdTicks += 1;
        }
        else
        {
            holdTicks = 0;
        }
        // Up and 2, down and 8, left and 4, right and 6 are equivalent, and each maps to the
        // matching direction code of movePlayerDir.
        if ((MainCanvas.keysHeld & (MainCanvas.KEY_UP | MainCanvas.KEY_2)) != 0)
        {
            player.setPhase(2);

            // walkFrames counts walking frames. The first 10 frames of a held direction walk
            // at 4 px with animation 1, then animation 2 runs at 8 px. Once animation 2 is on, the
            // animIndex test keeps it on, even across direction changes, until a release resets
            // the count.
            if (walkFrames < 10 && player.animIndex != 2)
            {
                player.setAnimIndex(1);
                movePlayerDir(1, 4);
                walkFrames += 1;
            }
            else
            {
                player.setAnimIndex(2);
                movePlayerDir(1, 8);
            }
        }
        else
        if ((MainCanvas.keysHeld & (MainCanvas.KEY_DOWN | MainCanvas.KEY_8)) != 0)
        {
            player.setPhase(2);

            if (walkFrames < 10 && player.animIndex != 2)
            {
                player.setAnimIndex(1);
                movePlayerDir(2, 4);
                walkFrames += 1;
            }
            else
            {
                player.setAnimIndex(2);
                movePlayerDir(2, 8);
            }

        }
        else
        if ((MainCanvas.keysHeld & (MainCanvas.KEY_LEFT | MainCanvas.KEY_4)) != 0)
        {
            player.setPhase(2);
            // Bit 0 of flipFlags faces the player left; the right branch clears it.
            player.flipFlags |= 1;

            if (walkFrames < 10 && player.animIndex != 2)
            {
                player.setAnimIndex(1);
                movePlayerDir(3, 4);
                walkFrames += 1;
            }
            else
            {
                player.setAnimIndex(2);
                movePlayerDir(3, 8);
            }

        }
        else
        if ((MainCanvas.keysHeld & (MainCanvas.KEY_RIGHT | MainCanvas.KEY_6)) != 0)
        {
            player.setPhase(2);
            player.flipFlags &= 0xfe;

            if (walkFrames < 10 && player.animIndex != 2)
            {
                player.setAnimIndex(1);
                movePlayerDir(4, 4);
                walkFrames += 1;
            }
            else
            {
                player.setAnimIndex(2);
                movePlayerDir(4, 8);
            }

        }
        else
        if ((MainCanvas.keysHeld & (MainCanvas.KEY_FIRE | MainCanvas.KEY_5)) != 0)
        {

            // Fire while walking starts a dash attack: phase 8 moves the player 4 px per frame in
            // the facing direction until animation 8 ends.
            if (player.phase == 2)
            {
                player.setAnimIndex(8);
                player.setPhase(8);

            }
            else
            if (player.phase != 3 && player.phase != 8)
            {
                comboHit = false;
                // The chain advances one animation per connecting attack: streak 0 uses animation
                // 3, 1 uses 4, 2 uses 5, and 3 or more falls back to 3.
                switch (killStreak)
                {
                default:
                    player.setAnimIndex(3);
                    break;

                case 1:
                    player.setAnimIndex(4);
                    break;

                case 2:
                    player.setAnimIndex(5);
                    break;
                }
                player.setPhase(3);
            }

        }
        else
        if ((MainCanvas.keysPressed & MainCanvas.KEY_9) != 0L)
        {

            // Keys 9 and 7 start attacks 6 and 7 at once, even in the middle of another attack.
            player.setPhase(3);
            player.setAnimIndex(6);
        }
        else
        if ((MainCanvas.keysPressed & MainCanvas.KEY_7) != 0L)
        {
            player.setPhase(3);
            player.setAnimIndex(7);
        }
        else
        if (player.phase != 5 && (MainCanvas.keysPressed & MainCanvas.KEY_0) != 0L)
        {
            // The special costs 5 rage; with 12 it fires and leaves 7, with 4 nothing is spent and
            // the warning shows for 15 frames instead.
            if (rage >= 5)
            {
                rage -= 5;

                player.setPhase(5);
                player.setAnimIndex(9);

            }
            else
            {
                rageActive = true;
                rageTimer = 15;
                player.setPhase(1);
                player.setAnimIndex(0);
            }

        }
        else
        if ((MainCanvas.keysReleased & (MainCanvas.KEY_UP | MainCanvas.KEY_DOWN | MainCanvas.KEY_LEFT | MainCanvas.KEY_RIGHT | MainCanvas.KEY_2 | MainCanvas.KEY_4 | MainCanvas.KEY_6 | MainCanvas.KEY_8)) != 0L)
        {
            // Releasing any direction returns the player to idle and restarts the walk-to-run
            // count.
            player.setPhase(1);
            player.setAnimIndex(0);
            walkFrames = 0;
        }

    }

    /**
     * Draws the tile map below the HUD; on level 0 it also draws a slowly scrolling strip over the
     * top 48 px of the play area and then redraws map rows 0 to 2 on top of it.
     */
    private void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // The map is drawn in view coordinates, so the graphics origin is moved down past the
        // 24-px HUD and restored afterwards.
        g.translate(0, 24);
        TileMap.drawView(g);
        g.translate(0, -24);

        if (levelIndex == 0)
        {
            g.setClip(0, hudHeight, 176, 48);
            Image image = images[51];
            // The strip moves 1 px for every 16 px of view scroll and wraps at the image width:
            // viewX 3200 gives an offset of 200 modulo that width.
            int offset = (TileMap.viewX >> 4) % image.getWidth();
            g.drawImage(image, -offset, hudHeight, 0);

            // When the first copy ends before the right edge, a second copy fills the gap.
            if (image.getWidth() - offset < 176)
            {
                g.drawImage(image, image.getWidth() - offset, hudHeight, 0);
            }

            // Columns run from viewX / 16 up to but not including (viewX + 198) / 16; at viewX 0
            // that is columns 0 to 11, 192 px, wider than the 176-px view.
            int vwX = TileMap.viewX / 16;
            int vwX2 = (TileMap.viewX + 198) / 16;
            for (int row = 0; row < 3; row++)
            {
                for (int col = vwX; col < vwX2; col++)
                {
                    drawTile(g, row, col);
                }
            }
            return;
        }
    }

    private void clearScreen(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws one map cell at row and col; the column wraps at mapCols. The clip
     * is set to the cell's screen rectangle, and the whole tileset is drawn shifted so that only
     * the wanted tile shows.
     */
    private void drawTile(Graphics g, int row, int col)
    {
        g.setClip((col * tileWidth) - TileMap.viewX, ((row * tileHeight) - TileMap.viewY) + hudHeight, tileWidth, tileHeight);
        int tile = tileData[row * TileMap.mapCols + (col % TileMap.mapCols)];
        // Map values are 1-based: with 8 tiles per row, value 11 becomes index 10, so the tile
        // sits at x 32, y 16 in the tileset.
        tile--;
        int x = (tile % tilesPerRow) * tileWidth;
        int y = (tile / tilesPerRow) * tileHeight;
        g.drawImage(tileImage, (col * tileWidth) - x - TileMap.viewX,
                    ((row * tileHeight) - y - TileMap.viewY) + hudHeight, 0);
    }

    /**
     * Draws the wrapped lines of textLines from textScroll onward, as many as fit in height at
     * font height plus 3 px each; with a 12-px font, a 45-px box shows 3 lines.
     */
    private void drawTextBox(Graphics g, int x, int y, int width, int height)
    {
        g.setFont(smallFont);
        g.setClip(x, y, width, height);
        g.setColor(0xffffff);
        int lineCount = height / (smallFont.getHeight() + 3);
        // draws the visible lines starting at textScroll
        for (int line = textScroll; line < textLines.size() && line < lineCount + textScroll; line++)
        {
            g.drawString((String) textLines.elementAt(line), x, y + (line - textScroll) * (smallFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws a framed panel 50 px high at y, filled with ten 5-px bands whose blue falls from 200
     * to 110.
     */
    private void drawPanel(Graphics g, int y)
    {
        g.setColor(15658734);
        g.drawRect(3, y, 170, 50);
        g.setColor(8947848);
        g.drawRect(4, y + 1, 168, 48);
        g.drawLine(4, y - 1, 172, y - 1);
        g.drawLine(4, y + 51, 172, y + 51);
        g.drawLine(2, y + 1, 2, y + 1 + 48);
        g.drawLine(174, y + 1, 174, y + 1 + 48);
        int band = 0;
        g.setClip(5, y + 2, 167, 47);
        for (int offset = 0; offset < 50; offset += 5)
        {
            g.setColor(0, 0, 200 - band * 10);
            g.fillRect(5, y + 2 + offset, 167, 5);
            band++;
        }

    }

    /**
     * Draws a small downward-pointing triangle of lines at (x, y) that drops 1 px on 3 of every 12
     * frames, giving a bob.
     */
    void drawCursor(Graphics g, int x, int y, int width)
    {
        if ((frameCounter % 12) > 8)
        {
            y++;
        }
        g.setColor(0xffffff);
        g.drawLine(x + 5, y + 5, x + 5, y + 5);
        g.setColor(15658734);
        g.drawLine(x + 4, y + 4, x + 6, y + 4);
        g.setColor(14540253);
        g.drawLine(x + 3, y + 3, x + 7, y + 3);
        g.setColor(13421772);
        g.drawLine(x + 2, y + 2, x + 8, y + 2);
        g.setColor(12303291);
        g.drawLine(x + 1, y + 1, x + 9, y + 1);
        g.drawLine(x, y, x + 10, y);
    }

    /**
     * Draws the top HUD band with the player's health, rage, lives and clock, then the score and,
     * when set, the rage warning, combo count and target health bar; it also counts comboTimer
     * down, so the combo display times out only while the HUD is drawn.
     */
    private void drawHud(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 24);
        MainCanvas.drawImagePart(g, images[39], 0, 0, 0, 0, 22, 22);
        //health
        int healthWidth = 0;
        if (player != null)
        {
            // The bar is 53 px: 25 of 50 health fills 26 px. Before the first player spawn the bar
            // stays empty.
            healthWidth = (player.health * 53) / player.maxHealth;
        }
        g.setColor(220, 2, 4);
        g.fillRect(24, 1, 53, 5);
        g.setColor(255, 254, 0);
        g.fillRect(24, 1, healthWidth, 5);
        //rage
        g.setColor(52, 2, 140);
        g.fillRect(24, 9, 32, 3);
        if (rage > 0)
        {
            g.setColor(220, 14, 100);
            // Rage 30 maps to 32 px, so 15 fills 16 px.
            g.drawLine(24, 9, 24 + (rage * 32) / 30, 9);
            g.drawLine(24, 11, 24 + (rage * 32) / 30, 11);
            g.setColor(255, 118, 255);
            g.drawLine(24, 10, 24 + (rage * 32) / 30, 10);
        }
        //lives
        MainCanvas.drawImagePart(g, images[43], 24, 15, 0, 0, 7, 7);
        MainCanvas.drawImagePart(g, images[43], 32, 14, 8, 0, 5, 7);
        // The digit cells in images[43] are 5 px wide starting at x 8, so lives 2 uses the cell at
        // x 18.
        MainCanvas.drawImagePart(g, images[43], 38, 14, 8 + 5 * lives, 0, 5, 7);
        timerDigits[0] = (byte) (timeLeft / 10);
        timerDigits[1] = (byte) (timeLeft % 10);
        for (int i = 0; i < timerDigits.length; i++)
        {
            // timeLeft is split into tens and units, each a 5 x 15 cell of images[44].
            MainCanvas.drawImagePart(g, images[44], 82 + 7 * i, 8, 5 * timerDigits[i], 0, 5, 15);
        }
        scoreDigits[0] = (byte) (score / 1000);
        scoreDigits[1] = (byte) ((score % 1000) / 100);
        scoreDigits[2] = (byte) ((score % 100) / 10);
        scoreDigits[3] = (byte) (score % 10);
        boolean digitSeen = false;
        for (int i = 0; i < scoreDigits.length; i++)
        {
            // leading zeros are skipped
            if (scoreDigits[i] > 0)
            {
                digitSeen = true;
            }
            else
            {
                if (scoreDigits[i] == 0 && !digitSeen)
                {
                    continue;
                }
            }
            // Digits keep fixed slots, so the number is right-aligned: 45 draws at x 120 and 132,
            // and a score of 0 draws no digits at all.
            MainCanvas.drawImagePart(g, images[41], 96 + 12 * i, 180, 12 * scoreDigits[i], 0, 12, 20);
        }
        g.drawImage(images[40], 144, 176, 0);
        // The warning is shown on every HUD frame while rageActive is set.
        if (rageActive)
        {
            g.setClip(0, 0, 176, 208);
            drawOutlinedText(g, 255, 0, 0, "怒气不足", 255, 255, 255, 88, 40, Graphics.HCENTER | Graphics.TOP, boldFont);
        }

        // Shown only from the second chained hit, and only while comboTimer lasts; the tens digit
        // appears only above 9.
        if (comboCount > 1 && comboTimer > 0)
        {
            g.drawImage(images[46], 120, 9, 0);
            if (comboCount > 9)
            {
                MainCanvas.drawImagePart(g, images[43], 108, 12, 8 + 5 * (comboCount / 10), 0, 5, 7);
            }
            MainCanvas.drawImagePart(g, images[43], 114, 12, 8 + 5 * (comboCount % 10), 0, 5, 7);
            // Each drawn frame spends one of the 50 frames set by registerCombo.
            comboTimer--;
        }

        // Nothing more is drawn when there is no target, which renderFrame forces every 80 frames.
        if (targetActor == null)
        {
            return;
        }
        // A defeated target's bar blinks by drawing only on even frames.
        if (targetActor.health > 0 || frameCounter % 2 == 0)
        {
            int targetWidth = 53 * targetActor.health / targetActor.maxHealth;
            g.setColor(220, 2, 4);
            g.fillRect(99, 1, 53, 5);
            g.setColor(255, 254, 0);
            g.fillRect(99, 1, targetWidth, 5);

            // The 22-px portrait cell is chosen by the target's defId.
            MainCanvas.drawImagePart(g, images[39], 154, 0, 22 * targetActor.defId, 0, 22, 22);

        }
    }

    /**
     * Draws the five-item pause menu and also handles its keys, so the menu works only on frames
     * where it is drawn. Continue, back to main and exit each save the records first; the help
     * item wraps the help text and switches to state 8.
     */
    private void drawMenu(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(8, 24, 160, 160);
        g.setColor(0x222222);
        g.fillRect(8, 24, 160, 25);
        g.fillRect(8, 173, 160, 11);
        g.setColor(102, 102, 102);
        g.drawLine(8, 49, 168, 49);
        g.drawLine(8, 172, 168, 172);
        g.setColor(0);
        g.drawRect(8, 24, 160, 160);
        g.setColor(0xffffff);
        g.drawRect(7, 23, 160, 160);
        g.setClip(0, 0, 176, 208);
        g.setColor(15790080);
        g.drawString("暂停", (176 - g.getFont().stringWidth("暂停")) >> 1, 29, 0);
        short x = 0;
        String str = "";
        for (int item = 0; item < 5; item++)
        {
            switch (item)
            {
            default:
                break;

            case 0:
                str = "继续";
                x = (short) ((176 - g.getFont().stringWidth(str)) >> 1);
                break;

            case 1:
                str = "音效 ";
                // The sound item has an on or off suffix added below, so it starts 10 px further
                // left to stay centred.
                x = (short) (((176 - g.getFont().stringWidth(str)) >> 1) - 10);
                break;

            case 2:
                str = "帮助";
                x = (short) ((176 - g.getFont().stringWidth(str)) >> 1);
                break;

            case 3:
                str = "返回菜单";
                x = (short) ((176 - g.getFont().stringWidth(str)) >> 1);
                break;

            case 4:
                str = "退出游戏";
                x = (short) ((176 - g.getFont().stringWidth(str)) >> 1);
                break;
            }
            if (item == 1)
            {
                if (!soundOff)
                {
                    str = str + " 开";
                }
                else
                {
                    str = str + " 关";
                }
            }
            if (item == menuSelection)
            {
                g.setColor(0xffffff);
            }
            else
            {
                g.setColor(0x505050);
            }
            g.drawString(str, x, 59 + item * 18, 0);
        }

        // The selection is moved freely here and wrapped into 0 to 4 after the key handling.
        if ((MainCanvas.keysPressed & MainCanvas.KEY_DOWN) != 0L ||
                (MainCanvas.keysPressed & MainCanvas.KEY_8) != 0L)
        {
            menuSelection++;
        }
        else
        if ((MainCanvas.keysPressed & MainCanvas.KEY_UP) != 0L ||
                (MainCanvas.keysPressed & MainCanvas.KEY_2) != 0L)
        {
            menuSelection--;
        }
        else
        if ((MainCanvas.keysPressed & (MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT)) != 0L)
        {

            switch (menuSelection)
            {
            case 0:
                // Continue saves the records and closes the menu; the right soft key does the
                // same.
                MainScreen.saveRecords();
                showMenu = false;
                break;

            case 1:
                soundOff = !soundOff;
                break;

            case 2:
            {
                // wrap the help text into lines
                MainScreen.helpTextScroll = 0;
                int lineStart = 0;
                MainScreen.helpInf = new Vector(30, 2);
                for (int index = 0; index < MainScreen.helpText.length(); index++)
                {
                    char c = MainScreen.helpText.charAt(index);
                    // Same wrapping as wrapText with a 162-px limit: a line ends before the
                    // character that would reach the limit, or at a newline, which is dropped.
                    if (g.getFont().stringWidth(MainScreen.helpText.substring(lineStart, index + 1)) < 162 && c != '\n')
                    {
                        continue;
                    }
                    MainScreen.helpInf.addElement(MainScreen.helpText.substring(lineStart, index));
                    if (c == '\n')
                    {
                        lineStart = index + 1;
                        continue;
                    }
                    lineStart = index;
                }
                if (lineStart < MainScreen.helpText.length())
                {
                    MainScreen.helpInf.addElement(MainScreen.helpText.substring(lineStart));
                }
                // State 8 shows the help; its right soft key returns to state 1 with showMenu
                // still set, so the menu reappears.
                gameState = 8;
                break;
            }

            case 3:
                System.gc();
                MainScreen.saveRecords();
                running = false;
                // Ending the game screen while pointing MainScreen at its main screen returns to
                // the title menu.
                MainScreen.screen = MainScreen.SCREEN_MAIN;
                break;

            case 4:
                MainScreen.saveRecords();
                running = false;
                // Exit stops the game screen and raises exitRequested for the owner to act on.
                exitRequested = true;
                break;

            default:
                break;
            }
        }
        else
        if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
        {
            MainScreen.saveRecords();
            showMenu = false;
        }
        // Down from item 4 wraps to 0 and up from 0 wraps to 4.
        if (menuSelection >= 5)
        {
            menuSelection = 0;
        }
        if (menuSelection < 0)
        {
            menuSelection = 4;
        }
    }

    /**
     * Draws s with a 1-px outline by drawing it in the outline colour shifted one pixel left,
     * right, up and down, then once in the fill colour on top.
     */
    public static void drawOutlinedText(Graphics g, int red, int green, int blue, String s, int outRed, int outGreen,
                                        int outBlue, int x, int y, int anchor, Font font)
    {
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        g.setFont(font);
        g.setColor(outRed, outGreen, outBlue);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(red, green, blue);
        g.drawString(s, x, y, anchor);

    }

    /**
     * Draws every active pooled sprite in view coordinates, pool by pool; pools listed in priority
     * are sorted by y first so lower sprites are drawn later and appear in front.
     */
    private void drawActors(Graphics g)
    {
        g.setClip(0, hudHeight, 176, 184);

        for (int pool = 0; pool < actorPool.length; pool++)
        {
            for (int i = 0; i < priority.length; i++)
            {
                if (priority[i] != pool)
                {
                    continue;
                }
                short playerY = 0;
                if (player != null)
                {
                    playerY = player.posY;
                    // While the player is on a slope obstacle, the sort treats the player as
                    // standing at y 263, and the real y is put back right after.
                    if (comboFlags != 0)
                    {
                        player.posY = 263;
                    }
                }
                // The whole pool array is sorted in place, inactive sprites included, so a
                // sprite's slot in the pool changes from frame to frame.
                sortByY(0, actorPool[pool].length - 1, actorPool[pool]);

                if (player != null && comboFlags != 0)
                {
                    player.posY = playerY;
                }
            }

            int drawn = 0;
            // active[pool] lets the scan stop as soon as every active sprite in the pool has been
            // drawn.
            for (int slot = 0; drawn < active[pool] && slot < actorPool[pool].length; slot++)
            {
                Sprite sprite = actorPool[pool][slot];
                if (!sprite.active)
                {
                    continue;
                }
                drawn++;
                g.setClip(0, 0, 176, 208);
                // spawnActor sets hasShadow for the player and the enemies. Level 0 uses a wider
                // shadow image, offset 34 px instead of 12.
                if (sprite.hasShadow)
                {
                    // shadow under the actor
                    if (levelIndex == 0)
                    {
                        g.drawImage(images[42], sprite.posX - TileMap.viewX - 34, sprite.posY - TileMap.viewY - 2, 0);
                    }
                    else
                    {
                        g.drawImage(images[14], sprite.posX - TileMap.viewX - 12, sprite.posY - TileMap.viewY - 2, 0);
                    }
                }
                // Positions are map pixels, so subtracting the view origin gives screen
                // coordinates.
                sprite.drawAt(sprite.posX - TileMap.viewX, sprite.posY - TileMap.viewY);
            }
        }

    }

    private void drawFade(Graphics g, int step, int direction)
    {
        int color;
        if (direction == 0)
        {
            color = 0x00000000 + 4 * step;
        }
        else
        {
            color = 0x0000007F - 4 * step;
        }
        if (color < 0)
        {
            color = 0;
        }
        if (color > 255)
        {
            color = 255;
        }
        fillArgbRect(g, color << 24, 0, 0, 176, 208);
    }

    /**
     * Sets the colour through DirectUtils as a full ARGB value, so the fill is blended by its
     * alpha byte instead of drawn opaque.
     */
    public static final void fillArgbRect(Graphics g, int color, int x, int y, int width, int height)
    {
        DirectUtils.getDirectGraphics(g).setARGBColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Builds a width x height RGB image filled with one ARGB colour and draws it with alpha
     * processing, giving a translucent rectangle; a new pixel array is allocated on every call.
     */
    public static final void drawColorImage(Graphics g, int color, int x, int y, int width, int height)
    {
        int colorIndex[] = new int[width * height];
        for (int i = 0; i < colorIndex.length; i++)
        {
            colorIndex[i] = color;
        }

        g.drawImage(Image.createRGBImage(colorIndex, width, height, true), x, y, 0);
    }

    /**
     * Left-pads the decimal form with zeros up to length: (7, 3) gives "007", while longer numbers
     * come back unchanged.
     */
    static String padNumber(int value, int length)
    {
        String text = Integer.toString(value);
        for (; text.length() < length; text = "0" + text)
        {
            ;
        }
        return text;
    }

    /**
     * Hands out the first inactive sprite in pool i, resets its facing, phase and phase timer, and
     * counts it in active. Returns null when every sprite in the pool is in use. pool records
     * the pool so releaseActor can uncount the sprite later.
     */
    private Sprite allocActor(int i)
    {
        int slot = 0;
        for (slot = 0; slot < actorPool[i].length && actorPool[i][slot].active; slot++)
        {
            ;
        }
        if (slot == actorPool[i].length)
        {
            return null;
        }
        Sprite sprite = actorPool[i][slot];
        sprite.pool = (byte) i;
        sprite.active = true;
        active[i]++;
        sprite.hasShadow = false;
        sprite.flipFlags = 0;
        sprite.phase = 0;
        sprite.phaseTimer = 0;
        return sprite;
    }

    /**
     * Decides whether spawn row may appear for a view whose top-left is (viewX, viewY). Flag 4 in
     * column 2 spawns at once. Otherwise the 176x184 view must overlap the trigger box in columns
     * 5 to 8. Row {1,0,0,400,140,290,50,290,180} triggers for viewX from 114 to 290 and viewY from
     * -134 to 180.
     */
    static boolean isVisible(int viewX, int viewY, int row[])
    {
        if ((row[2] & 4) != 0)
        {
            return true;
        }
        if (viewX <= row[7] && viewY <= row[8] && viewX + 176 >= row[5] && viewY + 184 >= row[6])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Loads /tileN.png and /gridN.map with N = index + 1 and builds the TileMap. The map file
     * skips 2 bytes, then holds the column and row counts as big-endian shorts and one byte per
     * cell in row order. Levels 2 and 3 start with the view lowered to y 138 and 328.
     */
    private void loadStage(int index)
    {
        try
        {
            // A missing image is ignored here, but tileImage.getWidth() below then throws inside
            // the try, which is caught and printed.
            tileImage = Image.createImage("/tile" + (index + 1) + ".png");
        }
        catch (IOException e)
        {
        }
        InputStream stream = instance.getClass().getResourceAsStream("/grid" + (index + 1) + ".map");
        tileWidth = 16;
        tileHeight = 16;

        try
        {
            stream.skip(2L);
            mapCols = GameScreen.readShort(stream);
            mapRows = GameScreen.readShort(stream);
            tilesPerRow = (byte) (tileImage.getWidth() / tileWidth);
            cameraMinX = 0;
            if (levelIndex == 0)
            {
                // Level 0 scrolls far past its map, whose columns drawTile wraps, so it gets a
                // fixed scroll limit instead of one taken from the map width.
                cameraMaxX = 32591;
            }
            else
            {
                // The limit is the map width minus one screen: 100 columns of 16 px give 1600 -
                // 176 = 1424.
                cameraMaxX = (short) (tileWidth * mapCols) - 176;
            }
            // The cell bytes are read in one call straight after the 6 header bytes.
            byte bytes[] = new byte[mapRows * mapCols];
            stream.read(bytes);
            tileData = new short[mapRows * mapCols];
            int i = 0;
            for (int row = 0; row < mapRows; row++)
            {
                for (int col = 0; col < mapCols; col++)
                {
                    // Masking with 0xff keeps tile values 128 to 255 positive instead of
                    // sign-extended.
                    tileData[row * mapCols + col] = (short) (bytes[i] & 0xff);
                    i++;
                }
            }
            stream.close();
        }
        catch(Exception e) { e.printStackTrace(); }
        tileMap = new TileMap(mapCols, mapRows, tileImage, tileData);
        TileMap.resetView();
        int regularX = 0;
        int regularY = 0;
        // loadStage tests levelIndex, not index; startLevel is passed levelIndex at each call in
        // this class, so the two agree.
        if (levelIndex == 2)
        {
            regularY = 138;
            TileMap.viewY = 138;
        }
        else
            if (levelIndex == 3)
        {
            regularY = 328;
            TileMap.viewY = 328;
        }
        TileMap.setView(regularX, regularY);
    }

    private void clearBuffers(String names[], short sizes[])
    {
    }

    /**
     * Resets a level: rage, the ramp bits, the enemy count, the timer at 99 and the target. It
     * then deactivates every pooled sprite, creates ten empty 30-slot groups, loads the stage and
     * rearms every spawn row. loading stays raised while this runs.
     */
    private void startLevel(byte level)
    {
        loading = true;
        gameState = 1;
        rage = 0;
        comboFlags = 0;
        enemiesRemaining = 0;
        timeLeft = 99;
        targetActor = null;
        // Every pooled sprite is marked inactive so allocActor can hand them out again.
        for (int i = groupSizes.length - 1; i >= 0; i--)
        {
            for (int j = groupSizes[i] - 1; j >= 0; --j)
            {
                actorPool[i][j].active = false;
            }
        }
        for (int i = actorGroups.length - 1; i >= 0; i--)
        {
            actorGroups[i] = null;
            actorGroups[i] = new Sprite[30];
            groupCounts[i] = 0;
        }
        loadStage(level);
        currentSpawns = levelData[level];
        // All spawn rows are armed again, so the player and enemies respawn from scratch on a
        // continue.
        spawnFlags = new byte[currentSpawns.length];
        for (int i = 0; i < spawnFlags.length; i++)
        {
            spawnFlags[i] = -1;
        }

        System.gc();
        loading = false;
        stateTimer = 0;

        // MainCanvas.fillGradient is only started when MainCanvas.fillingRows is false, so a
        // transition already under way is not restarted.
        if (!MainCanvas.fillingRows)
        {
            MainCanvas.fillGradient(0, -1);
        }
    }

    /**
     * Breaks s into textLines with the small font and resets textScroll. A line ends before the
     * character that would make it 160 px or wider, and that character starts the next line; a
     * newline ends the line and is dropped, so two newlines in a row give an empty line.
     */
    private void wrapText(String s, Graphics g)
    {
        g.setFont(smallFont);
        textScroll = 0;
        int lineStart = 0;
        textLines = new Vector(10, 2);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // The width is measured with the character at i included, so a line stays under 160
            // px.
            if (smallFont.stringWidth(s.substring(lineStart, i + 1)) < 160 && c != '\n')
            {
                continue;
            }
            textLines.addElement(s.substring(lineStart, i));
            if (c == '\n')
            {
                lineStart = i + 1;
                continue;
            }
            lineStart = i;
        }
        // Whatever follows the last break becomes the final line.
        if (lineStart < s.length())
        {
            textLines.addElement(s.substring(lineStart));
        }

    }

    /**
     * Loads /<index>.png into images[index] unless that slot is already filled or out of range; a
     * failed load leaves the slot null.
     */
    private void loadImage(int index)
    {
        if (index < images.length)
        {
            if (images[index] != null)
            {
                return;
            }
            try
            {
                images[index] = Image.createImage("/" + index + ".png");
            }
            catch(IOException ignored)
            {
            }
        }
    }

    /**
     * Reads sound.bin: a little-endian count whose value minus one is soundCount, then a table of
     * soundCount + 1 ints whose entries 1 to soundCount are end offsets, then the sound data.
     * Sounds 0, 1 and 9 become MIDI players and the rest WAV players. Any exception stops loading
     * and keeps whatever players were already made.
     */
    static void loadSounds()
    {
        try
        {
            InputStream stream = instance.getClass().getResourceAsStream("/sound.bin");
            // A stored count of 3 gives two sounds and a 12-byte table, whose ints at bytes 4 and
            // 8 end sounds 0 and 1.
            soundCount = readInt(MainCanvas.readBytes(stream, 4), 0) - 1;
            // Entry 0 of the table is skipped; offsets are measured from the first byte after the
            // table, since start begins at 0.
            byte ends[] = MainCanvas.readBytes(stream, 4 * soundCount + 4);
            int start = 0;
            sounds = new Player[soundCount];
            for (int i = 0; i < soundCount; i++)
            {
                // offsets table gives the end of each sound
                int end = readInt(ends, 4 * i + 4);
                int length = end - start;
                byte data[] = MainCanvas.readBytes(stream, length);
                if ((i == 0 || i == 1) || i == 9)
                {
                    sounds[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                }
                else
                {
                    sounds[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                }
                start = end;
            }

            stream.close();
        }
        catch (Exception exception)
        {

        }
    }

    /**
     * Moves actor step pixels in its mode, 1 up, 2 down, 3 left, 4 right, but only when canMove
     * accepts the straight step; other modes do nothing.
     */
    private void moveActor(Sprite actor, int step)
    {
        switch (actor.mode)
        {
        case 1: // move up
            if (canMove(0, -step, actor) && !diagonalMove)
            {
                actor.move(0, -step);
            }
            break;

        case 2: // move down
            if (canMove(0, step, actor) && !diagonalMove)
            {
                actor.move(0, step);
            }
            break;

        case 3: // move left
            if (canMove(-step, 0, actor))
            {
                if (diagonalMove)
                {
                    actor.move(-step, -step);
                }
                else
                {
                    actor.move(-step, 0);
                }
            }
            break;

        case 4: // move right
            if (canMove(step, 0, actor))
            {
                if (diagonalMove)
                {
                    actor.move(step, step);
                }
                else
                {
                    actor.move(step, 0);
                }
            }
            break;

        default:
            return;
        }
    }

    /**
     * Keeps the player's x between cameraMinX and cameraMaxX + 176. Phase 0 skips the limit so
     * that a respawn 50 px left of the view can walk in.
     */
    private void movePlayer(int dx, int dy)
    {
        if ((cameraMinX <= player.posX + dx && player.posX + dx <= cameraMaxX + 176) || player.phase == 0)
        {
            player.move(dx, dy);
        }

    }

    /**
     * Moves the player in direction 1 up, 2 down, 3 left or 4 right, testing canMove on the
     * straight step and then applying movePlayer's camera limit. On a slope (comboFlags bit 4)
     * every step becomes diagonal: up and left go up-left, down and right go down-right, and up
     * and down also turn the player.
     */
    private void movePlayerDir(int dir, int speed)
    {
        switch (dir)
        {
        case 1:
            if (canMove(0, -speed, player))
            {
                // canMove lets the player through whenever comboFlags is non-zero, so diagonal
                // slope steps are not wall-checked.
                if ((comboFlags & 4) != 0)
                {
                    movePlayer(-speed, -speed);
                    player.flipFlags |= 1;
                }
                else
                {
                    movePlayer(0, -speed);
                }
            }
            break;

        case 2:
            if (canMove(0, speed, player))
            {
                if ((comboFlags & 4) != 0)
                {
                    movePlayer(speed, speed);
                    player.flipFlags &= 0xfe;
                }
                else
                {

                    movePlayer(0, speed);
                }
            }
            break;

        case 3:
            if (canMove(-speed, 0, player))
            {
                if ((comboFlags & 4) != 0)
                {
                    movePlayer(-speed, -speed);
                }
                else
                {
                    movePlayer(-speed, 0);
                }
            }
            break;

        case 4:
            if (canMove(speed, 0, player))
            {
                if ((comboFlags & 4) != 0)
                {
                    movePlayer(speed, speed);
                }
                else
                {
                    movePlayer(speed, 0);
                }
            }
            break;

        default:
            return;
        }
    }

    /**
     * Moves actor one step in mode if canStep allows it. This is the level-0 riding movement,
     * where up and down have their own animations.
     */
    private void stepActor(int mode, int step, Sprite actor)
    {
        switch (mode)
        {
        // Mode 0 only resets the animation, leaving the sprite where it is.
        case 0:
            actor.setAnimIndex(0);
            break;

        case 1:
            if (canStep(0, -step, actor))
            {
                actor.setAnimIndex(1);
                actor.move(0, -step);
            }
            break;

        case 2:
            if (canStep(0, step, actor))
            {
                actor.setAnimIndex(2);
                actor.move(0, step);
            }
            break;

        case 3:
            if (canStep(-step, 0, actor))
            {
                actor.setAnimIndex(0);
                actor.move(-step, 0);
            }
            break;

        case 4:
            if (canStep(step, 0, actor))
            {
                actor.setAnimIndex(0);
                actor.move(step, 0);
            }
            break;

        default:
            return;
        }
    }

    /**
     * Runs one frame of the current state: counters first, then the state's drawing, input and
     * transitions, and finally stateTimer++. A few branches return early and so skip that final
     * increment.
     */
    public void renderFrame(Graphics gmm)
    {
        if (messageTimer > 0)
        {
            messageTimer--;
        }
        // The counter is reset before it can overflow to a negative value, which would break the %
        // tests that use it.
        if (++frameCounter == 0x7fffffff)
        {
            frameCounter = 0;
        }
        switch (gameState)
        {
        case 1: //gameplay
            // startLevel clears loading when it finishes, so this loop only waits while a level is
            // being rebuilt.
            while (loading)
            {
            }

            // The star key toggles pause; while paused, keys 1 to 5 jump to a level through state
            // 4, key 7 toggles fastMode and key 9 skips to the next level.
            if (!paused)
            {
                if (MainCanvas.started && (MainCanvas.keysPressed & MainCanvas.KEY_STAR) != 0L)
                {
                    paused = true;
                }
            }
            else
            if ((MainCanvas.keysPressed & MainCanvas.KEY_STAR) != 0L)
            {
                paused = false;
            }
            else
            {
                // level select keys while paused
                if ((MainCanvas.keysPressed & MainCanvas.KEY_1) != 0L)
                {
                    levelIndex = 0;
                    gameState = 4;
                    loading = false;
                    paused = false;
                    stateTimer = 0;
                    break;
                }
                if ((MainCanvas.keysPressed & MainCanvas.KEY_2) != 0L)
                {
                    levelIndex = 1;
                    gameState = 4;
                    loading = false;
                    paused = false;
                    stateTimer = 0;
                    break;
                }
                if ((MainCanvas.keysPressed & MainCanvas.KEY_3) != 0L)
                {
                    levelIndex = 2;
                    gameState = 4;
                    loading = false;
                    paused = false;
                    stateTimer = 0;
                    break;
                }
                if ((MainCanvas.keysPressed & MainCanvas.KEY_4) != 0L)
                {
                    levelIndex = 3;
                    gameState = 4;
                    loading = false;
                    paused = false;
                    stateTimer = 0;
                    break;
                }
                if ((MainCanvas.keysPressed & MainCanvas.KEY_5) != 0L)
                {
                    levelIndex = 4;
                    gameState = 4;
                    loading = false;
                    paused = false;
                    stateTimer = 0;
                    break;
                }
                // Key 7 toggles fastMode and unpauses. Key 9 moves on to the next level.
                if ((MainCanvas.keysPressed & MainCanvas.KEY_7) != 0L)
                {
                    fastMode = !fastMode;
                    paused = false;
                }
                else
                if ((MainCanvas.keysPressed & MainCanvas.KEY_9) != 0L && levelIndex < 4)
                {
                    levelIndex++;
                    gameState = 4;
                    loading = false;
                    paused = false;
                    stateTimer = 0;
                    break;
                }
            }
            if (paused)
            {
                break;
            }
            // Dropping the target every 80 frames hides the enemy health bar once fighting stops.
            if (stateTimer % 80 == 0)
            {
                targetActor = null;
            }
            // The intro ride plays when level 0 first stands at view x 0; introPlays becomes 1
            // when it ends, so it never repeats for this GameScreen.
            if (levelIndex == 0 && TileMap.viewX == 0 && introPlays == 0)
            {
                playMusic(1);
                gameState = 13;
                introCount = (byte) spawnTable[0].length;
                for (int i = 0; i < introCount; i++)
                {
                    // Intro riders are fresh Sprites outside the pools, set up directly from
                    // spawnTable.
                    introActors[i] = new Sprite();
                    introActors[i].setup(spawnTable[0][i]);
                }
            }
            // Drawing happens before updateScene, so each frame shows the positions reached by the
            // previous update.
            drawBackground(gmm);
            drawActors(gmm);
            drawHud(gmm);
            if (showMenu)
            {
                drawMenu(gmm);
                // Returning here freezes gameplay and stateTimer while the menu is open.
                return;
            }
            // Dialogue scenes start from view position on levels 1 and 4 and at the start of level
            // 3; dialogScene only grows, so each fires once.
            if (levelIndex == 1 && TileMap.viewX >= 1450 && dialogScene < 2)
            {
                gameState = 10;
                dialogScene = 2;
                dialogLine = 0;
                wrapText(dialogueLines[3][0], gmm);
                stateTimer = 0;
            }
            else
            if (levelIndex == 3 && TileMap.viewX == 0 && dialogScene < 3)
            {
                gameState = 10;
                dialogScene = 3;
                dialogLine = 0;
                wrapText(dialogueLines[4][0], gmm);
                stateTimer = 0;
            }
            else
            if (levelIndex == 4 && TileMap.viewX >= 150 && dialogScene < 4)
            {
                gameState = 10;
                dialogScene = 4;
                dialogLine = 0;
                wrapText(dialogueLines[5][0], gmm);
                stateTimer = 0;
            }
            // The clock drops on every 40th value of stateTimer, including 0, so the first frame
            // after startLevel already shows 98.
            if (stateTimer % 40 == 0)
            {
                timeLeft--;
            }
            // Time out skips the lives and goes straight to the continue prompt.
            if (timeLeft < 1)
            {
                drawOutlinedText(gmm, 2, 255, 0, "时间到了", 0, 10, 100, 88, 100, Graphics.HCENTER | Graphics.TOP, boldFont);
                if (!MainCanvas.fillingRows)
                {
                    MainCanvas.fillGradient(0x80880000, -1);
                }
                gameState = 3;
                stateTimer = 0;
                player.phaseTimer = 0;
            }
            else
            if (timeLeft == 20 || timeLeft == 15 || timeLeft == 10 || timeLeft == 5)
            {
                // The hurry warning shows at 20, 15, 10 and 5 and is skipped on every tenth frame,
                // which makes it flicker.
                if (frameCounter % 10 != 0)
                {
                    drawOutlinedText(gmm, 2, 255, 0, "赶快行动!", 0, 10, 100, 88, 30, Graphics.HCENTER | Graphics.TOP, boldFont);
                }
            }
            // Spawning, all actor updates and the camera move happen here, after drawing.
            updateScene();

            // Level 0 ends by distance alone; at 24 px per frame, 25000 px take about 1042 frames.
            if (levelIndex == 0 && TileMap.viewX >= 25000)
            {
                levelIndex++;
                gameState = 4;
                stateTimer = 0;
                break;
            }
            // Levels 1 and 2 need both the view at the far end and every counted enemy gone;
            // levels 3 and 4 need only the enemies gone.
            if (levelIndex == 1 && TileMap.viewX >= 1500 && enemiesRemaining <= 0)
            {
                levelIndex++;
                gameState = 4;
                stateTimer = 0;
            }
            else
            if (levelIndex == 2 && TileMap.viewX >= 1232 && enemiesRemaining <= 0)
            {
                levelIndex++;
                gameState = 4;
                stateTimer = 0;
            }
            else
            if (levelIndex == 3 && enemiesRemaining <= 0)
            {
                levelIndex++;
                gameState = 4;
                stateTimer = 0;
            }
            else
            if (levelIndex == 4 && enemiesRemaining <= 0)
            {
                // Clearing level 4 shows the ending text in state 11 instead of starting another
                // level.
                gameState = 11;
                endingIndex = 1;
                wrapText(dialogueLines[6][0], gmm);
            }
            // The left soft key opens the pause menu, which is drawn from the next frame.
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_LEFT) != 0L)
            {
                showMenu = true;
            }
            break;

        case 3: //continue prompt
            gmm.setClip(0, 0, 176, 208);
            gmm.setColor(0x80880000);
            gmm.fillRect(0, 0, 176, 208);

            // The continue prompt is entered after the last life or on time out and counts down
            // from 9.
            MainCanvas.drawText(gmm, 60, 50, "是否继续", MainScreen.hanziChars, MainScreen.hanziImage);
            if (stateTimer > 120)
            {
                running = false;
            }
            else
            {
                // The digit falls one step every 12 frames: stateTimer 0 shows 9, 12 shows 8, 119
                // shows 0, and after 120 the game screen ends.
                int digit = (119 - stateTimer) / 12;
                MainCanvas.drawImagePart(gmm, images[41], 82, 80, 12 * digit, 0, 12, 20);
            }
            MainCanvas.drawImagePart(gmm, MainScreen.softKeyImage, 0, 197, 0, 0, 12, 11);
            MainCanvas.drawImagePart(gmm, MainScreen.softKeyImage, 164, 197, 36, 0, 12, 11);
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_LEFT) != 0L)
            {
                // Continuing keeps the score, restores two extra lives and rebuilds the current
                // level.
                lives = 2;
                startLevel(levelIndex);
                gameState = 1;
                stateTimer = 0;
                break;
            }
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
            {
                // Refusing to continue records the score; a ranking place leads to name entry in
                // state 9, otherwise back to the main screen.
                if (recordScore() != -1)
                {
                    gameState = 9;
                    break;
                }
                running = false;
                MainScreen.screen = MainScreen.SCREEN_MAIN;
                gmm.setClip(0, 0, 176, 208);
            }
            break;

        case 4: //level start
            // Waits until any running transition ends, then starts a new one and rebuilds the
            // level, which leaves the state at 1.
            if (!MainCanvas.fillingRows)
            {
                MainCanvas.fillGradient(0, 1);
                startLevel(levelIndex);
            }
            break;

        case 6: //loading resources
        {
            gmm.setClip(0, 0, 176, 208);
            gmm.setColor(0);
            gmm.fillRect(0, 0, 176, 208);
            gmm.setColor(7798784);
            gmm.drawString("载入中...", 88, 100, Graphics.HCENTER | Graphics.TOP);
            // Each loading step fills 2 px of the bar: 60 images plus the animation step and the
            // sound step give a 124-px bar, centred at x 26.
            int barWidth = (images.length + 2) * 2;
            int barX = 176 - barWidth >> 1;
            gmm.drawRect(barX - 2, 120, barWidth + 4, 8);
            gmm.setColor(0);
            gmm.drawRect(barX - 1, 121, barWidth + 1, 6);
            gmm.setColor(3342336);
            gmm.fillRect(barX, 122, barWidth, 5);
            gmm.setColor(13369344);
            gmm.fillRect(barX, 122, loadProgress * 2, 5);
            gmm.setColor(0);
            // Dark separators every 6 px split the bar into groups of three steps.
            for (int i = 1; i < images.length / 2; i++)
            {
                gmm.drawLine(barX + 6 * i - 1, 122, barX + 6 * i - 1, 127);
            }
            // One image is loaded per frame, so the bar advances as each file arrives.
            if (loadProgress < images.length)
            {
                loadImage(loadProgress++);
                break;
            }
            if (loadProgress < images.length + 1)
            {
                // Byte counts of anim00 to anim11; entry 4 is 0, so /anim04.bin is neither read
                // nor defined.
                short[] animSizes = {2767, 1359, 1629, 1088, 0, 1000, 1678, 2669, 1802, 1023, 153, 1004};
                for (int i = 0; i < 12; i++)
                {
                    String name;
                    if (i < 10)
                    {
                        name = "/anim0" + i + ".bin";
                    }
                    else
                    {
                        name = "/anim" + i + ".bin";
                    }
                    if (animSizes[i] != 0)
                    {
                        InputStream stream = instance.getClass().getResourceAsStream(name);
                        animData[i] = null;
                        try
                        {
                            animData[i] = MainCanvas.readBytes(stream, animSizes[i]);
                            stream.close();
                        }
                        catch (IOException e)
                        {
                        }
                        // The definition for index i is built right after its bytes land in
                        // animData[i].
                        Sprite.loadSpriteDef(i, i, i);
                    }
                }
                loadProgress++;
                break;
            }
            // The step after the animations loads the sounds, then the next frame finishes
            // loading.
            if (loadProgress < images.length + 2)
            {
                loadSounds();
                loadProgress++;
                break;
            }
            loadProgress = 0;
            System.gc();
            clearBuffers(null, scrollOffset);
            // Level 0 first shows the opening story with music in state 11; other start levels go
            // straight to startLevel.
            if (levelIndex == 0)
            {
                playMusic(0);
                gameState = 11;
                endingIndex = 0;
                wrapText(dialogueLines[0][0], gmm);
                break;
            }
            startLevel(levelIndex);
            break;
        }

        case 8: //help
            MainScreen.drawFrame(gmm, 0);
            MainScreen.showHelp(gmm);
            // Returns to gameplay; showMenu is still set, so the pause menu comes back.
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
            {
                gameState = 1;
            }
            break;

        case 9: //name entry for the ranking
        {
            int top = 30;
            int lineStep = 18;
            // The initials line sits at y 140: five 18-px steps below the top at 30, plus 20.
            int nameY = lineStep * 5 + top + 20;
            int y = top;
            MainScreen.drawFrame(gmm, 0);
            gmm.setClip(0, 0, 176, 208);
            gmm.setColor(0xffffff);
            gmm.drawString("恭喜", (176 - gmm.getFont().stringWidth("恭喜")) / 2, y, 0);
            y += lineStep;
            gmm.drawString("进入排行榜第", (176 - gmm.getFont().stringWidth("进入排行榜第")) / 2, y, 0);
            y += lineStep;
            String rank = "" + (rankIndex + 1);
            gmm.drawString(rank, (176 - gmm.getFont().stringWidth(rank)) / 2, y, 0);
            y += lineStep;
            gmm.drawString("位 !", (176 - gmm.getFont().stringWidth("位 !")) / 2, y, 0);
            y += lineStep;
            y += 20;
            gmm.drawString("名字缩写:", (176 - gmm.getFont().stringWidth("名字缩写:")) / 2, nameY - 18, 0);
            int x = 60;
            MainScreen.drawText(gmm, "* ", x, nameY);
            MainScreen.drawText(gmm, " ", x + 8, nameY);
            x += 16;
            // The three initials are drawn one per 8 px, framed by asterisks.
            String name = new String(nameChars, 0, nameChars.length);
            for (int i = 0; i < 3; i++)
            {
                // the selected letter blinks
                if (i != nameCursor || blinkTimer % 8 < 4)
                {
                    MainScreen.drawText(gmm, name.substring(i, i + 1), x, nameY);
                }
                x += 8;
            }
            MainScreen.drawText(gmm, " ", x, nameY);
            MainScreen.drawText(gmm, "*", x + 8, nameY);
            // Left and right move the cursor within 0 to 2; up and down cycle the selected letter
            // through A to Z, wrapping at both ends.
            if ((MainCanvas.keysPressed & (MainCanvas.KEY_LEFT | MainCanvas.KEY_4)) != 0L)
            {
                if (nameCursor > 0)
                {
                    nameCursor--;
                }
            }
            else
            if ((MainCanvas.keysPressed & (MainCanvas.KEY_RIGHT | MainCanvas.KEY_6)) != 0L && nameCursor < 2)
            {
                nameCursor++;
            }
            else
            if ((MainCanvas.keysPressed & (MainCanvas.KEY_UP | MainCanvas.KEY_2)) != 0L)
            {
                if (nameChars[nameCursor] == 'Z')
                {
                    nameChars[nameCursor] = 'A';
                }
                else
                {
                    nameChars[nameCursor]++;
                }
            }
            else
            if ((MainCanvas.keysPressed & (MainCanvas.KEY_DOWN | MainCanvas.KEY_8)) != 0L)
            {
                if (nameChars[nameCursor] == 'A')
                {
                    nameChars[nameCursor] = 'Z';
                }
                else
                {
                    nameChars[nameCursor]--;
                }
            }
            else
            if (MainCanvas.keysPressed != 0L)
            {
                // Any other key confirms the selected initial and moves on; after the third, the
                // records are saved and the ranking screen opens with the new entry highlighted.
                nameCursor++;
                if (nameCursor == 3)
                {
                    MainScreen.saveRecords();
                    MainScreen.screen = MainScreen.SCREEN_RANKING;
                    MainScreen.highlightRank = rankIndex;
                    MainScreen.rankingFrame = 0;
                    running = false;
                    gmm.setClip(0, 0, 176, 208);
                }
            }
            // The ranking entry is rewritten every frame, so it always holds the current initials
            // when records are saved.
            MainScreen.rankNames[rankIndex] = new String(nameChars);
            // Wrapping at 127 keeps blinkTimer within byte range.
            if (blinkTimer >= 127)
            {
                blinkTimer = 0;
            }
            blinkTimer++;
            break;
        }

        case 10: //dialogue
            // Scenes 0 and 1 play on a black screen; scenes 2 to 4 play over the level with black
            // bars above and below the portrait strip.
            if (dialogScene < 2)
            {
                clearScreen(gmm);
            }
            else
            {
                // For scenes 2 to 4 stateTimer also rises at the end of renderFrame, so it counts
                // twice per frame and the text advances on its own after about 50 frames instead
                // of 100.
                stateTimer++;
                drawBackground(gmm);
                gmm.setClip(0, 0, 176, 208);
                gmm.setColor(0);
                gmm.fillRect(0, 0, 176, 45);
                gmm.fillRect(0, 108, 176, 100);
            }
            MainCanvas.drawImagePart(gmm, MainScreen.softKeyImage, 165, 196, 24, 0, 12, 11);
            drawPanel(gmm, 115);
            drawTextBox(gmm, 8, 120, 160, 45);
            // Each scene picks portraits from images[45]; in scenes 0, 2 and 3 the portrait swaps
            // sides with the parity of dialogLine, so alternate lines show alternate speakers.
            switch (dialogScene)
            {
            case 0:
                MainCanvas.drawImagePart(gmm, images[53], 0, 45, 0, 0, 176, 63);
                if (dialogLine % 2 == 0)
                {
                    MainCanvas.drawImagePart(gmm, images[45], 0, 52, 45, 0, 45, 56);
                    break;
                }
                MainCanvas.drawImagePart(gmm, images[45], 131, 52, 0, 0, 45, 56);
                break;

            case 1:
                MainCanvas.drawImagePart(gmm, images[53], 0, 45, 0, 63, 176, 63);
                MainCanvas.drawImagePart(gmm, images[45], 0, 52, 45, 0, 45, 56);
                break;

            case 2:
                if (dialogLine % 2 == 0)
                {
                    MainCanvas.drawImagePart(gmm, images[45], 0, 52, 0, 0, 45, 56);
                    break;
                }
                MainCanvas.drawImagePart(gmm, images[45], 131, 52, 90, 0, 45, 56);
                break;

            case 3:
                if (dialogLine % 2 == 0)
                {
                    MainCanvas.drawImagePart(gmm, images[45], 0, 52, 135, 0, 45, 56);
                    break;
                }
                MainCanvas.drawImagePart(gmm, images[45], 131, 52, 180, 0, 45, 56);
                break;

            case 4:
                MainCanvas.drawImagePart(gmm, images[45], 0, 52, 225, 0, 48, 56);
                break;

            default:
                break;
            }
            gmm.setClip(0, 0, 176, 208);
            drawCursor(gmm, 88, 170, 17);
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
            {
                // The right soft key jumps to the last wrapped line, so the same key press moves
                // on to the next entry below.
                textScroll = (short) (textLines.size() - 1);
            }
            // Without a key press the text only advances once stateTimer passes 100.
            if (MainCanvas.keysPressed == 0L && stateTimer <= 100)
            {
                break;
            }
            // While wrapped lines remain below the box the text scrolls one line; once the last
            // line is reached, the next dialogue entry follows.
            if (textLines.size() - 1 <= textScroll)
            {
                dialogLine++;
                // After a scene's last entry: scene 0 leads to scene 1, scene 1 to the second
                // location title and then a level start, and scenes 2 to 4 back to gameplay.
                if (dialogLine >= dialogueLines[dialogScene + 1].length)
                {
                    switch (dialogScene)
                    {
                    case 0:
                        dialogScene = 1;
                        dialogLine = 0;
                        wrapText(dialogueLines[2][0], gmm);
                        break;

                    case 1:
                        gameState = 12;
                        locationIndex = 1;
                        break;

                    case 2:
                    case 3:
                    case 4:
                        gameState = 1;
                        // Clearing the keys stops the key that closed the dialogue from also
                        // acting as gameplay input.
                        MainCanvas.clearKeys();
                        player.setAnimIndex(0);
                        break;

                    default:
                        break;
                    }
                }
                else
                {
                    wrapText(dialogueLines[dialogScene + 1][dialogLine], gmm);
                }
            }
            else
            {
                textScroll++;
            }
            stateTimer = 0;
            break;

        case 11: //scrolling story text
        {
            clearScreen(gmm);
            MainCanvas.drawImagePart(gmm, MainScreen.softKeyImage, 165, 196, 24, 0, 12, 11);
            // The opening story swaps its header picture to the second half of images[52] once the
            // scroll passes 220.
            switch (endingIndex)
            {
            case 0:
                if (textScroll < 220)
                {
                    MainCanvas.drawImagePart(gmm, images[52], 3, 3, 0, 0, 170, 45);
                    break;
                }
                MainCanvas.drawImagePart(gmm, images[52], 3, 3, 170, 0, 170, 45);
                break;

            case 1:
                MainCanvas.drawImagePart(gmm, images[54], 0, 0, 0, 0, 176, 90);
                break;

            default:
                break;
            }
            int top = 45;
            if (endingIndex == 1)
            {
                top = 90;
            }
            // Each text row is the small font's height plus 4 px.
            int lineHeight = smallFont.getHeight() + 4;
            int line = textScroll / lineHeight - 5;
            // With the text starting 45 px down and 16-px rows, (208 - 60) / 16 gives 9 rows.
            int rows = (208 - (top + 15)) / lineHeight;
            gmm.setClip(0, top + 10, 176, 208 - (top + 20));
            for (int row = 0; row < rows; row++)
            {
                // 11 - textScroll % lineHeight shifts rows upward pixel by pixel between
                // whole-line steps.
                int y = top + 10 + row * lineHeight + (11 - textScroll % lineHeight);
                // Rows inside the band from top + 10 to y 170 are white; rows sliding past its
                // edges are grey.
                if (y >= top + 10 && y <= 170)
                {
                    gmm.setColor(0xffffff);
                }
                else
                {
                    gmm.setColor(0x808080);
                }
                if (line >= 0)
                {
                    // Line numbers wrap modulo the line count, so the text loops behind its
                    // trailing blank lines.
                    line %= textLines.size();
                    String s = (String) textLines.elementAt(line);
                    gmm.setFont(smallFont);
                    gmm.drawString(s, 8, y, 0);
                }
                line++;
            }
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
            {
                textLines = null;
                // The opening story leads to the first location title; the ending records the
                // score and goes to name entry or the main screen.
                if (endingIndex == 0)
                {
                    stopSound();
                    gameState = 12;
                    locationIndex = 0;
                    stateTimer = 0;
                }
                else
                if (endingIndex == 1)
                {
                    if (recordScore() != -1)
                    {
                        gameState = 9;
                    }
                    else
                    {
                        running = false;
                        MainScreen.screen = MainScreen.SCREEN_MAIN;
                        gmm.setClip(0, 0, 176, 208);
                    }
                }
            }
            // The scroll stops at 230 and the text holds there until the right soft key.
            if (textScroll < 230)
            {
                textScroll++;
            }
            break;
        }

        case 12: //location name display
            gmm.setFont(boldFont);
            clearScreen(gmm);
            MainCanvas.drawImagePart(gmm, MainScreen.softKeyImage, 165, 196, 24, 0, 12, 11);
            gmm.setColor(0xffffff);
            for (int i = 0; i < locationNames[locationIndex].length; i++)
            {
                gmm.drawString(locationNames[locationIndex][i], 88, 60 + i * 20, Graphics.HCENTER | Graphics.TOP);
            }

            // The title stays up for 120 frames unless the right soft key skips it.
            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) == 0L && stateTimer <= 120)
            {
                break;
            }
            switch (locationIndex)
            {
            case 0:
                gameState = 10;
                dialogScene = 0;
                dialogLine = 0;
                wrapText(dialogueLines[1][0], gmm);
                stateTimer = 0;
                // The returns in this switch skip the stateTimer++ at the end of renderFrame, so
                // each branch counts the frame itself.
                stateTimer++;
                return;

            case 1:
                gameState = 4;
                stateTimer = 0;
                stateTimer++;
                return;

            default:
                stateTimer++;
                return;
            }

        case 13: //intro ride
        {
            stateTimer++;
            drawBackground(gmm);
            gmm.setClip(0, 0, 176, 208);
            gmm.setColor(0);
            gmm.fillRect(0, 0, 176, 24);
            gmm.fillRect(0, 183, 176, 24);
            // The view scrolls 16 px per frame while the riders move 18 px, so they gain 2 px per
            // frame on screen.
            TileMap.viewX += 16;
            for (int i = 0; i < introCount; i++)
            {
                introActors[i].move(18, 0);
                introActors[i].applyMotion();
                introActors[i].drawAt(introActors[i].posX - TileMap.viewX, introActors[i].posY - TileMap.viewY);
            }
            // stateTimer rises twice per frame in this state, so the ride ends about 200 frames
            // after a level start; the view goes back to 0 so gameplay starts at the beginning of
            // the map.
            if (stateTimer > 400)
            {
                stopSound();
                gameState = 1;
                stateTimer = 0;
                TileMap.viewX = 0;
                introPlays++;
            }
            break;
        }

        default:
            break;
        }
        stateTimer++;
    }

    /**
     * Music loops for Integer.MAX_VALUE repeats; while it plays, playSound refuses every other
     * sound.
     */
    static void playMusic(int index)
    {
        if (!soundOff)
        {
            playSound(index, Integer.MAX_VALUE);
        }
    }

    /**
     * Effects play once and are skipped when sound is off.
     */
    static void playEffect(int index)
    {
        if (!soundOff)
        {
            playSound(index, 1);
        }
    }

    /**
     * Runs group 8: effects with animation 0, 1 or 14 are released when their animation ends,
     * animation 6 runs updateFollower, and every effect advances its motion.
     */
    private void updateEffects()
    {
        int seen = 0;
        for (int slot = 0; seen < groupCounts[8] && slot < actorGroups[8].length; slot++)
        {
            Sprite sprite = actorGroups[8][slot];
            if (sprite == null)
            {
                continue;
            }
            seen++;
            switch (sprite.animIndex)
            {
            case 0:
            case 1:
            case 14:
                // On level 0 effects drift 23 px per frame, almost the 24-px scroll, so they stay
                // near where they appeared.
                if (levelIndex == 0)
                {
                    sprite.move(23, 0);
                }
                if (sprite.isAnimDone())
                {
                    removeFromGroup(sprite);
                    releaseActor(sprite);
                }
                break;

            case 6:
                updateFollower(sprite);
                break;

            default:
                break;
            }
            // Motion is applied even to an effect removed just above, which keeps its last frame
            // consistent.
            sprite.applyMotion();
        }
    }

    /**
     * Resolves hits in both directions between the player and one enemy. Attack frames carry bit 4
     * in player.flags. Enemies in phase 8 or above cannot be hit.
     */
    private void checkCombat(Sprite enemy)
    {
        if ((player.player.flags & 4) != 0 && enemy.phase < 8 && tryHit(player, enemy))
        {
            // While player.player.tick is above 0, a hit by animation 6 stops here with tryHit's
            // damage already taken but with no reaction or combo.
            if (player.animIndex == 6 && player.player.tick > 0)
            {
                return;
            }
            targetActor = enemy;
            comboHit = true;
            registerCombo();
            // Heavy attacks set hitCount to 3, which forces a knockdown below, as does a lethal
            // hit; animation 6 on frame 2 then overrides both with 1, a stagger.
            if (player.animIndex == 9 || player.animIndex == 8 || player.animIndex == 7 || player.animIndex == 5
                    || player.animIndex == 6 && player.player.frameIdx == 6)
            {
                enemy.hitCount = 3;
            }
            if (enemy.health <= 0)
            {
                enemy.hitCount = 3;
            }
            if (player.animIndex == 6 && player.player.frameIdx == 2)
            {
                enemy.hitCount = 1;
            }
            // Two light hits stagger and the third knocks down: hitCount goes 0 to 1, 1 to 2, and
            // at 2 the knockdown branch runs and resets it to 0.
            if (enemy.hitCount < 2)
            {
                playEffect(2);
                enemy.phase = 9;
                enemy.phaseTimer = 0;
                spawnActor(new int[]
                {
                    9, 1, 4 | ~(enemy.flipFlags & 1), enemy.posX, enemy.posY - 30, 0, 0, 0, 0
                });
                enemy.setAnimIndex(4);
                enemy.hitCount++;
            }
            else
            {
                if (enemy.health > 0)
                {
                    playEffect(2);
                }
                else
                if (enemy.defId != 3 && enemy.defId != 6 && enemy.defId != 8)
                {
                    playEffect(3);
                }
                else
                {
                    playEffect(4);
                }
                spawnActor(new int[]
                {
                    9, 0, 4 | ~(enemy.flipFlags & 1), enemy.posX, enemy.posY - 30, 0, 0, 0, 0
                });
                enemy.phase = 10;
                enemy.phaseTimer = 0;
                enemy.setAnimIndex(5);
                enemy.hitCount = 0;
            }
        }
        // The enemy's attack frames carry bit 4 in its own player.flags; the player can only be
        // hit in phases 1 to 4.
        if ((enemy.player.flags & 4) != 0 && player.phase < 5 && player.phase > 0 && tryHit(enemy, player))
        {
            // Being hit raises rage by one, up to 30.
            if (rage < 30)
            {
                rage++;
            }
            targetActor = enemy;
            // When the attacker's facing bit is clear, the player's bit is set; otherwise the
            // player's facing is left as it was.
            player.flipFlags |= (enemy.flipFlags & 1) != 0 ? 0 : 1;
            player.setPhase(6);
            spawnActor(new int[]
            {
                9, 1, 4 | ~(player.flipFlags & 1), player.posX, player.posY - 30, 0, 0, 0, 0
            });
            // As with enemies, the player staggers twice and falls on the third hit; updatePlayer
            // phase 6 runs both animations.
            if (player.hitCount < 2)
            {
                player.setAnimIndex(11);
                player.hitCount++;
            }
            else
            {
                player.setAnimIndex(12);
                player.hitCount = 0;
            }
        }
    }

    /**
     * State machine for the first boss, keyed by phase: 0 waits to enter the view, 1 chooses, 2
     * lines up vertically before a charge, 3 keeps a middle distance, 4 and 5 run attacks, 6 walks
     * back into view, 8 dies, 9 staggers and 10 is knocked down. The boss always faces the player,
     * and distances are Manhattan: dx 50 and dy 20 give 70.
     */
    private void updateFirstBoss(Sprite sprite)
    {
        if (sprite.posX > player.posX)
        {
            sprite.flipFlags |= 1;
        }
        else
        {
            sprite.flipFlags &= 0xfe;
        }
        int dx = sprite.posX - player.posX;
        int dy = sprite.posY - player.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        switch (sprite.phase)
        {
        case 0:
            // The boss wakes when it is less than 140 px from the view's left edge.
            if (sprite.posX - TileMap.viewX < 140)
            {
                sprite.phase = 1;
            }
            break;

        case 1:
            // Close and roughly level with the player, it attacks with animation 2; an 88 to 120
            // distance sets up a charge; anything else goes to repositioning.
            if (dist < 64 && Math.abs(dy) < 24)
            {
                sprite.setAnimIndex(2);
                sprite.phase = 5;
                break;
            }
            if (dist > 88 && dist < 120)
            {
                sprite.phase = 2;
                sprite.setAnimIndex(1);
                break;
            }
            sprite.phase = 3;
            sprite.setAnimIndex(1);
            break;

        case 2:
            // Steps of 2 px until dy is exactly 0, then the charge animation 3 starts.
            if (dy != 0)
            {
                sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                moveActor(sprite, 2);
                break;
            }
            sprite.phase = 4;
            sprite.setAnimIndex(3);
            sprite.phaseTimer = 0;
            break;

        case 3:
            // Repositioning needs the boss inside the view and below map y 130; otherwise phase 6
            // brings it back.
            if (sprite.posX > TileMap.viewX && sprite.posX < TileMap.viewX + 176 && sprite.posY > 130 && sprite.posY < TileMap.mapPixelHeight)
            {
                // At 120 or more it closes in along the larger axis; at 88 or less it backs off;
                // in between it returns to phase 1, which then sets up the charge.
                if (dist >= 120)
                {
                    if (Math.abs(dx) > Math.abs(dy))
                    {
                        sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
                        moveActor(sprite, 4);
                        break;
                    }
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    moveActor(sprite, 2);
                    break;
                }
                if (dist <= 88)
                {
                    if (Math.abs(dx) > Math.abs(dy))
                    {
                        sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                        moveActor(sprite, 4);
                        break;
                    }
                    sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
                    moveActor(sprite, 2);
                    break;
                }
                sprite.phase = 1;
                sprite.setAnimIndex(0);
                break;
            }
            sprite.phase = 6;
            sprite.setAnimIndex(1);
            sprite.phaseTimer = 0;
            break;

        case 4:
            if (sprite.isAnimDone())
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            break;

        case 5:
            if (sprite.isAnimDone())
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            break;

        case 6:
            // walk back into the visible area
            if (sprite.posX > TileMap.viewX && sprite.posX < TileMap.viewX + 176)
            {
                if (sprite.posY > 130 && sprite.posY < TileMap.mapPixelHeight)
                {
                    // already inside, keep direction
                }
                else
                if (sprite.posY >= 130 && sprite.posY <= TileMap.mapPixelHeight && sprite.phaseTimer < 6)
                {
                    sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                }
                else
                {
                    sprite.phaseTimer = 0;
                    sprite.mode = sprite.posY <= 130 ? (byte) 2 : (byte) 1;
                }
            }
            else
            if (sprite.posX >= TileMap.viewX && sprite.posX <= TileMap.viewX + 176 && sprite.phaseTimer < 6)
            {
                sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
            }
            else
            {
                sprite.phaseTimer = 0;
                sprite.mode = sprite.posX <= TileMap.viewX ? (byte) 4 : (byte) 3;
            }
            // Each leg lasts up to 10 frames, then the boss decides again in phase 1; phaseTimer
            // is reset whenever the chosen axis changes.
            if (sprite.phaseTimer < 10)
            {
                if (sprite.mode < 3)
                {
                    moveActor(sprite, 2);
                }
                else
                {
                    moveActor(sprite, 4);
                }
            }
            else
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            sprite.phaseTimer++;
            break;

        case 8:
            if (sprite.isAnimDone())
            {
                // killActor lowers enemiesRemaining, scores and frees the sprite.
                killActor(sprite);
            }
            break;

        case 9:
            if (sprite.isAnimDone())
            {
                sprite.setAnimIndex(0);
                sprite.phase = 1;
            }
            break;

        // When the knockdown ends the boss gets up if it has health, otherwise plays the death
        // animation 6; the arc runs only for the first 8 animation frames.
        case 10:
            if (sprite.isAnimDone())
            {
                if (sprite.health > 0)
                {
                    sprite.setAnimIndex(0);
                    sprite.phase = 1;
                    break;
                }
                sprite.setAnimIndex(6);
                sprite.phase = 8;
                sprite.phaseTimer = 0;
                break;
            }
            if (sprite.player.frameIdx < 8)
            {
                applyGravity(sprite);
            }
            break;

        default:
            break;
        }
        sprite.applyMotion();
    }

    /**
     * Same phase layout as updateFirstBoss with closer ranges, 4 and 8 px steps, a random attack
     * chance and death animation 7; phase 0 waits on the clock instead of position.
     */
    private void updateSecondBoss(Sprite sprite)
    {
        if (sprite.posX > player.posX)
        {
            sprite.flipFlags |= 1;
        }
        else
        {
            sprite.flipFlags &= 0xfe;
        }
        int dx = sprite.posX - player.posX;
        int dy = sprite.posY - player.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        switch (sprite.phase)
        {
        case 0:
            // The boss wakes at 35, the value at which updateScene also stops sending level-3
            // reinforcements.
            if (timeLeft <= 35)
            {
                sprite.phase = 1;
            }
            break;

        case 1:
            // Within 50 px and nearly level, the boss may attack; between 50 and 72 it sets up a
            // charge; otherwise it repositions.
            if (dist <= 50 && Math.abs(dy) < 8)
            {
                // Even in range, the boss attacks only when randomRange(0, 100) exceeds 80.
                // Otherwise it tries again next frame.
                if (MainCanvas.randomRange(0, 100) > 80)
                {
                    sprite.setAnimIndex(3);
                    sprite.phase = 5;
                }
                break;
            }
            if (dist > 50 && dist < 72)
            {
                sprite.phase = 2;
                sprite.setAnimIndex(2);
                break;
            }
            sprite.phase = 3;
            sprite.setAnimIndex(2);
            break;

        case 2:
            // The charge setup first closes dy to within 4 px, then dx to within 40, then starts
            // animation 6.
            if (Math.abs(dy) > 4)
            {
                sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                moveActor(sprite, 4);
                break;
            }
            if (Math.abs(dx) > 40)
            {
                sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
                moveActor(sprite, 8);
                break;
            }
            sprite.phase = 4;
            sprite.setAnimIndex(6);
            sprite.phaseTimer = 0;
            break;

        case 3:
            if (sprite.posX > TileMap.viewX && sprite.posX < TileMap.viewX + 176 && sprite.posY > 130 && sprite.posY < TileMap.mapPixelHeight)
            {
                // Unlike the first boss it never backs off: under 72 px it simply decides again.
                if (dist >= 72)
                {
                    if (Math.abs(dx) > Math.abs(dy))
                    {
                        sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
                        moveActor(sprite, 8);
                        break;
                    }
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    moveActor(sprite, 4);
                    break;
                }
                sprite.phase = 1;
                sprite.setAnimIndex(0);
                break;
            }
            sprite.phase = 6;
            sprite.setAnimIndex(2);
            sprite.phaseTimer = 0;
            break;

        case 4:
            if (sprite.isAnimDone())
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            break;

        case 5:
            if (sprite.isAnimDone())
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            break;

        case 6:
            // walk back into the visible area
            if (sprite.posX > TileMap.viewX && sprite.posX < TileMap.viewX + 176)
            {
                if (sprite.posY > 112 && sprite.posY < TileMap.mapPixelHeight)
                {
                    // already inside, keep direction
                }
                else
                if (sprite.posY >= 112 && sprite.posY <= TileMap.mapPixelHeight && sprite.phaseTimer < 6)
                {
                    sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                }
                else
                {
                    sprite.phaseTimer = 0;
                    sprite.mode = sprite.posY <= 112 ? (byte) 2 : (byte) 1;
                }
            }
            else
            if (sprite.posX >= TileMap.viewX && sprite.posX <= TileMap.viewX + 176 && sprite.phaseTimer < 6)
            {
                sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
            }
            else
            {
                sprite.phaseTimer = 0;
                sprite.mode = sprite.posX <= TileMap.viewX ? (byte) 4 : (byte) 3;
            }
            if (sprite.phaseTimer < 10)
            {
                if (sprite.mode < 3)
                {
                    moveActor(sprite, 4);
                }
                else
                {
                    moveActor(sprite, 8);
                }
            }
            else
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            sprite.phaseTimer++;
            break;

        case 8:
            if (sprite.isAnimDone())
            {
                killActor(sprite);
            }
            break;

        case 9:
            if (sprite.isAnimDone())
            {
                sprite.setAnimIndex(0);
                sprite.phase = 1;
            }
            break;

        case 10:
            if (sprite.isAnimDone())
            {
                if (sprite.health > 0)
                {
                    sprite.setAnimIndex(0);
                    sprite.phase = 1;
                    break;
                }
                sprite.setAnimIndex(7);
                sprite.phase = 8;
                sprite.phaseTimer = 0;
                break;
            }
            if (sprite.player.frameIdx < 8)
            {
                applyGravity(sprite);
            }
            break;

        default:
            break;
        }
        sprite.applyMotion();
    }

    /**
     * Same phase layout as updateFirstBoss with ranges of 48, 72 and 96 and its own animations;
     * its charge in phase 4 lunges toward the player during the animation, and it dies with
     * animation 8.
     */
    private void updateFinalBoss(Sprite sprite)
    {
        if (sprite.posX > player.posX)
        {
            sprite.flipFlags |= 1;
        }
        else
        {
            sprite.flipFlags &= 0xfe;
        }
        int dx = sprite.posX - player.posX;
        int dy = sprite.posY - player.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        switch (sprite.phase)
        {
        case 0:
            // The boss wakes when it is less than 150 px from the view's left edge.
            if (sprite.posX - TileMap.viewX < 150)
            {
                sprite.phase = 1;
            }
            break;

        case 1:
            // Within 48 px and roughly level it attacks with animation 7; between 72 and 96 it
            // sets up a charge.
            if (dist < 48 && Math.abs(dy) < 24)
            {
                sprite.setAnimIndex(7);
                sprite.phase = 5;
                break;
            }
            if (dist > 72 && dist < 96)
            {
                sprite.phase = 2;
                sprite.setAnimIndex(2);
                break;
            }
            sprite.phase = 3;
            sprite.setAnimIndex(2);
            break;

        case 2:
            if (dy != 0)
            {
                sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                moveActor(sprite, 2);
                break;
            }
            sprite.phase = 4;
            sprite.setAnimIndex(6);
            sprite.phaseTimer = 0;
            break;

        case 3:
            if (sprite.posX > TileMap.viewX && sprite.posX < TileMap.viewX + 176 && sprite.posY > 130 && sprite.posY < TileMap.mapPixelHeight)
            {
                if (dist >= 96)
                {
                    if (Math.abs(dx) > Math.abs(dy))
                    {
                        sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
                        sprite.setAnimIndex(3);
                        moveActor(sprite, 4);
                        break;
                    }
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    sprite.setAnimIndex(2);
                    moveActor(sprite, 2);
                    break;
                }
                if (dist <= 72)
                {
                    if (Math.abs(dx) > Math.abs(dy))
                    {
                        sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                        sprite.setAnimIndex(2);
                        moveActor(sprite, 4);
                        break;
                    }
                    sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
                    sprite.setAnimIndex(2);
                    moveActor(sprite, 2);
                    break;
                }
                sprite.phase = 1;
                sprite.setAnimIndex(0);
                break;
            }
            sprite.phase = 6;
            sprite.setAnimIndex(2);
            sprite.phaseTimer = 0;
            break;

        case 4:
            // The lunge always heads for the player: dx above 0 means the boss is to the right, so
            // it moves left.
            sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
            // The lunge moves 6 px on animation frame 5 and 4 px on frame 7.
            if (sprite.player.frameIdx == 5)
            {
                moveActor(sprite, 6);
            }
            else
            if (sprite.player.frameIdx == 7)
            {
                moveActor(sprite, 4);
            }
            if (sprite.isAnimDone())
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            break;

        case 5:
            if (sprite.isAnimDone())
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            break;

        case 6:
            // walk back into the visible area
            if (sprite.posX > TileMap.viewX && sprite.posX < TileMap.viewX + 176)
            {
                if (sprite.posY > 112 && sprite.posY < TileMap.mapPixelHeight)
                {
                    // already inside, keep direction
                }
                else
                if (sprite.posY >= 112 && sprite.posY <= TileMap.mapPixelHeight && sprite.phaseTimer < 6)
                {
                    sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                }
                else
                {
                    sprite.phaseTimer = 0;
                    sprite.mode = sprite.posY <= 112 ? (byte) 2 : (byte) 1;
                }
            }
            else
            if (sprite.posX >= TileMap.viewX && sprite.posX <= TileMap.viewX + 176 && sprite.phaseTimer < 6)
            {
                sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
            }
            else
            {
                sprite.phaseTimer = 0;
                sprite.mode = sprite.posX <= TileMap.viewX ? (byte) 4 : (byte) 3;
            }
            if (sprite.phaseTimer < 10)
            {
                if (sprite.mode < 3)
                {
                    moveActor(sprite, 2);
                }
                else
                {
                    moveActor(sprite, 4);
                }
            }
            else
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
            }
            sprite.phaseTimer++;
            break;

        case 8:
            if (sprite.isAnimDone())
            {
                killActor(sprite);
            }
            break;

        case 9:
            if (sprite.isAnimDone())
            {
                sprite.setAnimIndex(0);
                sprite.phase = 1;
            }
            break;

        case 10:
            if (sprite.isAnimDone())
            {
                if (sprite.health > 0)
                {
                    sprite.setAnimIndex(0);
                    sprite.phase = 1;
                    break;
                }
                sprite.setAnimIndex(8);
                sprite.phase = 8;
                sprite.phaseTimer = 0;
                break;
            }
            if (sprite.player.frameIdx < 8)
            {
                applyGravity(sprite);
            }
            break;

        default:
            break;
        }
        sprite.applyMotion();
    }

    /**
     * Runs the camera markers of group 7. Each marker caps the scroll so the view's right edge
     * stops at its x; once no counted enemy remains, the marker spawns a subtype-6 effect in view,
     * lifts the cap to the map's end and leaves the group.
     */
    private void updateCameraMarkers()
    {
        int seen = 0;
        for (int slot = 0; seen < groupCounts[7] && slot < actorGroups[7].length; slot++)
        {
            Sprite sprite = actorGroups[7][slot];
            if (sprite == null)
            {
                continue;
            }
            seen++;
            // the marker holds the camera until all enemies are gone
            if (enemiesRemaining == 0)
            {
                int[] info = new int[9];
                info[0] = 9;
                info[1] = 6;
                info[2] = 4;
                info[3] = TileMap.viewX + 150;
                info[4] = TileMap.viewY + 30 + hudHeight;
                info[5] = 0;
                info[6] = 0;
                info[7] = 0;
                info[8] = 0;
                spawnActor(info);
                // The cap goes back to the full map, so the camera can follow the player again.
                cameraMaxX = TileMap.mapPixelWidth - 176;
                // Markers are not pooled, so leaving the group is all the cleanup they need.
                removeFromGroup(sprite);
            }
            else
            {
                // A marker at x 400 caps cameraMaxX at 224; with several markers in the group, the
                // last one seen sets the cap.
                cameraMaxX = sprite.posX - 176;
            }
        }
    }

    private void updateScenery()
    {
    }

    /**
     * Extends or restarts the hit chain from wall-clock time: hits at 0, 800 and 1500 ms count 1,
     * 2 and 3, and a hit at 3000 ms starts again at 1. Only chained hits raise rage and reset the
     * display timer.
     */
    void registerCombo()
    {
        long now = System.currentTimeMillis();
        if (now - lastHitTime < 1200L)
        {
            comboCount++;
            comboTimer = 50;
            if (rage < 30)
            {
                rage++;
            }
        }
        else
        {
            comboCount = 1;
        }
        lastHitTime = now;
    }

    /**
     * Runs group 2: resolves combat with the player, then the behaviour chosen by defId.
     */
    private void updateEnemies()
    {
        int seen = 0;
        for (int slot = 0; seen < groupCounts[2] && slot < actorGroups[2].length; slot++)
        {
            Sprite sprite = actorGroups[2][slot];
            if (sprite == null)
            {
                continue;
            }
            seen++;
            // defId 5 is a rider, which handles its own hits in updateRider.
            if (sprite.defId != 5)
            {
                checkCombat(sprite);
            }
            switch (sprite.defId)
            {
            case 1:
                updateGrunt(sprite);
                break;

            case 2:
                updateGrunt(sprite);
                break;

            case 3:
                updateRunner(sprite);
                break;

            case 5:
                updateRider(sprite);
                break;

            case 6:
                updateFirstBoss(sprite);
                break;

            case 7:
                updateSecondBoss(sprite);
                break;

            case 8:
                updateFinalBoss(sprite);
                break;

            case 11:
                updateScenery();
                break;

            default:
                break;
            }
        }
    }

    /**
     * State machine for a basic enemy: it waits a random time, chooses between lining up
     * vertically and approaching, closes in and attacks with random chances, and reacts to
     * staggers, knockdowns and death. Random tests use MainCanvas.randomRange.
     */
    private void updateGrunt(Sprite sprite)
    {
        if (sprite == null)
        {
            return;
        }
        // A dying enemy in phase 8 keeps the facing it fell with.
        if (sprite.phase != 8)
        {
            if (sprite.posX > player.posX)
            {
                sprite.flipFlags |= 1;
            }
            else
            {
                sprite.flipFlags &= 0xfe;
            }
        }
        int dx = sprite.posX - player.posX;
        int dy = sprite.posY - player.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        switch (sprite.phase)
        {
        case 0:
            sprite.phase = 1;
            // A random start delay keeps enemies that spawn together from moving in step.
            sprite.phaseTimer = (short) MainCanvas.randomRange(0, 30);
            break;

        case 1:
            if (sprite.phaseTimer <= 0)
            {
                // When far and offset mostly vertically (|dy| at least twice |dx|, or dx 0), it
                // lines up first in phase 3; otherwise it approaches in phase 2.
                if (dist > 32 && (dx == 0 || Math.abs(dy) / Math.abs(dx) >= 2))
                {
                    sprite.phase = 3;
                    sprite.setAnimIndex(1);
                    break;
                }
                sprite.phase = 2;
                break;
            }
            sprite.phaseTimer--;
            break;

        case 2:
            // Beyond 88 it closes in along the larger axis, running at 8 px beyond 96 and walking
            // at 4 px otherwise; under 72 it backs off at 2 px.
            if (dist > 88)
            {
                if (Math.abs(dx) > Math.abs(dy))
                {
                    sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
                }
                else
                {
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                }
                if (dist > 96)
                {
                    moveActor(sprite, 8);
                    sprite.setAnimIndex(2);
                    break;
                }
                moveActor(sprite, 4);
                sprite.setAnimIndex(1);
                break;
            }
            if (dist < 72)
            {
                if (Math.abs(dx) > Math.abs(dy))
                {
                    sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                }
                else
                {
                    sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
                }
                moveActor(sprite, 2);
                sprite.setAnimIndex(7);
                break;
            }
            // Between 72 and 88 it engages when randomRange(0, 100) exceeds 30, or else idles for
            // a random 10 to 50 frames.
            if (MainCanvas.randomRange(0, 100) > 30)
            {
                sprite.phase = 4;
                sprite.setAnimIndex(1);
                break;
            }
            sprite.phase = 1;
            sprite.setAnimIndex(0);
            sprite.phaseTimer = (short) MainCanvas.randomRange(10, 50);
            break;

        case 3:
        {
            // ratio is the integer |dy| / |dx|: 1 moves both ways by 2 px, 0 moves vertically by 4
            // px, and 2 or more, or dx 0, moves horizontally by 4 px.
            int ratio = 0;
            if (dx != 0)
            {
                ratio = Math.abs(dy) / Math.abs(dx);
            }
            if (dx != 0 && ratio < 2)
            {
                if (ratio >= 1)
                {
                    // The horizontal direction comes from whether player.posX is beyond 88, not
                    // from dx.
                    sprite.mode = player.posX > 88 ? (byte) 3 : (byte) 4;
                    moveActor(sprite, 2);
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    moveActor(sprite, 2);
                }
                else
                {
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    moveActor(sprite, 4);
                }
            }
            else
            {
                sprite.mode = player.posX > 88 ? (byte) 3 : (byte) 4;
                moveActor(sprite, 4);
            }
            // Lining up ends once the enemy is within 8 px vertically.
            if (Math.abs(dy) < 8)
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
                sprite.phaseTimer = (short) MainCanvas.randomRange(0, 10);
            }
            break;
        }

        case 4:
        {
            // It closes to within 32 px horizontally and 6 px vertically; once no step was needed,
            // it may start attack animation 3; beyond 100 it gives up and waits.
            int idle = 1;
            if (dist > 100)
            {
                sprite.phase = 1;
                sprite.phaseTimer = 0;
                break;
            }
            if (dx > 32)
            {
                idle = 0;
                sprite.mode = 3;
                moveActor(sprite, 2);
            }
            else
            if (dx < -32)
            {
                idle = 0;
                sprite.mode = 4;
                moveActor(sprite, 2);
            }
            if (dy > 6)
            {
                idle = 0;
                sprite.mode = 1;
                moveActor(sprite, 2);
            }
            else
            if (dy < -6)
            {
                idle = 0;
                sprite.mode = 2;
                moveActor(sprite, 2);
            }
            if (idle != 0 && MainCanvas.randomRange(0, 100) > 60)
            {
                sprite.phase = 5;
                sprite.setAnimIndex(3);
            }
            break;
        }

        case 5:
            if (sprite.isAnimDone())
            {
                // Once the attack ends, a still-close enemy may repeat it; otherwise it idles for
                // 10 to 50 frames.
                if (MainCanvas.randomRange(0, 100) > 50 && dist < 32)
                {
                    sprite.setAnimIndex(3);
                    break;
                }
                sprite.phase = 1;
                sprite.phaseTimer = (short) MainCanvas.randomRange(10, 50);
                sprite.setAnimIndex(0);
            }
            break;

        case 8:
            // The body stays for 25 frames before killActor removes it.
            sprite.phaseTimer++;
            if (sprite.phaseTimer > 24)
            {
                killActor(sprite);
            }
            break;

        case 9:
            if (sprite.isAnimDone())
            {
                sprite.setAnimIndex(0);
                sprite.phase = 1;
            }
            break;

        case 10:
            if (sprite.isAnimDone())
            {
                if (sprite.health > 0)
                {
                    sprite.setAnimIndex(0);
                    sprite.phase = 1;
                    break;
                }
                sprite.setAnimIndex(6);
                sprite.phase = 8;
                sprite.phaseTimer = 0;
                break;
            }
            if (sprite.player.frameIdx < 8)
            {
                applyGravity(sprite);
            }
            break;

        default:
            break;
        }
        sprite.applyMotion();
    }

    private void updatePatrol(Sprite sprite)
    {
        if (sprite == null)
        {
            return;
        }
        if (frameCounter % 200 == 50)
        {
            if (sprite.animIndex < 1)
            {
                sprite.setAnimIndex(sprite.animIndex + 1);
            }
            else
            {
                sprite.setAnimIndex(0);
            }
        }
        if (sprite.animIndex == 0)
        {
            if (sprite.mode == 4)
            {
                if (sprite.posX >= 170)
                {
                    sprite.mode = 3;
                }
                sprite.move(4, 0);
            }
            else
            if (sprite.mode == 3)
            {
                if (sprite.posX <= 10)
                {
                    sprite.mode = 4;
                }
                sprite.move(-4, 0);
            }
        }
    }

    /**
     * Variant of updateGrunt that moves faster, always runs with animation 2, and faces its
     * movement direction except while waiting or engaging, when it turns toward the player.
     */
    private void updateRunner(Sprite sprite)
    {
        if (sprite == null)
        {
            return;
        }
        if (sprite.phase != 8)
        {
            // Mode 3 is leftward movement, so the sprite faces left while moving that way.
            if (sprite.mode == 3)
            {
                sprite.flipFlags |= 1;
            }
            else
            {
                sprite.flipFlags &= 0xfe;
            }
        }
        int dx = sprite.posX - player.posX;
        int dy = sprite.posY - player.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        switch (sprite.phase)
        {
        case 0:
            sprite.phase = 1;
            sprite.phaseTimer = (short) MainCanvas.randomRange(0, 30);
            break;

        case 1:
            // While waiting it faces the player instead of its last movement.
            if (sprite.posX > player.posX)
            {
                sprite.flipFlags |= 1;
            }
            else
            {
                sprite.flipFlags &= 0xfe;
            }
            if (sprite.phaseTimer <= 0)
            {
                if (dist > 32 && (dx == 0 || Math.abs(dy) / Math.abs(dx) >= 2))
                {
                    sprite.phase = 3;
                    sprite.setAnimIndex(2);
                    break;
                }
                sprite.phase = 2;
                break;
            }
            sprite.phaseTimer--;
            break;

        case 2:
            if (dist > 88)
            {
                if (Math.abs(dx) > Math.abs(dy))
                {
                    sprite.mode = dx > 0 ? (byte) 3 : (byte) 4;
                }
                else
                {
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                }
                // Runs at 8 px when far and retreats at 6 px when too close, faster than the basic
                // enemy.
                moveActor(sprite, 8);
                sprite.setAnimIndex(2);
                break;
            }
            if (dist < 72)
            {
                if (Math.abs(dx) > Math.abs(dy))
                {
                    sprite.mode = dx > 0 ? (byte) 4 : (byte) 3;
                }
                else
                {
                    sprite.mode = dy > 0 ? (byte) 2 : (byte) 1;
                }
                moveActor(sprite, 6);
                sprite.setAnimIndex(2);
                break;
            }
            if (MainCanvas.randomRange(0, 100) > 30)
            {
                sprite.phase = 4;
                sprite.setAnimIndex(2);
                break;
            }
            sprite.phase = 1;
            sprite.setAnimIndex(0);
            sprite.phaseTimer = (short) MainCanvas.randomRange(10, 50);
            break;

        case 3:
        {
            int ratio = 0;
            if (dx != 0)
            {
                ratio = Math.abs(dy) / Math.abs(dx);
            }
            if (dx != 0 && ratio < 2)
            {
                if (ratio >= 1)
                {
                    sprite.mode = player.posX > 88 ? (byte) 3 : (byte) 4;
                    moveActor(sprite, 3);
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    moveActor(sprite, 3);
                }
                else
                {
                    sprite.mode = dy > 0 ? (byte) 1 : (byte) 2;
                    moveActor(sprite, 6);
                }
            }
            else
            {
                sprite.mode = player.posX > 88 ? (byte) 3 : (byte) 4;
                moveActor(sprite, 6);
            }
            if (Math.abs(dy) < 8)
            {
                sprite.phase = 1;
                sprite.setAnimIndex(0);
                sprite.phaseTimer = (short) MainCanvas.randomRange(0, 10);
            }
            break;
        }

        case 4:
        {
            int idle = 1;
            if (dist > 100)
            {
                sprite.phase = 1;
                sprite.phaseTimer = 0;
                break;
            }
            if (dx > 32)
            {
                idle = 0;
                sprite.mode = 3;
                moveActor(sprite, 6);
            }
            else
            if (dx < -32)
            {
                idle = 0;
                sprite.mode = 4;
                moveActor(sprite, 6);
            }
            if (dy > 6)
            {
                idle = 0;
                sprite.mode = 1;
                moveActor(sprite, 6);
            }
            else
            if (dy < -6)
            {
                idle = 0;
                sprite.mode = 2;
                moveActor(sprite, 6);
            }
            if (sprite.posX > player.posX)
            {
                sprite.flipFlags |= 1;
            }
            else
            {
                sprite.flipFlags &= 0xfe;
            }
            if (idle != 0 && MainCanvas.randomRange(0, 100) > 60)
            {
                sprite.phase = 5;
                sprite.setAnimIndex(3);
            }
            break;
        }

        case 5:
            if (sprite.isAnimDone())
            {
                if (MainCanvas.randomRange(0, 100) > 50 && dist < 32)
                {
                    sprite.setAnimIndex(3);
                    break;
                }
                sprite.phase = 1;
                sprite.phaseTimer = (short) MainCanvas.randomRange(10, 50);
                sprite.setAnimIndex(0);
            }
            break;

        case 8:
            sprite.phaseTimer++;
            if (sprite.phaseTimer > 24)
            {
                killActor(sprite);
            }
            break;

        case 9:
            if (sprite.isAnimDone())
            {
                sprite.setAnimIndex(0);
                sprite.phase = 1;
            }
            break;

        case 10:
            if (sprite.isAnimDone())
            {
                if (sprite.health > 0)
                {
                    sprite.setAnimIndex(0);
                    sprite.phase = 1;
                    break;
                }
                sprite.setAnimIndex(6);
                sprite.phase = 8;
                sprite.phaseTimer = 0;
                break;
            }
            if (sprite.player.frameIdx < 8)
            {
                applyGravity(sprite);
            }
            break;

        default:
            break;
        }
        sprite.applyMotion();
    }

    /**
     * Every enemy removal goes through here: the enemy count drops, the score rises by one, the
     * pool slot is freed and the group slot cleared.
     */
    public void killActor(Sprite sprite)
    {
        enemiesRemaining--;
        score++;
        releaseActor(sprite);
        removeFromGroup(sprite);
    }

    /**
     * Runs one level-0 rider, which travels at about the 24-px scroll speed. It bounces off the
     * player and other riders, takes the player's attacks in two bands above and below the
     * player's feet, hits the player in phase 2, and otherwise follows its phase: 0 catch up, 1
     * cruise, 5 steer to attack, 6 follow, 3 stagger, 4 and 7 fall behind and die, 9 bounce.
     */
    private void updateRider(Sprite rider)
    {
        // Riders already falling behind in phases 4 and 7 no longer bounce.
        if (rider.collidesWith(player) && rider.phase != 4 && rider.phase != 7)
        {
            separateActors(rider, player);
        }
        int seen = 0;
        for (int slot = 0; seen < groupCounts[2] && slot < actorGroups[2].length; slot++)
        {
            Sprite other = actorGroups[2][slot];
            if (other == null)
            {
                continue;
            }
            seen++;
            // Only other riders are tested; the rider itself is skipped by identity.
            if (other != rider && other.defId == 5 && (rider.collidesWith(other) && rider.phase != 4 && rider.phase != 7))
            {
                separateActors(rider, other);
            }
        }
        // A rider that is staggering or knocked out cannot be hit again.
        if (rider.phase != 4 && rider.phase != 3)
        {
            // The upper band is a 30 x 20 box ending 4 px above the player's feet; only the
            // player's animation 3, on frame 1 while in phase 1, hits there.
            if (rider.intersects(player.posX - 15, player.posY - 4 - 20, 30, 20))
            {
                if (player.phase == 1 && player.getFrame() == 1 && player.animIndex == 3)
                {
                    targetActor = rider;
                    // Each hit costs 4 health; a rider on difficulty 2 with 9 health falls on the
                    // third.
                    if ((rider.health -= 4) <= 0)
                    {
                        playEffect(3);
                        rider.phase = 4;
                        rider.phaseTimer = 0;
                        score++;
                        rider.setAnimIndex(6);
                        spawnActor(new int[]
                        {
                            9, 0, 4, rider.posX, rider.posY - 30, 0, 0, 0, 0
                        });
                    }
                    else
                    {
                        playEffect(2);
                        rider.phase = 3;
                        rider.phaseTimer = 0;
                        rider.setAnimIndex(5);
                        spawnActor(new int[]
                        {
                            9, 1, 4, rider.posX, rider.posY - 30, 0, 0, 0, 0
                        });
                    }
                }
                else
                if ((MainCanvas.keysPressed & (MainCanvas.KEY_FIRE | MainCanvas.KEY_5)) != 0L)
                {
                    // Pressing fire with a rider in a band starts the matching attack; updateRider
                    // runs after the player update, so this replaces the attack chosen there.
                    player.phase = 1;
                    player.setAnimIndex(3);
                }
            }
            else
            if (rider.intersects(player.posX - 15, player.posY + 4, 30, 10))
            {
                if (player.phase == 1 && player.getFrame() == 1 && player.animIndex == 4)
                {
                    targetActor = rider;
                    if ((rider.health -= 4) <= 0)
                    {
                        playEffect(3);
                        rider.phase = 4;
                        rider.phaseTimer = 0;
                        rider.setAnimIndex(6);
                        spawnActor(new int[]
                        {
                            9, 0, 4, rider.posX, rider.posY - 30, 0, 0, 0, 0
                        });
                        score++;
                    }
                    else
                    {
                        playEffect(2);
                        rider.phase = 3;
                        rider.phaseTimer = 0;
                        rider.setAnimIndex(5);
                        spawnActor(new int[]
                        {
                            9, 1, 4, rider.posX, rider.posY - 30, 0, 0, 0, 0
                        });
                    }
                }
                else
                if ((MainCanvas.keysPressed & (MainCanvas.KEY_FIRE | MainCanvas.KEY_5)) != 0L)
                {
                    player.phase = 1;
                    player.setAnimIndex(4);
                }
            }
        }
        // The rider hits only on frame 1 of its phase-2 attack and when the player is in either
        // band around it.
        if (rider.phase == 2 && ((player.intersects(rider.posX - 15, rider.posY - 4 - 20, 30, 20) || player.intersects(rider.posX - 15, rider.posY + 4, 30, 10)) && rider.getFrame() == 1))
        {
            targetActor = rider;
            // The player loses 4 health per hit; at 0 or below the player falls back through phase
            // 4 instead of staggering in phase 3.
            if ((player.health -= 4) <= 0)
            {
                player.phase = 4;
                player.phaseTimer = 0;
                player.setAnimIndex(6);
                spawnActor(new int[]
                {
                    9, 0, 4, player.posX, player.posY - 30, 0, 0, 0, 0
                });
            }
            else
            {
                player.phase = 3;
                player.phaseTimer = 0;
                player.setAnimIndex(5);
                spawnActor(new int[]
                {
                    9, 1, 4, player.posX, player.posY - 30, 0, 0, 0, 0
                });
            }
        }
        switch (rider.phase)
        {
        case 0:
            // Behind 60 px into the view the rider gains 2 px per frame on the scroll, past 110 it
            // loses 2 px, and in between it settles at 24 and starts cruising.
            if (rider.posX - TileMap.viewX < 60)
            {
                rider.move(26, 0);
                break;
            }
            if (rider.posX - TileMap.viewX > 110)
            {
                rider.move(22, 0);
                break;
            }
            rider.move(24, 0);
            rider.phase = 1;
            rider.phaseTimer = 0;
            break;

        case 1:
            if (rider.phaseTimer == 0)
            {
                rider.move(24, 0);
            }
            else
            {
                // After the first cruising frame the speed jitters around the scroll, so riders
                // drift slightly.
                rider.move(22 + MainCanvas.randomRange(0, 4), 0);
            }
            // Behavior 0 leaves through phase 7 after 100 frames; behavior 1 turns to attack after
            // 40.
            switch (rider.behavior)
            {
            case 0:
                if (rider.phaseTimer > 100)
                {
                    rider.phase = 7;
                }
                break;

            case 1:
                if (rider.phaseTimer > 40)
                {
                    rider.phase = 5;
                }
                break;

            default:
                break;
            }
            rider.phaseTimer++;
            break;

        case 2:
            rider.move(24, 0);
            if (rider.isAnimDone() && MainCanvas.randomRange(0, 100) > 50)
            {
                rider.phase = 6;
                rider.setAnimIndex(0);
            }
            break;

        case 3:
            // A staggered rider drops 1 px behind the scroll per frame, then catches up again from
            // phase 0.
            rider.move(23, 0);
            if (rider.isAnimDone())
            {
                rider.phase = 0;
                rider.setAnimIndex(0);
            }
            break;

        case 4:
            // A knocked-out rider loses 4 px per frame for 9 frames before phase 7.
            rider.move(20, 0);
            if (rider.phaseTimer > 8)
            {
                rider.phase = 7;
            }
            rider.phaseTimer++;
            break;

        case 5:
        {
            // The rider steers toward the player 2 px horizontally and 4 px vertically through
            // stepActor until within 16 px each way.
            rider.move(24, 0);
            int idle = 1;
            int dx = rider.posX - player.posX;
            int dy = rider.posY - player.posY;
            if (dx > 16)
            {
                idle = 0;
                stepActor(3, 2, rider);
            }
            else
            if (dx < -16)
            {
                idle = 0;
                stepActor(4, 2, rider);
            }
            if (dy > 16)
            {
                idle = 0;
                stepActor(1, 4, rider);
            }
            else
            if (dy < -16)
            {
                idle = 0;
                stepActor(2, 4, rider);
            }
            if (idle != 0)
            {
                stepActor(0, 0, rider);
            }
            // Once lined up it may attack; animation 3 when it is below the player, 4 otherwise.
            if (idle != 0 && MainCanvas.randomRange(0, 100) > 60)
            {
                rider.phase = 2;
                if (dy > 0)
                {
                    rider.setAnimIndex(3);
                    break;
                }
                rider.setAnimIndex(4);
            }
            break;
        }

        case 6:
        {
            rider.move(24, 0);
            // After an attack it tracks the player vertically while within 24 px, and returns to
            // cruising once the player gets farther.
            int dy = rider.posY - player.posY;
            if (dy < 24 && dy > 0)
            {
                stepActor(2, 4, rider);
                break;
            }
            if (dy > -24 && dy <= 0)
            {
                stepActor(1, 4, rider);
                break;
            }
            rider.phase = 1;
            rider.setAnimIndex(0);
            break;
        }

        case 7:
            // Phase 7 drops the rider 4 px behind the scroll per frame and removes it after 17
            // frames through killActor.
            rider.move(20, 0);
            if (rider.phaseTimer > 16)
            {
                killActor(rider);
            }
            rider.phaseTimer++;
            break;

        case 9:
            rider.move(24, 0);
            if (rider.phaseTimer < 4)
            {
                // The bounce from separateActors moves the rider by timer pixels each frame for
                // four frames.
                stepActor(rider.mode, rider.timer, rider);
            }
            else
            {
                rider.phase = 1;
                rider.setAnimIndex(0);
            }
            rider.phaseTimer++;
            break;

        default:
            break;
        }
        rider.applyMotion();
    }

    /**
     * Parks the effect 130 px into the view and 60 px below its top, plays sound 5 every 10 frames
     * and removes it after 64: the sound runs at frames 10 to 60, six times, and the effect goes
     * on frame 65.
     */
    private void updateFollower(Sprite sprite)
    {
        sprite.phaseTimer++;
        int x = TileMap.viewX + 130;
        sprite.setPosition(x, TileMap.viewY + 60 + hudHeight);
        if (sprite.phaseTimer % 10 == 0)
        {
            playEffect(5);
        }
        if (sprite.phaseTimer > 64)
        {
            removeFromGroup(sprite);
            releaseActor(sprite);
        }
    }

    /**
     * Runs group 9: drops obstacles left more than 88 px behind cameraMinX, and for slope
     * obstacles (animation 2) sets comboFlags from where the player stands.
     */
    private void updateObstacles()
    {
        int seen = 0;
        for (int slot = 0; seen < groupCounts[9] && slot < actorGroups[9].length; slot++)
        {
            Sprite sprite = actorGroups[9][slot];
            if (sprite == null)
            {
                continue;
            }
            seen++;
            // Obstacles are freed from the pool and the group, so their slots can be reused.
            if (sprite.posX < cameraMinX - 88)
            {
                removeFromGroup(sprite);
                releaseActor(sprite);
            }
            // The player enters at a 20 x 12 box at the lower-right end or a 32 x 12 box at the
            // upper-left; once on, bit 4 holds while the player stays within the 136 x 116 area,
            // and leaving it clears every bit.
            if (sprite.animIndex == 2)
            {
                // bits: 1 and 2 entry points, 4 standing on the slope
                if (comboFlags == 0 && player.intersects(sprite.posX + 84, sprite.posY - 4, 20, 12))
                {
                    comboFlags |= 1;
                }
                else
                if (comboFlags == 0 && player.intersects(sprite.posX - 32, sprite.posY - 110, 32, 12))
                {
                    comboFlags |= 2;
                }
                else
                if (comboFlags != 0 && player.intersects(sprite.posX - 32, sprite.posY - 108, 136, 116))
                {
                    comboFlags |= 4;
                }
                else
                {
                    comboFlags = 0;
                }
            }
        }
    }

    /**
     * Updates the player on levels 1 to 4: runs input except while walking in, hurt or down, then
     * advances the current phase and the animation. Deaths go through phase 7, which spends a life
     * after 12 frames or opens the continue prompt.
     */
    private void updatePlayer()
    {
        if (player == null)
        {
            return;
        }
        // The warning from a failed special lasts 16 updates: rageTimer 15 counts down to -1.
        if (rageActive)
        {
            rageTimer--;
            if (rageTimer < 0)
            {
                rageActive = false;
            }
        }
        // Input is ignored while walking in (0), being hit (6) and lying down (7).
        if (player.phase != 0 && player.phase != 6 && player.phase != 7)
        {
            handlePlayerInput();
        }
        switch (player.phase)
        {
        case 0:
            // The player walks in at 8 px until 58 px into the view; from x -60 at view 0 that
            // takes about 15 frames.
            if (player.posX - TileMap.viewX < 58)
            {
                player.setAnimIndex(2);
                movePlayerDir(4, 8);
                break;
            }
            player.setPhase(9);
            player.setAnimIndex(15);
            break;

        case 3:
            if (player.isAnimDone())
            {
                // A connecting attack lengthens the chain read by handlePlayerInput; a miss resets
                // it.
                if (comboHit)
                {
                    killStreak++;
                }
                else
                {
                    killStreak = 0;
                }
                player.setPhase(1);
                player.setAnimIndex(0);
            }
            break;

        case 4:
            if (player.phaseTimer > 60)
            {
                player.setPhase(1);
                player.setAnimIndex(0);
            }
            break;

        case 5:
            if (player.isAnimDone())
            {
                player.setPhase(1);
                player.setAnimIndex(0);
            }
            break;

        // Animation 11 is a stagger; animation 12 is a knockdown with the knockback arc over its
        // first 8 frames, after which the player gets up with animation 15 or, without health,
        // goes down.
        case 6:
            switch (player.animIndex)
            {
            case 11:
                if (player.isAnimDone())
                {
                    player.setPhase(1);
                    player.setAnimIndex(0);
                }
                break;

            case 12:
                if (player.isAnimDone())
                {
                    if (player.health > 0)
                    {
                        player.setPhase(9);
                        player.setAnimIndex(15);
                        break;
                    }
                    player.setPhase(7);
                    player.setAnimIndex(14);
                    player.phaseTimer = 0;
                    break;
                }
                if (player.player.frameIdx < 8)
                {
                    applyGravity(player);
                }
                break;

            default:
                break;
            }
            break;

        case 7:
            // The player lies down for 13 frames before a life is spent.
            if (player.phaseTimer > 12)
            {
                lives--;
                if (lives >= 0)
                {
                    player.flipFlags &= 0xfe;
                    player.health = player.maxHealth;
                    // The player respawns 50 px left of the view with full health and walks in
                    // through phase 0, which movePlayer and canMove let through.
                    player.posX = (short) (TileMap.viewX - 50);
                    player.setPhase(0);
                    player.setAnimIndex(0);
                    break;
                }
                if (!MainCanvas.fillingRows)
                {
                    MainCanvas.fillGradient(0x80880000, -1);
                }
                gameState = 3;
                stateTimer = 0;
                player.phaseTimer = 0;
            }
            break;

        case 8:
            // The dash moves 4 px per frame in the facing direction until animation 8 ends.
            if ((player.flipFlags & 1) != 0)
            {
                movePlayerDir(3, 4);
            }
            else
            {
                movePlayerDir(4, 4);
            }
            if (player.isAnimDone())
            {
                player.setPhase(1);
                player.setAnimIndex(0);
            }
            break;

        case 9:
            if (player.isAnimDone())
            {
                player.setPhase(1);
                player.setAnimIndex(0);
            }
            break;

        default:
            break;
        }
        // phaseTimer counts frames in the current phase for the checks above.
        player.applyMotion();
        player.phaseTimer++;
    }

    /**
     * Updates the player on level 0. Steering uses canStep instead of canMove, and the player is
     * carried 24 px per frame at the end, which matches the scroll. Entering phase 7 spends a life
     * on the next update, without the 12-frame wait used on other levels.
     */
    private void updateRidingPlayer()
    {
        // Steering is locked during a bounce (9) and a stagger (3).
        if (player.phase != 9 && player.phase != 3)
        {
            if ((MainCanvas.keysHeld & (MainCanvas.KEY_UP | MainCanvas.KEY_2)) != 0)
            {
                stepActor(1, 4, player);
            }
            else
            if ((MainCanvas.keysHeld & (MainCanvas.KEY_DOWN | MainCanvas.KEY_8)) != 0)
            {
                stepActor(2, 4, player);
            }
            else
            if ((MainCanvas.keysHeld & (MainCanvas.KEY_LEFT | MainCanvas.KEY_4)) != 0)
            {
                stepActor(3, 4, player);
            }
            else
            if ((MainCanvas.keysHeld & (MainCanvas.KEY_RIGHT | MainCanvas.KEY_6)) != 0)
            {
                stepActor(4, 4, player);
            }
            else
            if ((MainCanvas.keysReleased & (MainCanvas.KEY_UP | MainCanvas.KEY_DOWN | MainCanvas.KEY_LEFT | MainCanvas.KEY_RIGHT | MainCanvas.KEY_2 | MainCanvas.KEY_4 | MainCanvas.KEY_6 | MainCanvas.KEY_8)) != 0L)
            {
                stepActor(0, 4, player);
            }
            else
            if ((MainCanvas.keysPressed & (MainCanvas.KEY_FIRE | MainCanvas.KEY_5)) != 0L && player.phase != 1)
            {
                // Fire starts attack animation 4; updateRider, which runs later in the frame, may
                // swap it for animation 3 when a rider is in the upper band.
                player.phase = 1;
                player.setAnimIndex(4);
            }
        }
        switch (player.phase)
        {
        case 1:
            if (player.isAnimDone())
            {
                player.phase = 0;
                player.setAnimIndex(0);
            }
            break;

        case 3:
            // A stagger drops the player 1 px per frame behind the scroll.
            player.move(-1, 0);
            if (player.isAnimDone())
            {
                player.phase = 0;
                player.setAnimIndex(0);
            }
            break;

        case 4:
            // A knockout drops the player 4 px per frame behind the scroll for 9 frames, then a
            // life is spent.
            player.move(-4, 0);
            player.phaseTimer++;
            if (player.phaseTimer > 8)
            {
                player.phase = 7;
            }
            break;

        case 7:
            // A life is spent on the first frame in phase 7; with lives below 0 afterwards the
            // continue prompt opens.
            lives--;
            if (lives >= 0)
            {
                player.flipFlags &= 0xfe;
                player.health = player.maxHealth;
                // The player rides back in from 50 px left of the view in phase 10, which canStep
                // never blocks.
                player.posX = (short) (TileMap.viewX - 50);
                player.setPhase(10);
                player.setAnimIndex(0);
                break;
            }
            if (!MainCanvas.fillingRows)
            {
                MainCanvas.fillGradient(0x80880000, -1);
            }
            gameState = 3;
            stateTimer = 0;
            player.phaseTimer = 0;
            break;

        case 9:
            if (player.phaseTimer < 4)
            {
                // The bounce from separateActors moves the player by timer pixels each frame for
                // four frames.
                stepActor(player.mode, player.timer, player);
            }
            else
            {
                player.phase = 0;
                player.setAnimIndex(0);
            }
            player.phaseTimer++;
            break;

        case 10:
            // Riding in gains 4 px per frame on the scroll: from 50 px left of the view to 58 px
            // in takes about 27 frames.
            if (player.posX - TileMap.viewX < 58)
            {
                stepActor(4, 4, player);
                break;
            }
            player.setPhase(0);
            break;

        default:
            break;
        }
        player.applyMotion();
        // The 24-px carry matches the automatic scroll, so an idle player keeps the same screen
        // position.
        player.move(24, 0);
    }

    /**
     * Sorts sprites[lo..hi] in place by ascending posY with a quicksort whose pivot is the last
     * element; swaps between equal y values are skipped.
     */
    public void sortByY(int lo, int hi, Sprite[] sprites)
    {
        if (sprites != null && hi > lo)
        {
            int left = lo - 1;
            int right = hi;
            while (true)
            {
                short pivot = sprites[hi].posY;
                // The left scan needs no bound check because it stops at the pivot itself at index
                // hi; the right scan stops at lo.
                do
                {
                    left++;
                } while (sprites[left].posY < pivot);
                do
                {
                    right--;
                } while (pivot < sprites[right].posY && right != lo);
                if (left >= right)
                {
                    break;
                }
                if (sprites[left].posY != sprites[right].posY)
                {
                    Sprite tmp = sprites[left];
                    sprites[left] = sprites[right];
                    sprites[right] = tmp;
                }
            }
            if (sprites[left].posY != sprites[hi].posY)
            {
                Sprite tmp = sprites[left];
                sprites[left] = sprites[hi];
                sprites[hi] = tmp;
            }
            // Both sides of the pivot are sorted recursively; ranges of one element or less end
            // the recursion.
            sortByY(lo, left - 1, sprites);
            sortByY(left + 1, hi, sprites);
            return;
        }
    }

    /**
     * Reads a big-endian signed 16-bit value: bytes 0x00, 0x64 give 100. Any exception is printed
     * and -1 returned.
     */
    public static short readShort(InputStream stream) throws IOException
    {
        try
        {
            byte[] bs = new byte[2];
            stream.read(bs);
            return (short) ((short) ((short) bs[1] & 0xff) | (short) (bs[0] << 8));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Clears the slot recorded by placeActor and lowers the group count; it must run once per
     * placement, or the count falls below the real number of entries.
     */
    private void removeFromGroup(Sprite sprite)
    {
        byte grp = sprite.group;
        actorGroups[grp][sprite.groupSlot] = null;
        groupCounts[grp]--;
    }

    /**
     * Frees a pooled sprite and uncounts it from its pool; an already inactive sprite is left
     * alone, so a second call does nothing.
     */
    private void releaseActor(Sprite sprite)
    {
        if (!sprite.active)
        {
            return;
        }
        active[sprite.pool]--;
        sprite.active = false;
    }

    /**
     * Starts sound index with the given loop count unless the index is out of range, the player is
     * missing, or another sound is still playing. 400 is Player.STARTED, so a running sound is
     * never cut off and the new one is dropped.
     */
    static void playSound(int index, int loops)
    {
        if (index >= soundCount)
        {
            return;
        }
        if (currentSound != null && currentSound.getState() == 400)
        {
            return;
        }
        stopSound();
        if (sounds != null && sounds[index] != null)
        {
            try
            {
                currentSound = sounds[index];
                currentSound.setLoopCount(loops);
                currentSound.start();
            }
            catch(Exception exception)
            {
            }
            return;
        }
    }

    /**
     * Moves the view toward the player by at most 8 px per frame, then clamps it to the camera
     * limits and the map height. The target puts the player 58 px from the left edge when facing
     * right and 117 px when facing left, and 138 px below the top. With viewX 500 and a player at
     * 700 facing right, the target 642 is cut to 508.
     */
    void updateCamera()
    {
        if (tileMap == null)
        {
            return;
        }
        int maxStep = TileMap.viewX + 8;
        int minStep = TileMap.viewX - 8;
        int x;
        int y;
        if (player == null)
        {
            x = 0;
            y = 0;
        }
        else
        {
            if ((player.flipFlags & 1) != 0)
            {
                x = player.posX - 117;
            }
            else
            {
                x = player.posX - 58;
            }
            y = player.posY - 138;
        }
        if (x > maxStep)
        {
            x = maxStep;
        }
        else
        if (x < minStep)
        {
            x = minStep;
        }
        // On levels below 3 the left limit ratchets up to one screen behind the view, so the
        // player cannot walk back more than a screen; level 0 never gets here from updateScene.
        if (levelIndex < 3)
        {
            // the camera never scrolls back further than one screen
            int back = TileMap.viewX - 176;
            if (cameraMinX < back)
            {
                cameraMinX = back;
            }
        }
        if (x < cameraMinX)
        {
            x = cameraMinX;
        }
        else
        if (x > cameraMaxX)
        {
            x = cameraMaxX;
        }
        // The view stays within the map: y from 0 to the map height minus the 184-px view.
        if (y < 0)
        {
            y = 0;
        }
        else
        if (y > TileMap.mapPixelHeight - 184)
        {
            y = TileMap.mapPixelHeight - 184;
        }
        TileMap.viewX = x;
        TileMap.viewY = y;
    }

    /**
     * Stops the current sound only if it is running; errors are ignored.
     */
    static void stopSound()
    {
        try
        {
            if (currentSound != null && currentSound.getState() == 400)
            {
                currentSound.stop();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Advances one gameplay frame after drawing: spawns due rows, sends level-3 reinforcements,
     * then updates the player, enemies, camera markers, effects and obstacles in that order, and
     * moves the view last.
     */
    private void updateScene()
    {
        for (int i = 0; i < spawnFlags.length; i++)
        {
            // A row spawns on the first frame its trigger box overlaps the view, and only once per
            // level start.
            if (spawnFlags[i] == -1)
            {
                if (isVisible(TileMap.viewX, TileMap.viewY, currentSpawns[i]))
                {
                    spawnActor(currentSpawns[i]);
                    spawnFlags[i] = 1;
                }
            }
        }
        // Level 3 sends two random enemies every 48 frames while fewer than 12 are counted and the
        // clock is above 35.
        if (levelIndex == 3 && frameCounter % 48 == 0 && enemiesRemaining < 12 && timeLeft > 35)
        {
            // random reinforcements from below and from the right
            int[] info = new int[9];
            info[0] = MainCanvas.randomRange(1, 3);
            info[1] = 0;
            info[2] = 4;
            int rx = MainCanvas.randomRange(0, 176);
            info[3] = rx + TileMap.viewX;
            int ry = MainCanvas.randomRange(50, 100);
            // The first appears 50 to 100 px below the view at a random x within it.
            info[4] = ry + TileMap.viewY + 184;
            info[5] = 0;
            info[6] = 0;
            info[7] = 0;
            info[8] = 0;
            spawnActor(info);
            int baseY;
            // The second appears 30 to 60 px beyond the right edge, 20 to 50 px above view y or y
            // 300, whichever is larger.
            if (TileMap.viewY < 300)
            {
                baseY = 300;
            }
            else
            {
                baseY = TileMap.viewY;
            }
            int[] enemy = new int[9];
            enemy[0] = MainCanvas.randomRange(1, 3);
            enemy[1] = 0;
            enemy[2] = 4;
            int gap = MainCanvas.randomRange(30, 60);
            enemy[3] = gap + TileMap.viewX + 176;
            enemy[4] = baseY - MainCanvas.randomRange(20, 50);
            enemy[5] = 0;
            enemy[6] = 0;
            enemy[7] = 0;
            enemy[8] = 0;
            spawnActor(enemy);
        }
        // Level 0 uses the riding controls; the other levels use the walking player.
        if (levelIndex == 0)
        {
            updateRidingPlayer();
        }
        else
        {
            updatePlayer();
        }
        // Enemies update after the player, so combat sees the player's new phase and frame, and
        // markers run next so the camera cap is current when the view moves.
        updateEnemies();
        updateCameraMarkers();
        updateEffects();
        updateObstacles();
        if (levelIndex == 0)
        {
            // the first level scrolls by itself
            if (TileMap.viewX < cameraMaxX)
            {
                // Level 0 scrolls 24 px per frame until it reaches cameraMaxX; everything on it
                // moves with the view.
                TileMap.viewX += 24;
            }
        }
        else
        {
            updateCamera();
        }
    }
}
