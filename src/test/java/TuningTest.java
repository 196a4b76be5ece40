import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Tuning: 1 stops at the next block and shows A and D, the arrows change them, and 1 again
 * restarts the song on a new canvas with the changed offsets.
 */
public class TuningTest {

   @Test
   public void stopsAtNextBlockThenRestartsWithChangedOffsets() throws Exception {
      Song song = new Song();
      song.tune = 100; song.drift = 3;
      song.blocks = new int[] {0, 2, 3};
      song.words = new String[] {"a ", "b ", "c ", "d "};
      song.times = new int[] {300, 1500, 1800, 2100};
      song.musicEnd = 3000;
      song.start();
      Song.await(() -> song.get("player") != null && song.i("currentLine") == 0);
      Player player = (Player) song.get("player");
      Object canvas = Song.display().getCurrent();
      Song.display().keyPressed(Canvas.KEY_NUM1);
      Song.display().keyPressed(Canvas.KEY_NUM1);  // no restart while the song still plays
      Song.await(() -> song.i("state") == 4);
      assertSame(canvas, Song.display().getCurrent());
      assertEquals(Player.CLOSED, player.getState());
      assertEquals(1, song.i("currentLine"));  // the last piece before the next block
      Song.key(Canvas.LEFT, 5);
      Song.key(Canvas.RIGHT, 1);
      Song.key(Canvas.UP, 3);
      Song.key(Canvas.DOWN, 1);
      // From the stored A 100 and D 3.
      Song.await(() -> song.i("offsetA") == -100 && song.i("offsetD") == 5);
      assertEquals(100, song.i("volumeLevel"));

      Song.display().keyPressed(Canvas.KEY_NUM1);
      Song.await(() -> song.get("player") != player);
      long restart = System.currentTimeMillis();
      Song.await(() -> song.i("currentLine") == 0);
      // The first piece is due at 300 ms less A: 400 ms with the changed A, 200 with the stored one.
      assertTrue(System.currentTimeMillis() - restart >= 380);
      assertNotSame(canvas, Song.display().getCurrent());
      assertEquals(-100, song.i("offsetA"));
   }
}
