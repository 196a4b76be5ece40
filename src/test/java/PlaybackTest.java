/*
 * Plays one 18-piece, three-block song once in @BeforeClass, polling the canvas's static fields
 * every millisecond. It records each change of the shown line range and of the highlighted piece,
 * timed from when the player appeared. The tests then check that record and the final x and y
 * positions: block order and highlight timing, row width and centring, where rows break, and the
 * blank gap before the last block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playback: one song played through, recording what the canvas shows, then the rules it rests on:
 * word wrap and centring, highlight timing, and the blank gap before a distant block.
 */
public class PlaybackTest {

   static Song song;
   static boolean started;
   static List<int[]> shown = new ArrayList<>();  // first line, end line, ms since the player came
   /**
    * Highlighted piece indices, appended only when they differ from the previous entry.
    */
   static List<Integer> highlighted = new ArrayList<>();
   static final int N = 18;
   /**
    * Milliseconds after the player appeared at which each piece first became highlighted.
    */
   static long[] highlightTimes = new long[N];

   @BeforeClass
   public static void play() throws Exception {
      song = new Song();
      song.tune = 150; song.drift = 20; song.margin = 12;
      // In the first block "won" still fits the first row and "der " does not; in the second the
      // row breaks after "you ".
      song.words = new String[] {"Twinkle ", "twinkle ", "little ", "won", "der ", "of ", "the ", "sky! ",
         "How ", "I ", "won", "der ", "what ", "you ", "are! ", "Up ", "a", "bove "};
      song.blocks = new int[] {0, 8, 15};
      song.times = new int[N];
      // Pieces are 120 ms apart from 400 ms; the last three get 800 ms more, leaving a long pause
      // before block 15.
      for (int i = 0; i < N; i++) song.times[i] = 400 + 120 * i + (i >= 15 ? 800 : 0);
      song.musicEnd = song.times[N - 1] + 600;
      song.start();
      Song.await(() -> song.get("player") != null);
      long start = System.currentTimeMillis();
      int[] last = {-1, -1};
      while (song.i("state") != 3) {
         int time = (int) (System.currentTimeMillis() - start), current = song.i("currentLine");
         int[] now = {song.i("firstLine"), song.i("endLine"), time};
         // last keeps the previous snapshot, so a snapshot is stored only when the range changes.
         if (now[0] != last[0] || now[1] != last[1]) shown.add(last = now);
         // A negative currentLine means nothing is highlighted, and it is not recorded.
         if (current >= 0 && (highlighted.isEmpty() || highlighted.get(highlighted.size() - 1) != current)) {
            highlighted.add(current);
            highlightTimes[current] = time;
         }
         // Records whether the player was ever seen in the STARTED state.
         started |= ((Player) song.get("player")).getState() == Player.STARTED;
         Thread.sleep(1);
      }
   }

   @Test
   public void showsEachBlockInTurnAndHighlightsEachPieceInTime() {
      assertTrue(started);
      List<String> blocks = new ArrayList<>();
      // Ranges whose end does not pass their start are blank screens and are left out.
      for (int[] s : shown) if (s[1] > s[0]) blocks.add(s[0] + "-" + s[1]);
      assertEquals(Arrays.asList("0-8", "8-15", "15-18"), blocks);
      for (int i = 0; i < N; i++) {
         assertEquals(i, (int) highlighted.get(i));
         // For piece 5: 1000 − 150 − 20·5 = 750 ms; the highlight may come 15 ms early or 60 ms
         // late.
         long due = song.times[i] - song.tune - song.drift * i;
         assertTrue(i + " at " + highlightTimes[i], highlightTimes[i] >= due - 15 && highlightTimes[i] <= due + 60);
      }
   }

   @Test
   public void rowsFitTheScreenAndAreCentred() throws Exception {
      int[] x = (int[]) song.get("xPositions"), y = (int[]) song.get("yPositions"), w = new int[N];
      Font font = (Font) song.get("font");
      String[] lines = (String[]) song.get("lines");
      for (int i = 0; i < N; i++) w[i] = font.stringWidth(lines[i]);
      int rowHeight = font.getHeight(), baseline = font.getBaselinePosition();
      for (int i = 0, row; i < N; ) {
         int width = 0;
         // A row runs on while each piece keeps the row's y and starts exactly where the previous
         // piece's text ended.
         for (row = i; i < N && (i == row || y[i] == y[row] && x[i] == x[i - 1] + w[i - 1]); i++) width += w[i];
         // Rows must fit 176 less a 12-pixel margin on each side, that is 152 pixels.
         assertTrue(width <= 176 - 2 * 12);
         assertEquals((176 - width) / 2, x[row]);
      }
      // The first block has two rows; the space above and below it differs by less than a row.
      int top = y[0] - baseline, bottom = 176 - (y[7] + rowHeight - baseline);
      assertTrue(y[7] == y[0] + rowHeight && Math.abs(top - bottom) < rowHeight);
   }

   @Test
   public void splitWordMovesToTheNextRowWholeAndARowBreakAtASpaceDropsIt() throws Exception {
      int[] x = (int[]) song.get("xPositions"), y = (int[]) song.get("yPositions");
      // "won" drops below piece 2, and "der " follows on the same row to its right.
      assertTrue(y[3] > y[2] && y[4] == y[3] && x[4] > x[3]);
      // Piece 13 starts a row break, and its stored text has lost the trailing space.
      assertTrue(y[14] > y[13] && "you".equals(((String[]) song.get("lines"))[13]));
   }

   @Test
   public void distantBlockShowsOnlyDelayBeforeItsFirstWordAfterABlankScreen() {
      int last = shown.size() - 1;
      while (shown.get(last)[0] != 15) last--;
      // The snapshot before block 15 must be an empty range, and the one before that must be block
      // 8.
      int[] before = shown.get(last - 1);
      assertTrue(before[1] <= before[0] && shown.get(last - 2)[0] == 8);
      // How long block 15 was on screen before its first piece lit, expected to be delay within
      // −20 and +40 ms.
      long early = highlightTimes[15] - shown.get(last)[2];
      assertTrue("shown " + early + " ms early", early >= song.delay - 20 && early <= song.delay + 40);
   }
}
