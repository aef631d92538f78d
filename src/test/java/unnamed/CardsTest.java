/*
 * Tests for the clue-card screen that # opens from the map. Each test reaches map 0 through
 * Phone.newGameToMap, drives the screen with Phone.press, which holds a key for one tick, and
 * reads the results from GameScreen's statics: selectedClue, secondPick, clueFound and mainText.
 * The first test moves the cursor and combines one pair, and the second sets selectedClue directly
 * to check a table of pairs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CardsTest {
   @Test
   public void poundOpensTheCardsWhereTwoPicksCombineAndPoundGoesBack() {
      Phone.newGameToMap();
      // Cards 0 and 4 are marked found before # opens the screen, so the list holds them beside
      // card 30, which the opening grants.
      GameScreen.clueFound[0] = GameScreen.clueFound[4] = true;
      Phone.press(Canvas.KEY_POUND);
      assertEquals(3, GameCanvas.state);
      assertEquals(2, GameScreen.screenState);
      assertEquals(30, GameScreen.selectedClue);

      // In this trace the cursor goes from 30 to 0 and then to 4, which wraps past the end and
      // lands only on found cards.
      Phone.press(Canvas.RIGHT);
      assertEquals(0, GameScreen.selectedClue);
      Phone.press(Canvas.FIRE);
      Phone.press(Canvas.RIGHT);
      assertEquals(4, GameScreen.selectedClue);
      Phone.press(Canvas.FIRE);
      // The third FIRE confirms the pair. 0 and 4 give 15, both inputs are cleared, and the cursor
      // moves to the new card.
      Phone.press(Canvas.FIRE);
      assertTrue(GameScreen.clueFound[15]);
      assertFalse(GameScreen.clueFound[0] || GameScreen.clueFound[4]);
      assertEquals(15, GameScreen.selectedClue);

      // Picking card 15 twice is refused with a message, and secondPick goes back to -1, so no
      // combine is pending.
      Phone.press(Canvas.FIRE);
      Phone.press(Canvas.FIRE);
      assertEquals("the same card twice", "不能选择同一线索卡片", GameScreen.mainText.toString());
      assertEquals(-1, GameScreen.secondPick);

      // # leaves the cards and returns to the map, where GameWorld.gameState is 5, the same value
      // that a save from the menu leaves.
      Phone.press(Canvas.KEY_POUND);
      assertEquals(2, GameCanvas.state);
      assertEquals(5, GameWorld.gameState);
   }

   @Test
   public void combineRecipesWorkEitherWayRoundAndNothingElseCombines() {
      Phone.newGameToMap();
      // # is pressed only once, so the card screen stays open for every round; each round rewrites
      // clueFound and selectedClue instead of moving the cursor.
      Phone.press(Canvas.KEY_POUND);
      // Each row gives two cards and their result, and -1 marks a pair that must not combine.
      int[][] recipes = {{0, 4, 15}, {1, 6, 20}, {2, 3, 17}, {5, 15, 16}, {8, 17, 18}, {9, 25, 22}, {10, 11, 23},
         {12, 13, 26}, {14, 29, 28}, {16, 18, 19}, {19, 20, 21}, {23, 27, 24}, {24, 35, 25}, {26, 28, 27},
         {32, 33, 34}, {37, 38, 39}, {0, 1, -1}, {7, 21, -1}};
      for (int[] r : recipes) {
         for (int order = 0; order < 2; order++) {
            // Clearing all 41 flags leaves only the two picked cards found, so a result left over
            // from an earlier round can't pass the check.
            for (int i = 0; i < 41; i++) {
               GameScreen.clueFound[i] = false;
            }
            GameScreen.clueFound[r[0]] = GameScreen.clueFound[r[1]] = true;
            GameScreen.selectedClue = (byte)r[order];
            Phone.press(Canvas.FIRE);
            GameScreen.selectedClue = (byte)r[1 - order];
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
            String pair = r[0] + "+" + r[1];
            if (r[2] >= 0) {
               assertTrue(pair, GameScreen.clueFound[r[2]]);
               assertFalse(pair, GameScreen.clueFound[r[0]] || GameScreen.clueFound[r[1]]);
            } else {
               assertTrue(pair, GameScreen.clueFound[r[0]] && GameScreen.clueFound[r[1]]);
            }
         }
      }
   }
}
