package game.core;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest extends Phone {
   @Test
   public void splashThenMainMenu() {
      assertArrayEquals(new String[] { "New game", "Select level", "Sound On", "High scores", "Credits", "About", "Help", "Exit" },
            game.menuItems);
   }
}
