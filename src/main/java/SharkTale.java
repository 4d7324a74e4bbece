/*
 * Wraps the game canvas in the menu framework, loads its data from "/config.dat", and when setup
 * finishes plays Sounds[4] and sets the load bar to 85.
 */
import com.jalderia.bsmenu2lite.nokiaseries60.BSMenu;

import javax.microedition.lcdui.Gauge;

public class SharkTale extends BSMenu {
   public SharkTale() {
      super(new SharkTaleCanvas(), true, false, new int[] { 0xFFFFFF, 0xFFFFFF });
      ((SharkTaleCanvas) canvas).loadGameData("/config.dat");
   }

   public void completeBSMenuSetup(Gauge loadProgressBar) {
      canvas.playSound(((SharkTaleCanvas) canvas).Sounds[4]);
      loadProgressBar.setValue(85);
   }
}
