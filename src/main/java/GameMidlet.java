import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. midlet is the running instance; the one GameCanvas is made on the
 * first start and shown again on later ones.
 */
public final class GameMidlet extends MIDlet {
  public static GameMidlet midlet;
  private GameCanvas canvas;

  protected void startApp() {
    midlet = this;
    if (canvas == null) {
      canvas = new GameCanvas();
    } else {
      canvas.show();
    }
  }

  protected void pauseApp() {
  }

  /**
   * Ends the MIDlet through the host; the canvas's run loop calls this when it stops.
   */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
