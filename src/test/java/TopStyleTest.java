import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Vertical style 0 puts a block's first row one row below the top. */
public class TopStyleTest {

   @Test
   public void styleZeroPutsTheBlockAtTheTop() throws Exception {
      Song song = new Song();
      song.style = 0;
      song.start();
      Song.await(() -> song.i("state") == 1);
      Font font = (Font) song.get("font");
      assertEquals(font.getHeight() + font.getBaselinePosition(), ((int[]) song.get("yPositions"))[0]);
   }
}
