import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Expiry: data whose end time has passed shows its message and plays nothing. */
public class ExpiryTest {

   @Test
   public void expiredSongShowsItsMessageAndPlaysNothing() throws Exception {
      Song song = new Song();
      song.endTime = System.currentTimeMillis() - 1000;
      song.start();
      Song.await(() -> song.i("state") == 2);
      assertEquals("Expired", song.get("message"));
      Thread.sleep(1000);
      assertNull(song.get("player"));
   }
}
