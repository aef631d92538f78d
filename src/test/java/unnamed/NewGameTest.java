/*
 * Checks that a new game goes through the opening lines onto map 0 at step 6, with card 30
 * granted. After going back to the title through the menu, a second new game starts the story from
 * step 2 instead of keeping step 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
   @Test
   public void newGameLeadsThroughTheOpeningToMap0AndStartsAgainAfterAGame() {
      Phone.newGameToMap();
      assertEquals(6, GameScreen.storyStep);
      assertEquals(2, GameCanvas.state);
      assertEquals(0, GameWorld.currentMapId);
      assertEquals(11, Phone.hero().tileX);
      assertEquals(17, Phone.hero().tileY);
      assertTrue(GameScreen.clueFound[30]);

      // after a game, back on the title through the menu's last entry
      Phone.press(-6);
      for (int i = 0; i < 4; i++) {
         Phone.press(Canvas.DOWN);
      }
      Phone.press(Canvas.FIRE);
      assertEquals(1, GameCanvas.state);
      // The title cursor is still on its first entry, so FIRE starts a new game again.
      Phone.press(Canvas.FIRE);
      Phone.closeLine();
      assertEquals("大人，有人报案，人现在在大堂……", GameScreen.mainText.toString());
      assertEquals(2, GameScreen.storyStep);
   }
}
