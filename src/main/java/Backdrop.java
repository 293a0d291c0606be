import javax.microedition.lcdui.Graphics;

/**
 * A translucent fill: MIDP 2.0 blends each pixel's alpha when drawRGB processes it.
 */
public final class Backdrop {
  static void fillBackdrop(Graphics g, int argb, int x, int y, int w, int h) {
    int[] row = new int[w];
    for (int i = 0; i < w; i++) {
      row[i] = argb;
    }
    for (int j = 0; j < h; j++) {
      g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }
  }
}
