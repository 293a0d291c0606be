/*
 * Plays the trial out and then buys activation, in name order, from one new game. Once trialTicks
 * reaches 500, an unpaid answer leaves state 5 with openButton at 0. With AdGate answering paid,
 * state 103 is confirmed and the open record keeps 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial and the activation through the billing stand-in, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
  @BeforeClass
  public static void play() {
    Game.newGame();
  }

  @Test
  public void a_afterTheTrialTheRefusedActivationGoesBackToTheTitle() {
    // Reads the game's trialTicks value by name and waits up to 60000 for it.
    Game.waitFor("the end of the trial", () -> (Integer) Game.get("trialTicks") == 500, 60000);
    Game.waitState(5);
    assertEquals("not activated", 0, ((SaveSlot) Game.get("openButton")).current);
    Game.newGameFromTitle();
    Game.waitState(5);
  }

  @Test
  public void b_aPaidActivationIsDoneAndKept() {
    AdGate.answerPaid(true);
    Game.newGameFromTitle();
    Game.waitState(103);
    // RIGHT_SOFT confirms the purchase.
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(7);
    Game.sleep(1000);
    assertEquals("play goes on", 7, GameCanvas.gameState);
    SaveSlot open = new SaveSlot("open", (byte) 1, (byte) 99, new String[0]);
    // A new slot loaded from the record store shows that the value was written, not only held in
    // memory.
    open.load();
    assertEquals("kept in the record store for the next start", 1, open.current);
  }
}
