/*
 * A full-screen canvas whose behaviour is chosen by the type field: a frame shower that plays a
 * sequence of images on its own thread and then returns to the main menu, a top-score screen drawn
 * by the menu, the game canvas itself, and loading screens that do new-game, next-level, save,
 * load or MIDlet work on a background thread. Games subclass it and override the empty hooks such
 * as startGame, saveGame, loadGame and allowOptionsButton. The contents field holds the data each
 * role needs. It also offers shared helpers for sound, vibration, lights, fonts, word wrapping,
 * paused-state cheat codes and random numbers.
 */
package com.jalderia.bsmenu2lite.nokiaseries60;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BSCanvas extends FullCanvas implements Runnable {
   public Command GAME_ENDED = new Command("", Command.SCREEN, 0);
   public Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0);
   public Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);

   public static int BSCANVAS_FRAME_SHOWER = 1;
   public static int BSCANVAS_CANVAS = 2;
   public static int BSCANVAS_TOP_SCORE = 3;
   public static int BSCANVAS_NEW_GAME = 4;
   public static int BSCANVAS_NEXT_LEVEL = 5;
   public static int BSCANVAS_LOAD_GAME = 6;
   public static int BSCANVAS_SAVE_GAME = 7;
   public static int BSCANVAS_LOAD_MIDLET = 10;

   /**
    * Compared against the BSCANVAS_ constants in showNotify, paint, run, keyPressed and
    * unloadContent to pick what the canvas does.
    */
   public int type = BSCANVAS_CANVAS;
   public final int BSG_OPTIONS_LAYOUT_LEFT = -6, BSG_OPTIONS_LAYOUT_RIGHT = -7;
   /**
    * keyPressed opens the in-game menu only for this key code, so switching the layout means
    * assigning the left value here.
    */
   public int KEY_OPTIONS = BSG_OPTIONS_LAYOUT_RIGHT;

   /**
    * For the frame shower this is an Object[] of {Image[] frames, int[] background colour per
    * frame, Integer current frame index, Integer delay in ms}; for the loading types it is the
    * Gauge handed to the loading work.
    */
   public Object contents;
   public BSMenu bsMenu;
   public CommandListener commandListener;
   public int score;
   public boolean paused, demo;
   public byte[] langFonts;
   public String[] langTexts;

   public Sound playingSound;
   public Thread thread;
   public boolean soundOn, vibrateOn;

   /**
    * Each cheat is an array of key codes; keySequence is a rolling buffer of recent keys, sized to
    * the longest cheat, and currentKey counts how many slots are filled.
    */
   public int[][] cheats;
   public int[] keySequence;
   public int currentKey;
   public Random random;

   public BSCanvas() {
      // Seeded from the current time, so getRandom gives a different sequence on each run.
      this.random = new Random(new Date().getTime());
   }

   public BSCanvas(BSMenu bsMenu, int type, Object contents) {
      this.random = new Random(new Date().getTime());
      this.bsMenu = bsMenu;
      this.type = type;
      this.contents = contents;
   }

   /**
    * Starts the frame shower's animation only when no thread is alive, so showing the canvas again
    * does not start a second animation.
    */
   public void showNotify() {
      if(type == BSCANVAS_FRAME_SHOWER && (thread == null || ! thread.isAlive())) {
         thread = new Thread(this);
         thread.start();
      }
   }

   public void completeBSCanvasSetup(Gauge loadProgressBar) {
   }

   protected void paint(Graphics g) {
      if(type == BSCANVAS_FRAME_SHOWER) {
         // The frame index comes from slot 2, which run updates, and the background colour uses
         // the same index, so both arrays need one entry per frame.
         Image[] frames = (Image[]) ((Object[]) contents)[0];
         int i = ((Integer) ((Object[]) contents)[2]).intValue();
         g.setColor(((int[]) ((Object[]) contents)[1])[i]);
         g.fillRect(0, 0, getWidth(), getHeight());
         g.drawImage(frames[i], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(type == BSCANVAS_TOP_SCORE) {
         bsMenu.drawTopScore(g);
      }
   }

   public void run() {
      if(type == BSCANVAS_FRAME_SHOWER) {
         // Each frame's index is stored before repaint and held for slot 3's delay; an interrupt
         // only cuts that frame short, and after the last frame the main menu is shown before the
         // shower is unloaded.
         for(int i = 0; i < ((Image[]) ((Object[]) contents)[0]).length; i++) {
            ((Object[]) contents)[2] = new Integer(i);
            repaint();

            try {
               Thread.sleep(((Integer) ((Object[]) contents)[3]).intValue());
            } catch(InterruptedException e) {
            }
         }

         bsMenu.loadMainMenuList();
         bsMenu.unloadFrameShower();
      } else if((type == BSCANVAS_NEW_GAME || type == BSCANVAS_NEXT_LEVEL
         || type == BSCANVAS_SAVE_GAME || type == BSCANVAS_LOAD_GAME || type == BSCANVAS_LOAD_MIDLET) && thread == null) {
         // loading tasks run again on a background thread
         thread = new Thread(this);
         // The new thread calls run again, and because thread is now set it falls through to the
         // branch for this type below.
         thread.start();
      } else if(type == BSCANVAS_NEW_GAME) {
         bsMenu.canvas.startGame(bsMenu.difficulty, (Gauge) contents);
      } else if(type == BSCANVAS_NEXT_LEVEL) {
         bsMenu.canvas.nextLevel((Gauge) contents);
      } else if(type == BSCANVAS_SAVE_GAME) {
         // Graphics are freed before saving, and saveGame's bytes are written to the "Save" store;
         // on success the words[1] entry is put first in the main menu unless stringIndex finds it
         // there already.
         bsMenu.canvas.unloadGraphics();

         if(bsMenu.writeRecord("Save", bsMenu.canvas.saveGame((Gauge) contents))) {
            bsMenu.canvas.unloadData();

            if(bsMenu.stringIndex(bsMenu.mainMenuListStrings, bsMenu.words[1]) == -1) {
               bsMenu.mainMenuListStrings = bsMenu.insertString(bsMenu.mainMenuListStrings, bsMenu.words[1], 0);
            }

            bsMenu.loadMainMenuList();
         } else {
            // On a failed write the data is still freed, and the info form with words[29] leads
            // back to the main menu list.
            bsMenu.canvas.unloadData();
            bsMenu.displayNext = bsMenu.MAIN_MENU_LIST;
            bsMenu.loadInfoForm(bsMenu.words[14], bsMenu.words[29]);
         }

         // The progress bar is removed after both the success and the failure path.
         bsMenu.unloadProgressBar();
      } else if(type == BSCANVAS_LOAD_GAME) {
         try {
            // Any exception from reading the record or from loadGame drops the "Save" store,
            // ignoring a failed delete, removes the words[1] menu entry and shows the words[28]
            // message before the main menu.
            bsMenu.canvas.loadGame(bsMenu.readRecord("Save"), (Gauge) contents);
            bsMenu.display.setCurrent(bsMenu.canvas);
            bsMenu.unloadProgressBar();
         } catch(Exception e) {
            try {
               RecordStore.deleteRecordStore("Save");
            } catch(Exception ex) {
            }
            bsMenu.mainMenuListStrings = bsMenu.removeString(bsMenu.mainMenuListStrings, bsMenu.words[1]);
            bsMenu.displayNext = bsMenu.MAIN_MENU_LIST;
            bsMenu.loadInfoForm(bsMenu.words[14], bsMenu.words[28]);
         }
      } else if(type == BSCANVAS_LOAD_MIDLET) {
         bsMenu.loadMIDLet((Gauge) contents);
      }
   }

   public void keyPressed(int keyCode) {
      // On the top-score screen any key returns to the main menu; on the game canvas the options
      // key works only when a subclass makes allowOptionsButton return true.
      if(type == BSCANVAS_TOP_SCORE) {
         bsMenu.loadMainMenuList();
         bsMenu.unloadTopScoreCanvas();
      } else if(type == BSCANVAS_CANVAS && keyCode == KEY_OPTIONS && allowOptionsButton()) {
         bsMenu.loadInGameMenuList();
      }
   }

   public void startGame(int difficulty, Gauge loadProgressBar) {
   }

   public void nextLevel(Gauge loadProgressBar) {
   }

   /**
    * The default returns null, which the save branch of run passes straight to writeRecord.
    */
   public byte[] saveGame(Gauge loadProgressBar) {
      return null;
   }

   public void loadGame(byte[] data, Gauge loadProgressBar) throws Exception {
   }

   public boolean allowOptionsButton() {
      return false;
   }

   public void unloadGraphics() {
   }

   public void unloadData() {
   }

   public void unloadContent() {
      if(type == BSCANVAS_FRAME_SHOWER) {
         // The frame shower clears each image and then each slot of the contents array, but keeps
         // the array itself; other types just drop the reference.
         for(int i = 0; i < ((Image[]) ((Object[]) contents)[0]).length; i++) {
            ((Image[]) ((Object[]) contents)[0])[i] = null;
         }

         for(int i = 0; i < ((Object[]) contents).length; i++) {
            ((Object[]) contents)[i] = null;
         }
      } else {
         contents = null;
      }
   }

   public void playSound(Object obj) {
      try {
         // Plays only when soundOn is set; obj must be a Sound, and any exception, such as a wrong
         // type or null, is swallowed.
         if(soundOn) {
            playingSound = (Sound) obj;
            playingSound.play(1);
         }
      } catch(Exception e) {
      }
   }

   public void vibrate(int duration, int intensity) {
      vibrate(duration, intensity, false);
   }

   /**
    * vibrateOn is checked unless force is true; any device exception is ignored.
    */
   public void vibrate(int duration, int intensity, boolean force) {
      try {
         if(vibrateOn || force) {
            DeviceControl.startVibra(duration, intensity);
         }
      } catch(Exception e) {
      }
   }

   public void setLights(boolean on) {
      try {
         if(on) {
            // Sets light 0 to level 100 when on and to 0 when off; device exceptions are ignored.
            DeviceControl.setLights(0, 100);
         } else {
            DeviceControl.setLights(0, 0);
         }
      } catch(Exception e) {
      }
   }

   public Font getFont(int font) {
      // One int packs the MIDP face, style and size bits; for example 81 gives face 81&96=64
      // (proportional), style 81&7=1 (bold) and size 81&24=16 (large).
      return Font.getFont(font & 96, font & 7, font & 24);
   }

   public String replaceString(String s, String search, String replace) {
      // Replaces only the first occurrence, e.g. ("a%b%", "%", "1") gives "a1b%"; with no match s
      // comes back unchanged, and an empty search puts replace at the start.
      if(s.indexOf(search) != -1) {
         return s.substring(0, s.indexOf(search)) + replace + s.substring(s.indexOf(search) + search.length(), s.length());
      } else {
         return s;
      }
   }

   public String[] wordWrap(String s, Font font, int width) {
      Vector strings = new Vector(20);
      String line = "", word;
      int lineWidth = 0, index, wordWidth, i, spaceWidth = font.stringWidth(" ");

      // The appended space makes the last word end in a space, so the loop also handles it; an
      // empty input therefore yields an empty line that is never added, and the result has no
      // lines.
      s += " ";

      while(s.indexOf(" ") != -1) {
         index = s.indexOf(" ");
         word = s.substring(0, index);
         wordWidth = font.stringWidth(word);
         s = s.substring(index + 1);

         // A space width is counted only between words, never before the first word of a line.
         if(lineWidth + (line.length() > 0 ? spaceWidth : 0) + wordWidth <= width) {
            line += (line.length() > 0 ? " " : "") + word;
         } else {
            // A word wider than the whole line flushes the current line and is cut into pieces
            // that each fit; its last piece stays open so later words can join it.
            if(wordWidth > width) {
               if(line.length() > 0) {
                  strings.addElement(line);
               }

               line = "" + word.charAt(0);
               lineWidth = font.stringWidth(line);

               // words wider than the line are split by character
               for(i = 1; i < word.length(); i++) {
                  if(lineWidth + font.stringWidth("" + word.charAt(i)) <= width) {
                     line += word.charAt(i);
                  } else {
                     strings.addElement(line);
                     line = "" + word.charAt(i);
                  }

                  lineWidth = font.stringWidth(line);
               }
            } else {
               strings.addElement(line);
               line = word;
            }
         }

         // The width is measured again from the finished text instead of being summed, so it
         // matches what the font would draw.
         lineWidth = font.stringWidth(line);
      }

      if(line.length() > 0) {
         strings.addElement(line);
      }

      String[] words = new String[strings.size()];
      strings.copyInto(words);

      return words;
   }

   public void addCheat(int[] keys) {
      if(cheats != null) {
         // The array grows by one and keeps the existing cheat references; the first cheat also
         // creates the key buffer.
         int[][] newCheats = new int[cheats.length + 1][];

         for(int i = 0; i < cheats.length; i++) {
            newCheats[i] = cheats[i];
         }

         newCheats[cheats.length] = keys;
         cheats = newCheats;
      } else {
         cheats = new int[][] { keys };
         keySequence = new int[keys.length];
      }

      // Keeps the buffer as long as the longest cheat so any cheat can be matched.
      if(keys.length > keySequence.length) {
         keySequence = new int[keys.length];
      }
   }

   public void addCheat(String keys) {
      // Letters map to keypad digits as on a phone, e.g. "hello" becomes keys 4,3,5,5,6; '*' and
      // '#' map to their keys, and any other character is left as 0.
      int[] keyCodes = new int[keys.length()];

      for(int i = 0; i < keyCodes.length; i++) {
         if(keys.charAt(i) == '0')
            keyCodes[i] = Canvas.KEY_NUM0;
         if(keys.charAt(i) == '1')
            keyCodes[i] = Canvas.KEY_NUM1;
         if(keys.charAt(i) == '2' || keys.charAt(i) >= 'a' && keys.charAt(i) <= 'c' || keys.charAt(i) >= 'A' && keys.charAt(i) <= 'C')
            keyCodes[i] = Canvas.KEY_NUM2;
         if(keys.charAt(i) == '3' || keys.charAt(i) >= 'd' && keys.charAt(i) <= 'f' || keys.charAt(i) >= 'D' && keys.charAt(i) <= 'F')
            keyCodes[i] = Canvas.KEY_NUM3;
         if(keys.charAt(i) == '4' || keys.charAt(i) >= 'g' && keys.charAt(i) <= 'i' || keys.charAt(i) >= 'G' && keys.charAt(i) <= 'I')
            keyCodes[i] = Canvas.KEY_NUM4;
         if(keys.charAt(i) == '5' || keys.charAt(i) >= 'j' && keys.charAt(i) <= 'l' || keys.charAt(i) >= 'J' && keys.charAt(i) <= 'L')
            keyCodes[i] = Canvas.KEY_NUM5;
         if(keys.charAt(i) == '6' || keys.charAt(i) >= 'm' && keys.charAt(i) <= 'o' || keys.charAt(i) >= 'M' && keys.charAt(i) <= 'O')
            keyCodes[i] = Canvas.KEY_NUM6;
         if(keys.charAt(i) == '7' || keys.charAt(i) >= 'p' && keys.charAt(i) <= 's' || keys.charAt(i) >= 'P' && keys.charAt(i) <= 'S')
            keyCodes[i] = Canvas.KEY_NUM7;
         if(keys.charAt(i) == '8' || keys.charAt(i) >= 't' && keys.charAt(i) <= 'v' || keys.charAt(i) >= 'T' && keys.charAt(i) <= 'V')
            keyCodes[i] = Canvas.KEY_NUM8;
         if(keys.charAt(i) == '9' || keys.charAt(i) >= 'w' && keys.charAt(i) <= 'z' || keys.charAt(i) >= 'W' && keys.charAt(i) <= 'Z')
            keyCodes[i] = Canvas.KEY_NUM9;
         if(keys.charAt(i) == '*')
            keyCodes[i] = Canvas.KEY_STAR;
         if(keys.charAt(i) == '#')
            keyCodes[i] = Canvas.KEY_POUND;
      }

      addCheat(keyCodes);
   }

   public int getCheat(int key) {
      int index = -1;

      // Keys are recorded only while paused; each cheat no longer than the filled buffer is
      // compared with the buffer from its first slot.
      if(paused) {
         keySequence[currentKey++] = key;

         for(int i = 0; i < cheats.length; i++) {
            if(cheats[i].length <= currentKey) {
               index = i;

               for(int j = 0; j < cheats[i].length; j++) {
                  if(cheats[i][j] != keySequence[j]) {
                     index = -1;
                  }
               }

               // A match clears the buffer, unpauses through the menu and calls showNotify; index
               // ends as the last qualifying cheat if it matched, otherwise -1.
               if(index != -1) {
                  currentKey = 0;
                  bsMenu.setPaused(false);
                  bsMenu.canvas.showNotify();
               }
            }
         }

         // buffer full: drop the oldest key
         if(currentKey == keySequence.length) {
            // For example, with a 4-slot buffer holding 1,2,3,4, currentKey drops to 3 and the
            // buffer shifts to 2,3,4,4, so the next key overwrites the last slot.
            currentKey--;

            for(int i = 0; i < keySequence.length - 1; i++) {
               keySequence[i] = keySequence[i + 1];
            }
         }
      }

      return index;
   }

   public int getRandom(int maxValue) {
      int val = this.random.nextInt();
      // Negatives map to -(val+1), which avoids overflow at MIN_VALUE, and dividing by a bucket
      // size gives 0..maxValue-1; for maxValue 10 the bucket is 214748365 and MAX_VALUE gives 9,
      // while maxValue 0 throws on division by zero.
      return (val < 0 ? -(val + 1) : val) / (Integer.MAX_VALUE / maxValue + 1);
   }
}
