/*
 * Starts a song whose music lasts 30 s, so only the command can end it early. Once the first piece
 * is highlighted, the test fires the canvas's first command through the emulated display. It then
 * waits for the launcher and checks that the player was closed.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Exit: the Exit command stops and closes the player and destroys the MIDlet. */
public class ExitTest {

   @Test
   public void exitCommandClosesThePlayerAndEndsTheMIDlet() throws Exception {
      Song song = new Song();
      song.musicEnd = 30000;
      song.start();
      Song.await(() -> song.get("player") != null && song.i("currentLine") == 0);
      Player player = (Player) song.get("player");
      Displayable canvas = Song.display().getCurrent();
      // getCommands is reached by reflection with access forced on, and the test expects Exit to
      // be the first command in the list.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      Command exit = (Command) ((Vector<?>) commands.invoke(canvas)).get(0);
      assertEquals("Exit", exit.getLabel());
      Song.display().commandAction(exit, canvas);
      Song.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      assertEquals(Player.CLOSED, player.getState());
   }
}
