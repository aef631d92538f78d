/*
 * Courtroom tests. They cover the paid continue prompt, the evidence questions, the loss after
 * three wrong picks and the true ending. Phone.courtroom places the game behind the prompt at step
 * 29 with the final cards found and then pays. untilEvidence moves through the lines until the
 * evidence box asks for a card.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CourtTest {
   /**
    * Closes lines, declining the follow-up questions, until evidence is asked for; no line may
    * show twice in a row. A new phase starts on a paint with no line showing. Returns the last line.
    */
   static String untilEvidence() {
      String last = null;
      // The 60-step cap means a courtroom that never asks for evidence fails at the assert below
      // instead of looping forever.
      for (int i = 0; i < 60 && !GameScreen.showingEvidence; i++) {
         if (GameScreen.askingFollowup) {
            // The right soft key declines the follow-up question.
            Phone.press(-7);
         } else if (GameScreen.textVisible) {
            String line = Phone.closeLine().trim();
            assertFalse("shown twice: " + line, line.equals(last));
            last = line;
         } else {
            // With no line showing, one tick paints the screen, and that paint starts the next
            // phase.
            Phone.tick();
         }
      }
      assertTrue(GameScreen.showingEvidence);
      return last;
   }

   @Test
   public void continuePromptGoesOnOnlyWhenPaidAndNoGoesToTheTitle() {
      Phone.newGameToMap();
      // These statics put the screen on the continue prompt at story step 20, with the map as the
      // state to return to.
      GameCanvas.previousState = 2;
      GameCanvas.state = 3;
      GameScreen.storyStep = 20;
      GameScreen.screenState = 5;
      // SmsBilling.paid is still false here, so FIRE changes neither the step nor the state.
      Phone.press(Canvas.FIRE);
      assertEquals(20, GameScreen.storyStep);
      assertEquals(3, GameCanvas.state);

      Phone.confirmPaid();
      assertEquals(21, GameScreen.storyStep);
      assertEquals(2, GameCanvas.state);
      assertEquals(5, GameWorld.gameState);

      GameCanvas.state = 3;
      // The right soft key on the prompt answers no and goes to the title.
      Phone.press(-7);
      assertEquals(1, GameCanvas.state);
   }

   @Test
   public void rightEvidenceMovesOnAndThreeWrongPicksLose() {
      Phone.courtroom();
      untilEvidence();
      Phone.press(Canvas.FIRE);
      assertEquals("the first card, 7, is wrong", 26, GameScreen.dialogStep);
      untilEvidence();
      // The left soft key opens the map menu, and its second entry saves. Afterwards the game is
      // in state 3 with the box, not on the map.
      Phone.press(-6);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      assertEquals("saved from the menu, back on the box", 3, GameCanvas.state);
      // The loop ends because courtroom marks card 36 as found.
      while (GameScreen.selectedClue != 36) {
         Phone.press(Canvas.RIGHT);
      }
      Phone.press(Canvas.FIRE);
      assertEquals("on to the line of step 27", 28, GameScreen.dialogStep);
      assertEquals(0, GameScreen.askCount);

      // In phase 1, FIRE picks the card the box opens on, and that card is wrong each time. The
      // third wrong pick ends the case after its lines.
      for (int i = 0; i < 3; i++) {
         untilEvidence();
         assertEquals(1, GameScreen.phase);
         Phone.press(Canvas.FIRE);
      }
      Phone.closeLines(3);
      assertEquals(4, GameCanvas.state);
      assertFalse(GameScreen.trueEnding);
   }

   @Test
   public void closingPhaseTwoShowsTheTrueEndingAndAKeyGoesToTheTitle() {
      Phone.courtroom();
      // Jumping to dialog step 37 of phase 1 leaves three lines before the continue prompt.
      GameScreen.phase = 1;
      GameScreen.dialogStep = 37;
      Phone.closeLines(3);
      assertEquals("the continue prompt after phase 1", 5, GameScreen.screenState);
      Phone.confirmPaid();
      assertEquals(2, GameScreen.phase);
      Phone.closeLines(15);
      assertEquals(4, GameCanvas.state);
      assertTrue(GameScreen.trueEnding);
      for (int i = 0; i < 6; i++) {
         assertNotNull(Phone.canvas.screen.overImages[i]);
      }
      // (frame >> 4) % 6 changes every 16 frames. Over 100 frames, frame >> 4 takes at least six
      // consecutive values, so the ending paints every over image.
      Phone.ticks(100);
      // In state 4, any key returns to the title.
      Phone.press(Canvas.FIRE);
      assertEquals(1, GameCanvas.state);
   }

   @Test
   public void eachEvidenceQuestionTakesItsOwnCard() {
      Phone.courtroom();
      // phase, dialog step, evidence question, the card it takes
      int[][] questions = {{0, 26, 0, 36}, {1, 24, 1, 21}, {1, 27, 2, 7}, {1, 30, 3, 40}, {1, 34, 4, 39}};
      for (int[] q : questions) {
         GameScreen.phase = (byte)q[0];
         GameScreen.dialogStep = (byte)q[1];
         GameScreen.evidenceQuestion = (byte)q[2];
         GameScreen.askCount = 0;
         // Card 22 is wrong for each question, so each question sees one wrong pick before the
         // right card. The step then moves on by 2 and askCount is 0 again.
         for (int clue : new int[] {22, q[3]}) {
            // These two lines put the box back after the wrong pick, without closing its line
            // through input.
            GameScreen.textVisible = false;
            GameScreen.showingEvidence = true;
            GameScreen.selectedClue = (byte)clue;
            Phone.press(Canvas.FIRE);
         }
         assertEquals("question " + q[2], q[1] + 2, GameScreen.dialogStep);
         assertEquals(0, GameScreen.askCount);
      }
   }
}
