import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Damaged data: an image longer than the buffer shows the error screen with the message. */
public class DamagedDataTest {

   @Test
   public void imageLongerThanTheBufferShowsTheError() throws Exception {
      Song song = new Song();
      song.buffer = 10;
      song.start();
      Song.await(() -> song.i("state") == 2);
      String message = (String) song.get("message");
      assertTrue(message, message.endsWith("out of bounds for length 10"));
   }
}
