import javax.microedition.lcdui.Graphics;

/**
 * A plain box, drawn centred where draw puts it, shifted by the offset given to open. Nothing is
 * drawn before it is opened.
 */
public final class DialogBox {
  static final int styleDefault = 0;
  private static final int WIDTH = 120;
  private static final int HEIGHT = 24;
  private boolean opened;
  private int offsetX;
  private int offsetY;

  DialogBox(int style) {
  }

  void open(int x, int y, boolean modal, boolean animated) {
    offsetX = x;
    offsetY = y;
    opened = true;
  }

  void draw(Graphics g, int x, int y, boolean title, boolean selected, boolean shadow) {
    if (!opened) {
      return;
    }
    g.setColor(16777215);
    g.drawRect(x + offsetX - WIDTH / 2, y + offsetY - HEIGHT / 2, WIDTH, HEIGHT);
  }
}
