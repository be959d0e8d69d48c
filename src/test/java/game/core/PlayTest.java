/*
 * Plays the game through the running MIDlet. Each test starts play with startGame and changes game
 * state only inside arrange. arrange pauses first, so the paused game loop leaves enemies, ticks
 * and health alone while the test edits them, then resumes play. Outcomes are awaited with
 * waitFor, since the game loop applies them on its own thread.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.util.Utils;

/** Play, pause, level end and game over, driven through the MIDlet as MicroEmulator runs it. */
public class PlayTest extends Phone {
   /** Pauses, lets the test arrange the game, and resumes: the paused loop leaves play state alone. */
   void arrange(Runnable arrangement) {
      togglePause(true);
      // A long spawn delay keeps new enemies from appearing and upsetting the counts the test
      // checks.
      game.enemySpawnDelay = 10000;
      arrangement.run();
      togglePause(false);
   }

   @Test
   public void blastsHitEnemiesOnTheirLaneEnemiesPastTheLineCostHealthAndKeysSteer() {
      startGame();
      waitFor("a segment to select", () -> game.currentSegment != null);
      short[][] enemy = new short[2][];
      arrange(() -> {
         game.enemies.removeAllElements();
         // The enemy is put on the grid line of the lane that holds the current segment's cargo,
         // with one hit point, so a blast on that lane reaches it.
         short[] cargo = (short[]) game.slots.elementAt(game.currentSegment[GameScreen.SEG_CARGO]);
         enemy[0] = enemyAt(GameScreen.gridLines[cargo[GameScreen.CARGO_LANE]], 1);
      });
      press(FIRE);
      waitFor("blast hit", () -> game.score != 0);
      assertEquals(10, game.score);
      assertEquals(53, game.health);
      // Action 1 on the enemy marks it as hit.
      assertEquals(1, enemy[0][GameScreen.SPR_ACTION]);

      // An enemy with 20 hit points just past the kill line is removed, and health falls from 53
      // to 33.
      arrange(() -> enemy[1] = enemyAt(game.enemyKillLine + 1, 20));
      waitFor("enemy past the line", () -> !game.enemies.contains(enemy[1]));
      assertEquals(33, game.health);
      // An enemy already put in action 1, as after a hit, is removed past the line without costing
      // health.
      arrange(() -> game.loader.setSpriteState(enemy[1] = enemyAt(game.enemyKillLine + 1, -10), 1, 1, 0, -1, 0));
      waitFor("killed enemy past the line", () -> !game.enemies.contains(enemy[1]));
      assertEquals(33, game.health);

      press(UP);
      assertEquals(2, game.scrollSpeed);
      press(DOWN);
      assertEquals(1, game.scrollSpeed);
      // The '*' key is sent by its character code; the grid flag is awaited rather than the key
      // slots.
      tap('*');
      waitFor("grid toggled", () -> !game.gridShown);
   }

   @Test
   public void rightSoftKeyPausesAndContinueFromTheMenuReturnsToThePausedGame() {
      startGame();
      togglePause(true);
      // While paused, three frames of the loop must not advance the tick counter.
      int ticks = game.tickCount;
      frames(3);
      assertEquals(ticks, game.tickCount);
      press(SOFT_LEFT);
      waitFor("menu", () -> BaseCanvas.pendingScreen == GameScreen.STATE_MENU && game.menuSelection[2] == 8);
      // Opening the menu from a paused game puts "Continue" first and selects it.
      assertEquals("Continue", game.menuItems[0]);
      assertEquals("Continue", selectedMenuItem());
      press(FIRE);
      waitFor("game", () -> BaseCanvas.pendingScreen == GameScreen.STATE_PLAYING);
      assertTrue(game.gamePaused);
      togglePause(false);
      waitFor("play goes on", () -> game.tickCount > ticks);
   }

   @Test
   public void levelEndRunsTheStagePromptAdvancesAndAddsTheBonus() {
      startGame();
      // One tick before level 0's duration, so the next tick ends the level.
      arrange(() -> game.tickCount = game.levelTable[0][GameScreen.LEVEL_DURATION] - 1);
      waitFor("stage prompt", () -> game.stagePrompt);
      assertEquals(1, game.levelIndex);
      // Score was 0 at the start, so it now equals exactly the bonus of level 1.
      assertEquals(game.levelTable[1][GameScreen.LEVEL_BONUS], game.score);
      waitFor("next level", () -> !game.stagePrompt);
      // The tick counter restarts for the new level.
      assertTrue(game.tickCount < 10);
   }

   @Test
   public void gameOverSavesTheScoreSortedAndHighlighted() {
      // Stored scores 100 and 50; a final score of 70 must be saved between them.
      GameScreen.saveData = Utils.setInt(Utils.setInt(GameScreen.saveData, 30, 100), 31, 50);
      startGame();
      arrange(() -> {
         game.score = 70;
         // A 100-hit-point enemy past the line takes the rest of the health, which ends the game.
         enemyAt(game.enemyKillLine + 1, 100);
      });
      waitFor("score screen", () -> BaseCanvas.pendingScreen == GameScreen.STATE_RESULT);
      assertEquals(0, game.health);
      String record = Utils.loadRecord();
      assertEquals(100, Utils.getInt(record, 30, -1));
      assertEquals(70, Utils.getInt(record, 31, -1));
      assertEquals(50, Utils.getInt(record, 32, -1));
      // Sorted highest first, the table is 100, 70, 50, so the new score's row is index 1.
      assertEquals(1, game.highlightIndex);
      assertEquals(70, game.lastScore);
   }

   @Test
   public void hidingAndShowingTheCanvasDuringPlayLeavesTheGamePaused() {
      startGame();
      game.hideNotify();
      assertTrue(game.gamePaused);
      // Clearing the pause flag by hand shows that showNotify pauses again rather than resuming
      // play.
      game.gamePaused = false;
      game.showNotify();
      assertTrue(game.gamePaused);
      int ticks = game.tickCount;
      togglePause(false);
      waitFor("play goes on", () -> game.tickCount > ticks);
      assertFalse(game.stagePrompt);
   }
}
