package game.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game's MIDlet in MicroEmulator's headless mode, as the host runs it, and drives
 * GameScreen with key codes and the game loop's frames.
 */
public abstract class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   static final int SOFT_LEFT = BaseCanvas.KEY_SOFT_LEFT, SOFT_RIGHT = BaseCanvas.KEY_SOFT_RIGHT;

   GameScreen game;

   @Before
   public void startMidlet() {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", GameMIDlet.class.getName() });
      waitFor("GameScreen shown", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
      game = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      waitFor("main menu painted", () -> BaseCanvas.pendingScreen == 4 && game.menuSelection != null);
   }

   /** Hides the canvas, which waits for the game threads to stop, within a bound. */
   @After
   public void stopThreads() throws InterruptedException {
      Thread hide = new Thread(game::hideNotify);
      hide.setDaemon(true);
      hide.start();
      hide.join(10000);
      assertFalse("game threads still running", hide.isAlive());
      game.clearKeys();
   }

   /** The colour of a pixel on the phone's screen, as the host shows it. */
   static int screenPixel(int x, int y) {
      int[] rgb = new int[1];
      DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         try {
            Thread.sleep(5);
         } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
         }
      }
   }

   /** Waits until the game loop has run n more frames (each advances the tick counter of keys). */
   void frames(int n) {
      long start = BaseCanvas.frameCounter;
      waitFor(n + " frames", () -> BaseCanvas.frameCounter >= start + n);
   }

   /** A key pressed and released between two frames, as a quick tap on the phone. */
   void tap(int keyCode) {
      game.keyPressed(keyCode);
      game.keyReleased(keyCode);
   }

   /** Taps a key and waits until the game loop has consumed it. */
   void press(int keyCode) {
      tap(keyCode);
      waitFor("key consumed", () -> {
         for (int slot = 0; slot <= GameConfig.KEY_SLOT_LAST; slot++) {
            if (game.getKeyState(slot) != 0) {
               return false;
            }
         }
         return true;
      });
   }

   /** New game from the menu, then waits until the curtain has opened on play. */
   void startGame() {
      pick("New game");
      waitFor("curtain opened", () -> game.playing && !game.intro);
   }

   /** The right soft key toggles the pause. */
   void togglePause(boolean paused) {
      press(SOFT_RIGHT);
      waitFor("pause " + paused, () -> game.gamePaused == paused);
   }

   /** A normal enemy that stands still at x 88, y, with the given hit points. */
   short[] enemyAt(int y, int hitPoints) {
      game.spawnEnemy(0, 88);
      short[] enemy = (short[]) game.enemies.lastElement();
      enemy[GameScreen.SPR_Y] = (short) y;
      enemy[GameScreen.EN_HP] = (short) hitPoints;
      enemy[GameScreen.EN_SPEED] = 0;
      return enemy;
   }

   String selectedMenuItem() {
      return game.menuItems[game.menuSelection[0]];
   }

   void pick(String label) {
      for (int i = 0; i < game.menuItems.length && !selectedMenuItem().equals(label); i++) {
         press(DOWN);
      }
      press(FIRE);
   }
}
