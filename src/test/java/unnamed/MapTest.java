/*
 * Tests for map movement and map data. The hero walks tile by tile, walls and actors stop him, and
 * exit cells change the map. loadMap places the hero by the map he came from and fills the actor
 * slots, story events and decorations. Walkers turn at their turn-around cells. Phone.walk holds
 * an arrow until the hero has moved the given number of tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest {
   @Test
   public void walkingMovesTileByTileStopsAtWallsTalksAndChangesMaps() {
      Phone.newGameToMap();
      Phone.walk(Canvas.RIGHT, 1);
      assertEquals(12, Phone.hero().tileX);
      // x is the tile times 16 minus 4, so tile 12 gives 188.
      assertEquals(12 * 16 - 4, Phone.hero().x);
      // 30 tiles is more than the room allows. The walk ends at its limit of 310 ticks, with the
      // wall holding the hero at 22.
      Phone.walk(Canvas.RIGHT, 30);
      assertEquals("the east wall stops him", 22, Phone.hero().tileX);
      // One row up and heading left, the hero has the guard directly in his path.
      Phone.walk(Canvas.UP, 1);
      Phone.walk(Canvas.LEFT, 10);
      assertEquals("the guard at (14, 16) stops him and greets", 15, Phone.hero().tileX);
      assertEquals("张大人您好！", GameScreen.mainText.toString());
      Phone.closeLines(3);
      // FIRE while standing next to the guard and facing him repeats the greeting.
      Phone.press(Canvas.FIRE);
      assertEquals("FIRE facing the guard", "张大人您好！", GameScreen.mainText.toString());
      Phone.closeLines(3);

      // This path leads the hero onto map 0's exit cell. He arrives on map 1 at 15,5, which
      // matches the first row of the table in the next test.
      Phone.walk(Canvas.DOWN, 7);
      Phone.walk(Canvas.LEFT, 4);
      Phone.walk(Canvas.DOWN, 1);
      assertEquals(1, GameWorld.currentMapId);
      assertEquals(15, Phone.hero().tileX);
      assertEquals(5, Phone.hero().tileY);
   }

   @Test
   public void eachPairOfMapsHasItsSpawnCellBesideTheWayBack() {
      Phone.newGameToMap();
      GameWorld world = Phone.canvas.world;
      // previous map, map, spawn x, y, direction, and the cell beyond the hero that leads back
      int[][] pairs = {{0, 1, 15, 5, 1, 15, 4, 31}, {1, 0, 11, 23, 0, 11, 24, 30}, {1, 2, 11, 23, 0, 11, 24, 33},
         {2, 1, 30, 31, 2, 31, 31, 32}};
      for (int[] p : pairs) {
         // currentMapId is set to the map being left, since loadMap chooses the spawn cell from
         // it.
         GameWorld.currentMapId = (byte)p[0];
         world.loadMap("map" + p[1]);
         assertEquals(p[1], GameWorld.currentMapId);
         assertEquals(p[2], Phone.hero().tileX);
         assertEquals(p[3], Phone.hero().tileY);
         assertEquals(p[4], Phone.hero().direction);
         // In these rows, direction 0 points to the cell below, 1 to the cell above and 2 to the
         // cell to the right. Map 0 and map 2, each entered from map 1, share spawn 11,23 but have
         // different exit codes, 30 and 33.
         assertEquals(p[7], world.mapCells[p[5] + p[6] * world.mapWidth]);
      }
   }

   @Test
   public void mapsHoldTheNpcSlotsTheirEventsNameAndTheirDecorations() {
      Phone.newGameToMap();
      GameWorld world = Phone.canvas.world;
      // Slot 0 is the hero, so map 0 has two NPCs.
      assertEquals(3, world.actors.length);
      assertTrue(world.lionIndex >= 0);
      GameWorld.currentMapId = 0;
      world.loadMap("map1");
      assertEquals(10, world.actors.length);
      // events[0] is the hero's slot and is not checked.
      int[] events = {0, 23, 24, 25, 43, 41, 43, 42, 26, 27};
      for (int i = 1; i < events.length; i++) {
         assertEquals(events[i], world.actors[i].storyEventId);
      }
      assertTrue(world.residentIndex1 >= 0 && world.residentIndex2 >= 0 && world.residentIndex3 >= 0);
      GameWorld.currentMapId = 1;
      world.loadMap("map2");
      assertEquals(2, world.actors.length);
      assertEquals(28, world.actors[1].storyEventId);
      // Map 2 has one marker and one hidden decoration type, and both the table and the post are
      // found.
      assertEquals(1, world.markers.length);
      assertEquals(1, world.hiddenDecorTypes.length);
      assertTrue(world.hiddenDecorTypes[0] >= 0 && world.tableIndex >= 0 && world.postIndex >= 0);
   }

   @Test
   public void walkersTurnAtTheirTurnAroundCells() {
      Phone.newGameToMap();
      GameWorld world = Phone.canvas.world;
      world.loadMap("map1");
      int n = world.actors.length;
      int[] min = new int[n], max = new int[n], start = new int[n];
      for (int i = 1; i < n; i++) {
         // Pattern 1 is tracked along x, and every other pattern along y.
         start[i] = min[i] = max[i] = world.actors[i].movePattern == 1 ? world.actors[i].tileX : world.actors[i].tileY;
      }
      // 800 ticks give each walker time to reach both ends of its line.
      for (int t = 0; t < 800; t++) {
         Phone.tick();
         for (int i = 1; i < n; i++) {
            int p = world.actors[i].movePattern == 1 ? world.actors[i].tileX : world.actors[i].tileY;
            min[i] = Math.min(min[i], p);
            max[i] = Math.max(max[i], p);
         }
      }
      int walkers = 0;
      for (int i = 1; i < n; i++) {
         GameWorld.Actor a = world.actors[i];
         if (a.movePattern == 1 || a.movePattern == 2) {
            walkers++;
            // blockingTile holds the cell code at which this walker turns.
            int turn = a.blockingTile;
            int line = a.movePattern == 1 ? a.tileY : a.tileX;
            // each end of the line is one cell short of a turn-around cell
            assertEquals(turn, a.movePattern == 1 ? world.mapCells[min[i] - 1 + line * world.mapWidth]
               : world.mapCells[line + (min[i] - 1) * world.mapWidth]);
            assertEquals(turn, a.movePattern == 1 ? world.mapCells[max[i] + 1 + line * world.mapWidth]
               : world.mapCells[line + (max[i] + 1) * world.mapWidth]);
         } else {
            // For non-walkers only the upper bound is checked: they must not have gone past their
            // start along y.
            assertEquals(start[i], max[i]);
         }
      }
      // Five of map 1's nine NPCs walk.
      assertEquals(5, walkers);
   }
}
