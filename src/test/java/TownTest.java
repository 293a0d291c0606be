/*
 * Drives one running game through the town in name order, each test starting from the state the
 * previous one left. The sword unlocks item 1 and moves the story on. A door whose item is missing
 * stays sealed. The door with its item opens, and walking on loads level 1. The portal then brings
 * the hero back to the town. Positions are compared after shifting right by 8, in the same units
 * that place takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's sword and doors, the way into level 1 and the portal home, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
  @BeforeClass
  public static void play() {
    // Started once for the whole class, so story index, unlocked items and level carry over
    // between tests.
    Game.play();
  }

  @Test
  public void a_theSwordAtTheTopUnlocksItemOneWithItsStory() {
    // Guards that the sword has not already been taken.
    assertFalse(GameCanvas.itemUnlocked[1]);
    Game.place(420, 47);
    Game.holdUntil(Game.RIGHT, "the sword", () -> GameCanvas.storyActive, 3000);
    assertTrue(GameCanvas.itemUnlocked[1]);
    // flags[3] false hides a sprite, as the later portal check shows, so the sword is gone once
    // taken.
    assertFalse(Game.actor(2).flags[3]);
    assertEquals(1, GameCanvas.storyIndex);
    // Reading the story advances storyIndex from 1 to 2.
    Game.readStory();
    assertEquals(2, GameCanvas.storyIndex);
  }

  @Test
  public void b_aDoorWithoutItsItemIsSealedAndStaysShut() {
    Game.place(1300, 639);
    Game.holdUntil(Game.RIGHT, "the door", () -> GameCanvas.storyActive, 3000);
    assertTrue("the door is sealed", GameCanvas.endingStoryActive);
    // FIRE dismisses the sealed-door message.
    Game.press(Game.FIRE);
    assertFalse(GameCanvas.storyActive);
    assertEquals(0, Game.actor(10).action);
    // The hero was stopped short of the door.
    assertTrue(Game.hero().xPos >> 8 < 1332);
  }

  @Test
  public void c_withItsItemTheDoorOpensAndTheRightEdgeLoadsItsLevel() {
    Sprite door = Game.actor(9);
    // A lower door (actor 9) than the sealed one at 639 (actor 10).
    Game.place(1300, 527);
    Game.holdUntil(Game.RIGHT, "the door's story", () -> GameCanvas.storyActive, 3000);
    assertFalse(GameCanvas.endingStoryActive);
    Game.readStory();
    // Continues the count from the sword: 2 becomes 3.
    assertEquals(3, GameCanvas.storyIndex);
    Game.holdUntil(Game.RIGHT, "the door opening", () -> door.action == 4, 5000);
    assertEquals(1, GameCanvas.elapsedFrames);
    Game.holdUntil(Game.RIGHT, "level 1", () -> GameCanvas.levelIndex == 1, 5000);
    // State 7 is play, reached once level 1 has loaded.
    Game.waitState(7);
    assertEquals(623, Game.hero().yPos >> 8);
  }

  @Test
  public void d_thePortalHomePlaysTheArrivalInTheTown() {
    Sprite portal = Game.actor(3);
    // Forces the portal visible so it can open.
    portal.flags[3] = true;
    Game.place(1400, 767);
    Game.waitFor("the portal open", () -> portal.action == 1, 3000);
    // The hero is hidden once it enters the portal.
    Game.holdUntil(Game.LEFT, "the portal", () -> !Game.hero().flags[3], 3000);
    Game.waitFor("the town", () -> GameCanvas.levelIndex == 0 && GameCanvas.gameState == 7, 10000);
    // Fetched again after the reload instead of reusing portal.
    Sprite arrival = Game.actor(3);
    assertTrue(arrival.flags[3]);
    assertFalse("the hero is hidden while the portal plays", Game.hero().flags[3]);
    Game.waitFor("the hero", () -> Game.hero().flags[3], 3000);
    Game.waitFor("the portal gone", () -> !arrival.flags[3], 3000);
  }
}
