/*
 * Checks the slot record helpers and the descending sort of Utils on plain strings and arrays,
 * without the emulator.
 */
package game.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
   @Test
   public void missingSlotsGiveTheDefaultAndSetSlotsOverwrite() {
      // ";3=7;" has no ";30=" key, so slot 30 gives its default; the '=' in the key keeps slot 3
      // from matching slot 30.
      String data = Utils.setInt(";", 3, 7);
      assertEquals(-1, Utils.getInt(data, 30, -1));
      assertTrue(Utils.getFlag(data, 0, true));
      // Setting slot 3 again cuts ";3=7" out and appends "3=9;", giving ";30=250;3=9;".
      data = Utils.setInt(Utils.setInt(data, 30, 250), 3, 9);
      data = Utils.setFlag(data, 0, false);
      assertEquals(9, Utils.getInt(data, 3, -1));
      assertEquals(250, Utils.getInt(data, 30, -1));
      assertFalse(Utils.getFlag(data, 0, true));
   }

   @Test
   public void sortPutsTheHighestFirstSoTheLowestIsDropped() {
      // The zeros, as empty score rows, sort to the end, where a table that keeps its first rows
      // drops them.
      int[] scores = { 50, 0, 300, 70, 0, 120, 10 };
      Utils.sort(scores);
      assertArrayEquals(new int[] { 300, 120, 70, 50, 10, 0, 0 }, scores);
   }
}
