/*
 * Plays one shared game and tests fighting: FIRE handing control to the attacker in section 1 and
 * back, chained strikes, an enemy's walk and attack, hits wearing an enemy down, and the health
 * pickup. Each test places the hero itself through Game.place, and the order among them is not
 * fixed. A test that changes selectedSlot sets it back to 0, since place stands the hero in that
 * slot's rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attacks, the enemies of the town and the health pickup.
 */
public class FightTest {
  /**
   * The enemy in the pit at x 676, its feet on y 815.
   */
  static final int PIT_ENEMY = 20;

  @BeforeClass
  public static void play() {
    Game.play();
  }

  static int hitPoints(Sprite sprite) {
    // hitPoints is private to Sprite, so it is read by reflection.
    return (Integer) Game.field(Sprite.class, sprite, "hitPoints");
  }

  @Test
  public void fireHandsControlToTheAttackerAndBack() {
    Game.place(100, 799);
    Game.canvas.keyPressed(Game.FIRE);
    // sectionIndex 1 means actor 1, the attacker, has control; flags[3] is the flag the tests read
    // as shown in play, and it is held by the attacker rather than the hero while FIRE is down.
    Game.waitFor("the attacker", () -> GameCanvas.sectionIndex == 1, 2000);
    assertTrue(Game.actor(1).flags[3]);
    assertFalse(Game.hero().flags[3]);
    Game.canvas.keyReleased(Game.FIRE);
    Game.waitFor("the hero back", () -> GameCanvas.sectionIndex == 0, 2000);
    assertTrue(Game.hero().flags[3]);
    assertEquals(0, Game.hero().action);
  }

  @Test
  public void aPressDuringTheSwingChainsTheNextStrikeInTheThirdSlot() {
    Game.place(100, 799);
    // In slot 3 the first strike is action 3 of actor 1, and a press during each swing moves it on
    // to 6, then 7.
    GameCanvas.selectedSlot = 3;
    Game.canvas.keyPressed(Game.FIRE);
    Game.waitFor("the strike of slot 3", () -> GameCanvas.sectionIndex == 1 && Game.actor(1).action == 3, 2000);
    Game.canvas.keyReleased(Game.FIRE);
    for (int next = 6; next <= 7; next++) {
      Game.press(Game.FIRE);
      int strike = next;
      Game.waitFor("strike " + next, () -> Game.actor(1).action == strike, 2000);
    }
    Game.waitFor("the hero back", () -> GameCanvas.sectionIndex == 0, 2000);
    GameCanvas.selectedSlot = 0;
  }

  @Test
  public void anEnemyWalksAndTurnsAtTheWall() {
    Game.place(480, 799);
    Sprite enemy = Game.actor(PIT_ENEMY);
    boolean facing = enemy.flags[0];
    Game.waitFor("a walk", () -> enemy.action == 1, 5000);
    // xPos and yPos keep 8 bits of fraction, so xPos >> 8 is the pixel.
    int x = enemy.xPos;
    Game.waitFor("a step", () -> enemy.xPos != x, 2000);
    Game.waitFor("a turn", () -> enemy.flags[0] != facing, 8000);
    // The walk keeps the enemy between x 620 and 740, around its pit at 676.
    assertTrue(enemy.xPos >> 8 >= 620 && enemy.xPos >> 8 <= 740);
  }

  @Test
  public void anEnemyAttacksTheHeroAheadAndItsStrikeHurts() {
    Sprite enemy = Game.actor(PIT_ENEMY);
    GameCanvas.healthPercent = 100;
    // The hero is placed 26 px from the enemy on the side picked by the enemy's flags[0].
    Game.place((enemy.xPos >> 8) + (enemy.flags[0] ? 26 : -26), 815);
    Game.waitFor("the enemy's attack", () -> enemy.action == 2, 5000);
    Game.waitFor("a hurt", () -> Game.hero().action == 9, 3000);
    // One strike takes health from 100 to 95.
    assertEquals(95, GameCanvas.healthPercent);
    // After the hurt row, action 9, a cooldown above 0 keeps the hero from being hit again at
    // once.
    assertTrue("a short grace", Game.hero().cooldown > 0 || Game.hero().action == 9);
  }

  @Test
  public void hitsCostAnEnemyHitPointsUntilItDiesAndVanishes() {
    Sprite enemy = Game.actor(11);
    Game.place((enemy.xPos >> 8) - 40, 415);
    Game.hero().setFacing(false);
    int hitPoints = hitPoints(enemy);
    Game.canvas.keyPressed(Game.FIRE);
    Game.waitFor("a hit", () -> hitPoints(enemy) == hitPoints - 1, 2000);
    Game.canvas.keyReleased(Game.FIRE);
    // The slash effect of the enemy's sheet 2 is drawn 39 px ahead of the hero; the hero faces
    // right, with flags[0] false, and the enemy is 40 px to its right.
    assertEquals("the slash effect, ahead of the hero", (Game.hero().xPos >> 8) + 39, LevelScene.sheets[2].fxX);
    Game.waitFor("the hurt row", () -> enemy.action == 3, 1000);
    for (int presses = 0; enemy.flags[3] && presses < 40; presses++) {
      // setFacing(true) turns left, so the hero turns toward the enemy before each press; 40
      // presses bound the loop.
      Game.hero().setFacing(enemy.xPos < Game.hero().xPos);
      Game.press(Game.FIRE);
    }
    assertFalse("gone", enemy.flags[3]);
    assertTrue(hitPoints(enemy) <= 0);
  }

  @Test
  public void theHealthPickupGivesFullHealthAndVanishes() {
    GameCanvas.healthPercent = 40;
    Game.place(1118, 591);
    Game.canvas.keyPressed(Game.RIGHT);
    Game.waitFor("full health", () -> GameCanvas.healthPercent == 100, 3000);
    Game.canvas.keyReleased(Game.RIGHT);
    // Actor 5 is the pickup; flags[3] false means it is gone.
    assertFalse(Game.actor(5).flags[3]);
  }
}
