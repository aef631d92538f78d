package src;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class JnQsMidlet extends MIDlet {
   private static JnQsMidlet instance;
   private GameCanvas canvas;

   /**
    * Creates the game canvas once, makes it current and starts its loop. A resume after pauseApp
    * keeps the running canvas.
    */
   protected void startApp() {
      instance = this;
      if (canvas == null) {
         canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * Prints the stack trace and shows the error in an Alert that returns to the game when
    * dismissed.
    */
   public static void reportError(Exception e) {
      e.printStackTrace();
      if (instance != null) {
         Display display = Display.getDisplay(instance);
         Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
         alert.setTimeout(Alert.FOREVER);
         display.setCurrent(alert, instance.canvas);
      }
   }
}
