package game.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet khởi động game: tạo GameScreen một lần và hiển thị nó
 */
public class GameMIDlet extends MIDlet {
   private GameScreen screen;

   public void startApp() {
      if (screen == null) {
         screen = new GameScreen(this);
         /** Cho phép vòng lặp GAME bắt đầu xử lý */
         screen.requestStop();
      }
      Display.getDisplay(this).setCurrent(screen);
   }

   public void pauseApp() {
      screen.stopSfx();
   }

   public void destroyApp(boolean unconditional) {
      screen.releaseMidis();
   }
}
