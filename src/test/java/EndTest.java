import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** End of song: the end image shows, and the end of the music ends the MIDlet. */
public class EndTest {

   @Test
   public void showsTheEndImageThenEndsWithTheMusic() throws Exception {
      Song song = new Song().start();
      Song.await(() -> song.get("finalImage") != null);
      assertEquals(40, ((Image) song.get("finalImage")).getWidth());
      assertEquals(3, song.i("state"));
      assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"));
      Song.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      assertNull(song.get("player"));
   }
}
