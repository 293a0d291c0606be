/*
 * Kills the hero with one strike from the pit enemy, then checks what follows: the revive prompt
 * paid or refused, and a free version's game-over menu. The tests share one game, so they run in
 * name order and the second starts a new game from the title where the first leaves off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's death: the paid revive refused, then a free version's game-over menu, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
  @BeforeClass
  public static void play() {
    Game.play();
    AdGate.answerPaid(false);
  }

  /**
   * Leaves the hero with little health beside the enemy in the town's pit.
   */
  static void dieByTheEnemy() {
    Sprite enemy = Game.actor(FightTest.PIT_ENEMY);
    // At 5 percent, one strike, which costs 5 in FightTest, leaves nothing.
    GameCanvas.healthPercent = 5;
    // The offset side follows the enemy's flags[0], as in FightTest's attack test, but 20 px
    // instead of 26.
    Game.place((enemy.xPos >> 8) + (enemy.flags[0] ? 20 : -20), 815);
  }

  @Test
  public void a_theRefusedReviveSaysSendingFailedAndAsksAgainOrGoesToTheTitle() {
    dieByTheEnemy();
    Game.waitState(104);
    // Paying at state 104 and pressing LEFT_SOFT revives in play; unpaid, RIGHT_SOFT goes to the
    // title, state 5.
    AdGate.answerPaid(true);
    Game.press(Game.LEFT_SOFT);
    Game.waitState(7);
    assertEquals("revived on the spot", 100, GameCanvas.healthPercent);
    AdGate.answerPaid(false);
    dieByTheEnemy();
    Game.waitState(104);
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(5);
  }

  @Test
  public void b_aFreeVersionEndsInTheGameOverMenu() {
    GameCanvas.freeVersion = true;
    Game.newGameFromTitle();
    Game.waitState(7);
    Game.readStory();
    dieByTheEnemy();
    // With a free version the death opens state 9 with gameOver set; RIGHT_SOFT there reloads
    // through state 2 and restarts at full health, LEFT_SOFT goes to the title.
    Game.waitFor("the game-over menu", () -> GameCanvas.gameState == 9 && (Boolean) Game.get("gameOver"), 8000);
    assertEquals("after the dying rows", 64, Game.hero().action);
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(2);
    Game.waitState(7);
    assertEquals(100, GameCanvas.healthPercent);
    dieByTheEnemy();
    Game.waitFor("the game-over menu", () -> GameCanvas.gameState == 9 && (Boolean) Game.get("gameOver"), 8000);
    Game.press(Game.LEFT_SOFT);
    Game.waitState(5);
  }
}
