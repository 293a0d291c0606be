/*
 * Moves the hero in the town from fixed places: turning, running, jumping onto a ledge and falling
 * off, crouching and sliding, falling in the selected slot's rows, and climbing a ladder. Each
 * test places the hero itself, and actions count a slot as action / 10 and a row as action % 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's moves in the town, each from a place the test puts it.
 */
public class MoveTest {
  @BeforeClass
  public static void play() {
    Game.play();
  }

  @Test
  public void turnsAndRunsWhileHeld() {
    Game.place(200, 799);
    Game.press(Game.LEFT);
    // A short press of LEFT only turns the hero: flags[0] true faces left.
    assertTrue("faces left", Game.hero().flags[0]);
    Game.canvas.keyPressed(Game.RIGHT);
    Game.waitFor("running", () -> Game.hero().action == 1, 2000);
    assertFalse(Game.hero().flags[0]);
    // Held RIGHT runs the hero 40 px, from x 200 to past 240.
    Game.waitFor("ran right", () -> Game.hero().xPos >> 8 > 240, 2000);
    Game.canvas.keyReleased(Game.RIGHT);
    Game.waitFor("standing", () -> Game.hero().action == 0, 2000);
  }

  @Test
  public void jumpsOntoALedgeAndFallsOffItsEdge() {
    Game.place(1105, 799);
    Game.hero().setFacing(false);
    Game.press(Game.UP);
    // The step is 80 px up, five 16-px tiles, and the hero counts as landed once speedY is 0 and
    // the jump row, action 2, is over.
    Game.waitFor("landing on the step five tiles up", () -> Game.hero().yPos >> 8 == 719 && Game.hero().speedY == 0 && Game.hero().action != 2, 3000);
    Game.canvas.keyPressed(Game.RIGHT);
    Game.waitFor("running off the step", () -> Game.hero().xPos >> 8 > 1190, 3000);
    Game.canvas.keyReleased(Game.RIGHT);
    Game.waitFor("the ground", () -> Game.hero().yPos >> 8 == 799 && Game.hero().action == 0, 3000);
  }

  @Test
  public void crouchesAndSlidesWhenDownIsPressedWhileRunning() {
    Game.place(300, 799);
    Game.press(Game.DOWN);
    // DOWN crouches, action 7, and UP stands again, action 0; DOWN while running slides, action 8,
    // then ends in a crouch further right.
    assertEquals(7, Game.hero().action);
    Game.press(Game.UP);
    assertEquals(0, Game.hero().action);
    Game.canvas.keyPressed(Game.RIGHT);
    Game.waitFor("running", () -> Game.hero().action == 1, 2000);
    Game.canvas.keyPressed(Game.DOWN);
    Game.waitFor("sliding", () -> Game.hero().action == 8, 2000);
    int x = Game.hero().xPos;
    Game.waitFor("crouching after the slide", () -> Game.hero().action == 7, 2000);
    assertTrue(Game.hero().xPos > x);
    Game.canvas.keyReleased(Game.DOWN);
  }

  @Test
  public void slidingOffALedgeFallsInTheRowsOfTheSelectedSlot() {
    // Set before place, since place stands the hero in selectedSlot * 10.
    GameCanvas.selectedSlot = 3;
    Game.place(1160, 719);
    Game.hero().setFacing(false);
    Game.press(Game.DOWN);
    Game.press(Game.RIGHT);
    // Rows 4 and 5 are the falling rows, so a slot 3 fall is 34 or 35.
    Game.waitFor("the fall", () -> Game.hero().action % 10 == 4 || Game.hero().action % 10 == 5, 3000);
    int action = Game.hero().action;
    Game.waitFor("the ground", () -> Game.hero().yPos >> 8 == 799, 3000);
    GameCanvas.selectedSlot = 0;
    assertEquals("a fall of slot 3", 3, action / 10);
  }

  @Test
  public void climbsALadderAndStepsOffOntoTheFloorAbove() {
    Game.place(590, 719);
    Game.canvas.keyPressed(Game.UP);
    Game.waitFor("the top", () -> Game.hero().yPos >> 8 < 535, 8000);
    // While climbing, action 61, the hero is pulled to x 600, 10 px right of where it started;
    // releasing UP holds on, action 60.
    assertEquals(61, Game.hero().action);
    assertEquals(600, Game.hero().xPos >> 8);
    Game.canvas.keyReleased(Game.UP);
    Game.waitFor("holding on", () -> Game.hero().action == 60, 2000);
    Game.press(Game.RIGHT);
    // RIGHT from the ladder steps onto the floor at y 543 and stands.
    Game.waitFor("the floor above", () -> Game.hero().yPos >> 8 == 543 && Game.hero().action == 0, 3000);
  }
}
