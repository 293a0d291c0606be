/*
 * Starts the game with music on and walks the title menu: loading, moving through its five
 * entries, the sound, help and about screens, and exit. One game runs for all, so the methods go
 * in name order and each starts from the entry the one before left selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * From the intro to the title menu and the screens it opens, in one run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
  @BeforeClass
  public static void startWithMusic() {
    Game.start();
    // LEFT_SOFT answers yes to the music question.
    Game.press(Game.LEFT_SOFT);
  }

  @Test
  public void a_yesTurnsMusicOnAndLoadingFillsUpToTheTitle() {
    assertEquals(true, Game.get("musicOn"));
    // Loading, state 6, may already be over and the title, state 5, showing.
    Game.waitFor("loading", () -> GameCanvas.gameState == 6 || GameCanvas.gameState == 5, 5000);
    Game.waitState(5);
    // Loading ends after 16 steps, with 30 sprite sheets.
    assertEquals(16, Game.get("loadStep"));
    assertTrue(LevelScene.sheets.length == 30);
    Game.press(Game.FIRE);
  }

  @Test
  public void b_upAndDownMoveThroughFiveEntriesAndWrap() {
    assertEquals(1, Game.get("menuSelection"));
    Game.press(Game.UP);
    // UP from entry 1 wraps to 5, and DOWN from 5 wraps to 1.
    assertEquals(5, Game.get("menuSelection"));
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    assertEquals(2, Game.get("menuSelection"));
    Game.press(Game.UP);
    assertEquals(1, Game.get("menuSelection"));
  }

  @Test
  public void c_soundTogglesAndRightSoftGoesBack() {
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitState(11);
    assertEquals((byte) 2, Game.get("menuType"));
    Game.press(Game.FIRE);
    assertEquals(false, Game.get("musicOn"));
    // FIRE turns music off and the label changes with it; LEFT_SOFT turns it on again.
    assertEquals("音乐:关闭", Game.get("musicLabel"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(true, Game.get("musicOn"));
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(5);
  }

  @Test
  public void d_helpPagesForwardAndBack() {
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitState(11);
    assertEquals((byte) 3, Game.get("menuType"));
    // FIRE and DOWN page forward, UP pages back, and LEFT_SOFT leaves page 3 as it is.
    page(Game.FIRE, 1);
    page(Game.DOWN, 2);
    page(Game.DOWN, 3);
    page(Game.LEFT_SOFT, 3);
    page(Game.UP, 2);
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(5);
  }

  /**
   * Pages the help with the key and checks the page it shows, counted from 0.
   */
  static void page(int key, int page) {
    Game.press(key);
    assertEquals(page, Game.get("helpPage"));
  }

  @Test
  public void e_aboutOpensAndGoesBack() {
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitState(11);
    assertEquals((byte) 4, Game.get("menuType"));
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(5);
    // Going back from About keeps entry 4 selected, so one DOWN reaches exit.
    assertEquals(4, Game.get("menuSelection"));
  }

  @Test
  public void f_exitEndsTheMidlet() {
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 5000);
    // Exiting leaves gameState at 0 once the MIDlet has ended.
    assertEquals(0, GameCanvas.gameState);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
  }
}
