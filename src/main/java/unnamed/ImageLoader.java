package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
   /**
    * Reads /res/img/ + name. On failure the name is printed and null is returned.
    */
   public static Image load(String name) {
      try {
         return Image.createImage("/res/img/" + name);
      } catch (Exception e) {
         System.out.println(name);
         return null;
      }
   }
}
