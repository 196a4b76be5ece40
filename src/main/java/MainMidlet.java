/*
 * Entry point that puts a new MidiLyricsCanvas on screen at start, and on pause or destroy stops
 * and closes the canvas's shared player before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

   /**
    * Set in startApp so the canvas can reach pauseApp and the Display.
    */
   static MainMidlet midlet;

   public void startApp() throws MIDletStateChangeException {
      midlet = this;
      Display.getDisplay(this).setCurrent(new MidiLyricsCanvas());
   }

   public void pauseApp() {
      if (MidiLyricsCanvas.player != null) {
         try {
            MidiLyricsCanvas.player.stop();
            MidiLyricsCanvas.player.close();
         } catch (Exception e) {}
      }
      notifyDestroyed();
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      pauseApp();
   }

}
