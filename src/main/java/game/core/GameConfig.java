package game.core;

import javax.microedition.midlet.MIDlet;

public abstract class GameConfig extends BaseCanvas {
   /** Path của resource hoạt ảnh */
   public static final String RESOURCE_PATH = "/res/game.jAni";

   /** Giá trị % cuối cùng (100%) */
   static final int MAX_PERCENT = 100;

   public static int GRID_COLUMNS = 8;
   public static int GRID_ROWS    = 15;

   public static int SEGMENT_COLOR = 0;

   public static int BASE_BAR_HEIGHT = 2;
   public static int BASE_PIECE_STEP = 3;

   /** Id của key bấm tương ứng */
   static final byte KEY_CODE_SOFT_LEFT_ID  = 17;
   static final byte KEY_CODE_SOFT_RIGHT_ID = 18;

   /** Slot của key bấm tương ứng */
   static final byte KEY_SLOT_SOFT_LEFT  = 17;
   static final byte KEY_SLOT_SOFT_RIGHT = 18;
   /**
    * Slots 17 and 18 match KEY_SLOT_SOFT_LEFT_ALT and KEY_SLOT_SOFT_RIGHT_ALT. 18 is the highest
    * index of the 19-entry keyStates array.
    */
   static final byte KEY_SLOT_LAST       = 18;

   public static boolean preloadAllLevels = true;

   public static boolean debugOverlay = false;

   public static byte[][] levelData = null;

   /**
    * Khởi tạo ứng dụng
    * @param midlet instance của MIDlet
    */
   public GameConfig(MIDlet midlet) {
      // BaseCanvas's constructor resets its static state flags.
      super(midlet);
   }
}
