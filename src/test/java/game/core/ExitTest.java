package game.core;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
   @Test
   public void exitClosesTheMidlet() {
      pick("Exit");
      waitFor("launcher shown", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
      waitFor("game threads stopped", () -> BaseCanvas.busyCount == 0);
   }
}
