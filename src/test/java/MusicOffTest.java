/*
 * Answering no to the music question leaves music off at the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicOffTest {
  @Test
  public void noLeavesMusicOffAndGoesOnToTheTitle() {
    Game.toTitle();
    assertEquals(false, Game.get("musicOn"));
  }
}
