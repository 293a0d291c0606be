/*
 * Runs a MIDP phone game on one canvas. The constructor reads GameConfig and starts a thread whose
 * run method plays the intro, then paints frames no faster than one per 70 ms until gameState
 * becomes 0. Each frame, run calls repaintNow; paint turns the single held key bit into a
 * just-pressed mask and dispatches on gameState to the intro, loading, title, story, play, pause,
 * dialog, weapon and activation screens. Nearly all state is static and shared between paint, the
 * key callbacks and run, and screens hand over only by assigning gameState and resetting counters
 * such as stateTimer. Loading in state 6 fills images, sprite sheets, level tables, the first map
 * and the sounds step by step; loadLevel later swaps per-level images and the map, which drawMap
 * renders through a wrapping off-screen tile buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets the constructor start a thread on this object, and that thread drives every frame
 * through run.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Set by the constructor so static helpers such as repaintNow can reach the canvas.
   */
  private static GameCanvas instance;
  /**
   * Column of the hero in LevelScene.actorGrid[levelIndex]; loadLevel resets it to 0, and the
   * weapon menu opens only while it is 0.
   */
  public static int sectionIndex;
  public static int tickCount;
  private static int introPhase;
  /**
   * Per-screen counter whose meaning depends on the state: state 6 draws its background while it
   * is 0 or less, and states 9 and 11 redraw only right after it has been reset.
   */
  public static int stateTimer;
  /**
   * 1-based cursor, 1 to 5 in the title menu; in currentMenu it indexes entries after the header
   * at 0.
   */
  private static int menuSelection = 1;
  public static Random random = new Random();
  private static LevelScene world;
  private static Font smallFont;
  private static short fontHeight;

  public static Graphics screenGraphics;
  private static Graphics bufferGraphics;

  /**
   * Bit from keyToBit for the key being held. keyPressed and keyRepeated overwrite it, so only the
   * most recent key counts as held.
   */
  private static int keysDown;

  /**
   * Bits that went down since the previous frame, computed at the top of paint and read by every
   * screen.
   */
  public static int keysPressed;

  /**
   * keysDown as of the previous paint; keyReleased uses it to tell whether paint has seen a press
   * yet.
   */
  public static int keysPrevious;
  /**
   * Releases of keys that paint had not yet seen pressed; paint clears keysDown after the frame
   * that reports them.
   */
  private static int keysReleasedMask;

  /**
   * Frames left during which keyPressed and keyRepeated ignore input; run lowers it once per
   * unpaused frame.
   */
  public static int inputLockTicks;
  /**
   * Screen in use, read by paint and run: 0 ends the run loop, 1 intro, 2 level loading, 3 king
   * screen, 5 title, 6 stepwise loading, 7 play, 8 music prompt, 9 pause menu or game over, 10 and
   * 12 story crawls, 11 text screens, 22 weapon menu, 99 and 100 adGate prompts with slot pages,
   * 103 and 104 prompt results, 110 about screen.
   */
  public static int gameState = 1;
  /**
   * Set by hideNotify and cleared by showNotify; while it is set, run and waitFrames stop
   * painting.
   */
  private static boolean paused;
  /**
   * Also makes playSound return without playing.
   */
  private static boolean hidden;
  /**
   * Raw map from loadMap: two layers of two bytes per cell, with the second layer starting at
   * tileDataOffsets[0].
   */
  private static byte[][] tileData = new byte[1][];
  public static int[] mapWidths;
  public static int[] mapHeights;
  /**
   * Byte offset of the second layer in tileData[0], equal to 2 * width * height.
   */
  private static int[] tileDataOffsets;
  /**
   * Per level, how many tiles fit across each of its two sheets: index 0 is for the first-half
   * layer, index 1 for the second-half layer.
   */
  private static int[][] tilesPerRow = new int[8][2];

  public static Image girl1Image;

  public static Image girl2Image;

  public static Image healthImage;

  private static Image coolImage;

  private static Image headImage;

  /**
   * Two tile sheets per level index; loadLevel keeps only the current level's pair and nulls the
   * rest.
   */
  private static Image[][] tileImages = new Image[8][2];
  public static Image attackProImage;

  public static Image kickImage;

  public static Image breakImage1;

  public static Image breakImage2;

  public static Image breakImage3;

  public static Image breakImage4;

  public static Image enemy1Image;

  public static Image enemy3Image;

  public static Image boss1Image;

  public static Image boss2Image;

  public static Image boss3Image;

  public static Image boss4Image;

  public static Image boss5Image;

  public static Image spiderImage;

  public static Image lionImage;

  public static Image beeImage;

  public static Image batImage;

  public static Image enemy2Image;

  public static Image enemy5Image;

  private static Image bossDieImage;

  public static Image swordImage;

  public static Image iceBergImage;

  public static Image[] doorImages = new Image[6];

  private static Image bufferImage;

  /**
   * Slot 0 is the splash background, 1 the title menu strip, 2 the splash overlay and 3 the image
   * from /jiantou.png; loadUiImage fills them by index.
   */
  private static Image[] uiImages = new Image[4];
  private static Image boxImage;
  private static Image redImage;
  private static Image kingImage;
  private static Image[] weaponImages = new Image[4];
  public static Image magicDoorImage;
  private static Image dialogImage;
  private static Image iceImage;
  /**
   * Size of the wrapping tile buffer, set in loading step 12 (loadImagesFor(9)) and rounded to
   * whole tiles.
   */
  private static int tileBufferWidth;
  private static int tileBufferHeight;
  /**
   * loadMap overwrites both from the map header, and the buffer arithmetic and drawMap then use
   * the loaded values.
   */
  public static int tileWidth = 16;
  public static int tileHeight = 16;
  /**
   * Inclusive tile column and row range last drawn into the buffer, which lets drawMap draw only
   * the tiles that newly came into view.
   */
  private int lastTileX;
  private int lastTileEndX;
  private int lastTileY;
  private int lastTileEndY;
  public static int cameraShift = 0;
  public static boolean loading = false;
  public static boolean suspended = false;
  public static int elapsedFrames;
  /**
   * Makes the next drawMap call redraw the whole visible tile range into the buffer.
   */
  public static boolean needsFullRedraw = true;
  /**
   * Help page request for drawDialog: -1 for none, 1 for the next page, 2 for the previous page.
   */
  private static byte pendingMenuMove;
  /**
   * Suffix appended to the third pause label; paint and handleMenuSelect rewrite it from musicOn.
   */
  private static String musicLabel = "";

  private static int stageStep;

  /**
   * Menu definitions. Entry 0 is a header that drawMenuTitle compares with 39, entries 1 to length
   * - 3 are selectable action codes, and the last entry is the action taken when at most one entry
   * is visible. Bit 0x20000 in an entry hides it; no listed value sets it, so menu 3 has five
   * visible entries, 1 to 5.
   */
  private static int[][] menuTables = { { 39, 1, 2, 3, 4, 5, 39, 36 }, { 39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36 }, { 3, 19, 21, 35, 36 }, { 39, 1, 2, 3, 4, 5, 35, 36 }, { 39, 26, 28, 27 }, { 39, 32, 34, 33 }, { 39, 29, 31, 30 } };

  /**
   * Table chosen by loadMenu and read by updateMenuSelection and drawMenuTitle.
   */
  private static int[] currentMenu;

  private static int enemyCounter;
  /**
   * Entry value chosen in the current menu, or -1; handleMenuSelect masks it with 0xFFFF.
   */
  private static int pendingAction;
  /**
   * Count of entries 1 to length - 3 without the hidden bit, computed by loadMenu.
   */
  private static int visibleMenuCount;
  /**
   * Frame counter advanced by waitFrames while it runs; state 3 reads it to time the king image
   * and the move to state 8.
   */
  private static int waitFrames;
  private long lastFrameTime;
  /**
   * Progress of the loading screen, 0 to 16; each state 6 frame performs one step.
   */
  private static int loadStep;
  /**
   * 0-based level in play. loadLevel chooses images and the /p<levelIndex>.bin map from it, and
   * loading sets it before each parseLevel call.
   */
  public static int levelIndex;
  /**
   * Lines of help text scrolled off the top, in steps of 10.
   */
  private static byte menuScroll;
  /**
   * Set by drawDialog when the text ran out before ten rows were filled; it blocks paging forward.
   */
  private static boolean menuScrollDone;
  private static boolean musicOn = true;
  /**
   * Which text state 11 shows: 2 the music setting, 3 help, 4 the upgrade text.
   */
  private static byte menuType;
  /**
   * While true, play shows storyText3 through drawEndingScreen and ignores the menu and weapon
   * keys.
   */
  public static boolean storyActive = false;

  public static boolean exitRequested;
  /**
   * Three sounds, each held as bytes, a stream over those bytes and a realized Player, all filled
   * by loadMusic.
   */
  private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[3];

  private static Player[] players = new Player[3];

  private static String[] soundMimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };

  /**
   * Pairs of (byte count, MIME index) per sound, read in order from one resource: sound 0 is 7500
   * bytes of audio/midi, and sounds 1 and 2 are 3107 and 3665 bytes of audio/x-wav.
   */
  private static int[] soundSizes = { 7500, 1, 3107, 2, 3665, 2 };

  private static byte[][] soundData = new byte[3][];

  private static byte[] soundTypes = new byte[3];
  /**
   * Passed to the open SaveSlot; it is baseHeight / baseWidth by integer division, or 0 for the
   * free version.
   */
  private byte cellScale;
  private int startMode;
  private boolean trialMode;
  private int trialLimit;
  /**
   * Frames played in trial mode; play checks the open slot only once this reaches trialLimit.
   */
  private int trialTicks;
  public static boolean freeVersion;
  private static boolean canExit;
  private String openText;
  private String lostText;
  private String purchaseUrl;
  private String aboutText;
  private String upgradeText;
  private int baseWidth;
  private int baseHeight;
  /**
   * Persistent slots compared as current against stored. Play switches to state 99 while the open
   * slot's current is below its stored value, and state 100 shows the lost slot's pages.
   */
  private SaveSlot openButton;
  private SaveSlot lostButton;
  private static int overlayAlpha = 117;
  private static int overlayRed = 24;
  private static int overlayGreen = 24;
  private static int overlayBlue = 100;
  /**
   * Packed ARGB: (117 << 24) + (24 << 16) + (24 << 8) + 100 = 0x75181864, passed to
   * Backdrop.fillBackdrop behind text overlays.
   */
  private static int overlayColor = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
  public static int renderCount = 0;

  private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int dialogTicks;
  static int endingStep;

  private static int wrapLineCount;
  private AdGate adGate = AdGateFactory.create();

  private DialogBox dialogBox;

  /**
   * Step of loadLevel: 0 resets, 1 loads, 7 fades in, 8 finishes.
   */
  private int fadeStage;
  /**
   * Width in pixels of each black bar in drawFadeOut, counting down from 17.
   */
  private int fadeCounter;
  /**
   * Level tables handed whole to LevelScene.parseLevel in loading step 14, with levelIndex set
   * first; LevelScene defines their layout.
   */
  private static byte[] level1Data = { 0, 0, 12, 0, 0, 0, 0, 0, 50, 3, 31, 1, 0, 0, 0, 0, 0, 0, 0, 50, 3, 31, 19, 1, 12, 0, 0, 0, 0, 1, -64, 0, 47, 20, 3, 4, 0, 0, 0, 0, 0, 24, 3, 31, 19, 6, 4, 0, 0, 0, 0, 3, 120, 2, 25, 29, 0, 12, 0, 0, 0, 0, 4, 116, 2, 79, 16, 0, 12, 0, 0, 0, 0, 5, 88, 0, -97, 15, 0, 12, 0, 0, 0, 0, 5, 88, 1, 31, 17, 0, 12, 0, 0, 0, 0, 5, 52, 1, -81, 13, 0, 12, 0, 0, 0, 0, 5, 52, 2, 15, 14, 0, 12, 0, 0, 0, 0, 5, 52, 2, 127, 2, 0, 12, 3, 0, 0, 0, 0, -70, 1, -97, 2, 0, 12, 3, 0, 0, 0, 1, -91, 1, -97, 2, 0, 12, 3, 0, 0, 0, 0, -18, 1, 15, 2, 0, 12, 3, 0, 0, 0, 3, 9, 1, 15, 2, 0, 12, 3, 0, 0, 0, 0, 108, 0, 127, 2, 0, 12, 3, 0, 0, 0, 1, -25, 0, 127, 2, 0, 12, 3, 0, 0, 0, 2, -14, 0, 127, 2, 0, 12, 3, 0, 0, 0, 4, 126, 1, 63, 2, 0, 12, 3, 0, 0, 0, 3, 85, 1, 127, 2, 0, 12, 3, 0, 0, 0, 2, -92, 3, 47, 2, 0, 12, 3, 0, 0, 0, 3, -103, 2, -49, 6, 0, 12, 0, 0, 0, 0, 0, 40, 2, 0, 6, 0, 12, 0, 0, 0, 0, 0, 40, 1, 112, 6, 0, 12, 0, 0, 0, 0, 2, 56, 1, 112, 6, 0, 12, 0, 0, 0, 0, 2, 56, 0, -33, 6, 0, 12, 0, 0, 0, 0, 0, 56, 0, -33, 6, 0, 12, 0, 0, 0, 0, 0, 56, 0, 80, 6, 0, 12, 0, 0, 0, 0, 5, 56, 0, 112, 6, 0, 12, 0, 0, 0, 0, 5, 56, 1, 32, 6, 0, 12, 0, 0, 0, 0, 2, 88, 1, -16, 6, 0, 12, 0, 0, 0, 0, 2, 88, 2, 48, 6, 0, 12, 0, 0, 0, 0, 2, 88, 2, -64 };
  private static byte[] level2Data = { 
    0, 0, 12, 0, 0, 0, 0, 0, 22, 2, 111, 1, 0, 0, 0, 0, 0, 0, 0, 22, 2, 111, 19, 0, 4, 
    0, 0, 0, 0, 5, 80, 2, -58, 20, 0, 4, 0, 0, 0, 0, 5, 98, 2, -1, 29, 0, 12, 0, 0, 0, 0, 
    3, 118, 3, 15, 2, 0, 12, 6, 0, 0, 0, 0, -62, 2, 111, 2, 0, 12, 6, 0, 0, 0, 0, 106, 3, 
    31, 3, 0, 12, 6, 0, 0, 0, 1, 104, 2, -17, 3, 0, 12, 6, 0, 0, 0, 2, 122, 3, 15, 3, 0, 
    12, 6, 0, 0, 0, 3, 68, 3, 15, 2, 0, 12, 6, 0, 0, 0, 2, 108, 1, 47, 2, 0, 12, 6, 0, 0, 
    0, 0, 124, 1, -113, 3, 0, 12, 6, 0, 0, 0, 0, -112, 0, -65, 2, 0, 12, 6, 0, 0, 0, 1, 
    -104, 0, -65, 3, 0, 12, 6, 0, 0, 0, 2, -78, 0, -113, 3, 0, 12, 6, 0, 0, 0, 4, 88, 0, 
    95, 2, 0, 12, 6, 0, 0, 0, 4, -58, 1, 95, 3, 0, 12, 6, 0, 0, 0, 5, 28, 2, 31, 6, 0, 
    12, 0, 0, 0, 0, 1, -104, 2, 48, 6, 0, 12, 0, 0, 0, 0, 1, -104, 1, -16, 6, 0, 12, 0, 
    0, 0, 0, 1, -104, 1, 48, 6, 0, 12, 0, 0, 0, 0, 1, -104, 0, -16, 6, 0, 12, 0, 0, 0, 
    0, 0, 56, 1, 96, 6, 0, 12, 0, 0, 0, 0, 0, 56, 1, 32, 6, 0, 12, 0, 0, 0, 0, 0, 56, 0, 
    -112, 6, 0, 12, 0, 0, 0, 0, 0, 56, 0, 80, 6, 0, 12, 0, 0, 0, 0, 3, 8, 1, 1, 6, 0, 
    12, 0, 0, 0, 0, 3, 8, 2, -48, 6, 0, 12, 0, 0, 0, 0, 3, 8, 3, 16, 8, 0, 12, 40, 0, 0, 
    0, 5, 16, 2, -58 };
  private static byte[] level3Data = { 
    0, 0, 12, 0, 0, 0, 0, 0, 8, 3, 31, 1, 0, 0, 0, 0, 0, 0, 0, 8, 3, 31, 19, 0, 4, 0, 0, 
    0, 0, 5, 78, 0, -45, 20, 0, 4, 0, 0, 0, 0, 5, 96, 1, 12, 29, 0, 12, 0, 0, 0, 0, 2, -12, 
    2, 15, 27, 0, 12, 9, 0, 0, 0, 0, -12, 3, 31, 28, 0, 12, 9, 0, 0, 0, 3, -40, 3, 31, 28, 
    0, 12, 9, 0, 0, 0, 5, 28, 2, -33, 27, 0, 12, 9, 0, 0, 0, 1, 126, 2, 47, 27, 0, 12, 9, 
    0, 0, 0, 0, -114, 2, 95, 28, 0, 12, 9, 0, 0, 0, 3, -126, 2, 15, 27, 0, 12, 9, 0, 0, 
    0, 3, -114, 2, -113, 28, 0, 12, 9, 0, 0, 0, 4, 78, 2, 47, 28, 0, 12, 9, 0, 0, 0, 1, 
    -120, 1, -65, 27, 0, 12, 9, 0, 0, 0, 1, 70, 1, 95, 28, 0, 12, 9, 0, 0, 0, 0, 62, 1, 
    31, 27, 0, 12, 9, 0, 0, 0, 1, 40, 0, -65, 28, 0, 12, 9, 0, 0, 0, 2, 28, 0, -65, 21, 
    0, 12, 60, 0, 0, 0, 5, 14, 0, -45, 6, 0, 12, 0, 0, 0, 0, 1, -88, 3, 0, 6, 0, 12, 0, 
    0, 0, 0, 1, -88, 2, -64, 6, 0, 12, 0, 0, 0, 0, 1, -88, 2, 0, 6, 0, 12, 0, 0, 0, 0, 
    0, 40, 1, 32, 6, 0, 12, 0, 0, 0, 0, 0, 40, 0, -32, 6, 0, 12, 0, 0, 0, 0, 0, 40, 0, 80, 
    6, 0, 12, 0, 0, 0, 0, 3, -88, 1, 32, 6, 0, 12, 0, 0, 0, 0, 3, -88, 0, -128, 6, 0, 12, 
    0, 0, 0, 0, 3, -88, 0, 64, 6, 0, 12, 0, 0, 0, 0, 5, 72, 2, -48, 6, 0, 12, 0, 0, 0, 0, 
    5, 72, 2, -112, 6, 0, 12, 0, 0, 0, 0, 5, 72, 2, 0 };
  private static byte[] level4Data = { 
    0, 0, 12, 0, 0, 0, 0, 0, 20, 3, 31, 1, 0, 0, 0, 0, 0, 0, 0, 20, 3, 31, 19, 0, 4, 
    0, 0, 0, 0, 5, 74, 0, -27, 20, 0, 4, 0, 0, 0, 0, 5, 92, 1, 30, 23, 0, 12, 80, 0, 0, 0, 
    5, 18, 0, -27, 29, 0, 12, 0, 0, 0, 0, 4, 80, 1, 31, 25, 0, 12, 12, 0, 0, 0, 0, -94, 
    3, 31, 26, 0, 12, 12, 0, 0, 0, 1, -62, 3, 31, 26, 0, 12, 12, 0, 0, 0, 2, -44, 3, 
    31, 25, 0, 12, 12, 0, 0, 0, 3, -72, 3, 31, 25, 0, 12, 12, 0, 0, 0, 4, 4, 2, 79, 26, 
    0, 12, 12, 0, 0, 0, 2, -6, 2, 79, 25, 0, 12, 12, 0, 0, 0, 1, -64, 2, 79, 26, 0, 12, 
    12, 0, 0, 0, 0, -38, 2, 79, 26, 0, 12, 12, 0, 0, 0, 2, 100, 1, 127, 25, 0, 12, 12, 0, 
    0, 0, 1, 78, 1, 31, 25, 0, 12, 12, 0, 0, 0, 0, 124, 0, -33, 26, 0, 12, 12, 0, 0, 0, 
    0, -56, 0, 127, 26, 0, 12, 12, 0, 0, 0, 2, -126, 0, -81 };
  private static byte[] level5Data = { 
    0, 0, 12, 0, 0, 0, 0, 0, 16, 1, 127, 1, 0, 0, 0, 0, 0, 0, 0, 16, 1, 127, 19, 0, 4, 0, 0, 0, 0, 5, 82, 2, -115, 20, 
    0, 4, 0, 0, 0, 0, 5, 100, 2, -66, 29, 0, 12, 0, 0, 0, 0, 4, 78, 0, -33, 4, 0, 12, 15, 0, 0, 0, 0, -78, 1, 127, 5, 
    0, 12, 15, 0, 0, 0, 1, 116, 1, 127, 4, 0, 12, 15, 0, 0, 0, 2, -64, 1, 63, 5, 0, 12, 15, 0, 0, 0, 2, -68, 0, -49, 5, 
    0, 12, 15, 0, 0, 0, 4, -56, 0, 95, 4, 0, 12, 15, 0, 0, 0, 3, -34, 0, -113, 4, 0, 12, 15, 0, 0, 0, 4, -100, 0, -33, 4, 
    0, 12, 15, 0, 0, 0, 2, -12, 2, 47, 5, 0, 12, 15, 0, 0, 0, 1, -42, 2, 79, 5, 0, 12, 15, 0, 0, 0, 0, -68, 2, 79, 4, 
    0, 12, 15, 0, 0, 0, 0, -108, 3, 31, 4, 0, 12, 15, 0, 0, 0, 1, 94, 3, 31, 12, 0, 12, 15, 0, 0, 0, 1, 38, 1, 127, 12, 
    0, 12, 15, 0, 0, 0, 2, 30, 1, 127, 12, 0, 12, 15, 0, 0, 0, 1, -50, 0, -81, 4, 0, 12, 15, 0, 0, 0, 1, 50, 0, -81, 5, 
    0, 12, 15, 0, 0, 0, 0, 122, 0, -81, 12, 0, 12, 15, 0, 0, 0, 2, -128, 0, 111, 12, 0, 12, 15, 0, 0, 0, 3, 32, 2, 47, 12, 
    0, 12, 15, 0, 0, 0, 0, 96, 2, 79, 12, 0, 12, 15, 0, 0, 0, 2, 44, 3, 31, 22, 0, 12, 100, 0, 0, 0, 5, 68, 2, -115 };
  private static byte[] level6Data = { 
    0, 0, 12, 0, 0, 0, 0, 0, 16, 1, -113, 1, 0, 0, 0, 0, 0, 0, 0, 16, 1, -113, 18, 0, 12, 0, 0, 0, 0, 4, -66, 0, -81, 
    29, 0, 12, 0, 0, 0, 0, 5, 62, 0, -49, 11, 0, 44, 0, 0, 0, 0, 0, -32, 1, -111, 11, 0, 44, 0, 0, 0, 0, 0, -16, 1, -127, 
    11, 0, 44, 0, 0, 0, 0, 1, 0, 1, 113, 11, 0, 44, 0, 0, 0, 0, 1, -96, 1, 97, 11, 0, 44, 0, 0, 0, 0, 1, -80, 1, 81, 
    11, 0, 44, 0, 0, 0, 0, 1, -64, 1, 65, 11, 0, 44, 0, 0, 0, 0, 2, -16, 1, 49, 11, 0, 44, 0, 0, 0, 0, 3, 0, 1, 
    33, 11, 0, 44, 0, 0, 0, 0, 3, 16, 1, 17, 11, 0, 44, 0, 0, 0, 0, 3, -80, 1, 1, 11, 0, 44, 0, 0, 0, 0, 3, -64, 0, -15, 
    11, 0, 44, 0, 0, 0, 0, 3, -48, 0, -31, 11, 0, 44, 0, 0, 0, 0, 4, -128, 0, -47, 11, 0, 44, 0, 0, 0, 0, 4, -112, 0, -63, 
    11, 1, 44, 0, 0, 0, 0, 5, 16, 0, -47, 11, 1, 44, 0, 0, 0, 0, 5, 0, 0, -63, 24, 0, 12, -128, 0, 0, 0, 6, -82, 0, -49 };

  /**
   * A flash request waits here until the next play frame draws it; flashScreen ignores new
   * requests until then.
   */
  private static boolean flashPending = false;

  private static int flashColor;

  /**
   * While set, the next two play frames draw parts of bossDieImage over a black screen, after
   * which the flag clears itself.
   */
  static boolean shakeActive = false;

  private int shakeFrame = 0;

  /**
   * Each row holds an active flag, x, y and a frame counter for drawSparkles.
   */
  private int[][] sparkles = new int[3][4];
  /**
   * Each row holds an active flag, x and y for drawRain.
   */
  private int[][] rainDrops = new int[20][3];

  private int introStep = 0;

  private int selectedItem = 0;

  /**
   * Reveal progress of the title band in state 8, from 0 to 40.
   */
  private static int titleFadeAmount = 0;

  private static int angleCount = 360;

  private static int halfAngleCount;

  /**
   * 1024 * sin(degrees), one entry per degree, built in run.
   */
  private static short[] sinTable = null;

  /**
   * Weapon slot in use, 0 to 5. The hero's base action is selectedSlot * 10, and the HUD icon
   * column follows it.
   */
  public static int selectedSlot;

  /**
   * Which of the six weapons the weapon menu can select; initNewGame unlocks only slot 0.
   */
  static boolean[] itemUnlocked = new boolean[6];

  private String[] elementNames = { "无", "土", "火", "风", "水", "神圣" };

  /**
   * Two lines per weapon, at index 2 * item and 2 * item + 1.
   */
  private String[] elementDescriptions = { "自己收藏的古老的铁剑", "", "蕴含着大地的愤怒", "", "能够挥出地狱的火焰", "", "可以瞬间撕裂敌人", "", "挥出绝对零度的冰气", "", "蕴含着混沌之神的神圣", "力量，瞬间毁灭一切。" };
  /**
   * Two-frame commit in the weapon menu: at 1 the next frame copies selectedItem into
   * selectedSlot, and at 2 the frame after returns it to 0.
   */
  private byte selectionPhase;
  /**
   * Alternates between 0 and 1 each frame, which moves the weapon menu arrows by one pixel.
   */
  private int blinkTicks = 1;
  private static String[] pauseMenuLabels = { "返回游戏", "返回主菜单", "游戏声音", "游戏帮助", "退出游戏" };

  static boolean fightMode = false;

  private static boolean gameOver = false;

  /**
   * Half height of the pause menu's clip band, grown or shrunk by 4 per frame.
   */
  private int menuSlideOffset;

  /**
   * At 0 the pause menu opens or stays open; at 1 it closes before the pending action runs.
   */
  private byte menuSlideDir;

  /**
   * True once loadLevel has run. It decides whether the text screens return to the title or to the
   * pause menu.
   */
  private boolean hasSave;

  /**
   * Hero health from 0 to 100, drawn as a 43-pixel bar.
   */
  static byte healthPercent;

  /**
   * Frames left of the hit portrait; drawHud shows portrait column healthBarFlash and counts it
   * down.
   */
  static int healthBarFlash;

  /**
   * Source position of the current tile in its sheet, shared between drawTileLayer and
   * getTileFlipMode.
   */
  private int tileSrcX;

  private int tileSrcY;
  private static int helpPage;
  private static int helpPageCount = 4;
  private static int menuTimer;
  private byte splashPhase;
  private int splashTimer;
  /**
   * Fixed screen size used for all layout.
   */
  static int screenWidth = 240;
  static int screenHeight = 320;
  /**
   * introSlide also times the red intro image in state 1. In the story screen, introBar is the
   * letterbox height, introScroll the text offset, and introDone becomes 1 once the text has
   * finished.
   */
  private int introSlide;
  private int introBar;
  private int introScroll;
  private int introDone;
  private String[] storyText1 = {
      "我叫特伦特,在平凡的", "小镇上过着平凡的生活",
      ".但在不久前,一件怪", "异的事情打乱了我的生",
      "活,在我居住的房间里", "总是传来非常怪异的声",
      "音,好像是野兽在撕咬", "铁笼,我已经习惯了这",
      "种生活.不过今天那熟", "悉的声音好像比往常要",
      "恐怖的多,似乎要拉我", "进入一般.我知道自己",
      "再也不能坐视不理,不", "知道被什么勇气支持的",
      "我拿起大剑." };
  private String[] storyText2 = { "一个普通的周末，特伦", "特：走在大街上，在他", "的眼中，这个世界是那", "么的美好，没有人知道", "这个不起眼的男人就是", "挽救世界的英雄。特伦", "特很高兴当时没有放弃", "自己，没有放弃这个美", "好的世界。" };
  private String[] storyText3 = {
      "踏踏，楼的上面有脚步", "的声音，", "特伦特：到底是谁在上", "面？今天的声音比往常",
      "要大的多，为什么这种", "怪事要发生在我的身上。", "这不是一把普通的剑，", "剑身上面刻着我从来没",
      "有看过的图案，总之先", "收起来吧.", "得到了新的武器，可以", "在装备菜单中更换装备。", "“石剑发出的光芒解除",
      "了门上的封印”", "特伦特：哦！来了个大", "块头！", "石龙：没想到这破旧的", "城镇里面还住着人类。",
      "特伦特：你这大块头在", "这里干什么？", "石龙：混沌之神，在地", "域的最深处打造了五件",
      "兵器，并藏了起来。得", "到消息武器全部藏在这", "座城里，我们的任务就", "是找到这四件兵器。",
      "特伦特：你一下把老底", "全部说出来，这样岂不", "是很没意思。", "", "石龙：那是因为你就要",
      "死了，我只是仁慈点，", "让你死个明白。", "", "特伦特：你以为就凭你", "能杀死我吗，看看这是",
      "什么。", "", "石龙：没想到你已经找", "到兵器了，这下我们可",
      "省去不少时间。", "", "石龙: 怎么可能......", "",
      "特伦特：没想到你要找的", "东西就在你自己的体内。",
      "获得新的武器，可以在", "装备菜单中更换装备。", "“火剑发出的热量冲破",
      "了门上的封印”", "火龙：该死的人类，不", "能让你们再这么悠闲的",
      "活下去了，", "", "特伦特：来吧，你这鬼", "东西。",
      "获得新的武器，可以在", "装备菜单中更换装备。",
      "风剑发出的力量冲散", "了门上的封印”", "风龙：你竟然到了这里",
      "，我那两个兄弟都被你", "打倒了？", "", "特伦特：完全正确，这",
      "两把剑就是你兄弟的遗", "物！虽然没什么用但我", "还是要说把路让开，放",
      "你一条生路！", "", "风龙：哈哈..... ", "你干的不错啊，即使你",
      "不出手，我也会找机会", "解决他们两个，这个世", "界不需要那么多废物。",
      "", "特伦特：你最好不要说", "下去了，你那些话很让",
      "我恼火，我和你两个同", "伴虽然是敌对，但是我", "也很同情他们。", "",
      "风龙：你很有正义心嘛", "，可惜这个世界不需要", "那种东西", "",
      "特伦特：你废话说完了", "没有，你现在就去死吧！",
      "获得新的武器，可以在", "装备菜单中更换装备。", "冰剑发出的寒气冲散",
      "了门上的封印”", "冰龙：黑暗正在向这个", "世界袭来，渺小的人类",
      "啊，和你们的灵魂一起", "走向毁灭吧！", "特伦特：我们好像有同",
      "样的信仰。", "冰龙：这是我为你即将", "而来的死亡所作的祈祷",
      "，现在仪式结束了，你", "准备好走向毁灭了吗？",
      "特伦特：你这种怪物怎", "么能主宰我的命运！",
      "是一本魔法书。", "…………", "混沌之神在地域的最深",
      "处打造了四件兵器，风", "，土，冰，火四元素之", "间，混沌之神把一部分",
      "神力注入在这四把剑中", "，若想得到混沌之神的", "力量就要集合四把剑中",
      "的神力，只要在四把剑", "前念动合并咒语，剑就", "会合并，出现彩虹剑，",
      "剑分为七重力量，力量", "强弱与使用者有关。",
      "特伦特：不知不觉地念", "了合并咒语，神气得现", "象发生了，四把剑在金",
      "光中合并为七道彩光的", "彩虹剑。", "", "获得新的武器，可以在",
      "装备菜单中更换装备。", "彩虹剑发出的光芒解除",
      "了门上的封印”", "驯龙者麦格：没想到一", "个小小的人类能和我们",
      "相抗衡。可是你也只能", "到此了。",
      "特伦特：你的兄弟们也", "经常拿这句话来吓唬我",
      "，可是最后倒下的是他", "们。",
      "驯龙者麦格：没想到你", "这么强悍，可是我和他",
      "们不一样，即使你拥有", "混沌武器也赢不了我，",
      "因为你根本发挥不出那", "些武器一半的威力。",
      "特伦特：你说什么？", "", "驯龙者麦格：你现在的",
      "能力还不能支配地狱的", "武器，现在给你一个机",
      "会，做我的仆人，把你", "手上的武器全部给我，",
      "我承诺让你一直活到生", "命的尽头，嘿嘿。", "",
      "特伦特：你要这些武器", "做什么用？",
      "驯龙者麦格：很简单，",
      "支配整个世界，我们的",
      "闲聊到此为止，告诉我",
      "你的回答是什么？",
      "特伦特：你这么看的起",
      "我我非常高兴，可是这",
      "是我生活的世界，我不",
      "想让它变成地域。",
      "驯龙者麦格：你这么强",
      "悍，可惜却不愿发挥，",
      "真是让我失望！",
      "",
      "特伦特：很高兴让你失",
      "望！" };
  /**
   * Index of the first of the two storyText3 lines on show; it advances by 2.
   */
  private int storyLine;
  private int[] storyLineLimits = { 5, 11, 13, 41, 45, 47, 49, 55, 57, 59, 87, 89, 91, 103, 123, 125, 127, 167 };
  static int[] segmentStarts = { 2, 6, 9, 12, 16 };
  static int[] segmentEnds = { 1, 5, 8, 11, 15 };
  /**
   * Segment of storyText3 to show next; a value of 0 makes loadLevel start the first segment on
   * level 0.
   */
  static int storyIndex = 0;

  static boolean endingStoryActive = false;

  /**
   * Draws SaveSlot pages for states 99 and 100 over the map already on screen. It lays down the
   * overlay, then white lines from y 10 one font height apart, clipped above a divider 30 pixels
   * from the bottom, then the page counter pageIndex/maxPage and the two labels below the divider.
   */
  private void drawPagedText(Graphics graphics, int x, int y, int areaWidth, int areaHeight, Image unusedImage, int clipWidth, int clipHeight, String[] lines, int pageIndex, int maxPage) {
    dialogTicks += 1;
    graphics.setClip(0, 0, clipWidth, clipHeight);
    Backdrop.fillBackdrop(graphics, overlayColor, 0, 0, areaWidth, areaHeight);
    graphics.setClip(0, 0, clipWidth, clipHeight - 30);
    graphics.setColor(16777215);
    for (int i = 0; i < lines.length; i++) {
      graphics.drawString(lines[i], clipWidth >> 1, 10 + i * bodyFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
    graphics.setClip(0, 0, clipWidth, clipHeight);
    graphics.drawLine(0, clipHeight - 30, clipWidth, clipHeight - 30);
    graphics.drawString(new StringBuffer().append("").append(pageIndex).append("/").append(maxPage).toString(), clipWidth >> 1, clipHeight - 25, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("确定", 5, clipHeight - 25, 0);
    graphics.drawString("返回", clipWidth - 5, clipHeight - 25, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * Splits text at each delimiter and wherever the next character would push a line past maxWidth
   * in the given font. For "ab\ncd" with '\n' and a wide limit it returns {"ab", "cd"}. A
   * delimiter at the start of a line yields an empty line, a trailing delimiter adds none, and an
   * empty string gives an empty array. wrapLineCount ends equal to the number of lines.
   */
  private static String[] wrapText(String text, int maxWidth, Font font, char delimiter) {
    wrapLineCount = 0;
    Vector vector = new Vector();
    int index = 0;
    int length = text.length();
    while (index < length) {
      wrapLineCount += 1;
      if (text.charAt(index) == delimiter) {
        vector.addElement("");
        index++;
        continue;
      }
      boolean nextLine = false;
      for (int offset = 1; index + offset < length; offset++) {
        if (text.charAt(index + offset) == delimiter) {
          vector.addElement(text.substring(index, index + offset));
          nextLine = true;
          index += offset + 1;
          break;
        }
        // Width is measured over offset + 1 characters; if that is too wide, the line keeps offset
        // characters and the overflowing character starts the next line. Because offset starts at
        // 1, a single character wider than maxWidth still gets a line of its own.
        if (font.charsWidth(text.toCharArray(), index, offset + 1) > maxWidth) {
          vector.addElement(text.substring(index, index + offset));
          nextLine = true;
          index += offset;
          break;
        }
      }
      // Reached when the rest of the text fits, or when only one character remains.
      if (!nextLine) {
        vector.addElement(text.substring(index));
        break;
      }
    }
    String[] lines = new String[vector.size()];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = ((String)vector.elementAt(i));
    }
    return lines;
  }

  /**
   * Reads size, start mode, trial and exit flags and the texts from GameConfig, builds and loads
   * the two SaveSlots, shows this canvas and starts the game thread in run.
   */
  public GameCanvas() {
    String[] pageTexts = { "", "", "", "" };
    trialLimit = 500;

    setFullScreenMode(true);
    instance = this;
    GameConfig config = new GameConfig("/qy", "n73");
    baseWidth = config.getWidth();
    baseHeight = config.getHeight();
    // Integer division, so for example 320 / 240 gives 1; freeVersion then forces 0.
    cellScale = (byte)(baseHeight / baseWidth);
    startMode = config.getStartMode();
    trialMode = config.isTrial();
    freeVersion = config.isFree();
    canExit = config.canExit();
    openText = config.getText(0);
    lostText = config.getText(1);
    purchaseUrl = config.getPurchaseUrl();
    aboutText = config.getAbout();
    upgradeText = config.getUpgrade();
    if (freeVersion) {
      cellScale = 0;
    }
    // Slot texts are wrapped to 220 pixels, leaving a 10-pixel margin on each side of the
    // 240-pixel screen.
    openButton = new SaveSlot("open", cellScale, (byte)99, wrapText(openText, screenWidth - 20, bodyFont, 'n'));
    openButton.load();
    lostButton = new SaveSlot("lost", (byte)1, (byte)100, wrapText(lostText, screenWidth - 20, bodyFont, 'n'));
    lostButton.load();
    Display.getDisplay(GameMidlet.midlet).setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Loads one group of images per index and is called as loadImagesFor(loadStep - 3) for loading
   * steps 3 to 12; images already present are kept. Exceptions are swallowed, so a missing
   * resource leaves that image, and the rest of its case, null.
   */
  private void loadImagesFor(int index) {
    try {
      switch (index) {
      case 0:
        if (dialogImage == null) {
          dialogImage = Image.createImage("/dalog.png");
        }
        break;
      case 8:
        if (kickImage == null) {
          kickImage = Image.createImage("/tizi.png");
        }
        if (breakImage1 == null) {
          breakImage1 = Image.createImage("/po.png");
        }
        if (breakImage2 == null) {
          breakImage2 = Image.createImage("/po2.png");
        }
        if (breakImage3 == null) {
          breakImage3 = Image.createImage("/po3.png");
        }
        if (breakImage4 == null) {
          breakImage4 = Image.createImage("/po4.png");
        }
        if (coolImage == null) {
          coolImage = Image.createImage("/cool.png");
        }
        if (headImage == null) {
          headImage = Image.createImage("/head.png");
        }
        break;
      case 4:
        if (healthImage == null) {
          healthImage = Image.createImage("/xue.png");
        }
        break;
      case 5:
        // The boss death image loads only when enemy3Image is also null.
        if ((enemy3Image == null) && (bossDieImage == null)) {
          bossDieImage = Image.createImage("/boss_die.png");
        }
        if (swordImage == null) {
          swordImage = Image.createImage("/jian.png");
        }
        if (magicDoorImage == null) {
          magicDoorImage = Image.createImage("/magicdoor.png");
        }
        break;
      case 9:
        // off-screen tile buffer: screen size plus two tiles, aligned to the tile size
        tileBufferWidth = screenWidth + (tileWidth << 1) & ~(tileWidth - 1);
        // With a 240 x 320 screen and 16-pixel tiles: (240 + 32) & ~15 = 272 and (320 + 32) & ~15
        // = 352, i.e. 17 x 22 tiles, which is exactly the tile range drawMap keeps visible. The
        // tileWidth used is whatever it holds at this step; on the first load that is the initial
        // 16.
        tileBufferHeight = screenHeight + (tileHeight << 1) & ~(tileHeight - 1);
        bufferImage = Image.createImage(tileBufferWidth, tileBufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        break;
      case 6:
        if (iceImage == null) {
          iceImage = Image.createImage("/ice.png");
        }
        break;
      case 2:
        if (attackProImage == null) {
          attackProImage = Image.createImage("/attackpro.png");
        }
        break;
      case 1:
        // Creates the DialogBox that the title screen draws under its menu.
        dialogBox = new DialogBox(DialogBox.styleDefault);
        dialogBox.open(0, 0, true, false);
        break;
      case 3:
        // Loads /w1.png to /w4.png into weaponImages[0..3], then falls into the empty case 7.
        for (int i = 0; i < 4; i++) {
          weaponImages[i] = Image.createImage(new StringBuffer().append("/w").append(i + 1).append(".png").toString());
        }
      case 7:
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns false and leaves the slot unchanged when the image cannot be created.
   */
  private static boolean loadUiImage(int index, String path) {
    try {
      uiImages[index] = Image.createImage(path);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  public final void show() {
    Display.getDisplay(GameMidlet.midlet).setCurrent(this);
  }

  public static void hideDisplay() {
    Display.getDisplay(GameMidlet.midlet).setCurrent(null);
  }

  /**
   * Draws one frame for the current gameState and handles that screen's input; run triggers it
   * once per frame through repaintNow. An exception from any screen is printed and the rest of
   * that frame is dropped.
   */
  public final void paint(Graphics g)
  {
    g.setFont(bodyFont);

    Graphics graphics = g;
    GameCanvas canvas = this;

    // keys that went down since the previous frame
    keysPressed = (~keysPrevious & keysDown);
    // keysPressed keeps only keys that were not held last frame. With keysPrevious 0x20 and
    // keysDown 0x20 it is 0, so holding a key fires once.
    keysPrevious = keysDown;
    screenGraphics = graphics;
    setClipRect(0, 0, screenWidth, screenHeight);
    System.out.println(gameState);
    try
    {
      switch (gameState)
      {
      // Intro: a white screen with the red image centred. introSlide counts every frame from -8 in
      // start modes 1 and 2; once it reaches 20, 28 frames later, the king screen starts with 40
      // frames of 50 ms through waitFrames. With introPhase other than 2 the box image is shown
      // instead.
      case 1:
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (introPhase == 2) {
          if (redImage != null) {
            screenGraphics.drawImage(redImage, screenWidth >> 1, screenHeight - redImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
          }
          if (introSlide > 0) {
            if (introSlide < 20)
              introSlide += 1;
            else {
              gameState = 3;
              waitFrames(40, 50);
            }
          }
          else {
            introSlide += 1;
          }
        }
        else if (boxImage != null) {
          screenGraphics.drawImage(boxImage, screenWidth >> 1, screenHeight - boxImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        }

        break;
      // Level loading takes several frames; see loadLevel.
      case 2:
        loadLevel();
        break;
      // Title: splash and dialog box, then, by splashPhase, either loading (0), a blinking prompt
      // (1) or the five-entry menu (2).
      case 5:
        setClipRect(0, 0, screenWidth, screenHeight);
        if (uiImages[0] == null) {
          loadUiImage(0, "/splash1.png");
        }
        if (uiImages[0] != null) {
          screenGraphics.drawImage(uiImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
          if (dialogBox != null) {
            dialogBox.draw(screenGraphics, screenWidth >> 1, 145, false, false, false);
          }
        }
        // splashPhase starts at 0, so the first visit starts the loading screen, and loading ends
        // by setting it to 1.
        if (splashPhase == 0) {
          gameState = 6;
        }
        if (splashPhase == 1) {
          // Blinks the overlay: it is shown when splashTimer % 10 is 0 to 5, i.e. for 6 of every
          // 10 frames.
          if (splashTimer++ % 10 <= 5) {
            screenGraphics.drawImage(uiImages[2], 36, 129, Graphics.TOP | Graphics.LEFT);
          }
          if (keysPressed != 0) {
            splashPhase = 2;
            loadUiImage(0, "/splash1.png");
          }
        } else if (splashPhase == 2) {
          // The menu strip is a column of 13-pixel labels. The 49 x 13 clip shows one label, and
          // shifting the image up by (menuSelection - 1) * 13 picks which one; selection 3 draws
          // the strip 26 pixels higher.
          setClipRect(screenWidth - uiImages[1].getWidth() >> 1, screenHeight - 20, 49, 13);
          screenGraphics.drawImage(uiImages[1], screenWidth - uiImages[1].getWidth() >> 1, screenHeight - 20 - (menuSelection - 1) * 13, 0);
          // In keyToBit terms, 0x1414 is NUM2, NUM4 and key codes -1 and -3; 0x2940 is NUM6, NUM8
          // and codes -2 and -4; 0x4020 is NUM5 and code -5; 0x8000 is code -6. The selection
          // wraps between 1 and 5.
          if ((keysPressed & 0x1414) != 0) {
            if (--menuSelection < 1)
              menuSelection = 5;
          }
          else if ((keysPressed & 0x2940) != 0) {
            if (++menuSelection > 5)
              menuSelection = 1;
          }
          else if (((keysPressed & 0x4020) != 0) || ((keysPressed & 0x8000) != 0)) {
            // 1 starts a new game through the story screen (state 10), 2 to 4 open the matching
            // text screen, and 5 opens adGate or ends the loop.
            switch (menuSelection) {
            case 1:
              initNewGame();
              gameState = 10;
              break;
            case 2:
            case 3:
            case 4:
              triggerMenuAction(menuSelection);
              break;
            case 5:
              if (canExit)
                canvas.adGate.open(GameMidlet.midlet);
              else
                gameState = 0;
              break;
            }
          }
        }

        break;
      // Loading performs one step per frame and draws a progress line of screenWidth * loadStep /
      // 16 pixels, e.g. 120 of 240 at step 8.
      case 6:
        if (stateTimer <= 0) {
          setClipRect(0, 0, screenWidth, screenHeight);
          if (uiImages[0] != null) {
            screenGraphics.drawImage(uiImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          stateTimer = 1;
        }
        drawOutlinedText("装载中......", -1, 165, 16777215, 0);
        int j = screenWidth * loadStep / 16;
        screenGraphics.setColor(16711680);
        screenGraphics.drawLine(0, 219, screenWidth, 219);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 219, j, 219);
        // Step order: 1 drops the intro images, 2 creates the scene and menu images, 3 to 12 load
        // image groups, 13 the sprite sheets, 14 the level tables and first map, 15 the sounds,
        // and 16 switches to the title.
        if (loadStep == 0)
        {
        }
        else if (loadStep == 1) {
          redImage = null;
          boxImage = null;
          kingImage = null;
          System.gc();
        } else if (loadStep == 2) {
          world = new LevelScene();
          if (uiImages[1] == null) {
            loadUiImage(1, "/menu.png");
          }
          if (uiImages[2] == null) {
            loadUiImage(2, "/splash2.png");
          }
          if (uiImages[3] == null)
            loadUiImage(3, "/jiantou.png");
        }
        else if ((loadStep >= 3) && (loadStep <= 12)) {
          loadImagesFor(loadStep - 3);
        } else if ((loadStep >= 13) && (loadStep <= 14)) {
          if (loadStep == 13) {
            loadSprites();
          } else {
            // levelIndex is set to each table's index before its parse and left at 0 afterwards,
            // so the first map loaded is /p0.bin.
            levelIndex = 0;
            LevelScene.parseLevel(level1Data, level1Data.length);
            levelIndex = 1;
            LevelScene.parseLevel(level2Data, level2Data.length);
            levelIndex = 2;
            LevelScene.parseLevel(level3Data, level3Data.length);
            levelIndex = 3;
            LevelScene.parseLevel(level4Data, level4Data.length);
            levelIndex = 4;
            LevelScene.parseLevel(level5Data, level5Data.length);
            levelIndex = 5;
            LevelScene.parseLevel(level6Data, level6Data.length);
            levelIndex = 0;
            loadMap(new StringBuffer().append("/p").append(levelIndex).append(".bin").toString());
          }
        } else if (loadStep == 15) {
          loadMusic("/s.mid");
        } else {
          // The break skips the loadStep increment; the title starts at splashPhase 1 with the
          // blinking prompt.
          gameState = 5;
          stateTimer = 1;
          splashPhase = 1;
          break;
        }
        loadStep += 1;

        break;
      // Music prompt after the king screen. drawRotatingBand reveals the splash over 40 frames;
      // then code -6 (bit 0x8000) turns music on and plays sound 0, and code -7 (bit 0x10000)
      // turns it off. Both answers continue to loading.
      case 8:
        switch (introStep)
        {
        case 0:
          screenGraphics.setColor(0);

          screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
          if (++titleFadeAmount >= 40) {
            titleFadeAmount = 40;
          }
          drawRotatingBand(titleFadeAmount, 40, 0, uiImages[0], 0, 0, 4);
          if (titleFadeAmount >= 40)
            introStep = 1;
          break;
        case 1:
          screenGraphics.drawImage(uiImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
          drawOutlinedText("是否开启音乐？", -1, screenHeight - fontHeight - 12, 16770143, 0);
          drawSoftKeys("是", "否");
          if ((keysPressed & 0x8000) != 0) {
            gameState = 6;
            musicOn = true;
            introStep = 0;
            playSound(0);
          }
          else if ((keysPressed & 0x10000) != 0) {
            gameState = 6;
            musicOn = false;
            introStep = 0;
          }
          break;
        }
        break;
      // Timed by the waitFrames counter of the waitFrames call that started this state: the king
      // image appears from frame 19, and at frame 24 menu table 5 is loaded and the music prompt
      // begins.
      case 3:
        if (waitFrames >= 19) {
          if (kingImage != null)
            screenGraphics.drawImage(kingImage, 88, 84, Graphics.TOP | Graphics.HCENTER);
        }
        if (waitFrames >= 24) {
          loadMenu(5, 1);
          setInputLock(10);
          gameState = 8;
          stateTimer = 0;
          stageStep = 0;
          enemyCounter = 0;
        }
        break;
      // Play. Trial mode counts frames up to trialLimit; after that, or at once without trial
      // mode, an open slot whose current is below its stored value switches to state 99.
      case 7:
        if ((trialMode) && (canvas.trialTicks < canvas.trialLimit)) {
          canvas.trialTicks += 1;
        } else if (canvas.openButton.current < canvas.openButton.stored) {
          gameState = 99;
          endingStep = 0;
        }

        // Checked in this order each frame: exit request, story dialog, menu key, weapon key, then
        // normal play. The world is not updated on a frame that takes a key.
        if (exitRequested) {
          playSound(0);
          gameState = 12;
        }
        else if (storyActive) {
          world.updateActors();
          drawMap(LevelScene.cameraX, LevelScene.cameraY);
          LevelScene.drawSprites();

          drawEndingScreen();
          drawHud();
        }
        else if ((keysPressed & 0x8000) != 0) {
          // Code -6 opens the pause menu with table 3; stateTimer -1 makes its first frame draw
          // the backdrop.
          gameState = 9;
          loadMenu(3, 1);
          stateTimer = -1;
        }
        else if ((keysPressed & 0x10000) != 0)
        {
          // Code -7 opens the weapon menu only while the hero is in one of the base actions 0, 10,
          // ..., 50, the values drawWeaponMenu sets as selectedSlot * 10.
          Sprite hero = LevelScene.actorGrid[levelIndex][sectionIndex];
          if ((sectionIndex == 0) && ((hero.action == 0) || (hero.action == 10) || (hero.action == 20) || (hero.action == 30) || (hero.action == 40) || (hero.action == 50)))
          {
            gameState = 22;
          }
        }
        else {
          world.updateActors();

          drawMap(LevelScene.cameraX, LevelScene.cameraY);
          // Level effects drawn between the map and the sprites: sparkles on level index 4,
          // drawRain on index 2.
          if (levelIndex == 4) {
            drawSparkles();
          }
          if (levelIndex == 2) {
            drawRain();
          }
          LevelScene.drawSprites();
          drawHud();

          if (shakeActive) {
            fillScreen(0);
            // Two frames, each drawing two clipped parts of bossDieImage at fixed positions.
            if (shakeFrame == 0) {
              screenGraphics.setClip(95, 28, 81, 106);
              screenGraphics.drawImage(bossDieImage, 0, -60, Graphics.TOP | Graphics.LEFT);
              screenGraphics.setClip(0, 80, 95, 100);
              screenGraphics.drawImage(bossDieImage, 0, -8, Graphics.TOP | Graphics.LEFT);
            } else if (shakeFrame == 1) {
              screenGraphics.setClip(97, 34, 79, 86);
              screenGraphics.drawImage(bossDieImage, -2, 34, Graphics.TOP | Graphics.LEFT);
              screenGraphics.setClip(0, 86, 97, 88);
              screenGraphics.drawImage(bossDieImage, 0, 86, Graphics.TOP | Graphics.LEFT);
            }
            shakeFrame += 1;
            if (shakeFrame > 1) {
              shakeFrame = 0;
              shakeActive = false;
            }
          }

          // A queued flash is one full-screen fill, drawn after the frame.
          if (flashPending) {
            fillScreen(flashColor);
            flashPending = false;
          }
        }
        break;
      // Text screen for menuType. Code -7 leaves it: to the title before any level has loaded,
      // otherwise to the pause menu.
      case 11:
        if ((keysPressed & 0x10000) != 0) {
          if (!hasSave) {
            gameState = 5;
          } else {
            stateTimer = -1;
            gameState = 9;
          }
          pendingMenuMove = -1;
          helpPage = 0;
          menuScroll = 0;
        } else {
          // Help paging: 0x404 (NUM2 and code -1) requests the previous page; 0x900 (NUM8 and code
          // -2), code -6 or 0x4020 request the next. Each request sets stateTimer to 0 so the text
          // is redrawn.
          if (menuType == 3) {
            if ((keysPressed & 0x404) != 0) {
              pendingMenuMove = 2;
              stateTimer = 0;
            }
            else if (((keysPressed & 0x900) != 0) || ((keysPressed & 0x8000) != 0) || ((keysPressed & 0x4020) != 0))
            {
              pendingMenuMove = 1;
              stateTimer = 0;
 }
          }
          else if ((menuType == 2) && (((keysPressed & 0x8000) != 0) || ((keysPressed & 0x4020) != 0)))
          {
            // In the music screen, code -6 or 0x4020 toggles music.
            musicOn = (!musicOn);
            stateTimer = 0;
          }

          // At stateTimer 0 the screen is cleared and at 1 the text and labels are drawn. Later
          // frames draw nothing, so the text stays until the next key resets the timer.
          if (stateTimer == 0) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
          } else if (stateTimer == 1) {
            if (menuType == 4) {
              drawDialog(upgradeText, 16770143);
            } else if (menuType == 3) {
              drawDialog("操作说明：^左软键：系统菜单；^右软键：道具菜单；^1.普通状态^方向键上（数字键2）：^跳、上梯子；^方向键左（数字键4）：^向左移动；^方向键右（数字键6）：^向右移动；^方向键下（数字键8）：^蹲下；^确定键（数字键5）：^攻击（连点可连击）；^2.主角在梯子上时^方向键上（数字键2）：^向上移动；^方向键左（数字键4）：^下梯子；^方向键右（数字键6）：^下梯子；^方向键下（数字键8）：^向下移动；^3.主角蹲下时^方向键上（数字键2）：^站立；^方向键左（数字键4）：^向左滑动；^方向键右（数字键6）：^向右滑动；^4.主角跑动中^方向键下（数字键8）：^向前滑动；^", 16770143);
              // Page counter, e.g. 2/4 when helpPage is 1.
              String description = new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString();
              drawOutlinedText(description, -1, screenHeight - fontHeight, 0, 16777215);
            } else if (menuType == 2) {
              musicLabel = (musicOn ? "音乐:开启" : "音乐:关闭");
              drawDialog(musicLabel, 16770143);
            }
            if (menuType == 3) {
              drawSoftKeys("下一页", null);
            }
            drawSoftKeys(null, "返回");
          }

          stateTimer += 1;
        }

        break;
      case 10:
        drawStoryScreen(storyText1);
        break;
      // Pause menu or game over. stateTimer is raised first, so the -1 set on entry reads 0 here
      // and the backdrop of map, sprites, HUD and labels is drawn once.
      case 9:
        stateTimer += 1;
        musicLabel = (musicOn ? "：开启" : "：关闭");
        if (stateTimer == 0) {
          setClipRect(0, 0, screenWidth, screenHeight);
          screenGraphics.setColor(0);

          drawMap(LevelScene.cameraX, LevelScene.cameraY);
          if (!gameOver) {
            LevelScene.drawSprites();
          }
          if (gameOver) {
            LevelScene.drawSprites();
            drawOutlinedText("游戏失败", -1, 98, 0, 16777215);
          }
          if (!gameOver)
            drawSoftKeys("确认", null);
          else {
            drawSoftKeys("退出", "继续游戏");
          }
          drawHud();
          stateTimer += 1;
        }
        if (!gameOver) {
          setClipRect(0, 0, screenWidth, screenHeight);

          // The menu is shown through a clip band centred on y 102 and 2 * menuSlideOffset tall.
          screenGraphics.setClip(0, 102 - menuSlideOffset, screenWidth, menuSlideOffset << 1);
          drawPauseMenuLabels(screenWidth >> 1, 102);
          drawMenuTitle(102);
          // While opening, the band grows by 4 pixels per frame until it reaches half the labels'
          // height. With a 14-pixel font the target is 5 * 14 / 2 = 35, passed at 36 after 9
          // frames; input waits until then.
          if (menuSlideDir == 0) {
            if (menuSlideOffset < fontHeight * pauseMenuLabels.length / 2) {
              menuSlideOffset += 4;
              break;
            }
          }
          else if ((menuSlideDir == 1) && (menuSlideOffset > 0)) {
            // While closing, the band shrinks and stateTimer is set to -1, so the next frame
            // redraws the backdrop over the shrinking menu.
            menuSlideOffset -= 4;
            stateTimer = -1;
            break;
          }

          updateMenuSelection();

          // Actions 1, 2, 4, 5 and 36 close the menu first, and the next branch runs them once the
          // band reaches 0. Action 3 (music) runs at once with the menu still open.
          if ((menuSlideOffset != 0) && (menuTimer > 0) && ((pendingAction == 1) || (pendingAction == 2) || (pendingAction == 4) || (pendingAction == 5) || (pendingAction == 36)))
          {
            menuSlideDir = 1;

          }
          else if (menuTimer > 0) {
            handleMenuSelect(pendingAction);
            stateTimer = -1;
            menuTimer = 0;
            menuSlideDir = 0;
          }
        }
        else if ((keysPressed & 0x10000) != 0) {
          // Game over: code -7 retries the level at full health through loadLevel, and code -6
          // returns to the title.
          healthPercent = 100;
          fadeStage = 0;
          gameState = 2;
        } else if ((keysPressed & 0x8000) != 0) {
          resetGame();
        }

        break;
      case 12:
        drawStoryScreen(storyText2);
        break;
      case 22:
        drawWeaponMenu();
        break;
      // About screen: the text is wrapped on '\n' to the screen width and drawn from mid-screen
      // down. Anchors 17, 36 and 40 are TOP|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT. run handles
      // this state's keys.
      case 110:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int w = screenWidth;
        int h = screenHeight;
        String[] lines = wrapText(canvas.aboutText, screenWidth, bodyFont, '\n');

        w = screenWidth;
        h = screenHeight;
        g = graphics;
        graphics.setColor(16777215);
        g.setClip(0, 0, w, h - bodyFont.getHeight() - 5);
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], w >> 1, (h >> 1) + i * bodyFont.getHeight(), 17);
        }

        g.setClip(0, 0, w, h);
        g.drawString("访问", 0, h - 10, 36);
        g.drawString("退出", w, h - 10, 40);

        break;
      // States 100 and 99 draw the lost or open slot's pages over the map, and run shows the
      // adGate prompt for them.
      case 100:
        canvas.drawMap(LevelScene.cameraX, LevelScene.cameraY);
        canvas.drawPagedText(graphics, 0, 0, screenWidth, screenHeight, null, screenWidth, screenHeight, canvas.lostButton.pages, canvas.lostButton.current, canvas.lostButton.stored);
        break;
      case 99:
        canvas.drawMap(LevelScene.cameraX, LevelScene.cameraY);
        canvas.drawPagedText(graphics, 0, 0, screenWidth, screenHeight, null, screenWidth, screenHeight, canvas.openButton.pages, canvas.openButton.current, canvas.openButton.stored);
        break;
      // Activation succeeded: code -7 resumes play. keysPressed is cleared so nothing else reads
      // this frame's keys.
      case 103:
        canvas.drawMap(LevelScene.cameraX, LevelScene.cameraY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Backdrop.fillBackdrop(graphics, overlayColor, 0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("激活成功", screenWidth >> 1, screenHeight >> 1, 17);
        graphics.drawString("确定", screenWidth - 3, screenHeight - 3, 40);
        if ((keysPressed & 0x10000) != 0) {
          gameState = 7;
        }
        keysPressed = 0;
        break;
      // Send failed: code -7 resets to the title, and code -6 returns to state 100 for another
      // prompt. It falls through into the empty cases 0 and 4.
      case 104:
        canvas.drawMap(LevelScene.cameraX, LevelScene.cameraY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Backdrop.fillBackdrop(graphics, overlayColor, 0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("发送失败", screenWidth >> 1, screenHeight >> 1, 17);
        graphics.drawString("重试", 3, screenHeight - 3, 36);
        graphics.drawString("取消", screenWidth - 3, screenHeight - 3, 40);
        if ((keysPressed & 0x10000) != 0) {
          canvas.resetGame();
        }
        if ((keysPressed & 0x8000) != 0) {
          gameState = 100;
        }
        keysPressed = 0;
      case 0:
      case 4:
      }if (keysReleasedMask != 0) {
        // A key pressed and released between two frames is recorded in keysReleasedMask. It has
        // now been reported in keysPressed for this frame, so the held key is dropped and a quick
        // tap still counts once.
        keysDown = 0;
      }
      keysReleasedMask = 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fade-in for loadLevel: 23 black bars 16 pixels apart, each fadeCounter pixels wide, cover 368
   * pixels. Over 17 calls fadeCounter goes 16, 15, ... 0, uncovering the scene, and at -1
   * fadeStage becomes 8.
   */
  private void drawFadeOut(int i0, int i1) {
    screenGraphics.setColor(0);
    setClipRect(0, 0, screenWidth, screenHeight);
    fadeCounter -= 1;
    if (fadeCounter < 0) {
      fadeStage = 8;
    } else {
      for (int i = 0; i < 23; i++)
        screenGraphics.fillRect(i << 4, 0, fadeCounter, screenHeight);
    }
  }

  /**
   * Loads levelIndex over several frames. Stage 0 resets the scene and blacks the screen; stage 1
   * swaps images, loads the map and centres the camera; stage 7 draws the level under drawFadeOut;
   * stage 8 starts play in state 7. Stage 1 moves to 7 within the same call, so the first fade
   * frame is drawn immediately.
   */
  private void loadLevel()
  {
    hasSave = true;
    gameOver = false;
    suspended = false;
    if (fadeStage == 0) {
      menuScroll = 0;
      LevelScene.restoreGrid(false);
      if (stateTimer == 0) {
        needsFullRedraw = true;
        stateTimer = 1;
      }
      fadeStage = 1;
      fadeCounter = 17;
      fillScreen(0);
      return;
    }
    else if (fadeStage == 1) {
      // Each level branch first drops other levels' tile sheets, bosses and enemies, then creates
      // its own, so the old images can be collected before the new ones are made. A failed image
      // ends the branch and leaves its later images null.
      if (levelIndex == 0) {
        try {
          enemy3Image = null;
          lionImage = null;
          spiderImage = null;
          beeImage = null;
          batImage = null;
          enemy5Image = null;
          iceBergImage = null;

          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[5][0] = null;
          tileImages[5][1] = null;
          tileImages[7][1] = null;
          tileImages[6][1] = null;

          boss1Image = null;
          boss2Image = null;
          boss3Image = null;
          boss4Image = null;
          boss5Image = null;
          if (enemy1Image == null) {
            enemy1Image = Image.createImage("/enemy1.png");
          }
          if (enemy2Image == null) {
            enemy2Image = Image.createImage("/enemy2.png");
          }
          if (girl1Image == null) {
            girl1Image = Image.createImage("/girl1.png");
          }
          if (girl2Image == null) {
            girl2Image = Image.createImage("/girl2.png");
          }
          // Level 0 keeps any existing door images and loads only missing ones; levels 1 to 5 null
          // doorImages first and rebuild all six.
          if (doorImages == null) {
            doorImages = new Image[6];
          }
          for (int i = 0; i < 6; i++) {
            if (doorImages[i] == null) {
              doorImages[i] = Image.createImage(new StringBuffer().append("/door").append(i + 1).append(".png").toString());
            }
          }
          tileImages[0][0] = Image.createImage("/level1_tile.png");
          tileImages[0][1] = Image.createImage("/level1_0_tile.png");
          // Tiles per sheet row; for example, a 160-pixel sheet with 16-pixel tiles gives 10.
          tilesPerRow[0][0] = (tileImages[0][0].getWidth() / tileWidth);
          tilesPerRow[0][1] = (tileImages[0][1].getWidth() / tileWidth);
        }
        catch (Exception e)
        {
        }
      }if (levelIndex == 1) {
        try {
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[5][0] = null;
          tileImages[5][1] = null;
          tileImages[7][1] = null;
          tileImages[6][1] = null;

          enemy3Image = null;
          lionImage = null;
          spiderImage = null;
          beeImage = null;
          batImage = null;
          enemy5Image = null;
          doorImages = null;
          iceBergImage = null;

          boss2Image = null;
          boss3Image = null;
          boss4Image = null;
          boss5Image = null;
          if (enemy1Image == null) {
            enemy1Image = Image.createImage("/enemy1.png");
          }
          if (enemy2Image == null) {
            enemy2Image = Image.createImage("/enemy2.png");
          }
          if (girl1Image == null) {
            girl1Image = Image.createImage("/girl1.png");
          }
          if (girl2Image == null) {
            girl2Image = Image.createImage("/girl2.png");
          }
          if (doorImages == null) {
            doorImages = new Image[6];
            for (int i = 0; i < 6; i++) {
              if (doorImages[i] == null) {
                doorImages[i] = Image.createImage(new StringBuffer().append("/door").append(i + 1).append(".png").toString());
              }
            }
          }
          boss1Image = Image.createImage("/boss1.png");
          tileImages[1][0] = Image.createImage("/level2_tile.png");
          tileImages[1][1] = Image.createImage("/level2_0_tile.png");
          tilesPerRow[1][0] = (tileImages[1][0].getWidth() / tileWidth);
          tilesPerRow[1][1] = (tileImages[1][1].getWidth() / tileWidth);
        } catch (Exception e) {
        }
      }
      if (levelIndex == 2) {
        try {
          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[5][0] = null;
          tileImages[5][1] = null;
          tileImages[7][1] = null;
          tileImages[6][1] = null;

          boss1Image = null;
          boss3Image = null;
          boss4Image = null;
          boss5Image = null;
          enemy3Image = null;
          enemy1Image = null;
          enemy2Image = null;
          beeImage = null;
          batImage = null;
          enemy5Image = null;
          doorImages = null;
          iceBergImage = null;
          if (spiderImage == null) {
            spiderImage = Image.createImage("/zhizhu.png");
          }
          if (lionImage == null) {
            lionImage = Image.createImage("/shizi.png");
          }
          if (girl1Image == null) {
            girl1Image = Image.createImage("/girl1.png");
          }
          if (girl2Image == null) {
            girl2Image = Image.createImage("/girl2.png");
          }
          if (doorImages == null) {
            doorImages = new Image[6];
            for (int i = 0; i < 6; i++) {
              if (doorImages[i] == null) {
                doorImages[i] = Image.createImage(new StringBuffer().append("/door").append(i + 1).append(".png").toString());
              }
            }
          }
          boss2Image = Image.createImage("/boss2.png");
          tileImages[2][0] = Image.createImage("/level3_tile.png");
          tileImages[2][1] = Image.createImage("/level3_0_tile.png");
          tilesPerRow[2][0] = (tileImages[2][0].getWidth() / tileWidth);
          tilesPerRow[2][1] = (tileImages[2][1].getWidth() / tileWidth);
        } catch (Exception e) {
        }
      }
      if (levelIndex == 3) {
        try {
          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[5][0] = null;
          tileImages[5][1] = null;
          tileImages[7][1] = null;
          tileImages[6][1] = null;

          boss1Image = null;
          boss2Image = null;
          boss3Image = null;
          boss5Image = null;
          enemy3Image = null;
          enemy1Image = null;
          enemy2Image = null;
          spiderImage = null;
          lionImage = null;
          enemy5Image = null;
          doorImages = null;
          iceBergImage = null;
          if (beeImage == null) {
            beeImage = Image.createImage("/mifeng.png");
          }
          if (batImage == null) {
            batImage = Image.createImage("/bianfu.png");
          }
          if (girl1Image == null) {
            girl1Image = Image.createImage("/girl1.png");
          }
          if (girl2Image == null) {
            girl2Image = Image.createImage("/girl2.png");
          }
          if (doorImages == null) {
            doorImages = new Image[6];
            for (int n = 0; n < 6; n++) {
              if (doorImages[n] == null) {
                doorImages[n] = Image.createImage(new StringBuffer().append("/door").append(n + 1).append(".png").toString());
              }
            }
          }
          boss4Image = Image.createImage("/boss4.png");
          tileImages[3][0] = Image.createImage("/level4_tile.png");
          tileImages[3][1] = Image.createImage("/level4_0_tile.png");
          tilesPerRow[3][0] = (tileImages[3][0].getWidth() / tileWidth);
          tilesPerRow[3][1] = (tileImages[3][1].getWidth() / tileWidth);
        } catch (Exception e) {
        }
      }
      if (levelIndex == 4) {
        try {
          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[5][0] = null;
          tileImages[5][1] = null;
          tileImages[7][1] = null;
          tileImages[6][1] = null;

          boss1Image = null;
          boss2Image = null;
          boss4Image = null;
          boss5Image = null;
          beeImage = null;
          enemy1Image = null;
          enemy2Image = null;
          spiderImage = null;
          lionImage = null;
          batImage = null;
          doorImages = null;
          if (enemy3Image == null) {
            enemy3Image = Image.createImage("/enemy3.png");
          }
          enemy5Image = Image.createImage("/enemy4.png");
          if (girl1Image == null) {
            girl1Image = Image.createImage("/girl1.png");
          }
          if (girl2Image == null) {
            girl2Image = Image.createImage("/girl2.png");
          }
          if (iceBergImage == null) {
            iceBergImage = Image.createImage("/floeberg.png");
          }
          if (doorImages == null) {
            doorImages = new Image[6];
            for (int i = 0; i < 6; i++) {
              if (doorImages[i] == null) {
                doorImages[i] = Image.createImage(new StringBuffer().append("/door").append(i + 1).append(".png").toString());
              }
            }
          }
          boss3Image = Image.createImage("/boss3.png");
          tileImages[4][0] = Image.createImage("/level5_tile.png");
          tileImages[4][1] = Image.createImage("/level5_0_tile.png");
          tilesPerRow[4][0] = (tileImages[4][0].getWidth() / tileWidth);
          tilesPerRow[4][1] = (tileImages[4][1].getWidth() / tileWidth);
        } catch (Exception e) {
        }
      }
      if (levelIndex == 5) {
        try {
          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[7][1] = null;
          tileImages[6][1] = null;

          boss1Image = null;
          boss2Image = null;
          boss3Image = null;
          boss4Image = null;
          beeImage = null;
          enemy1Image = null;
          enemy2Image = null;
          spiderImage = null;
          lionImage = null;
          batImage = null;
          doorImages = null;
          enemy3Image = null;
          enemy5Image = null;
          if (girl1Image == null) {
            girl1Image = Image.createImage("/girl1.png");
          }
          if (girl2Image == null) {
            girl2Image = Image.createImage("/girl2.png");
          }
          if (iceBergImage == null) {
            iceBergImage = Image.createImage("/floeberg.png");
          }
          if (doorImages == null) {
            doorImages = new Image[6];
            for (int i = 0; i < 6; i++) {
              if (doorImages[i] == null) {
                doorImages[i] = Image.createImage(new StringBuffer().append("/door").append(i + 1).append(".png").toString());
              }
            }
          }
          if (boss5Image == null) {
            boss5Image = Image.createImage("/boss5.png");
          }
          tileImages[5][0] = Image.createImage("/level6_tile.png");
          tileImages[5][1] = Image.createImage("/level6_0_tile.png");
          tilesPerRow[5][0] = (tileImages[5][0].getWidth() / tileWidth);
          tilesPerRow[5][1] = (tileImages[5][1].getWidth() / tileWidth);
        } catch (Exception e) {
        }
      }
      // Levels 6 and 7 reuse the level-6 sheet for the first-half layer and load their own second
      // sheet; their tilesPerRow[...][0] is taken from the level-6 sheet.
      if (levelIndex == 6) {
        try {
          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[5][1] = null;
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[7][1] = null;

          boss1Image = null;
          boss2Image = null;
          boss3Image = null;
          boss4Image = null;
          tileImages[5][0] = Image.createImage("/level6_tile.png");
          tileImages[6][1] = Image.createImage("/level7_0_tile.png");
          tilesPerRow[6][0] = (tileImages[5][0].getWidth() / tileWidth);
          tilesPerRow[6][1] = (tileImages[6][1].getWidth() / tileWidth);
        }
        catch (Exception e) {
        }
      }
      if (levelIndex == 7) {
        try {
          tileImages[1][0] = null;
          tileImages[1][1] = null;
          tileImages[2][0] = null;
          tileImages[2][1] = null;
          tileImages[3][0] = null;
          tileImages[3][1] = null;
          tileImages[4][0] = null;
          tileImages[4][1] = null;
          tileImages[5][1] = null;
          tileImages[0][0] = null;
          tileImages[0][1] = null;
          tileImages[6][1] = null;

          boss1Image = null;
          boss2Image = null;
          boss3Image = null;
          boss4Image = null;
          boss5Image = null;
          tileImages[5][0] = Image.createImage("/level6_tile.png");
          tileImages[7][1] = Image.createImage("/level8_0_tile.png");
          tilesPerRow[7][0] = (tileImages[5][0].getWidth() / tileWidth);
          tilesPerRow[7][1] = (tileImages[7][1].getWidth() / tileWidth);
        }
        catch (Exception e) {
        }
      }
      // Every level starts at section 0 with the camera at 0,0 and a full buffer redraw.
      sectionIndex = 0;

      tickCount = 0;
      cameraShift = 0;

      needsFullRedraw = true;
      LevelScene.cameraY = 0;
      LevelScene.cameraX = 0;
      LevelScene.resetFrame();
      LevelScene.refreshActors();
      loading = false;
      // When the map load fails (-1), the story flag and camera centring are skipped, but the fade
      // still runs.
      if (loadMap(new StringBuffer().append("/p").append(levelIndex).append(".bin").toString()) == -1)
      {
      }
      else {
        // The opening story segment starts only on level 0 with storyIndex 0, which is the state
        // initNewGame sets up.
        if ((levelIndex == 0) && (storyIndex == 0)) {
          storyActive = true;
        }
        LevelScene.centerCamera(true, LevelScene.actorGrid[levelIndex][sectionIndex]);
      }
      fadeStage = 7;
    }
    if (fadeStage == 7) {
      drawMap(LevelScene.cameraX, LevelScene.cameraY);
      LevelScene.drawSprites();
      drawFadeOut(23, 2);
    } else if (fadeStage == 8) {
      fadeStage = 0;
      stateTimer = 0;
      gameState = 7;
    } else {
      fadeStage += 1;
    }
  }

  // maps a key code to its bit in the key masks
  private static int keyToBit(int keyCode) {
    // Digits 0 to 9 map to bits 0 to 9 (1 to 512), key codes -1 to -7 to bits 10 to 16 (1024 to
    // 65536), star to bit 18 and pound to bit 19. Any other code gives 0, which reads as no key.
    switch (keyCode) {
    case KEY_NUM0:
      return 1;
    case KEY_NUM1:
      return 2;
    case KEY_NUM2:
      return 4;
    case KEY_NUM3:
      return 8;
    case KEY_NUM4:
      return 16;
    case KEY_NUM5:
      return 32;
    case KEY_NUM6:
      return 64;
    case KEY_NUM7:
      return 128;
    case KEY_NUM8:
      return 256;
    case KEY_NUM9:
      return 512;
    case -1:
      return 1024;
    case -2:
      return 2048;
    case -3:
      return 4096;
    case -4:
      return 8192;
    case -5:
      return 16384;
    case -6:
      return 32768;
    case -7:
      return 65536;
    case KEY_STAR:
      return 262144;
    case KEY_POUND:
      return 524288;
    }
    return 0;
  }

  /**
   * Ignored while inputLockTicks is positive. It replaces keysDown instead of adding to it, so a
   * second key cancels the first.
   */
  public final void keyPressed(int keyCode)
  {
    if (inputLockTicks > 0) {
      return;
    }
    keysDown = keyToBit(keyCode);
  }

  /**
   * If paint has already seen the key, it is cleared now; otherwise the release is deferred to the
   * end of the next paint, so the press is not lost.
   */
  public final void keyReleased(int keyCode) {
    int bit = keyToBit(keyCode);
    if ((keysPrevious & bit) != 0)
      keysDown &= ~bit;
    else
      keysReleasedMask |= bit;
  }

  /**
   * Restores the held bit; because the bit is already in keysPrevious, it does not register as a
   * new press.
   */
  public final void keyRepeated(int keyCode) {
    if (inputLockTicks > 0) {
      return;
    }
    keysDown = keyToBit(keyCode);
  }

  /**
   * Stops sound and halts painting in run and waitFrames until showNotify.
   */
  protected final void hideNotify() {
    stopSounds();
    hidden = true;
    paused = true;
  }

  protected final void showNotify() {
    paused = false;
    hidden = false;
    // Returning to the app during normal play opens the pause menu with a 2-frame input lock
    // instead of resuming directly.
    if ((gameState == 7) && (!storyActive) && (!exitRequested)) {
      stateTimer = -1;
      gameState = 9;
      loadMenu(3, 1);
      setInputLock(2);
    }
  }

  /**
   * serviceRepaints returns only once the pending paint has finished, so each call completes one
   * whole frame on the calling thread.
   */
  private static void repaintNow()
  {
    instance.repaint();
    instance.serviceRepaints();
  }

  /**
   * Paints count + 1 frames, each followed by a wait of at least delay ms; for example,
   * waitFrames(40, 50) paints 41 frames over at least 2050 ms. No frames are counted while paused.
   * The waitFrames field holds the count so that paint can time state 3.
   */
  private static void waitFrames(int count, int delay) {
    long startTime = System.currentTimeMillis();
    waitFrames = -1;
    while (waitFrames < count) {
      Thread.yield();
      if (!paused) {
        repaintNow();
        waitFrames += 1;
        while (true) {
          Thread.yield();
          long elapsed = System.currentTimeMillis() - startTime;
          // A negative elapsed time, from the clock moving back, ends the wait at once.
          if ((elapsed >= delay) || (elapsed < 0L)) break;
        }
        startTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Game thread: builds the sine table, loads the intro images and sounds, plays the intro for
   * startMode, then loops until gameState is 0, handling the adGate prompts and the about screen's
   * keys before each frame. On exit it stops sound and destroys the MIDlet.
   */
  public final void run()
  {
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = (short)smallFont.getHeight();

    Thread.yield();
    halfAngleCount = (angleCount >> 1);
    // sine table scaled by 1024, one entry per degree
    sinTable = new short[angleCount];
    // stepsPerRadian is the whole number of table steps per radian: 360 * 10000 / 2 / 31415 = 57.
    // The loop runs a second-order integer recurrence, so entry n approximates 1024 * sin(n
    // degrees). Entry 1 comes out as 1024 / 57 = 17.
    int stepsPerRadian = angleCount * 10000 / 2 / 31415;
    int scaledCos = 1024 * stepsPerRadian;
    int scaledSin = 0;
    for (int angle = 0; angle < angleCount; angle++) {
      int value = scaledSin / stepsPerRadian;
      sinTable[angle] = ((short)value);
      scaledCos -= value;
      scaledSin += scaledCos / stepsPerRadian;
    }

    // Forces exact values at 180 and 270 degrees over whatever the recurrence produced there.
    sinTable[180] = 0;
    sinTable[270] = -1024;
    try
    {
      // Loading step 1 drops these images again. A failure leaves them null, and the intro screens
      // skip a null image.
      boxImage = Image.createImage("/bbox.png");
      redImage = Image.createImage("/red.png");
      kingImage = Image.createImage("/king86.png");
      if (uiImages[0] == null) {
        loadUiImage(0, "/splash1.png");
      }
      loadMusic("/s.mid");
    }
    catch (Exception e)
    {
    }
    GameCanvas canvas = this;
    // startMode 0 goes straight to the king screen; 1 shows the red image; 2 first shows the box
    // image for two 200 ms frames.
    if (startMode == 0) {
      introSlide = 21;
      gameState = 3;
      waitFrames(40, 50);
    }
    else if (startMode == 1) {
      gameState = 1;
      introSlide = -8;
      introPhase = 2;
      waitFrames(1, 300);
    }
    else if (startMode == 2) {
      gameState = 1;
      introSlide = -8;
      introPhase = 1;
      waitFrames(1, 200);
      introPhase = 2;
      waitFrames(1, 300);
    }

    while (gameState != 0) {
      // About screen keys: code -6 opens purchaseUrl through platformRequest and ends the game,
      // and code -7 just ends it.
      if (gameState == 110) {
        if ((keysPressed & 0x8000) != 0) {
          try {
            ((MIDlet)GameMidlet.midlet).platformRequest(canvas.purchaseUrl);
          } catch (Exception localException1) {
          }
          gameState = 0;
        }
        if ((keysPressed & 0x10000) != 0)
        {
          gameState = 0;
        }
      }

      if (gameState == 100) {
        // Revive prompt. A refusal shows the failure screen. On acceptance the lost slot is marked
        // full and persisted; if that succeeds, its counter is reset to 0 in a recreated
        // one-record store and play resumes at full health. If persist returns false, the state
        // stays 100 and the prompt repeats on the next loop.
        if (!canvas.adGate.prompt(GameMidlet.midlet, canvas, 1, "立刻原地复活,继续享受通关乐趣", 1)) {
          gameState = 104;
        }
        else
        {
          canvas.lostButton.current = canvas.lostButton.stored;
          if (canvas.lostButton.persist()) {
            canvas.lostButton.current = 0;
            try {
              // Deleting the store first leaves exactly one record after addRecord; if the store
              // does not exist the delete throws, and the exception is ignored.
              RecordStore.deleteRecordStore(canvas.lostButton.storeName);
            } catch (RecordStoreException localRecordStoreException1) {
            }
            try {
              RecordStore store = RecordStore.openRecordStore(canvas.lostButton.storeName, true);
              byte[] data = new byte[1];
              data[0] = canvas.lostButton.current;
              store.addRecord(data, 0, data.length);
              store.closeRecordStore();
            } catch (RecordStoreException localRecordStoreException2) {
            }
            healthPercent = 100;
            gameState = 7;
          }
        }
      }
      if (gameState == 99) {
        // Activation prompt: a refusal returns to the title, and acceptance marks the open slot
        // full and, once it is persisted, shows state 103. If persist returns false, the state
        // stays 99 and the prompt repeats.
        if (!canvas.adGate.prompt(GameMidlet.midlet, canvas, 4, "激活正版游戏，永久享受服务", 0)) {
          canvas.resetGame();
        }
        else
        {
          canvas.openButton.current = canvas.openButton.stored;
          if (canvas.openButton.persist()) {
            gameState = 103;
          }
        }
      }
      Thread.yield();
      // Each unpaused iteration lowers the input lock, paints one frame and waits until 70 ms have
      // passed since the frame began, which caps the game at about 14 frames per second.
      if (!paused) { if (inputLockTicks > 0) inputLockTicks -= 1;
        lastFrameTime = System.currentTimeMillis();
        repaintNow();
        if (!hidden) {
          while (true) {
            Thread.yield();
            long elapsed = System.currentTimeMillis() - lastFrameTime;
            // Waits until 70 ms have passed since the frame began. A negative elapsed time (the
            // clock set back) ends the wait immediately.
            if ((elapsed >= 70L) || (elapsed < 0L)) break;
          } }
      }
    }
    stopSounds();
    GameMidlet.midlet.destroyApp(true);
  }

  /**
   * Reads a big-endian unsigned 16-bit value.
   */
  public static int readUShort(InputStream stream) throws IOException
  {
    // At end of stream read returns -1, which & 0xFF turns into 255, so a truncated stream yields
    // 0xFFFF rather than an error.
    return (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
  }

  /**
   * Returns the next byte, 0 to 255, or -1 at end of stream or on an exception.
   */
  static int readByte(InputStream stream)
  {
    try {
      return stream.read();
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * Fills buffer[offset .. offset + length - 1] one byte at a time and returns length; bytes past
   * the end of the stream are stored as (byte) -1. It returns -1 only if reading throws, for
   * example on a null stream.
   */
  public static int readBytes(InputStream stream, byte[] buffer, int offset, int length)
  {
    try {
      for (int i = 0; i < length; i++)
        buffer[(offset + i)] = (byte)stream.read();
      return length;
    }
    catch (Exception e)
    {
    }
    return -1;
  }

  /**
   * Reads a big-endian unsigned 16-bit value from a byte array: the bytes {1, -64} give 256 - 64 +
   * 256 = 448.
   */
  static final int readShortAt(byte[] data, int pos)
  {
    int high = data[(pos++)];
    if (high < 0) {
      high += 256;
    }
    int value = high << 8;
    value += data[pos];
    if (data[pos] < 0) {
      value += 256;
    }
    return value;
  }

  /**
   * Reads a map resource: width, height, tile width and tile height as 16-bit values, followed by
   * 4 * width * height bytes for the two layers. Returns the bytes read (8 plus the data), or -1
   * if anything fails, including a missing resource whose null stream throws.
   */
  private int loadMap(String path)
  {
    int count = 0;
    try {
      InputStream stream = ((Object)this).getClass().getResourceAsStream(path);
      tileData = new byte[1][];
      mapWidths = new int[1];
      mapHeights = new int[1];
      tileDataOffsets = new int[1];
      for (int m = 0; m < 1; m++) {
        mapWidths[m] = readUShort(stream);
        mapHeights[m] = readUShort(stream);
        tileWidth = readUShort(stream);
        tileHeight = readUShort(stream);
        // Two bytes per cell and two layers: a 100 x 20 map needs 8000 bytes, with the second
        // layer starting at 4000.
        int size = mapHeights[m] * mapWidths[m] << 1;
        size <<= 1;
        tileDataOffsets[m] = (size >> 1);
        tileData[m] = new byte[size];
        count += 8 + readBytes(stream, tileData[m], 0, size);
      }
      stream.close();
    } catch (Exception e) {
      System.out.println("err");
      count = -1;
    }
    return count;
  }

  /**
   * For each sprite type the record is: id; rect count, followed by 4 bytes per rect; frame
   * count; per frame, one skipped byte, a part count, 4 bytes per part and 8 hit table bytes;
   * action count; per action, the fields read below. The field order here must match the resource
   * byte for byte.
   */
  private int loadSprites()
  {
    // Returns the number of bytes read, or 0 on any failure; LevelScene.sheets may then be left
    // partly filled.
    InputStream stream = null; int totalBytes = 0;
    try {
      stream = getClass().getResourceAsStream("/a.bin");
      int typeCount = readUShort(stream);
      totalBytes += 2;
      LevelScene.sheets = new SpawnRequest[typeCount];
      for (int i = 0; i < typeCount; i++) {
        SpawnRequest sheet = new SpawnRequest();
        LevelScene.sheets[i] = sheet;
        sheet.sheetId = readUShort(stream);

        int rectCount = readUShort(stream);
        totalBytes += 4;
        sheet.imageRects = new byte[rectCount << 2];
        totalBytes += readBytes(stream, sheet.imageRects, 0, rectCount << 2);
        int frameCount = readUShort(stream);
        totalBytes += 2;
        // Eight hit-table bytes per frame, with frame m starting at m * 8.
        sheet.hitTable = new byte[frameCount << 3];
        sheet.frames = new byte[frameCount][];
        for (int m = 0; m < frameCount; m++) {
          readByte(stream);
          int partCount = readByte(stream);
          totalBytes += 2;
          sheet.frames[m] = new byte[partCount << 2];
          totalBytes += readBytes(stream, sheet.frames[m], 0, partCount << 2);

          totalBytes += readBytes(stream, sheet.hitTable, m << 3, 8);
        }
        int actionCount = readUShort(stream);
        totalBytes += 2;
        sheet.rowLengths = new byte[actionCount];
        sheet.rowData = new byte[actionCount][];
        sheet.holdLast = new byte[actionCount];
        // Four 16-bit slots per action; up to four values per action fit without reaching the next
        // action's slots.
        sheet.stepTable = new short[actionCount << 2];
        for (int m = 0; m < actionCount; m++) {
          int recordSize = readByte(stream);
          int stepCount = readByte(stream);
          totalBytes += 2;
          sheet.rowLengths[m] = ((byte)stepCount);
          sheet.rowData[m] = new byte[stepCount << 1];
          totalBytes += readBytes(stream, sheet.rowData[m], 0, stepCount << 1);
          sheet.holdLast[m] = ((byte)readByte(stream));
          totalBytes++;

          // Whatever remains of the action record, after the size byte, the step bytes and the
          // hold byte, is read as 16-bit values. For example, recordSize 12 with stepCount 2
          // leaves (12 - 1 - 4 - 1) / 2 = 3 values. stepTable holds four values per action.
          int count = (recordSize - 1 - (stepCount << 1) - 1) / 2;
          for (int n = 0; n < count; n++) {
            int value = readUShort(stream);
            sheet.stepTable[((m << 2) + n)] = ((short)value);
            totalBytes += 2;
          }
        }
      }
      stream.close();
    } catch (Exception e) {
      System.out.println("err");
      totalBytes = 0;
    }
    return totalBytes;
  }

  /**
   * Queues a one-frame full-screen fill of color for play. A second call before the fill is drawn
   * is ignored, so the first colour wins.
   */
  public static void flashScreen(int color)
  {
    if (flashPending) {
      return;
    }
    flashColor = color;
    flashPending = true;
  }

  /**
   * Two sparkle slots, rows 0 and 1, each on a three-frame cycle. The slot spawns at a random spot
   * with nothing drawn, then draws the first 15 x 15 cell of iceImage, then draws a 26 x 26 cell
   * starting 15 pixels into the image, placed 6 pixels up and left, and is freed.
   */
  private void drawSparkles() {
    for (int k = 0; k < 2; k++)
      if (sparkles[k][0] == 1) {
        if (sparkles[k][3] == 0) {
          setClipRect(sparkles[k][1], sparkles[k][2], 15, 15);
          screenGraphics.drawImage(iceImage, sparkles[k][1], sparkles[k][2], Graphics.TOP | Graphics.LEFT);
        }
        else {
          setClipRect(sparkles[k][1] - 6, sparkles[k][2] - 6, 26, 26);
          screenGraphics.drawImage(iceImage, sparkles[k][1] - 6 - 15, sparkles[k][2] - 6, Graphics.TOP | Graphics.LEFT);
        }
        if (sparkles[k][3]++ > 0)
          sparkles[k][0] = 0;
      }
      else {
        sparkles[k][0] = 1;
        // x falls in 0 to screenWidth - 1 and y in 0 to 197; taking the absolute value of the
        // remainder keeps both non-negative.
        sparkles[k][1] = Math.abs(random.nextInt() % screenWidth);
        sparkles[k][2] = Math.abs(random.nextInt() % 198);
        sparkles[k][3] = 0;
      }
  }

  /**
   * Yellow two-pixel dashes start 16 pixels above the bottom, rise 2 pixels per frame and drift
   * sideways by -3 to 3, until they pass 80 pixels up after about 40 frames. Spawning a drop
   * returns from the method, so at most one drop starts per frame and the drops after it are not
   * drawn that frame.
   */
  private void drawRain()
  {
    setClipRect(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor(16776960);
    for (int k = 0; k < rainDrops.length; k++)
    {
      if (rainDrops[k][0] != 1) {
        rainDrops[k][0] = 1;
        rainDrops[k][1] = Math.abs(random.nextInt() % screenWidth);
        rainDrops[k][2] = (screenHeight - 16);
        return;
      }
      else {
        screenGraphics.drawLine(rainDrops[k][1], rainDrops[k][2], rainDrops[k][1], rainDrops[k][2] + 1);
        rainDrops[k][1] += random.nextInt() % 4;
        rainDrops[k][2] -= 2;
        if (rainDrops[k][2] < screenHeight - 16 - 80)
        {
          rainDrops[k][0] = 0;
        }

      }

    }

  }

  /**
   * Resets the clip to the full screen first, so the fill covers everything.
   */
  private static void fillScreen(int color)
  {
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor(color);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  private static final void setClipRect(int x, int y, int width, int height) {
    screenGraphics.setClip(x, y, width, height);
  }

  /**
   * Draws uiImages[0] one pixel row at a time. Each row is clipped to a band imgWidth * amplitude
   * / 40 wide around the centre and shifted sideways by a sine wave with four periods down the
   * image. At amplitude 40 the band is full width with no shift; at 20 on a 240-pixel image it is
   * 120 wide and rows shift by up to 240 * 20 / 160 = 30 pixels. The image argument supplies only
   * the size.
   */
  private static void drawRotatingBand(int amplitude, int imageHeight, int offsetX, Image image, int offsetY, int width, int height) {
    int imgWidth = image.getWidth();
    int imgHeight = image.getHeight();
    int centerX = imgWidth / 2;
    int rowCount = imgHeight;
    int clipWidth = imgWidth * amplitude / 40;
    int sway = imgWidth * (40 - amplitude) / 160;
    int angle = amplitude * 360 / 40;
    int angleStep = 1440 / rowCount;
    for (int k = 0; k < rowCount; ) {
      int idx = angle % 360;
      // sinTable values are scaled by 1024, so >> 10 turns the product back into pixels.
      int offset = sway * sinTable[idx] >> 10;
      int startX = centerX + offsetY - clipWidth / 2 + offset;
      screenGraphics.setClip(startX, offsetY + k, clipWidth, 1);
      screenGraphics.drawImage(uiImages[0], offset + offsetY, 0, Graphics.TOP | Graphics.LEFT);
      angle += angleStep;

      k++;
    }
  }

  /**
   * Weapon selection screen. It draws the portrait, an attack value of 10 * (selectedItem + 1),
   * the element name, two description lines, and picture strips for the browsed item and the slot
   * in use. Up and down keys move among unlocked items, confirm commits through selectionPhase,
   * and code -7 leaves, setting the hero to action selectedSlot * 10.
   */
  private void drawWeaponMenu()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setClip(0, 0, 39, 39);
    screenGraphics.drawImage(headImage, 0, 0, 0);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.drawImage(weaponImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
    screenGraphics.setColor(16777215);
    screenGraphics.setFont(smallFont);
    screenGraphics.drawString(new StringBuffer().append("攻击力: ").append(10 * (selectedItem + 1)).toString(), 6, 50, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString(new StringBuffer().append("属性: ").append(elementNames[selectedItem]).toString(), 6, 75, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString(elementDescriptions[(selectedItem << 1)], screenWidth >> 1, screenHeight - 50, Graphics.TOP | Graphics.HCENTER);
    screenGraphics.drawString(elementDescriptions[((selectedItem << 1) + 1)], screenWidth >> 1, screenHeight - 50 + fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
    // weaponImages[3] holds 32-pixel cells; items 1 to 4 show cell selectedItem - 1 in a 32 x 32
    // window at the screen centre.
    screenGraphics.setClip(screenWidth - 32 >> 1, screenHeight - 32 >> 1, 32, 32);
    if ((selectedItem > 0) && (selectedItem < 5)) {
      screenGraphics.drawImage(weaponImages[3], screenWidth - 32 >> 1, (screenHeight - 32 >> 1) - (selectedItem - 1 << 5), Graphics.TOP | Graphics.LEFT);
    }

    screenGraphics.setClip(screenWidth - 26 - 34, screenHeight - 34 >> 1, 34, 34);
    // weaponImages[2] is a column of 34-pixel cells: the right window shows the browsed item, the
    // left window the equipped slot.
    screenGraphics.drawImage(weaponImages[2], screenWidth - 26 - 34, (screenHeight - 34 >> 1) - selectedItem * 34, Graphics.TOP | Graphics.LEFT);

    screenGraphics.setClip(26, screenHeight - 34 >> 1, 34, 34);
    screenGraphics.drawImage(weaponImages[2], 26, (screenHeight - 34 >> 1) - selectedSlot * 34, Graphics.TOP | Graphics.LEFT);

    // Two 19 x 12 arrow cells, taken from the same strip 128 pixels above its origin, bob by
    // blinkTicks.
    screenGraphics.setClip(screenWidth - 26 - 31, (screenHeight - 34 >> 1) - 12 - blinkTicks, 19, 12);
    screenGraphics.drawImage(weaponImages[3], screenWidth - 26 - 31, (screenHeight - 34 >> 1) - 12 - blinkTicks - 128, Graphics.TOP | Graphics.LEFT);

    screenGraphics.setClip(screenWidth - 26 - 31, (screenHeight - 34 >> 1) + 34 + blinkTicks, 19, 12);
    screenGraphics.drawImage(weaponImages[3], screenWidth - 26 - 31, (screenHeight - 34 >> 1) + 34 + blinkTicks - 128 - 12, Graphics.TOP | Graphics.LEFT);

    // blinkTicks alternates 1, 0, 1, ...
    if (blinkTicks++ > 0) {
      blinkTicks = 0;
    }
    // The commit happens on the frame after confirm, and the phase clears on the frame after that.
    if (selectionPhase == 1) {
      selectionPhase = 2;
      selectedSlot = selectedItem;
    } else if (selectionPhase == 2) {
      selectionPhase = 0;
    }
    if ((keysPressed & 0x10000) != 0)
    {
      Sprite hero = LevelScene.actorGrid[levelIndex][sectionIndex];
      hero.setState(selectedSlot * 10, 1);
      selectedItem = 0;
      gameState = 7;
    }
    else if ((keysPressed & 0x1414) != 0) {
      // Steps backwards, wrapping from 0 to 5, until it reaches an unlocked item, taking at most
      // six steps; if none is found, the previous item stays.
      int previous = selectedItem;
      for (int i = 0; i < 6; i++) {
        selectedItem -= 1;
        if (selectedItem < 0)
          selectedItem = 5;         
        if (itemUnlocked[selectedItem])
          break;
      }

      if (!itemUnlocked[selectedItem])
        selectedItem = previous;
    }
    else if ((keysPressed & 0x2940) != 0) {
      int previous = selectedItem;
      for (int i = 0; i < 6; i++) {
        selectedItem += 1;
        if (selectedItem > 5)
          selectedItem = 0;         
        if (itemUnlocked[selectedItem])
          break;
      }

      if (!itemUnlocked[selectedItem])
        selectedItem = previous;
    }
    else if ((((keysPressed & 0x4020) != 0) || ((keysPressed & 0x8000) != 0)) && (selectedSlot != selectedItem))
      selectionPhase = 1;
  }

  /**
   * Draws the five pause labels centred at centerX, one font height apart. With a 14-pixel font
   * the top is 102 - 35 - 13 = 54 and the labels sit at y 68, 82, 96, 110 and 124. Label 2 gets
   * the music state appended.
   */
  private static void drawPauseMenuLabels(int centerX, int y) {
    int top = 102 - pauseMenuLabels.length * fontHeight / 2;
    int index = 1;

    top -= 13;
    for (int i = 0; i < pauseMenuLabels.length; i++) {
      String label = pauseMenuLabels[i];
      if (i == 2) {
        label = new StringBuffer().append(pauseMenuLabels[i]).append(musicLabel).toString();
      }
      drawTextWithShadow(label, centerX, top + index * fontHeight, 0, 16777215, 17);
      index++;
    }
  }

  /**
   * Redraws the selected pause label in the same place with outline 6461906 instead of white,
   * which marks the selection. The index skips hidden entries before menuSelection, and the
   * position moves 10 pixels down when the menu header is not 39.
   */
  private static void drawMenuTitle(int y)
  {
    if (visibleMenuCount <= 0) {
      return;
    }
    int top = 102 - pauseMenuLabels.length * fontHeight / 2 - 13;
    if ((currentMenu[0] & 0xFFFF) != 39) {
      top += 10;
    }

    int idx = menuSelection - 1;
    for (int m = 0; m < menuSelection; m++) {
      if ((currentMenu[m] & 0x20000) != 0) {
        idx--;
      }
    }
    String title = pauseMenuLabels[idx];
    if (idx == 2) {
      title = new StringBuffer().append(pauseMenuLabels[idx]).append(musicLabel).toString();
    }
    drawTextWithShadow(title, -1, top + idx * fontHeight + fontHeight, 0, 6461906, 20);
  }

  /**
   * Switches to the pause state with gameOver set, so paint shows the failure screen with its
   * retry and quit keys.
   */
  public static void triggerGameOver()
  {
    stateTimer = -1;
    gameOver = true;
    gameState = 9;
  }

  /**
   * Top-left status: health bar, frame, weapon icon and portrait, plus the two soft-key labels in
   * normal play. Nothing is drawn while suspended.
   */
  private static void drawHud()
  {
    if (suspended) {
      return;
    }
    if ((!storyActive) && (gameState == 7)) {
      drawSoftKeys("菜单", "装备");
    }
    screenGraphics.setClip(0, 0, 95, 44);

    screenGraphics.setColor(16776960);
    screenGraphics.fillRect(45, 9, 43, 3);
    screenGraphics.setColor(16711680);
    // The red part scales to the 43-pixel bar: healthPercent 50 gives 50 * 43 / 100 = 21 pixels.
    screenGraphics.fillRect(45, 9, healthPercent * 43 / 100, 3);
    screenGraphics.drawImage(coolImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    screenGraphics.setClip(54, 24, 14, 14);
    // The icon strip starts 20 pixels above and its 14-pixel columns are indexed by selectedSlot -
    // 1, so slot 1 draws at x 54.
    screenGraphics.drawImage(coolImage, 54 - 14 * (selectedSlot - 1), -20, Graphics.TOP | Graphics.LEFT);

    screenGraphics.setClip(4, 0, 39, 39);
    // Shows portrait cell healthBarFlash of the 39-pixel strip; the counter drops by one per drawn
    // frame, back to cell 0.
    screenGraphics.drawImage(headImage, 4 - 39 * healthBarFlash, 0, Graphics.TOP | Graphics.LEFT);
    if (healthBarFlash > 0)
      healthBarFlash -= 1;
  }

  /**
   * Shows the map at camera (cameraX, cameraY) through the wrapping tile buffer. Tile (tx, ty)
   * always sits at (tx * tileWidth mod bufferWidth, ty * tileHeight mod bufferHeight), so
   * scrolling draws only the columns and rows that came into view, and the visible window is then
   * copied to the screen in up to four pieces. When suspended it just blacks the screen.
   */
  private void drawMap(int cameraX, int cameraY) {
    if (suspended) {
      fillScreen(0);
      return;
    }
    // The visible range is inclusive: 240 / 16 + 1 gives 16 columns past the start, 17 in all,
    // which fills the 272-pixel buffer exactly.
    int startTileX = cameraX / tileWidth;
    int endTileX = startTileX + screenWidth / tileWidth + 1;
    int startTileY = cameraY / tileHeight;
    int endTileY = startTileY + screenHeight / tileHeight + 1;
    if (needsFullRedraw) {
      needsFullRedraw = false;
      drawTileLayer(bufferGraphics, startTileX, startTileY, endTileX, endTileY);
      lastTileX = startTileX;
      lastTileEndX = endTileX;
      lastTileY = startTileY;
      lastTileEndY = endTileY;
    }

    if (lastTileX != startTileX) {
      int drawStartX;
      int drawEndX;
      // Moving right draws from after the old end up to the new end; moving left draws from the
      // new start up to before the old start. The row update afterwards uses the new column range.
      if (lastTileX < startTileX) {
        drawStartX = lastTileEndX + 1;
        drawEndX = endTileX;
      } else {
        drawStartX = startTileX;
        drawEndX = lastTileX - 1;
      }
      drawTileLayer(bufferGraphics, drawStartX, startTileY, drawEndX, endTileY);
      lastTileX = startTileX;
      lastTileEndX = endTileX;
    }

    if (lastTileY != startTileY) {
      int drawStartY;
      int drawEndY;
      if (lastTileY < startTileY) {
        drawStartY = lastTileEndY + 1;
        drawEndY = endTileY;
      } else {
        drawStartY = startTileY;
        drawEndY = lastTileY - 1;
      }
      drawTileLayer(bufferGraphics, startTileX, drawStartY, endTileX, drawEndY);
      lastTileY = startTileY;
      lastTileEndY = endTileY;
    }

    // the buffer wraps around, so the visible area may be split into up to four parts
    int srcX = cameraX % tileBufferWidth;
    int srcY = cameraY % tileBufferHeight;
    int dstX = (cameraX + screenWidth) % tileBufferWidth;
    int dstY = (cameraY + screenHeight) % tileBufferHeight;

    // dstX > srcX means the visible span does not wrap horizontally. With a 272-pixel buffer,
    // cameraX 100 gives srcX 100 and dstX 340 % 272 = 68, so buffer x 100 to 271 (172 pixels) goes
    // to screen x 0 and buffer x 0 to 67 goes to screen x 172.
    if (dstX > srcX) {
      if (dstY > srcY) {
        drawTileRegion(srcX, srcY, screenWidth, screenHeight, 0, 0);
      } else {
        drawTileRegion(srcX, srcY, screenWidth, screenHeight - dstY, 0, 0);
        drawTileRegion(srcX, 0, screenWidth, dstY, 0, screenHeight - dstY);
      }
    } else if (dstY > srcY)
    {
      drawTileRegion(srcX, srcY, screenWidth - dstX, screenHeight, 0, 0);
      drawTileRegion(0, srcY, dstX, screenHeight, screenWidth - dstX, 0);
    } else {
      drawTileRegion(srcX, srcY, screenWidth - dstX, screenHeight - dstY, 0, 0);
      drawTileRegion(srcX, 0, screenWidth - dstX, dstY, 0, screenHeight - dstY);
      drawTileRegion(0, srcY, dstX, screenHeight - dstY, screenWidth - dstX, 0);
      drawTileRegion(0, 0, dstX, dstY, screenWidth - dstX, screenHeight - dstY);
    }
  }

  /**
   * Copies the buffer rectangle at (srcX, srcY), of size width x height, to screen position (dstX,
   * dstY).
   */
  private static void drawTileRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
    screenGraphics.setClip(dstX, dstY, width, height);
    screenGraphics.clipRect(dstX, dstY, width, height);
    screenGraphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the inclusive tile range into the buffer at wrapped positions. Each cell has two bytes
   * per layer: a flags byte and the low 8 bits of the tile index. Flags -1 marks an empty cell,
   * bit 0 is index bit 8, bits 0x40 and 0x80 request mirroring, and bits 1 to 5 hold the type that
   * getTileType reads. The second-half layer is drawn first, with the first-half layer over it.
   */
  private void drawTileLayer(Graphics gfx, int startTileX, int startTileY, int endTileX, int endTileY) {
    int y = startTileY * tileHeight % tileBufferHeight;
    for (int ty = startTileY; ty <= endTileY; ty++) {
      int x = startTileX * tileWidth % tileBufferWidth;

      for (int tx = startTileX; tx <= endTileX; tx++) {
        int idx = -1;
        if ((tx >= 0) && (tx < mapWidths[0]) && (ty >= 0) && (ty < mapHeights[0]))
          idx = (ty * mapWidths[0] + tx << 1);
        // Each cell is clipped to its tile; nothing is drawn for cells outside the map.
        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
        if (idx != -1)

          for (int layer = 0; layer <= 1; layer++) {
            int baseOffset = 0;
            if (layer < 1) {
              baseOffset = tileDataOffsets[0];
            }
            int flags = tileData[0][(idx + baseOffset)];
            if (flags != -1) {
              int colCount = layer == 1 ? tilesPerRow[levelIndex][0] : tilesPerRow[levelIndex][1];

              // For example, flags 1 and index byte 4 give tile 260; with 10 tiles per row and
              // 16-pixel tiles its source is x 0, y 416.
              int localIndex = (tileData[0][(idx + baseOffset + 1)] & 0xFF) + ((flags & 0x1) << 8);
              tileSrcX = localIndex % colCount * tileWidth;
              tileSrcY = localIndex / colCount * tileHeight;
              if (layer > 0)
              {
                if ((flags & 0xC0) == 0) {
                  // Draws the whole sheet offset so the chosen tile lands under the cell's clip.
                  // Levels above 5 use the level-6 sheet for this layer.
                  bufferGraphics.drawImage(tileImages[(levelIndex > 5 ? 5 : levelIndex)][0], x - tileSrcX, y - tileSrcY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                  // getTileFlipMode also moves tileSrcX and tileSrcY to where the tile ends up in
                  // the transformed sheet.
                  int flip = getTileFlipMode(flags, tileImages[(levelIndex > 5 ? 5 : levelIndex)][0].getWidth(), tileImages[(levelIndex > 5 ? 5 : levelIndex)][0].getHeight());

                  bufferGraphics.drawRegion(tileImages[(levelIndex > 5 ? 5 : levelIndex)][0], 0, 0, tileImages[(levelIndex > 5 ? 5 : levelIndex)][0].getWidth(), tileImages[(levelIndex > 5 ? 5 : levelIndex)][0].getHeight(), flip, x - tileSrcX, y - tileSrcY, Graphics.TOP | Graphics.LEFT);
                }

              }
              else if ((flags & 0xC0) == 0) {
                bufferGraphics.drawImage(tileImages[levelIndex][1], x - tileSrcX, y - tileSrcY, Graphics.TOP | Graphics.LEFT);
              }
              else
              {
                int flip = getTileFlipMode(flags, tileImages[levelIndex][1].getWidth(), tileImages[levelIndex][1].getHeight());

                bufferGraphics.drawRegion(tileImages[levelIndex][1], 0, 0, tileImages[levelIndex][1].getWidth(), tileImages[levelIndex][1].getHeight(), flip, x - tileSrcX, y - tileSrcY, Graphics.TOP | Graphics.LEFT);
              }

            }

          }

        // Positions wrap at the buffer edge, matching the modulo in drawMap.
        if ((x += tileWidth) >= tileBufferWidth) {
          x -= tileBufferWidth;
        }
      }
      if ((y += tileHeight) >= tileBufferHeight)
        y -= tileBufferHeight;
    }
  }

  /**
   * Returns a Sprite transform for drawRegion: 0x40 alone gives 2 (TRANS_MIRROR), 0x80 alone 1
   * (TRANS_MIRROR_ROT180, a vertical flip), both give 3 (TRANS_ROT180), and neither gives 0.
   * Because the whole sheet is transformed, the tile's source position is mirrored too: in a
   * 160-pixel sheet with 16-pixel tiles, x 48 becomes 160 - 48 - 16 = 96.
   */
  private int getTileFlipMode(int flags, int sheetWidth, int sheetHeight)
  {
    int flipMode = 0;
    if ((flags & 0x40) != 0) {
      if ((flags & 0x80) != 0) {
        flipMode = 3;
        tileSrcX = (sheetWidth - tileSrcX - tileWidth);
        tileSrcY = (sheetHeight - tileSrcY - tileHeight);
      } else {
        flipMode = 2;
        tileSrcX = (sheetWidth - tileSrcX - tileWidth);
      }

    }
    else if ((flags & 0x80) != 0) {
      flipMode = 1;
      tileSrcY = (sheetHeight - tileSrcY - tileHeight);
    }

    return flipMode;
  }

  /**
   * Type of a map cell, taken from bits 1 to 5 of its first-half flags byte. Outside the map and
   * for raw type 1 it returns 3; raw type 2 returns 1. An empty cell, with flags -1, reads as 31.
   */
  public static byte getTileType(int tx, int ty) {
    if ((tx < 0) || (tx >= mapWidths[0]) || (ty < 0) || (ty >= mapHeights[0]))
    {
      return 3;
    }byte b = (byte)((tileData[0][(ty * mapWidths[0] + tx << 1)] & 0x3E) >> 1);

    if (b == 2) return 1;
    if (b == 1) return 3;
    return b;
  }

  /**
   * An x of -1 centres the text horizontally.
   */
  private static void drawOutlinedText(String text, int x, int y, int fgColor, int bgColor) {
    if (x == -1) {
      x = (screenWidth - smallFont.stringWidth(text)) / 2;
    }
    screenGraphics.setFont(smallFont);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    // Draws the outline at four one-pixel offsets. A negative bgColor skips it, while 0 gives a
    // black outline.
    if (bgColor >= 0) {
      screenGraphics.setColor(bgColor);
      screenGraphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    }
    screenGraphics.setColor(fgColor);
    screenGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the text in black with an outline in bgColor; an x of -1 computes a centred x for
   * left-anchored drawing.
   */
  private static void drawTextWithShadow(String label, int x, int y, int fgColor, int bgColor, int align) {
    if (x == -1) {
      x = (screenWidth - smallFont.stringWidth(label)) / 2;
    }
    screenGraphics.setFont(smallFont);
    if (bgColor >= 0) {
      screenGraphics.setColor(bgColor);
      screenGraphics.drawString(label, x + 1, y, align);
      screenGraphics.drawString(label, x - 1, y, align);
      screenGraphics.drawString(label, x, y + 1, align);
      screenGraphics.drawString(label, x, y - 1, align);
    }
    screenGraphics.setColor(0);
    screenGraphics.drawString(label, x, y, align);
  }

  /**
   * The left label goes at x 3 and the right label is right-aligned 2 pixels from the edge, both
   * on the bottom text row; a null label is skipped.
   */
  private static void drawSoftKeys(String leftLabel, String rightLabel) {
    if (leftLabel != null) {
      drawOutlinedText(leftLabel, 3, screenHeight - fontHeight, 0, 16777215);
    }
    if (rightLabel != null)
      drawOutlinedText(rightLabel, screenWidth - smallFont.stringWidth(rightLabel) - 2, screenHeight - fontHeight, 0, 16777215);
  }

  /**
   * Text lines are separated by '^' and ten lines of fontHeight + 1 pixels are shown. Each page
   * step moves menuScroll by 10 lines and helpPage by one. menuScrollDone from the previous draw
   * blocks paging forward past the end of the text.
   */
  private static void drawDialog(String text, int fgColor)
  {
    int y = 2;
    int start = 0;

    // A page request is applied only if the last draw did not run out of text; once the end has
    // been reached, only a step back is accepted.
    if ((pendingMenuMove != -1) && (!menuScrollDone)) {
      if (pendingMenuMove == 1) {
        if (helpPage < helpPageCount - 1) {
          helpPage += 1;
          menuScroll = (byte)(menuScroll + 10);
        }
      } else if (helpPage > 0) {
        helpPage -= 1;
        menuScroll = (byte)(menuScroll - 10);
      }
      pendingMenuMove = -1;
    } else if ((menuScrollDone) && (menuScroll > 0) && (pendingMenuMove == 2) && (helpPage > 0)) {
      menuScroll = (byte)(menuScroll - 10);
      helpPage -= 1;
      pendingMenuMove = -1;
    }
    y = 2 - menuScroll * (fontHeight + 1);
    menuScrollDone = false;
    while (y < 2 + (fontHeight + 1) * 10) {
      int pos = text.indexOf('^', start);
      if (pos == -1) {
        pos = text.length();
      }
      String line = text.substring(start, pos);
      if (y >= 2) {
        // First a grey copy one pixel right and down with a black outline, then the text in
        // fgColor without an outline.
        drawOutlinedText(line, (screenWidth - smallFont.stringWidth(line)) / 2 + 1, y + 1, 4473924, 0);
        drawOutlinedText(line, -1, y, fgColor, -1);
      }
      y += fontHeight + 1;
      start = pos + 1;
      // start passes the text length only after the last line has been drawn, which marks the end
      // of the text for paging.
      if (start > text.length()) {
        menuScrollDone = true;
        return;
      }
    }
  }

  /**
   * Opens state 11 for the given action (2 music, 3 help, 4 upgrade text) with stateTimer 0, so
   * the screen is drawn on the next frames.
   */
  private static void triggerMenuAction(int action) {
    stateTimer = 0;

    menuType = (byte)action;
    gameState = 11;
  }

  /**
   * Returns to the title: drops all tile sheets and clears the session flags. splashPhase is left
   * as it was, so the title resumes in the phase it last used.
   */
  private void resetGame() {
    tileImages[0][0] = null;
    tileImages[0][1] = null;
    tileImages[1][0] = null;
    tileImages[1][1] = null;
    tileImages[2][0] = null;
    tileImages[2][1] = null;
    tileImages[3][0] = null;
    tileImages[3][1] = null;
    tileImages[4][0] = null;
    tileImages[4][1] = null;
    tileImages[5][0] = null;
    tileImages[5][1] = null;
    tileImages[7][1] = null;
    tileImages[6][1] = null;

    menuSelection = 1;
    hasSave = false;
    pendingAction = -1;
    fadeStage = 0;
    gameOver = false;
    exitRequested = false;
    gameState = 5;
  }

  /**
   * Sets up a fresh game at level 0 with full health, only weapon slot 0 unlocked and the story
   * from the start; the caller then switches state.
   */
  private void initNewGame() {
    levelIndex = 0;
    healthPercent = 100;
    fadeStage = 0;
    pendingMenuMove = -1;
    selectedSlot = 0;
    itemUnlocked[0] = true;
    itemUnlocked[1] = false;
    itemUnlocked[2] = false;
    itemUnlocked[3] = false;
    itemUnlocked[4] = false;
    itemUnlocked[5] = false;
    fightMode = false;
    storyLine = 0;
    storyIndex = 0;
    endingStoryActive = false;
  }

  /**
   * Runs a menu action code, masked to its low 16 bits, according to the current state.
   */
  private void handleMenuSelect(int action)
  {
    switch (gameState)
    {
    case 9:
      int mask = action & 0xFFFF;

      switch (mask) {
      // Resumes play; 36 is the last entry of menus 0 to 3 and is taken when at most one entry is
      // visible.
      case 1:
      case 36:
        gameState = 7;

        menuSlideOffset = 0;
        break;
      case 2:
        resetGame();
        menuSlideOffset = 0; break;
      case 3:
        musicOn = (!musicOn);
        musicLabel = (musicOn ? "开启" : "关闭");
        break;
      case 5:
        if (canExit)
          adGate.open(GameMidlet.midlet);
        else {
          gameState = 0;
        }
        break;
      case 4:
        gameState = 11;
        menuType = 3;
      }
      return;

    case 5:
      mask = action & 0xFFFF;

      switch (mask)
      {
      // 27 loads title menu 0 and puts the cursor on entry 5.
      case 27:
        loadMenu(0, 1);
        gameState = 5;
        menuSelection = 5;
        stateTimer = 1;
        return;
      // 33 and 34 turn music on and fall through to 30, which restarts loading from step 0 with a
      // 10-frame input lock.
      case 33:
      case 34:
        musicOn = true;
        musicLabel = "开启";

      case 30:
        setInputLock(10);
        gameState = 5;
        loadMenu(0, 1);
        gameState = 6;
        loadStep = 0;
        stateTimer = 0;
        return;
      // 1 starts a new game and goes straight to level loading, without the story screen.
      case 1:
        initNewGame();
        gameState = 2;
        return;
      case 5:
        if (canExit)
          adGate.open(GameMidlet.midlet);
        else {
          gameState = 0;
        }
        return;
      case 2:
      case 3:
      case 4:
        triggerMenuAction(mask);
        return;
      }
    }
  }

  /**
   * Also clears all key state, so a key held on the previous screen does not fire on the new one.
   */
  private static void setInputLock(int ticks) {
    inputLockTicks = ticks;

    keysDown = (keysPressed = keysPrevious = 0);
  }

  /**
   * Moves menuSelection over entries 1 to length - 3, wrapping and skipping entries with bit
   * 0x20000 (1 to 5 in menu 3). A confirm key stores the entry in pendingAction and sets menuTimer
   * to 3, which paint treats as an action waiting to run. With one or no visible entry, the last
   * table entry is taken at once, and with none it runs immediately.
   */
  private void updateMenuSelection() {
    if (visibleMenuCount > 1) {
      if ((keysPressed & 0x1414) != 0) {
        do {
          menuSelection -= 1;
          if (menuSelection <= 0)
            menuSelection = (currentMenu.length - 3);
        }
        while ((currentMenu[menuSelection] & 0x20000) != 0);

        stateTimer = 0;
      }
      else if ((keysPressed & 0x2940) != 0) {
        do {
          menuSelection += 1;
          if (menuSelection > currentMenu.length - 3)
            menuSelection = 1;
        }
        while ((currentMenu[menuSelection] & 0x20000) != 0);

        stateTimer = 0;
      }
      if (((keysPressed & 0x4020) != 0) || ((keysPressed & 0x8000) != 0)) {
        if (visibleMenuCount > 1) {
          pendingAction = currentMenu[menuSelection];

          menuTimer = 3;
        }
      }
    } else {
      pendingAction = currentMenu[(currentMenu.length - 1)];

      menuTimer = 3;
      if (visibleMenuCount == 0)
        handleMenuSelect(pendingAction);
    }
  }

  /**
   * Selects menu table menuIndex, counts its visible entries and puts the cursor on the first one;
   * menu 5, {39, 32, 34, 33}, has a single visible entry, 32.
   */
  private static void loadMenu(int menuIndex, int timer)
  {
    menuSelection = 1;
    currentMenu = menuTables[menuIndex];
    visibleMenuCount = 0;
    for (int i = 1; i <= currentMenu.length - 3; i++)
      if ((currentMenu[i] & 0x20000) == 0) {
        visibleMenuCount += 1;
      }
    if (visibleMenuCount > 0) {
      while ((currentMenu[menuSelection] & 0x20000) != 0) {
        menuSelection += 1;
        if (menuSelection > currentMenu.length - 3)
          menuSelection = 1;
      }
    }
    menuTimer = 0;
    pendingAction = -1;
  }

  /**
   * Reads three sounds back to back from one resource, with sizes and types from soundSizes, and
   * builds a realized Player for each. An existing Player is closed first, since this runs both in
   * run and at loading step 15. A failure is printed, and the sounds after it stay as they were.
   */
  private static void loadMusic(String resource)
  {
    InputStream stream = null;
    try {
      stream = GameCanvas.class.getResourceAsStream(resource);
      for (int i = 0; i < 3; i++) {
        int size = soundSizes[(i << 1)];
        soundData[i] = new byte[size];
        stream.read(soundData[i], 0, size);
        if (soundData[i] != null) {
          soundStreams[i] = new ByteArrayInputStream(soundData[i]);

          soundTypes[i] = ((byte)soundSizes[((i << 1) + 1)]);
          if (players[i] != null) {
            players[i].close();
          }
          players[i] = Manager.createPlayer(soundStreams[i], soundMimeTypes[soundTypes[i]]);
          players[i].realize();
        }
      }
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Plays one sound by index after stopping all the others, so at most one sound started here
   * plays at a time. Nothing happens with music off, a negative id, or while hidden.
   */
  public static void playSound(int id)
  {
    if (!musicOn)
      return;
    if ((id < 0) || (hidden)) {
      return;
    }
    stopSounds();
    try {
      if (players[id] != null) {
        players[id].realize();
        players[id].prefetch();
        players[id].start();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void stopSounds()
  {
    try {
      // deallocate releases the prefetched data, which is why playSound realizes and prefetches
      // again before starting.
      for (int i = 0; i < 3; i++)
        if ((players[i] != null) && (players[i].getState() == Player.STARTED)) {
          players[i].stop();
          players[i].deallocate();
        }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Story crawl over the splash. Black bars grow 1 pixel per frame to 30; the lines then scroll up
   * 1 pixel per frame from 30 pixels above the bottom until introScroll passes (lines + 1) *
   * fontHeight + 160, and the bars shrink back. For 15 lines and a 14-pixel font that is 385
   * scroll frames. Code -7 skips to the closing bars.
   */
  private void drawStoryScreen(String[] lines) {
    if (uiImages[0] == null) {
      loadUiImage(0, "/splash1.png");
    }
    screenGraphics.setColor(0);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.drawImage(uiImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    screenGraphics.fillRect(0, 0, screenWidth, introBar);
    screenGraphics.fillRect(0, screenHeight - introBar, screenWidth, introBar);
    if (introDone == 0) {
      if (introBar < 30) {
        introBar += 1;
      } else {
        screenGraphics.setClip(0, 30, screenWidth, screenHeight - 60);
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
          screenGraphics.drawString(lines[i], screenWidth >> 1, screenHeight - 30 - introScroll + i * (fontHeight + 1), Graphics.TOP | Graphics.HCENTER);
        }
        introScroll += 1;
        if (introScroll > (lines.length + 1) * fontHeight + 160)
          introDone = 1;
      }
    } else if (introBar > 0) {
      introBar -= 1;
    } else
    {
      introDone = 0;
      introScroll = 0;
      stopSounds();
      // Once the bars have closed, state 10 goes on to load level 0; any other state returns to
      // the title.
      if (gameState == 10)
        gameState = 2;
      else {
        resetGame();
      }
      // The splash image is released, and the title state or the next story reloads it when it
      // finds the slot null.
      uiImages[0] = null;
    }
    if ((keysPressed & 0x10000) != 0) {
      introDone = 1;
    }
    drawSoftKeys(null, "跳过");
  }

  /**
   * Dialog box across the bottom, tiled from dialogImage, showing two lines of storyText3 per
   * page. Confirm keys advance two lines at a time until storyLineLimits[storyIndex] - 1, where
   * the segment ends and play continues. With endingStoryActive it shows the sealed-door message
   * instead, closed by the same keys.
   */
  private void drawEndingScreen()
  {
    setClipRect(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < screenWidth / dialogImage.getWidth() + 1; i++) {
      screenGraphics.drawImage(dialogImage, i * dialogImage.getWidth(), screenHeight - dialogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    screenGraphics.setFont(smallFont);
    screenGraphics.setColor(16777215);
    if (!endingStoryActive) {
      screenGraphics.drawString(storyText3[storyLine], 6, screenHeight - 46, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawString(storyText3[(storyLine + 1)], 6, screenHeight - 46 + fontHeight + 1, Graphics.TOP | Graphics.LEFT);
      if (((keysPressed & 0x4020) != 0) || ((keysPressed & 0x8000) != 0)) {
        if (storyLine != storyLineLimits[storyIndex] - 1) {
          storyLine += 2;
        } else {
          storyActive = false;
          storyIndex += 1;
          storyLine += 2;
        }
      }
    } else {
      screenGraphics.drawString("门被一股强大的力量封", 6, screenHeight - 46, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawString("印了,打不开。", 6, screenHeight - 46 + fontHeight + 1, Graphics.TOP | Graphics.LEFT);
      if (((keysPressed & 0x4020) != 0) || ((keysPressed & 0x8000) != 0)) {
        storyActive = false;
        endingStoryActive = false;
      }
    }
  }
}
