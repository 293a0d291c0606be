import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game as a player does: GameMidlet started by MicroEmulator's headless host, keys
 * pressed on the canvas, one run a JVM.
 */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static GameCanvas canvas;

  /**
   * Starts the MIDlet and waits for the music question.
   */
  static void start() {
    Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet" });
    waitFor("the canvas", () -> GameMidlet.midlet != null && Display.getDisplay(GameMidlet.midlet).getCurrent() != null, 10000);
    canvas = (GameCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
    waitFor("the music question", () -> GameCanvas.gameState == 8 && (Integer) get("introStep") == 1, 30000);
  }

  /**
   * Starts the game and answers the music question with no, up to the title menu: after loading,
   * the title waits for a key before it shows the menu.
   */
  static void toTitle() {
    start();
    press(RIGHT_SOFT);
    waitState(5);
    press(FIRE);
  }

  /**
   * From the title: a new game, the opening story skipped, level 0 loaded and its first story
   * passage read, up to play.
   */
  static void newGame() {
    toTitle();
    newGameFromTitle();
    waitState(7);
    readStory();
  }

  static void readStory() {
    while (GameCanvas.storyActive) {
      press(FIRE);
    }
  }

  /**
   * "New game" on the title menu and the opening story skipped, up to the loading of level 0.
   */
  static void newGameFromTitle() {
    press(FIRE);
    waitState(10);
    press(RIGHT_SOFT);
    waitState(2);
  }

  /**
   * A new game, played on past the trial: the test makes the billing stand-in answer paid, the
   * activation is done and play goes on.
   */
  static void play() {
    newGame();
    AdGate.answerPaid(true);
    waitFor("the activation", () -> GameCanvas.gameState == 103, 60000);
    press(RIGHT_SOFT);
    waitState(7);
  }

  static Sprite hero() {
    return LevelScene.actorGrid[GameCanvas.levelIndex][0];
  }

  static Sprite actor(int slot) {
    return LevelScene.actorGrid[GameCanvas.levelIndex][slot];
  }

  /**
   * Puts the hero at (x, y), in pixels, its feet on y, standing.
   */
  static void place(int x, int y) {
    waitFor("the hero in control", () -> GameCanvas.sectionIndex == 0, 3000);
    hero().setState(GameCanvas.selectedSlot * 10, 1);
    hero().xPos = x << 8;
    hero().yPos = y << 8;
    LevelScene.centerCamera(true, hero());
    sleep(200);
  }

  /**
   * Presses the key for one frame: down until paint has seen it, then up until paint has seen that,
   * then two frames more for what the press sets off.
   */
  static void press(int key) {
    awaitKeys(false);
    canvas.keyPressed(key);
    awaitKeys(true);
    canvas.keyReleased(key);
    awaitKeys(false);
    sleep(140);
  }

  /**
   * Waits up to half a second for paint to have seen a key held, or none.
   */
  private static void awaitKeys(boolean held) {
    for (int i = 0; i < 50 && (GameCanvas.keysPrevious != 0) != held; i++) {
      sleep(10);
    }
  }

  /**
   * Holds the key down until the check holds, pressing it again while input is locked.
   */
  static void holdUntil(int key, String what, Check check, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        canvas.keyReleased(key);
        throw new AssertionError("timed out holding a key for " + what + " (state " + GameCanvas.gameState + ")");
      }
      canvas.keyPressed(key);
      sleep(20);
    }
    canvas.keyReleased(key);
  }

  static void waitState(int state) {
    waitFor("state " + state, () -> GameCanvas.gameState == state, 20000);
  }

  interface Check {
    boolean holds();
  }

  static void waitFor(String what, Check check, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ")");
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A field of the canvas that it keeps to itself, static or of the running instance.
   */
  static Object get(String name) {
    return field(GameCanvas.class, canvas, name);
  }

  /**
   * A field that its class keeps to itself; owner is ignored for a static one.
   */
  static Object field(Class<?> type, Object owner, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
