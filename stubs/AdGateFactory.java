/**
 * STAND-IN for the publisher's factory of its billing service: it hands out the AdGate stand-in.
 */
public final class AdGateFactory {
  public static AdGate create() {
    return new AdGate();
  }
}
