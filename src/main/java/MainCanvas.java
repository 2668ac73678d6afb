/*
 * Runs the whole game on one 176×208 full-screen canvas. A loop thread wakes every 50 ms, latches
 * the keys that keyPressed and keyReleased buffered, advances whatever the int state selects, and
 * repaints through paint, which switches on the same state. The states cover logo, cover, main
 * menu, play, pause, settings, text pages, loading, story and purchase dialogs. setState handles
 * most switches and clears input; entering loading starts a second thread that rebuilds the world
 * in initStage, while the story and ending states tear the world down and start a script. During
 * play, effects, actors and bullets are updated and y-sorted, and mission progress is a phase kept
 * in script register 15; a camera move, scroll text, the weapon menu or an open message takes the
 * frame's input ahead of the world. Progress and purchase counts live in two record stores, and
 * loadProgress turns bought items into invincibility or large ammo counts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.PriceTable;
import game.action.ActionResource;
import game.util.GameUtil;

/**
 * Full-screen canvas that is also the Runnable driving the frame loop; start publishes the one
 * live canvas in the static instance field, and code such as startTutorial reaches it through that
 * field.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    public static MainCanvas instance;
    public NorMidlet midlet;
    /**
     * 游戏分辨率
     */
    private static final int SCR_WIDTH = 176;
    private static final int SCR_HEIGHT = 208;

    /**
     * Incremented once per processed frame in run; iterations skipped while suspended or while
     * paint is running are not counted.
     */
    public static long frameCount;
    public static boolean debugMode = false;
    /**
     * World list that is updated and drawn every play frame. It is static so the static helpers
     * near the end of the class (killMonsters, spawnMonster, countMonsters and others) can scan
     * it. sortActors rebuilds it in y order, and setState, initStage and the story states empty
     * it.
     */
    public static Vector actors = new Vector();
    /**
     * Updated before actors and drawn before them, so effects appear underneath the sprites;
     * bullets are updated and drawn after actors.
     */
    public Vector effects = new Vector();
    public Vector bullets = new Vector();
    /**
     * Once set, the run loop exits and calls notifyDestroyed on the midlet; the "more games"
     * screen (state 20) sets it.
     */
    public boolean quit = false;
    /**
     * Cleared at the top of paint and set again near its end; run skips its whole update while it
     * is false.
     */
    public boolean canDraw = true;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight();
    /**
     * Width of one CJK glyph; message boxes, bubbles and the weapon menu's side label are sized as
     * multiples of it (seven glyphs for messages and bubbles).
     */
    public static final int charWidth = font.stringWidth("一");
    /**
     * Input is double-buffered. keysHeld, keysPressedBuf and keysReleasedBuf are written by
     * keyPressed and keyReleased as events arrive, and latchKeys copies them once per frame into
     * keysDownState, keysPressed and keysReleased, which the isKey queries read. Each key is one
     * bit chosen by mapKey.
     */
    private static int keysHeld = 0;
    private static int keysPressedBuf = 0;
    private static int keysReleasedBuf = 0;
    private static int keysDownState = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * Chooses which device code table mapKey uses for the soft keys and directions, and whether
     * drawSoftKeys swaps the two labels; 0 and 2 behave the same, and 1 swaps.
     */
    public static int keyLayout = 2;
    /**
     * Volume index 0–3 into volumeNames; loadMusic turns it into a level of 0, 30, 70 or 100, and
     * playMusic does not start playback at 0.
     */
    public int soundLevel = 3;
    /**
     * Baseline y shared by the titles of the sound page and the paged text viewer.
     */
    public static int titleY = 20;
    private ActionResource logoRes;
    private Image coverImage;
    private Image[] menuImages;
    /**
     * Created once by initStage and reused for later stages; each load adds it back to actors and
     * calls loadSprites and place on it.
     */
    public static Player2 player;
    /**
     * Created lazily by initStage; its scrollX and scrollY are the camera position that
     * moveCamera, updateCamera and all screen-space drawing use.
     */
    protected static MapView mapView;
    /**
     * Path-finding thread started in start; moveNamed hands it monsters whose start and goal tiles
     * have just been set.
     */
    protected static PathFinder worker;
    /**
     * Stepped once per frame in play, loading, story and ending. Its waiting flag is cleared here
     * whenever a message, camera move, scroll text, page list, fade or overlay finishes. This
     * class reads or writes its registers 10, 11, 12 and 15.
     */
    ScriptRunner scriptRunner;
    /**
     * Stage index 0–19; loadStageData maps it to a map and stageType, and saveProgress never
     * writes a value above 19.
     */
    public int stage = 0;
    /**
     * Stage group 0–7 set by loadStageData; it selects music, HUD layout, aim drawing and whether
     * the weapon menu and some dialog answers apply.
     */
    public int stageType;
    /**
     * Created per stage by loadMusic and closed with closeMusic before a stage change or menu, so
     * at most one player is held.
     */
    private Player musicPlayer;
    private VolumeControl volumeControl;
    /**
     * Non-null only while one of the record load or save methods has a store open; each opens,
     * uses and closes it, then sets the field back to null.
     */
    private RecordStore recordStore;
    // 弹窗状态
    private static final int STATE_DIALOG = 21;

    /**
     * 绘制提示气泡
     */
    private String bubbleText;
    /**
     * Frames the current bubble has been shown; updateBubble holds each text until this reaches
     * 10, so one text stays up for roughly a dozen frames including the pop and clear frames.
     */
    private int bubbleTimer;
    /**
     * FIFO of pending bubble texts; mission checks only add one when it is empty, so repeated
     * reminders do not pile up.
     */
    private Vector bubbleQueue = new Vector();
    /**
     * True when no bubble is counting down; the next updateBubble then pops the queue or clears
     * bubbleText.
     */
    private boolean bubbleIdle = true;
    /**
     * Height in pixels of the black bars drawHud draws while screenFlash runs. It is also added to
     * the y of the aim markers and tutorial buttons. It grows by 2 per frame up to 30 and drops to
     * 0 once screenFlash ends.
     */
    public static int screenOffset = 0;
    public boolean soundOn = false;
    // 是否显示开启声音的询问
    private boolean soundPrompt = false;

    /**
     * Effect animations are loaded lazily by loadCommonEffects, loadWeaponEffect and
     * loadSceneEffect and are all dropped by releaseResources; null means not loaded. The draw
     * code calls the ones it uses without null checks.
     */
    public ActionResource shadowFx;
    public ActionResource numFx;
    public ActionResource goodsFx;
    public ActionResource labelFx;
    public ActionResource snipeFx;
    public ActionResource buttonFx;
    public ActionResource callAimFx;
    public ActionResource tarAimFx;
    public ActionResource bulletFx;
    public ActionResource bombBFx;
    public ActionResource boomFx;
    public ActionResource rocketBFx;
    public ActionResource grenadeFx;
    public ActionResource airBombFx;
    public ActionResource hitFx;
    public ActionResource planeBFx;
    public ActionResource planeFireFx;
    public ActionResource bulletHFx;
    public ActionResource rocketFx;

    /**
     * Enemy sprites loaded on demand by loadEnemySprite and dropped by releaseResources.
     */
    public ActionResource soldierSpr;
    public ActionResource footmanSpr;
    public ActionResource officerSpr;
    public ActionResource rocketESpr;
    public ActionResource bombESpr;
    public ActionResource mgunSpr;
    public ActionResource tankSpr;
    public ActionResource planeSpr;
    public ActionResource planeESpr;
    public ActionResource canSpr;

    /**
     * Scene decorations loaded by loadSceneEffect, keyed by small type numbers.
     */
    public ActionResource clewFx;
    public ActionResource antennaFx;
    public ActionResource doorFx;
    public ActionResource decFx;
    public ActionResource fplaneFx;
    public ActionResource flakFx;
    public ActionResource submarineFx;
    /**
     * Retries left. enterStage decrements it and, once it drops below zero outside stageType 2,
     * shows the revive dialog instead of reloading. It is saved with progress and defaults to 2 on
     * a fresh save.
     */
    public int lives;
    /**
     * Reset to -1 before each frame's update pass; if the pass leaves 0 or 1 here, run shows the
     * matching control hint and then blocks further hints for 60 frames through hintTimer.
     */
    public int hintIndex = -1;
    public int hintTimer;

    /**
     * When set, drawHud draws alertText in red with a blue outline at the screen centre.
     */
    public boolean alertShown;
    public String alertText;
    /**
     * Besides the HUD countdown, zero here meets several mission rules, and in stage 3 it triggers
     * detonate(7) when the mission starts.
     */
    public int bombsLeft; // 剩余爆破点数
    /**
     * Frame counter that wraps from 120 back to 0 during play; blinking uses it modulo 2, 4 or 6,
     * and detection failure waits for it to reach 40.
     */
    public int animTick;
    /**
     * For stage 11, checkMissionStart sets this with missionTimer at 1800 frames (about 90 s at 50
     * ms per frame). The timer counts down each frame and drives reinforcement spawns, and the
     * mission completes when it reaches 0.
     */
    public boolean timedMission;
    public int missionTimer;
    /**
     * alarmMode flashes the background red and white. With detected also set, the failure message
     * appears once animTick reaches 40, and closing it while detected restarts the stage through
     * enterStage.
     */
    public boolean alarmMode;
    public boolean detected;
    /**
     * Remembered camera position for moveCamera mode 2; loadStageData seeds it with the stage's
     * start scroll.
     */
    public int lastCamX;
    public int lastCamY;
    /**
     * Counts down during play; every 10th frame it drops a kind-6 bullet near the aim point, and
     * when it hits 0 a player in state 14 goes back to state 0.
     */
    public int smokeTimer;
    /**
     * Frames left of a shake phase: while positive, the black bars grow and a kind-14 bullet
     * appears near the player every 10 frames. Stage 3 sets it to 100 on completion, and mission
     * phase 3 waits for it to reach 0.
     */
    public int screenFlash;
    /**
     * Set by createBoss, which also adds it to actors; startTutorial removes it from the world,
     * and stage loads and story screens clear it.
     */
    public Boss boss;
    /**
     * Set by loadProgress from purchase index 2, the first entry of the choose dialog.
     */
    public boolean invincible;
    public boolean mirrored;

    /**
     * 镜头是否正在移动
     */
    private boolean cameraMoving;

    /**
     * 镜头等待时间。
     */
    private int cameraWait;

    /**
     * 镜头目标像素坐标
     */
    private int cameraTargetX, cameraTargetY;

    /**
     * 镜头每帧移动速度（像素/帧）
     */
    private int cameraStepX, cameraStepY;

    /**
     * When true, sortActors leaves actors in insertion order; initStage sets it for stage 0 and
     * startTutorial clears it.
     */
    public boolean skipSorting;

    /**
     * 是否在播放教程
     */
    public boolean tutorialActive = true;
    /**
     * 教程步骤索引
     */
    public int tutorialStep = 0;
    /**
     * Health carried between stages. saveProgress copies player.health into it when asked and
     * always writes it; loadProgress restores it, or sets 100 when there is no save.
     */
    public int moneySaved;

    /**
     * 记录枪械弹药数量
     */
    public int[] gunAmmoSaved;

    /**
     * 记录特殊弹药数量
     */
    public int[] specialAmmoSaved;
    /**
     * 记录空中支援次数
     */
    public int supportAmmoSaved = -1;

    /**
     * 提示步骤索引
     */
    public int hintStep = -1;
    /**
     * Selects frame 0 or 1 of tarAimFx both for the per-frame animation in run and for drawing in
     * drawGame.
     */
    public boolean aimLocked = false;
    /**
     * 已获得新武器的脚本正在运行
     */
    public boolean newWeaponPending = false;

    /**
     * Looked up by code: 100 for the full game, 101 for revive, 102–109 for the eight choose-list
     * items and 110–116 for the seven refills. The matching purchased index is always code − 100,
     * which is what isUnlocked compares.
     */
    public PriceTable priceTable;

    /**
     * 积分点数
     */
    public byte credits;

    /**
     * 复活次数
     */
    public byte reviveCount;

    /**
     * 总共消费
     */
    public byte spentTotal;

    // 各道具已购买的短信条数
    public byte[] purchased = new byte[17];

    // 弹窗子类型常量
    private static final int DIALOG_TYPE_BUY_LIFE = 1; // 购买全部任务
    private static final int DIALOG_TYPE_EXTRA_LIFE = 2; // 确认放弃
    private static final int DIALOG_TYPE_PRIMARY = 3; // 切换主武器
    private static final int DIALOG_TYPE_CHOOSE = 4; // 武器/技能选择
    private static final int DIALOG_TYPE_BUY_ITEM = 5; // 单条道具购买
    private static final int DIALOG_TYPE_REVIVE = 6; // 复活
    private static final int DIALOG_TYPE_WEAPON_PROMPT = 7; // 弹药耗尽提醒

    /**
     * One of the DIALOG_TYPE_* values while state is STATE_DIALOG; it selects the text, the
     * soft-key labels and the input branch.
     */
    private int dialogKind = 0;

    /**
     * For item and refill dialogs, the index into itemDescs or ammoMsgs; it also offsets the price
     * code and the PurchaseThread id.
     */
    private int dialogIndex = 0;

    /**
     * 弹窗高度
     */
    private int dialogBoxH;

    /**
     * 弹窗左上角 Y
     */
    private int dialogY;

    /**
     * 弹窗菜单文字列表
     */
    private String[] dialogLines;

    /**
     * Body text for DIALOG_TYPE_BUY_ITEM, indexed like the choose list without its last line;
     * showDialog prepends the price and appends the message count and per-message price.
     */
    private final String[] itemDescs = {"元即可开启无敌状态，轻松完成所有任务，需发送", "元即可开启无限步枪子弹，畅快游戏，需发送",
            "元即可开启无限冲锋枪子弹，畅快游戏，需发送", "元即可开启无限轻机枪子弹，畅快游戏，需发送", "元即可开启无限狙击子弹，畅快游戏，需发送",
            "元即可开启无限手雷，畅快游戏，需发送", "元即可开启无限火箭筒，畅快游戏，需发送", "元即可开启无限空中支援，畅快游戏，需发送"};
    /**
     * Refill prompt text indexed by weapon-menu slot 0–6; showDialog appends the price for code
     * 110 + index.
     */
    private final String[] ammoMsgs = {"此弹仓已空，是否立刻配备无限步枪子弹？只需", "此弹仓已空，是否立刻配备无限冲锋枪子弹？只需",
            "此弹仓已空，是否立刻配备无限轻机枪子弹？只需", "此弹仓已空，是否立刻配备无限狙击子弹？只需", "手雷已经耗尽，是否立刻配备无限手雷？只需", "火箭筒已经耗尽，是否立刻配备无限火箭筒？只需",
            "空中支援被阻断，是否立刻永久修复？只需"};
    /**
     * 0 closes only from code; 1 closes on the 5 or centre key; 2 closes after 5 frames or that
     * key and returns to play; 3 reveals letter by letter; 4 closes after 20 frames or that key; 5
     * behaves like 4 but is drawn near the bottom.
     */
    private int messageType;
    private int messageTimer;
    /**
     * Wrapped lines of the open message; null when none is open.
     */
    private String[] messageLines;
    private int messageWidth;
    private int messageHeight;
    /**
     * While true, the message is drawn over play or the dialog and takes input ahead of the dialog
     * and weapon menu; non-hint types also pause world updates.
     */
    private boolean messageOpen = false;
    /**
     * 0 shows the "more games" prompt, whose cancel quits; any other value shows the continue
     * prompt, whose cancel returns to the menu.
     */
    private int continueMode;
    /**
     * Built by showMoreGames and passed to platformRequest; setState drops it when leaving state
     * 20.
     */
    private String gameUrl;
    /**
     * 0 logo, 1 cover, 2 main menu, 3 play, 4 pause, 5 sound settings, 6 paged text, 8 loading, 9
     * story or stage info, 10 ending, 20 more games, 21 purchase dialog.
     */
    public int state = 0;
    /**
     * Progress value 1–10 written by initStage on the loading thread; drawLoading places the icon
     * at 48 + loadStage × 8, so it walks from 56 to 128.
     */
    public int loadStage = 0;
    /**
     * Polled on the frame thread in state 8; once true, updateLoading switches to play and runs
     * the mapinit script, and until then the loading script is stepped each frame.
     */
    public boolean mapInitPending = false;
    private ActionResource loadingIcon;
    /**
     * Set when paint throws and drawn in the top-left corner only in debugMode.
     */
    public String errorText;
    /**
     * Whether menu entry 1 (return to battle) is selectable; navigation skips it when false.
     */
    boolean hasSave;
    int menuIndex;
    String[] menuItems;
    /**
     * Top baseline of the pause list, centred vertically by showPauseMenu.
     */
    private int listY;
    /**
     * Stops a second menu press from starting another transition before the stage load finishes;
     * initStage clears it.
     */
    private boolean transitionStarted = false;
    /**
     * Labels for soundLevel 0–3, drawn as the volume list.
     */
    private final String[] volumeNames = {"无", "弱", "中", "强"};
    /**
     * First of the two scroll-text lines currently shown; it advances by 2 per key press.
     */
    int scrollLine = 0;
    String[] scrollLines;
    /**
     * While true, play draws the bottom text panel and routes input to updateScrollText instead of
     * the world.
     */
    boolean scrollActive;
    int scrollY;
    /**
     * When false, the panel stays visible after the last page with no text until closeScrollText
     * hides it.
     */
    boolean scrollCloseOnEnd = false;
    /**
     * Loop index of the actor update in run, kept in a public static rather than a local while the
     * loop re-reads actors.size() each pass.
     */
    public static int actorIndex = 0;
    /**
     * State restored when the paged text viewer closes, with listTitle drawn above its pages.
     */
    public int listReturnState;
    public String listTitle;
    /**
     * While true, play draws the weapon menu and routes input to updateWeaponMenu.
     */
    private boolean weaponMenuOpen = false;
    /**
     * Cursor shared by the choose dialog and the weapon menu; showDialog and enableWeaponMenu each
     * reset it to 0.
     */
    private int menuCursor;
    private int pauseCursor;
    private String[] pauseItems = {"游戏秘技", "返回游戏", "返回主菜单"};
    /**
     * While true, run keeps looping but neither updates nor repaints.
     */
    boolean suspended = false;
    /**
     * Candidate tile column and row pairs for stage 3 reinforcements.
     */
    private final int[][] spawnPoints = {{11, 15}, {12, 17}, {9, 14}, {14, 14}, {10, 17}, {13, 16}};
    /**
     * Pattern of the story fade: 0 top and bottom bars, 1 side bars, 2 top down, 3 left to right,
     * 4 horizontal blinds, 5 vertical blinds.
     */
    private int fadeType;
    /**
     * Story fade in progress; updateStory runs only the fade while it is set.
     */
    private boolean fadeActive = false;
    /**
     * Curtain state for play: false while the top and bottom bars are still moving, during which
     * play runs only updateCurtain and sortActors.
     */
    private boolean fadeDone = false;

    /**
     * 淡入淡出方向（true：黑->亮；false：亮->黑）
    */
    private boolean fadingOut;
    /**
     * Bar size in pixels for the curtain and fade types 0–3, or the blind thickness 0–20 for types
     * 4 and 5.
     */
    private int fadeProgress;
    /**
     * Action run when a closing curtain finishes: 1 pause menu, 2 main menu, 3 setState(9).
     */
    protected int nextAction;

    /**
     * Wrapped text shared by the paged viewer and the story screen; pages and fades set it back to
     * null when they finish.
     */
    String[] pageLines;
    int pageIndex = 0;
    /**
     * Index of the last page, not the page count; the soft key shows pageIndex + 1 over pageCount
     * + 1.
     */
    int pageCount;

    /**
     * Scratch array for quickSort, alive only inside sortActors.
     */
    Actor[] sortBuffer;

    // 前后景分组
    public Vector frontList = new Vector();

    /**
     * Off-screen map items collected by sortActors and appended after the sorted on-screen ones.
     */
    public Vector backList = new Vector();

    /**
     * Story layout: 0 wrapped lines revealed line by line, 1 a centred image with fades, 2 centred
     * lines without reveal.
     */
    private int messageKind;
    private Image menuBackground;

    /**
     * 对白逐字
     */
    private int revealCount;

    /**
     * 文字之总数。
     */
    private int revealTotal;

    /**
     * Image for story kind 1; updateFade drops it when a closing fade ends.
     */
    Image messageImage;
    /**
     * Top y of the story text, moved up as long text scrolls; enableWeaponMenu also reuses it as
     * the weapon menu's top (39).
     */
    private int scrollPos;

    /**
     * 滚动起点
     */
    private int scrollStart;

    /**
     * 出生点 & 配置组
     */
    protected int[] startData = {1, 128, 592, 12, 45, 0};
    /**
     * 9×9 corner drawn four times by drawFrame with different transform codes.
     */
    private Image cornerImage;

    /**
     * Full-screen animation played by playOverlay; while overlayActive is set, run does nothing
     * but updateOverlay and paint draws it last.
     */
    ActionResource overlayEffect;
    int overlayMode = 1;
    int overlayIndex;
    int overlayParam;
    boolean overlayActive = false;

    /**
     * Loads only what the cover and dialogs need (the frame corner, the price table and the
     * purchase record); the world is built later by start and initStage.
     */
    public MainCanvas(NorMidlet midlet) {
        this.midlet = midlet;
        cornerImage = GameUtil.loadImage("/other/angle");
        priceTable = new PriceTable(this.midlet, "/game.png");
        loadSmsRecord();
    }

    /**
     * 初始化画布并启动主线程
     *
     * @param stateType     起始状态
     * @param layout        按键布局
     */
    protected final void start(int stateType, int layout) {
        // Published before the loop thread starts so MainCanvas.instance already points here when
        // the loop runs.
        instance = this;
        keyLayout = layout;
        this.state = stateType;
        // State 1 opens straight on the cover and skips the logo animation.
        if (stateType == 1) {
            loadCover();
        } else {
            loadLogo();
        }
        // The frame loop starts here; in states 0 and 1 it uses neither scriptRunner nor worker,
        // which are created just below.
        new Thread(this).start();
        Monster.loadMonsters();
        this.scriptRunner = new ScriptRunner(this);
        worker = new PathFinder();
        worker.start();

        // 默认提供有限弹药
        gunAmmoSaved = new int[3];
        specialAmmoSaved = new int[3];
        gunAmmoSaved[0] = 100; // 步枪 100 发
        gunAmmoSaved[1] = -1;
        gunAmmoSaved[2] = -1;
        specialAmmoSaved[0] = -1;
        specialAmmoSaved[1] = -1;
        specialAmmoSaved[2] = -1;
    }

    /**
     * 判断某项道具是否已购。
     */
    public final boolean isUnlocked(int i) {
        // Bought once the stored count reaches the message count for price code i + 100; for
        // example purchased[3] = 2 with getSmsCount(103) = 2 unlocks unlimited rifle ammo.
        if (this.purchased[i] >= this.priceTable.getSmsCount(i + 100)) {
            return true;
        }
        return false;
    }

    /**
     * 读取短信记录。
     */
    public final synchronized void loadSmsRecord() {
        // On first run there is no store, so the counters are zeroed and a fresh record is written
        // at once, so later loads find one.
        if (!hasRecordStore("sms")) {
            for (int i = 0; i < this.purchased.length; i++) {
                this.purchased[i] = 0;
            }
            this.credits = 0;
            this.reviveCount = 0;
            this.soundOn = false;
            this.spentTotal = 0;
            saveSmsRecord();
            return;
        }
        try {
            // The single record holds 17 purchase bytes, then credits, reviveCount, soundOn and
            // spentTotal, 21 bytes in all, read in the order saveSmsRecord writes them.
            this.recordStore = RecordStore.openRecordStore("sms", false);
            byte[] record = this.recordStore.getRecord(1);
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(record))).read(this.purchased);
            this.credits = stream.readByte();
            this.reviveCount = stream.readByte();
            this.soundOn = stream.readBoolean();
            this.spentTotal = stream.readByte();
            stream.close();
            this.recordStore.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        this.recordStore = null;
    }

    /** 保存短信记录。 */
    public final synchronized void saveSmsRecord() {
        try {
            this.recordStore = RecordStore.openRecordStore("sms", true);
            // write(int) on a DataOutputStream keeps only the low byte, so each byte field takes
            // one byte, matching the readByte calls in loadSmsRecord.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).write(this.purchased);
            stream1.write(this.credits);
            stream1.write(this.reviveCount);
            stream1.writeBoolean(this.soundOn);
            stream1.write(this.spentTotal);
            byte[] bs = stream.toByteArray(); // 将数据转换为字节数组并添加到 RecordStore 中
            // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(bs, 0, bs.length);
            } else {
                this.recordStore.setRecord(1, bs, 0, bs.length);
            }
            stream1.close();
            this.recordStore.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * 弹出弹窗菜单。
     *
     * @param initType  子类型
     * @param index     参数
     */
    public final void showDialog(int initType, int index) {
        // Any open message is closed first, which also releases a script waiting on it.
        clearDialogText(); // 清缓存
        this.menuCursor = 0; // 弹窗光标
        this.dialogKind = initType;
        this.dialogIndex = index;
        StringBuffer buffer;
        switch (this.dialogKind) {
            case DIALOG_TYPE_BUY_LIFE:
                (buffer = new StringBuffer())
                        .append("战斗仍在继续，更艰巨的任务还在等着你，只需");
                buffer.append(this.priceTable.getPrice(100));
                buffer.append("元即可畅玩本游戏全部任务，需发送");
                buffer.append(this.priceTable.getSmsCount(100));
                buffer.append("条短信，每条");
                buffer.append(this.priceTable.getSmsPrice(100, 0));
                buffer.append("元，不含通信费。");
                // 156 px wrap width leaves 10 px on each side, matching the x of 10 where
                // drawDialog starts each line.
                this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 156); // 自动换行
                break;
            case DIALOG_TYPE_EXTRA_LIFE:
                this.dialogLines = GameUtil.wrapText(font,
                        "还有狙击战，地空战，坦克战，轰炸敌人后方等任务在等着你，你真的要放弃吗？",
                        156);
                break;
            case DIALOG_TYPE_PRIMARY:
                this.dialogLines = GameUtil.wrapText(font,
                        "可随时按右软键获得所需，现在是否马上切换武器？",
                        156);
                break;
            // Each wrapped line is treated as one selectable entry; the cursor indexes dialogLines
            // directly and the last line returns to the main menu.
            case DIALOG_TYPE_CHOOSE:
                this.dialogLines = GameUtil.wrapText(font,
                        "开启无敌|无限步枪子弹|无限冲锋枪子弹|无限轻机枪子弹|无限狙击子弹|无限手雷|无限火箭筒|无限空中支援|返回主菜单",
                        156);
                break;
            case DIALOG_TYPE_BUY_ITEM:
                (buffer = new StringBuffer()).append(this.priceTable.getPrice(102 + index));
                buffer.append(this.itemDescs[index]);
                buffer.append(this.priceTable.getSmsCount(102 + index));
                buffer.append("条短信，每条");
                buffer.append(this.priceTable.getSmsPrice(102 + index, 0));
                buffer.append("元，不含通信费。");
                // Spending cap notice: with spentTotal 4, for example, it reports 4 spent and 6
                // still needed before everything becomes free.
                if (this.spentTotal >= 10) {
                    buffer.append("您已经达到消费上限，此功能已免费，请畅快使用!");
                } else {
                    buffer.append("此游戏消费上限10元，您已消费");
                    buffer.append(this.spentTotal);
                    buffer.append("元，还需");
                    buffer.append(10 - this.spentTotal);
                    buffer.append("元所有道具均免费。");
                }
                this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 156);
                break;
            case DIALOG_TYPE_REVIVE:
                (buffer = new StringBuffer())
                        .append("耗血过多，饮恨退役，是否复活重返战场？只需");
                buffer.append(this.priceTable.getPrice(101));
                buffer.append("元，发送");
                buffer.append(this.priceTable.getSmsCount(101));
                buffer.append("条短信，每条");
                buffer.append(this.priceTable.getSmsPrice(101, 0));
                buffer.append("元，不含通信费。");
                // The doubled-health bonus line appears only while reviveCount is 0 or less.
                if (this.reviveCount <= 0) {
                    buffer.append("赠送加倍血量。");
                }
                if (this.spentTotal >= 10) {
                    buffer.append("您已经达到消费上限，此功能已免费，请畅快使用!");
                } else {
                    buffer.append("此游戏消费上限10元，您已消费");
                    buffer.append(this.spentTotal);
                    buffer.append("元，还需");
                    buffer.append(10 - this.spentTotal);
                    buffer.append("元所有道具均免费。");
                }
                this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 156);
                break;
            case DIALOG_TYPE_WEAPON_PROMPT:
                (buffer = new StringBuffer()).append(this.ammoMsgs[index]);
                buffer.append(this.priceTable.getPrice(110 + index));
                buffer.append("元，发送");
                buffer.append(this.priceTable.getSmsCount(110 + index));
                buffer.append("条短信，每条");
                buffer.append(this.priceTable.getSmsPrice(110 + index, 0));
                buffer.append("元，不含通信费。");
                if (this.spentTotal >= 10) {
                    buffer.append("您已经达到消费上限，此功能已免费，请畅快使用!");
                } else {
                    buffer.append("此游戏消费上限10元，您已消费");
                    buffer.append(this.spentTotal);
                    buffer.append("元，还需");
                    buffer.append(10 - this.spentTotal);
                    buffer.append("元所有道具均免费。");
                }
                this.dialogLines = GameUtil.wrapText(font, buffer.toString(), 156);
                break;
            // An unknown kind returns before any layout or setState, leaving the current state as
            // it was.
            default:
                return;
        }
        // One spare line plus 20 px of padding; with 5 lines and a 12 px line height the box is 92
        // px tall and its top sits at (208 − 92) / 2 = 58.
        this.dialogBoxH = (this.dialogLines.length + 1) * lineHeight + 20;
        this.dialogY = (SCR_HEIGHT - this.dialogBoxH) / 2;
        setState(STATE_DIALOG);
    }

    /** 清理弹窗文字缓存。*/
    private void clearDialogText() {
        // Closing the message here also releases any script waiting on it.
        this.dialogLines = null;
        hideMessage();
    }

    /** 绘制弹窗界面（含光标）。 */
    private void drawDialog(Graphics graphics) {
        // Drawn over the game frame in state 21, so play stays visible behind the box.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        drawFrame(graphics, 0, this.dialogY, SCR_WIDTH, this.dialogBoxH);
        graphics.setColor(16777215);
        if (this.dialogLines != null) {
            for (int i = 0; i < this.dialogLines.length; i++) {
                graphics.drawString(this.dialogLines[i], 10, this.dialogY + 10 + i * lineHeight, 0);
            }
            // Redraws the cursor line in yellow over the white text for the choose list.
            if (this.dialogKind == DIALOG_TYPE_CHOOSE) {
                graphics.setColor(16776960);
                graphics.drawString(this.dialogLines[this.menuCursor], 10, this.dialogY + 10 + this.menuCursor * lineHeight, 0);
            }
        }
        graphics.setColor(16777215);
        // The left label pairs with bit 262144 and the right with 524288 in handleDialogInput;
        // drawSoftKeys swaps their sides for key layout 1.
        switch (this.dialogKind) {
            case DIALOG_TYPE_EXTRA_LIFE:
                drawSoftKeys(graphics, "放弃", "接受任务", this.dialogY + this.dialogBoxH - 10);
                break;
            case DIALOG_TYPE_PRIMARY:
                drawSoftKeys(graphics, "是", "否", this.dialogY + this.dialogBoxH - 10);
                break;
            default:
                drawSoftKeys(graphics, "确认", "取消", this.dialogY + this.dialogBoxH - 10);
                break;
        }
        // A message opened from a dialog draws on top of it.
        if (this.messageOpen) {
            drawMessage(graphics);
        }
    }

    /**
     * 处理弹窗输入
     */
    private void handleDialogInput() {
        // While a message is open, this frame's input only advances the message.
        if (this.messageOpen) {
            updateMessage();
            return;
        }
        switch (this.dialogKind) {
            case DIALOG_TYPE_BUY_LIFE:
                {
                    // Right soft key opens the "really give up?" confirmation; the left soft key
                    // or 5 starts PurchaseThread 0 (price code 100) on its own thread and returns,
                    // leaving the dialog as it is.
                    if (isKeyPressed(524288)) {
                        // 右软键
                        showDialog(DIALOG_TYPE_EXTRA_LIFE, 0);
                        return;
                    }
                    if (!isKeyPressed(32768) && !isKeyPressed(262144)) {
                        break;
                    }
                    // 左软键或确认键
                    PurchaseThread purchase;
                    (purchase = new PurchaseThread(this, 0)).start();
                    return;
                }
            case DIALOG_TYPE_EXTRA_LIFE:
                // Right ("accept mission") retries the purchase, and left ("give up") goes to the
                // main menu without the return-to-battle entry.
                if (isKeyPressed(524288)) {
                    PurchaseThread purchase;
                    (purchase = new PurchaseThread(this, 0)).start();
                    return;
                }
                if (isKeyPressed(262144)) {
                    clearDialogText();
                    openMenu(false);
                    return;
                }
                break;
            case DIALOG_TYPE_PRIMARY:
                // Both answers resume play; the left one ("yes") also opens the weapon menu
                // straight away.
                if (isKeyPressed(524288)) {
                    clearKeys();
                    clearDialogText();
                    setState(3);
                    return;
                }
                if (isKeyPressed(262144)) {
                    clearKeys();
                    clearDialogText();
                    setState(3);
                    enableWeaponMenu();
                    return;
                }
                break;
            case DIALOG_TYPE_CHOOSE:
                // Bits 8 or 2048 move the cursor up and 512 or 4096 move it down, wrapping at both
                // ends; with 9 lines, moving up from 0 lands on 8.
                if (!isKeyPressed(8) && !isKeyPressed(2048)) {
                    if (isKeyPressed(512) || isKeyPressed(4096)) {
                        this.menuCursor++;
                        if (this.menuCursor >= this.dialogLines.length) {
                            this.menuCursor = 0;
                        }
                    }
                } else {
                    this.menuCursor--;
                    if (this.menuCursor < 0) {
                        this.menuCursor = this.dialogLines.length - 1;
                    }
                }
                if (isKeyPressed(524288)) {
                    clearDialogText();
                    setState(3);
                    return;
                }

                if (!isKeyPressed(32768) && !isKeyPressed(262144)) {
                    break;
                }
                // The last entry leaves for the main menu with return to battle enabled.
                if (this.menuCursor == this.dialogLines.length - 1) {
                    openMenu(true);
                    return;
                }
                // Entry n maps to purchase index n + 2, so 0 checks invincibility (2) and 7 checks
                // air support (9); bought items only show a message.
                if (isUnlocked(this.menuCursor + 2)) {
                    showMessage("该功能已开启", 1);
                    return;
                }
                showDialog(DIALOG_TYPE_BUY_ITEM, this.menuCursor);
                return;
            case DIALOG_TYPE_BUY_ITEM:
                {
                    // Cancel goes back to the choose list rather than to play.
                    if (isKeyPressed(524288)) {
                        showDialog(DIALOG_TYPE_CHOOSE, 0);
                        return;
                    }
                    if (!isKeyPressed(32768) && !isKeyPressed(262144)) {
                        break;
                    }
                    PurchaseThread purchase;
                    (purchase = new PurchaseThread(this, 2 + this.dialogIndex)).start();
                    return;
                }
            case DIALOG_TYPE_REVIVE:
                {
                    // Declining revive reloads the stage from its last save straight into loading,
                    // bypassing the lives check in enterStage.
                    if (isKeyPressed(524288)) {
                        clearDialogText();
                        stopMusic();
                        closeMusic();
                        saveProgress(false);
                        loadProgress();
                        setState(8);
                        return;
                    }
                    if (!isKeyPressed(32768) && !isKeyPressed(262144)) {
                        break;
                    }
                    PurchaseThread purchase;
                    (purchase = new PurchaseThread(this, 1)).start();
                    return;
                }
            case DIALOG_TYPE_WEAPON_PROMPT:
                {
                    // Declining a gun refill (slots 0–3) picks where to go next from the context
                    // and stageType.
                    switch (this.dialogIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (isKeyPressed(524288)) {
                                // Opened from the weapon menu, declining just returns to play.
                                if (this.weaponMenuOpen) {
                                    clearDialogText();
                                    setState(3);
                                    return;
                                }
                                // stageType 2 has no weapon menu, so it only shows a hint about
                                // the right soft key.
                                if (this.stageType == 2) {
                                    clearDialogText();
                                    setState(3);
                                    showMessage("可随时按右软键获得所需", 4);
                                    return;
                                }
                                // Other stage types outside 4–6 offer to switch weapons through
                                // the primary dialog.
                                if (this.stageType != 4
                                        && this.stageType != 5
                                        && this.stageType != 6) {
                                    showDialog(DIALOG_TYPE_PRIMARY, 0);
                                    return;
                                }
                                clearDialogText();
                                setState(3);
                                return;
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                            // Declining a special or air-support refill returns to play with a
                            // reminder that the right soft key can equip them.
                            if (isKeyPressed(524288)) {
                                clearDialogText();
                                setState(3);
                                showMessage("可随时按右软键装备", 4);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    // Confirming any refill starts PurchaseThread 10 + index, matching price code
                    // 110 + index.
                    if (!isKeyPressed(32768) && !isKeyPressed(262144)) {
                        break;
                    }
                    PurchaseThread purchase;
                    (purchase = new PurchaseThread(this, 10 + this.dialogIndex)).start();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 检查点数，不足则弹窗。
     */
    public final void checkCredits() {
        // Opens the full-game dialog only when credits are 1 or less and no dialog is already up,
        // so repeated calls do not restack it.
        if (this.state == STATE_DIALOG || this.credits > 1) {
            return;
        }
        showDialog(DIALOG_TYPE_BUY_LIFE, 0);
    }

    /**
     * 显示消息。
     *
     * @param text  正文字符串
     * @param initType  消息类型
     */
    public final void showMessage(String text, int initType) {
        // Types 2, 4 and 5 get a frame countdown before auto-closing; the others stay until input
        // or code closes them.
        this.messageLines = null;
        this.messageType = initType;
        switch (this.messageType) {
            case 2:
                this.messageTimer = 5;
                break;
            case 4:
            case 5:
                this.messageTimer = 20;
                break;
            default:
                this.messageTimer = 0;
                break;
        }
        this.revealCount = 0;
        this.revealTotal = text.length(); // 文字之总数。
        // Wrapping at seven glyph widths gives seven CJK characters per line; the box adds 8 px of
        // padding on each side and 15 px vertically.
        this.messageLines = GameUtil.wrapText(font, text, charWidth * 7);
        this.messageHeight = 15 + lineHeight * this.messageLines.length; // 框的高度
        int w = charWidth * 7 + 16; // 框的宽度
        // The 56 px minimum only matters if a glyph is narrower than 6 px.
        this.messageWidth = w > 56 ? w : 56;
        this.messageOpen = true;
        clearKeys();
    }

    /** 绘制消息框和文字。 */
    private void drawMessage(Graphics graphics) {
        // The shift binds after the subtraction, so this is (176 − width) / 2; a 100 px box starts
        // at x = 38.
        int x = SCR_WIDTH - this.messageWidth >> 1;
        int y = SCR_HEIGHT - this.messageHeight >> 1;
        if (this.messageType == 5) {
            // Type 5 sits 16 px above the bottom edge instead of being centred.
            y = SCR_HEIGHT - this.messageHeight - 16;
        }
        drawFrame(graphics, x, y, this.messageWidth, this.messageHeight);
        graphics.setColor(16771590);
        switch (this.messageType) {
            case 3:
                // 逐字显示
                for (int i = 0; i < this.messageLines.length; i++) {
                    int revealedLine = this.revealCount / 7;
                    int clipWidth;
                    if (i < revealedLine) {
                        clipWidth = charWidth * 7 + 16;
                    } else if (i == revealedLine) {
                        clipWidth = this.revealCount % 7 * charWidth;
                    } else {
                        clipWidth = 0;
                    }
                    graphics.setClip(x + 8, y + i * lineHeight + 8, clipWidth, lineHeight);
                    graphics.drawString(this.messageLines[i], x + 8, y + i * lineHeight + 8, 0);
                    // During hint step 2 the first line gets labelFx frame 12 after its sixth
                    // glyph, drawn inside the same clip.
                    if (this.hintStep == 2 && i == 0) {
                        labelFx.draw(12, graphics, x + 8 + charWidth * 6, y + 8);
                    }
                }
                break;
            default:
                for (int i = 0; i < this.messageLines.length; i++) {
                    graphics.drawString(this.messageLines[i], x + 8, y + i * lineHeight + 8, 0);
                }
                break;
        }
    }

    /**
     * 更新消息框动画和输入
     */
    private void updateMessage() {
        // Type 0 ignores input; only code closes it.
        switch (this.messageType) {
            case 0:
                return;
            case 1:
                // Type 1 closes on the 5 or centre key; if the player was detected, closing
                // restarts the stage through enterStage, which costs a life.
                if (isKeyPressed(32768)) {
                    hideMessage();
                    if (this.detected) {
                        enterStage(this.stage);
                        return;
                    }
                }
                break;
            case 2:
                // Type 2 closes after its 5-frame countdown or on the 5 key, and also drops any
                // dialog and returns to play, so type-2 messages raised from dialogs or the weapon
                // menu land back in the game.
                if (this.messageTimer > 0) {
                    this.messageTimer--;
                }
                if (!isKeyPressed(32768) && this.messageTimer > 0) {
                    break;
                }
                hideMessage();
                clearDialogText();
                setState(3);
                return;
            case 3:
                // Type 3 reveals one step per frame; a held key completes the text at once, and
                // clearKeys keeps that same press from closing it on the next frame.
                if (this.revealCount <= this.revealTotal) {
                    this.revealCount++;
                    if (anyKeyHeld()) {
                        this.revealCount = this.revealTotal;
                        clearKeys();
                        return;
                    }
                    break;
                }
                // Once fully shown, any held key closes it and chains the next hint or tutorial
                // step: hint 1 leads to the health hint, hint 2 ends hints, and tutorial 5 leads
                // to the shooting prompt.
                if (anyKeyHeld()) {
                    hideMessage();
                    if (this.hintStep == 1) {
                        this.hintStep = 2;
                        showMessage("注意左上角|显示现有血量，要注意在战斗中及时补充",
                                3);
                        return;
                    }
                    if (this.hintStep == 2) {
                        this.hintStep = 3;
                        return;
                    }
                    if (this.tutorialStep == 5) {
                        this.tutorialStep = 6;
                        showMessage("现在请按5或方向中键射击，打掉前面的三个汽油桶",
                                3);
                        return;
                    }
                    // Tutorial step 12 only resets the shot cooldown when the message closes.
                    if (this.tutorialStep == 12) {
                        player.shotCooldown = 0;
                        return;
                    }
                }
                break;
            case 4:
            case 5:
                // Types 4 and 5 close after 20 frames or on the 5 key without changing state.
                if (this.messageTimer > 0) {
                    this.messageTimer--;
                }
                if (!isKeyPressed(32768) && this.messageTimer > 0) {
                    break;
                }
                hideMessage();
                break;
            default:
                break;
        }
    }

    /** 关闭消息。*/
    public final void hideMessage() {
        // Besides dropping the text, this releases a script that was waiting for the message to
        // close.
        this.messageLines = null;
        this.messageOpen = false;
        this.scriptRunner.waiting = false;
        System.gc();
    }

    /** 绘制顶部气泡。 */
    private void drawBubble(Graphics graphics) {
        // One-line box seven glyphs wide at y 50, with the text centred at y 57.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        if (this.bubbleText != null) {
            int w = charWidth * 7 + 16; // 气泡宽度，可容纳 7 个汉字
            drawFrame(graphics, (SCR_WIDTH - w) >> 1, 50,
                    w, 15 + lineHeight);
            graphics.setColor(16771590);
            graphics.drawString(this.bubbleText, SCR_WIDTH / 2, 57,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** 加入气泡队列。*/
    private void enqueueBubble(String s) {
        // Texts are shown in order by updateBubble; nothing limits the queue length here.
        this.bubbleQueue.addElement(s);
    }

    /** 更新气泡显示。*/
    private void updateBubble() {
        // Trace: an idle frame pops a text and starts the timer at 0; the next ten frames count it
        // to 10; the frame after marks it idle; the following frame pops the next text or clears
        // bubbleText.
        if (this.bubbleIdle) {
            if (this.bubbleQueue.size() > 0) {
                this.bubbleText = this.bubbleQueue.elementAt(0).toString();
                this.bubbleQueue.removeElementAt(0);
                this.bubbleTimer = 0;
                this.bubbleIdle = false;
                return;
            }
            this.bubbleText = null;
            this.bubbleIdle = true;
            return;
        }
        if (this.bubbleTimer < 10) {
            this.bubbleTimer++;
            return;
        }
        this.bubbleIdle = true;
        this.bubbleTimer = 0;
    }

    /** 根据 stage 值加载不同地图数据。 */
    private void loadStageData() {
        // Clears the timed and tutorial flags, then sets stageType and loads a map per stage:
        // stages 0–10 load map stage + 1, 11 loads map 99, 12–13 load stage − 4 and 14–19 load
        // stage − 2. For example stage 14 becomes stageType 6 with map 12.
        timedMission = false;
        missionTimer = 0;
        tutorialActive = false;
        tutorialStep = -1;
        switch (stage) {
            case 0:
                tutorialStep = 0;
                tutorialActive = true;
                stageType = 0;
                mapView.loadMap(stage + 1);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 1:
                tutorialStep = 8;
                tutorialActive = true;
                stageType = 0;
                mapView.loadMap(stage + 1);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 2:
                // Stage 2 marks tutorialStep 99 and then falls through to the setup it shares with
                // stage 3.
                tutorialStep = 99;
                // 继续执行下一分支
            case 3:
                stageType = 0;
                mapView.loadMap(stage + 1);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 4:
            case 5:
            case 6:
                stageType = 1;
                mapView.loadMap(stage + 1);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 7:
            case 8:
                stageType = 2;
                mapView.loadMap(stage + 1);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 9:
            case 10:
                stageType = 3;
                mapView.loadMap(stage + 1);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 11:
                stageType = 4;
                // Stage 11 does not copy the start scroll from startData, so the camera stays
                // where loadMap leaves it.
                mapView.loadMap(99);
                break;
            case 12:
            case 13:
                stageType = 5;
                mapView.loadMap(stage - 4);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 14:
            case 15:
            case 16:
                stageType = 6;
                mapView.loadMap(stage - 2);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            case 17:
            case 18:
            case 19:
                stageType = 7;
                mapView.loadMap(stage - 2);
                mapView.scrollX = startData[1];
                mapView.scrollY = startData[2];
                break;
            default:
                break;
        }
        // Seeds the remembered camera with the start view, so a mode-2 return before any mode-0
        // move goes back there.
        lastCamX = mapView.scrollX;
        lastCamY = mapView.scrollY;
    }

    /**
     * 移动镜头。
     *
     * @param tileX  目标列
     * @param tileY  目标行
     * @param mode   0：记录当前位置后移动；1：直接移动；2：回到记录的位置
     */
    public final void moveCamera(int tileX, int tileY, int mode) {
        // cameraWait of -1 means move and then hold, -2 means return without a hold, a positive
        // value is a hold countdown, and 0 ends the move on the next update.
        cameraMoving = true;
        cameraWait = -1;
        switch (mode) {
            case 0:
                lastCamX = mapView.scrollX;
                lastCamY = mapView.scrollY;
                // Tiles are 16 px, so tile 12 targets pixel 192.
                cameraTargetX = tileX << 4;
                cameraTargetY = tileY << 4;
                break;
            case 1:
                cameraTargetX = tileX << 4;
                cameraTargetY = tileY << 4;
                break;
            case 2:
                cameraWait = -2;
                cameraTargetX = lastCamX;
                cameraTargetY = lastCamY;
                break;
            default:
                break;
        }
        // Keeps the target 4 px inside the map; on a 640 px wide map the largest x is 640 − 176 −
        // 4 = 460.
        if (cameraTargetX < 4) {
            cameraTargetX = 4;
        }
        if (cameraTargetY < 4) {
            cameraTargetY = 4;
        }
        if (cameraTargetX > mapView.mapPixelWidth - SCR_WIDTH - 4) {
            cameraTargetX = mapView.mapPixelWidth - SCR_WIDTH - 4;
        }
        if (cameraTargetY > mapView.mapPixelHeight - mapView.viewHeight - 4) {
            cameraTargetY = mapView.mapPixelHeight - mapView.viewHeight - 4;
        }
        // Each axis moves 4 px per frame toward its target, or not at all when already there.
        if (cameraTargetX > mapView.scrollX) {
            cameraStepX = 4;
        } else if (cameraTargetX < mapView.scrollX) {
            cameraStepX = -4;
        } else {
            cameraStepX = 0;
        }
        if (cameraTargetY > mapView.scrollY) {
            cameraStepY = 4;
            return;
        }
        if (cameraTargetY < mapView.scrollY) {
            cameraStepY = -4;
            return;
        }
        cameraStepY = 0;
    }

    /**
     * Steps the camera toward its target each frame and, once the hold ends, clears cameraMoving
     * and releases the waiting script; run calls it instead of the world update while cameraMoving
     * is set.
     */
    private void updateCamera() {
        if (cameraWait > 0) {
            cameraWait--;
            return;
        }
        if (cameraWait == 0) {
            cameraWait = -1;
            cameraMoving = false;
            scriptRunner.waiting = false;
        }
        boolean doneX = false;
        boolean doneY = false;
        // An axis stops once it reaches or passes the target, so with 4 px steps it can end up to
        // 3 px beyond a target that is not a multiple of 4 away.
        if (cameraStepX > 0) {
            if (mapView.scrollX < cameraTargetX) {
                mapView.scrollX += cameraStepX;
            } else {
                doneX = true;
            }
        } else if (cameraStepX < 0) {
            if (mapView.scrollX > cameraTargetX) {
                mapView.scrollX += cameraStepX;
            } else {
                doneX = true;
            }
        } else {
            doneX = true;
        }
        if (cameraStepY > 0) {
            if (mapView.scrollY < cameraTargetY) {
                mapView.scrollY += cameraStepY;
            } else {
                doneY = true;
            }
        } else if (cameraStepY < 0) {
            if (mapView.scrollY > cameraTargetY) {
                mapView.scrollY += cameraStepY;
            } else {
                doneY = true;
            }
        } else {
            doneY = true;
        }
        // On arrival a mode-2 return ends on the next frame, while other moves hold the view for
        // 20 frames (about one second) before releasing the script.
        if (doneX && doneY) {
            if (cameraWait == -2) {
                cameraWait = 0;
                return;
            }
            cameraWait = 20;
        }
    }

    /** 显示“更多游戏”界面，地址从资源中解码。 */
    public final void showMoreGames(int mode) {
        // The resource holds a 16-bit length and then that many bytes stored bitwise-inverted;
        // each byte is inverted back with ~ before the string is built.
        this.continueMode = mode;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bm.bin"));
        try {
            byte[] bs = new byte[stream.readShort()];
            for (int i = 0; i < bs.length; i++) {
                bs[i] = (byte) ~stream.readByte();
            }
            gameUrl = new String(bs);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        setState(20);
    }

    private void loadCommonEffects() {
        // shadowFx stands for the whole base set, since releaseResources clears them all together
        // and they are loaded together.
        if (shadowFx == null) {
            shadowFx = new ActionResource("/eff/shadow.bin");
            numFx = new ActionResource("/eff/num.bin");
            goodsFx = new ActionResource("/eff/goods.bin");
            labelFx = new ActionResource("/eff/label.bin");
            callAimFx = new ActionResource("/eff/callAim.bin");
            tarAimFx = new ActionResource("/eff/tarAim1.bin");
            snipeFx = new ActionResource("/eff/snipe.bin");
        }
        switch (stageType) {
            case 0:
            case 1:
                // Tutorial button prompts are loaded only for stage groups 0 and 1.
                if (buttonFx == null) {
                    buttonFx = new ActionResource("/eff/button.bin");
                }
                break;
            default:
                break;
        }
    }

    public final void loadWeaponEffect(int type) {
        // Type numbers share resources, for example 3 and 14 both use boom; each resource is
        // loaded only if its field is still null.
        switch (type) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 16:
                // Bullet types need both the bullet and its paired bulletH animation; only the
                // missing ones are loaded.
                if (bulletFx == null) {
                    bulletFx = new ActionResource("/eff/bullet.bin");
                }
                if (bulletHFx == null) {
                    bulletHFx = new ActionResource("/eff/bulletH.bin");
                    return;
                }
                break;
            case 2:
                if (bombBFx == null) {
                    bombBFx = new ActionResource("/eff/bombB.bin");
                    return;
                }
                break;
            case 3:
            case 14:
                if (boomFx == null) {
                    boomFx = new ActionResource("/eff/boom.bin");
                    return;
                }
                break;
            case 4:
            case 12:
                if (rocketBFx == null) {
                    rocketBFx = new ActionResource("/eff/rocketB.bin");
                    return;
                }
                break;
            case 5:
                if (grenadeFx == null) {
                    grenadeFx = new ActionResource("/eff/grenade.bin");
                    return;
                }
                break;
            case 6:
            case 13:
                if (airBombFx == null) {
                    airBombFx = new ActionResource("/eff/airBomb.bin");
                    return;
                }
                break;
            case 10:
                if (hitFx == null) {
                    hitFx = new ActionResource("/eff/hit.bin");
                    return;
                }
                break;
            case 11:
                if (planeBFx == null) {
                    planeBFx = new ActionResource("/eff/planeB.bin");
                    return;
                }
                break;
            case 15:
                if (rocketFx == null) {
                    rocketFx = new ActionResource("/eff/rocket.bin");
                }
                break;
            default:
                break;
        }
    }

    public final void loadEnemySprite(int type) {
        // Each enemy type loads its sprite the first time it is needed; type 7 also brings its
        // firing effect, keyed on the sprite field.
        switch (type) {
            case 0:
                if (soldierSpr == null) {
                    soldierSpr = new ActionResource("/enemy/soldier.bin");
                    return;
                }
                break;
            case 1:
                if (footmanSpr == null) {
                    footmanSpr = new ActionResource("/enemy/footman.bin");
                    return;
                }
                break;
            case 2:
                if (officerSpr == null) {
                    officerSpr = new ActionResource("/enemy/officer.bin");
                    return;
                }
                break;
            case 3:
                if (rocketESpr == null) {
                    rocketESpr = new ActionResource("/enemy/rocketE.bin");
                    return;
                }
                break;
            case 4:
                if (bombESpr == null) {
                    bombESpr = new ActionResource("/enemy/bombE.bin");
                    return;
                }
                break;
            case 5:
                if (mgunSpr == null) {
                    mgunSpr = new ActionResource("/enemy/MGun.bin");
                    return;
                }
                break;
            case 6:
                if (tankSpr == null) {
                    tankSpr = new ActionResource("/enemy/tank.bin");
                    return;
                }
                break;
            case 7:
                if (planeESpr == null) {
                    planeESpr = new ActionResource("/enemy/planeE.bin");
                    planeFireFx = new ActionResource("/eff/planeFire.bin");
                    return;
                }
                break;
            case 8:
                if (planeSpr == null) {
                    planeSpr = new ActionResource("/enemy/plane.bin");
                    return;
                }
                break;
            case 9:
                if (canSpr == null) {
                    canSpr = new ActionResource("/enemy/can.bin");
                }
                break;
            default:
                break;
        }
    }

    public final void loadSceneEffect(int type) {
        // Scene types 0 and 7 share the clew animation; each is loaded at most once per stage.
        switch (type) {
            case 0:
            case 7:
                if (clewFx == null) {
                    clewFx = new ActionResource("/eff/clew.bin");
                    return;
                }
                break;
            case 1:
                if (antennaFx == null) {
                    antennaFx = new ActionResource("/eff/antenna.bin");
                    return;
                }
                break;
            case 2:
                if (doorFx == null) {
                    doorFx = new ActionResource("/eff/door.bin");
                    return;
                }
                break;
            case 3:
                if (decFx == null) {
                    decFx = new ActionResource("/eff/dec.bin");
                    return;
                }
                break;
            case 4:
                if (fplaneFx == null) {
                    fplaneFx = new ActionResource("/eff/fplane.bin");
                    return;
                }
                break;
            case 5:
                if (flakFx == null) {
                    flakFx = new ActionResource("/eff/flak.bin");
                    return;
                }
                break;
            case 6:
                if (submarineFx == null) {
                    submarineFx = new ActionResource("/eff/submarine.bin");
                }
                break;
            default:
                break;
        }
    }

    private void releaseResources() {
        // Drops every lazily loaded animation so the next stage reloads only what it uses; the
        // image caches are cleared separately by the callers.
        buttonFx = null;
        snipeFx = null;
        callAimFx = null;
        tarAimFx = null;
        shadowFx = null;
        numFx = null;
        goodsFx = null;
        labelFx = null;
        clewFx = null;
        antennaFx = null;
        doorFx = null;
        decFx = null;
        fplaneFx = null;
        flakFx = null;
        submarineFx = null;
        bulletFx = null;
        bulletHFx = null;
        bombBFx = null;
        boomFx = null;
        rocketBFx = null;
        grenadeFx = null;
        airBombFx = null;
        hitFx = null;
        soldierSpr = null;
        footmanSpr = null;
        officerSpr = null;
        rocketESpr = null;
        bombESpr = null;
        mgunSpr = null;
        tankSpr = null;
        planeSpr = null;
        canSpr = null;
        planeESpr = null;
        planeFireFx = null;
        rocketFx = null;
    }

    /** 右对齐绘制数字。 */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        // Draws digits right to left, 10 px apart, ending at x: 305 puts 5 at x, 0 at x − 10 and 3
        // at x − 20. Zero still draws one digit, and any negative value draws only frame 0.
        int rest = value;
        int digitIndex = 0;
        if (rest < 0) {
            numFx.draw(0, graphics, x, y);
            return;
        }
        do {
            int digit = rest % 10;
            rest /= 10;
            numFx.draw(digit, graphics, x - digitIndex * 10, y);
            digitIndex++;
        } while (rest > 0);
    }

    private void loadLogo() {
        // The logo animation plays in state 0 until finished, after which finishLogo switches to
        // the cover.
        logoRes = new ActionResource("/logo.bin");
        state = 0;
    }

    private void loadCover() {
        // Cover and sound-prompt images, both dropped once the player answers the sound prompt.
        coverImage = GameUtil.loadImage("/other/cover.png");
        menuBackground = GameUtil.loadImage("/other/menu3.png");
        state = 1;
    }

    private void finishLogo() {
        // Evicts the logo's image from the shared ActionResource cache by path, so dropping the
        // field is enough to free it.
        loadCover();
        ActionResource.imageCache.remove(logoRes.path);
        logoRes = null;
        System.gc();
    }

    /** 绘制左右软键文字或图片，位置随按键布局交换。 */
    private static void drawSoftKeys(Graphics graphics, Object left, Object right, int bottom) {
        // Text labels on the right are right-aligned to x 167 and left labels start at x 9, both
        // with their top one line height above bottom; images are placed the same way by their own
        // size.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        if (keyLayout == 1) {
            if (left != null) {
                if (left instanceof String) {
                    String s = left.toString();
                    graphics.drawString(s, 167 - font.stringWidth(s), bottom - lineHeight, 0);
                } else if (left instanceof Image) {
                    Image image = (Image) left;
                    graphics.drawImage(image, 167 - image.getWidth(), bottom - image.getHeight(), 0);
                }
            }
            if (right != null) {
                if (right instanceof String) {
                    graphics.drawString(right.toString(), 9, bottom - lineHeight, 0);
                    return;
                }
                if (right instanceof Image) {
                    Image image = (Image) right;
                    graphics.drawImage(image, 9, bottom - image.getHeight(), 0);
                    return;
                }
            }
        } else {
            if (right != null) {
                if (right instanceof String) {
                    String s = right.toString();
                    graphics.drawString(s, 167 - font.stringWidth(s), bottom - lineHeight, 0);
                } else if (right instanceof Image) {
                    Image image = (Image) right;
                    graphics.drawImage(image, 167 - image.getWidth(), bottom - image.getHeight(), 0);
                }
            }
            if (left != null) {
                if (left instanceof String) {
                    graphics.drawString(left.toString(), 9, bottom - lineHeight, 0);
                    return;
                }
                if (left instanceof Image) {
                    Image image = (Image) left;
                    graphics.drawImage(image, 9, bottom - image.getHeight(), 0);
                }
            }
        }
    }

    private void drawLoading(Graphics graphics) {
        // The icon sits at 48 + loadStage × 8, so it steps right as initStage advances.
        if (loadingIcon != null) {
            loadingIcon.draw(0, graphics, 48 + loadStage * 8, 104);
            loadingIcon.play(0, -1);
        }
    }

    private void updateLoading() {
        // Runs on the frame thread once the loading script or thread has set mapInitPending: it
        // enters play, opens the curtain and starts the map's init script.
        if (mapInitPending) {
            mapInitPending = false;
            setState(3);
            loadStage = 0;
            openCurtain();
            scriptRunner.loadScript("/script/mapinit.scr");
        }
    }

    protected final void keyPressed(int keyCode) {
        // Called on the UI thread; bits are ORed into the buffers, so several presses between two
        // frames are all seen at the next latch.
        int bit = mapKey(keyCode);
        keysPressedBuf |= bit;
        keysHeld |= bit;
    }

    protected final void keyReleased(int keyCode) {
        // A release clears the held bit at once but is only reported as released after the next
        // latch.
        int bit = mapKey(keyCode);
        keysReleasedBuf |= bit;
        keysHeld &= ~bit;
    }

    public static final boolean isKeyPressed(int mask) {
        // True only during the one frame after latchKeys picked up the press.
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyReleased(int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyDown(int mask) {
        // Held state as of the last latch.
        if ((keysDownState & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyHeld() {
        // Reads the live held bits rather than the latched copy; after clearKeys, a key still
        // physically down does not count until it is pressed again.
        if (keysHeld != 0) {
            return true;
        }
        return false;
    }

    /** 把本帧按键缓冲锁存下来。 */
    private static void latchKeys() {
        // Called once at the start of every processed frame, so all input checks in that frame see
        // the same snapshot while new events collect in the buffers.
        keysPressed = keysPressedBuf;
        keysReleased = keysReleasedBuf;
        keysDownState = keysHeld;
        keysPressedBuf = 0;
        keysReleasedBuf = 0;
    }

    public final void setState(int newState) {
        // Leaving the more-games screen drops its URL.
        if (this.state == 20) {
            gameUrl = null;
        }
        // Request 9 shows the stage info story only for the first stage of each group (0, 4, 7, 9,
        // 11, 12, 14, 17) and goes straight to loading for the others.
        if (newState == 9) {
            switch (stage) {
                case 0:
                case 4:
                case 7:
                case 9:
                case 11:
                case 12:
                case 14:
                case 17:
                    this.state = 9;
                    break;
                default:
                    this.state = 8;
                    break;
            }
        } else {
            this.state = newState;
        }
        // Clearing input keeps the press that caused the switch from acting again in the new
        // state.
        clearKeys();
        switch (this.state) {
            case 8:
                // 后台线程加载关卡
                new Thread() {
                    public final void run() {
                        try {
                            scriptRunner.registers[12] = 0;
                            ActionResource.imageCache.clear();
                            if (loadingIcon == null) {
                                loadingIcon = new ActionResource("/eff/load");
                            }
                            initStage();
                            scriptRunner.loadScript("/script/load.scr");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }.start();
                break;
            case 9:
                // Story and ending first empty the world and release every cached animation, then
                // start their script.
                boss = null;
                bubbleText = null;
                bubbleQueue.removeAllElements();
                actors.removeAllElements();
                effects.removeAllElements();
                bullets.removeAllElements();
                MapItem.imageCache.clear();
                releaseResources();
                scriptRunner.loadScript("/script/info.scr");
                return;
            case 10:
                boss = null;
                bubbleText = null;
                bubbleQueue.removeAllElements();
                actors.removeAllElements();
                effects.removeAllElements();
                bullets.removeAllElements();
                MapItem.imageCache.clear();
                releaseResources();
                scriptRunner.loadScript("/script/over.scr");
                return;
            default:
                break;
        }
    }

    public static final void clearKeys() {
        keysHeld = 0;
        keysPressedBuf = 0;
        keysReleasedBuf = 0;
        keysDownState = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    /** 把按键码转换成按键位。 */
    private static int mapKey(int keyCode) {
        // Negative key codes are folded to positive, so soft-key codes reported as negatives map
        // the same way.
        int code = keyCode < 0 ? -keyCode : keyCode;
        int bit = 0;
        // '#' and '*' get their own bits, and '5' shares 32768 with the confirm code of each
        // layout.
        if (code == 35) {
            bit = 131072;
        } else if (code == 42) {
            bit = 65536;
        } else if (code == 53) {
            bit = 32768;
        } else if (code >= 48 && code <= 57) {
            // Other digits map to 1 << (code − 47): '2' (50) gives 8 and '8' (56) gives 512, the
            // bits the menus use for moving the cursor.
            bit = 1 << code - 47;
        } else {
            // Remaining codes depend on the layout; layout 1 uses different codes for confirm and
            // the two soft keys. Unknown codes give 0 and are ignored.
            switch (keyLayout) {
                case 0:
                case 2:
                    if (code == 5) {
                        bit = 32768;
                        break;
                    }
                    if (code == 6) {
                        bit = 262144;
                        break;
                    }
                    if (code == 7) {
                        bit = 524288;
                        break;
                    }
                    if (code == 1) {
                        bit = 2048;
                        break;
                    }
                    if (code == 2) {
                        bit = 4096;
                        break;
                    }
                    if (code == 3) {
                        bit = 8192;
                        break;
                    }
                    if (code == 4) {
                        bit = 16384;
                    }
                    break;
                case 1:
                    if (code == 20) {
                        bit = 32768;
                        break;
                    }
                    if (code == 22) {
                        bit = 262144;
                        break;
                    }
                    if (code == 21) {
                        bit = 524288;
                        break;
                    }
                    if (code == 1) {
                        bit = 2048;
                        break;
                    }
                    if (code == 6) {
                        bit = 4096;
                        break;
                    }
                    if (code == 2) {
                        bit = 8192;
                        break;
                    }
                    if (code == 5) {
                        bit = 16384;
                    }
                    break;
                default:
                    break;
            }
        }
        return bit;
    }

    private void openMenu(boolean hasSave) {
        // With a save, the cursor starts on return to battle (index 1); music is stopped and
        // closed because the menu has none.
        this.hasSave = hasSave;
        menuIndex = this.hasSave ? 1 : 0;
        loadMenu();
        setState(2);
        stopMusic();
        closeMusic();
    }

    private void loadMenu() {
        // Images menu0 to menu3 are loaded once and kept until releaseMenu: 3 is the background, 1
        // and 2 are the normal and selected buttons, and 0 is a strip of item labels.
        if (menuImages == null) {
            menuImages = new Image[4];
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = GameUtil.loadImage(new StringBuffer().append("/other/menu").append(i).toString());
            }
        }
        menuItems = new String[]{"新战役", "返回战场", "历史重演",
                "音效设置", "帮助说明", "退伍"};
    }

    private static void fillScreen(int color, Graphics graphics) {
        // Also resets the clip, so later drawing is not limited by an earlier clip.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
    }

    private void drawMenu(Graphics graphics) {
        // Buttons are 30 px apart starting at y 10; each label comes from a 15 px slice of the
        // label strip.
        graphics.drawImage(menuImages[3], 0, 0, 0);
        for (int i = 0; i < menuItems.length; i++) {
            graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
            if (i != menuIndex) {
                graphics.drawImage(menuImages[1], 88, 10 + 30 * i, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawImage(menuImages[2], 88, 10 + 30 * i, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(58, 15 + 30 * i, 60, 15);
            // The clip opens a 60×15 window at y 15 + 30i while the strip is drawn 15i px higher,
            // so the window shows strip rows 15i to 15i + 14; row 2, for example, shows strip rows
            // 30–44.
            graphics.drawImage(menuImages[0], 88, 15 + 30 * i - 15 * i, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void updateMenu() {
        // Bits 4096, 16384, 128 and 512 move down, and 2048, 8192, 8 and 32 move up; confirm is
        // 32768 or 64.
        if (!isKeyPressed(4096) && !isKeyPressed(16384) && !isKeyPressed(128) && !isKeyPressed(512)) {
            if (!isKeyPressed(2048) && !isKeyPressed(8192) && !isKeyPressed(8) && !isKeyPressed(32)) {
                if (isKeyPressed(32768) || isKeyPressed(64)) {
                    switch (menuIndex) {
                        case 0:
                            // A new campaign restarts from stage 0 with lives and the hint
                            // sequence reset, through the stage-info path.
                            if (!transitionStarted) {
                                stage = 0;
                                lives = 0;
                                hintStep = 0;
                                releaseMenu();
                                transitionStarted = true;
                                setState(9);
                                return;
                            }
                            break;
                        case 1:
                            releaseMenu();
                            // With a save, play resumes on the world still in memory by reloading
                            // music and opening the curtain; without one, the current stage is
                            // loaded through the stage-info path.
                            if (hasSave) {
                                loadMusic();
                                openCurtain();
                                return;
                            }
                            if (!transitionStarted) {
                                transitionStarted = true;
                                setState(9);
                                return;
                            }
                            break;
                        case 2:
                            // Replay reads the saved progress and then loads the saved stage.
                            if (!transitionStarted) {
                                releaseMenu();
                                loadProgress();
                                transitionStarted = true;
                                setState(9);
                                return;
                            }
                            break;
                        case 3:
                            setState(5);
                            return;
                        case 4:
                            {
                                // Help text is one UTF string shown in the paged viewer, which
                                // returns to the menu (state 2); a read failure leaves the menu as
                                // it is.
                                DataInputStream stream = new DataInputStream(this.getClass()
                                        .getResourceAsStream("/help.bin"));
                                try {
                                    showTextPage(stream.readUTF(), 2, "帮助");
                                    stream.close();
                                    return;
                                } catch (IOException e1) {
                                    return;
                                }
                            }
                        case 5:
                            // The last entry opens the more-games prompt in mode 0, whose cancel
                            // quits.
                            showMoreGames(0);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Moving up skips the return entry when there is no save and wraps to the last
                // entry below 0.
                menuIndex--;
                if (!hasSave && menuIndex == 1) {
                    menuIndex--;
                }
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                    return;
                }
            }
        } else {
            // Moving down also skips entry 1 without a save and wraps to 0 past the end.
            menuIndex++;
            if (!hasSave && menuIndex == 1) {
                menuIndex++;
            }
            if (menuIndex == menuItems.length) {
                menuIndex = 0;
                return;
            }
        }
    }

    public final void showTextPage(String text, int returnState, String title) {
        // 146 px wrap width matches text drawn at x 15 inside the full-screen frame.
        pageLines = GameUtil.wrapText(font, text, 146);
        showPages(pageLines, returnState, title);
    }

    /** 分页显示文字，每页 7 行。 */
    private void showPages(String[] lines, int returnState, String title) {
        this.listReturnState = returnState;
        this.listTitle = title;
        this.pageLines = lines;
        // pageCount is the last page index at seven lines per page: 14 lines give 1 (two pages)
        // and 15 lines give 2.
        if (this.pageLines.length % 7 == 0) {
            pageCount = this.pageLines.length / 7 - 1;
        } else {
            pageCount = this.pageLines.length / 7;
        }
        pageIndex = 0;
        setState(6);
    }

    private void drawSoundSetting(Graphics graphics) {
        // The current level is redrawn in yellow over its white entry.
        fillScreen(0, graphics);
        drawFrame(graphics, 0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(16777215);
        graphics.drawString("音量", 88, titleY, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(16777215);
        for (int i = 0; i < volumeNames.length; i++) {
            graphics.drawString(volumeNames[i], 88, titleY + 30 + lineHeight * i, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(16776960);
        graphics.drawString(volumeNames[soundLevel], 88, titleY + 30 + lineHeight * soundLevel, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        drawSoftKeys(graphics, "确定", null, 198);
    }

    private void updateSoundSetting() {
        // Up moves to a lower level and down to a higher one, both wrapping; confirm or the left
        // soft key returns to the main menu.
        if (isKeyPressed(2048) || isKeyPressed(8)) {
            soundLevel--;
            if (soundLevel < 0) {
                soundLevel = volumeNames.length - 1;
            }
        }
        if (!isKeyPressed(4096) && !isKeyPressed(512)) {
            if (isKeyPressed(32768) || isKeyPressed(262144)) {
                setState(2);
            }
        } else {
            soundLevel++;
            if (soundLevel > volumeNames.length - 1) {
                soundLevel = 0;
                return;
            }
        }
    }

    public final void showScrollText(String text, boolean closeOnEnd) {
        // Text wrapped to 166 px is shown two lines at a time in a 60 px panel at the bottom (y
        // 148).
        scrollLine = 0;
        scrollLines = GameUtil.wrapText(font, text, 166);
        scrollY = 148;
        scrollActive = true;
        this.scrollCloseOnEnd = closeOnEnd;
    }

    private final void drawScrollText(Graphics graphics) {
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setGrayScale(0);
        drawFrame(graphics, 0, 148, SCR_WIDTH, 60);
        graphics.setColor(16776960);
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        if (scrollLines != null) {
            int line = this.scrollLine;
            int i = 0;
            // Draws at most two lines from scrollLine, fewer on the last page.
            while (line < this.scrollLine + 2 && line < scrollLines.length) {
                graphics.drawString(scrollLines[this.scrollLine + i], 5, scrollY + 5 + i * lineHeight, 0);
                line++;
                i++;
            }
        }
    }

    private final void updateScrollText() {
        // Any direction or 5 shows the next two lines; past the last page it drops the text and
        // releases the waiting script.
        if (isKeyPressed(4096) || isKeyPressed(8192) || isKeyPressed(2048) || isKeyPressed(16384) || isKeyPressed(32768)) {
            if (scrollLines != null && scrollLine + 2 < scrollLines.length) {
                scrollLine += 2;
                return;
            }
            // The panel hides only when closeOnEnd was requested; otherwise an empty frame stays
            // up until closeScrollText.
            scrollActive = !scrollCloseOnEnd;
            scrollLines = null;
            System.gc();
            scriptRunner.waiting = false;
        }
    }

    public final void closeScrollText() {
        // Hides the panel from code and releases the script without waiting for input.
        scrollActive = false;
        scriptRunner.waiting = false;
        System.gc();
    }

    private void drawCover(Graphics graphics) {
        graphics.drawImage(coverImage, 0, 0, 0);
    }

    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        // The corner markers alternate between grey and green every three frames.
        if (animTick % 6 > 2) {
            graphics.setColor(11184810);
        } else {
            graphics.setColor(65280);
        }
        graphics.fillTriangle(0, 195, 7, 195, 3, 205);
        graphics.fillRect(170, 195, 2, 10);
        graphics.fillRect(173, 195, 2, 10);
        labelFx.draw(0, graphics, 0, 16);
        // Health is drawn right-aligned ending at x 21, next to label frame 0.
        drawNumber(graphics, player.health, 21, 15);
        switch (stageType) {
            case 4:
                // Stage groups 4–6 show a fixed label with numFx frame 10 instead of an ammo
                // count.
                labelFx.draw(5, graphics, 7, SCR_HEIGHT);
                numFx.draw(10, graphics, 59, 207);
                break;
            case 5:
                labelFx.draw(9, graphics, 7, SCR_HEIGHT);
                numFx.draw(10, graphics, 59, 207);
                break;
            case 6:
                labelFx.draw(5, graphics, 7, SCR_HEIGHT);
                numFx.draw(10, graphics, 59, 207);
                break;
            default:
                // With weaponType 2 only the specials count is shown, on the left; otherwise the
                // special sits on the right and the current gun with its ammo on the left.
                if (player.weaponType == 2) {
                    labelFx.draw(9, graphics, 7, SCR_HEIGHT);
                    drawNumber(graphics, player.specials[player.weaponType], 59, 207);
                    break;
                }
                labelFx.draw(player.weaponType + 7, graphics, 117, SCR_HEIGHT);
                drawNumber(graphics, player.specials[player.weaponType], 159, 207);
                labelFx.draw(player.weapon + 2, graphics, 7, SCR_HEIGHT);
                drawNumber(graphics, player.ammo[player.weapon], 59, 207);
                break;
        }
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        // The remaining-bombs text blinks; in stage group 0 it appears only after the mission has
        // started (register 15 above 0).
        if (bombsLeft > 0 && animTick % 4 > 1) {
            if (stageType == 0) {
                if (scriptRunner.registers[15] > 0) {
                    GameUtil.drawOutlinedText(graphics,
                            new StringBuffer().append("爆破点剩余").append(bombsLeft).toString(), 88, 188,
                            Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
                }
            } else {
                GameUtil.drawOutlinedText(graphics,
                        new StringBuffer().append("爆破点剩余").append(bombsLeft).toString(), 88, 188, Graphics.HCENTER | Graphics.BASELINE,
                        16777215, 0);
            }
        }
        // While the player is in state 7, a bar 60 − deathTimer px wide is drawn at the centre;
        // deathTimer 15 leaves 45 px.
        if (player.state == 7) {
            graphics.setColor(16711680);
            graphics.drawRect(57, 101, 62, 5);
            graphics.setColor(65280);
            graphics.fillRect(58, 102, 60 - player.deathTimer, 4);
        }
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        if (alertShown) {
            GameUtil.drawOutlinedText(graphics, alertText, 88, 104, Graphics.HCENTER | Graphics.BASELINE, 16711680, 255);
        }
        if (screenFlash > 0) {
            // Black bars screenOffset px tall at the top and bottom while screenFlash runs.
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_WIDTH, screenOffset);
            graphics.fillRect(0, SCR_HEIGHT - screenOffset, SCR_WIDTH, screenOffset);
        }
    }

    private void drawGame(Graphics graphics) {
        // Player state 11 blanks the world and draws only the player.
        if (player.state == 11) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
            player.draw(graphics);
        } else {
            // A nonzero script register 11 hides the world and aim markers, though the HUD and
            // overlays still draw.
            if (scriptRunner.registers[11] == 0) {
                if (alarmMode) {
                    if (animTick % 2 == 0) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16711680);
                    }
                    graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
                }
                // Layering order: map, effects, actors, bullets, then the map's second layer, with
                // the player redrawn above it for groups 4 and 5.
                mapView.paint(graphics);
                for (int i = 0; i < effects.size(); i++) {
                    ((Actor) effects.elementAt(i)).draw(graphics);
                }
                for (int i = 0; i < actors.size(); i++) {
                    ((Actor) actors.elementAt(i)).draw(graphics);
                }
                for (int i = 0; i < bullets.size(); i++) {
                    ((Bullet) bullets.elementAt(i)).draw(graphics);
                }
                mapView.drawBackground(graphics);
                if (stageType == 4 || stageType == 5) {
                    player.draw(graphics);
                }
                // Aim marker by player state: 13 draws the sniper scope at the aim point, 12 and
                // 14 draw the air-support marker, and others draw the target marker outside groups
                // 2, 4 and 5.
                if (player.state == 13) {
                    snipeFx.draw(0, graphics, player.aimX - mapView.scrollX, player.aimY - mapView.scrollY + screenOffset);
                } else if (player.state != 14 && player.state != 12) {
                    if (stageType != 2 && stageType != 4 && stageType != 5) {
                        if (aimLocked) {
                            tarAimFx.draw(0, graphics, player.targetX - mapView.scrollX, player.targetY - mapView.scrollY + screenOffset);
                        } else {
                            tarAimFx.draw(1, graphics, player.targetX - mapView.scrollX, player.targetY - mapView.scrollY + screenOffset);
                        }
                    }
                } else {
                    callAimFx.draw(0, graphics, player.aimX - mapView.scrollX, player.aimY - mapView.scrollY + screenOffset);
                }
            }
            drawBubble(graphics);
        }
        drawHud(graphics);
        if (weaponMenuOpen) {
            drawWeaponMenu(graphics);
        }
        if (tutorialActive) {
            drawTutorial(graphics);
        }
        if (messageOpen) {
            drawMessage(graphics);
        }
        // While the curtain is still moving it is drawn last and the scroll panel is skipped.
        if (!fadeDone) {
            drawCurtain(graphics);
            return;
        }
        if (scrollActive) {
            drawScrollText(graphics);
        }
    }

    protected final synchronized void paint(Graphics graphics) {
        // Cleared for the duration of painting so run does not update mid-draw.
        canDraw = false;
        graphics.setFont(font);
        fillScreen(0, graphics);
        try {
            switch (state) {
                case 0:
                    logoRes.draw(0, graphics, 88, 104);
                    break;
                case 1:
                    if (soundPrompt) {
                        graphics.drawImage(menuBackground, 0, 0, 0);
                        GameUtil.drawOutlinedText(graphics, "开启游戏声音？", 88, 104, Graphics.HCENTER | Graphics.BASELINE, 16777215, 0);
                        graphics.setColor(16777215);
                        drawSoftKeys(graphics, "是", "否", SCR_HEIGHT);
                        break;
                    }
                    drawCover(graphics);
                    break;
                case 2:
                    drawMenu(graphics);
                    break;
                case 3:
                    drawGame(graphics);
                    break;
                case 4:
                    drawPauseMenu(graphics);
                    break;
                case 5:
                    drawSoundSetting(graphics);
                    break;
                case 6:
                    drawPages(graphics);
                    break;
                case 8:
                    drawLoading(graphics);
                    break;
                case 9:
                    drawStory(graphics);
                    break;
                case 10:
                    drawStory(graphics);
                    break;
                case 20:
                    drawFrame(graphics, 0, 0, SCR_WIDTH, SCR_HEIGHT);
                    graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
                    if (continueMode == 0) {
                        GameUtil.drawOutlinedText(graphics, "获取更多精彩游戏", 88, 104, Graphics.HCENTER | Graphics.BASELINE,
                                16777215, 0);
                        graphics.setColor(16777215);
                        drawSoftKeys(graphics, "是", "否", 198);
                        break;
                    }
                    GameUtil.drawOutlinedText(graphics, "是否继续精彩游戏", 88, 104, Graphics.HCENTER | Graphics.BASELINE, 16777215,
                            0);
                    graphics.setColor(16777215);
                    drawSoftKeys(graphics, "继续", "退出", 198);
                    break;
                case STATE_DIALOG:
                    drawGame(graphics);
                    drawDialog(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            // A draw failure is recorded with the state number and shown only in debugMode; the
            // rest of paint still runs.
            errorText = new StringBuffer().append("draw:").append(state).append(e1.toString()).toString();
            e1.printStackTrace();
        }
        if (debugMode && errorText != null) {
            graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
            graphics.setGrayScale(255);
            graphics.drawString(errorText, 0, 0, 0);
        }
        // The overlay draws over everything, including error text.
        if (overlayActive) {
            drawOverlay(graphics);
        }
        canDraw = true;
        // Anything beyond the 176×208 game area on a larger screen is filled grey.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(11184810);
        graphics.fillRect(0, SCR_HEIGHT, getWidth(), getHeight() - SCR_HEIGHT);
        graphics.fillRect(SCR_WIDTH, 0, getWidth() - SCR_WIDTH, SCR_HEIGHT);
    }

    public final void enableWeaponMenu() {
        // The weapon menu is not available in stage groups 2, 4, 5 and 6; there the call does
        // nothing.
        if (stageType != 2 && stageType != 4 && stageType != 5 && stageType != 6) {
            weaponMenuOpen = true;
            scrollPos = 39;
            menuCursor = 0;
            return;
        }
    }

    private void drawWeaponMenu(Graphics graphics) {
        // Three stacked frames hold the guns (70 px), the specials (38 px) and air support (22
        // px), starting at scrollPos.
        drawFrame(graphics, 15, scrollPos, 70, 70);
        drawFrame(graphics, 15, scrollPos + 70, 70, 38);
        drawFrame(graphics, 15, scrollPos + 108, 70, 22);
        graphics.setColor(16776960);
        // The selected row gets a 16 px yellow bar plus a side box at x 85 with the weapon's name.
        switch (menuCursor) {
            case 0:
                graphics.fillRect(18, scrollPos + 3, 64, 16);
                drawFrame(graphics, 85, scrollPos, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("步枪", 88, scrollPos + 3, 0);
                break;
            case 1:
                graphics.fillRect(18, scrollPos + 19, 64, 16);
                drawFrame(graphics, 85, scrollPos + 16, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("冲锋枪", 88, scrollPos + 19, 0);
                break;
            case 2:
                graphics.fillRect(18, scrollPos + 35, 64, 16);
                drawFrame(graphics, 85, scrollPos + 32, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("轻机枪", 88, scrollPos + 35, 0);
                break;
            case 3:
                graphics.fillRect(18, scrollPos + 51, 64, 16);
                drawFrame(graphics, 85, scrollPos + 48, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("狙击枪", 88, scrollPos + 51, 0);
                break;
            case 4:
                graphics.fillRect(18, scrollPos + 73, 64, 16);
                drawFrame(graphics, 85, scrollPos + 70, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("手雷", 88, scrollPos + 73, 0);
                break;
            case 5:
                graphics.fillRect(18, scrollPos + 89, 64, 16);
                drawFrame(graphics, 85, scrollPos + 86, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("火箭筒", 88, scrollPos + 89, 0);
                break;
            case 6:
                graphics.fillRect(18, scrollPos + 111, 64, 16);
                drawFrame(graphics, 85, scrollPos + 130 - lineHeight - 6, charWidth * 4 + 6, lineHeight + 6);
                graphics.setColor(16776960);
                graphics.drawString("空中支援", 88, scrollPos + 130 - lineHeight - 3, 0);
                break;
            default:
                break;
        }
        labelFx.draw(2, graphics, 18, scrollPos + 19);
        // Counts are drawn only for owned items; -1 means not yet owned.
        if (player.ammo[0] >= 0) {
            drawNumber(graphics, player.ammo[0], 72, scrollPos + 19);
        }
        labelFx.draw(3, graphics, 18, scrollPos + 35);
        if (player.ammo[1] >= 0) {
            drawNumber(graphics, player.ammo[1], 72, scrollPos + 35);
        }
        labelFx.draw(4, graphics, 18, scrollPos + 51);
        if (player.ammo[2] >= 0) {
            drawNumber(graphics, player.ammo[2], 72, scrollPos + 51);
        }
        labelFx.draw(9, graphics, 18, scrollPos + 67);
        if (player.specials[2] >= 0) {
            drawNumber(graphics, player.specials[2], 72, scrollPos + 67);
        }
        labelFx.draw(7, graphics, 18, scrollPos + 89);
        if (player.specials[0] >= 0) {
            drawNumber(graphics, player.specials[0], 72, scrollPos + 89);
        }
        labelFx.draw(8, graphics, 18, scrollPos + 105);
        if (player.specials[1] >= 0) {
            drawNumber(graphics, player.specials[1], 72, scrollPos + 105);
        }
        labelFx.draw(11, graphics, 18, scrollPos + 127);
        if (player.airAmmo >= 0) {
            drawNumber(graphics, player.airAmmo, 72, scrollPos + 127);
        }
    }

    private void updateWeaponMenu() {
        // An open message takes input first, for example one that reports the result of a
        // selection.
        if (messageOpen) {
            updateMessage();
            return;
        }
        // Up or down moves among the seven rows, wrapping between 0 and 6.
        if (isKeyPressed(8) || isKeyPressed(2048)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 6;
            }
        }
        if (isKeyPressed(512) || isKeyPressed(4096)) {
            menuCursor++;
            if (menuCursor > 6) {
                menuCursor = 0;
            }
        }
        // For each row: not owned shows a note; empty offers a refill dialog when credits exceed 1
        // and otherwise a note; with ammo it equips the weapon and closes the menu.
        if (isKeyPressed(64) || isKeyPressed(32768)) {
            switch (menuCursor) {
                case 0:
                    if (player.ammo[0] < 0) {
                        showMessage("步枪尚未装备", 2);
                        break;
                    }
                    if (player.ammo[0] == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 0);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    player.selectWeapon(0);
                    weaponMenuOpen = false;
                    showMessage("步枪已经装备", 4);
                    break;
                case 1:
                    if (player.ammo[1] < 0) {
                        showMessage("冲锋枪尚未装备", 2);
                        break;
                    }
                    if (player.ammo[1] == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 1);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    player.selectWeapon(1);
                    weaponMenuOpen = false;
                    showMessage("冲锋枪已经装备", 4);
                    break;
                case 2:
                    if (player.ammo[2] < 0) {
                        showMessage("轻机枪尚未装备", 2);
                        break;
                    }
                    if (player.ammo[2] == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 2);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    player.selectWeapon(2);
                    weaponMenuOpen = false;
                    showMessage("轻机枪已经装备", 4);
                    break;
                case 3:
                    if (player.specials[2] < 0) {
                        showMessage("狙击枪尚未装备", 2);
                        break;
                    }
                    if (player.specials[2] == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 3);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    player.selectGunType(2);
                    weaponMenuOpen = false;
                    showMessage("狙击枪已经装备", 4);
                    break;
                case 4:
                    if (player.specials[0] < 0) {
                        showMessage("手雷尚未装备", 2);
                        break;
                    }
                    if (player.specials[0] == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 4);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    player.selectGunType(0);
                    weaponMenuOpen = false;
                    showMessage("手雷已经装备", 4);
                    break;
                case 5:
                    if (player.specials[1] < 0) {
                        showMessage("火箭筒尚未装备", 2);
                        break;
                    }
                    if (player.specials[1] == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 5);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    player.selectGunType(1);
                    weaponMenuOpen = false;
                    showMessage("火箭筒已经装备", 4);
                    break;
                case 6:
                    if (player.airAmmo < 0) {
                        showMessage("空中支援尚未装备", 2);
                        break;
                    }
                    if (player.airAmmo == 0) {
                        if (credits > 1) {
                            showDialog(DIALOG_TYPE_WEAPON_PROMPT, 6);
                            break;
                        }
                        showMessage("弹仓已空，请选择其他装备", 2);
                        break;
                    }
                    // Air support does not equip; it calls the strike at once and closes the menu.
                    player.callStrike();
                    weaponMenuOpen = false;
                    break;
                default:
                    break;
            }
        }
        // Either soft key closes the menu, checked after the selection in the same frame.
        if (isKeyPressed(262144) || isKeyPressed(524288)) {
            weaponMenuOpen = false;
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        drawFrame(graphics, 0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(16777215);
        for (int i = 0; i < pauseItems.length; i++) {
            // Items are centred at x 88 with baselines one line apart from listY; the cursor item
            // is redrawn outlined.
            graphics.drawString(pauseItems[i], 88, listY + lineHeight * i, Graphics.HCENTER | Graphics.BASELINE);
        }
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        GameUtil.drawOutlinedText(graphics, pauseItems[pauseCursor], 88, listY + lineHeight * pauseCursor, 65, 16777215, 0);
    }

    private void updatePauseMenu() {
        // Down is 4096 or 512 and up is 2048 or 8, both wrapping; confirm is the left soft key, 5
        // or 64, and the right soft key resumes play.
        if (!isKeyPressed(4096) && !isKeyPressed(512)) {
            if (!isKeyPressed(2048) && !isKeyPressed(8)) {
                if (isKeyPressed(262144) || isKeyPressed(32768) || isKeyPressed(64)) {
                    switch (pauseCursor) {
                        case 0:
                            // The first entry opens the choose list of purchasable items.
                            showDialog(DIALOG_TYPE_CHOOSE, 0);
                            return;
                        case 1:
                            openCurtain();
                            return;
                        case 2:
                            openMenu(true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (isKeyPressed(524288)) {
                    openCurtain();
                }
            } else {
                pauseCursor--;
                if (pauseCursor < 0) {
                    pauseCursor = pauseItems.length - 1;
                    return;
                }
            }
        } else {
            pauseCursor++;
            if (pauseCursor == pauseItems.length) {
                pauseCursor = 0;
                return;
            }
        }
    }

    public final void run() {
        // Each iteration is one frame: latch keys, update the current state, repaint
        // synchronously, then sleep out the rest of 50 ms.
        while (!quit) {
            long startTime = System.currentTimeMillis();
            // While suspended or while paint is running, the iteration skips straight to the next
            // loop without updating, repainting or sleeping.
            if (suspended || !this.canDraw) {
                continue;
            }
            frameCount += 1L;
            latchKeys();
            // While an overlay plays, it receives all updates and the state logic is frozen.
            if (overlayActive) {
                updateOverlay();
            } else {
                try {
                    switch (state) {
                        case 0:
                            logoRes.play(0, 1);
                            if (logoRes.isFinished(0)) {
                                finishLogo();
                            }
                            break;
                        case 1:
                            // Sound prompt: the right soft key turns sound off (level 0), and the
                            // left soft key or 5 picks level 1; both free the cover images and
                            // open the main menu without a save.
                            if (soundPrompt) {
                                if (isKeyPressed(524288)) {
                                    clearKeys();
                                    soundPrompt = false;
                                    soundLevel = 0;
                                    coverImage = null;
                                    menuBackground = null;
                                    openMenu(false);
                                    break;
                                }
                                if (!isKeyPressed(262144) && !isKeyPressed(32768)) {
                                    break;
                                }
                                clearKeys();
                                soundPrompt = false;
                                soundLevel = 1;
                                coverImage = null;
                                menuBackground = null;
                                openMenu(false);
                                break;
                            }
                            // Any held key on the cover brings up the sound prompt.
                            if (anyKeyHeld()) {
                                soundPrompt = true;
                            }
                            break;
                        case 2:
                            updateMenu();
                            break;
                        case 3:
                            // While the curtain moves, only the curtain and the actor order
                            // update.
                            if (!fadeDone) {
                                updateCurtain();
                                sortActors();
                                break;
                            }
                            // Only one of these takes the frame, in this priority: camera move,
                            // scroll text, weapon menu, then messages and the world.
                            if (cameraMoving) {
                                updateCamera();
                            } else if (scrollActive) {
                                updateScrollText();
                            } else if (weaponMenuOpen) {
                                updateWeaponMenu();
                            } else {
                                if (messageOpen) {
                                    updateMessage();
                                    // 非提示类消息打开时暂停游戏逻辑
                                    if (messageType != 4 && messageType != 5) {
                                        scriptRunner.step();
                                        updateBubble();
                                        if (tutorialActive) {
                                            updateTutorial();
                                        }
                                        if (animTick < 120) {
                                            animTick++;
                                            break;
                                        }
                                        animTick = 0;
                                        break;
                                    }
                                }
                                sortActors();
                                // Reset before updates so a hint fires only if something sets
                                // hintIndex during this frame's pass.
                                hintIndex = -1;
                                for (int i = 0; i < effects.size(); i++) {
                                    ((Actor) effects.elementAt(i)).update();
                                }
                                actorIndex = 0;
                                // actors.size() is re-read every pass, so actors added during the
                                // loop are updated in the same frame.
                                while (actorIndex < actors.size()) {
                                    Actor actor = (Actor) actors.elementAt(actorIndex);
                                    actor.update();
                                    actor.advanceFrame();
                                    actorIndex++;
                                }
                                for (int i = 0; i < bullets.size(); i++) {
                                    ((Bullet) bullets.elementAt(i)).update();
                                }
                                // Hints are checked only when the 60-frame cooldown has run out.
                                if (hintTimer > 0) {
                                    hintTimer--;
                                } else {
                                    switch (hintIndex) {
                                        case 0:
                                            showMessage("按0使用或放弃，4、6或左右键扫射",
                                                    1);
                                            hintTimer = 60;
                                            break;
                                        case 1:
                                            showMessage("按#键放置炸弹", 4);
                                            hintTimer = 60;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (smokeTimer > 0) {
                                    smokeTimer--;
                                    if (smokeTimer % 10 == 0) {
                                        // Smoke lands within two tiles of the aim point in 16 px
                                        // steps.
                                        int x = GameUtil.randomInt(-2, 2) * 16 + player.aimX;
                                        int y = GameUtil.randomInt(-2, 2) * 16 + player.aimY;
                                        bullets.addElement(new Bullet(6, x, y, 30, 0, 0, 0));
                                    }
                                    // The smoke run ends the player's state 14; in stage 4 during
                                    // tutorial step 99 it also shows the air-support tip once.
                                    if (smokeTimer == 0 && player.state == 14) {
                                        player.setState(0);
                                        if (tutorialStep == 99 && stage == 4) {
                                            tutorialStep = -1;
                                            showMessage("可随时按*或左软呼叫空中支援",
                                                    1);
                                        }
                                    }
                                }
                                if (screenFlash > 0) {
                                    // Bars grow 2 px per frame from 0 and stop at exactly 30.
                                    if (screenOffset < 30) {
                                        screenOffset += 2;
                                    }
                                    screenFlash--;
                                    if (screenFlash % 10 == 0) {
                                        int x = GameUtil.randomInt(-2, 2) * 16 + player.x;
                                        int y = GameUtil.randomInt(-2, 2) * 16 + player.y;
                                        bullets.addElement(new Bullet(14, x, y, 30, 0, 0, 0));
                                    }
                                } else {
                                    screenOffset = 0;
                                }
                                if (aimLocked) {
                                    tarAimFx.play(0, -1);
                                } else {
                                    tarAimFx.play(1, -1);
                                }
                                // Mission checks run after all objects have moved this frame.
                                updateMission();
                            }
                            // Scripts, bubbles, the tutorial and animTick advance every play frame
                            // that reaches here, including during camera moves, scroll text and
                            // the weapon menu.
                            scriptRunner.step();
                            updateBubble();
                            if (tutorialActive) {
                                updateTutorial();
                            }
                            if (animTick < 120) {
                                animTick++;
                                break;
                            }
                            animTick = 0;
                            break;
                        case 4:
                            updatePauseMenu();
                            break;
                        case 5:
                            updateSoundSetting();
                            break;
                        case 6:
                            updatePages();
                            break;
                        case 8:
                            updateLoading();
                            // The loading script steps only until the loading thread flags the map
                            // ready.
                            if (!mapInitPending) {
                                scriptRunner.step();
                            }
                            break;
                        case 9:
                            scriptRunner.step();
                            updateStory();
                            break;
                        case 10:
                            scriptRunner.step();
                            updateStory();
                            break;
                        case 20:
                            // The left soft key opens gameUrl through the platform and quits; the
                            // right soft key quits in mode 0 or returns to the menu otherwise.
                            if (isKeyPressed(262144)) {
                                midlet.platformRequest(gameUrl);
                                quit = true;
                                break;
                            }
                            if (isKeyPressed(524288)) {
                                if (continueMode == 0) {
                                    quit = true;
                                    break;
                                }
                                openMenu(false);
                            }
                            break;
                        case STATE_DIALOG:
                            // In the dialog state the world is drawn but not updated.
                            handleDialogInput();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            long elapsed;
            // With 30 ms of work the loop sleeps 20 ms; a frame that takes longer than 50 ms
            // starts the next one at once.
            if ((elapsed = System.currentTimeMillis() - startTime) < 50L) {
                sleep(50L - elapsed);
            }
        }
        // Reached only after quit is set.
        midlet.notifyDestroyed();
    }

    /** 对屏幕内的敌人造成范围伤害。 */
    public final void areaAttack(int damage) {
        // Adds a kind-10 bullet at the target point, then damages every live monster that is
        // targeted and on screen.
        bullets.addElement(new Bullet(10, player.targetX, player.targetY, 0, 0, 0, 0));
        for (int i = 0; i < actors.size(); i++) {
            Monster monster;
            if (actors.elementAt(i) instanceof Monster && (monster = (Monster) actors.elementAt(i)).state != 5 && monster.targeted && monster.onScreen) {
                monster.takeDamage(damage);
            }
        }
    }

    /** 狙击：击中与准星框相交的第一个敌人。 */
    public final void snipeShot() {
        // Hits at most one monster: the first targeted, live one in actors order whose bounds meet
        // the scope's bounds, dealing its full table health.
        for (int i = 0; i < actors.size(); i++) {
            Monster monster;
            if (actors.elementAt(i) instanceof Monster && (monster = (Monster) actors.elementAt(i)).targeted && monster.state != 5) {
                boolean hit = false;
                long box;
                // 包围盒按 16 位打包：x、y、宽、高
                int x1 = (int) (((box = snipeFx.getSequence(0).getNextBounds()) & ~0xffffffffffffL) >> 48) + player.aimX;
                int y1 = (short) ((box & 0xffff00000000L) >> 32) + player.aimY;
                int w1 = (int) ((box & 0xffff0000L) >> 16);
                int h1 = (int) ((box & 0xffffL) >> 0);
                // Monsters without a shape cannot be hit.
                if (monster.shape != null) {
                    long otherBox;
                    hit = GameUtil.intersects(x1, y1, w1, h1, (int) (((otherBox = monster.shape.getNextBounds()) & ~0xffffffffffffL) >> 48) + monster.x,
                            (short) ((otherBox & 0xffff00000000L) >> 32) + monster.y, (int) ((otherBox & 0xffff0000L) >> 16),
                            (int) ((otherBox & 0xffffL) >> 0));
                }
                if (hit) {
                    monster.takeDamage(Monster.monsterHealths[monster.kind]);
                    return;
                }
            }
        }
    }

    /** 每帧检查任务进度。 */
    private void updateMission() {
        // The timer counts down to 0 and stops there.
        if (missionTimer > 0) {
            missionTimer--;
        }
        if (timedMission) {
            // Stage 3 spawns whenever the timer is a multiple of 20 frames and stage 11 at
            // multiples of 120, as long as timedMission is set.
            if (stage == 3) {
                if (missionTimer % 20 == 0) {
                    spawnReinforcements();
                }
            } else if (stage == 11 && missionTimer % 120 == 0) {
                spawnReinforcements();
            }
        }
        // Mission checks pause while the player is in state 11.
        if (player.state == 11) {
            return;
        }
        // After being spotted, the failure message waits until animTick reaches 40 and then ends
        // the alarm flashing.
        if (detected && alarmMode && animTick >= 40) {
            alarmMode = false;
            showMessage("你被哨兵发现，任务失败！整装重来！",
                    1);
            return;
        }
        // Register 15 is the mission phase: initStage sets −1 (nothing happens here), 0 waits for
        // the start condition, 1 triggers the camera script, 2 waits for completion, and 3 is
        // done.
        switch (scriptRunner.registers[15]) {
            case 0:
                if (checkMissionStart()) {
                    scriptRunner.registers[15] = 1;
                    // Stage 3 skips the camera script here and runs it in phase 1 after switching
                    // the clew animation's frame.
                    if (stage != 3) {
                        scriptRunner.loadScript("/script/camera");
                        return;
                    }
                }
                break;
            case 1:
                switch (stage) {
                    case 3:
                        clewFx.getSequence(0).current = 1;
                        scriptRunner.loadScript("/script/camera");
                        scriptRunner.registers[15] = 2;
                        return;
                    default:
                        scriptRunner.registers[15] = 2;
                        return;
                }
            case 2:
                if (checkMissionComplete()) {
                    switch (stage) {
                        case 0:
                            // Stages 0, 1, 2 and 4 first award a new weapon through a script if it
                            // is not owned yet; newWeaponPending then holds completion until that
                            // flag is cleared.
                            if (player.ammo[1] < 0) {
                                scriptRunner.loadScript("/script/weapon1.scr");
                                newWeaponPending = true;
                                return;
                            }
                            break;
                        case 1:
                            if (player.specials[0] < 0) {
                                scriptRunner.loadScript("/script/weapon2.scr");
                                newWeaponPending = true;
                                return;
                            }
                            break;
                        case 2:
                            if (player.ammo[2] < 0) {
                                scriptRunner.loadScript("/script/weapon3.scr");
                                newWeaponPending = true;
                                return;
                            }
                            break;
                        case 4:
                            if (player.airAmmo < 0) {
                                scriptRunner.loadScript("/script/weapon4.scr");
                                newWeaponPending = true;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    // After completion the last stage (19) goes to the ending, stage 3 with
                    // tutorialStep 10 starts the 100-frame shake, and other stages advance.
                    scriptRunner.registers[15] = 3;
                    switch (stage) {
                        case 3:
                            if (tutorialStep == 10) {
                                tutorialActive = false;
                                tutorialStep = 99;
                                screenFlash = 100;
                                return;
                            }
                            break;
                        case 19:
                            setState(10);
                            return;
                        default:
                            nextStage(stage + 1);
                            return;
                    }
                }
                break;
            case 3:
                // Stage 3 advances only after the shake ends and only if credits exceed 1;
                // otherwise checkCredits shows the full-game dialog.
                if (stage == 3 && screenFlash <= 0) {
                    checkCredits();
                    if (credits > 1) {
                        nextStage(stage + 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean checkMissionStart() {
        // Stages 1, 3, 4 and 8 need a position or bomb condition; stage 11 also starts its
        // 1800-frame timer; every other stage starts at once.
        boolean started = false;
        switch (stage) {
            case 1:
                if (player.tileX() == 5 && player.tileY() == 57) {
                    break;
                }
                return started;
            case 3:
                if (bombsLeft <= 0) {
                    // Stage 3 starts once all bombs are placed, detonating those with kind 7.
                    detonate(7);
                    break;
                }
                return started;
            case 4:
                if (player.tileY() < 45) {
                    break;
                }
                return started;
            case 8:
                if (player.tileY() < 36) {
                    break;
                }
                return started;
            case 11:
                timedMission = true;
                started = true;
                missionTimer = 1800;
                return started;
            default:
                break;
        }
        started = true;
        return started;
    }

    private boolean checkMissionComplete() {
        // Always false while a new-weapon script is pending.
        boolean complete = false;
        if (newWeaponPending) {
            return false;
        }
        switch (stage) {
            case 0:
            case 1:
            case 2:
                // Stages 0–2 finish at the top rows (tileY < 2) once all bombs are used and no
                // counted enemies remain; otherwise one reminder bubble is queued.
                if (player.tileY() < 2) {
                    if (bombsLeft > 0) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有目标未炸毁");
                        }
                        break;
                    }
                    if (hasEnemiesLeft()) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有敌人未消灭");
                        }
                        break;
                    }
                    complete = true;
                }
                break;
            case 3:
                if (timedMission && missionTimer <= 0) {
                    complete = true;
                    timedMission = false;
                }
                break;
            case 4:
            case 5:
            case 6:
                if (player.tileY() < 2) {
                    if (hasEnemiesLeft()) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有敌人未消灭");
                        }
                        break;
                    }
                    complete = true;
                }
                break;
            case 7:
                if (player.tileY() < 2) {
                    complete = true;
                }
                break;
            case 8:
                // Stage 8 finishes when no officer monsters remain in actors.
                if (countMonsters(Monster.findIndex("军官")) <= 0) {
                    complete = true;
                }
                break;
            case 9:
                if (player.tileY() < 2) {
                    if (bombsLeft > 0) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有目标未炸毁");
                        }
                        break;
                    }
                    if (hasEnemiesLeft()) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有敌人未消灭");
                        }
                        break;
                    }
                    complete = true;
                }
                break;
            case 10:
                if (bombsLeft <= 0) {
                    complete = true;
                }
                break;
            case 11:
                if (timedMission && missionTimer <= 0) {
                    complete = true;
                    timedMission = false;
                }
                break;
            case 12:
            case 13:
                if (player.tileY() < 2) {
                    if (bombsLeft > 0) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有目标未炸毁");
                        }
                        break;
                    }
                    complete = true;
                }
                break;
            case 14:
            case 15:
            case 16:
                if (player.tileY() < 4) {
                    if (hasEnemiesLeft()) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有敌人未消灭");
                        }
                        break;
                    }
                    complete = true;
                }
                break;
            case 17:
            case 18:
                if (player.tileY() < 2) {
                    if (hasEnemiesLeft()) {
                        if (bubbleQueue.size() == 0) {
                            enqueueBubble("还有敌人未消灭");
                        }
                        break;
                    }
                    complete = true;
                }
                break;
            case 19:
                if (bombsLeft <= 0) {
                    complete = true;
                }
                break;
            default:
                break;
        }
        return complete;
    }

    /** 限时任务中不断刷出敌人。 */
    private void spawnReinforcements() {
        // Stage 3 tries one soldier per call at a random spawn point shifted by up to one tile
        // each way.
        if (stage == 3) {
            int pointIndex = GameUtil.randomInt(0, spawnPoints.length - 1);
            int col = spawnPoints[pointIndex][0] + GameUtil.randomInt(-1, 1);
            int row = spawnPoints[pointIndex][1] + GameUtil.randomInt(-1, 1);
            String name = "士兵";
            // The spawn tile must lie strictly inside the map edges.
            if (col > 0 && col < mapView.mapCols && row > 0 && row < mapView.mapRows) {
                // 出生格内有障碍则放弃
                for (int y = row * 4; y < (row + 1) * 4; y++) {
                    for (int x = col * 4; x < (col + 1) * 4; x++) {
                        if (mapView.collisionGrid[y][x] > 0) {
                            return;
                        }
                    }
                }
                spawnMonster(name, col, row);
                return;
            }
        } else if (stage == 11) {
            // Stage 11 spawns two or three fighters at random tiles, columns 90–150 and rows
            // 150–180.
            int count = GameUtil.randomInt(2, 3);
            for (int i = 0; i < count; i++) {
                int col = GameUtil.randomInt(90, 150);
                int row = GameUtil.randomInt(150, 180);
                spawnMonster("战斗机", col, row);
            }
        }
    }

    private static boolean hasEnemiesLeft() {
        boolean found = false;
        for (int i = 0; i < actors.size(); i++) {
            Monster monster;
            // Counts only targeted monsters that are not in state 5 and not of kind 4.
            if (actors.elementAt(i) instanceof Monster && (monster = (Monster) actors.elementAt(i)).targeted && monster.state != 5 && monster.kind != 4) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final void createBoss(int x, int y) {
        boss = new Boss(x, y);
        actors.addElement(boss);
    }

    public final void startTutorial() {
        // Sets script register 10, turns actor sorting back on and removes the boss before the
        // first movement prompt; boss must be set when this runs.
        instance.scriptRunner.registers[10] = 1;
        skipSorting = false;
        boss.removeSelf();
        boss = null;
        tutorialStep = 1;
        showMessage("按2或上方|向键上行", 3);
    }

    private void updateTutorial() {
        // Each movement step plays its button animation until the player crosses a tile threshold
        // (up past row 39, left past column 10, down past row 40, right past column 11), then
        // shows the next prompt.
        switch (tutorialStep) {
            case 1:
                buttonFx.play(1, -1);
                if (player.tileY() < 39) {
                    tutorialStep = 2;
                    showMessage("按4或左方|向键左行", 3);
                    return;
                }
                break;
            case 2:
                buttonFx.play(2, -1);
                if (player.tileX() < 10) {
                    tutorialStep = 3;
                    showMessage("按8或下方|向键下行", 3);
                    return;
                }
                break;
            case 3:
                buttonFx.play(4, -1);
                if (player.tileY() > 40) {
                    tutorialStep = 4;
                    showMessage("按6或右方|向键右行", 3);
                    return;
                }
                break;
            case 4:
                buttonFx.play(3, -1);
                // After the right step, input is cleared and the shot cooldown reset before the
                // shooting prompt, so a held key does not fire or dismiss it.
                if (player.tileX() > 11) {
                    clearKeys();
                    player.shotCooldown = 0;
                    tutorialStep = 5;
                    showMessage("只需面向目标，按下5即可自动瞄准并射击",
                            3);
                    clearKeys();
                    return;
                }
                break;
            case 6:
                buttonFx.play(0, -1);
                return;
            case 7:
                // Steps 7 and 9 run the weapon award scripts when the player walks far enough up;
                // step 9 also ends the tutorial.
                if (player.tileY() < 28) {
                    scriptRunner.loadScript("/script/weapon1.scr");
                    tutorialStep = 8;
                    return;
                }
                break;
            case 9:
                if (player.tileY() < 39) {
                    scriptRunner.loadScript("/script/weapon2.scr");
                    tutorialActive = false;
                    tutorialStep = -1;
                    return;
                }
                break;
            case 10:
                buttonFx.play(0, -1);
                return;
            case 11:
                buttonFx.play(6, -1);
                return;
            case 12:
                buttonFx.play(5, -1);
                break;
            default:
                break;
        }
    }

    private void drawTutorial(Graphics graphics) {
        // Draws the current step's button 40 px above the player, using the same frame the update
        // animates.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        switch (tutorialStep) {
            case 1:
                buttonFx.draw(1, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 2:
                buttonFx.draw(2, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 3:
                buttonFx.draw(4, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 4:
                buttonFx.draw(3, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 6:
                buttonFx.draw(0, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 10:
                buttonFx.draw(0, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 11:
                buttonFx.draw(6, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                return;
            case 12:
                buttonFx.draw(5, graphics, player.x - mapView.scrollX, player.y - mapView.scrollY - 40 + screenOffset);
                break;
            default:
                break;
        }
    }

    /** 点燃第一个待引爆的炸弹。 */
    public final void igniteBomb() {
        // Lights the first armed bomb (kind above 0, state 1) in actors with a 140-frame fuse,
        // about 7 s; stage 1 also tells the player to run. If none is found, effects are searched
        // the same way without the hint.
        for (int i = 0; i < actors.size(); i++) {
            Bomb bomb;
            if (actors.elementAt(i) instanceof Bomb && (bomb = (Bomb) actors.elementAt(i)).kind > 0 && bomb.state == 1) {
                bomb.fuseTimer = 140;
                bomb.state = 2;
                if (stage == 1) {
                    showMessage("迅速逃避到安全距离", 1);
                }
                return;
            }
        }
        for (int i = 0; i < effects.size(); i++) {
            Bomb bomb;
            if (effects.elementAt(i) instanceof Bomb && (bomb = (Bomb) effects.elementAt(i)).kind > 0 && bomb.state == 1) {
                bomb.fuseTimer = 140;
                bomb.state = 2;
                return;
            }
        }
    }

    private void startFade(int type, boolean fadeIn) {
        // Passing true starts fully covered and opens (progress at its maximum, shrinking); false
        // starts clear and closes.
        this.fadeType = type;
        fadeActive = true;
        this.fadingOut = fadeIn;
        switch (this.fadeType) {
            case 0:
                if (this.fadingOut) {
                    // The starting size per type is half the height for 0, half the width for 1,
                    // full height for 2, full width for 3 and 20 for the blinds.
                    fadeProgress = 104;
                    return;
                }
                fadeProgress = 0;
                return;
            case 1:
                if (this.fadingOut) {
                    fadeProgress = 88;
                    return;
                }
                fadeProgress = 0;
                return;
            case 2:
                if (this.fadingOut) {
                    fadeProgress = SCR_HEIGHT;
                    return;
                }
                fadeProgress = 0;
                return;
            case 3:
                if (this.fadingOut) {
                    fadeProgress = SCR_WIDTH;
                    return;
                }
                fadeProgress = 0;
                return;
            case 4:
            case 5:
                if (this.fadingOut) {
                    fadeProgress = 20;
                    return;
                }
                fadeProgress = 0;
                break;
            default:
                break;
        }
    }

    private void updateFade() {
        if (fadingOut) {
            switch (fadeType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Bar types move 13 px per frame, so opening type 0 takes 8 frames and type 1
                    // takes 7 (88 → −3); blinds move 1 px per frame over 20 frames.
                    fadeProgress -= 13;
                    break;
                case 4:
                case 5:
                    fadeProgress--;
                    break;
                default:
                    break;
            }
            if (fadeProgress <= 0) {
                fadeActive = false;
                return;
            }
        } else {
            switch (fadeType) {
                case 0:
                    fadeProgress += 13;
                    if (fadeProgress >= 104) {
                        fadeActive = false;
                    }
                    break;
                case 1:
                    fadeProgress += 13;
                    if (fadeProgress >= 88) {
                        fadeActive = false;
                    }
                    break;
                case 2:
                    fadeProgress += 13;
                    if (fadeProgress >= SCR_HEIGHT) {
                        fadeActive = false;
                    }
                    break;
                case 3:
                    fadeProgress += 13;
                    if (fadeProgress >= SCR_WIDTH) {
                        fadeActive = false;
                    }
                    break;
                case 4:
                case 5:
                    fadeProgress++;
                    if (fadeProgress >= 20) {
                        fadeActive = false;
                    }
                    break;
                default:
                    break;
            }
            // Only a finished closing fade releases the script, frees the story image and page
            // text and clears input.
            if (!fadeActive) {
                scriptRunner.waiting = false;
                messageImage = null;
                pageLines = null;
                clearKeys();
                System.gc();
            }
        }
    }

    private void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(0);
        switch (fadeType) {
            case 0:
                // Type 0 draws matching bars from the top and bottom, and type 1 from the left and
                // right.
                graphics.fillRect(0, 0, SCR_WIDTH, fadeProgress);
                graphics.fillRect(0, SCR_HEIGHT - fadeProgress, SCR_WIDTH, fadeProgress);
                return;
            case 1:
                graphics.fillRect(0, 0, fadeProgress, SCR_HEIGHT);
                graphics.fillRect(SCR_WIDTH - fadeProgress, 0, fadeProgress, SCR_HEIGHT);
                return;
            case 2:
                graphics.fillRect(0, 0, SCR_WIDTH, fadeProgress);
                return;
            case 3:
                graphics.fillRect(0, 0, fadeProgress, SCR_HEIGHT);
                return;
            case 4:
                // Blinds are 20 px apart: 11 horizontal strips cover 208 px and 9 vertical strips
                // cover 176 px.
                for (int i = 0; i < 11; i++) {
                    graphics.fillRect(0, i * 20, SCR_WIDTH, fadeProgress);
                }
                break;
            case 5:
                for (int i = 0; i < 9; i++) {
                    graphics.fillRect(i * 20, 0, fadeProgress, SCR_HEIGHT);
                }
                break;
            default:
                break;
        }
    }

    /** 拉开幕布进入游戏。 */
    private void openCurtain() {
        // Enters play with the bars fully closed (104 px each, covering the screen), so play
        // frames open them.
        setState(3);
        fadingOut = true;
        fadeProgress = 104;
        fadeDone = false;
    }

    /** 合上幕布，结束后执行 action。 */
    protected final void closeCurtain(int action) {
        // Starts closing from open; the curtain moves only while state is 3, and action runs when
        // it is fully closed.
        fadingOut = false;
        fadeProgress = 0;
        fadeDone = false;
        this.nextAction = action;
    }

    private final void updateCurtain() {
        if (fadingOut) {
            // Opening takes 8 steps of 13 px from 104 to 0, then finishing clears input and starts
            // the music.
            if (fadeProgress <= 0) {
                fadeDone = true;
                clearKeys();
                playMusic();
            } else {
                fadeProgress -= 13;
            }
        } else if (fadeProgress >= 104) {
            fadeDone = true;
            clearKeys();
        } else {
            fadeProgress += 13;
        }
        // A finished closing curtain runs nextAction; any other value leaves the screen closed.
        if (fadeDone && !fadingOut) {
            if (nextAction == 1) {
                showPauseMenu();
                return;
            }
            if (nextAction == 2) {
                openMenu(true);
                return;
            }
            if (nextAction == 3) {
                setState(9);
            }
        }
    }

    private void showPauseMenu() {
        pauseCursor = 0;
        // Centres the three items: with a 12 px line height the list starts at (208 − 36) / 2 =
        // 86.
        listY = SCR_HEIGHT - lineHeight * pauseItems.length >> 1;
        setState(4);
    }

    private void drawCurtain(Graphics graphics) {
        // Two black bars, each fadeProgress px tall, from the top and bottom edges.
        graphics.setGrayScale(0);
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.fillRect(0, 0, SCR_WIDTH, fadeProgress);
        graphics.fillRect(0, SCR_HEIGHT - fadeProgress, SCR_WIDTH, fadeProgress);
    }

    private static void sleep(long millis) {
        try {
            // An interrupted sleep just returns early.
            Thread.sleep(millis);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /** 在加载线程中初始化关卡。 */
    private final void initStage() {
        if (stage == 0) {
            // The first stage keeps insertion order until startTutorial turns sorting on.
            skipSorting = true;
        } else {
            skipSorting = false;
        }
        screenOffset = 0;
        boss = null;
        smokeTimer = 0;
        screenFlash = 0;
        newWeaponPending = false;
        scrollActive = false;
        messageOpen = false;
        alarmMode = false;
        detected = false;
        bubbleText = null;
        bubbleQueue.removeAllElements();
        actors.removeAllElements();
        effects.removeAllElements();
        bullets.removeAllElements();
        // Phase −1 leaves updateMission idle, and waiting blocks the script, until the stage's
        // scripts move on.
        scriptRunner.registers[15] = -1;
        MapItem.imageCache.clear();
        releaseResources();
        instance.scriptRunner.registers[10] = 0;
        scriptRunner.waiting = true;
        System.gc();
        loadStage = 1;
        if (mapView == null) {
            mapView = new MapView();
        }
        // From here the loading thread fills in the world step by step, updating loadStage between
        // steps with 50 ms pauses.
        sleep(50L);
        loadStageData();
        loadStage = 6;
        loadCommonEffects();
        loadStage = 7;
        sleep(50L);
        if (player == null) {
            player = new Player2();
        }
        player.loadSprites();
        sleep(50L);
        // The player is added after the map and common effects are ready and before being placed
        // at the start tile and direction from startData.
        actors.addElement(player);
        loadStage = 8;
        sleep(50L);
        player.place(startData[3], startData[4], startData[5]);
        loadStage = 9;
        sleep(50L);
        loadStage = 10;
        transitionStarted = false;
        // Music for the new stageType is prepared here; playMusic starts it when the curtain
        // finishes opening.
        loadMusic();
    }

    private void releaseMenu() {
        menuImages = null;
        menuItems = null;
        System.gc();
    }

    private void drawPages(Graphics graphics) {
        // Shows seven lines from pageIndex × 7, with the page number on the right soft key.
        drawFrame(graphics, 0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(16777215);
        if (listTitle != null) {
            graphics.drawString(listTitle, 88, titleY, Graphics.HCENTER | Graphics.BASELINE);
        }
        graphics.setColor(255, 255, 255);
        int first = pageIndex * 7;
        for (int i = 0; i < 7 && first + i < pageLines.length; i++) {
            graphics.drawString(pageLines[i + first], 15, 35 + lineHeight * i, 0);
        }
        drawSoftKeys(graphics, "确定", new StringBuffer().append(pageIndex + 1).append("/").append(pageCount + 1).toString(), 198);
    }

    private void updatePages() {
        // Down moves to the next page, up to the previous one, both clamped; confirm restores
        // listReturnState and releases the waiting script.
        if (!isKeyPressed(4096) && !isKeyPressed(512)) {
            if (!isKeyPressed(2048) && !isKeyPressed(8)) {
                if (isKeyPressed(32768) || isKeyPressed(64) || isKeyPressed(262144)) {
                    setState(listReturnState);
                    pageLines = null;
                    pageIndex = 0;
                    scriptRunner.waiting = false;
                    System.gc();
                }
            } else {
                pageIndex--;
                if (pageIndex <= 0) {
                    pageIndex = 0;
                    return;
                }
            }
        } else {
            pageIndex++;
            if (pageIndex >= pageCount + 1) {
                pageIndex = pageCount;
                return;
            }
        }
    }

    /** 按 y 坐标排序屏幕内的角色，屏幕外的放在后面。 */
    private void sortActors() {
        // On-screen map items and all other elements are sorted by y, and off-screen map items are
        // appended unsorted after them.
        if (skipSorting) {
            return;
        }
        synchronized (actors) {
            int size;
            if ((size = actors.size()) == 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                Object element;
                if ((element = actors.elementAt(i)) instanceof MapItem) {
                    MapItem mapObject;
                    // A MapItem counts as on screen when any part of its box overlaps the 176×208
                    // area.
                    if ((mapObject = (MapItem) element).screenX + mapObject.width > 0 && mapObject.screenY + mapObject.height > 0 && mapObject.screenX < SCR_WIDTH && mapObject.screenY < SCR_HEIGHT) {
                        frontList.addElement(element);
                    } else {
                        backList.addElement(element);
                    }
                } else {
                    frontList.addElement(element);
                }
            }
            int count = frontList.size();
            sortBuffer = new Actor[count];
            frontList.copyInto(sortBuffer);
            // quickSort orders the buffer by descending y; re-adding it from the end leaves actors
            // in ascending y, so lower objects draw and update later.
            quickSort(0, count - 1);
            actors.removeAllElements();
            for (int i = sortBuffer.length - 1; i >= 0; i--) {
                actors.addElement(sortBuffer[i]);
            }
            for (int i = 0; i < backList.size(); i++) {
                actors.addElement(backList.elementAt(i));
            }
            frontList.removeAllElements();
            backList.removeAllElements();
            sortBuffer = null;
            return;
        }
    }

    /** 按 y 降序快速排序。 */
    private void quickSort(int low, int high) {
        int left = low;
        int right = high;
        // Partition around the first element's y: left skips entries with y above the pivot, right
        // skips entries below it, and out-of-place pairs swap until the two indices cross.
        int pivot = sortBuffer[left].y;
        while (left < right) {
            for (; sortBuffer[left].y > pivot; left++) {}
            for (; sortBuffer[right].y < pivot; right--) {}
            if (left <= right) {
                Actor tmp = sortBuffer[left];
                sortBuffer[left] = sortBuffer[right];
                sortBuffer[right] = tmp;
                left++;
                right--;
            }
        }
        if (right > low) {
            quickSort(low, right);
        }
        if (left < high) {
            quickSort(left, high);
        }
    }

    public final void showStory(String text, int kind, boolean flag, Image image) {
        this.messageKind = kind;
        revealCount = 0;
        switch (this.messageKind) {
            case 0:
            case 2:
                {
                    // Centres the text if it fits; otherwise it starts at the top and scrolling
                    // begins after the frames needed to reveal one screenful of lines.
                    pageLines = GameUtil.wrapText(font, text, 146);
                    int top;
                    if ((top = (SCR_HEIGHT - pageLines.length * lineHeight) / 2) >= 0) {
                        scrollPos = top;
                        scrollStart = 0;
                    } else {
                        scrollPos = 0;
                        scrollStart = SCR_HEIGHT / lineHeight * 30;
                    }
                    // Each line takes 30 frames to reveal.
                    revealTotal = pageLines.length * 30;
                    return;
                }
            case 1:
                this.messageImage = image;
                scrollStart = 0;
                // An image is shown for 60 frames after its opening fade.
                revealTotal = 60;
                startFade(GameUtil.randomInt(0, 5), true);
                break;
            default:
                break;
        }
    }

    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
        switch (messageKind) {
            case 0:
                if (pageLines != null) {
                    for (int i = 0; i < pageLines.length; i++) {
                        int revealedLine = revealCount / 30;
                        int clipWidth;
                        if (i < revealedLine) {
                            clipWidth = 146;
                        } else if (i == revealedLine) {
                            clipWidth = revealCount % 30 * 5;
                        } else {
                            clipWidth = 0;
                        }
                        graphics.setClip(15, scrollPos + i * lineHeight, clipWidth, lineHeight);
                        graphics.setColor(16777215);
                        // A single line is centred; longer text starts at x 15.
                        if (pageLines.length > 1) {
                            graphics.drawString(pageLines[i], 15, scrollPos + i * lineHeight, 0);
                        } else {
                            graphics.drawString(pageLines[i], 88, scrollPos + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                graphics.setFont(font);
                return;
            case 1:
                if (messageImage != null) {
                    graphics.drawImage(messageImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (fadeActive) {
                    drawFade(graphics);
                    return;
                }
                break;
            case 2:
                if (pageLines != null) {
                    for (int i = 0; i < pageLines.length; i++) {
                        graphics.setColor(16777215);
                        graphics.drawString(pageLines[i], 88, scrollPos + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                graphics.setFont(font);
                break;
            default:
                break;
        }
    }

    private void updateStory() {
        // A running fade takes the whole update, so reveal and scroll wait for it.
        if (fadeActive) {
            updateFade();
            return;
        }
        if (revealCount < revealTotal) {
            revealCount++;
            // Long text moves up one line every 30 frames once the visible screenful has been
            // revealed.
            if (scrollStart > 0 && revealCount >= scrollStart && revealCount % 30 == 0) {
                scrollPos -= lineHeight;
            }
            // A key skips to the full text; for an image it jumps past the 20-frame hold so the
            // closing fade starts next frame.
            if (anyKeyHeld()) {
                switch (messageKind) {
                    case 0:
                    case 2:
                        revealCount = revealTotal;
                        break;
                    case 1:
                        revealCount = revealTotal + 20;
                        break;
                    default:
                        break;
                }
                if (scrollStart > 0) {
                    // Skipping long text puts its last line at the bottom of the screen.
                    scrollPos = SCR_HEIGHT - pageLines.length * lineHeight;
                }
                clearKeys();
                return;
            }
        } else if (revealCount < revealTotal + 20) {
            revealCount++;
            if (anyKeyHeld()) {
                revealCount = revealTotal + 20;
                clearKeys();
                return;
            }
        } else {
            startFade(GameUtil.randomInt(0, 5), false);
        }
    }

    public final synchronized void setStartData(int id, int camTileX, int camTileY, int posX, int posY, int direction) {
        // Camera tiles become pixels (tile 8 gives 128); the player tile and direction are kept as
        // given, then the curtain closes and the stage loads.
        startData = new int[]{id, camTileX << 4, camTileY << 4, posX, posY, direction};
        closeCurtain(3);
    }

    public final synchronized void nextStage(int stage) {
        // Progress is saved with the player's current health and ammo, so the next stage starts
        // with that loadout.
        this.stage = stage;
        stopMusic();
        closeMusic();
        saveProgress(true);
        closeCurtain(3);
    }

    public final synchronized void enterStage(int stage) {
        // Costs one life; below zero, outside stageType 2, the revive dialog appears instead.
        lives--;
        if (lives < 0 && stageType != 2) {
            showDialog(DIALOG_TYPE_REVIVE, 0);
            return;
        }
        this.stage = stage;
        stopMusic();
        closeMusic();
        // Saving without copying from the player keeps the loadout stored when the stage was
        // entered, so a retry starts with that, plus any bought items applied by loadProgress.
        saveProgress(false);
        loadProgress();
        setState(8);
    }

    private static void detonate(int id) {
        // Every bomb of the given kind expires, not just the first.
        for (int i = 0; i < actors.size(); i++) {
            Bomb bomb;
            if (actors.elementAt(i) instanceof Bomb && (bomb = (Bomb) actors.elementAt(i)).kind == id) {
                bomb.expire();
            }
        }
    }

    public static void killMonsters(String name) {
        int type;
        // Names that resolve to no valid monster type do nothing.
        if ((type = Monster.findIndex(name)) >= 0 && type < Monster.monsterNames.length) {
            for (int i = 0; i < actors.size(); i++) {
                Monster monster;
                if (actors.elementAt(i) instanceof Monster && (monster = (Monster) actors.elementAt(i)).kind == type) {
                    monster.release();
                }
            }
            return;
        }
    }

    public static void removeMonsters() {
        for (int i = 0; i < actors.size(); i++) {
            // Each monster is asked to leave the world; this loop does not remove it from actors
            // itself.
            if (actors.elementAt(i) instanceof Monster) {
                ((Monster) actors.elementAt(i)).removeFromWorld();
            }
        }
    }

    /** 让指定类型的敌人走到给定格子。 */
    public static void moveNamed(String name, int col, int row) {
        // Each monster of that type gets its current tile as start and the given tile as goal,
        // then waits in the worker's queue for a path.
        int type = Monster.findIndex(name);
        for (int i = 0; i < actors.size(); i++) {
            Monster monster;
            if (actors.elementAt(i) instanceof Monster && (monster = (Monster) actors.elementAt(i)).kind == type) {
                monster.startX = monster.tileX();
                monster.startY = monster.tileY();
                monster.goalX = col;
                monster.goalY = row;
                worker.enqueue(monster);
            }
        }
    }

    public static void spawnMonster(String name, int col, int row) {
        // Negative coordinates are ignored; there is no upper bound check here, unlike
        // spawnAlertMonster.
        if (col >= 0 && row >= 0) {
            Monster monster = Monster.spawnByName(name, col, row);
            actors.addElement(monster);
        }
    }

    public static int countMonsters(int type) {
        int count = 0;
        for (int i = 0; i < actors.size(); i++) {
            Monster monster;
            if (actors.elementAt(i) instanceof Monster && (monster = (Monster) actors.elementAt(i)).kind == type) {
                count++;
            }
        }
        return count;
    }

    public final int countBullets(int type) {
        // Every element of bullets is cast to Bullet.
        int count = 0;
        for (int i = 0; i < bullets.size(); i++) {
            Bullet bullet;
            if ((bullet = (Bullet) bullets.elementAt(i)).kind == type) {
                count++;
            }
        }
        return count;
    }

    /** 绘制带圆角的边框。 */
    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        // Draws a bevelled frame: a dark outer line, a light band, a dark inner line, a grey fill,
        // and the corner image mirrored or rotated into each corner.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(1644825);
        graphics.drawLine(x + 9, y, x + w - 9, y);
        graphics.drawLine(x, y + 9, x, y + h - 9);
        graphics.drawLine(x + w - 1, y + 9, x + w - 1, y + h - 9);
        graphics.drawLine(x + 9, y + h - 1, x + w - 9, y + h - 1);
        graphics.setColor(11776947);
        graphics.drawRect(x + 9, y + 1, w - 18, 1);
        graphics.drawRect(x + 1, y + 9, 1, h - 18);
        graphics.drawRect(x + w - 3, y + 9, 1, h - 18);
        graphics.drawRect(x + 9, y + h - 3, w - 18, 1);
        graphics.setColor(1644825);
        graphics.drawLine(x + 9, y + 3, x + w - 9, y + 3);
        graphics.drawLine(x + 3, y + 9, x + 3, y + h - 9);
        graphics.drawLine(x + w - 4, y + 9, x + w - 4, y + h - 9);
        graphics.drawLine(x + 9, y + h - 4, x + w - 9, y + h - 4);
        graphics.setColor(5000268);
        graphics.fillRect(x + 4, y + 4, w - 8, h - 8);
        GameUtil.drawTransformedImage(graphics, cornerImage, x, y, 0, 0, 9, 9, 0);
        GameUtil.drawTransformedImage(graphics, cornerImage, x + w - 9, y, 0, 0, 9, 9, 5);
        GameUtil.drawTransformedImage(graphics, cornerImage, x, y + h - 9, 0, 0, 9, 9, 1);
        GameUtil.drawTransformedImage(graphics, cornerImage, x + w - 9, y + h - 9, 0, 0, 9, 9, 7);
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
    }

    /** 播放全屏动画；index 为 99 时沿用已加载的动画。 */
    public final void playOverlay(int mode, int param, int index, String path) {
        // Index 99 keeps the already loaded animation and only changes mode and param.
        if (index == 99) {
            this.overlayMode = mode;
            this.overlayIndex = index;
            this.overlayParam = param;
            overlayActive = true;
            return;
        }
        overlayEffect = new ActionResource(path);
        this.overlayMode = mode;
        this.overlayIndex = index;
        this.overlayParam = param;
        overlayActive = true;
    }

    private void drawOverlay(Graphics graphics) {
        // Mode 0 blanks the screen behind the animation; other modes draw it over the current
        // frame.
        if (overlayMode == 0) {
            fillScreen(0, graphics);
        }
        overlayEffect.draw(overlayIndex, graphics, 88, 104);
    }

    private void updateOverlay() {
        overlayEffect.play(overlayIndex, overlayParam);
        // A param of −1 loops until any key is held; otherwise the overlay ends when its animation
        // finishes, either way releasing the waiting script.
        if (overlayParam == -1 && anyKeyHeld() || overlayParam != -1 && overlayEffect.isFinished(overlayIndex)) {
            overlayActive = false;
            scriptRunner.waiting = false;
        }
    }

    public static void spawnAlertMonster(String name, int col, int row) {
        // Spawns only inside the map and sets the monster's state to 1 before it joins actors.
        if (col >= 0 && row >= 0 && col < mapView.mapCols && row < mapView.mapRows) {
            Monster monster = Monster.spawnByName(name, col, row);
            monster.state = 1;
            actors.addElement(monster);
            return;
        }
    }

    protected final void hideNotify() {
        // Music is paused while the canvas is hidden, except on the logo, cover and loading
        // screens.
        if (state != 0 && state != 1 && state != 8) {
            stopMusic();
        }
    }

    protected final void showNotify() {
        // Resumes only a player left in the prefetched state, through playMusic.
        if (state != 0 && state != 1 && state != 8) {
            playMusic();
        }
    }

    /** 保存关卡进度；updateFromPlayer 为真时记录玩家当前状态。 */
    private void saveProgress(boolean updateFromPlayer) {
        try {
            // The record holds nine ints: stage (at most 19), lives, moneySaved, three gun ammo
            // counts, three specials and air support.
            recordStore = RecordStore.openRecordStore("Normandy", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            if (stage > 19) {
                stream1.writeInt(19);
            } else {
                stream1.writeInt(stage);
            }
            stream1.writeInt(lives);
            // When true, the player's current health and ammo are copied into the saved fields
            // before writing; when false, the fields are written as they stand.
            if (updateFromPlayer) {
                moneySaved = player.health;
            }
            stream1.writeInt(moneySaved);
            for (int i = 0; i < gunAmmoSaved.length; i++) {
                if (updateFromPlayer) {
                    gunAmmoSaved[i] = player.ammo[i];
                }
                stream1.writeInt(gunAmmoSaved[i]);
            }
            for (int i = 0; i < specialAmmoSaved.length; i++) {
                if (updateFromPlayer) {
                    specialAmmoSaved[i] = player.specials[i];
                }
                stream1.writeInt(specialAmmoSaved[i]);
            }
            if (updateFromPlayer) {
                supportAmmoSaved = player.airAmmo;
            }
            stream1.writeInt(supportAmmoSaved);
            byte[] bs = stream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bs, 0, bs.length);
            } else {
                recordStore.setRecord(1, bs, 0, bs.length);
            }
            stream1.close();
            recordStore.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        recordStore = null;
    }

    private void loadProgress() {
        // Without a save, a new game starts at stage 0 with 2 lives, 100 health and only the rifle
        // (100 rounds).
        if (!hasRecordStore("Normandy")) {
            stage = 0;
            lives = 2;
            moneySaved = 100;
            gunAmmoSaved[0] = 100;
            gunAmmoSaved[1] = -1;
            gunAmmoSaved[2] = -1;
            specialAmmoSaved[0] = -1;
            specialAmmoSaved[1] = -1;
            specialAmmoSaved[2] = -1;
            supportAmmoSaved = -1;
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore("Normandy", false);
            if (recordStore.getNumRecords() == 0) {
                stage = 0;
                lives = 2;
                moneySaved = 100;
                gunAmmoSaved[0] = 100;
                gunAmmoSaved[1] = -1;
                gunAmmoSaved[2] = -1;
                specialAmmoSaved[0] = -1;
                specialAmmoSaved[1] = -1;
                specialAmmoSaved[2] = -1;
                supportAmmoSaved = -1;
            } else {
                byte[] record = recordStore.getRecord(1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                stage = stream.readInt();
                lives = stream.readInt();
                moneySaved = stream.readInt();
                for (int i = 0; i < gunAmmoSaved.length; i++) {
                    gunAmmoSaved[i] = stream.readInt();
                }
                for (int i = 0; i < specialAmmoSaved.length; i++) {
                    specialAmmoSaved[i] = stream.readInt();
                }
                supportAmmoSaved = stream.readInt();
                stream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        recordStore = null;
        // 已购买的道具提供无限弹药
        invincible = isUnlocked(2);
        if (isUnlocked(3)) {
            gunAmmoSaved[0] = 999;
        }
        if (isUnlocked(4)) {
            gunAmmoSaved[1] = 999;
        }
        if (isUnlocked(5)) {
            gunAmmoSaved[2] = 999;
        }
        if (isUnlocked(6)) {
            specialAmmoSaved[2] = 99;
        }
        if (isUnlocked(7)) {
            specialAmmoSaved[0] = 99;
        }
        if (isUnlocked(8)) {
            specialAmmoSaved[1] = 99;
        }
        if (isUnlocked(9)) {
            supportAmmoSaved = 9;
        }
    }

    private static boolean hasRecordStore(String name) {
        boolean found = false;
        String[] names;
        // listRecordStores returns null when the suite has no stores at all.
        if ((names = RecordStore.listRecordStores()) == null) {
            return false;
        }
        int length = names.length;
        while (--length >= 0) {
            if (names[length].equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void playMusic() {
        // Only a prefetched player is started, so a player that is already playing is not
        // restarted, and level 0 stays silent.
        if (soundLevel != 0 && musicPlayer != null && musicPlayer.getState() == Player.PREFETCHED) {
            try {
                musicPlayer.start();
                return;
            } catch (MediaException e1) {
                e1.printStackTrace();
                return;
            }
        }
    }

    /** 停止音乐。 */
    private void stopMusic() {
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            try {
                musicPlayer.stop();
                // Rewinding after the stop makes the next playMusic start the track from the
                // beginning.
                musicPlayer.setMediaTime(0L);
                return;
            } catch (MediaException e1) {
                e1.printStackTrace();
                return;
            }
        }
    }

    private void loadMusic() {
        String path;
        // Groups 0, 2 and 6 have their own tracks; all others share the scene track.
        switch (stageType) {
            case 0:
                path = "/0.mid";
                break;
            case 2:
                path = "/2.mid";
                break;
            case 6:
                path = "/6.mid";
                break;
            default:
                path = "/scene.mid";
                break;
        }
        InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
        try {
            musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // The loop count of −1 repeats the track until it is stopped.
            musicPlayer.setLoopCount(-1);
        } catch (Exception e1) {
            e1.printStackTrace();
            closeMusic();
            return;
        }
        volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
        // Levels 0–3 become volume levels 0, 30, 70 and 100.
        switch (soundLevel) {
            case 0:
                {
                    volumeControl.setLevel(0);
                    return;
                }
            case 1:
                {
                    volumeControl.setLevel(30);
                    return;
                }
            case 2:
                {
                    volumeControl.setLevel(70);
                    return;
                }
            case 3:
                {
                    volumeControl.setLevel(100);
                    break;
                }
            default:
                break;
        }
    }

    /** 关闭音乐播放器。 */
    private void closeMusic() {
        if (musicPlayer == null) {
            return;
        }
        // Closing releases the player's resources; the field is set to null so stopMusic and
        // playMusic skip it until loadMusic runs again.
        musicPlayer.close();
        musicPlayer = null;
    }
}
