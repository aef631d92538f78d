package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import sms.SmsBilling;

/**
 * The game's Canvas. It runs the loop, routes keys and paints by state: 1 the title, 2 the map
 * world (GameWorld, its menu included), 3 the dialog screen (GameScreen) and 4 the ending.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean musicOn = true;
   public static int state;
   public static int previousState;
   public static Image background;
   public static boolean loading;
   public static int frame;
   public static boolean pendingStory;
   public GameScreen screen;
   public GameWorld world;
   private int titleIndex;

   public GameCanvas() {
      setFullScreenMode(true);
      world = new GameWorld(this);
      screen = new GameScreen(this);
      background = ImageLoader.load("background.png");
      try {
         RecordStore rs = RecordStore.openRecordStore("jnSet", true);
         if (rs.getNumRecords() > 0) {
            musicOn = rs.getRecord(1)[0] == 1;
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }

      state = 1;
      world.playMusic(0);
   }

   public void run() {
      while (true) {
         step();
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(80);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * One tick of the loop: the map world updates in state 2, the dialog screen takes its input in
    * state 3.
    */
   public void step() {
      frame++;
      if (state == 2) {
         world.update();
      } else if (state == 3) {
         screen.handleInput();
      }
   }

   /**
    * The dialog screen is drawn at 32,50 inside the background frame, as GameWorld.paint does for
    * the menu over it. GameScreen.graphics is set first, since the map's text goes through it too.
    */
   protected void paint(Graphics g) {
      GameScreen.graphics = g;
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if (loading) {
         g.setColor(0xffffff);
         g.drawString("载入中……", 120, 160, Graphics.HCENTER | Graphics.TOP);
         return;
      }

      switch (state) {
         case 1:
            g.setColor(titleIndex == 0 ? 0xffff00 : 0xffffff);
            g.drawString("新游戏", 120, 140, Graphics.HCENTER | Graphics.TOP);
            g.setColor(titleIndex == 1 ? 0xffff00 : 0xffffff);
            g.drawString("继续游戏", 120, 170, Graphics.HCENTER | Graphics.TOP);
            break;
         case 2:
            world.paint(g);
            break;
         case 3:
            g.translate(32, 50);
            screen.paint(g);
            g.translate(-32, -50);
            g.setClip(0, 0, 240, 320);
            g.drawImage(background, 0, 0, 0);
            break;
         case 4:
            g.translate(32, 50);
            paintEnding(g);
            g.translate(-32, -50);
            g.setClip(0, 0, 240, 320);
            g.drawImage(background, 0, 0, 0);
      }
   }

   /**
    * The true ending shows the six over images one after another and its three closing lines below
    * them.
    */
   private void paintEnding(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.drawImage(screen.endingImage, 0, 0, 0);
      if (GameScreen.trueEnding) {
         g.drawImage(screen.overImages[(frame >> 4) % 6], 0, 0, 0);
         int y = 90;
         StringBuffer[] lines = {GameScreen.mainText, GameScreen.pickText1, GameScreen.pickText2};
         int width = 176 / GameScreen.charWidth - 1;
         for (int i = 0; i < lines.length; i++) {
            GameScreen.drawWrappedText(lines[i].toString(), y, width);
            y += (lines[i].length() + width - 1) / width * (GameScreen.lineHeight + 2) + 4;
         }
      }
   }

   /**
    * The code is the key itself for the soft keys and #, FIRE for 5, else the key's game action.
    */
   protected void keyPressed(int k) {
      int code = k == -6 || k == -7 || k == KEY_POUND ? k : k == KEY_NUM5 ? FIRE : getGameAction(k);
      switch (state) {
         case 1:
            if (code == UP || code == DOWN) {
               titleIndex = 1 - titleIndex;
            } else if (code == FIRE || code == -6) {
               // Both start clean; continue then reads the save over it.
               screen.reset();
               if (titleIndex == 0) {
                  world.stopMusic();
                  state = 3;
                  GameScreen.showMessage(-1, "清晨，县衙里一片宁静……");
               } else if (GameWorld.loadGame()) {
                  world.stopMusic();
                  GameFlags.resumeRequested = true;
                  state = 3;
                  screen.loadScene();
                  GameScreen.showMessage(-1, "进度已读取。");
               }
            }
            break;
         case 2:
            GameScreen.setInputCode(code);
            world.handleKey(code);
            break;
         case 3:
            GameScreen.setInputCode(code);
            break;
         case 4:
            world.returnToMenu();
      }
   }

   protected void keyReleased(int k) {
      GameWorld.clearAction();
      GameScreen.clearInput();
   }

   /**
    * Keeps musicOn in the record store "jnSet", which the constructor reads back.
    */
   public static void applySoundSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore("jnSet", true);
         byte[] data = {(byte)(musicOn ? 1 : 0)};
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, 1);
         } else {
            rs.setRecord(1, data, 0, 1);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   /**
    * Sends code to number as a premium SMS and answers whether it was charged.
    */
   public static boolean verify(String code, String number) {
      return SmsBilling.send(code, number);
   }
}
