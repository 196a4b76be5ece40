/*
 * Starts a seven-word song with vertical style 2, waits for state 1 and checks where the block's
 * rows land on the 176-pixel screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Vertical style 2 puts a block's last row one row above the bottom. */
public class BottomStyleTest {

   @Test
   public void styleTwoPutsTheBlockAtTheBottom() throws Exception {
      Song song = new Song();
      song.style = 2;
      song.words = new String[] {"Twinkle ", "twinkle ", "little ", "star, ", "how ", "I ", "wonder "};
      song.times = new int[] {300, 400, 500, 600, 700, 800, 900};
      song.start();
      Song.await(() -> song.i("state") == 1);
      Font font = (Font) song.get("font");
      int[] y = (int[]) song.get("yPositions");
      assertEquals(y[0] + font.getHeight(), y[6]);
      // The last row's baseline is 176 less one blank row and the row itself, plus the baseline
      // offset.
      assertEquals(176 - font.getHeight() - font.getHeight() + font.getBaselinePosition(), y[6]);
   }
}
