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
   * Starts the game and answers the music question with no, up to the title menu.
   */
  static void toTitle() {
    start();
    press(RIGHT_SOFT);
    waitState(5);
  }

  static void press(int key) {
    canvas.keyPressed(key);
    sleep(160);
    canvas.keyReleased(key);
    sleep(160);
  }

  static void hold(int key, int millis) {
    canvas.keyPressed(key);
    sleep(millis);
    canvas.keyReleased(key);
    sleep(160);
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
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
