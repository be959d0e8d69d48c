package game.core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends GameCanvas implements Runnable {
   /* DEBUGGER */
   private static final boolean debugMode = false;

   /*------------------------------------*
    * CONSTANS
    *------------------------------------*/
   /** Các giá trị định nghĩa một máy đang dùng */
   public static final String VENDOR_SONY = "SONY";
   public static final String PHONE_MODEL_K700 = "K700";

   /** Id của key bấm tương ứng của SonyEricsson */
   public static final int KEY_SOFT_LEFT  = -6;
   public static final int KEY_SOFT_RIGHT = -7;

   /** Mã phím đặc biệt, không thực hiện bất kỳ chức năng nào */
   public static final int KEY_ZERO_ACTION = 0x0000;
   /** Hành động không làm gì cả */
   public static final int ACTION_NONE = 0;
   /** Thiết lập trạng thái bình thường */
   public static final int STATE_INIT = 0;
   /** Các mã bàn phím đặc biệt */
   public static final int KEY_STAR_CODE = -10;
   public static final int KEY_HASH_CODE = -11;

   /** Kích thước màn hình chuẩn thiết kế */
   public static final int SCREEN_WIDTH  = 176;
   public static final int SCREEN_HEIGHT = 220;

   /** Khoảng thời gian tối thiểu phải nghỉ giữa mỗi lần lặp */
   private static final int MIN_SLEEP_MS = 25;

   /** Đặt **true** để làm toàn màn hình, nếu **false** để làm theo tỷ lệ cần thiết  */
   public static final boolean USE_FULLSCREEN = true;

   /**
    * Giá trị truyền cho GameCanvas khi khởi tạo
   */
   public static final boolean USE_DOUBLE_BUFFER = false;

   /** Đặt **false** để vô hiệu rung */
   public static boolean vibrateEnabled = false;

   /*------------------------------------*
    * VARIABLES
    *------------------------------------*/
   /** Biến toàn cục chứa đối tượng MIDlet */
   private MIDlet midlet;

   /** Thời gian mỗi vòng lặp GAME (ms) */
   private int frameDelayMs = 200;

   public int updateDepth = 0;  /** Số luồng GAME đang chạy */
   public int logoDepth   = 0; /** Số luồng LOGO đang chạy */
   public int tickDepth   = 0;  /** Số luồng PAINT đang chạy */
   public int pendingCount = 0; /** Không được sử dụng */

   private Thread logoThread;   /** Luồng LOGO (tạo ảnh khởi động) */
   private Thread gameThread;   /** Luồng GAME */
   private Thread tickThread;   /** luồng PAINT */

   /** Biến **true** nếu đã thể hiện xong hết các ảnh khởi động */
   private static boolean splashDone = false;
   /** Biến **true** khi đã nạp xong các ảnh khởi động (nạp dừng khi không còn ảnh) */
   private static boolean logoLoadFailed = false;
   /** Biến **true** nếu game đang bị dừng, hiển thị fallback */
   private static boolean paused = false;
   /** Biến **true** nếu trạng thái game đã sẵn sàng */
   private static boolean frameReady = false;
   /** Biến **true** khi vòng lặp GAME được phép xử lý */
   private static boolean stopRequested = false;
   /** Biến **true** khi canvas đang hiển thị và các luồng còn chạy */
   private static boolean running;
   /** Không được sử dụng */
   private static boolean unusedFlag = false;
   /** Biến **true** nếu còn đang ở bước khởi tạo, chưa vào game hoặc chưa thể hiển thị được  */
   private static boolean firstStart;

   /** Giá trị nếu undefined */
   public static final int NO_VALUE = -1;
   /** Chỉ số màn hình đang chờ */
   public static int pendingScreen = NO_VALUE;
   /** Queue lưu các sự kiện cần phải xử lý */
   private static Vector pendingEvents;
   /** Queue lưu các ảnh khởi động */
   private static Vector logoFrames;

   /** Đếm số luồng đang hoạt động (0: chưa hoạt động hoặc dừng hẳn) */
   public static int busyCount = 0;
   /** Đếm số lần lặp của luồng PAINT */
   public static long frameCounter = 0;

   /** Slot phím chuẩn */
   public static final byte KEY_SLOT_0      = 0;
   public static final byte KEY_SLOT_1      = 1;
   public static final byte KEY_SLOT_2      = 2;
   public static final byte KEY_SLOT_3      = 3;
   public static final byte KEY_SLOT_4      = 4;
   public static final byte KEY_SLOT_5      = 5;
   public static final byte KEY_SLOT_6      = 6;
   public static final byte KEY_SLOT_7      = 7;
   public static final byte KEY_SLOT_8      = 8;
   public static final byte KEY_SLOT_9      = 9;
   public static final byte KEY_SLOT_HASH   = 10;
   public static final byte KEY_SLOT_STAR   = 11;
   public static final byte KEY_SLOT_UP     = 12;
   public static final byte KEY_SLOT_DOWN   = 13;
   public static final byte KEY_SLOT_LEFT   = 14;
   public static final byte KEY_SLOT_RIGHT  = 15;
   public static final byte KEY_SLOT_FIRE   = 16;
   /** Slot phím Soft Key */
   public static final byte KEY_SLOT_SOFT_LEFT_ALT  = 17;
   public static final byte KEY_SLOT_SOFT_RIGHT_ALT = 18;
   /** Biến lưu các trạng thái phím bấm */
   static byte keyStates[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   /** Biến chuyển đổi các trạng thái phím bấm */
   static byte keyMap[] = { -1,-1,KEY_SLOT_UP,-1,KEY_SLOT_LEFT,KEY_SLOT_FIRE,KEY_SLOT_RIGHT,-1,KEY_SLOT_DOWN,-1 ,-1,-1,-1,-1,-1,-1,-1,-1,-1 };

   /** Các hằng trạng thái */
   static final int STATE_IDLE = 0;
   static final int STATE_LOADING = 1;
   static final int STATE_RUNNING = 2;

   /** Chế độ bàn phím được sử dụng */
   private int keypadMode = 0;

   /** Lưu ảnh hiện tại */
   private Image currentImage;
   /** Màu nền hiện tại */
   private int backgroundColor = -1;
   /** Thể hiện % của tiến trình */
   private int progressPercent;
   /** Dùng để lưu giá trị bộ đếm tính ảnh khởi động */
   private long frameDeadline;

   /** Phần mở rộng của file nhạc */
   private static final String MIDI_EXTENSION = ".mid";
   private Vector midiPlayers = null;
   private int volumeLevel = NO_VALUE;
   private boolean soundEnabled = true;
   /** Các Player đang dùng để phát nhạc trong game */
   private Player bgmPlayer = null, sfxPlayer = null;
   /** Biến lưu chỉ số của nhạc nền */
   private int requestedTrack = NO_VALUE, currentTrack = NO_VALUE;

   public abstract void onLogoError();

   public abstract void onResume();

   public abstract void onRestart();

   public abstract void onInit();

   public abstract void renderGame(Graphics g);

   public abstract void renderFallback(Graphics g);

   public abstract void updateFrame();

   public abstract void updateTick();

   /**
    * Khởi tạo đối tượng game và đặt lại các cờ trạng thái
    * @param midlet đối tượng của MIDlet
    */
   public BaseCanvas(MIDlet midlet) {
      // GameCanvas takes a suppress-key-events flag. Passing false keeps keyPressed and
      // keyReleased being called.
      super(USE_DOUBLE_BUFFER);
      this.midlet = midlet; /** lưu giá trị midlet */
      // These flags are static and outlive an instance, so each new canvas resets them.
      firstStart = true; /** đánh dấu ứng dụng đang khởi tạo (spash) */
      frameReady = false; /** đánh dấu trạng thái game không sẵn sàng */
      stopRequested = false; /** vòng lặp GAME chưa được phép xử lý */
      splashDone = false; /** đánh dấu trạng thái không sẵn sàng hiển thị ảnh khởi động */
      logoLoadFailed = false; /** các ảnh khởi động chưa nạp xong */
      paused = false; /** không tạm dừng */
      pendingScreen = NO_VALUE; /** đặt trạng thái màn hình không tồn tại liên tiếp cần xử lý */
   }

   /**
    * Kích hoạt rung
    * @param duration thời gian rung (ms)
    */
   public void vibrate(int duration) {
      // Does nothing unless vibrateEnabled is set; it starts false.
      if (!vibrateEnabled)
         return;
      if (duration < 0)	/** Nếu giá trị âm thì đưa về 0 */
         duration = 0;
      /** Gọi API rung */
      getDisplay().vibrate(duration);
   }

   /**
    * Kích hoạt nháy màn hình
    * @param duration thời gian nháy (ms)
    */
   public void flashBacklight(int duration) {
      if (duration < 0)
         duration = 0; /** Nếu giá trị âm thì đưa về 0 */
      /** Gọi API nháy màn hình */
      getDisplay().flashBacklight(duration);
   }

   /**
    * Lấy về đối tượng của MIDlet
    * @return đối tượng của MIDlet
    */
   public MIDlet getMidlet() {
      return midlet;
   }

   /**
    * Đặt cờ khởi tạo một ứng dụng mới
    */
   public void markFirstStart() {
      // While this flag is set, the game loop closes the MIDlet and hideNotify skips audio and
      // onResume. The next showNotify clears it and restarts the logo sequence.
      firstStart = true;
   }

   /**
    * Lấy về Display của MIDlet
    * @return đối tượng của Display
    */
   public Display getDisplay() {
      return Display.getDisplay(midlet);
   }

   public void flushGraphics() {
      Graphics g = getGraphics();

      // The splash takes priority. The game is drawn only when not paused and after logo loading
      // has set frameReady.
      if (!splashDone) {
         drawSplash(g);
      } else if (!paused && frameReady) {
         renderGame(g); /** Vẽ đối tượng game */
      } else {
         renderFallback(g); /** Vẽ phương án dự phòng cho game */
      }

      super.flushGraphics();
   }

   /**
    * Đặt thời gian mỗi vòng lặp GAME
    * @param d delay
    */
   public void setFrameDelay(int d) {
      // Values below MIN_SLEEP_MS still get a 25 ms sleep per loop.
      frameDelayMs = d;
   }

   /**
    * Đặt trạng thái mặc định cho chế độ tạm dừng game
    * @param pause cờ xác định
    */
   public void setPaused(boolean pause) {
      // Redraws only on a real change, so repeated calls cost nothing.
      if (paused != pause) {
         paused = pause;
         /** Vẽ lại đối tượng game */
         flushGraphics();
      }
   }

   /**
    * All drawing goes through flushGraphics on the worker threads into the off-screen buffer.
    * The system paint callback only shows that buffer, as the host's flushGraphics repaints
    * through it.
    */
   public void paint(Graphics g) {
      super.paint(g);
   }

   private void initGame() {
      onInit();
   }

   /**
    * Hàng đợi xử lý các sự kiện
    * @param delay delay
    */
   private void queueEvent(int delay) {
      // The started thread matches none of the game, logo or tick fields, so run() only raises and
      // lowers busyCount for it.
      pendingEvents.addElement(new int[] {delay});
      /** Tạo một luồng mới */
      new Thread(this).start();
   }

   /**
    * Thực hiện khi canvas được hiển thị <br>
    * Lần đầu: khởi tạo luồng LOGO
    * Khởi tạo luồng GAME, PAINT
    */
   public void showNotify() {
      setFullScreenMode(USE_FULLSCREEN);
      // Must be set before the threads start, because each loop exits as soon as it reads false.
      running = true;
      if (firstStart) {  /** Dành cho ảnh khởi động, thực hiện lần đầu tiên khi vào game */
         firstStart = false;
         logoFrames = new Vector();
         /** Tạo luồng */
         logoThread = new Thread(this);
         splashDone = false;
         logoLoadFailed = false;
         // The deadline counts tick-loop frames. This large value holds the first logo back until
         // the logo thread resets it to 0 when loading begins.
         frameDeadline = 10000000;
         /** chạy luồng LOGO - luồng tạo ảnh khởi động */
         logoThread.start();
      } else {
         /** Gọi khi canvas hiển thị lại */
         onRestart();
      }
      /** Tạo một luồng mới cho PAINT */
      tickThread = new Thread(this);
      /** Chạy luồng PAINT */
      tickThread.start();
      /** Tạo một luồng mới cho GAME */
      gameThread = new Thread(this);
      /** Chạy luồng GAME toàn bộ logic game */
      gameThread.start();
   }

   public void hideNotify() {
      running = false;
      /** Chờ cho các luồng dừng hẳn */
      while (busyCount > 0) {
         Thread.yield();
      }
      // firstStart is true only before the first showNotify or after markFirstStart or
      // restartGame; then audio and onResume are skipped.
      if (!firstStart) { /** nếu đã vào game thì thực hiện */
         stopPlayerQuiet(sfxPlayer); /** Dừng nhạc hiệu ứng */
         stopPlayer(bgmPlayer); /** Dừng nhạc nền */
         onResume(); /** Gọi khi canvas bị ẩn */
      }
   }

   /**
    * Cho phép vòng lặp GAME bắt đầu xử lý
    */
   public void requestStop() {
      stopRequested = true;
   }

   public void onIdle() {}

   /**
    * One Runnable serves the game, logo and tick threads. Each thread recognises itself by
    * comparing with the field assigned before start(), then clears that field. A thread matching
    * none of them only changes busyCount.
    */
   public void run() {
      busyCount++;
      if (Thread.currentThread() == gameThread) { /** Phần GAME */
         gameThread = null;
         updateDepth++;
         long now = System.currentTimeMillis();
         while (running) {
            // Frame pacing: whatever remains of frameDelayMs after the work is slept, never less
            // than MIN_SLEEP_MS. With 200 ms and 50 ms of work the sleep is 150 ms; with 190 ms of
            // work it is 25 ms.
            long delayEnd = System.currentTimeMillis() + (long) frameDelayMs;
            // Nothing advances until requestStop has been called, but keys still tick and the loop
            // still paces itself.
            if (stopRequested) {
               /** Nếu ứng dụng chưa sẵn sàng */
               if (!splashDone) {
                  /** Nếu đến thời điểm quy định */
                  if (frameDeadline <= frameCounter) {
                     // The next logo frame is shown after 10 tick frames, on a white background.
                     showNextLogoFrame(0xFFFFFF, 10);
                  }
               } else if (frameReady) {
                  updateFrame(); /** Update các tham số của đối tượng game */
                  flushGraphics(); /** Vẽ đối tượng game */
                  updateMusic(); /** Cập nhật trạng thái nhạc  */
               }
            }

            tickKeys();
            /** Tính toán thời gian nghỉ còn lại cho vòng lặp tiếp theo */
            delayEnd -= System.currentTimeMillis();
            try {
               /** Nếu như delayEnd <= 25 thì thực hiện giấc nghỉ tối thiểu là 25 ms */
               if (delayEnd <= MIN_SLEEP_MS)
                  Thread.sleep(MIN_SLEEP_MS);
               else {
                  /** Nếu như delayEnd > 25 thì thực hiện giấc nghỉ bằng delayEnd ms */
                  Thread.sleep(delayEnd);
               }
            } catch (Exception ex) {
            }
            /** Nếu đang khởi tạo */
            if (firstStart) {
               // Reached when firstStart has been set again by markFirstStart or restartGame:
               // audio is stopped and the MIDlet is closed.
               stopPlayer(bgmPlayer); /** Dừng nhạc nền */
               stopPlayer(sfxPlayer); /** Dừng nhạc hiệu ứng */
               /** Dừng luồng GAME */
               running = false;
               // The host may call hideNotify from this thread inside notifyDestroyed, and
               // hideNotify waits for busyCount to reach 0, so this thread stops counting first.
               --busyCount;
               /** Tắt ứng dụng hoặc quay về màn hình menu điện thoại */
               midlet.notifyDestroyed();
               busyCount++;
            }
         }
         updateDepth--;
      } else if (Thread.currentThread() == logoThread) { /** Phần LOGO - phần tạo ảnh khởi động */
         logoThread = null;
         logoDepth++;
         int logoIndex = 1;
         try {
            // Releases the hold set in showNotify, so the game loop shows frames as soon as they
            // are queued.
            frameDeadline = 0;
            // Images load as /png/logo-1.png, logo-2.png and so on. The loop ends only when
            // createImage throws, normally because the next file is absent, so the catch is the
            // normal finish.
            for (;;) {
               /** Tạo các ảnh khởi động cho đến khi không còn file */
               Image img = Image.createImage("/png/logo-" + logoIndex + ".png");
               logoFrames.addElement(img);
               logoIndex++;
            }
         } catch (Exception ex) {
            /** Đánh dấu đã nạp xong các ảnh khởi động */
            logoLoadFailed = true;
            /** Thực hiện khi nạp ảnh kết thúc */
            onLogoError();
            /** Đặt trạng thái ứng dụng đã sẵn sàng */
            frameReady = true;
            logoDepth--;
         }
      } else if (Thread.currentThread() == tickThread) { /** Phần PAINT */
         tickThread = null;
         tickDepth++;
         while (running) {
            /** Thiết lập một khoảng thời gian sleep */
            long sleepTime;
            // The two clock reads are back to back, so the sleep is about 100 ms. frameCounter
            // therefore advances roughly every 100 ms plus the time spent drawing or in
            // updateTick.
            sleepTime = System.currentTimeMillis() + 100;
            sleepTime -= System.currentTimeMillis();
            try {
               /** Nghỉ tối thiểu MIN_SLEEP_MS ms */
               if (sleepTime <= MIN_SLEEP_MS)
                  Thread.sleep(MIN_SLEEP_MS);
               else {
                  /** Nếu thời gian sleep > MIN_SLEEP_MS thì không sử dụng khoảng thời gian mặc định */
                  Thread.sleep(sleepTime);
               }
            } catch (Exception ex) {
            }
            /** Tăng 1 cho bộ đếm */
            frameCounter++;
            /** Nếu chưa sẵn sàng hoặc bị tạm dừng (pause) thì vẽ lại màn hình */
            if (paused || !splashDone) {
               // Splash and pause screens are redrawn from here; game frames are drawn by the game
               // loop.
               flushGraphics();
            } else if (frameReady) {
               /* Update các biến để hiển thị */
               updateTick();
            }
         }
         tickDepth--;
      }
      --busyCount;
   }

   /**
    * Sử dụng để khởi tạo lại game
    */
   public void restartGame() {
      // Setting firstStart also makes the game loop close the MIDlet on its next pass.
      firstStart = true;
      initGame();
   }

   /**
    * Thực hiện chuyển đổi phím tương ứng theo bố cục bàn phím
    * @param mode chế độ bàn phím (0: dùng keyMap cho phím số)
    */
   public void setKeypadMode(int mode) {
      keypadMode = mode;
   }

   /**
    * Thiết lập trạng thái cho phím
    * @param slot ID của phím bấm vật lý cần thiết lập
    */
   private void pressKey(int slot) {
      keyStates[slot] = 1;
   }

   /**
    * Thiết lập trạng thái cho phím
    * @param slot ID của phím bấm vật lý cần thiết lập
    */
   private void releaseKey(int slot) {
      // A release while the state is still 1 (pressed but not yet ticked) becomes -2, so tickKeys
      // carries it to -1 and checkKeyHold still reports one tap. A release after any tick clears
      // the slot instead.
      if (keyStates[slot] > 0 && keyStates[slot] < 2)
         keyStates[slot] = -2;
      else
         keyStates[slot] = 0;
   }

   /**
    * Hẹn giờ cho các phím để xử lý bằng vòng lặp
    */
   private void tickKeys() {
      for (int i = 0; i < keyStates.length; ++i) {
         if (keyStates[i] == 0)
            continue;
         // Every nonzero state moves up once per game loop. A held key counts 1, 2, 3 and so on,
         // and a released tap goes -2, -1, 0.
         keyStates[i]++;
      }
   }

   /**
    * Hàm kiểm tra các sự thay đổi trạng thái phím <br>
    * và đặt lại trạng thái cho các phím nhấn
    * @return cờ **true** nếu có sự thay đổi trạng thái của bàn phím
    */
   public boolean consumeKeyChanges() {
      boolean anyChanges = false;
      for (int i = 0; i < keyStates.length; ++i) {
         // Reports whether any slot was active and clears every slot, dropping pending taps and
         // holds.
         anyChanges |= keyStates[i] != 0;
         keyStates[i] = 0;
      }
      return anyChanges;
   }

   /**
    * Kiểm tra giá trị phím tương ứng theo id
    * @param slot ID của phím vật lý
    * @return trạng thái của phím
    */
   public int getKeyState(int slot) {
      return keyStates[slot];
   }

   /**
    * Kiểm tra trạng thái nhấn phím theo id
    * @param slot ID của phím vật lý
    * @return **true** nếu có nhấn phím
    */
   public boolean consumeKey(int slot) {
      // A one-shot read: any nonzero state counts, including a pending tap, and the slot is
      // cleared.
      if (keyStates[slot] != 0) {
         keyStates[slot] = 0;
         return true;
      }
      return false;
   }

   /**
    * Kiểm tra trạng thái nhấn và giữ phím
    * @param slot ID của phím vật lý
    * @param holdedTime thời gian giữ phím
    * @return **true** nếu giữ phím
    */
   public boolean checkKeyHold(int slot, int holdedTime) {
      // True on the first check of a press, then again once the count reaches 2 + holdedTime,
      // resetting to 2 so it repeats. With holdedTime 3 it is true at 1, then every third tick (5
      // is reset to 2).
      if ((keyStates[slot] >= 1 && keyStates[slot] <= 2) || keyStates[slot] >= 2 + holdedTime) {
         keyStates[slot] = 2;
         return true;
      } else if (keyStates[slot] == -1) {
         keyStates[slot] = 0;
         return true;
      }
      return false;
   }

   /**
    * Đặt lại toàn bộ trạng thái phím là 0
    */
   public void clearKeys() {
      for (int i = 0; i < keyStates.length; ++i) {
         keyStates[i] = 0;
      }
   }

   /**
    * Hàm viết lại theo đặc tả của CLDC, xử lý sự kiện nhấn phím
    * @param keyCode giá trị phím được nhấn
    */
   public void keyPressed(int keyCode) {
      // If getGameAction throws for an unmapped code, key stays 0, which matches no game action,
      // so only the keyCode checks can apply.
      int key = KEY_ZERO_ACTION;
      try {
         /** Lấy về hành vi của phím tương ứng với keyCode */
         key = this.getGameAction(keyCode);
      } catch (Exception ex) {
      }

      /** Nếu là Soft Key trái */
      if (keyCode == KEY_SOFT_LEFT) {
         pressKey(KEY_SLOT_SOFT_LEFT_ALT);
      }
      /** Nếu là Soft Key phải */
      else if (keyCode == KEY_SOFT_RIGHT) {
         pressKey(KEY_SLOT_SOFT_RIGHT_ALT);
      }
      /** Nếu là các phím số */
      else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         // Digits map directly to slots 0-9. In keypad mode 0, digits 2, 4, 5, 6 and 8 are
         // redirected through keyMap to UP, LEFT, FIRE, RIGHT and DOWN.
         int keySlot = KEY_SLOT_0 + (keyCode - Canvas.KEY_NUM0);
         /** Nếu keypadMode == 0 và phím có slot chuyển đổi trong keyMap */
         if (keypadMode == 0 && keyMap[keySlot] != -1) {
            pressKey(keyMap[keySlot]);
         } else {
            // In other modes, or for digits with -1 in keyMap, the digit's own slot is used.
            pressKey(keySlot);
         }
      } else {
         /** click nút lên */
         if (key == Canvas.UP) {
            pressKey(KEY_SLOT_UP);
         }
         /** click nút xuống */
         else if (key == Canvas.DOWN) {
            pressKey(KEY_SLOT_DOWN);
         }

         /** click nút trái */
         if (key == Canvas.LEFT) {
            pressKey(KEY_SLOT_LEFT);
         }
         /** click nút phải */
         else if (key == Canvas.RIGHT) {
            pressKey(KEY_SLOT_RIGHT);
         }
         /** click nút fire */
         else if (key == Canvas.FIRE) {
            pressKey(KEY_SLOT_FIRE);
         }
         /** click nút dấu sao */
         else if (keyCode == Canvas.KEY_STAR) {
            pressKey(KEY_SLOT_STAR);
         }
         /** click nút pound */
         else if (keyCode == Canvas.KEY_POUND) {
            pressKey(KEY_SLOT_HASH);
         }
      }
   }

   /**
    * Hàm viết lại theo đặc tả của CLDC, xử lý sự kiện nhả phím
    * @param keyCode giá trị phím được thả
    */
   public void keyReleased(int keyCode) {
      int key = KEY_ZERO_ACTION;
      try {
         /** Lấy về các giá trị hành vi theo keyCode  */
         key = this.getGameAction(keyCode);
      } catch (Exception ex) {
      }
      /** Nếu bấm nút mềm bên trái */
      if (keyCode == KEY_SOFT_LEFT) {
         releaseKey(KEY_SLOT_SOFT_LEFT_ALT);
      } else if (keyCode == KEY_SOFT_RIGHT) {
         releaseKey(KEY_SLOT_SOFT_RIGHT_ALT);
      }
      /** Dành cho các phím số  */
      else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         int keySlot = KEY_SLOT_0 + (keyCode - Canvas.KEY_NUM0);
         if (keypadMode == 0 && keyMap[keySlot] != -1) {
            releaseKey(keyMap[keySlot]);
         } else {
            releaseKey(keySlot);
         }
      } else {
         /** Bấm nút lên */
         if (key == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            releaseKey(KEY_SLOT_UP);
         }
         /** Bấm nút xuống */
         else if (key == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            releaseKey(KEY_SLOT_DOWN);
         }

         /** Bấm nút trái */
         if (key == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            releaseKey(KEY_SLOT_LEFT);
         }
         /** Bấm nút sang phải */
         else if (key == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            releaseKey(KEY_SLOT_RIGHT);
         }
         /** Bấm nút fire */
         else if (key == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            releaseKey(KEY_SLOT_FIRE);
         }
         /** Bấm nút dấu sao */
         else if (keyCode == Canvas.KEY_STAR) {
            releaseKey(KEY_SLOT_STAR);
         }
         /** Bấm nút khung (pound) */
         else if (keyCode == Canvas.KEY_POUND) {
            releaseKey(KEY_SLOT_HASH);
         }
      }
   }

   /**
    * Hiển thị ảnh tại vị trí trên màn hình
    * @param path đường dẫn tới tài nguyên ảnh
    * @param backColor giá trị màu nền
    * @param delay thời gian trễ (delay)
    */
   public void showImage(String path, int backColor, int delay) {
      currentImage = null;
      frameDeadline = 0;
      backgroundColor = backColor;

      try {
         /** Tạo ảnh với đường dẫn cho trước */
         currentImage = Image.createImage(path);
         // If the image fails to load, currentImage stays null and the deadline stays 0, so
         // drawSplash falls back to renderFallback.
         frameDeadline = frameCounter + delay;
      } catch (Exception e) {
      }
   }

   /**
    * Hiển thị một cho một frame ảnh khởi động
    * @param frameColor màu nền
    * @param delay thời gian trễ
    * @return **true** nếu thể hiện được frame nào đó, ngược lại **false**
    */
   private boolean showNextLogoFrame(int frameColor, int delay) {
      currentImage = null;
      frameDeadline = 0;
      backgroundColor = frameColor;
      // Frames are shown in load order. An empty queue while loading is still running returns
      // false with the deadline at 0, so the game loop retries on its next pass. The splash ends
      // only once the queue is empty and loading has finished.
      if (logoFrames.size() > 0) {
         /** Lệnh trả về Image được đưa vào trước tiên */
         currentImage = (Image) logoFrames.firstElement();
         /** Xóa ảnh khỏi hàng đợi */
         logoFrames.removeElement(currentImage);
         /** Vẽ lại đối tượng game */
         flushGraphics();
         /** Tính toán thời gian thể hiện ở frameDeadline */
         frameDeadline = frameCounter + delay;
         return true;
      }
      /** Nếu đã nạp xong các ảnh khởi động */
      if (logoLoadFailed) {
         /** Đặt trạng thái cho biến splashDone là đã thể hiện xong các ảnh khởi động */
         splashDone = true;
         /** Vẽ lại các đối tượng game */
         flushGraphics();
      }
      return false;
   }

   /**
    * Dừng cho đến khi hết thời gian trễ
    */
   public void waitUntilDeadline() {
      flushGraphics();
      while (frameDeadline > System.currentTimeMillis());
      currentImage = null;
   }

   /**
    * Đặt tiến độ hiển thị theo % và vẽ lại toàn bộ game
    * @param percent
    */
   public void setProgress(int percent) {
      progressPercent = percent;
      flushGraphics();
   }

   /**
    * Thực hiện vẽ các ảnh khởi động ra màn hình
    */
   public void drawSplash(Graphics g) {
      if (currentImage != null) {
         g.setColor(backgroundColor);
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         /** Vẽ nền khi thể hiện logo loading */
         g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         // 88,110 is the centre of the 176x220 design screen.
         g.drawImage(currentImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         renderFallback(g);
      }
      // The bar is 5 px high at the bottom: a white strip with a red fill inset by 1 px. At 50%
      // the fill is 176*50/100-2 = 86 px wide.
      if (progressPercent > 0) {
         int barHeight = 5;
         /** Tô màu đường viền */
         g.setColor(0xFFFFFF);
         /** Vẽ thanh tiến trình tại vị trí trên màn hình */
         g.fillRect(0, SCREEN_HEIGHT - barHeight, SCREEN_WIDTH, barHeight);
         g.setColor(0xFF0000);
         /** Vẽ phần tiến độ màu đỏ */
         g.fillRect(1, SCREEN_HEIGHT - barHeight + 1, SCREEN_WIDTH * progressPercent / 100 - 2,
               barHeight - 2);
      }
   }

   /**
    * Hàm nạp nhạc vào bộ đệm media
    * @param midiPath đường dẫn tới file nhạc
    */
   public void loadMidis(String[] midiPath) {
      /** Tạo mới Vector */
      midiPlayers = new Vector();
      for (int i = 0; i < midiPath.length; i++) {
         Player player = null;
         try {
            /** Tạo một đối tượng Media Player */
            player = Manager.createPlayer(getClass().getResourceAsStream(
                  midiPath[i] + MIDI_EXTENSION), "audio/midi");
            /** Hiện thực hóa Player */
            player.realize();
         } catch (Exception ex) {
         }
         // A failed load still adds null, so player indices keep matching midiPath. ".mid" is
         // appended to each path.
         midiPlayers.addElement(player);
      }
   }

   /**
    * Thực hiện đóng, dừng và giải phóng biến liên quan đến thể hiện nhạc
    */
   public void releaseMidis() {
      if (midiPlayers != null) {
         for (int i = 0; i < midiPlayers.size(); i++) {
            Player player = (Player) midiPlayers.elementAt(i);
            if (player != null) {
               // Null entries from failed loads are skipped, and only players not yet closed are
               // closed.
               if (player.getState() != Player.CLOSED) {
                  player.close();
               }
            }
         }
         /** Giải phóng thể hiện media player */
         midiPlayers = null;
         bgmPlayer = null;
         sfxPlayer = null;
      }
   }

   /**
    * Đặt âm lượng mặc định
    * @param volume
    */
   public void setVolume(int volume) {
      // Anything outside 0-100 becomes -1, which applyVolume treats as leaving the player's volume
      // unchanged.
      if (volume < 0 || volume > 100)
         volume = NO_VALUE;
      this.volumeLevel = volume;
   }

   /**
    * hàm liên quan trong vòng lặp (run()), cập nhât trạng thái nhạc, play, stop
    */
   private void updateMusic() {
      /** Nếu có nhạc được yêu cầu phát */
      if (requestedTrack != NO_VALUE) {
         /** Dừng trạng thái playing của Player nhạc nền và hiệu ứng */
         stopPlayer(bgmPlayer);
         // A pending request replaces the music: both players are stopped and rewound, then the
         // requested track plays once. requestedTrack must be a valid index into midiPlayers as
         // filled by loadMidis.
         stopPlayer(sfxPlayer);
         /** Cập nhật trạng thái của nhạc nền và chỉ số sử dụng */
         bgmPlayer = (Player) midiPlayers.elementAt(requestedTrack);
         /** playing Player của nhạc nền */
         playPlayer(bgmPlayer, 1, true);
         /** chỉ số cần sử dụng được đặt lại -1 */
         requestedTrack = NO_VALUE;
      } else {
         // With no request, a finished music player is dropped. Only once none remains is the
         // looping track in sfxPlayer restarted.
         if (bgmPlayer != null) {
            /** Kiểm tra trạng thái của bgmPlayer, nếu nó khác 400 */
            if (bgmPlayer.getState() != Player.STARTED) {
               bgmPlayer = null;
            }
         } else if (sfxPlayer != null) {
            /** Kiểm tra trạng thái của sfxPlayer, nếu nó khác 400 */
            if (sfxPlayer.getState() != Player.STARTED) {
               // A run count of -1 loops indefinitely in playPlayer.
               playPlayer(sfxPlayer, -1, true);
            }
         }
      }
   }

   /**
    * Hàm thiết lập chỉ số nhạc lặp
    * @param index Chỉ số midiPlayers
    */
   public void selectTrack(int index) {
      // Selecting the current track again does nothing. Otherwise the old track is stopped, and
      // the new one is started later by updateMusic, not here.
      if (currentTrack != index) {
         /** Dừng sfxPlayer đang play */
         stopSfx();
         currentTrack = index;
         /** Lấy Player theo chỉ số mới */
         sfxPlayer = (Player) midiPlayers.elementAt(currentTrack);
      }
   }

   /**
    * Set giá trị hiệu ứng về bằng -1
    */
   public void stopSfx() {
      currentTrack = NO_VALUE;
      if (sfxPlayer != null) {
         stopPlayer(sfxPlayer);
         sfxPlayer = null;
      }
   }

   /**
    * Yêu cầu phát nhạc nền theo chỉ số ở vòng lặp tiếp theo
    * @param index
    */
   public void requestTrack(int index) {
      // Picked up by updateMusic on the next game frame, which runs only after requestStop, the
      // splash and logo loading; it is then cleared to NO_VALUE.
      requestedTrack = index;
   }

   /**
    * Thực hiện dừng Player và đưa về đầu
    * @param p Player cần dừng,
    *  p = bgmPlayer thì cho tổng thể,
    *  p = sfxPlayer cho hiệu ứng
    */
   private void stopPlayer(Player p) {
      try {
         if (p != null) {
            p.stop();
            // Rewinds so the next start plays from the beginning; stopPlayerQuiet keeps the
            // position.
            p.setMediaTime(0);
         }
      } catch (Exception ex) {
      }
   }

   /**
    * hàm playing Player
    * @param p Player cần playing
    * @param nrOfRuns số lần láp
    * @param stopAllBefore cờ xác định dừng các nhạc cũ
    */
   private void playPlayer(Player p, int nrOfRuns, boolean stopAllBefore) {
      // With sound off nothing is touched, not even the stopAllBefore stops.
      if (p == null || !isSoundEnabled()) {
         return;
      }

      if (stopAllBefore) {
         stopPlayer(bgmPlayer);
         stopPlayerQuiet(sfxPlayer);
      }

      try {
         applyVolume(p);
         // A zero or negative count means loop forever.
         if (nrOfRuns <= 0) {
            nrOfRuns = -1;
         }
         p.setLoopCount(nrOfRuns);
         p.start();
      } catch (Exception ex) {
      }
   }

   /**
    * Dừng Player, không đặt lại vị trí phát
    * @param p Player cần thiết lập dừng
    */
   private void stopPlayerQuiet(Player p) {
      try {
         if (p != null) {
            // Unlike stopPlayer, the media time is kept, so a later start resumes where it
            // stopped.
            p.stop();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * start Player, các biến toàn cục không thay đổi
    * @param p Player cần start
    */
   private void startPlayer(Player p) {
      try {
         if (p != null) {
            p.start();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Get mức âm lượng
    * @return âm lượng
    */
   public int getVolumeLevel() {
      return this.volumeLevel;
   }

   /**
    * Kiểm tra bgmPlayer != null và trạng thái của nó == 400?
    * @return **true** nếu bgmPlayer != null và trạng thái của nó == 400, **false** trong trường hợp còn lại
    */
   public boolean isMusicPlaying() {
      return bgmPlayer != null && bgmPlayer.getState() == Player.STARTED;
   }

   /**
    * Thiết lập mức âm lượng cho Player
    * @param player Player đang playing, cần cập nhật giá trị
    */
   private void applyVolume(Player player) {
      // Volume is applied only while bgmPlayer is set, and then to the player passed in.
      if (bgmPlayer != null) {
         try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null && volumeLevel != NO_VALUE) {
               vc.setLevel(volumeLevel);
            }
         } catch (Exception ex) {
         }
      }
   }

   /*------------------------------------
    * Các hàm cập nhật trạng thái nhạc tương ứng
    *------------------------------------*/

   /**
    * Hàm trả về trạng thái bật tắt âm thanh
    * @return **true** nếu bật, **false** nếu tắt
    */
   public boolean isSoundEnabled() {
      return this.soundEnabled;
   }

   /**
    * Hàm đặt trạng thái âm thanh
    * @param enabled Trạng thái sound
    */
   public void setSoundEnabled(boolean enabled) {
      this.soundEnabled = enabled;
      if (!this.soundEnabled) {
         // Both players are stopped and rewound. Turning sound back on starts nothing by itself;
         // updateMusic or playPlayer must run.
         stopPlayer(bgmPlayer);
         stopPlayer(sfxPlayer);
      }
   }
}
