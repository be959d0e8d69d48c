package game.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Nạp hoạt ảnh và văn bản từ file .jAni và vẽ các frame của chúng.
 * <p>
 * File .jAni là văn bản, mỗi dòng một bản ghi, các số cách nhau bằng dấu cách (tiền tố x là số
 * hex):
 * <ul>
 * <li>{@code T bank text}: thêm một dòng văn bản vào bank</li>
 * <li>{@code A anim action}: bắt đầu action của animation</li>
 * <li>{@code F duration}: bắt đầu một frame của action, hiện trong duration tick</li>
 * <li>{@code E type a1 a2 ...}: một phần tử của frame</li>
 * </ul>
 * Dòng rỗng và dòng bắt đầu bằng # được bỏ qua.
 */
public class AnimationLoader {
   /** Các loại phần tử (thuộc tính 0) */
   /** Hình chữ nhật: [type, màu 0xRGB, x, y, 0, 0, w, h] */
   static final int ELEMENT_RECT = 0;
   /** Ô chữ: [type, id, x, y, w, h, màu, s1, s2, s3] */
   static final int ELEMENT_TEXT = 1;
   /** Điểm đánh dấu: [type, marker, x, y, extra] */
   static final int ELEMENT_MARKER = 2;
   /** Frame của animation khác: [type, anim, x, y, action, frame, marker] */
   static final int ELEMENT_PART = 3;
   static final int ELEMENT_OVERLAY = 4;
   static final int ELEMENT_EFFECT = 5;
   // Loại 17 là hộp va chạm [type, x, y, w, h] (GameScreen.computeBounds); nó và các loại khác
   // (giá trị bố cục) không được vẽ.

   static final int MAX_ANIMS = 64;
   static final int MAX_ACTIONS = 16;
   static final int SPRITE_FIELDS = 20;

   private GameScreen owner;
   /** Đường dẫn file đã nạp, loadLevel(null) đọc lại animation từ đây */
   private String path;
   /** Animation của dữ liệu nạp được đặt từ chỉ số bank trở đi */
   private int bank;
   /** anims[anim][action]: id toàn cục của các frame */
   private short[][][] anims = new short[MAX_ANIMS][][];
   /** Số tick của mỗi frame toàn cục */
   private int[] frameTime;
   private Vector elementList = new Vector();
   private Vector frameList = new Vector();

   public String[][] texts;
   /** Mọi phần tử của mọi frame, frame nối tiếp frame */
   public short[][] frames;
   /** frames[frameBase[f] + i] là phần tử i của frame f; frameBase[f + 1] là điểm kết thúc */
   public int[] frameBase;
   public int clipX, clipY, clipW, clipH;

   public AnimationLoader(GameScreen owner) {
      this.owner = owner;
   }

   /**
    * Đọc file .jAni và các văn bản của nó
    * @param path đường dẫn resource
    */
   public void loadAnimations(String path) {
      this.path = path;
      Vector banks = new Vector();
      Vector lines = readLines(null);
      for (int l = 0; l < lines.size(); l++) {
         String line = (String) lines.elementAt(l);
         if (line.startsWith("T ")) {
            int space = line.indexOf(' ', 2);
            int index = Integer.parseInt(line.substring(2, space));
            while (banks.size() <= index) {
               banks.addElement(new Vector());
            }
            ((Vector) banks.elementAt(index)).addElement(line.substring(space + 1));
         }
      }
      texts = new String[banks.size()][];
      for (int i = 0; i < texts.length; i++) {
         Vector bankLines = (Vector) banks.elementAt(i);
         texts[i] = new String[bankLines.size()];
         bankLines.copyInto(texts[i]);
      }
   }

   /**
    * Nạp các animation từ dữ liệu, đặt chúng từ chỉ số bank trở đi
    * @param data dữ liệu dạng .jAni, null để đọc file của loadAnimations
    */
   public void loadLevel(byte[] data) {
      Vector lines = readLines(data);
      int anim = 0, action = 0;
      for (int l = 0; l < lines.size(); l++) {
         String line = (String) lines.elementAt(l);
         if (line.length() == 0 || line.charAt(0) == 'T' || line.charAt(0) == '#') {
            continue;
         }
         short[] values = parseValues(line);
         if (line.charAt(0) == 'A') {
            anim = bank + values[0];
            action = values[1];
            if (anims[anim] == null) {
               anims[anim] = new short[MAX_ACTIONS][];
            }
            anims[anim][action] = new short[0];
         } else if (line.charAt(0) == 'F') {
            short[] ids = anims[anim][action];
            short[] grown = new short[ids.length + 1];
            System.arraycopy(ids, 0, grown, 0, ids.length);
            grown[ids.length] = (short) frameList.size();
            anims[anim][action] = grown;
            frameList.addElement(new int[] { elementList.size(), values[0] });
         } else {
            elementList.addElement(values);
         }
      }
      frames = new short[elementList.size()][];
      elementList.copyInto(frames);
      frameBase = new int[frameList.size() + 1];
      frameTime = new int[frameList.size()];
      for (int f = 0; f < frameTime.length; f++) {
         int[] frame = (int[]) frameList.elementAt(f);
         frameBase[f] = frame[0];
         frameTime[f] = frame[1];
      }
      frameBase[frameTime.length] = frames.length;
   }

   /**
    * Chọn chỉ số animation đầu tiên cho lần loadLevel sau
    */
   public void selectBank(int bank) {
      this.bank = bank;
   }

   /**
    * @param data dữ liệu, null để đọc file đã nạp
    * @return các dòng đã bỏ khoảng trắng hai đầu
    */
   private Vector readLines(byte[] data) {
      Vector lines = new Vector();
      try {
         if (data == null) {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
               out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
         }
         String src = new String(data, "UTF-8");
         for (int pos = 0; pos < src.length();) {
            int end = src.indexOf('\n', pos);
            if (end == -1) {
               end = src.length();
            }
            lines.addElement(src.substring(pos, end).trim());
            pos = end + 1;
         }
      } catch (Exception ex) {
      }
      return lines;
   }

   /**
    * Đọc các số sau ký tự đầu dòng
    */
   private static short[] parseValues(String line) {
      short[] values = new short[line.length()];
      int count = 0;
      int pos = 1;
      while (pos < line.length()) {
         int end = line.indexOf(' ', pos);
         if (end == -1) {
            end = line.length();
         }
         String token = line.substring(pos, end).trim();
         if (token.length() > 0) {
            values[count++] = (short) (token.charAt(0) == 'x'
                  ? Integer.parseInt(token.substring(1), 16) : Integer.parseInt(token));
         }
         pos = end + 1;
      }
      short[] result = new short[count];
      System.arraycopy(values, 0, result, 0, count);
      return result;
   }

   /** Đổi màu 0xRGB sang 0xRRGGBB */
   private static int toRgb(int color) {
      return ((color >> 8) & 15) * 0x110000 + ((color >> 4) & 15) * 0x1100 + (color & 15) * 0x11;
   }

   private int frameId(int anim, int action, int frame) {
      return anims[anim][action][frame];
   }

   public int countSprites(int anim, int action, int frame) {
      int f = frameId(anim, action, frame);
      return frameBase[f + 1] - frameBase[f];
   }

   public short[] getSprite(int anim, int action, int frame, int index) {
      return frames[frameBase[frameId(anim, action, frame)] + index];
   }

   public int getAttr(short[] element, int index) {
      return element[index];
   }

   public short[] createSprite(int x, int y, int anim, int action, int mode, int layer, int param, int flip) {
      return createSprite(x, y, anim, action, mode, layer, param, flip, 0);
   }

   /**
    * Tạo sprite ở action cho trước
    * @param mode 1: chạy một lần tiến, -1: một lần lùi, 2: lặp lại
    * @param extra số trường thêm sau SPRITE_FIELDS trường chuẩn
    */
   public short[] createSprite(int x, int y, int anim, int action, int mode, int layer, int param, int flip, int extra) {
      short[] sprite = new short[SPRITE_FIELDS + extra];
      sprite[1] = (short) x;
      sprite[2] = (short) y;
      sprite[3] = (short) anim;
      setSpriteState(sprite, action, mode, layer, param, flip);
      return sprite;
   }

   /**
    * Chạy lại sprite từ đầu action (từ frame cuối nếu mode -1); xóa cờ kết thúc và bộ đếm tick
    */
   public void setSpriteState(short[] sprite, int action, int mode, int layer, int param, int flip) {
      short[] ids = anims[sprite[3]][action];
      sprite[4] = (short) action;
      sprite[5] = (short) mode;
      sprite[6] = (short) layer;
      sprite[10] = (short) param;
      sprite[9] = (short) flip;
      sprite[8] = (short) (mode == -1 ? ids.length - 1 : 0);
      sprite[7] = ids[sprite[8]];
      sprite[12] = 0;
      sprite[13] = 0;
   }

   /**
    * Sprite được vẽ lại từ đầu action ở lần vẽ sau
    */
   public void releaseSprite(short[] sprite) {
      setSpriteState(sprite, sprite[4], sprite[5], sprite[6], sprite[10], sprite[9]);
   }

   public static boolean isAnimationDone(short[] sprite) {
      return sprite[12] != 0;
   }

   public void setClip(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
   }

   public void drawSprite(Graphics g, short[] sprite) {
      if (sprite != null) {
         drawSpriteFlipped(g, sprite, sprite[1], sprite[2], false, false);
      }
   }

   public void drawSpriteAt(Graphics g, short[] sprite, int x, int y) {
      drawSpriteFlipped(g, sprite, x + sprite[1], y + sprite[2], false, false);
   }

   /**
    * Vẽ frame hiện tại của sprite tại x, y rồi tiến sprite một tick. Field 13 đếm tick của frame
    * hiện tại và vẫn đếm khi frame cuối được giữ.
    */
   public void drawSpriteFlipped(Graphics g, short[] sprite, int x, int y, boolean flipX, boolean flipY) {
      drawFrameId(g, sprite, sprite[7], x, y, flipX, flipY);
      sprite[13]++;
      if (sprite[12] == 0 && sprite[13] >= frameTime[sprite[7]]) {
         short[] ids = anims[sprite[3]][sprite[4]];
         int next = sprite[8] + (sprite[5] == -1 ? -1 : 1);
         if (next < 0 || next >= ids.length) {
            if (sprite[5] != 2) {
               sprite[12] = sprite[5];
               return;
            }
            next = 0;
         }
         sprite[8] = (short) next;
         sprite[7] = ids[next];
         sprite[13] = 0;
      }
   }

   public void drawFrame(Graphics g, short[] list, int x, int y, int anim, int action, int frame) {
      drawFrameId(g, list, frameId(anim, action, frame), x, y, false, false);
   }

   private void drawFrameId(Graphics g, short[] list, int f, int x, int y, boolean flipX, boolean flipY) {
      for (int i = frameBase[f]; i < frameBase[f + 1]; i++) {
         short[] e = frames[i];
         g.setClip(clipX, clipY, clipW, clipH);
         int type = e[0];
         int ex = 0, ey = 0;
         if (type <= ELEMENT_PART) {
            // Khi lật, hình chữ nhật đổi cạnh theo chiều rộng và chiều cao của nó
            ex = x + (flipX ? -e[2] - (type == ELEMENT_RECT ? e[6] : 0) : e[2]);
            ey = y + (flipY ? -e[3] - (type == ELEMENT_RECT ? e[7] : 0) : e[3]);
         }
         if (type == ELEMENT_RECT) {
            g.setColor(toRgb(e[1]));
            g.fillRect(ex, ey, e[6], e[7]);
         } else if (type == ELEMENT_TEXT) {
            owner.paintMenuItem(g, f, e, x, y, ex, ey, e[4], e[5], e[6], e[7], e[8], e[9], e[1]);
         } else if (type == ELEMENT_MARKER) {
            owner.drawEntity(g, list, x, y, ex, ey, e[1], e[4]);
         } else if (type == ELEMENT_PART && e[1] == -1) {
            owner.drawEntityPart(g, list, x, y, e[2], e[3], e[4], e[5], -1, e[6]);
         } else if (type == ELEMENT_PART) {
            drawFrameId(g, list, frameId(e[1], e[4], e[5]), ex, ey, flipX, flipY);
         } else if (type == ELEMENT_OVERLAY) {
            owner.drawEntityOverlay(g, list, e[1], e[2], e[3], e[4], e[5]);
         } else if (type == ELEMENT_EFFECT) {
            owner.drawEntityEffect(g, list, e[1], e[2], e[3], e[4], e[5]);
         }
      }
   }

   /**
    * Vẽ chữ bằng font và vùng cắt hiện có của g
    * @param color1 màu 0xRGB của chữ, -1 để giữ màu của g
    * @param color3 khác 0: màu 0xRRGGBB làm nổi bật dòng chữ
    */
   public void drawText(Graphics g, String text, int x, int y, int color1, int color2, int color3, int color4, int anchor) {
      if (color3 != 0) {
         g.setColor(color3);
      } else if (color1 != -1) {
         g.setColor(toRgb(color1));
      }
      g.drawString(text, x, y, anchor);
   }
}
