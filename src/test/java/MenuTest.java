/*
 * Checks start-up and each main-menu entry: the splash sequence, top score, instructions, credits,
 * the sound toggle, and quitting with saved settings. Tests use the GameDriver helpers and read
 * results from the MIDlet's fields and from the "Settings" record store. They restart the MIDlet
 * wherever stored data has to be prepared first or loaded again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.jalderia.bsmenu2lite.nokiaseries60.BSCanvas;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;

import org.junit.Test;

public class MenuTest extends GameDriver {
   /**
    * Main menu labels with sound on and no saved game.
    */
   static final String[] MAIN_MENU = { "New Game", "Sound Off", "Top Score", "Instructions", "Credits", "Quit" };

   @Test
   public void startLoadsThenShowsTheSplashThenTheMainMenu() {
      // Each painted splash frame is noted, so a short or late look at the screen misses none.
      List<Integer> splashWidths = new CopyOnWriteArrayList<>();
      // Runs on every repaint of the emulator screen, so it first checks that the splash canvas is
      // the one shown; a width is added only when it differs from the last one noted, so repeated
      // frames count once.
      DisplayRepaintListener splashWatcher = image -> {
         BSCanvas splash = MIDletBridge.getCurrentMIDlet() instanceof SharkTale starting ? starting.frameShower : null;
         if (splash != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == splash) {
            // contents[0] holds the frame images and contents[2] the index of the frame being
            // shown.
            Object[] contents = (Object[]) splash.contents;
            int width = ((Image[]) contents[0])[(Integer) contents[2]].getWidth();
            if (splashWidths.isEmpty() || splashWidths.get(splashWidths.size() - 1) != width) {
               splashWidths.add(width);
            }
         }
      };
      // The listener goes on the emulator's display component, reached through the device
      // display's private context field, before startMIDlet so the first splash frame is not
      // missed.
      DisplayComponent screen = ((EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent();
      screen.addDisplayRepaintListener(splashWatcher);
      startMIDlet(true);
      assertArrayEquals(MAIN_MENU, labels(waitForList("Menu")));
      screen.removeDisplayRepaintListener(splashWatcher);
      // Two distinct widths, 96 then 160, show that the logo came before the title.
      assertEquals("the logo, then the title", Arrays.asList(96, 160), splashWidths);
      assertEquals("Loading ran to the end", 100, game.progress.getValue());
      // Sounds[4] is compared by identity with the sound now playing.
      assertSame("the start-up tone played", ((SharkTaleCanvas) game.canvas).Sounds[4], game.canvas.playingSound);
   }

   @Test
   public void topScoreShowsTheStoredScoreUntilAKey() throws Exception {
      // Stopping the MIDlet writes its settings, so the store is deleted only after that and then
      // holds just the record written here.
      stopMIDlet();
      RecordStore.deleteRecordStore("Settings");
      ByteArrayOutputStream settings = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(settings);
      // The record holds an int top score, then a byte and two booleans; the quit test shows that
      // the first boolean is the sound setting.
      out.writeInt(4321);
      out.writeByte(2);
      out.writeBoolean(true);
      out.writeBoolean(false);
      RecordStore store = RecordStore.openRecordStore("Settings", true);
      store.addRecord(settings.toByteArray(), 0, settings.size());
      store.closeRecordStore();
      // startMIDlet(false) keeps this hand-made store for the game to read at start-up.
      startMIDlet(false);

      select("Menu", "Top Score");
      waitForTopScore();
      assertEquals(4321, game.topScore);
      // A keypad key such as 5 closes the top score, and topScoreCanvas is then cleared.
      key(KEY_5);
      waitForList("Menu");
      assertNull(game.topScoreCanvas);
   }

   @Test
   public void instructionsPageByPageThenBackToTheMenu() {
      select("Menu", "Instructions");
      Form page = waitForForm("Instructions");
      assertTrue(text(page).startsWith("Swim with the arrow keys"));
      command(page, "instructionsFormNext");
      // current() != page is checked first because Next shows page 2 on a new form.
      waitFor("page 2", () -> current() != page && text((Form) current()).startsWith("FIRE attacks"));
      command(current(), "instructionsFormQuit");
      assertArrayEquals(MAIN_MENU, labels(waitForList("Menu")));
   }

   @Test
   public void creditsShowTheCreditsText() {
      select("Menu", "Credits");
      Form credits = waitForForm("Credits");
      // The credits text is index 11 of the canvas's language texts.
      assertEquals(game.canvas.langTexts[11], text(credits));
      command(credits, "infoFormOK");
      waitForList("Menu");
   }

   @Test
   public void soundOffSwapsBothMenusAndSaysSo() {
      select("Menu", "Sound Off");
      Form info = waitForForm("Settings");
      assertEquals("Sound is now off.", text(info));
      assertFalse(game.canvas.soundOn);
      command(info, "infoFormOK");
      assertEquals("Sound On", labels(waitForList("Menu"))[1]);
      // The in-game menu's strings change together with the main menu's labels.
      assertEquals("Sound On", game.inGameMenuListStrings[1]);
      select("Menu", "Sound On");
      assertEquals("Sound is now on.", text(waitForForm("Settings")));
      command(current(), "infoFormOK");
      assertEquals("Sound Off", labels(waitForList("Menu"))[1]);
      assertEquals("Sound Off", game.inGameMenuListStrings[1]);
   }

   @Test
   public void quitSavesTheSettingsAndTheNextStartRestoresThem() throws Exception {
      select("Menu", "Sound Off");
      command(waitForForm("Settings"), "infoFormOK");
      select("Menu", "Quit");
      // A null context shows the MIDlet has ended.
      waitFor("the game to end", () -> MIDletBridge.getMIDletContext(game) == null);
      RecordStore store = RecordStore.openRecordStore("Settings", false);
      // The settings are in record 1: top score 0, the byte 0, then sound off.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      assertEquals(0, in.readInt());
      assertEquals(0, in.readByte());
      assertFalse("sound", in.readBoolean());

      startMIDlet(false);
      assertEquals("Sound On", labels(waitForList("Menu"))[1]);
      assertFalse(game.canvas.soundOn);
      // With sound off restored at start-up, the start-up tone is not played.
      assertNull("with sound off nothing plays", game.canvas.playingSound);
   }
}
