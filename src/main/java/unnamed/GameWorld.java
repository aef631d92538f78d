/*
 * Runs the top-down map part of the game. It loads a tile map and its decorations from resources,
 * places the hero and NPC actors on a grid of cell codes, turns key presses into steps, talks or
 * story events, and draws the ground, depth-sorted sprites and a sliding in-game menu. Each frame
 * the canvas calls update, which handles input first and then moves actors and the camera, and
 * then calls paint; both switch on the static gameState. mapCells is the shared state for
 * movement: an actor writes 1 into the cell it stands on and puts back the saved code when it
 * leaves, and both hero input and NPC patrols read it. Progress is shared with GameScreen and
 * GameCanvas through static fields and is saved to, or restored from, one 58-byte record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import src.JnQsMidlet;

/**
 * One instance is built per GameCanvas. Static fields such as gameState, inputAction and the map
 * IDs are read directly by other classes and by the static loadGame, openMenu and playSound, while
 * map data and actors belong to the instance. Actor is an inner class, so each actor reaches this
 * world's cells and camera through owner.
 */
public final class GameWorld {
   /**
    * Last key turned into an action by handleKey and read by handleMenuInput: 1 to 4 are the
    * directions, 5 is fire, 11 and 12 are the two soft actions, and 0 means nothing is pending.
    */
   public static byte inputAction;
   /**
    * Drives both paint and update: 1 is the in-game menu, 2 is text over the map or the item
    * picture, 3 is the help pages, 4 is set by loadItemImage, and 5 is walking on the map.
    */
   public static byte gameState;
   /**
    * gameState as it was when openMenu ran, restored by the resume and save entries of the menu.
    * saveGame stores 5 in its place whatever the value is.
    */
   public static byte oldGameState;
   /**
    * One byte per cell in row-major order (x + y * mapWidth). 0 draws nothing, and any other value
    * v draws tileImages[v - 1].
    */
   public byte[] groundTiles;
   /**
    * Collision and trigger layer, same indexing as groundTiles. After loadMap has run, marker,
    * hidden and NPC codes are reset to 0, a cell holding an actor reads 1, even codes from 6 to 20
    * are walkable for the hero, and other codes above 1 are story event IDs.
    */
   public byte[] mapCells;
   /**
    * One row per non-empty object-layer cell: {decorImages index, tileX, tileY}. Rows are stored
    * in row-major scan order.
    */
   public byte[][] decorations;
   /**
    * Pixel width and height of each decorImages entry. Entries loaded as "null" keep 0,0.
    */
   public int[][] decorSizes;
   /**
    * Tile coordinates of cells coded 3, or null when the map has none. The ground tile under each
    * marker is drawn again after all sprites so that it covers them.
    */
   public byte[][] markers;
   /**
    * decorImages indices taken from cells coded 4, or null. Every decoration that uses one of
    * these images is drawn flat in drawGround and is left out of the depth sort in drawEntities.
    */
   public byte[] hiddenDecorTypes;
   /**
    * 0, 1 or 2, taken from the map name. loadMap copies it to previousMapId before changing it,
    * and the pair chooses where the hero appears.
    */
   public static byte currentMapId;
   public static byte previousMapId;
   /**
    * Set while a clue is being granted. It is cleared at the start of triggerStoryEvent and when
    * clueCardTimer reaches zero.
    */
   public static boolean textActive;
   /**
    * Number of paint calls for which the clue-gained box is still drawn. paint lowers it once per
    * frame in states 2 and 5.
    */
   public static byte clueCardTimer;
   /**
    * Hero tile position read by loadGame. loadMap spawns the hero at saveX + 1, saveY + 1 because
    * saveGame stores the pixel position shifted right by 4.
    */
   public static byte saveX;
   public static byte saveY;
   public byte mapWidth;
   public byte mapHeight;
   /**
    * Pixel size of one cell, read from the map header. sliceTiles uses the same size to cut the
    * tile sheet, so the map must be loaded first.
    */
   public byte tileWidth;
   public byte tileHeight;
   public Image tileImageSrc;
   public Image[] tileImages;
   public Image[] decorImages;
   public Image itemImage;
   /**
    * Chooses the picture in loadItemImage: 0, 1 or 2. Any other value leaves itemImage null.
    */
   public byte itemImageId;
   /**
    * Set by initGameplay when a saved game is resumed, and used up by the next loadMap so the hero
    * appears at saveX and saveY and not at a map-entry point.
    */
   private boolean resumeFromSave = false;
   public int cameraX;
   public int cameraY;
   /**
    * Rebuilt on each drawEntities call. Each row is {index, x, sortY}; an index of 50 or more is
    * an actor slot plus 50, and a smaller index is a decorations row.
    */
   public int[][] drawOrder;
   /**
    * decorImages index of the named image, or -1 when the map does not use it. These indices
    * choose the sort offsets in drawEntities.
    */
   public byte lionIndex;
   public byte tableIndex;
   public byte postIndex;
   public Image[] spriteImages;
   /**
    * Slot 0 is the hero and slots 1 and up are NPCs, in the column-major order in which loadMap
    * finds them. The storyEventId assignments depend on this order.
    */
   public Actor[] actors;
   public Image menuBar;
   public Image menuCursor;
   public Image menuSoundOn;
   public Image[] logoImages;
   /**
    * Highlighted menu entry, kept within 0 to 4 without wrapping.
    */
   public static byte menuListCurrentIndex;
   /**
    * Left edge of the menu bar. openMenu sets it to -74 and update adds 5 while it is negative, so
    * it goes -74, -69, ... -4, 1 and stops at 1 after 15 updates.
    */
   public static byte menuX;
   /**
    * Logo frame, 0 or 1, switched every third update while the bar slides in. logoDelay counts
    * those updates.
    */
   public static byte logoCurrentIndex;
   public static byte logoDelay;
   public static byte textPageIndex;
   /**
    * Code of the cell next to the hero, written by checkNeighborTile. A position outside the map
    * gives 1.
    */
   public byte nextTile;
   public Image menuTitle;
   public GameCanvas gameCanvas;
   public byte residentIndex1;
   public byte residentIndex2;
   public byte residentIndex3;
   public Random random;
   /**
    * Four WAV players shared by the static playSound, next to four MIDI players kept per instance.
    * Both sets are built from /res/mid/0 to 3.
    */
   public static InputStream[] wavStreams;
   public static Player[] wavPlayers;
   public Player[] musicPlayers;
   public InputStream[] musicStreams;

   /**
    * The first loop builds the MIDI players and the second the WAV players. Both run in one try
    * block, so any exception stops the loading and leaves the remaining slots null.
    */
   public GameWorld(GameCanvas canvas) {
      gameCanvas = canvas;
      random = new Random();
      musicStreams = new InputStream[4];
      wavStreams = new InputStream[4];
      musicPlayers = new Player[4];
      wavPlayers = new Player[4];

      try {
         for (int i = 0; i < wavPlayers.length; i++) {
            musicStreams[i] = this.getClass().getResourceAsStream("/res/mid/" + i + ".mid");
            musicPlayers[i] = Manager.createPlayer(musicStreams[i], "audio/midi");
         }

         for (int i = 0; i < wavPlayers.length; i++) {
            wavStreams[i] = this.getClass().getResourceAsStream("/res/mid/" + i + ".wav");
            wavPlayers[i] = Manager.createPlayer(wavStreams[i], "audio/x-wav");
         }
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   /**
    * Plays effect number once, after stopping any effect still started, so only one effect sounds
    * at a time. Does nothing while musicOn is false.
    */
   public static void playSound(int number) {
      if (GameCanvas.musicOn) {
         try {
            for (int i = 0; i < wavPlayers.length; i++) {
               if (wavPlayers[i].getState() == Player.STARTED) {
                  wavPlayers[i].stop();
               }
            }

            wavPlayers[number].setLoopCount(1);
            wavPlayers[number].start();
         } catch (Exception e) {
            System.out.println(e);
         }
      }
   }

   /**
    * Loops the track without end (-1) and does not stop other tracks. Callers run stopMusic first,
    * as loadMap and the sound menu entry do.
    */
   public final void playMusic(int number) {
      if (GameCanvas.musicOn) {
         try {
            musicPlayers[number].setLoopCount(-1);
            musicPlayers[number].start();
         } catch (Exception e) {
            System.out.println(e);
         }
      }
   }

   /**
    * Only runs while musicOn is true. The sound toggle relies on this: it calls stopMusic before
    * flipping musicOn, so turning the sound off stops the playing track and turning it on stops
    * nothing.
    */
   public final void stopMusic() {
      if (GameCanvas.musicOn) {
         try {
            for (int i = 0; i < musicPlayers.length; i++) {
               // The null check keeps the loop from failing when the constructor could not build
               // every player.
               if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED) {
                  musicPlayers[i].stop();
               }
            }

            System.gc();
         } catch (Exception e) {
            System.out.println(e);
         }
      }
   }

   /**
    * Public entry point for starting play. All the work is in initGameplay.
    */
   public final void startGameplay() {
      initGameplay();
   }

   /**
    * Draws a black box 237 pixels wide and two text lines tall with a green border, and puts the
    * eight-character text in the centre. Shift binds looser than minus, so x is (240 - charWidth *
    * 8) >> 1; with charWidth 12 that is 144 >> 1 = 72.
    */
   private static void drawClueCardGained(Graphics g, int y) {
      g.setClip(1, y, 237, GameScreen.lineHeight << 1);
      g.setColor(0);
      g.fillRect(1, y, 237, GameScreen.lineHeight << 1);
      g.setColor(0x00ff00);
      g.drawLine(1, y, 238, y);
      g.drawLine(237, y + 1, 237, y + (GameScreen.lineHeight << 1) - 1);
      g.drawLine(237, y + (GameScreen.lineHeight << 1) - 1, 1, y + (GameScreen.lineHeight << 1) - 1);
      g.drawLine(1, y + 1, 1, y + (GameScreen.lineHeight << 1) - 1);
      g.setColor(0xffffff);
      g.drawString("\u5f97\u5230\u65b0\u7684\u7ebf\u7d22\u5361\u7247", 240 - GameScreen.charWidth * 8 >> 1, y + 5, 0);
   }

   /**
    * Same box, but (lineHeight + 2) * 2 tall so the wrapped text fits.
    */
   private static void drawClueCardIncomplete(Graphics g, int y) {
      g.setClip(1, y, 237, (GameScreen.lineHeight + 2) << 1);
      g.setColor(0);
      g.fillRect(1, y, 237, (GameScreen.lineHeight + 2) << 1);
      g.setColor(0x00ff00);
      g.drawLine(1, y, 238, y);
      g.drawLine(237, y + 1, 237, y + ((GameScreen.lineHeight + 2) << 1) - 1);
      g.drawLine(237, y + ((GameScreen.lineHeight + 2) << 1) - 1, 1, y + ((GameScreen.lineHeight + 2) << 1) - 1);
      g.drawLine(1, y + 1, 1, y + ((GameScreen.lineHeight + 2) << 1) - 1);
      // The wrapped text starts one pixel under the top border. The 10 is passed through to
      // GameScreen.drawWrappedText.
      GameScreen.drawWrappedText("\u7ebf\u7d22\u5361\u7247\u5c1a\u672a\u5408\u6210\u5b8c\u6bd5\u6309#\u952e\u8fdb\u5165\u4e0e\u9000\u51fa", y + 1, 10);
   }

   /**
    * Clears the whole 240x320 screen black, then draws the current gameState. States without a
    * case, such as 4, stay black.
    */
   public final void paint(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
      switch (gameState) {
         case 1:
            // A previousState of 3 means the menu was opened over the dialog screen, so that screen
            // is drawn at offset 32,50 in place of the map.
            if (GameCanvas.previousState == 3) {
               g.translate(32, 50);
               gameCanvas.screen.paint(g);
               g.translate(-32, -50);
               g.setClip(0, 0, 240, 320);
               // The background image is drawn after the translated screen, so it lies over it,
               // and the menu is drawn over both.
               g.drawImage(GameCanvas.background, 0, 0, 0);
               drawMenuBar(g);
            } else {
               // Normal case: the menu bar slides in over the live map, drawn in the same order as
               // in state 5.
               drawGround(g);
               drawEntities(g);
               drawMenuBar(g);
            }
            break;
         case 2:
            // An oldGameState of 4 means the item picture was showing. The picture is drawn at the
            // same 32,50 offset, with the message text over it.
            if (oldGameState == 4) {
               g.translate(32, 50);
               g.drawImage(itemImage, 0, 0, 0);
               gameCanvas.screen.updateText();
               g.translate(-32, -50);
               g.setClip(0, 0, 240, 320);
               g.drawImage(GameCanvas.background, 0, 0, 0);
            } else {
               drawGround(g);
               drawEntities(g);
               // Text is drawn lower while the map shows behind it, and Screen.height is put back to
               // 220 afterwards.
               Screen.height = 310;
               gameCanvas.screen.updateText();
               Screen.height = 220;
            }

            // The countdown runs inside paint, so the box lasts a fixed number of frames.
            // textActive is dropped on the frame the timer reaches 0.
            if (clueCardTimer > 0) {
               drawClueCardGained(g, 80);
               --clueCardTimer;
               if (clueCardTimer <= 0) {
                  textActive = false;
               }
            }
            break;
         case 3:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);

            // Help text: one line every 20 pixels from y 10, anchored at the top left (20). The
            // page counter is centred on the bottom edge (33), and the return label sits at the
            // bottom right (40).
            for (int i = 0; i < Text.pages[textPageIndex].length; i++) {
               g.drawString(Text.pages[textPageIndex][i], 10, 10 + i * 20, 20);
            }

            g.drawString("\u9875\u6570\uff1a" + (textPageIndex + 1) + "/" + Text.pages.length, 120, 315, 33);
            g.drawString("\u8fd4\u56de", 240, 315, 40);
            break;
         case 5:
            drawGround(g);
            drawEntities(g);
            // Anchor 36 is LEFT|BOTTOM, so the menu title image sits on the bottom edge of the
            // screen.
            g.drawImage(menuTitle, 0, 320, 36);
            if (clueCardTimer > 0) {
               drawClueCardGained(g, 80);
               --clueCardTimer;
               if (clueCardTimer <= 0) {
                  textActive = false;
               }
            } else if (GameScreen.storyStep == 28 && !GameScreen.isCaseComplete()) {
               drawClueCardIncomplete(g, 80);
            }
         default:
      }
   }

   public final void update() {
      // Input is handled first, so a state change made by a key, such as opening the menu, is
      // already in effect for the rest of this update.
      handleMenuInput();
      switch (gameState) {
         case 1:
            if (menuX < 0) {
               menuX += 5;
               if (++logoDelay > 2) {
                  if (++logoCurrentIndex > 1) {
                     logoCurrentIndex = 0;
                  }

                  logoDelay = 0;
               }
            }
            break;
         case 2:
            if (actors != null) {
               // During text over the map every actor keeps moving and animating. Unlike in state
               // 5, updateActors does not run here, so patrol decisions are paused.
               for (int i = actors.length - 1; i >= 0; i--) {
                  actors[i].update();
                  actors[i].animate();
               }
            }
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            if (actors != null) {
               actors[0].update();
               actors[0].animate();
               // Centres the hero in the 240x320 view, then clamps to the map edges. With mapWidth
               // 40 and tileWidth 16 the largest cameraX is 640 - 240 = 400. A hero at x 500 gives
               // 380, which is kept; one at x 60 gives -60, which becomes 0.
               cameraX = actors[0].x - 120;
               cameraX = cameraX < 0 ? 0 : cameraX;
               cameraY = actors[0].y - 160;
               cameraY = cameraY < 0 ? 0 : cameraY;
               if (cameraX > mapWidth * tileWidth - 240) {
                  cameraX = mapWidth * tileWidth - 240;
               }

               if (cameraY > mapHeight * tileHeight - 320) {
                  cameraY = mapHeight * tileHeight - 320;
               }

               // NPCs move after the hero, so the hero's cell already holds 1 when the NPCs look
               // at their neighbours in this tick.
               updateActors();
            }
      }
   }

   /**
    * Turns a key into inputAction: 1 left, 2 right, 3 up, 4 down, 5 fire, and 11 and 12 for key
    * codes -6 and -7. The other codes are MIDP game actions and the # key.
    */
   public final void handleKey(int keyCode) {
      if (keyCode == -6) {
         inputAction = 11;
      } else if (keyCode == -7) {
         inputAction = 12;
      } else {
         switch (keyCode) {
            case Canvas.UP:
               inputAction = 3;
               break;
            case Canvas.LEFT:
               inputAction = 1;
               break;
            case Canvas.RIGHT:
               inputAction = 2;
               break;
            case Canvas.DOWN:
               inputAction = 4;
               break;
            case Canvas.FIRE:
               inputAction = 5;
               break;
            case Canvas.KEY_POUND:
               // The # key opens the evidence view only during map walking. Music stops, and the
               // canvas state is kept in previousState for the return.
               if (gameState == 5) {
                  stopMusic();
                  inputAction = 0;
                  GameScreen.inputCode = 0;
                  GameCanvas.previousState = GameCanvas.state;
                  GameCanvas.state = 3;
                  GameScreen.screenState = 2;
                  GameScreen.selectedClue = 30;
                  // Clue 30's text is loaded into evidenceText before the repaint so the evidence
                  // screen can show it, and countFound runs after the state switch.
                  GameScreen.getClueText(GameScreen.selectedClue, GameScreen.evidenceText);
                  gameCanvas.repaint();
                  GameScreen.countFound();
               }
         }
      }
   }

   public static void clearAction() {
      inputAction = 0;
   }

   /**
    * Directions are 0 up, 1 down, 2 left and 3 right, the same numbering Actor uses. The result
    * goes into nextTile and is not returned, because handleMenuInput reads it right after the
    * call. Off-map neighbours read 1 so they block like an occupied cell.
    */
   private void checkNeighborTile(int direction) {
      switch (direction) {
         case 0:
            if (actors[0].tileY - 1 < 0) {
               nextTile = 1;
            } else {
               nextTile = mapCells[actors[0].tileX + (actors[0].tileY - 1) * mapWidth];
            }
            break;
         case 1:
            if (actors[0].tileY + 1 >= mapHeight) {
               nextTile = 1;
            } else {
               nextTile = mapCells[actors[0].tileX + (actors[0].tileY + 1) * mapWidth];
            }
            break;
         case 2:
            if (actors[0].tileX - 1 < 0) {
               nextTile = 1;
            } else {
               nextTile = mapCells[actors[0].tileX - 1 + actors[0].tileY * mapWidth];
            }
            break;
         case 3:
            if (actors[0].tileX + 1 >= mapWidth) {
               nextTile = 1;
            } else {
               nextTile = mapCells[actors[0].tileX + 1 + actors[0].tileY * mapWidth];
            }
      }
   }

   /**
    * storyID is either a cell code of 2 or more that the hero walked into, or the storyEventId of
    * the NPC being faced. An ID with no case only clears textActive. Each NPC case sets active
    * back to false on the slot or slots loadMap gave that ID, which undoes the true set by the
    * caller, and then returns.
    */
   private void triggerStoryEvent(int storyID) {
      textActive = false;
      System.out.println(storyID);
      switch (storyID) {
         case 22:
            GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u597d\uff01");
            actors[1].active = false;
            actors[2].active = false;
            return;
         case 23:
            // nextInt() >>> 1 is never negative, so % 2 gives 0 or 1 and picks one of two lines
            // with about even odds. The same test is used for every two-way choice below.
            if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u53c8\u6765\u4f53\u5bdf\u6c11\u60c5\u4e86\uff1f\u60a8\u5bf9\u6211\u4eec\u767e\u59d3\u7684\u751f\u6d3b\u771f\u662f\u5173\u5fc3\u6709\u52a0\u554a\u3002");
            } else {
               GameScreen.showMessage(-1, "\u4eca\u5929\u5929\u6c14\u771f\u597d\uff0c\u5f20\u5927\u4eba\u4e5f\u6709\u65f6\u95f4\u51fa\u6765\u6563\u6b65\u8fd8\u662f\u53c8\u5728\u8c03\u67e5\u6848\u5b50\u554a\u3002");
            }

            actors[1].active = false;
            return;
         case 24:
            if (!GameScreen.mapFlags[0]) {
               // Clue 36 is shared by events 24, 27 and 41. Whichever of these is triggered first,
               // before mapFlags[0] is set, grants it; after that the others give small
               // talk.
               if (!GameScreen.clueFound[36]) {
                  GameScreen.clueFound[36] = true;
                  textActive = true;
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u597d\uff01\u8001\u592b\u4eba\u6b7b\u7684\u5f53\u5929\u65e9\u6668\u6211\u770b\u5230\u4f55\u5929\u4ec7\u5728\u674e\u5bb6\u5e84\u9644\u8fd1\u8d70\u52a8\uff01\u5e0c\u671b\u5bf9\u60a8\u7684\u5224\u6848\u6709\u5e2e\u52a9\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u53ef\u771f\u662f\u6211\u4eec\u7684\u597d\u7236\u6bcd\u5b98\u554a\u3002");
               } else {
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff01\u6709\u65f6\u95f4\u53bb\u820d\u4e0b\u559d\u88ab\u8336\u3002");
               }
            } else if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u53ef\u771f\u662f\u6211\u4eec\u7684\u597d\u7236\u6bcd\u5b98\u554a\u3002");
            } else {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff01\u6709\u65f6\u95f4\u53bb\u820d\u4e0b\u559d\u88ab\u8336\u3002");
            }

            actors[2].active = false;
            return;
         case 25:
            if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff0c\u674e\u5e9c\u5c31\u5728\u9547\u5b50\u7684\u4e1c\u5357\u89d2\u5904\u3002\u90a3\u53ef\u662f\u54b1\u53bf\u7684\u5927\u6237\u4eba\u5bb6\uff01\u60f3\u5f53\u521d\u4e5f\u4e0d\u53ef\u4e00\u4e16\u5462\uff0c\u6211\u53c8\u591a\u8bf4\u4e86\u2026\u2026");
            } else {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff0c\u60a8\u53c8\u8981\u51fa\u884c\u554a\uff0c\u674e\u5e9c\u5c31\u5728\u9547\u5b50\u7684\u4e1c\u5357\u89d2\u5904\u3002\u60a8\u53ef\u771f\u662f\u6211\u4eec\u7684\u597d\u7236\u6bcd\u5b98\u554a\uff01");
            }

            actors[3].active = false;
            return;
         case 26:
            if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u563b\u563b\u2026\u2026\u9ed1\u80e1\u5b50\u53d4\u53d4\u4f60\u53ef\u4e0d\u8981\u544a\u8bc9\u6211\u5988\u5988\u6211\u5728\u8fd9\u91cc\u5462\u2026\u2026");
            } else {
               GameScreen.showMessage(-1, "\u9ed1\u80e1\u5b50\u53d4\u53d4\uff0c\u6211\u5c31\u559c\u6b22\u548c\u6211\u5988\u5988\u6349\u79d8\u85cf\uff0c\u4f60\u4e5f\u8981\u4e00\u8d77\u73a9\u5417\uff1f");
            }

            actors[8].active = false;
            return;
         case 27:
            if (!GameScreen.mapFlags[0]) {
               if (!GameScreen.clueFound[36]) {
                  GameScreen.clueFound[36] = true;
                  textActive = true;
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u597d\uff01\u8001\u592b\u4eba\u6b7b\u7684\u5f53\u5929\u65e9\u6668\u6211\u770b\u5230\u4f55\u5929\u4ec7\u5728\u674e\u5bb6\u5e84\u9644\u8fd1\u8d70\u52a8\uff01\u5e0c\u671b\u5bf9\u60a8\u7684\u5224\u6848\u6709\u5e2e\u52a9\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u597d\uff0c\u996d\u540e\u767e\u6b65\u8d70\uff0c\u6d3b\u5230\u4e5d\u5341\u4e5d\u3002");
               } else {
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u597d\uff0c\u9047\u5230\u5927\u4eba\u8fd9\u6837\u7684\u597d\u5b98\uff0c\u771f\u662f\u6211\u4eec\u767e\u59d3\u7684\u798f\u6c14\u3002");
               }
            } else if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u5927\u4eba\u597d\uff0c\u81ea\u60a8\u4e0a\u4efb\u4ee5\u6765\u54b1\u4eec\u53bf\u4e00\u76f4\u662f\u98ce\u8c03\u96e8\u987a\u554a\u3002");
            } else {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u597d\uff0c\u51fa\u6765\u6563\u6b65\u771f\u662f\u5fc3\u60c5\u6109\u5feb\u554a\u3002");
            }

            actors[9].active = false;
            return;
         case 28:
            if (GameScreen.storyStep >= 24) {
               // Clue 29 is granted only while none of clues 22, 24, 25, 27, 28 and 29 has been
               // found. Granting it also advances branchFlag.
               if (!GameScreen.clueFound[29]
                  && !GameScreen.clueFound[22]
                  && !GameScreen.clueFound[28]
                  && !GameScreen.clueFound[27]
                  && !GameScreen.clueFound[25]
                  && !GameScreen.clueFound[24]) {
                  GameScreen.clueFound[29] = true;
                  GameScreen.branchFlag++;
                  textActive = true;
                  // The first argument to showMessage is 5 here and -1 for the map1 NPCs. Each
                  // event passes its own value through unchanged.
                  GameScreen.showMessage(5, "\u5f20\u5927\u4eba\uff0c\u674e\u8bd7\u67d4\u548c\u4f55\u5929\u4ec7\u5728\u674e\u8bd7\u67d4\u6b7b\u7684\u524d\u5929\u591c\u91cc\u5435\u4e86\u4e00\u67b6\uff0c\u58f0\u97f3\u633a\u5927\uff01\u5e0c\u671b\u5bf9\u60a8\u7684\u65ad\u6848\u6709\u5e2e\u52a9\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(5, "\u5f20\u5927\u4eba\uff0c\u5c0f\u5973\u662f\u674e\u5e9c\u7684\u4e2b\u9b1f\uff01");
               } else {
                  GameScreen.showMessage(5, "\u5f20\u5927\u4eba\uff0c\u8fd9\u4ef6\u6848\u5b50\u53ef\u548c\u6211\u6ca1\u6709\u5173\u7cfb\u554a\uff01");
               }
            } else {
               GameScreen.showMessage(5, "\u5f20\u5927\u4eba\uff0c\u5c0f\u5973\u662f\u674e\u5e9c\u7684\u4e2b\u9b1f\uff01\u8fc7\u4e86\u6865\u4fbf\u662f\u592b\u4eba\u7684\u5367\u5ba4\uff0c\u5de6\u4e0a\u89d2\u662f\u8001\u592b\u4eba\u540a\u6b7b\u7684\u5c4b\u5b50\uff01");
            }

            actors[1].active = false;
            return;
         case 29:
            if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(2, "\u53c8\u4e0d\u5347\u5802\uff0c\u6211\u81ea\u5df1\u4e00\u4e2a\u4eba\u8fdb\u5927\u5802\u5e72\u4ec0\u4e48\uff1f");
            } else {
               GameScreen.showMessage(2, "\u660e\u955c\u9ad8\u60ac\uff0c\u6211\u4e00\u5b9a\u8981\u7262\u8bb0\u5728\u5fc3\uff0c\u505a\u4e00\u4e2a\u6e05\u5b98\u3002");
            }
            break;
         case 30:
            // Events 30 to 33 are doorway cells that load another map. loadMap then places the
            // hero using the map just left. For example, going from map0 into map1 puts the hero
            // at 15,5 facing down.
            loadMap("map1");
            break;
         case 31:
            loadMap("map0");
            break;
         case 32:
            loadMap("map2");
            break;
         case 33:
            loadMap("map1");
            break;
         case 34:
            // Dialog scenes start only at the shown storyStep values (below 20 here, exactly 24
            // for the next one). The canvas state is stored in previousState so it can be restored
            // afterwards.
            if (GameScreen.storyStep < 20) {
               GameCanvas.previousState = GameCanvas.state;
               GameCanvas.state = 3;
               GameScreen.screenState = 1;
               GameScreen.sceneType = 2;
               gameCanvas.screen.loadScene();
               stopMusic();
            } else {
               GameScreen.showMessage(2, "\u8001\u592b\u4eba\uff0c\u60a8\u8d70\u597d\uff0c\u6211\u4f1a\u4e3a\u4f60\u4e3b\u6301\u516c\u9053\u7684\u3002");
            }
            break;
         case 35:
            if (GameScreen.storyStep == 24) {
               GameCanvas.previousState = GameCanvas.state;
               GameCanvas.state = 3;
               GameScreen.screenState = 1;
               GameScreen.sceneType = 1;
               gameCanvas.screen.loadScene();
               stopMusic();
            } else {
               GameScreen.showMessage(2, "\u8fd9\u5c31\u662f\u674e\u592b\u4eba\u7684\u623f\u95f4\u3002");
            }
            break;
         case 36:
            // Events 36 to 38 first load an item picture. loadItemImage sets gameState to 4 before
            // the message is shown.
            itemImageId = 2;
            loadItemImage();
            // Clue 31 can only be granted while mapFlags[1] is false and clue 31 is still unfound.
            // After that the shop gives one of two random lines.
            if (!GameScreen.mapFlags[1]) {
               if (!GameScreen.clueFound[31]) {
                  GameScreen.clueFound[31] = true;
                  GameScreen.branchFlag++;
                  textActive = true;
                  GameScreen.showMessage(8, "\u5f20\u5927\u4eba\uff0c\u674e\u8bd7\u67d4\u66fe\u7ecf\u5230\u836f\u5e97\u4e70\u4e86\u4e00\u70b9\u7812\u971c\uff0c\u8bf4\u8981\u706d\u9f20\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(8, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
               } else {
                  GameScreen.showMessage(8, "\u5927\u4eba\u81ea\u4e0a\u4efb\u4ee5\u6765\uff0c\u5c0f\u5e97\u7684\u751f\u610f\u4e00\u76f4\u5f88\u597d\uff0c\u5927\u4eba\u771f\u662f\u6cbb\u53bf\u6709\u65b9\u554a\u3002");
               }
            } else if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(8, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
            } else {
               GameScreen.showMessage(8, "\u5927\u4eba\u81ea\u4e0a\u4efb\u4ee5\u6765\uff0c\u5c0f\u5e97\u7684\u751f\u610f\u4e00\u76f4\u5f88\u597d\uff0c\u5927\u4eba\u771f\u662f\u6cbb\u53bf\u6709\u65b9\u554a\u3002");
            }
            break;
         case 37:
            itemImageId = 1;
            loadItemImage();
            if (!GameScreen.mapFlags[1]) {
               if (!GameScreen.clueFound[35]
                  && !GameScreen.clueFound[25]
                  && !GameScreen.clueFound[22]) {
                  GameScreen.branchFlag++;
                  GameScreen.clueFound[35] = true;
                  textActive = true;
                  GameScreen.showMessage(6, "\u5927\u4eba\uff0c\u636e\u6211\u6240\u77e5\uff0c\u4f55\u5929\u4ec7\u5435\u67b6\u540e\u6765\u5230\u5ba2\u6808\u559d\u9152\u5e76\u4f4f\u5230\u5929\u4eae\u56de\u5bb6\uff01\u5e0c\u671b\u5bf9\u60a8\u7684\u5224\u6848\u6709\u5e2e\u52a9\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(6, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
               } else {
                  GameScreen.showMessage(6, "\u5927\u4eba\u5149\u4e34\u5c0f\u7684\u5ba2\u6808\uff0c\u8ba9\u5c0f\u7684\u8fd9\u91cc\u84ec\u835c\u751f\u8f89\u3002");
               }
            } else if (!GameScreen.mapFlags[0]) {
               if (!GameScreen.clueFound[33] && !GameScreen.clueFound[34]) {
                  GameScreen.clueFound[37] = true;
                  GameScreen.clueFound[33] = true;
                  textActive = true;
                  GameScreen.showMessage(6, "\u5927\u4eba\uff0c\u674e\u5bb6\u5927\u8001\u7237\u5728\u4e8c\u5341\u5e74\u524d\u66fe\u5bb3\u6b7b\u5916\u4e61\u4f55\u5bb6\u6751\u4e00\u5bf9\u592b\u5987\uff0c\u7559\u4e0b\u4e00\u4e2a\u5b64\u513f\uff0c\u4f46\u56e0\u674e\u5bb6\u7528\u94b1\u9003\u8fc7\u4e86\u7262\u72f1\u4e4b\u707e\uff0c\u6bcf\u5e74\u67d0\u65e5\u8001\u592b\u4eba\u90fd\u4f1a\u8981\u9152\u9986\u9001\u4e24\u5c0f\u575b\u597d\u9152\u8fc7\u53bb\uff01\u540e\u6765\u6211\u542c\u8bf4\u4f55\u5bb6\u90a3\u4e2a\u5b64\u513f\uff0c\u5230\u5916\u5730\u7ecf\u5546\u4e86\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(6, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
               } else {
                  GameScreen.showMessage(6, "\u5927\u4eba\u5149\u4e34\u5c0f\u7684\u5ba2\u6808\uff0c\u8ba9\u5c0f\u7684\u8fd9\u91cc\u84ec\u835c\u751f\u8f89\u3002");
               }
            } else if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(6, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
            } else {
               GameScreen.showMessage(6, "\u5927\u4eba\u5149\u4e34\u5c0f\u7684\u5ba2\u6808\uff0c\u8ba9\u5c0f\u7684\u8fd9\u91cc\u84ec\u835c\u751f\u8f89\u3002");
            }
            break;
         case 38:
            itemImageId = 0;
            loadItemImage();
            if (!GameScreen.mapFlags[1]) {
               // Clue 38 needs both 38 and 39 to be unfound. Granting it also raises branchFlag,
               // like clues 29, 31 and 35.
               if (!GameScreen.clueFound[38] && !GameScreen.clueFound[39]) {
                  textActive = true;
                  GameScreen.showMessage(7, "\u4f55\u5929\u4ec7\u662f\u5728\u674e\u8001\u7237\u6b7b\u540e\u6765\u5230\u674e\u5bb6\u5e84\u7684\uff01");
                  GameScreen.branchFlag++;
                  GameScreen.clueFound[38] = true;
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(7, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
               } else {
                  GameScreen.showMessage(7, "\u5927\u4eba\u5149\u4e34\u6211\u7684\u9152\u9986\uff0c\u6709\u5931\u8fdc\u8fce\u3002");
               }
            } else if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(7, "\u5927\u4eba\uff0c\u6b22\u8fce\u5149\u4e34\uff0c\u5c0f\u4eba\u8981\u662f\u542c\u5230\u6709\u4ef7\u503c\u7684\u6d88\u606f\u80af\u5b9a\u5411\u60a8\u6c47\u62a5\uff01");
            } else {
               GameScreen.showMessage(7, "\u5927\u4eba\u5149\u4e34\u6211\u7684\u9152\u9986\uff0c\u6709\u5931\u8fdc\u8fce\u3002");
            }
            break;
         case 40:
            if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(2, "\u95e8\u662f\u9501\u7684\uff0c\u867d\u7136\u6211\u8eab\u4e3a\u77e5\u53bf\uff0c\u4e5f\u4e0d\u80fd\u968f\u4fbf\u79c1\u5165\u6c11\u5b85\u3002");
            } else {
               GameScreen.showMessage(2, "\u95e8\u662f\u9501\u7684\uff0c\u770b\u6765\u5c4b\u5b50\u91cc\u6ca1\u6709\u4eba\u3002");
            }
            break;
         case 41:
            if (!GameScreen.mapFlags[0]) {
               if (!GameScreen.clueFound[36]) {
                  GameScreen.clueFound[36] = true;
                  textActive = true;
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\u60a8\u597d\uff01\u8001\u592b\u4eba\u6b7b\u7684\u5f53\u5929\u65e9\u6668\u6211\u770b\u5230\u4e86\u4f55\u5929\u4ec7\u5728\u674e\u5bb6\u5e84\u9644\u8fd1\u8d70\u52a8\uff01\u5e0c\u671b\u5bf9\u60a8\u7684\u5224\u6848\u6709\u5e2e\u52a9\uff01");
               } else if ((random.nextInt() >>> 1) % 2 == 0) {
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff0c\u8d70\u8fd9\u4e48\u6025\u5e72\u4ec0\u4e48\u53bb\u554a\uff0c\u662f\u4e0d\u662f\u54b1\u4eec\u53bf\u51fa\u4e86\u4ec0\u4e48\u4e8b\u60c5\u554a\uff1f");
               } else {
                  GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff0c\u770b\u5230\u6211\u5bb6\u7684\u5c0f\u5b9d\u4e86\u5417\uff0c\u8fd9\u5b69\u5b50\u53c8\u4e0d\u77e5\u9053\u8dd1\u5230\u54ea\u91cc\u53bb\u4e86\u3002");
               }
            } else if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff0c\u8d70\u8fd9\u4e48\u6025\u5e72\u4ec0\u4e48\u53bb\u554a\uff0c\u662f\u4e0d\u662f\u54b1\u4eec\u53bf\u51fa\u4e86\u4ec0\u4e48\u4e8b\u60c5\u554a\uff1f");
            } else {
               GameScreen.showMessage(-1, "\u5f20\u5927\u4eba\uff0c\u770b\u5230\u6211\u5bb6\u7684\u5c0f\u5b9d\u4e86\u5417\uff0c\u8fd9\u5b69\u5b50\u53c8\u4e0d\u77e5\u9053\u8dd1\u5230\u54ea\u91cc\u53bb\u4e86\u3002");
            }

            actors[5].active = false;
            return;
         case 42:
            if ((random.nextInt() >>> 1) % 2 == 0) {
               GameScreen.showMessage(-1, "\u563b\u563b\u2026\u2026\u771f\u597d\u73a9\u2026\u2026");
            } else {
               GameScreen.showMessage(-1, "\u9ed1\u80e1\u5b50\u53d4\u53d4\uff0c\u4f60\u8981\u548c\u6211\u73a9\u6349\u8ff7\u85cf\u5417\uff1f");
            }

            actors[7].active = false;
            return;
         case 43:
            GameScreen.showMessage(-1, "\u5927\u4eba\u597d\uff01");
            actors[4].active = false;
            actors[6].active = false;
      }
   }

   /**
    * Makes patrol decisions for every NPC and then steps and animates it. A decision is only made
    * between steps (animFrameIndex 0). Pattern 1 walks left and right, pattern 2 walks up and
    * down, and other patterns stand still. A free cell (0) starts a step. A cell equal to the
    * NPC's blockingTile starts a wait of 10 + randomInt(50) ticks, 10 to 59, counted in
    * prevFrameId up to animFrames, and then the NPC turns round. Any other code, such as 1 for the
    * hero or the map edge, just keeps the NPC waiting.
    */
   private void updateActors() {
      int nextAction = 0;
      if (actors != null && actors.length > 1) {
         for (int i = 1; i < actors.length; i++) {
            switch (actors[i].movePattern) {
               case 0:
               default:
                  break;
               case 1:
                  if (actors[i].animFrameIndex == 0) {
                     if (actors[i].direction == 2) {
                        nextAction = getNeighborTile(i, 2);
                        if (nextAction == 0) {
                           actors[i].targetTileX--;
                           actors[i].animFrameIndex = 0;
                           actors[i].direction = 2;
                           // movingFrames 2 makes animate change the frame on the first tick of
                           // the step, not the second.
                           actors[i].movingFrames = 2;
                        } else if (nextAction == actors[i].blockingTile) {
                           // An animFrames of 0 means no wait is running, so one is started.
                           // Example: randomInt gives 23, so animFrames is 33 and the NPC turns on
                           // the 33rd tick after that.
                           if (actors[i].animFrames == 0) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = (byte)(10 + randomInt(50));
                           } else if (++actors[i].prevFrameId >= actors[i].animFrames) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = 0;
                              actors[i].direction = 3;
                              actors[i].movingFrames = 2;
                           }
                        }
                     } else if (actors[i].direction == 3) {
                        nextAction = getNeighborTile(i, 3);
                        if (nextAction == 0) {
                           actors[i].targetTileX++;
                           actors[i].animFrameIndex = 0;
                           actors[i].direction = 3;
                           actors[i].movingFrames = 2;
                        } else if (nextAction == actors[i].blockingTile) {
                           if (actors[i].animFrames == 0) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = (byte)(10 + randomInt(50));
                           } else if (++actors[i].prevFrameId >= actors[i].animFrames) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = 0;
                              actors[i].direction = 2;
                              actors[i].movingFrames = 2;
                           }
                        }
                     }
                  }
                  break;
               case 2:
                  if (actors[i].animFrameIndex == 0) {
                     if (actors[i].direction == 0) {
                        nextAction = getNeighborTile(i, 0);
                        if (nextAction == 0) {
                           actors[i].targetTileY--;
                           actors[i].animFrameIndex = 0;
                           actors[i].direction = 0;
                           actors[i].movingFrames = 2;
                        } else if (nextAction == actors[i].blockingTile) {
                           if (actors[i].animFrames == 0) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = (byte)(10 + randomInt(50));
                           } else if (++actors[i].prevFrameId >= actors[i].animFrames) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = 0;
                              actors[i].direction = 1;
                              actors[i].movingFrames = 2;
                           }
                        }
                     } else if (actors[i].direction == 1) {
                        nextAction = getNeighborTile(i, 1);
                        if (nextAction == 0) {
                           actors[i].targetTileY++;
                           actors[i].animFrameIndex = 0;
                           actors[i].direction = 1;
                           actors[i].movingFrames = 2;
                        } else if (nextAction == actors[i].blockingTile) {
                           if (actors[i].animFrames == 0) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = (byte)(10 + randomInt(50));
                           } else if (++actors[i].prevFrameId >= actors[i].animFrames) {
                              actors[i].prevFrameId = 0;
                              actors[i].animFrames = 0;
                              actors[i].direction = 0;
                              actors[i].movingFrames = 2;
                           }
                        }
                     }
                  }
            }

            actors[i].update();
            actors[i].animate();
         }
      }
   }

   /**
    * Reads <name>.yhMmap, which holds 4 header bytes (width, height, tile width, tile height) and
    * then three layers of width * height bytes each in row-major order: ground, objects and cells.
    * It then reads <name>.yhMmapObj, which holds a count byte and then one length-prefixed image
    * name per decoration image. Everything built from the old map is replaced.
    */
   public final void loadMap(String mapName) {
      if (!GameScreen.menuOverDialog) {
         stopMusic();
      }

      // The loading flag and the synchronous serviceRepaints put the loading screen on display
      // before the slow reads start.
      GameCanvas.loading = true;
      gameCanvas.repaint();
      gameCanvas.serviceRepaints();
      // Copied before currentMapId changes, so the spawn table below can tell which map the hero
      // came from.
      previousMapId = currentMapId;

      try {
         DataInputStream dis = new DataInputStream(
            this.getClass().getResourceAsStream("/res/map/" + mapName + ".yhMmap")
         );
         mapWidth = dis.readByte();
         mapHeight = dis.readByte();
         tileWidth = dis.readByte();
         tileHeight = dis.readByte();
         // Dropping the old arrays and collecting before allocating lowers peak memory on small
         // heaps, because old and new map layers are never held together.
         if (groundTiles != null) {
            groundTiles = null;
            System.gc();
         }

         if (mapCells != null) {
            mapCells = null;
            System.gc();
         }

         groundTiles = new byte[mapWidth * mapHeight];
         mapCells = new byte[mapWidth * mapHeight];

         for (int i = 0; i < groundTiles.length; i++) {
            groundTiles[i] = dis.readByte();
         }

         // Object-layer values are 1-based decorImages indices and 0 means empty. The layer is
         // kept only in this method: it fills decorations and hiddenDecorTypes and is then
         // dropped.
         byte[] objLayer = new byte[mapWidth * mapHeight];

         for (int i = 0; i < objLayer.length; i++) {
            objLayer[i] = dis.readByte();
         }

         // A counting pass comes first so decorations can be allocated at its exact size before
         // the fill pass.
         int totalObjects = 0;

         for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
               if (objLayer[j + i * mapWidth] > 0) {
                  totalObjects++;
               }
            }
         }

         if (decorations != null) {
            decorations = null;
         }

         decorations = new byte[totalObjects][3];
         int decorIndex = 0;

         for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
               if (objLayer[j + i * mapWidth] > 0) {
                  decorations[decorIndex][0] = (byte)(objLayer[j + i * mapWidth] - 1);
                  decorations[decorIndex][1] = (byte)j;
                  decorations[decorIndex][2] = (byte)i;
                  decorIndex++;
               }
            }
         }

         byte markerCount = 0;
         byte hiddenObjectCount = 0;
         byte actorCount = 0;

         // Cell codes are counted so that markers, hiddenDecorTypes and actors can be sized: 3 is
         // a marker, 4 is a hidden decoration, and the odd codes 5 to 19 are NPCs.
         for (int i = 0; i < mapCells.length; i++) {
            mapCells[i] = dis.readByte();
            if (mapCells[i] == 3) {
               markerCount++;
            } else if (mapCells[i] == 4) {
               hiddenObjectCount++;
            } else if (mapCells[i] == 5
               || mapCells[i] == 7
               || mapCells[i] == 9
               || mapCells[i] == 11
               || mapCells[i] == 13
               || mapCells[i] == 15
               || mapCells[i] == 17
               || mapCells[i] == 19) {
               actorCount++;
            }
         }

         if (markers != null) {
            markers = null;
         }

         if (markerCount > 0) {
            markers = new byte[markerCount][2];
            // The counters are reset so they can serve as write indices in the scan below.
            markerCount = 0;
         }

         if (hiddenDecorTypes != null) {
            hiddenDecorTypes = null;
         }

         if (hiddenObjectCount > 0) {
            hiddenDecorTypes = new byte[hiddenObjectCount];
            hiddenObjectCount = 0;
         }

         // slot 0 is reserved for the hero
         actorCount = (byte)(actorCount + 1);
         if (actors != null) {
            actors = null;
            System.gc();
         }

         if (spriteImages != null) {
            spriteImages = null;
            System.gc();
         }

         // Index 0 holds the hero sprite and 1 to 8 hold NPC sprite IDs. spawnHero and spawnNpc
         // load each one only when its slot is null.
         spriteImages = new Image[9];
         actors = new Actor[actorCount];
         int actorIndex = 1;
         // Only these three names set currentMapId. Any other name keeps the previous ID.
         if (mapName.equals("map0")) {
            currentMapId = 0;
         } else if (mapName.equals("map1")) {
            currentMapId = 1;
         } else if (mapName.equals("map2")) {
            currentMapId = 2;
         }

         // This scan and the NPC scan below go column by column (x in the outer loop). NPC slots
         // are therefore numbered left to right and then top to bottom, and the storyEventId table
         // further down depends on that order.
         for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
               if (mapCells[i + j * mapWidth] == 3) {
                  markers[markerCount][0] = (byte)i;
                  markers[markerCount][1] = (byte)j;
                  markerCount++;
                  mapCells[i + j * mapWidth] = 0;
               } else if (mapCells[i + j * mapWidth] == 4) {
                  // The object layer at the same cell gives the image index. The whole image type
                  // is recorded, so every decoration using that image is treated as hidden, not
                  // only the one on this cell.
                  hiddenDecorTypes[hiddenObjectCount] = (byte)(objLayer[i + j * mapWidth] - 1);
                  hiddenObjectCount++;
                  mapCells[i + j * mapWidth] = 0;
               }
            }
         }

         if (resumeFromSave) {
            resumeFromSave = false;
            // Example with 16-pixel tiles: a hero saved at tile 10 had x = 160 + (16 - 20) = 156,
            // and 156 >> 4 = 9. Adding 1 gives tile 10 again, and y works the same way (178 >> 4 =
            // 11, plus 1 gives 12).
            spawnHero(saveX + 1, saveY + 1, 1);
            mapCells[saveX + 1 + (saveY + 1) * mapWidth] = 0;
            System.out.println(saveX);
            System.out.println(saveY);
         } else {
            // Entry points chosen by which map was left and which was entered. A new game has both
            // IDs at 0 and starts at 11,17 in map0. Pairs not listed place no hero.
            switch (previousMapId) {
               case 0:
                  switch (currentMapId) {
                     case 0:
                        spawnHero(11, 17, 1);
                        mapCells[11 + 17 * mapWidth] = 0;
                        break;
                     case 1:
                        spawnHero(15, 5, 1);
                        mapCells[15 + 5 * mapWidth] = 0;
                  }
                  break;
               case 1:
                  switch (currentMapId) {
                     case 0:
                        spawnHero(11, 23, 0);
                        mapCells[11 + 23 * mapWidth] = 0;
                        break;
                     case 2:
                        spawnHero(11, 23, 0);
                        mapCells[11 + 23 * mapWidth] = 0;
                  }
                  break;
               case 2:
                  switch (currentMapId) {
                     case 1:
                        spawnHero(30, 31, 2);
                        mapCells[30 + 31 * mapWidth] = 0;
                  }
            }
         }

         // Cell code c becomes an NPC with sprite ID (c - 3) / 2, so 5 gives 1 and 19 gives 8. The
         // cell is cleared first, so spawnNpc saves 0 as the code to restore when the NPC walks
         // away.
         for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
               switch (mapCells[i + j * mapWidth]) {
                  case 5:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 5, 1);
                     actorIndex++;
                     break;
                  case 7:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 7, 2);
                     actorIndex++;
                     break;
                  case 9:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 9, 3);
                     actorIndex++;
                     break;
                  case 11:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 11, 4);
                     actorIndex++;
                     break;
                  case 13:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 13, 5);
                     actorIndex++;
                     break;
                  case 15:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 15, 6);
                     actorIndex++;
                     break;
                  case 17:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 17, 7);
                     actorIndex++;
                     break;
                  case 19:
                     mapCells[i + j * mapWidth] = 0;
                     spawnNpc(i, j, actorIndex, 19, 8);
                     actorIndex++;
               }
            }
         }

         // Slot numbers here must match how many NPCs each map file contains and the column-major
         // spawn order. A change to a map's NPC layout changes which slot gets which event.
         if (mapName.equals("map0")) {
            actors[1].storyEventId = 22;
            actors[2].storyEventId = 22;
         } else if (mapName.equals("map1")) {
            actors[1].storyEventId = 23;
            actors[2].storyEventId = 24;
            actors[3].storyEventId = 25;
            actors[8].storyEventId = 26;
            actors[9].storyEventId = 27;
            actors[6].storyEventId = 43;
            actors[7].storyEventId = 42;
            actors[4].storyEventId = 43;
            actors[5].storyEventId = 41;
         } else if (mapName.equals("map2")) {
            actors[1].storyEventId = 28;
         }

         dis.close();
         dis = new DataInputStream(
            this.getClass().getResourceAsStream("/res/map/" + mapName + ".yhMmapObj")
         );
         // Each name is a length byte followed by that many bytes. The name "null" leaves an empty
         // slot whose size stays 0,0. All six special indices are reset to -1 first so none
         // carries over from the previous map.
         byte decor_pic_num = dis.readByte();
         if (decorImages != null) {
            decorImages = null;
         }

         if (decorSizes != null) {
            decorSizes = null;
         }

         lionIndex = -1;
         tableIndex = -1;
         postIndex = -1;
         residentIndex1 = -1;
         residentIndex2 = -1;
         residentIndex3 = -1;
         if (decor_pic_num > 0) {
            decorImages = new Image[decor_pic_num];
            decorSizes = new int[decor_pic_num][2];

            for (int i = 0; i < decorImages.length; i++) {
               byte nameLen = dis.readByte();
               byte[] path = new byte[nameLen];
               dis.read(path);
               String name = new String(path);
               if (name.equals("null")) {
                  decorImages[i] = null;
               } else {
                  decorImages[i] = ImageLoader.load(name + ".png");
                  decorSizes[i][0] = decorImages[i].getWidth();
                  decorSizes[i][1] = decorImages[i].getHeight();
               }

               if (name.equals("shizi")) {
                  lionIndex = (byte)i;
               } else if (name.equals("zhuozi")) {
                  tableIndex = (byte)i;
               } else if (name.equals("madai")) {
                  postIndex = (byte)i;
               } else if (name.equals("minju1")) {
                  residentIndex1 = (byte)i;
               } else if (name.equals("minju2")) {
                  residentIndex2 = (byte)i;
               } else if (name.equals("minju3")) {
                  residentIndex3 = (byte)i;
               }
            }
         }

         dis.close();
      } catch (Exception e) {
         System.out.println("load map error.");
         JnQsMidlet.reportError(e);
      }

      // map1 plays track 2, while map0 and map2 play track 1; returnToMenu uses track 0. Music is
      // left alone while the menu is open over the dialog screen.
      if (!GameScreen.menuOverDialog) {
         if (mapName.equals("map0")) {
            playMusic(1);
         } else if (mapName.equals("map1")) {
            playMusic(2);
         } else if (mapName.equals("map2")) {
            playMusic(1);
         }
      }

      GameCanvas.loading = false;
   }

   /**
    * The clip keeps the bar inside its own rectangle while it slides in from the left. Once
    * settled, the cursor sits at y = 335 - barHeight + 16 * index; with a 100-pixel bar, entry 2
    * is at y 267.
    */
   private void drawMenuBar(Graphics g) {
      g.setClip(menuX, 310 - menuBar.getHeight(), menuBar.getWidth(), menuBar.getHeight());
      g.drawImage(menuBar, menuX, 310, 36);
      if (menuX >= 0) {
         g.drawImage(logoImages[0], menuX + menuBar.getWidth(), 320, 36);
         g.drawImage(menuCursor, menuX + 10, 320 - menuBar.getHeight() - 10 + 10 + 15 + menuListCurrentIndex * 16, 20);
      } else {
         g.drawImage(logoImages[logoCurrentIndex], menuX + menuBar.getWidth(), 320, 36);
      }

      // The sound icon is a strip two 11-pixel cells tall seen through an 11x11 clip. With music
      // off the image is drawn 11 pixels higher, so its second cell shows.
      g.setClip(menuX + 29 + 15, 320 - menuBar.getHeight() + 10 + 53 - 10, 11, 11);
      g.drawImage(menuSoundOn, menuX + 29 + 15, 320 - menuBar.getHeight() + 10 + 53 - 10 - (GameCanvas.musicOn ? 0 : 1) * 11, 20);
   }

   /**
    * Handles input for the current gameState. Menu and help states clear inputAction after each
    * tick. In map walking the direction actions are left set, so the hero takes another step each
    * time the last one finishes, until inputAction changes.
    */
   private void handleMenuInput() {
      switch (gameState) {
         case 1:
            switch (inputAction) {
               case 3:
                  if (--menuListCurrentIndex < 0) {
                     menuListCurrentIndex = 0;
                  }
                  break;
               case 4:
                  if (++menuListCurrentIndex > 4) {
                     menuListCurrentIndex = 4;
                  }
                  break;
               // Fire and soft action 11 both confirm. The entries are: 0 resume, 1 save then
               // resume, 2 help pages, 3 toggle sound, 4 back to the title.
               case 5:
               case 11:
                  inputAction = 0;
                  GameScreen.inputCode = 0;
                  switch (menuListCurrentIndex) {
                     case 0:
                        GameCanvas.state = GameCanvas.previousState;
                        gameState = oldGameState;
                        GameScreen.menuOverDialog = false;
                        break;
                     case 1:
                        // dialogStep is lowered for the record, so that a continued game replays
                        // the current line, and put back afterwards for the running game.
                        byte dialogStep = GameScreen.dialogStep;
                        if (GameScreen.dialogStep > 0) {
                           GameScreen.dialogStep--;
                        }

                        saveGame();
                        GameScreen.dialogStep = dialogStep;
                        GameCanvas.state = GameCanvas.previousState;
                        gameState = oldGameState;
                        GameScreen.menuOverDialog = false;
                        break;
                     case 2:
                        gameState = 3;
                        textPageIndex = 0;
                        break;
                     case 3:
                        if (!GameScreen.menuOverDialog) {
                           stopMusic();
                        }

                        // Example: with music on, stopMusic stops the track, musicOn becomes false
                        // and playMusic does nothing. With music off, stopMusic does nothing,
                        // musicOn becomes true and the map's track starts.
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        if (!GameScreen.menuOverDialog) {
                           if (currentMapId == 1) {
                              playMusic(2);
                           } else {
                              playMusic(1);
                           }
                        }

                        GameCanvas.applySoundSettings();
                        break;
                     case 4:
                        returnToMenu();
                        GameScreen.menuOverDialog = false;
                  }
                  break;
               // This key leaves the menu for map walking, or, when it was opened over the dialog
               // screen, returns to the stored canvas state.
               case 12:
                  if (!GameScreen.menuOverDialog) {
                     gameState = 5;
                  } else {
                     GameCanvas.state = GameCanvas.previousState;
                     GameScreen.menuOverDialog = false;
                  }
            }

            inputAction = 0;
            break;
         case 2:
         case 4:
         default:
            break;
         case 3:
            // Left and right turn help pages and are clamped at both ends. Action 12 goes back to
            // the menu.
            if (inputAction == 1) {
               if (--textPageIndex < 0) {
                  textPageIndex = 0;
               }
            } else if (inputAction == 2) {
               if (++textPageIndex >= Text.pages.length) {
                  textPageIndex = (byte)(Text.pages.length - 1);
               }
            } else if (inputAction == 12) {
               gameState = 1;
            }

            inputAction = 0;
            break;
         case 5:
            // cell codes: 0 and even 6..20 are walkable, 1 is blocked or occupied, above 1 is a story trigger
            switch (inputAction) {
               case 1:
                  // Moves are only accepted between steps. While animFrameIndex is above 0 the key
                  // is ignored, and because inputAction stays set it is retried next tick.
                  if (actors[0].animFrameIndex == 0) {
                     checkNeighborTile(2);
                     if (nextTile == 0 || nextTile >= 6 && nextTile <= 20 && nextTile % 2 == 0) {
                        actors[0].targetTileX--;
                        actors[0].animFrameIndex = 0;
                        actors[0].direction = 2;
                        actors[0].movingFrames = 2;
                     } else if (nextTile == 1) {
                        // A code of 1 may be an actor or the map edge. The loop looks for an actor
                        // standing exactly in the target cell that has an event and is not active.
                        // The hero's own slot never matches, because it is never in its neighbour
                        // cell.
                        if (actors.length > 1) {
                           for (int i = 0; i < actors.length; i++) {
                              if (actors[i].tileX == actors[0].tileX - 1
                                 && actors[i].tileY == actors[0].tileY
                                 && !actors[i].active
                                 && actors[i].storyEventId != 0) {
                                 actors[i].active = true;
                                 triggerStoryEvent(actors[i].storyEventId);
                                 actors[0].direction = 2;
                                 // The hero turns toward the NPC and shows the first frame for
                                 // that direction without moving.
                                 actors[0].animFrame = actors[0].leftFrames[0];
                                 break;
                              }
                           }
                        }
                     } else if (nextTile > 1) {
                        triggerStoryEvent(nextTile);
                     }
                  }
                  break;
               case 2:
                  if (actors[0].animFrameIndex == 0) {
                     checkNeighborTile(3);
                     if (nextTile == 0 || nextTile >= 6 && nextTile <= 20 && nextTile % 2 == 0) {
                        actors[0].targetTileX++;
                        actors[0].animFrameIndex = 0;
                        actors[0].direction = 3;
                        actors[0].movingFrames = 2;
                     } else if (nextTile == 1) {
                        if (actors.length > 1) {
                           for (int i = 0; i < actors.length; i++) {
                              if (actors[i].tileX == actors[0].tileX + 1
                                 && actors[i].tileY == actors[0].tileY
                                 && !actors[i].active
                                 && actors[i].storyEventId != 0) {
                                 actors[i].active = true;
                                 triggerStoryEvent(actors[i].storyEventId);
                                 actors[0].direction = 3;
                                 actors[0].animFrame = actors[0].rightFrames[0];
                                 break;
                              }
                           }
                        }
                     } else if (nextTile > 1) {
                        triggerStoryEvent(nextTile);
                     }
                  }
                  break;
               case 3:
                  if (actors[0].animFrameIndex == 0) {
                     checkNeighborTile(0);
                     if (nextTile == 0 || nextTile >= 6 && nextTile <= 20 && nextTile % 2 == 0) {
                        actors[0].targetTileY--;
                        actors[0].animFrameIndex = 0;
                        actors[0].direction = 0;
                        actors[0].movingFrames = 2;
                     } else if (nextTile == 1) {
                        if (actors.length > 1) {
                           for (int i = 0; i < actors.length; i++) {
                              if (actors[i].tileX == actors[0].tileX
                                 && actors[i].tileY == actors[0].tileY - 1
                                 && !actors[i].active
                                 && actors[i].storyEventId != 0) {
                                 actors[i].active = true;
                                 triggerStoryEvent(actors[i].storyEventId);
                                 actors[0].direction = 0;
                                 actors[0].animFrame = actors[0].upFrames[0];
                                 break;
                              }
                           }
                        }
                     } else if (nextTile > 1) {
                        triggerStoryEvent(nextTile);
                     }
                  }
                  break;
               case 4:
                  if (actors[0].animFrameIndex == 0) {
                     checkNeighborTile(1);
                     if (nextTile == 0 || nextTile >= 6 && nextTile <= 20 && nextTile % 2 == 0) {
                        actors[0].targetTileY++;
                        actors[0].animFrameIndex = 0;
                        actors[0].direction = 1;
                        actors[0].movingFrames = 2;
                     } else if (nextTile == 1) {
                        if (actors.length > 1) {
                           for (int i = 0; i < actors.length; i++) {
                              if (actors[i].tileX == actors[0].tileX
                                 && actors[i].tileY == actors[0].tileY + 1
                                 && !actors[i].active
                                 && actors[i].storyEventId != 0) {
                                 actors[i].active = true;
                                 triggerStoryEvent(actors[i].storyEventId);
                                 actors[0].direction = 1;
                                 actors[0].animFrame = actors[0].downFrames[0];
                                 break;
                              }
                           }
                        }
                     } else if (nextTile > 1) {
                        triggerStoryEvent(nextTile);
                     }
                  }
                  break;
               // Fire only talks to an actor in the cell the hero faces. Codes of 2 or more are
               // not triggered by fire; walking into them triggers them.
               case 5:
                  checkNeighborTile(actors[0].direction);
                  if (nextTile == 1) {
                     switch (actors[0].direction) {
                        case 0:
                           if (actors.length > 1) {
                              for (int i = 0; i < actors.length; i++) {
                                 if (actors[i].tileX == actors[0].tileX
                                    && actors[i].tileY == actors[0].tileY - 1
                                    && !actors[i].active
                                    && actors[i].storyEventId != 0) {
                                    actors[i].active = true;
                                    triggerStoryEvent(actors[i].storyEventId);
                                    actors[0].direction = 0;
                                    actors[0].animFrame = actors[0].upFrames[0];
                                    break;
                                 }
                              }
                           }
                           break;
                        case 1:
                           if (actors.length > 1) {
                              for (int i = 0; i < actors.length; i++) {
                                 if (actors[i].tileX == actors[0].tileX
                                    && actors[i].tileY == actors[0].tileY + 1
                                    && !actors[i].active
                                    && actors[i].storyEventId != 0) {
                                    actors[i].active = true;
                                    triggerStoryEvent(actors[i].storyEventId);
                                    actors[0].direction = 1;
                                    actors[0].animFrame = actors[0].downFrames[0];
                                    break;
                                 }
                              }
                           }
                           break;
                        case 2:
                           if (actors.length > 1) {
                              for (int i = 0; i < actors.length; i++) {
                                 if (actors[i].tileX == actors[0].tileX - 1
                                    && actors[i].tileY == actors[0].tileY
                                    && !actors[i].active
                                    && actors[i].storyEventId != 0) {
                                    actors[i].active = true;
                                    triggerStoryEvent(actors[i].storyEventId);
                                    actors[0].direction = 2;
                                    actors[0].animFrame = actors[0].leftFrames[0];
                                    break;
                                 }
                              }
                           }
                           break;
                        case 3:
                           if (actors.length > 1) {
                              for (int i = 0; i < actors.length; i++) {
                                 if (actors[i].tileX == actors[0].tileX + 1
                                    && actors[i].tileY == actors[0].tileY
                                    && !actors[i].active
                                    && actors[i].storyEventId != 0) {
                                    actors[i].active = true;
                                    triggerStoryEvent(actors[i].storyEventId);
                                    actors[0].direction = 3;
                                    actors[0].animFrame = actors[0].rightFrames[0];
                                    break;
                                 }
                              }
                           }
                      }
                  }

                  inputAction = 0;
                  break;
               case 11:
                  openMenu();
            }
      }
   }

   /**
    * Same cell lookup as checkNeighborTile, but for any actor slot, and it returns the code.
    * Off-map neighbours and unknown directions give 1, so NPCs never walk off the grid.
    */
   private byte getNeighborTile(int actorIndex, int direction) {
      switch (direction) {
         case 0:
            if (actors[actorIndex].tileY - 1 < 0) {
               return 1;
            }

            return mapCells[actors[actorIndex].tileX + (actors[actorIndex].tileY - 1) * mapWidth];
         case 1:
            if (actors[actorIndex].tileY + 1 >= mapHeight) {
               return 1;
            }

            return mapCells[actors[actorIndex].tileX + (actors[actorIndex].tileY + 1) * mapWidth];
         case 2:
            if (actors[actorIndex].tileX - 1 < 0) {
               return 1;
            }

            return mapCells[actors[actorIndex].tileX - 1 + actors[actorIndex].tileY * mapWidth];
         case 3:
            if (actors[actorIndex].tileX + 1 >= mapWidth) {
               return 1;
            }

            return mapCells[actors[actorIndex].tileX + 1 + actors[actorIndex].tileY * mapWidth];
         default:
            return 1;
      }
   }

   private void loadItemImage() {
      // The old picture is released before the new one is loaded, so the two never take memory at
      // the same time.
      itemImage = null;
      System.gc();
      switch (itemImageId) {
         case 0:
            itemImage = ImageLoader.load("jiuguan.png");
            break;
         case 1:
            itemImage = ImageLoader.load("lvguan.png");
            break;
         case 2:
            itemImage = ImageLoader.load("yao.png");
      }

      gameState = 4;
   }

   /**
    * Ground tiles are drawn in world coordinates under a camera translation, over the visible
    * range plus a margin. Example with cameraX 100 and tileWidth 16: startX = 6 - 1 = 5 and endX =
    * 5 + 15 + 3 = 23, then clamped to mapWidth - 1.
    */
   private void drawGround(Graphics g) {
      g.translate(-cameraX, -cameraY);
      int startX = Math.abs(cameraX) / tileWidth - 1;
      int startY = Math.abs(cameraY) / tileHeight - 1;
      startX = Math.max(0, startX);
      startY = Math.max(0, startY);
      int endX = startX + 240 / tileWidth + 3;
      int endY = startY + 320 / tileHeight + 2;
      endX = Math.min(endX, mapWidth - 1);
      endY = Math.min(endY, mapHeight - 1);
      int tmpTile = 0;

      for (int i = startX; i <= endX; i++) {
         for (int j = startY; j <= endY; j++) {
            if (groundTiles[i + j * mapWidth] != 0) {
               tmpTile = groundTiles[i + j * mapWidth];
               tmpTile--;
               g.drawImage(tileImages[tmpTile], i * tileWidth, j * tileHeight, 20);
            }
         }
      }

      // The translation and clip are undone here, because hidden decorations and everything in
      // drawEntities subtract the camera themselves.
      g.translate(cameraX, cameraY);
      g.setClip(0, 0, 240, 320);
      if (hiddenDecorTypes != null && decorations != null) {
         for (int i = 0; i < hiddenDecorTypes.length; i++) {
            for (int j = 0; j < decorations.length; j++) {
               // Bounding-box test against the 240x320 view. A decoration counts as visible if any
               // part of its image overlaps the view, not only its anchor cell.
               if (hiddenDecorTypes[i] == decorations[j][0]
                  && decorations[j][1] * tileWidth + decorSizes[decorations[j][0]][0] >= Math.abs(cameraX)
                  && decorations[j][1] * tileWidth <= Math.abs(cameraX) + 240
                  && decorations[j][2] * tileHeight + decorSizes[decorations[j][0]][1] >= Math.abs(cameraY)
                  && decorations[j][2] * tileHeight <= Math.abs(cameraY) + 320) {
                  g.drawImage(decorImages[decorations[j][0]], decorations[j][1] * tileWidth - cameraX, decorations[j][2] * tileHeight - cameraY, 20);
               }
            }
         }
      }
   }

   /**
    * The first pass only counts visible, non-hidden decorations and actors, so drawOrder can be
    * allocated at its exact size. The second pass fills it using the same tests, so the two passes
    * must stay in step.
    */
   private void drawEntities(Graphics g) {
      int entityCount = 0;
      int tmpi = 0;
      boolean notHidden = true;

      for (int i = decorations.length - 1; i >= 0; i--) {
         if (hiddenDecorTypes != null) {
            for (int j = 0; j < hiddenDecorTypes.length; j++) {
               if (hiddenDecorTypes[j] == decorations[i][0]) {
                  notHidden = false;
               }
            }
         }

         if (notHidden
            && decorations[i][1] * tileWidth + decorSizes[decorations[i][0]][0] >= Math.abs(cameraX)
            && decorations[i][1] * tileWidth <= Math.abs(cameraX) + 240
            && decorations[i][2] * tileHeight + decorSizes[decorations[i][0]][1] >= Math.abs(cameraY)
            && decorations[i][2] * tileHeight <= Math.abs(cameraY) + 320) {
            entityCount++;
         }

         notHidden = true;
      }

      for (int i = 0; i < actors.length; i++) {
         if (actors[i].x + actors[i].spriteW >= Math.abs(cameraX)
            && actors[i].x <= Math.abs(cameraX) + 240
            && actors[i].y + actors[i].spriteH >= Math.abs(cameraY)
            && actors[i].y <= Math.abs(cameraY) + 320) {
            entityCount++;
         }
      }

      drawOrder = new int[entityCount][3];
      entityCount = 0;
      notHidden = true;

      // tall decorations are sorted by a raised baseline, then shifted back when drawn
      for (int i = decorations.length - 1; i >= 0; i--) {
         if (hiddenDecorTypes != null) {
            for (int j = 0; j < hiddenDecorTypes.length; j++) {
               if (hiddenDecorTypes[j] == decorations[i][0]) {
                  notHidden = false;
               }
            }
         }

         if (notHidden
            && decorations[i][1] * tileWidth + decorSizes[decorations[i][0]][0] >= Math.abs(cameraX)
            && decorations[i][1] * tileWidth <= Math.abs(cameraX) + 240
            && decorations[i][2] * tileHeight + decorSizes[decorations[i][0]][1] >= Math.abs(cameraY)
            && decorations[i][2] * tileHeight <= Math.abs(cameraY) + 320) {
            drawOrder[entityCount][0] = i;
            drawOrder[entityCount][1] = decorations[i][1] * tileWidth;
            drawOrder[entityCount][2] = decorations[i][2] * tileHeight;
            if (lionIndex != -1 && decorations[i][0] == lionIndex) {
               // Worked order: a decoration using lionIndex at tile row 10 with 16-pixel tiles
               // sorts at 160 - 47 = 113. An actor at y 170 sorts at 170 - 56 = 114, so the actor
               // is drawn later and appears in front.
               drawOrder[entityCount][2] -= 47;
            } else if (tableIndex != -1 && decorations[i][0] == tableIndex) {
               drawOrder[entityCount][2] -= 57;
            } else if (postIndex != -1 && decorations[i][0] == postIndex) {
               drawOrder[entityCount][2] -= 35;
            } else if (residentIndex1 != -1 && decorations[i][0] == residentIndex1) {
               drawOrder[entityCount][2] -= 21;
            } else if (residentIndex2 != -1 && decorations[i][0] == residentIndex2) {
               drawOrder[entityCount][2] -= 25;
            } else if (residentIndex3 != -1 && decorations[i][0] == residentIndex3) {
               drawOrder[entityCount][2] -= 25;
            }

            entityCount++;
         }

         notHidden = true;
      }

      // actors are stored with an offset of 50 to tell them apart from decorations
      for (int i = actors.length - 1; i >= 0; i--) {
         if (actors[i].x + actors[i].spriteW >= Math.abs(cameraX)
            && actors[i].x <= Math.abs(cameraX) + 240
            && actors[i].y + actors[i].spriteH >= Math.abs(cameraY)
            && actors[i].y <= Math.abs(cameraY) + 320) {
            drawOrder[entityCount][0] = i + 50;
            drawOrder[entityCount][1] = actors[i].x;
            drawOrder[entityCount][2] = actors[i].y - 56;
            entityCount++;
         }
      }

      // Bubble sort by the sort Y, ascending, so lower rows are drawn last and on top. Only a
      // strictly larger key causes a swap, so equal keys keep insertion order, with decorations
      // before actors.
      for (int i = 1; i < drawOrder.length; i++) {
         for (int j = 0; j < drawOrder.length - i; j++) {
            if (drawOrder[j][2] > drawOrder[j + 1][2]) {
               tmpi = drawOrder[j][0];
               drawOrder[j][0] = drawOrder[j + 1][0];
               drawOrder[j + 1][0] = tmpi;
               tmpi = drawOrder[j][1];
               drawOrder[j][1] = drawOrder[j + 1][1];
               drawOrder[j + 1][1] = tmpi;
               tmpi = drawOrder[j][2];
               drawOrder[j][2] = drawOrder[j + 1][2];
               drawOrder[j + 1][2] = tmpi;
            }
         }
      }

      for (int i = 0; i < drawOrder.length; i++) {
         if (drawOrder[i][0] >= 50) {
            actors[drawOrder[i][0] - 50].draw(g);
         } else {
            g.setClip(0, 0, 240, 320);
            // Each offset taken away for sorting is added back here, so the image is drawn at its
            // real tile position.
            if (lionIndex != -1 && decorations[drawOrder[i][0]][0] == lionIndex) {
               drawOrder[i][2] += 47;
            } else if (tableIndex != -1 && decorations[drawOrder[i][0]][0] == tableIndex) {
               drawOrder[i][2] += 57;
            } else if (postIndex != -1 && decorations[drawOrder[i][0]][0] == postIndex) {
               drawOrder[i][2] += 35;
            } else if (residentIndex1 != -1 && decorations[drawOrder[i][0]][0] == residentIndex1) {
               drawOrder[i][2] += 21;
            } else if (residentIndex2 != -1 && decorations[drawOrder[i][0]][0] == residentIndex2) {
               drawOrder[i][2] += 25;
            } else if (residentIndex3 != -1 && decorations[drawOrder[i][0]][0] == residentIndex3) {
               drawOrder[i][2] += 25;
            }

            g.drawImage(decorImages[decorations[drawOrder[i][0]][0]], drawOrder[i][1] - cameraX, drawOrder[i][2] - cameraY, 20);
         }
      }

      // Marker cells repaint their ground tile over all sprites and decorations drawn before, so
      // anything passing over such a cell is covered by it.
      if (markers != null) {
         for (int i = 0; i < markers.length; i++) {
            if (groundTiles[markers[i][0] + markers[i][1] * mapWidth] != 0) {
               int tmpTile = groundTiles[markers[i][0] + markers[i][1] * mapWidth];
               tmpTile--;
               g.drawImage(tileImages[tmpTile], markers[i][0] * tileWidth - cameraX, markers[i][1] * tileHeight - cameraY, 20);
            }
         }
      }
   }

   /**
    * The range is forced into 1 to 100, with 0 or negative becoming 10. The remainder's magnitude
    * is then below range. randomInt(50) gives 0 to 49.
    */
   private byte randomInt(int range) {
      if (range > 100) {
         range = 100;
      } else if (range <= 0) {
         range = 10;
      }

      return (byte)Math.abs(random.nextInt() % range);
   }

   /**
    * Drops every image reference and then collects. The map IDs are also reset to 0, so the next
    * new game enters map0 as if coming from map0 and starts at 11,17.
    */
   public final void releaseImages() {
      tileImageSrc = null;
      if (tileImages != null) {
         for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
         }
      }

      if (decorImages != null) {
         for (int i = 0; i < decorImages.length; i++) {
            decorImages[i] = null;
         }
      }

      if (spriteImages != null) {
         for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
         }
      }

      if (logoImages != null) {
         for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = null;
         }
      }

      itemImage = null;
      menuBar = null;
      menuCursor = null;
      menuSoundOn = null;
      menuTitle = null;
      previousMapId = 0;
      currentMapId = 0;
      System.gc();
   }

   /**
    * Reads record 1 of the store "jnGame" into GameScreen and the statics, and returns false when
    * the store is empty or anything fails. Layout: bytes 0 to 40 hold clue flags as 1 or 0; 41 to
    * 44 progress, phase, dialog step and branch flag; 45 and 46 the puzzle flags; 47 and 48 the map
    * IDs; 49 and 50 the states; 51 the menu-over-dialog flag; 52 to 55 scene, screen state, evidence
    * tries and question; 56 and 57 the hero position.
    */
   public static boolean loadGame() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("jnGame", true);
         // The store is created if it does not exist, so a first run finds zero records and
         // returns false.
         if (rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return false;
         } else {
            byte[] data = rs.getRecord(1);

            // Only a byte equal to 1 counts as true. Any other value, including a corrupt one,
            // clears the flag.
            for (int i = 0; i < 41; i++) {
               if (data[i] == 1) {
                  GameScreen.clueFound[i] = true;
               } else {
                  GameScreen.clueFound[i] = false;
               }
            }

            GameScreen.storyStep = data[41];
            GameScreen.phase = data[42];
            GameScreen.dialogStep = data[43];
            GameScreen.branchFlag = data[44];
            if (data[45] == 1) {
               GameScreen.mapFlags[0] = true;
            } else {
               GameScreen.mapFlags[0] = false;
            }

            if (data[46] == 1) {
               GameScreen.mapFlags[1] = true;
            } else {
               GameScreen.mapFlags[1] = false;
            }

            currentMapId = data[47];
            previousMapId = data[48];
            gameState = data[49];
            oldGameState = data[50];
            if (data[51] == 1) {
               GameScreen.menuOverDialog = true;
            } else {
               GameScreen.menuOverDialog = false;
            }

            GameScreen.sceneType = data[52];
            GameScreen.screenState = data[53];
            GameScreen.askCount = data[54];
            GameScreen.evidenceQuestion = data[55];
            saveX = data[56];
            saveY = data[57];
            rs.closeRecordStore();
            System.gc();
            return true;
         }
      } catch (Exception e) {
         System.out.println("load save is Error:");
         e.printStackTrace();
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception closeError) {
         }

         return false;
      }
   }

   /**
    * Writes the same layout loadGame reads. Record 1 is added on the first save and overwritten
    * afterwards. A failure is only printed, and the menu still resumes as if saving had worked.
    */
   private void saveGame() {
      RecordStore rs = null;
      byte[] data = new byte[58];

      try {
         rs = RecordStore.openRecordStore("jnGame", true);

         for (int i = 0; i < 41; i++) {
            if (GameScreen.clueFound[i]) {
               data[i] = 1;
            } else {
               data[i] = 0;
            }
         }

         data[41] = GameScreen.storyStep;
         data[42] = GameScreen.phase;
         data[43] = GameScreen.dialogStep;
         data[44] = GameScreen.branchFlag;
         if (GameScreen.mapFlags[0]) {
            data[45] = 1;
         } else {
            data[45] = 0;
         }

         if (GameScreen.mapFlags[1]) {
            data[46] = 1;
         } else {
            data[46] = 0;
         }

         data[47] = currentMapId;
         data[48] = previousMapId;
         data[49] = gameState;
         // 5 is stored in place of the real oldGameState, so resuming from the menu after a load
         // always returns to map walking.
         data[50] = 5;
         if (GameScreen.menuOverDialog) {
            data[51] = 1;
         } else {
            data[51] = 0;
         }

         data[52] = GameScreen.sceneType;
         data[53] = GameScreen.screenState;
         data[54] = GameScreen.askCount;
         data[55] = GameScreen.evidenceQuestion;
         // Pixel position shifted right by 4 (divided by 16). loadMap adds 1 back when it spawns
         // the hero.
         data[56] = (byte)(actors[0].x >> 4);
         data[57] = (byte)(actors[0].y >> 4);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }

         rs.closeRecordStore();
         System.gc();
      } catch (Exception e) {
         System.out.println("write save is Error:");
         e.printStackTrace();
      }
   }

   /**
    * Order matters: the map must be loaded before sliceTiles, because the tile size comes from the
    * map header. The actors must exist before the camera is centred on slot 0.
    */
   private void initGameplay() {
      menuTitle = ImageLoader.load("gameMenuStr.png");
      menuBar = ImageLoader.load("gameMenu.png");
      menuCursor = ImageLoader.load("gamePoint.png");
      menuSoundOn = ImageLoader.load("gameMusicStr.png");
      logoImages = new Image[2];
      logoImages[0] = ImageLoader.load("logo2_1.png");
      logoImages[1] = ImageLoader.load("logo2_2.png");
      if (!GameFlags.resumeRequested) {
         loadMap("map0");
      } else if (GameFlags.resumeRequested) {
         GameFlags.resumeRequested = false;
         resumeFromSave = true;
         loadMap("map" + currentMapId);
      } else {
         loadMap("map0");
      }

      sliceTiles();
      cameraX = actors[0].x - 120;
      cameraX = cameraX < 0 ? 0 : cameraX;
      cameraY = actors[0].y - 160;
      cameraY = cameraY < 0 ? 0 : cameraY;
      if (cameraX > mapWidth * tileWidth - 240) {
         cameraX = mapWidth * tileWidth - 240;
      }

      if (cameraY > mapHeight * tileHeight - 320) {
         cameraY = mapHeight * tileHeight - 320;
      }

      gameState = 5;
      // A pending fire action makes the first walking tick run the talk check for the cell the
      // hero faces.
      inputAction = 5;
   }

   /**
    * Clears scene and map images, switches the canvas to state 1, sets inputAction 2 and starts
    * track 0. Then it runs one world update at once, while gameState is still the menu.
    */
   public final void returnToMenu() {
      gameCanvas.screen.unloadScene();
      releaseImages();
      GameCanvas.state = 1;
      gameCanvas.world.inputAction = 2;
      stopMusic();
      playMusic(0);
      gameCanvas.world.update();
   }

   /**
    * Sets the slide-in start values and saves both the canvas state and gameState so the resume
    * entry can restore them. The static gameState then switches to the menu.
    */
   public static void openMenu() {
      menuListCurrentIndex = 0;
      logoDelay = 0;
      logoCurrentIndex = 0;
      menuX = -74;
      inputAction = 0;
      GameCanvas.previousState = GameCanvas.state;
      GameCanvas.state = 2;
      oldGameState = gameState;
      gameState = 1;
   }

   /**
    * Cuts tile.png into tiles from left to right, then top to bottom. Example: a 128x64 sheet with
    * 16-pixel tiles gives 8 * 4 = 32 tiles, and tile 10 is cut from column 2, row 1, which is x
    * 32, y 16. The sheet is dropped after cutting, so only the separate tiles stay in memory.
    */
   private void sliceTiles() {
      tileImageSrc = ImageLoader.load("tile.png");
      tileImages = new Image[tileImageSrc.getWidth() / tileWidth * (tileImageSrc.getHeight() / tileHeight)];

      for (int i = 0; i < tileImages.length; i++) {
         int tmpx = i % (tileImageSrc.getWidth() / tileWidth);
         tmpx *= tileWidth;
         int tmpy = i / (tileImageSrc.getWidth() / tileWidth);
         tmpy *= tileHeight;
         tileImages[i] = Image.createImage(tileWidth, tileHeight);
         Graphics g = tileImages[i].getGraphics();
         g.drawImage(tileImageSrc, -tmpx, -tmpy, 20);
      }

      tileImageSrc = null;
      System.gc();
   }

   /**
    * Returns false when loadMap has not allocated actors and spriteImages. The frame ranges index
    * one strip of hero frames: up 0 to 2, down 3 to 5, left 6 to 8, right 9 to 11.
    */
   private boolean spawnHero(int spawnTileX, int spawnTileY, int direction) {
      if (actors != null && spriteImages != null) {
         if (actors[0] == null) {
            actors[0] = new Actor();
         }

         if (spriteImages[0] == null) {
            spriteImages[0] = ImageLoader.load("hero.png");
         }

         System.out.println();
         actors[0].tileX = (byte)spawnTileX;
         actors[0].targetTileX = (byte)spawnTileX;
         actors[0].tileY = (byte)spawnTileY;
         actors[0].targetTileY = (byte)spawnTileY;
         System.out.println(actors[0].tileX);
         System.out.println(actors[0].tileY);
         actors[0].spriteW = 20;
         actors[0].spriteH = 30;
         actors[0].direction = (byte)direction;
         // The sprite is aligned to the right and bottom edges of its cell. With 16-pixel tiles
         // and a 20x30 hero at tile 10,12: x = 160 - 4 = 156 and y = 192 + 16 - 30 = 178.
         actors[0].x = actors[0].tileX * tileWidth + (tileWidth - actors[0].spriteW);
         actors[0].y = actors[0].tileY * tileHeight + tileHeight - actors[0].spriteH;

         actors[0].upFrames = new byte[]{0, 2};
         actors[0].downFrames = new byte[]{3, 5};
         actors[0].leftFrames = new byte[]{6, 8};
         actors[0].rightFrames = new byte[]{9, 11};
         // The cell's code is saved before it is set to 1, so Actor.update can put it back when
         // the hero steps away.
         actors[0].lastCollisionTile = mapCells[actors[0].tileX + actors[0].tileY * mapWidth];
         actors[0].lastCollisionX = actors[0].tileX;
         actors[0].lastCollisionY = actors[0].tileY;
         mapCells[actors[0].tileX + actors[0].tileY * mapWidth] = 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * movePattern here is the map cell code (5 to 19), which is turned into a size, a real movement
    * pattern, a starting direction and a blockingTile of code + 1. The image file is npc<spriteID
    * - 1>.png, loaded once per sprite ID.
    */
   private boolean spawnNpc(int spawnTileX, int spawnTileY, int slot, int movePattern, int spriteID) {
      if (actors != null && spriteImages != null) {
         if (slot >= actors.length) {
            return false;
         }

         if (actors[slot] == null) {
            actors[slot] = new Actor();
         }

         if (spriteImages[spriteID] == null) {
            spriteImages[spriteID] = ImageLoader.load("npc" + (spriteID - 1) + ".png");
         }

         actors[slot].spriteID = (byte)spriteID;
         actors[slot].tileX = (byte)spawnTileX;
         actors[slot].targetTileX = (byte)spawnTileX;
         actors[slot].tileY = (byte)spawnTileY;
         actors[slot].targetTileY = (byte)spawnTileY;
         // Horizontal walkers use 0 to 2 for left and 3 to 5 for right. Vertical walkers use 3 to
         // 5 for up and 0 to 2 for down.
         byte[] leftOrDownFrames = {0, 2};
         byte[] rightOrUpFrames = {3, 5};
         switch (movePattern) {
            case 5:
               actors[slot].spriteW = 13;
               actors[slot].spriteH = 27;
               actors[slot].blockingTile = 6;
               actors[slot].movePattern = 1;
               actors[slot].direction = 2;
               actors[slot].leftFrames = leftOrDownFrames;
               actors[slot].rightFrames = rightOrUpFrames;
               break;
            case 7:
               actors[slot].spriteW = 13;
               actors[slot].spriteH = 27;
               actors[slot].blockingTile = 8;
               actors[slot].movePattern = 1;
               actors[slot].direction = 3;
               actors[slot].leftFrames = leftOrDownFrames;
               actors[slot].rightFrames = rightOrUpFrames;
               break;
            case 9:
               actors[slot].spriteW = 23;
               actors[slot].spriteH = 29;
               actors[slot].blockingTile = 10;
               actors[slot].movePattern = 2;
               actors[slot].direction = 0;
               actors[slot].upFrames = rightOrUpFrames;
               actors[slot].downFrames = leftOrDownFrames;
               break;
            case 11:
               actors[slot].spriteW = 23;
               actors[slot].spriteH = 29;
               actors[slot].blockingTile = 12;
               actors[slot].movePattern = 2;
               actors[slot].direction = 1;
               actors[slot].upFrames = rightOrUpFrames;
               actors[slot].downFrames = leftOrDownFrames;
               break;
            case 13:
               actors[slot].spriteW = 13;
               actors[slot].spriteH = 20;
               actors[slot].blockingTile = 14;
               actors[slot].movePattern = 2;
               actors[slot].direction = 0;
               actors[slot].upFrames = rightOrUpFrames;
               actors[slot].downFrames = leftOrDownFrames;
               break;
            case 15:
               actors[slot].spriteW = 13;
               actors[slot].spriteH = 27;
               actors[slot].blockingTile = 16;
               actors[slot].movePattern = 2;
               actors[slot].direction = 1;
               actors[slot].upFrames = rightOrUpFrames;
               actors[slot].downFrames = leftOrDownFrames;
               break;
            // Codes 17 and 19 get pattern 3, which updateActors never moves. They get no frame
            // arrays, and animate's idle branch checks for null.
            case 17:
               actors[slot].spriteW = 17;
               actors[slot].spriteH = 26;
               actors[slot].movePattern = 3;
               actors[slot].direction = 1;
               break;
            case 19:
               actors[slot].spriteW = 21;
               actors[slot].spriteH = 30;
               actors[slot].movePattern = 3;
               actors[slot].direction = 1;
         }

         actors[slot].x = actors[slot].tileX * tileWidth + (tileWidth - actors[slot].spriteW);
         actors[slot].y = actors[slot].tileY * tileHeight + tileHeight - actors[slot].spriteH;
         actors[slot].lastCollisionTile = mapCells[actors[slot].tileX + actors[slot].tileY * mapWidth];
         actors[slot].lastCollisionX = actors[slot].tileX;
         actors[slot].lastCollisionY = actors[slot].tileY;
         mapCells[actors[slot].tileX + actors[slot].tileY * mapWidth] = 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A hero or NPC. tileX and tileY are the logical cell, which changes at the start of a step,
    * while x and y are the pixel position. targetTileX and targetTileY are set by input or patrol
    * logic. animFrameIndex is 0 at rest and 1 to 4 while stepping. active, when true, freezes
    * update and animate.
    */
   public final class Actor {
      public byte spriteID;
      public byte spriteW;
      public byte spriteH;
      public byte animFrame;
      public byte movingFrames;
      public byte tileX;
      public byte tileY;
      public byte targetTileX;
      public byte targetTileY;
      public byte animFrameIndex;
      public byte direction;
      public int x;
      public int y;
      public byte[] leftFrames;
      public byte[] rightFrames;
      public byte[] upFrames;
      public byte[] downFrames;
      public byte movePattern;
      public byte storyEventId;
      public byte blockingTile;
      public byte prevFrameId;
      public byte animFrames;
      public byte lastCollisionTile;
      public byte lastCollisionX;
      public byte lastCollisionY;
      public boolean active;
      public final GameWorld owner;

      public Actor() {
         owner = GameWorld.this;
         direction = 1;
         // -1 means no cell code is saved yet, so the first step restores nothing.
         lastCollisionTile = -1;
         lastCollisionY = -1;
         lastCollisionX = -1;
         active = false;
      }

      // steps toward the target tile, 4 pixels per tick, and marks the occupied cell as blocked
      public final void update() {
         if (active) {
            return;
         }

         // X is handled before Y, so an actor given a diagonal target finishes the horizontal part
         // first. The old cell gets its saved code back as the step begins, and the logical tile
         // changes at once.
         if (animFrameIndex == 0) {
            if (tileX != targetTileX) {
               if (targetTileX > tileX) {
                  if (lastCollisionTile != -1) {
                     owner.mapCells[lastCollisionX + lastCollisionY * owner.mapWidth] = lastCollisionTile;
                  }

                  animFrameIndex = 1;
                  direction = 3;
                  tileX++;
               } else {
                  if (lastCollisionTile != -1) {
                     owner.mapCells[lastCollisionX + lastCollisionY * owner.mapWidth] = lastCollisionTile;
                  }

                  animFrameIndex = 1;
                  direction = 2;
                  tileX--;
               }
            } else if (tileY != targetTileY) {
               if (targetTileY > tileY) {
                  if (lastCollisionTile != -1) {
                     owner.mapCells[lastCollisionX + lastCollisionY * owner.mapWidth] = lastCollisionTile;
                  }

                  animFrameIndex = 1;
                  direction = 1;
                  tileY++;
               } else {
                  if (lastCollisionTile != -1) {
                     owner.mapCells[lastCollisionX + lastCollisionY * owner.mapWidth] = lastCollisionTile;
                  }

                  animFrameIndex = 1;
                  direction = 0;
                  tileY--;
               }
            }
         }

         // Each call adds 4 pixels. animFrameIndex goes 1, 2, 3, 4 and past 4 ends the step, so
         // four calls move the sprite 16 pixels whatever tileWidth is. While the step runs,
         // neither the old nor the new cell holds 1.
         if (animFrameIndex > 0) {
            switch (direction) {
               case 0:
                  y -= 4;
                  break;
               case 1:
                  y += 4;
                  break;
               case 2:
                  x -= 4;
                  break;
               case 3:
                  x += 4;
            }

            if (++animFrameIndex > 4) {
               animFrameIndex = 0;
               // On arrival the new cell's code is saved and the cell is set to 1, which blocks it
               // for other movers until the next step.
               lastCollisionTile = owner.mapCells[tileX + tileY * owner.mapWidth];
               owner.mapCells[tileX + tileY * owner.mapWidth] = 1;
               lastCollisionX = tileX;
               lastCollisionY = tileY;
            }
         }
      }

      public final void draw(Graphics g) {
         g.setClip(x - owner.cameraX, y - owner.cameraY, spriteW, spriteH);
         // The clip shows only the sprite box. The strip is shifted left by animFrame * spriteW,
         // so with frame 4 and width 13 it moves 52 pixels and the fifth frame shows.
         g.drawImage(owner.spriteImages[spriteID], x - animFrame * spriteW - owner.cameraX, y - owner.cameraY, 20);
         g.setClip(0, 0, 240, 320);
      }

      public final void animate() {
         if (active) {
            return;
         }

         // While stepping, the frame advances every second call and stays within the range for the
         // current direction. A down range of 3 to 5 cycles 3, 4, 5, 3. A frame outside the range,
         // for example after a turn, jumps to the range's first frame.
         if (animFrameIndex > 0) {
            movingFrames++;
            if (movingFrames > 1) {
               switch (direction) {
                  case 0:
                     animFrame++;
                     if (animFrame < upFrames[0] || animFrame > upFrames[1]) {
                        animFrame = upFrames[0];
                     }
                     break;
                  case 1:
                     animFrame++;
                     if (animFrame < downFrames[0] || animFrame > downFrames[1]) {
                        animFrame = downFrames[0];
                     }
                     break;
                  case 2:
                     animFrame++;
                     if (animFrame < leftFrames[0] || animFrame > leftFrames[1]) {
                        animFrame = leftFrames[0];
                     }
                     break;
                  case 3:
                     animFrame++;
                     if (animFrame < rightFrames[0] || animFrame > rightFrames[1]) {
                        animFrame = rightFrames[0];
                     }
               }

               movingFrames = 0;
            }
         } else if (animFrameIndex == 0 && ++movingFrames > 2) {
            switch (direction) {
               case 0:
                  if (upFrames != null) {
                     animFrame = upFrames[0];
                  }
                  break;
               case 1:
                  if (downFrames != null) {
                     animFrame = downFrames[0];
                  }
                  break;
               case 2:
                  if (leftFrames != null) {
                     animFrame = leftFrames[0];
                  }
                  break;
               case 3:
                  if (rightFrames != null) {
                     animFrame = rightFrames[0];
                  }
            }

            movingFrames = 0;
         }
      }
   }
}
