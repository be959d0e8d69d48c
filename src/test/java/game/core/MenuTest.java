/*
 * Drives the menu through the running MIDlet, which the Phone base starts headless and leaves on
 * the main menu before each test. press waits until the game loop has cleared every key slot, so
 * menu state read right after it already reflects the key. pick presses DOWN until the wanted
 * label is selected, then FIRE. Screen changes are checked through BaseCanvas.pendingScreen inside
 * waitFor, which fails after ten seconds.
 */
package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.util.Utils;

/** The menu and the screens it opens, driven through the MIDlet as MicroEmulator runs it. */
public class MenuTest extends Phone {
   @Test
   public void startShowsTheSplashThenTheMainMenu() {
      // After the blank logo, the screen shows the menu's dark blue background.
      waitFor("menu on the screen", () -> screenPixel(5, 50) == 0x003366);
      // The in-memory record store starts empty, so the sound item shows its enabled label, "Sound
      // On".
      assertArrayEquals(new String[] { "New game", "Select level", "Sound On", "High scores", "Credits", "About",
            "Help", "Exit" }, game.menuItems);
      assertEquals("New game", selectedMenuItem());
   }

   /**
    * The menu has eight items: from index 0, DOWN gives 1, two UPs wrap round to 7 ("Exit"), and a
    * DOWN from 7 wraps back to 0.
    */
   @Test
   public void upAndDownStepAndWrapAndFireOrLeftSoftKeyPicks() {
      press(DOWN);
      assertEquals("Select level", selectedMenuItem());
      press(UP);
      press(UP);
      assertEquals("Exit", selectedMenuItem());
      press(DOWN);
      assertEquals("New game", selectedMenuItem());
      pick("Help");
      waitFor("help", () -> BaseCanvas.pendingScreen == GameScreen.STATE_HELP);
      press(SOFT_RIGHT);
      waitFor("menu", () -> BaseCanvas.pendingScreen == GameScreen.STATE_MENU);
      // Going back from Help leaves the cursor on Help (index 6), so two UPs land on Credits
      // (index 4).
      press(UP);
      press(UP);
      assertEquals("Credits", selectedMenuItem());
      // tap does not wait for the key to be consumed; the waitFor on the screen change below
      // covers that.
      tap(SOFT_LEFT);
      waitFor("credits by the left soft key", () -> BaseCanvas.pendingScreen == GameScreen.STATE_CREDITS);
   }

   @Test
   public void aTapBetweenTwoFramesCountsOnce() {
      // frames counts the paint loop, which runs on while the game loop may be held up starting
      // the menu music, so the test first waits for the game loop to take the tap.
      press(DOWN);
      frames(5);
      // One DOWN tap must move the cursor exactly one step, from 0 to 1, however many frames pass
      // before it is read.
      assertEquals(1, game.menuSelection[0]);
   }

   @Test
   public void soundOnOffFlipsTheLabelAndIsSaved() {
      pick("Sound On");
      waitFor("label flipped", () -> selectedMenuItem().equals("Sound Off"));
      assertFalse(game.isSoundEnabled());
      // The flag is read from the stored record with a default of true, so false proves a 0 was
      // written to the sound slot.
      assertFalse(Utils.getFlag(Utils.loadRecord(), GameScreen.SAVE_SOUND_SLOT, true));
   }

   @Test
   public void highScoresShowTheSavedTableAndTheRightSoftKeyGoesBack() {
      // Seeds two scores in slots 30 and 31 before the screen is built; slot 32 is absent, so the
      // third line shows 0.
      GameScreen.saveData = Utils.setInt(Utils.setInt(GameScreen.saveData, 30, 300), 31, 120);
      pick("High scores");
      waitFor("score screen", () -> BaseCanvas.pendingScreen == GameScreen.STATE_RESULT);
      assertEquals("1st    300", game.scoreLines[0]);
      assertEquals("2nd    120", game.scoreLines[1]);
      assertEquals("3rd    0", game.scoreLines[2]);
      press(SOFT_RIGHT);
      waitFor("menu", () -> BaseCanvas.pendingScreen == GameScreen.STATE_MENU);
   }

   @Test
   public void helpCreditsAndAboutOpenWithTheirTextScrollAndGoBack() {
      String[] items = { "Help", "Credits", "About" };
      int[] banks = { GameScreen.TEXT_HELP, GameScreen.TEXT_CREDITS, GameScreen.TEXT_ABOUT };
      for (int i = 0; i < items.length; i++) {
         // Clearing all three layouts lets the waitFor below tell when the screen just opened has
         // built its own.
         game.helpScroll = game.creditsScroll = game.aboutScroll = null;
         pick(items[i]);
         // A final copy of i, since the lambda cannot capture the changing loop variable.
         int screen = i;
         waitFor(items[i] + " laid out", () -> scroll(screen) != null);
         int[] layout = scroll(screen);
         // Index 2 of a text layout must be the last line index of that screen's text bank.
         assertEquals(game.loader.texts[banks[i]].length - 1, layout[2]);
         press(DOWN);
         // Index 3 of the layout is the scroll position, moved one line by DOWN and back by UP.
         assertEquals(items[i], 1, layout[3]);
         press(UP);
         assertEquals(items[i], 0, layout[3]);
         press(SOFT_RIGHT);
         waitFor("menu", () -> BaseCanvas.pendingScreen == GameScreen.STATE_MENU);
      }
   }

   /**
    * Maps the loop index to the scroll field of the same screen, in the order of items.
    */
   private int[] scroll(int screen) {
      return screen == 0 ? game.helpScroll : screen == 1 ? game.creditsScroll : game.aboutScroll;
   }

   @Test
   public void selectLevelStartsTheChosenLevel() {
      pick("Select level");
      waitFor("level list laid out", () -> game.optionsTextLayout != null);
      // Index 4 is the last visible row, so the first screen of the level list shows rows 0 to 8,
      // nine in all.
      assertEquals(9, game.optionsTextLayout[4] + 1);
      press(DOWN);
      assertEquals(1, game.optionIndex);
      press(FIRE);
      // handleOptionsInput sets levelIndex after startLevel has switched to play, so the test waits
      // for the curtain to open, frames later.
      waitFor("play", () -> BaseCanvas.pendingScreen == GameScreen.STATE_PLAYING && game.playing && !game.intro);
      assertEquals(1, game.levelIndex);
      // The title is found through the LEVEL_TITLE column of the chosen level's row in levelTable,
      // then in the title text bank.
      assertEquals("World 1 - Level 2", game.loader.texts[GameScreen.TEXT_TITLES][game.levelTable[game.levelIndex][GameScreen.LEVEL_TITLE]]);
   }

   @Test
   public void exitClosesTheMidlet() {
      pick("Exit");
      waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
      // A zero busy count shows that the game threads ended after the MIDlet was destroyed.
      waitFor("game threads stopped", () -> BaseCanvas.busyCount == 0);
   }
}
