/*
 * Menu tests. The menu opens with the left soft key. The traces here show its entries in order:
 * save second, help third, sound fourth and title last. The cursor stays where it was after help
 * closes. The tests also check that the sound setting is stored and that a save resumes both on
 * the map and in the courtroom.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
   @Test
   public void menuTurnsHelpPagesKeepsTheSoundSettingAndGoesBackToTheTitle() {
      Phone.newGameToMap();
      Phone.press(-6);
      assertEquals(1, GameWorld.gameState);
      // Two steps down select the help entry.
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      assertEquals(3, GameWorld.gameState);
      Phone.press(Canvas.RIGHT);
      // With two pages, the second RIGHT stays on page 1, so paging stops at the last page instead
      // of wrapping.
      Phone.press(Canvas.RIGHT);
      assertEquals(Text.pages.length - 1, GameWorld.textPageIndex);
      Phone.press(-7);
      assertEquals(1, GameWorld.gameState);

      // The cursor is still on help, so one step down reaches sound.
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      assertFalse(GameCanvas.musicOn);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      assertEquals(1, GameCanvas.state);

      // The flag is set back to true in memory, so only the record store can make it false after
      // boot.
      GameCanvas.musicOn = true;
      Phone.boot();
      assertFalse("read back from the record store", GameCanvas.musicOn);
   }

   @Test
   public void savedGameContinuesAtTheSavedTileAndTheCourtroomAtItsLine() {
      Phone.newGameToMap();
      // The hero walks from 11,17 to 11,19 before saving, so the resumed tile shows the save.
      Phone.walk(Canvas.DOWN, 2);
      Phone.press(-6);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      assertEquals(5, GameWorld.gameState);

      Phone.boot();
      // A fresh boot does not have card 30, so finding it after continue proves that it came from
      // the save.
      assertFalse(GameScreen.clueFound[30]);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.closeLines(1);
      assertEquals(2, GameCanvas.state);
      assertEquals(0, GameWorld.currentMapId);
      assertEquals(11, Phone.hero().tileX);
      assertEquals(19, Phone.hero().tileY);
      assertTrue(GameScreen.clueFound[30]);
      assertEquals(6, GameScreen.storyStep);

      Phone.courtroom();
      String line = CourtTest.untilEvidence();
      // From the evidence box, the left soft key opens the map menu; the next two presses save and
      // return to the box.
      Phone.press(-6);
      assertEquals(2, GameCanvas.state);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.press(-6);
      for (int i = 0; i < 4; i++) {
         Phone.press(Canvas.DOWN);
      }
      Phone.press(Canvas.FIRE);
      assertEquals("back-to-title with the evidence box open", 1, GameCanvas.state);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.closeLine();
      assertEquals(3, GameCanvas.state);
      assertEquals(4, GameScreen.screenState);
      // The resumed courtroom shows the same line on screen state 4, so the same question is asked
      // again.
      assertEquals(line, GameScreen.mainText.toString());
      assertEquals("no try used", 0, GameScreen.askCount);
   }
}
