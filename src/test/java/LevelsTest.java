import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way through levels 1 to 5 as a player takes it, in this order: each door, boss, sword and
 * portal home, the book, and the ending. The hero carries the strongest sword, picked on the
 * equipment screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
  @BeforeClass
  public static void play() {
    Game.play();
    GameCanvas.itemUnlocked[5] = true;
    equipTheLastItem();
    GameCanvas.itemUnlocked[5] = false;
  }

  static void equipTheLastItem() {
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(22);
    Game.press(Game.LEFT);
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(7);
    assertEquals(5, GameCanvas.selectedSlot);
  }

  /**
   * Walks through the town's door in the slot into the level it leads to.
   */
  static void enter(int doorSlot, int level) {
    Sprite door = Game.actor(doorSlot);
    Game.place((door.xPos >> 8) - 40, door.yPos >> 8);
    Game.holdUntil(Game.RIGHT, "the door's story", () -> GameCanvas.storyActive, 5000);
    Game.readStory();
    Game.holdUntil(Game.RIGHT, "level " + level, () -> GameCanvas.levelIndex == level, 8000);
    Game.waitState(7);
  }

  /**
   * Walks up to the boss, hears it out, and strikes it until it is gone.
   */
  static void defeat(int bossSlot) {
    Sprite boss = Game.actor(bossSlot);
    int story = GameCanvas.storyIndex;
    Game.place((boss.xPos >> 8) - 60, boss.yPos >> 8);
    Game.holdUntil(Game.RIGHT, "the boss's story", () -> GameCanvas.storyActive, 5000);
    Game.readStory();
    assertEquals(story + 1, GameCanvas.storyIndex);
    long end = System.currentTimeMillis() + 150000;
    while (boss.flags[3] && System.currentTimeMillis() < end) {
      Game.place((boss.xPos >> 8) + (boss.flags[0] ? 60 : -60), boss.yPos >> 8);
      Game.hero().setFacing(boss.flags[0]);
      Game.waitFor("the hero on its feet", () -> Game.hero().action % 10 == 0 || GameCanvas.gameState != 7, 3000);
      Game.press(Game.FIRE);
    }
    assertFalse("the boss is defeated", boss.flags[3]);
  }

  /**
   * Walks into the actor in the slot from the side that has ground under it.
   */
  static void touch(int slot, String what, Game.Check check) {
    touch(slot, what, () -> true, check);
  }

  /**
   * Walks into the actor in the slot from the side that has ground under it, once it is ready.
   */
  static void touch(int slot, String what, Game.Check ready, Game.Check check) {
    int x = Game.actor(slot).xPos >> 8;
    int y = Game.actor(slot).yPos >> 8;
    int row = y / 16 + 1;
    boolean fromLeft = GameCanvas.getTileType((x - 30) / 16, row) == 3 || GameCanvas.getTileType((x - 30) / 16, row + 1) == 3;
    Game.place(fromLeft ? x - 30 : x + 30, y);
    Game.waitFor(what + " ready", ready, 3000);
    Game.holdUntil(fromLeft ? Game.RIGHT : Game.LEFT, what, check, 5000);
  }

  static void takeTheSwordAndGoHome(int item) {
    touch(2, "the sword", () -> GameCanvas.itemUnlocked[item]);
    Game.readStory();
    goHome();
  }

  /**
   * Walks into the portal home, and waits in the town until the hero has arrived.
   */
  static void goHome() {
    assertTrue("the portal home shows", Game.actor(3).flags[3]);
    touch(3, "the town", () -> Game.actor(3).action == 1, () -> GameCanvas.levelIndex == 0);
    Game.waitFor("the hero's arrival", () -> GameCanvas.gameState == 7 && Game.hero().flags[3] && !Game.actor(3).flags[3], 8000);
  }

  @Test
  public void a_levelOne() {
    GameCanvas.itemUnlocked[1] = true;
    GameCanvas.storyIndex = 2;
    enter(9, 1);
    defeat(29);
    assertEquals("a white flash for each hit", 16777215, Game.get("flashColor"));
    assertTrue("its story at the defeat", GameCanvas.storyActive);
    Game.readStory();
    assertTrue("the sword shows", Game.actor(2).flags[3]);
    takeTheSwordAndGoHome(2);
    assertEquals(6, GameCanvas.storyIndex);
  }

  @Test
  public void b_levelTwo() {
    enter(10, 2);
    defeat(18);
    takeTheSwordAndGoHome(3);
    assertEquals(9, GameCanvas.storyIndex);
  }

  @Test
  public void c_levelThree() {
    enter(7, 3);
    defeat(4);
    takeTheSwordAndGoHome(4);
    assertEquals(12, GameCanvas.storyIndex);
  }

  @Test
  public void d_levelFourAndItsBlocks() {
    enter(6, 4);
    assertNotNull("the fifth enemy image", GameCanvas.enemy5Image);
    Sprite block = Game.actor(18);
    for (int presses = 0; block.flags[3] && presses < 10; presses++) {
      Game.place((block.xPos >> 8) - 30, block.yPos >> 8);
      Game.hero().setFacing(false);
      Game.press(Game.FIRE);
    }
    assertFalse("the block is broken", block.flags[3]);
    defeat(26);
    assertTrue(GameCanvas.fightMode);
    goHome();
  }

  @Test
  public void e_theBookJoinsTheSwords() {
    assertTrue("the book shows in the town", Game.actor(4).flags[3]);
    touch(4, "the book", () -> GameCanvas.storyActive);
    Game.readStory();
    touch(4, "the rainbow sword", () -> GameCanvas.itemUnlocked[5]);
    Game.readStory();
    for (int item = 1; item <= 4; item++) {
      assertFalse(GameCanvas.itemUnlocked[item]);
    }
    assertEquals(16, GameCanvas.storyIndex);
    equipTheLastItem();
  }

  @Test
  public void f_levelFiveItsStepsItsDoorAndTheEnding() {
    enter(8, 5);
    Game.holdUntil(Game.RIGHT, "the steps up two terraces", () -> Game.hero().yPos >> 8 <= 303, 20000);
    touch(2, "the door open", () -> Game.actor(2).action == 4);
    defeat(20);
    Game.holdUntil(Game.RIGHT, "the closing story", () -> GameCanvas.gameState == 12, 10000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitState(5);
  }
}
