import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the publisher's ad and SMS billing service, which is not rebuilt here. It sends no
 * message and shows no ad: every purchase it is asked for is answered unpaid, unless a test's own
 * call to answerPaid has said otherwise.
 */
public class AdGate {
  private static boolean paid;

  /**
   * For tests only: what the next prompts answer.
   */
  public static void answerPaid(boolean answer) {
    paid = answer;
  }

  /**
   * Asks for a purchase of count messages; true when it is paid.
   */
  public boolean prompt(MIDlet midlet, Canvas canvas, int count, String text, int kind) {
    return paid;
  }

  /**
   * There is no ad page to show: the MIDlet ends through the host.
   */
  public void open(MIDlet midlet) {
    midlet.notifyDestroyed();
  }
}
