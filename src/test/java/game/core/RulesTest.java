/*
 * Checks the rules that play rests on by calling the game's loader and GameScreen methods
 * directly. Sprites are short arrays made by createSprite and read at fixed indices. Each
 * drawSprite call on an offscreen 176 by 220 image advances a sprite's animation by one tick
 * without touching the phone's screen.
 */
package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, run on the game's own objects inside MicroEmulator. */
public class RulesTest extends Phone {
   @Test
   public void playModesEndFlagsAndTickCount() {
      AnimationLoader loader = game.loader;
      Graphics g = Image.createImage(176, 220).getGraphics();
      // The curtain's four frames last 3, 3, 3 and 6 ticks.
      short[] curtain = loader.createSprite(0, 0, 9, 0, 1, 0, -1, 0);
      int first = curtain[7];
      for (int tick = 0; tick < 14; tick++) {
         loader.drawSprite(g, curtain);
      }
      // 14 ticks is 3 + 3 + 3 and 5 of the last 6, so the sprite is still on its fourth frame,
      // first + 3, and not yet done.
      assertEquals(first + 3, curtain[7]);
      assertFalse(AnimationLoader.isAnimationDone(curtain));
      // The 15th tick completes the 6-tick frame, which sets index 12 to 1.
      loader.drawSprite(g, curtain);
      assertEquals(1, curtain[12]);
      loader.drawSprite(g, curtain);
      assertEquals(7, curtain[13]);

      // After this state change the frame stays at first + 3, and the next 15 ticks walk it back
      // to the first frame, with index 12 at -1.
      loader.setSpriteState(curtain, 0, -1, 0, -1, 0);
      assertEquals(first + 3, curtain[7]);
      assertFalse(AnimationLoader.isAnimationDone(curtain));
      for (int tick = 0; tick < 15; tick++) {
         loader.drawSprite(g, curtain);
      }
      assertEquals(first, curtain[7]);
      assertEquals(-1, curtain[12]);

      // The health tank repeats its two 5-tick frames and never ends.
      short[] tank = loader.createSprite(0, 0, 4, 0, 2, 0, -1, 0);
      int tankFirst = tank[7];
      // 10 ticks is 5 + 5, one full round of both frames, so the tank is back on its first frame.
      for (int tick = 0; tick < 10; tick++) {
         loader.drawSprite(g, tank);
      }
      assertEquals(tankFirst, tank[7]);
      assertFalse(AnimationLoader.isAnimationDone(tank));
   }

   @Test
   public void collisionBoxesComeFromATypeSeventeenFirstElement() {
      AnimationLoader loader = game.loader;
      short[] blast = loader.createSprite(0, 64, 9, 1, 1, 0, -1, 0, 8);
      short[] enemy = loader.createSprite(50, 68, 13, 0, 1, 0, -1, 0, 12);
      assertTrue(game.computeBounds(blast, 0));
      assertTrue(game.computeBounds(enemy, 0));
      // The blast at y 64 gets the box values 0, 176, 60 and 68, which the enemy at y 68 overlaps.
      assertArrayEquals(new short[] { 0, 176, 60, 68 }, new short[] { blast[16], blast[17], blast[18], blast[19] });
      assertTrue(game.overlaps(blast, enemy));
      // Moving the enemy down to y 74 and recomputing its box removes the overlap.
      enemy[2] = 74;
      game.computeBounds(enemy, 0);
      assertFalse(game.overlaps(blast, enemy));
      short[] cargo = loader.createSprite(50, 64, 10, 0, 2, 0, -1, 0, 1);
      // This cargo sprite yields no box, so computeBounds returns false and overlaps reports no
      // hit.
      assertFalse(game.computeBounds(cargo, 0));
      assertFalse(game.overlaps(blast, cargo));
   }

   @Test
   public void segmentsKeepTypeTwoLanesDistinctAndHangTheirBaseAboveOrBelow() {
      startGame();
      // Pausing keeps the game loop from using the slots while segments are made and removed here.
      togglePause(true);
      // Segments are random, so 40 of them are checked; each is removed so that its slots are
      // freed.
      for (int n = 0; n < 40; n++) {
         short[] segment = game.createSegment(2, 3, 0, 40, 3, 18);
         int min = Integer.MAX_VALUE, max = 0, lanes = 0;
         for (int i = GameScreen.SEG_CARGO; i < segment.length; i++) {
            short[] cargo = (short[]) game.slots.elementAt(segment[i]);
            // A bit per lane: three cargos on three distinct lanes give a bit count of 3.
            lanes |= 1 << cargo[GameScreen.CARGO_LANE];
            min = Math.min(min, cargo[2]);
            max = Math.max(max, cargo[2]);
         }
         assertEquals(3, Integer.bitCount(lanes));
         short[] base = (short[]) game.slots.elementAt(segment[GameScreen.SEG_BASE_SLOT]);
         // The base goes below, at the lowest cargo plus GRID_ROWS, only when the topmost cargo is
         // under minBonusX and that spot is still under maxHeight; otherwise it goes above, at the
         // topmost minus GRID_ROWS.
         boolean below = min < GameScreen.minBonusX && max + GameConfig.GRID_ROWS < GameScreen.maxHeight;
         assertEquals(below ? max + GameConfig.GRID_ROWS : min - GameConfig.GRID_ROWS, segment[GameScreen.SEG_BASE_Y]);
         assertEquals(below ? 1 : 0, base[GameScreen.SPR_ACTION]);
         game.removeSegment(segment);
      }
   }

   @Test
   public void listCursorWrapsAndScrollingStopsAtTheEnds() {
      String[] items = { "a", "b", "c", "d", "e" };
      // Five items in a height of three lines give a window of three rows, starting as rows 0 to
      // 2.
      int[] list = game.computeListLayout(game.font, items, 100, 3 * game.font.getHeight());
      game.moveCursorUp(list);
      // UP from 0 wraps the cursor to 4 and scrolls the window to rows 2 to 4 so it stays visible.
      assertArrayEquals(new int[] { 4, 2, 4 }, new int[] { list[0], list[3], list[4] });
      game.moveCursorDown(list);
      assertArrayEquals(new int[] { 0, 0, 2 }, new int[] { list[0], list[3], list[4] });
      for (int i = 0; i < 3; i++) {
         game.moveCursorDown(list);
      }
      // Three DOWNs from 0 reach 3, and the window follows to rows 1 to 3.
      assertArrayEquals(new int[] { 3, 1, 3 }, new int[] { list[0], list[3], list[4] });

      int[] text = game.computeListLayout(game.font, items, 100, 3 * game.font.getHeight());
      for (int i = 0; i < 4; i++) {
         game.scrollListDown(text);
      }
      // Only two scroll steps exist, so four DOWNs stop at rows 2 to 4, and four UPs stop at rows
      // 0 to 2.
      assertArrayEquals(new int[] { 2, 4 }, new int[] { text[3], text[4] });
      for (int i = 0; i < 4; i++) {
         game.scrollListUp(text);
      }
      assertArrayEquals(new int[] { 0, 2 }, new int[] { text[3], text[4] });
   }

   @Test
   public void wrappedLinesNeverStartWithPunctuation() {
      int width = game.font.charWidth('a') + game.font.charWidth('b') + game.font.charWidth('c');
      String[] lines = { "abc.", "" };
      // "abc." is one character too wide, so with the flag set "c" moves down with the "." to keep
      // the line from starting with it; without the flag "." goes alone.
      assertArrayEquals(new String[] { "ab", "c." }, game.wrapText(game.font, lines, width, true));
      assertArrayEquals(new String[] { "abc", "." }, game.wrapText(game.font, lines, width, false));
   }
}
