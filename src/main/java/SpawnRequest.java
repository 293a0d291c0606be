import javax.microedition.lcdui.Image;

/**
 * The sprite sheet of one actor type, as GameCanvas.loadSprites reads it from /a.bin, and the
 * slash effect that a hit on an actor of this type shows.
 */
public final class SpawnRequest {
   /**
    * Picks the image in LevelScene.refreshActors, which sets image.
    */
   int sheetId;
   Image image;
   /**
    * Four bytes a rectangle of the image: x, y, width, height.
    */
   byte[] imageRects;
   /**
    * Per frame, four bytes a part: rect index, transform, x offset, y offset.
    */
   byte[][] frames;
   /**
    * Eight bytes a frame: the body box, then the attack box, each left, top, right, bottom.
    */
   byte[] hitTable;
   /**
    * Per action, the number of frames in its row.
    */
   byte[] rowLengths;
   /**
    * Per action, two bytes a step of the row: the frame number and the ticks it shows.
    */
   byte[][] rowData;
   /**
    * Per action, nonzero when the row holds its last frame instead of starting over.
    */
   byte[] holdLast;
   /**
    * Four values an action: speedX, speedY, accelX, accelY.
    */
   short[] stepTable;

   boolean animating;
   int animFrame;
   int fxX;
   int fxY;
   boolean mirrored;

   /**
    * The frame number shown at step frame of the row for action.
    */
   int frameValue(int action, int frame) {
      return this.rowData[action][frame << 1];
   }
}
