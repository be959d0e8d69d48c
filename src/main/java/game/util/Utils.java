package game.util;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Số ngẫu nhiên và bản ghi lưu của game. Bản ghi là một chuỗi các slot đánh số dạng
 * ";slot=giá trị;slot=giá trị;".
 */
public class Utils {
   /** Tên record store của game */
   private static final String STORE_NAME = "game";
   /** Bản ghi rỗng: mọi slot đều thiếu */
   private static final String EMPTY_RECORD = ";";

   private static final Random random = new Random();

   /**
    * @param n số giá trị
    * @return giá trị ngẫu nhiên đều trong 0..n-1
    */
   public static int random(int n) {
      return random.nextInt(n);
   }

   /**
    * Đọc bản ghi đã lưu
    * @return chuỗi bản ghi, EMPTY_RECORD nếu chưa có
    */
   public static String loadRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         try {
            if (store.getNumRecords() > 0) {
               return new String(store.getRecord(1), "UTF-8");
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception ex) {
      }
      return EMPTY_RECORD;
   }

   /**
    * Ghi bản ghi vào record store (record 1)
    * @param data chuỗi bản ghi
    */
   public static void saveRecord(String data) {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         byte[] bytes = data.getBytes("UTF-8");
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   public static boolean getFlag(String data, int slot, boolean def) {
      return getInt(data, slot, def ? 1 : 0) != 0;
   }

   public static String setFlag(String data, int slot, boolean value) {
      return setInt(data, slot, value ? 1 : 0);
   }

   /**
    * @return giá trị của slot, hoặc def nếu slot chưa có
    */
   public static int getInt(String data, int slot, int def) {
      String key = ";" + slot + "=";
      int start = data.indexOf(key);
      if (start == -1) {
         return def;
      }
      start += key.length();
      return Integer.parseInt(data.substring(start, data.indexOf(';', start)));
   }

   /**
    * @return bản ghi mới với slot mang giá trị value (giá trị cũ bị thay)
    */
   public static String setInt(String data, int slot, int value) {
      int start = data.indexOf(";" + slot + "=");
      if (start != -1) {
         data = data.substring(0, start) + data.substring(data.indexOf(';', start + 1));
      }
      return data + slot + "=" + value + ";";
   }

   /**
    * Sắp xếp giảm dần (lớn nhất đứng đầu)
    */
   public static void sort(int[] a) {
      for (int i = 1; i < a.length; i++) {
         int value = a[i];
         int j = i - 1;
         while (j >= 0 && a[j] < value) {
            a[j + 1] = a[j];
            j--;
         }
         a[j + 1] = value;
      }
   }
}
