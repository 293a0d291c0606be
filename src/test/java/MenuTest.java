/*
 * Runs the opening story passage, the equipment screen and the pause menu on one new game. The
 * methods run in name order because each starts where the one before stopped: the first needs the
 * passage still open, and the later ones open the pause menu from play.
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
 * The story passage at the start of play, the pause menu and the equipment screen, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @BeforeClass
  public static void startANewGame() {
    // The passage is not read here, so the first test still finds it open.
    Game.toTitle();
    Game.newGameFromTitle();
    Game.waitState(7);
  }

  static void choose(int entry) {
    // The menu counts as open once it has slid 2.5 font heights; with a font 16 px high that is
    // 40.
    Game.waitFor("the pause menu open", () -> GameCanvas.gameState == 9
        && (Integer) Game.get("menuSlideOffset") >= (Short) Game.get("fontHeight") * 5 / 2, 3000);
    // DOWN is pressed until the wanted entry is selected.
    while ((Integer) Game.get("menuSelection") != entry) {
      Game.press(Game.DOWN);
    }
    Game.press(Game.FIRE);
  }

  @Test
  public void a_theOpeningPassageGoesOnWithFireOrTheLeftSoftKey() {
    assertTrue(GameCanvas.storyActive);
    assertEquals(0, Game.get("storyLine"));
    Game.press(Game.LEFT_SOFT);
    // LEFT_SOFT moves the passage on by two lines, from 0 to 2, and two FIRE presses end it.
    assertEquals(2, Game.get("storyLine"));
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    assertFalse("play begins", GameCanvas.storyActive);
    assertEquals(1, GameCanvas.storyIndex);
    assertEquals(7, GameCanvas.gameState);
  }

  @Test
  public void b_theEquipmentScreenPicksAnUnlockedItem() {
    GameCanvas.itemUnlocked[2] = true;
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(22);
    Game.press(Game.RIGHT);
    // Item 1 is locked, so RIGHT skips it and lands on 2.
    assertEquals("item 1 is locked and passed over", 2, Game.get("selectedItem"));
    Game.press(Game.FIRE);
    Game.waitFor("the pick", () -> GameCanvas.selectedSlot == 2, 2000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(7);
    // Standing in slot 2 is action 20, that is slot times ten.
    assertEquals("the hero in slot 2's rows", 20, Game.hero().action);
  }

  @Test
  public void c_leavingAndComingBackLandsInThePauseMenu() {
    // Hiding and then showing the canvas brings the game back in the pause menu, state 9.
    Game.canvas.hideNotify();
    Game.canvas.showNotify();
    Game.waitState(9);
    choose(1);
    Game.waitState(7);
  }

  @Test
  public void d_thePauseMenuTogglesSoundAndShowsHelp() {
    Game.press(Game.LEFT_SOFT);
    boolean music = (Boolean) Game.get("musicOn");
    // Entry 3 toggles sound and keeps the menu open; entry 4 opens help, state 11 with menuType 3.
    choose(3);
    Game.waitFor("the sound toggled", () -> (Boolean) Game.get("musicOn") != music, 2000);
    assertEquals(9, GameCanvas.gameState);
    choose(4);
    Game.waitState(11);
    assertEquals((byte) 3, Game.get("menuType"));
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(9);
    choose(1);
    Game.waitState(7);
  }

  @Test
  public void e_thePauseMenuGoesBackToTheTitle() {
    Game.press(Game.LEFT_SOFT);
    choose(2);
    Game.waitState(5);
  }

  @Test
  public void f_thePauseMenuExits() {
    Game.newGameFromTitle();
    Game.waitState(7);
    Game.readStory();
    Game.press(Game.LEFT_SOFT);
    choose(5);
    Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 5000);
  }
}
