/*
 * Boots the real MIDlet headless and checks that the title shows and the game loop advances
 * frames. It then loads a map that fails and checks that an Alert appears, that loading is cleared
 * and that the loop keeps running on the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The only test that runs JnQsMidlet with its thread; surefire gives each test class its own JVM. */
public class StartTest {
   @Test
   public void midletShowsTheTitleAndAMapThatFailsIsReportedWhileTheGameGoesOn() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "src.JnQsMidlet"});
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      // The test polls for up to 50 times 100 ms, because startApp runs on the emulator's thread,
      // not the test's.
      for (int i = 0; i < 50 && !(display.getCurrent() instanceof GameCanvas); i++) {
         Thread.sleep(100);
      }
      assertTrue(display.getCurrent() instanceof GameCanvas);
      GameCanvas canvas = (GameCanvas)display.getCurrent();
      assertEquals(1, GameCanvas.state);
      int frame = GameCanvas.frame;
      // The loop sleeps 80 ms a tick, so 500 ms should give about six frames.
      Thread.sleep(500);
      assertTrue("the loop runs", GameCanvas.frame > frame);

      // Loading map9 must end in the Alert that reportError shows.
      canvas.world.loadMap("map9");
      for (int i = 0; i < 50 && !(display.getCurrent() instanceof Alert); i++) {
         Thread.sleep(100);
      }
      assertTrue(display.getCurrent() instanceof Alert);
      // paint returns early while loading is set, so the failure must clear it or the screen would
      // stay on the loading text.
      assertFalse(GameCanvas.loading);
      frame = GameCanvas.frame;
      Thread.sleep(500);
      assertTrue("the game goes on", GameCanvas.frame > frame);
      assertEquals(1, GameCanvas.state);
   }
}
