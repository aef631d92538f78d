package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The dialog screen's height and the font it measures and draws with.
 */
public final class Screen {
   public static int height = 220;
   public static Font font = Font.getDefaultFont();
}
