import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start: the song that ships in the jar loads, its start image shows, then the title screen. */
public class StartTest {

   @Test
   public void showsTheStartImageThenTheTitles() throws Exception {
      Song song = new Song().run("target/classes");
      Song.await(() -> song.get("finalImage") != null);
      assertEquals(3, song.i("state"));
      assertEquals(160, ((Image) song.get("finalImage")).getWidth());
      Song.await(() -> song.i("state") == 1);
      assertArrayEquals(new String[] {"Twinkle, Twinkle", "Jane Taylor, 1806"}, (String[]) song.get("titleLines"));
   }
}
