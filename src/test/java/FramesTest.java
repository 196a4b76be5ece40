/*
 * Plays six one-word blocks with a frame delay of 2 and frames 60, 61 and 62 pixels wide. It
 * records the background frame's width as each block comes on screen.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Background frames: the frame changes every frame-delay blocks and wraps round. */
public class FramesTest {

   @Test
   public void changesFrameEveryFrameDelayBlocksAndWrapsRound() throws Exception {
      Song song = new Song();
      song.frameDelay = 2;
      song.moreFrames = new byte[][] {Song.png(61), Song.png(62)};
      song.blocks = new int[] {0, 1, 2, 3, 4, 5};
      song.words = new String[] {"a ", "b ", "c ", "d ", "e ", "f "};
      song.times = new int[] {300, 450, 600, 750, 900, 1050};
      song.musicEnd = 1600;
      song.start();
      List<Integer> widths = new ArrayList<>();
      for (int block = 0; block < 6; block++) {
         int first = block;
         // A block counts as shown once firstLine equals its index and endLine is past it.
         Song.await(() -> song.i("firstLine") == first && song.i("endLine") > first);
         widths.add(((Image) song.get("frameImage")).getWidth());
      }
      // Block 0 shows frame 60, blocks 1–2 show 61, blocks 3–4 show 62, and block 5 wraps back to
      // 60.
      assertEquals(Arrays.asList(60, 61, 61, 62, 62, 60), widths);
   }
}
