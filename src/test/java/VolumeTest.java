import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Volume: the arrow keys move the level by 10 and stop at 0 and 100. */
public class VolumeTest {

   @Test
   public void arrowsMoveTheLevelByTenWithinZeroAndHundred() throws Exception {
      Song song = new Song();
      song.musicEnd = 5000;
      song.start();
      Song.await(() -> song.get("volume") != null);
      Song.key(Canvas.RIGHT, 1);
      Song.key(Canvas.LEFT, 1);
      Song.await(() -> song.i("volumeLevel") == 90);
      Song.key(Canvas.DOWN, 10);
      Song.key(Canvas.UP, 1);
      Song.await(() -> song.i("volumeLevel") == 10);
   }
}
