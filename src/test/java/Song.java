/*
 * Writes a song data file from the public fields, then starts MainMidlet in MicroEmulator's
 * headless host with that file's directory on the app classpath. After that, it reads the canvas
 * class's static fields by reflection. Tests overwrite the field defaults before calling start.
 * await polls a condition. display reaches the emulated display that commands and keys go through.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: writes song data in the order MidiLyricsCanvas.run reads it, starts MainMidlet
 * with it in MicroEmulator's headless host and reads the canvas's static fields.
 */
class Song {

   /**
    * drift, style and margin are written as single bytes, so only their low eight bits reach the
    * file.
    */
   int tune, drift, style = 1, margin = 4, delay = 100, buffer = 5000, frameDelay = 1;
   long endTime;
   byte[] frame, endImage;  // no start image, which would show for 2.5 s
   byte[][] moreFrames = {};
   /**
    * Index of each block's first piece; by default one block starting at piece 0.
    */
   int[] blocks = {0};
   String[] words = {"One ", "two"};
   /**
    * One time in ms per word, paired with words by index.
    */
   int[] times = {300, 500};
   int musicEnd = 900;

   Class<?> canvas;

   Song() throws Exception {
      frame = png(60); endImage = png(40);
   }

   /**
    * Builds a width-by-20 PNG; tests tell images apart by width alone.
    */
   static byte[] png(int width) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", bytes);
      return bytes.toByteArray();
   }

   static void image(DataOutputStream out, byte[] png) throws Exception {
      // Each image is a 4-byte length followed by its bytes.
      out.writeInt(png.length);
      out.write(png);
   }

   /** Starts the MIDlet with this data in place of the song that ships in the jar. */
   Song start() throws Exception {
      File dir = Files.createTempDirectory("song").toFile();
      DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "C")));
      out.writeShort(0); out.writeByte(0); out.writeShort(tune); out.writeByte(drift); out.writeShort(0);
      out.write(new byte[] {1, (byte) style, 0, 0, 0, (byte) margin});
      out.writeShort(delay);
      out.write(new byte[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3});
      out.writeInt(buffer);
      image(out, frame); out.writeInt(0); image(out, endImage);
      // The frame count includes the first frame, hence moreFrames.length + 1.
      out.write(frameDelay); out.write(moreFrames.length + 1);
      for (byte[] png : moreFrames) image(out, png);
      out.writeUTF("Exit"); out.writeUTF("Expired"); out.writeLong(endTime);
      out.write(1); out.writeUTF("Title");
      out.writeShort(blocks.length);
      for (int block : blocks) out.writeShort(block);
      out.writeShort(words.length);
      // times must have at least as many entries as words, or this loop throws.
      for (int i = 0; i < words.length; i++) { out.writeUTF(words[i]); out.writeInt(times[i]); }
      // With 480 ticks a quarter note at the default 500 ms a beat, musicEnd·96/100 turns ms into
      // ticks: 900 ms becomes tick 864.
      Sequence midi = new Sequence(Sequence.PPQ, 480);  // at 120 bpm, 0.96 ticks a ms
      Track track = midi.createTrack();
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), musicEnd * 96 / 100));
      MidiSystem.write(midi, 0, out);
      out.close();
      // Listing the temp directory first makes its resource C win over one of that name in
      // target/classes.
      return run(dir + File.pathSeparator + "target/classes");
   }

   Song run(String classpath) throws Exception {
      Headless.main(new String[] {"--appclasspath", classpath, "MainMidlet"});
      // Loading through the MIDlet's own class loader makes get read the same static fields the
      // running MIDlet uses.
      canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("MidiLyricsCanvas");
      return this;
   }

   Object get(String name) throws Exception {
      Field field = canvas.getDeclaredField(name);
      field.setAccessible(true);
      // The null target means only static fields can be read.
      return field.get(null);
   }

   int i(String name) throws Exception {
      // The cast fails with a ClassCastException if the field does not hold an int.
      return (Integer) get(name);
   }

   /** Waits up to ten seconds for the condition. */
   static void await(Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
         Thread.sleep(1);
      }
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses the key of a game action; keys reach the canvas on the host's event thread. */
   static void key(int gameAction, int times) {
      // Each press looks up the key code for the game action on the current displayable, which
      // must be a Canvas.
      for (int i = 0; i < times; i++) display().keyPressed(((Canvas) display().getCurrent()).getKeyCode(gameAction));
   }
}
