/*
 * Plays a MIDI tune with timed lyrics read from the resource "/C". A thread started by the
 * constructor runs run, which reads a header (timing offsets, font, colours, images, title and
 * word pieces with start times), wraps and centres the pieces into rows grouped in blocks, then
 * hands the rest of the stream to a MIDI Player and steps through the pieces by wall-clock time.
 * run writes static fields and calls repaint; paint reads them to draw the current block, the
 * title, an error, an image or the tuning screen. Keys change the volume or, in tuning mode, the
 * offsets, and a restart builds a new canvas that reads the stream again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class MidiLyricsCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

   /**
    * paint draws nothing until this is true; run sets it once the colours are read, and showError
    * sets it so an early failure can still be shown.
    */
   static boolean ready;
   static int bgRed, bgGreen, bgBlue;
   static int textRed, textGreen, textBlue;
   static int highlightRed, highlightGreen, highlightBlue;
   static int activeRed, activeGreen, activeBlue;
   static int canvasWidth, canvasHeight;
   static DataInputStream stream;
   static String[] lines;
   static int[] xPositions, yPositions, lineWidths;
   static Font font;
   /**
    * Pieces firstLine up to, but not including, endLine are drawn; currentLine is the highlighted
    * piece, or -1 for none.
    */
   static int firstLine, endLine, currentLine;
   static int lineHeight, baseline;
   static int hasBand;
   static int titleCount;
   static String[] titleLines;
   static int state;  // 0=playing, 1=title, 2=error, 3=image, 4=tune
   static String message;
   static Image finalImage;
   static Image frameImage;
   static byte[] imageBuffer;
   static int imageX, imageY;
   static Player player;
   /**
    * Offsets of the highlight box: its top is highlightTop above a piece's baseline y and it is
    * highlightHeight tall.
    */
   static int highlightTop, highlightHeight;
   static VolumeControl volume; 
   static int volumeLevel = 100;
   static boolean tuning;
   /**
    * Tuning values: offsetA in ms and offsetD per piece; copied from the stream on a normal start,
    * and used instead of the stream's values after a tuning restart.
    */
   static int offsetA, offsetD;
   Thread thread;
   
   /**
    * Each new canvas starts its own thread, so run reads "/C" again from the start.
    */
   MidiLyricsCanvas() {
      canvasWidth = getWidth(); canvasHeight = getHeight();
      setCommandListener(this);
      thread = new Thread(this);
      thread.start();
   }

   public void commandAction(Command cmd, Displayable displ) {
      // The exit command is the only one added, so any command ends the app.
      MainMidlet.midlet.pauseApp();
   }

   protected void keyPressed(int key) {
      // For the '1' key, the first press turns on tuning, which stops playback at the next
      // block. Once the lyrics have stopped, the second press closes the player, which plays on when
      // tuning began in the last block, and restarts with the adjusted offsets.
      if (key == KEY_NUM1) {
         if (!tuning) tuning = true;
         else if (!thread.isAlive()) {
            if (player != null) player.close();
            state = 0;
            Display.getDisplay(MainMidlet.midlet).setCurrent(new MidiLyricsCanvas()); 
         }
      } else {
         int action = getGameAction(key);
         if (tuning) {
            // Left and right move the overall offset by 50 ms, up and down change the per-piece
            // drift by one; repaint shows the new values on the state 4 screen.
            if (action == LEFT) offsetA -= 50;
            if (action == RIGHT) offsetA += 50;
            if (action == UP) offsetD += 1;
            if (action == DOWN) offsetD -= 1;
            repaint();
         } else {
            // Steps of 10; the bound check comes before the step, so the level stays within 0 to
            // 100.
            if ((action == LEFT || action == DOWN) && volumeLevel > 0) volumeLevel -= 10;
            if ((action == RIGHT || action == UP) && volumeLevel < 100) volumeLevel += 10;
            if (volume != null) volume.setLevel(volumeLevel);
         }
      }
   }

   public void playerUpdate(Player plr, String event, Object data) {
      // While tuning, end of media is ignored so the app is not closed during tuning.
      if (tuning) return;
      if (event == PlayerListener.END_OF_MEDIA) {
         player.close();
         player = null;

         // Keeps the last screen visible for 1.5 s before exiting.
         try { Thread.sleep(1500); } catch(Exception ie) {}

         MainMidlet.midlet.pauseApp();
      }
   }

   public void run() {
      try {
         int delay;
         int j, lastOffset, pos, yCursor, spaceBefore, wrap, wordStart, lineLength, halfGap, margin;
         int maxWidth;
         int[] startLines, startTimes;

// ------ read all data

         stream = new DataInputStream(getClass().getResourceAsStream("/C"));
         readShort16();  // ignore this
         readUByte();  // ignore this

         long tuneDelay = readShort16(); // lyrics timing offset in ms
         int drift = stream.readByte();  // per-word timing correction
         // tuning is only true here in a canvas built by the second '1' press; the user's offsets
         // replace the stream values and the flag is cleared so this run plays normally.
         if (tuning) {
            tuneDelay = offsetA;
            drift = offsetD;
            tuning = false;
         } else {
            offsetA = (int) tuneDelay;
            offsetD = drift;
         }
         
         readShort16();  // ignore this
         hasBand = readUByte();
         int style = readUByte();             // valign

         // Java evaluates arguments left to right, so the three bytes are face, style and size in
         // stream order.
         font = Font.getFont(readUByte(), readUByte(), readUByte());
         lineHeight = font.getHeight();
         baseline = font.getBaselinePosition();
         // For a baseline at y the box spans y - baseline - 2 to y - baseline + lineHeight, two
         // pixels above the font's top down to its bottom.
         highlightTop = baseline + 2;
         highlightHeight = lineHeight + 2;
         margin = readUByte();
         maxWidth = canvasWidth - margin - margin;
      
         delay = readShort16();
         // Twice the lead time: the pause after the last word, and the part of a long gap taken
         // off the blank wait.
         int pre = delay + delay;
      
         bgRed = readUByte(); bgGreen = readUByte(); bgBlue = readUByte();
         highlightRed = readUByte(); highlightGreen = readUByte(); highlightBlue = readUByte(); 
         textRed = readUByte(); textGreen = readUByte(); textBlue = readUByte();
         activeRed = readUByte(); activeGreen = readUByte(); activeBlue = readUByte();
      
         // One buffer, sized from the stream, is reused by every loadImage call, so no embedded
         // image may be longer than this.
         imageBuffer = new byte[stream.readInt()];  // buffer for embedded images
      
         ready = true;  // colors are loaded, painting can start
      
         // Images come in a fixed order: frame image, start image, end image, then the extra
         // animation frames.
         frameImage = loadImage();
         if (frameImage != null) {
            imageX = (canvasWidth - frameImage.getWidth()) / 2;
            imageY = (canvasHeight - frameImage.getHeight()) / 2;
            repaint();
         }
         Image startImage = loadImage();
         if (startImage != null) {
            state = 3;
            finalImage = startImage;
            repaint();
         }
         Image endImage = loadImage();
         if (endImage == null) endImage = startImage;

         int frameDelay, iFrame = 0, frameCount = 0;

         frameDelay = readUByte();
         int numFrames = readUByte();
         Image[] frames = new Image[numFrames];
         // frames[0] reuses the frame image; with one frame or none no further image is read and
         // no animation runs.
         if (numFrames > 1) {
            frames[0] = frameImage;
            for (int iF = 1; iF < numFrames; iF++) {
               frames[iF] = loadImage();
            }
         }

         addCommand(new Command(readString(), Command.EXIT, 0));

         message = readString();

         // A nonzero end time in ms since the epoch that has passed shows the message as an error
         // and stops before any playback.
         long endtime = stream.readLong();
         if (endtime != 0 && System.currentTimeMillis() > endtime) {
            showError();
            return;
         }
      
         titleCount = readUByte();
         titleLines = new String[titleCount];
         for (int i = 0; i < titleCount; i++) {
            titleLines[i] = readString();
         }
         
         // Index of the first piece of each block; after the decrement linesCount is the index of
         // the last block.
         int linesCount = readShort16();
         startLines = new int[linesCount];
         for (int i = 0; i < linesCount; i++) {
            startLines[i] = readShort16();
         }
         linesCount--;
         
         int shift = 0;

         int size = readShort16();
         lines = new String[size];
         startTimes = new int[size];
         xPositions = new int[size];
         yPositions = new int[size];
         lineWidths = new int[size];

         // Each time is lowered by drift times the piece's index, e.g. drift 2 starts piece 10 20
         // ms earlier.
         for (int i = 0; i < size; i++) {
            lines[i] = readString();
            startTimes[i] = stream.readInt() - shift;  // word start time minus accumulated correction
            shift += drift;
         }

// ------ word wrap

         pos = 0;  lastOffset = 0;  yCursor = 0;  spaceBefore = 0;  wordStart = 0;
         // lastOffset..lastPos is the block being laid out, count its extra rows, wrap the x where
         // the next piece goes.
         int lastPos = startLines[0];  int count = 0;

         wrap = 0;

         // j runs to size inclusive so the last block also gets its vertical shift; until then y
         // values are relative to the block's first row.
         for (j = 0; j <= size; j++) {
            if (j == startLines[pos] || j == size) {
               // Example with height 160, lineHeight 16, baseline 13 and two rows (count 1): style
               // 1 shifts by (160 - 16) / 2 = 72, style 2 by 144 - 32 + 13 = 125, leaving one
               // empty row under the last, any other style by 29.
               yCursor = canvasHeight - lineHeight * count;

               int kDy; 
               if (style == 1) kDy = yCursor / 2;
               else {
                  if (style == 2) kDy = yCursor - lineHeight - lineHeight + baseline;
                  else kDy = lineHeight + baseline;
               }

               for (int i = lastOffset; i < lastPos; i++) yPositions[i] += kDy;

               if (j == size) break;
               count = 0;
               lastOffset = j;
               if (pos < linesCount) lastPos = startLines[pos + 1];
               else lastPos = size;
               // spaceBefore 1 makes the block's first piece start a word.
               wrap = 0; yCursor = 0; spaceBefore = 1;
               if (pos < linesCount) pos++;
            }

            String line = lines[j];
            xPositions[j] = wrap;
            lineLength = font.stringWidth(line);
            lineWidths[j] = lineLength;
            wrap += lineLength;

            // If the previous piece had no trailing space, this piece continues a word. The whole
            // word moves to the new row from wordStart, or only this piece if the word already starts
            // a row. After continue, j is placed again with x 0.
            if (wrap > maxWidth) {
               yCursor += lineHeight;
               count++;
               // Going back to wordStart - 1 makes the loop re-place the whole word from x 0; if
               // the word already starts a row only this piece moves, else the loop would never
               // end.
               if (spaceBefore == 0) {
                  if (xPositions[wordStart] > 0) {
                     j = wordStart - 1;
                  } else {
                     j--;
                  }
                  wrap = 0;
                  continue;
               } else {
                  // The previous piece ended a word, so its trailing space is dropped and its
                  // width reduced, keeping that row's centring right.
                  int k = j - 1;
                  if (lines[k].endsWith(" ")) {
                     lines[k] = lines[k].substring(0, lines[k].length() - 1);
                     lineWidths[k] = font.stringWidth(lines[k]);
                  }
                  xPositions[j] = 0;
                  wrap = lineLength;
               }
            } else {
               // wordStart is set only on the first piece after a space, so it marks where a
               // multi-piece word begins.
               if (line.endsWith(" ")) {
                  spaceBefore = 1;
               } else {
                  if (spaceBefore != 0) {
                     wordStart = j;
                     spaceBefore = 0;
                  }
               }
            }

            yPositions[j] = yCursor;
         }

// ------ center each row

         lastOffset = 0;  lastPos = 0;
         // A row is a run of pieces whose x keeps growing; lastPos sums their widths, e.g. a 100
         // px row on a 176 px screen moves right by 38.
         for (j = 0; j <= size; j++) {
            if (j < size) wrap = xPositions[j];
            // A new row, or the next block, starts at x 0, which is below the positive running
            // width; trimmed spaces only make x larger, never smaller.
            if (wrap < lastPos || j == size) {
               int kDx = (canvasWidth - lastPos) / 2;
               for (int i = lastOffset; i < j; i++) xPositions[i] += kDx;

               if (j == size) break;

               lastPos = 0; lastOffset = j;
            }
            lastPos += lineWidths[j];

            // Done after summing, so centring uses the true widths.
            lineWidths[j]++;  // one pixel wider for the highlight box
         }

         pos = 0;
         currentLine = -1;
         // The start image stays up for 2.5 s before the title screen.
         if (startImage != null) Thread.sleep(2500);
         state = 1;
         repaint();

         // If the first word comes before the lead time, the title is shown for delay ms before
         // the music starts; otherwise it is shown for delay ms after.
         j = startTimes[0] - delay;
         if (j < 0 && titleCount > 0) Thread.sleep(delay);
       
         // The rest of the stream is the MIDI data, so every header read must come before this.
         player = Manager.createPlayer(stream, "audio/midi");
         player.realize();
         Control ctrl = player.getControl("VolumeControl");
         if (ctrl instanceof VolumeControl) {
            volume = (VolumeControl) ctrl;
            volume.setLevel(volumeLevel);
         }
         player.addPlayerListener(this);
         player.prefetch();

         player.start();
         stream.close();

         // Elapsed time is now - timer, play time plus tuneDelay, so a larger offsetA shows words
         // earlier.
         long timer = System.currentTimeMillis() - tuneDelay;

         if (j >= 0) Thread.sleep(delay);
         state = 0;
         endLine = startLines[0];
         repaint();
      
         for (int i = 0; i < size; i++) {
            int time = startTimes[i];
            // At each block start a pending tuning request stops here: lyrics are cleared, the
            // player closed and the offsets shown; the thread then ends so a second '1' can
            // restart.
            if (i == startLines[pos]) {
               if (tuning) {
                  endLine = 0;
                  firstLine = 0;
                  player.close();
                  state = 4;
                  repaint();
                  return;
               }
               // Time left until the block's first word; half of it, at most delay, passes before
               // the old block goes.
               j = time - (int) (System.currentTimeMillis() - timer);
               halfGap = j / 2;
               if (halfGap > delay) halfGap = delay;
               if (halfGap > 0) Thread.sleep(halfGap);
            
               currentLine = -1;
            
               if (numFrames > 1) {
                  frameCount++;
                  // The frame moves on once every frameDelay blocks and wraps to the first after
                  // the last.
                  if (frameCount == frameDelay) {
                     frameCount = 0;
                     iFrame++;
                     if (iFrame == numFrames) iFrame = 0;
                  
                     frameImage = frames[iFrame];
                     imageX = (canvasWidth - frameImage.getWidth()) / 2;
                     imageY = (canvasHeight - frameImage.getHeight()) / 2;
                  }
               }
            
               // Long gap: the screen is blank for j - pre, so the block appears delay ms before
               // its first word, e.g. j 5000 and delay 500 give 500 + 4000 + 500.
               if (j / 2 > delay) {
                  endLine = 0;
                  repaint();
                  Thread.sleep(j - pre);
               }
               firstLine = i;
               if (pos < linesCount) {
                  pos++;
                  endLine = startLines[pos];
               } else {
                  endLine = size;
               }
               repaint();
               if (halfGap > 0) Thread.sleep(halfGap);
            }
            // Sleep until this piece's time, then highlight it.
            j = time - (int) (System.currentTimeMillis() - timer);
            if (j > 0) Thread.sleep(j);
            currentLine = i;
            repaint();
         }
         // The last block stays for pre ms, then the end image, or the title screen when there is
         // none.
         Thread.sleep(pre);
         endLine = 0;
         currentLine = -1;
      
         finalImage = endImage;
         state = (finalImage == null) ? 1 : 3;

         repaint();
      } catch (Exception e) {
         message = e.getMessage();
         // Some exceptions have no message, so the class name and text are shown instead.
         if (message == null) message = e.toString();
         showError();
      }
   }

   Image loadImage() throws Exception {
      int len = stream.readInt();
      // A zero length means no image here; the next field follows at once.
      if (len == 0) return null;
      stream.readFully(imageBuffer, 0, len);
      return Image.createImage(imageBuffer, 0, len);
   }

   void showError() {
      ready = true;
      state = 2;
      repaint();
   }
   
   static String readString() throws Exception {
      return stream.readUTF();
   }
   
   static int readUByte() throws Exception {
      return stream.readUnsignedByte();
   }
   
   static int readShort16() throws Exception {
      return stream.readShort();
   }

   public void update(Graphics g) {
      // paint fills the whole canvas itself, so no separate clear is needed.
      paint(g);
   }

   public void paint(Graphics g) {
      int y;

      if(!ready) return;

      g.setColor(bgRed, bgGreen, bgBlue);
      g.fillRect(0, 0, canvasWidth, canvasHeight);

      if (frameImage != null) g.drawImage(frameImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);

      g.setFont(font);
      // A non-empty piece range means lyrics are shown; otherwise state picks the screen.
      if (endLine > firstLine) {
         // Still in the background colour, so the band blanks the frame image behind the block's
         // rows.
         if (hasBand != 0) g.fillRect(0, yPositions[firstLine] - highlightTop, canvasWidth, yPositions[endLine - 1] - yPositions[firstLine] + highlightHeight);

         int xLine = 0, yLine = 0;
         if (currentLine >= 0) {
            g.setColor(highlightRed, highlightGreen, highlightBlue);
            xLine = xPositions[currentLine];
            yLine = yPositions[currentLine];
            // Starts one pixel left of the text; the width includes the extra pixel added during
            // layout.
            g.fillRect(xLine - 1, yLine - highlightTop, lineWidths[currentLine], highlightHeight);
         }

         g.setColor(textRed, textGreen, textBlue);

         for (int i = firstLine; i < endLine; i++) {
            g.drawString(lines[i], xPositions[i], yPositions[i], Graphics.LEFT | Graphics.BASELINE);
         }
         // The current piece is drawn again in the active colour over its normal-colour copy.
         if (currentLine >= 0) {
            g.setColor(activeRed, activeGreen, activeBlue);
            g.drawString(lines[currentLine], xLine, yLine, Graphics.LEFT | Graphics.BASELINE);
         }
      } else {
         if (state == 1) {
            if (titleCount > 0) {
               // The title rows are centred vertically as a group and each row horizontally.
               int k = titleCount * lineHeight;
               y = (canvasHeight - k) / 2;

               if (hasBand > 0) g.fillRect(0, y - 2, canvasWidth, k + 2);

               g.setColor(textRed, textGreen, textBlue);

               y += baseline;

               for (int i = 0; i < titleCount; i++) {
                  g.drawString(titleLines[i], (canvasWidth - font.stringWidth(titleLines[i])) / 2, y, Graphics.LEFT | Graphics.BASELINE);
                  y += lineHeight;
               }
            }
         } else {
            if (state == 2) {
               g.setColor(textRed, textGreen, textBlue);
               g.drawString(message, 2, lineHeight, Graphics.LEFT | Graphics.BASELINE);
            } else {
               if (state == 3) {
                  g.drawImage(finalImage, (canvasWidth - finalImage.getWidth()) / 2, (canvasHeight - finalImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
               } else {
                  if (state == 4) {
                     g.setColor(textRed, textGreen, textBlue);
                     // Tuning screen with the current offsets, shown after playback stops for
                     // tuning.
                     g.drawString("A: " + offsetA, 5, 30, Graphics.LEFT | Graphics.BASELINE);
                     g.drawString("D: " + offsetD, 5, 60, Graphics.LEFT | Graphics.BASELINE);
                  }
               }
            }
         }
      }
   }

}
