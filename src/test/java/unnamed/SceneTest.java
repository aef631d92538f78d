/*
 * Tests for the old house scene on map 2. enterOldHouse walks into the scene and closes its lines,
 * and examineCobweb examines hotspot 1. Examining grants a clue card, and leaving either goes on
 * or ends the case, depending on whether all nine scene cards are found.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SceneTest {
   /** From map1 into the Li residence and through the old house door, then through its lines. */
   private static void enterOldHouse() {
      Phone.newGameToMap();
      // With map 1 as the previous map, map 2 places the hero at 11,23, and the walks that follow
      // start from there.
      GameWorld.currentMapId = 1;
      Phone.canvas.world.loadMap("map2");
      Phone.walk(Canvas.UP, 10);
      Phone.walk(Canvas.RIGHT, 3);
      Phone.walk(Canvas.UP, 7);
      Phone.walk(Canvas.LEFT, 10);
      Phone.walk(Canvas.UP, 1);
      // The door opens screen state 1 with scene type 2.
      assertEquals(3, GameCanvas.state);
      assertEquals(1, GameScreen.screenState);
      assertEquals(2, GameScreen.sceneType);
      assertEquals("大人您来啦！", GameScreen.mainText.toString());
      Phone.closeLines(20);
      assertEquals(15, GameScreen.storyStep);
   }

   /** Moves the hand onto the old house's cobweb (hotspot 1) and examines it. */
   private static void examineCobweb() {
      Phone.hold(Canvas.LEFT, 24);
      Phone.hold(Canvas.UP, 33);
      Phone.press(Canvas.FIRE);
      assertTrue(GameScreen.showingEvidence);
      assertEquals("蜘蛛网，看来很久没人来了", GameScreen.evidenceText.toString());
   }

   @Test
   public void oldHouseHotspotGrantsItsClueAndLeavingWithAllNineGoesOn() {
      enterOldHouse();
      examineCobweb();
      // Examining the cobweb grants card 0.
      assertTrue(GameScreen.clueFound[0]);
      // Marking cards 1 to 8 means all nine cards from 0 to 8 are found.
      for (int i = 1; i < 9; i++) {
         GameScreen.clueFound[i] = true;
      }
      // The right soft key asks to leave the scene, and the left soft key confirms it.
      Phone.press(-7);
      Phone.press(-6);
      assertEquals(16, GameScreen.storyStep);
   }

   @Test
   public void leavingWithoutAllCluesEndsTheCaseUnsolved() {
      enterOldHouse();
      Phone.press(-7);
      assertTrue("the assistant warns", GameScreen.textVisible);
      Phone.closeLines(3);
      Phone.press(-6);
      // Story step -1 is the unsolved path, and its lines lead to the ending without trueEnding.
      assertEquals(-1, GameScreen.storyStep);
      Phone.closeLines(3);
      assertEquals(4, GameCanvas.state);
      assertFalse(GameScreen.trueEnding);
   }

   @Test
   public void examineDoesNotHandOutACombinedCardAgain() {
      enterOldHouse();
      // Card 15 is the result of combining 0 and 4, so with 15 found the cobweb does not grant 0
      // again.
      GameScreen.clueFound[15] = true;
      examineCobweb();
      assertFalse(GameScreen.clueFound[0]);
   }
}
