import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The game's settings, read from a plain-text resource in UTF-8: one key=value a line. The
 * screen size of the device named in the constructor is under device.width and device.height.
 */
public final class GameConfig {
  private String text = "";
  private String device;

  public GameConfig(String path, String device) {
    this.device = device;
    try {
      InputStream stream = getClass().getResourceAsStream(path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = stream.read()) != -1) {
        bytes.write(b);
      }
      stream.close();
      text = new String(bytes.toByteArray(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The value after "key=" on its own line, or "" when no line holds the key.
   */
  private String get(String key) {
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      String line = text.substring(start, end).trim();
      if (line.startsWith(key + "=")) {
        return line.substring(key.length() + 1);
      }
      start = end + 1;
    }
    return "";
  }

  private int getInt(String key) {
    String value = get(key);
    return value.length() == 0 ? 0 : Integer.parseInt(value);
  }

  public int getWidth() {
    return getInt(device + ".width");
  }

  public int getHeight() {
    return getInt(device + ".height");
  }

  public int getStartMode() {
    return getInt("startMode");
  }

  public boolean isTrial() {
    return getInt("trial") != 0;
  }

  public boolean isFree() {
    return getInt("free") != 0;
  }

  public boolean canExit() {
    return getInt("canExit") != 0;
  }

  /**
   * Text 0 is shown before activation, text 1 before the paid revive.
   */
  public String getText(int index) {
    return get("text" + index);
  }

  public String getPurchaseUrl() {
    return get("purchaseUrl");
  }

  public String getAbout() {
    return get("about");
  }

  public String getUpgrade() {
    return get("upgrade");
  }
}
