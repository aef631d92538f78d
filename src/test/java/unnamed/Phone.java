package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import sms.SmsBilling;

/**
 * Test helper: a MIDlet that does nothing, started headless so that the game's Canvas, images and
 * record stores work, while the test drives the canvas in its own thread.
 */
public class Phone extends MIDlet {
   static GameCanvas canvas;
   static Image screen;

   protected void startApp() {
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * A new phone (once per JVM) and a new canvas, as JnQsMidlet makes it, on the title. The map
    * left by the test before is released, as on the way back to the title.
    */
   static GameCanvas boot() {
      if (MIDletBridge.getCurrentMIDlet() == null) {
         Headless.main(new String[] {"--appclassloader", "system", Phone.class.getName()});
         screen = Image.createImage(240, 320);
      } else {
         canvas.world.releaseImages();
      }
      canvas = new GameCanvas();
      return canvas;
   }

   static void tick() {
      canvas.step();
      canvas.paint(screen.getGraphics());
   }

   static void ticks(int n) {
      for (int i = 0; i < n; i++) {
         tick();
      }
   }

   /** The key for a game action (or the code itself for the soft keys and #), held for one tick. */
   static void press(int action) {
      hold(action, 1);
   }

   static void hold(int action, int ticks) {
      int key = action < 0 || action == Canvas.KEY_POUND ? action : canvas.getKeyCode(action);
      canvas.keyPressed(key);
      ticks(ticks);
      canvas.keyReleased(key);
   }

   /** Types out and closes dialog lines with the 5 key until none shows, at most max lines. */
   static void closeLines(int max) {
      for (int i = 0; i < max && GameScreen.textVisible; i++) {
         closeLine();
      }
   }

   /** Types out the shown rows and presses 5 until the current line has closed. */
   static String closeLine() {
      String line = GameScreen.mainText.toString();
      for (int guard = 0; guard < 100 && GameScreen.textVisible && GameScreen.mainText.toString().equals(line); guard++) {
         ticks(30);
         hold(Canvas.FIRE, 1);
      }
      return line;
   }

   /** From the title through the opening lines to the map at step 6. */
   static void newGameToMap() {
      boot();
      press(Canvas.FIRE);
      for (int i = 0; i < 30 && !(GameCanvas.state == 2 && !GameScreen.textVisible); i++) {
         closeLine();
      }
   }

   /**
    * Behind the continue prompt at step 29, as the card screen leaves it once the case is
    * complete: the test pays, then the courtroom opens on its first line.
    */
   static void courtroom() {
      newGameToMap();
      int[] finalCards = {7, 21, 22, 30, 31, 34, 36, 39};
      for (int i = 0; i < finalCards.length; i++) {
         GameScreen.clueFound[finalCards[i]] = true;
      }
      GameCanvas.previousState = 2;
      GameCanvas.state = 3;
      GameScreen.storyStep = 29;
      GameScreen.screenState = 5;
      confirmPaid();
      tick();
   }

   /** Confirms the continue prompt with the billing stand-in set paid for this one press. */
   static void confirmPaid() {
      SmsBilling.paid = true;
      press(Canvas.FIRE);
      SmsBilling.paid = false;
   }

   static GameWorld.Actor hero() {
      return canvas.world.actors[0];
   }

   /** Holds an arrow until the hero has moved the given tiles (or the tick limit runs out). */
   static void walk(int action, int tiles) {
      int key = canvas.getKeyCode(action);
      int x = hero().tileX, y = hero().tileY;
      canvas.keyPressed(key);
      for (int i = 0; i < 10 * tiles + 10; i++) {
         tick();
         if (Math.abs(hero().tileX - x) + Math.abs(hero().tileY - y) >= tiles && hero().animFrameIndex == 0) {
            break;
         }
      }
      canvas.keyReleased(key);
      tick();
   }
}
