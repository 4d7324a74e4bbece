/*
 * Runs the menus of a Nokia Series 60 MIDlet game: it reads a language resource and saved
 * settings, builds the main and in-game menu lists, and sends commands from its lists, forms and
 * the game canvas through commandAction. Each screen has a load method that builds it and makes it
 * current, and an unload method that empties it and drops the reference, mostly followed by
 * System.gc(). Long work such as startup, new game, load, save and next level is handed to a
 * BSCanvas of a given type shown behind a progress gauge, and the canvas answers with
 * DISPLAY_CANVAS, LEVEL_ENDED or GAME_ENDED commands. Menu entries are matched by their text, so
 * on/off toggles work by swapping one label for another in both menu arrays. The top score and
 * settings go to the record store on exit and are read back at startup.
 */
package com.jalderia.bsmenu2lite.nokiaseries60;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BSMenu extends MIDlet implements CommandListener
{
	private static final boolean DEBUG = false;
	
	public Display display = Display.getDisplay(this);
	public BSCanvas canvas;
	
	/**
	 * Strings read from the /lang resource and addressed by fixed index everywhere; null until
	 * loadMIDLet has read them.
	 */
	public String[] words;
	
	public String creditsString;
	
	/**
	 * Holds MAIN_MENU_LIST or IN_GAME_MENU_LIST so the info and instructions forms return to the
	 * menu that opened them.
	 */
	public int displayNext;
	
	public boolean soundEnabled;
	public boolean vibrateEnabled;
	public BSCanvas frameShower;
	/**
	 * Background colours passed to the frame shower; loadMIDLet grows this array by one for each
	 * extra background image it finds.
	 */
	public int[] bgColors;
	
	public List mainMenuList;
	public String[] mainMenuListStrings;
	public int MAIN_MENU_LIST = 0x2;
	
	public BSCanvas topScoreCanvas;
	
	public Font topScoreFont;
	public Font pressAKeyFont;
	public int topScore;
	/**
	 * Kept as Object but holds a Nokia Sound, built once on first use and reused afterwards.
	 */
	public Object topScoreSound;
	public int TOP_SCORE = 0x4;
	
	/**
	 * Loader canvas run behind progressForm; the type given to loadProgressBar decides what work
	 * it does.
	 */
	public BSCanvas progressBar;
	public Form progressForm;
	public Gauge progress;
	
	public Form infoForm;
	public Command infoFormOK;
	
	public Form instructionsForm;
	public String[] instructionsFormStrings;
	public Command instructionsFormNext;
	public Command instructionsFormQuit;
	/**
	 * Zero-based index into instructionsFormStrings for the page being shown.
	 */
	public int instructionsPage;
	
	public List difficultyList;
	public String[] difficultyListStrings;
	public Command difficultyListCancel;
	/**
	 * Index into difficultyListStrings; it is saved as a single byte, so values above 127 would
	 * not read back the same.
	 */
	public int difficulty;
	
	public List inGameMenuList;
	public String[] inGameMenuListStrings;
	public Command inGameMenuListCancel;
	public int IN_GAME_MENU_LIST = 0x3;
	
	/**
	 * Links the canvas back to this menu and makes this the canvas's command listener before
	 * starting the load, so the canvas can report progress and commands here.
	 */
	public BSMenu(BSCanvas canvas, boolean enableSound, boolean enableVibrate, int[] bgColors)
	{
		this.canvas = canvas;
		canvas.bsMenu = this;
		canvas.commandListener = this;
		
		this.soundEnabled = enableSound;
		this.vibrateEnabled = enableVibrate;
		this.bgColors = bgColors;
		
		// words is still null at this point, so loadProgressBar uses an empty form title.
		loadProgressBar("", BSCanvas.BSCANVAS_LOAD_MIDLET);
	}
	
	/**
	 * Reads record 1, the only record writeRecord ever stores; returns null if the store is
	 * missing or unreadable.
	 */
	protected byte[] readRecord(String name)
	{
		RecordStore rs = null;
		byte[] rv = null;
		
		try
		{
			rs = RecordStore.openRecordStore(name, false);
			rv = rs.getRecord(1);
			
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
			try
			{
				// Any failure, including a store that does not exist, deletes the store so a
				// damaged one is not read again.
				RecordStore.deleteRecordStore(name);
			}
			catch (Exception ex)
			{
			}
		}
		
		return rv;
	}
	
	/**
	 * Replaces the whole store so the single record always gets id 1, which readRecord depends on;
	 * returns false and leaves no store if writing fails.
	 */
	protected boolean writeRecord(String name, byte[] record)
	{
		RecordStore rs = null;
		
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			
			rs.addRecord(record, 0, record.length);
			
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
			try
			{
				RecordStore.deleteRecordStore(name);
			}
			catch (Exception ex)
			{
			}
			
			return false;
		}
		
		return true;
	}
	
	public void startApp()
	{
	}
	
	public void pauseApp()
	{
	}
	
	/**
	 * Saves the settings whether or not unconditional is set, then tells the platform the MIDlet
	 * has ended.
	 */
	public void destroyApp(boolean unconditional)
	{
		//Save the settings.
		canvas.setLights(false);
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			
			// The layout here, int score, byte difficulty, sound flag and vibrate flag, must match
			// the order loadMIDLet reads them back in.
			daos.writeInt(topScore);
			daos.writeByte(difficulty);
			daos.writeBoolean(canvas.soundOn);
			daos.writeBoolean(canvas.vibrateOn);
			
			writeRecord("Settings", baos.toByteArray());
			
			daos.close();
		}
		catch (Exception e)
		{
		}
		
		notifyDestroyed();
	}
	
	/**
	 * Uses the CANCEL command type; where it appears on screen is up to the device.
	 */
	public Command createRightCommand(String label)
	{
		return new Command(
		label, Command.CANCEL, 1);
	}
	
	public Command createLeftCommand(String label)
	{
		return new Command(
		label, Command.OK, 1);
	}
	
	/**
	 * Commands are matched by identity to the fields built in the load methods, and
	 * List.SELECT_COMMAND is further split by which list sent it and by the text of the chosen
	 * entry.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == List.SELECT_COMMAND && displayable == difficultyList)
		{
			//If the user selected a difficulty, load the game at that difficulty.
			difficulty = difficultyList.getSelectedIndex();
			// The selected index becomes the saved difficulty before the game starts.
			loadProgressBar(words[7], BSCanvas.BSCANVAS_NEW_GAME);
			
			// The difficulty list is unloaded only after its selection has been read.
			unloadMainMenuList();
			unloadDifficultyList();
		}
		else if (command == difficultyListCancel)
		{
			loadMainMenuList();
			unloadDifficultyList();
		}
		else if (command == List.SELECT_COMMAND && (displayable == mainMenuList || displayable == inGameMenuList))
		{
			// Remembered so forms opened from this selection can return to the same menu.
			if (displayable == mainMenuList)
				displayNext = MAIN_MENU_LIST;
			else if (displayable == inGameMenuList)
				displayNext = IN_GAME_MENU_LIST;
			
			List list = (List) displayable;
			
			// Some entries are accepted from either list and some only from one; for example the
			// sound and instructions entries work in both menus, while Load Game and Credits work
			// only in the main menu.
			if (list.getString(list.getSelectedIndex()).equals(words[15]) && list == mainMenuList)
			{
				//NewGame
				if (difficultyListStrings.length > 0)
					loadDifficultyList();
				else
					loadProgressBar(words[7], BSCanvas.BSCANVAS_NEW_GAME);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[1]) && list == mainMenuList)
			{
				//LoadGame
				loadProgressBar(words[7], BSCanvas.BSCANVAS_LOAD_GAME);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[27]))
			{
				//SoundOn
				canvas.soundOn = true;
				
				// Both arrays hold the same label, so both are swapped to keep the two menus in
				// step; the old label must be present or swapStrings fails.
				swapStrings(mainMenuListStrings, words[27], words[26]);
				swapStrings(inGameMenuListStrings, words[27], words[26]);
				
				loadInfoForm(words[11], words[25]);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[26]))
			{
				//SoundOff
				canvas.soundOn = false;
				//Stop the sound that is currently playing.
				try
				{
					// Any exception from stopping is ignored so the toggle still completes.
					canvas.playingSound.stop();
				}
				catch (Exception e)
				{
					
				}
				
				swapStrings(mainMenuListStrings, words[26], words[27]);
				swapStrings(inGameMenuListStrings, words[26], words[27]);
				
				loadInfoForm(words[11], words[24]);
			}
			else if (list.getString(
				list.getSelectedIndex()).equals(words[34]))
			{
				//VibrationOn
				canvas.vibrateOn = true;
				
				swapStrings(mainMenuListStrings, words[34], words[33]);
				swapStrings(inGameMenuListStrings, words[34], words[33]);
				
				loadInfoForm(words[11], words[36]);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[33]))
			{
				//VibrationOff
				canvas.vibrateOn = false;
				
				swapStrings(mainMenuListStrings, words[33], words[34]);
				swapStrings(inGameMenuListStrings, words[33], words[34]);
				
				loadInfoForm(words[11], words[35]);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[31]) && list == mainMenuList)
			{
				//TopScore
				loadTopScoreCanvas();
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[6]))
			{
				//Instructions
				instructionsPage = 0;
				// Instructions always start again from the first page.
				loadInstructionsForm();
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[2]) && list == mainMenuList)
			{
				//Credits
				loadInfoForm(words[2], creditsString);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[21]) && list == mainMenuList)
			{
				//Quit
				destroyApp(true);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[12]) && list == inGameMenuList)
			{
				//Pause
				setPaused(true);
				display.setCurrent(canvas);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[22]) && list == inGameMenuList)
			{
				//Resume
				setPaused(false);
				display.setCurrent(canvas);
			}
			else if (list.getString(list.getSelectedIndex()).equals(words[20]) && list == inGameMenuList)
			{
				//SaveGame
				if (canvas.paused)
					setPaused(false);
				// The game is unpaused before the save load starts.
				loadProgressBar(words[23], BSCanvas.BSCANVAS_SAVE_GAME);
			}
			
			// Both unload calls check for null, so whichever list was not showing is skipped.
			unloadMainMenuList();
			unloadInGameMenuList();
		}
		else if (command == inGameMenuListCancel)
		{
			display.setCurrent(canvas);
			unloadInGameMenuList();
		}
		else if (command == infoFormOK)
		{
			// Neither menu was recorded, so the displayNext() hook decides what comes next.
			if (displayNext == MAIN_MENU_LIST)
				loadMainMenuList();
			else if (displayNext == IN_GAME_MENU_LIST)
				loadInGameMenuList();
			else
				displayNext();
			unloadInfoForm();
		}
		else if (command == instructionsFormNext)
		{
			//Display instructions for the next entry.
			instructionsPage++;
			loadInstructionsForm();
		}
		else if (command == instructionsFormQuit)
		{
			//Return to the menu that opened the instructions.
			if (displayNext == MAIN_MENU_LIST)
				loadMainMenuList();
			else if (displayNext == IN_GAME_MENU_LIST)
				loadInGameMenuList();
			// Unlike the info form, there is no fallback to displayNext() here.
			unloadInstructionsForm();
		}
		else if (command == canvas.DISPLAY_CANVAS)
		{
			//Switch from the progress bar to the BSCanvas.
			display.setCurrent(canvas);
			// The loader is only dropped after the canvas is current.
			unloadProgressBar();
		}
		else if (command == canvas.LEVEL_ENDED)
		{
			loadProgressBar(words[7], BSCanvas.BSCANVAS_NEXT_LEVEL);
		}
		else if (command == canvas.GAME_ENDED)
		{
			//Unload the canvas graphics.
			//Unload the canvas data.
			canvas.unloadGraphics();
			canvas.unloadData();
			// If there is no savegame the delete throws and the Load Game entry is left alone,
			// which is right because it was only added when a save existed.
			try
			{
				//Remove the savegame.
				RecordStore.deleteRecordStore("Save");
				
				//Remove the Load Game menu string.
				mainMenuListStrings = removeString(mainMenuListStrings, words[1]);
			}
			catch (Exception e)
			{
			}
			// A score equal to the stored one does not count as a new top score.
			if (canvas.score > topScore)
			{
				//Display the top score with a sound if topScore was beat.
				topScore = canvas.score;
				loadTopScoreCanvas();
				canvas.playSound(topScoreSound);
			}
			else
			{
				//Resume the main menu.
				loadMainMenuList();
			}
		}
	}
	
	/**
	 * Keeps the in-game menu's Pause/Resume label matched to the state: pausing shows the
	 * words[22] entry, resuming shows the words[12] entry.
	 */
	public void setPaused(boolean paused)
	{
		canvas.paused = paused;
		
		if (paused)
			swapStrings(inGameMenuListStrings, words[12], words[22]);
		else
			swapStrings(inGameMenuListStrings, words[22], words[12]);
	}
	
	/**
	 * Replaces str1 in place with str2; if str1 is absent the index is -1 and the write throws.
	 */
	public void swapStrings(String[] strings, String str1, String str2)
	{
		strings[stringIndex(strings, str1)] = str2;
	}
	
	/**
	 * Linear search by equals; the first match wins when there are duplicates.
	 */
	public int stringIndex(String[] strings, String str)
	{
		for (int counter = 0; counter < strings.length; counter++)
			//Return the index of the string if found.
			if (strings[counter].equals(str))
				return counter;
		
		//Return -1 if the string wasn't found.
		return -1;
	}
	
	/**
	 * Returns a new array one longer with str at index; index must be between 0 and
	 * strings.length. Example: [a, b, c] with x at 1 gives [a, x, b, c].
	 */
	public String[] insertString(String[] strings, String str, int index)
	{
		String[] newStrings = new String[strings.length + 1];
		
		//Populate the strings array.
		boolean indexPassed = false;
		for (int counter = 0; counter < newStrings.length; counter++)
			if (counter == index)
			{
				indexPassed = true;
				newStrings[counter] = str;
			}
			else
				newStrings[counter] = strings[indexPassed ?
				counter - 1 : counter];
		
		//Return the new array.
		return newStrings;
	}
	
	public String[] removeString(String[] strings, String str)
	{
		//Remove the string if found.
		int index = stringIndex(strings, str);
		if (index != -1)
			return removeString(strings, index);
		
		//If the string wasn't found, return the existing one.
		return strings;
	}
	
	/**
	 * Returns a new array one shorter without the entry at index, which must be a valid index.
	 * Example: [a, b, c] without index 1 gives [a, c].
	 */
	public String[] removeString(String[] strings, int index)
	{
		String[] newStrings = new String[strings.length - 1];
		
		//Populate the strings array.
		boolean indexPassed = false;
		for (int counter = 0; counter < strings.length; counter++)
			if (counter == index)
				indexPassed = true;
			else
				newStrings[indexPassed ?
				counter - 1 : counter] = strings[counter];
		
		//Return the new array.
		return newStrings;
	}
	
	/**
	 * Empty hook called when the info form closes and no menu was recorded.
	 */
	public void displayNext()
	{
	}
	
	/**
	 * Runs the startup work on the loader canvas, moving the gauge from 10 to 100 in steps as each
	 * part finishes.
	 */
	public void loadMIDLet(Gauge progressBar)
	{
		//Check BSG_Options_Layout.
		String optionsLayout = getAppProperty("BSG_Options_Layout");
		// Only the exact value "Left" changes the options key; any other value or a missing
		// property keeps the default.
		if (optionsLayout != null && optionsLayout.equals("Left"))
			canvas.KEY_OPTIONS = canvas.BSG_OPTIONS_LAYOUT_LEFT;
		
		//Load the language file.
		try
		{
			// The resource is read in a fixed order: a skipped byte, a count and that many words,
			// two font codes, a skipped byte and string, a counted list of difficulty names, the
			// credits text, a skipped string, a counted list of instruction pages, and a counted
			// table of font and text pairs for the canvas.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));
			
			//Read the token.
			dis.readByte();
			
			//Load the words.
			words = new String[dis.readUnsignedByte()];
			for (int quickCounter = 0; quickCounter < words.length; quickCounter++)
				words[quickCounter] = dis.readUTF();
			
			progressBar.setValue(10);
			
			//Load the top score fonts.
			topScoreFont = canvas.getFont(dis.readByte());
			pressAKeyFont = canvas.getFont(dis.readByte());
			
			//Load the difficulty option strings.
			dis.readUnsignedByte();
			dis.readUTF();
			// An empty difficulty list makes New Game start at once without asking.
			difficultyListStrings = new String[dis.readUnsignedByte()];
			for (int quickCounter = 0; quickCounter < difficultyListStrings.length; quickCounter++)
				difficultyListStrings[quickCounter] = dis.readUTF();
			
			//Load the credits string.
			creditsString = dis.readUTF();
			
			//Load the instructionsForm strings.
			dis.readUTF();
			instructionsFormStrings = new String[dis.readUnsignedByte()];
			for (int quickCounter = 0; quickCounter < instructionsFormStrings.length; quickCounter++)
				instructionsFormStrings[quickCounter] = dis.readUTF();
			
			progressBar.setValue(20);
			
			//Load the canvas language table.
			canvas.langFonts = new byte[dis.readUnsignedByte()];
			// langFonts and langTexts have the same length and are filled in pairs.
			canvas.langTexts = new String[canvas.langFonts.length];
			for (int quickCounter = 0; quickCounter < canvas.langFonts.length; quickCounter++)
			{
				canvas.langFonts[quickCounter] = dis.readByte();
				canvas.langTexts[quickCounter] = dis.readUTF();
			}
			
			dis.close();
			
			progressBar.setValue(30);
			
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		//Load the menu strings.
		mainMenuListStrings = new String[]{
			words[15],
			words[31],
			words[6],
			words[2],
			words[21]
		};
		// Sound, vibration and Load Game entries are inserted into these base arrays further down.
		inGameMenuListStrings = new String[]{
			words[12],
			words[6],
			words[20]
		};
		
		//Load the BSCanvas settings.
		canvas.soundOn = soundEnabled;
		// Defaults used when there are no saved settings; a saved record overwrites them next.
		canvas.vibrateOn = vibrateEnabled;
		
		//Load the settings.
		try
		{
			// readRecord returns null when nothing is saved, which makes the stream throw here and
			// keeps the defaults.
			DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(readRecord("Settings")));
			
			topScore = dis.readInt();
			difficulty = dis.readByte();
			
			canvas.soundOn = dis.readBoolean();
			canvas.vibrateOn = dis.readBoolean();
			
			dis.close();
		}
		catch (Exception e)
		{
		}
		
		progressBar.setValue(40);
		
		//Create the vibration menu strings, if vibration is enabled.
		if (vibrateEnabled)
		{
			String vibrString = canvas.vibrateOn ? words[33] : words[34];
			// Inserted at 1, right after the first entry; the label shows the action the entry
			// will take.
			mainMenuListStrings = insertString(mainMenuListStrings, vibrString, 1);
			inGameMenuListStrings = insertString(inGameMenuListStrings, vibrString, 1);
		}
		
		//Create the sound menu strings, if sound is enabled.
		if (soundEnabled)
		{
			String soundString = canvas.soundOn ? words[26] : words[27];
			// Also inserted at 1, so it lands ahead of the vibration entry. Example: [New, Top,
			// ...] becomes [New, Sound, Vibrate, Top, ...].
			mainMenuListStrings = insertString(mainMenuListStrings, soundString, 1);
			inGameMenuListStrings = insertString(inGameMenuListStrings, soundString, 1);
		}
		
		//If there is a savegame, add the Load Game menu string.
		try
		{
			// Opening without create only succeeds if a savegame store exists; Load Game then goes
			// first in the main menu.
			RecordStore.openRecordStore("Save", false).closeRecordStore();
			
			mainMenuListStrings = insertString(mainMenuListStrings, words[1], 0);
		}
		catch (Exception e)
		{
		}
		
		//Load the frameshower.
		Image[] frameShowerImages = null;
		
		if (bgColors != null)
		{
			try
			{
				//Load the company logo.
				frameShowerImages = new Image[]{
					//0
					Image.createImage("/bsg.png"),
					//1
					null
				};
				
				// Tries bsg1.png, bsg2.png and so on until one fails to load; index 0 holds the
				// logo and the last slot is kept for the title.
				for (int counter = 1; ; counter++)
				{
					//Load the background images.
					Image image = null;
					try
					{
						String fileName = "/bsg" + counter + ".png";
						
						image = Image.createImage(fileName);
						
						// Each loaded image grows both arrays by one; the new last image slot
						// stays null and is filled by the title later.
						Image[] newImages = new Image[frameShowerImages.length + 1];
						int[] newBgColors = new int[bgColors.length + 1];
						
						newImages[counter] = image;
						newBgColors[counter] = bgColors[0];
						newBgColors[newBgColors.length - 1] = bgColors[bgColors.length - 1];
						
						for (int counter2 = 0; counter2 < counter; counter2++)
						{
							newImages[counter2] = frameShowerImages[counter2];
							newBgColors[counter2] = bgColors[counter2];
						}
						
						frameShowerImages = newImages;
						bgColors = newBgColors;
					}
					catch (IOException e)
					{
						//If the current image didn't load, we've got all of the images we can.
						image = null;
					}
					
					//If you didn't load an image, stop attempting to do so.
					if (image == null)
						break;
				}
				
				progressBar.setValue(50);
				
				//Load the title.
				try
				{
					// Falls back to titlesm.png; if neither title loads the frame shower is
					// skipped and the main menu is shown directly.
					frameShowerImages[frameShowerImages.length - 1] = Image.createImage("/title.png");
				}
				catch (IOException e)
				{
					try
					{
						frameShowerImages[frameShowerImages.length - 1] = Image.createImage("/titlesm.png");
					}
					catch (IOException ex)
					{
						//Let frameShowerImages be null.
						frameShowerImages = null;
					}
				}
				
				progressBar.setValue(60);
			}
			catch (IOException e)
			{
			}
		}
		
		//Finish the BSMenu setup.
		completeBSMenuSetup(progressBar);
		
		//Finish the BSCanvas setup.
		canvas.completeBSCanvasSetup(progressBar);
		
		progressBar.setValue(100);
		
		//Show the frame shower.
		if (frameShowerImages != null)
		{
			// The frame shower gets 2500 as its duration.
			loadFrameShower(frameShowerImages, 2500);
		}
		else
		{
			//Show the main menu directly.
			loadMainMenuList();
		}
		
		canvas.vibrate(50, 50, true);
		
		canvas.setLights(true);
	}
	
	public void completeBSMenuSetup(Gauge progressBar)
	{
	}
	
	public void loadFrameShower(Image[] images, int duration)
	{
		// The canvas reads its settings by position: images, colours, a start value of 0 and the
		// duration.
		frameShower = new BSCanvas(this, BSCanvas.BSCANVAS_FRAME_SHOWER, new Object[]{
			//0
			images,
			//1
			bgColors,
			//2
			new Integer(0),
			//3, duration
			new Integer(duration)
		});
		
		display.setCurrent(frameShower);
		
		System.gc();
	}
	
	public void unloadFrameShower()
	{
		frameShower.unloadContent();
		frameShower = null;
		
		System.gc();
	}
	
	public void loadMainMenuList()
	{
		// The list is rebuilt from mainMenuListStrings each time, so label swaps and removals show
		// up on the next load.
		mainMenuList = new List(words[10], List.IMPLICIT, mainMenuListStrings, null);
		mainMenuList.setCommandListener(this);

		display.setCurrent(mainMenuList);
		
		System.gc();
	}
	
	public void unloadMainMenuList()
	{
		if (mainMenuList != null)
		{
			// Empties the list before dropping it so its entries can be collected.
			while (mainMenuList.size() > 0)
				mainMenuList.delete(0);
			
			mainMenuList = null;
		}
		
		System.gc();
	}
	
	public void loadTopScoreCanvas()
	{
		//Load the sound.
		if (topScoreSound == null)
		{
			byte[] midi = new byte[]{
				(byte)0x02, (byte)0x4A, (byte)0x3A,
				(byte)0x40, (byte)0x04, (byte)0x00,
				(byte)0x17, (byte)0x1C,
				(byte)0x82, (byte)0x30, (byte)0x2B, (byte)0x03,
				(byte)0x10, (byte)0x49, (byte)0x18, (byte)0xA0,
				(byte)0xB4, (byte)0x52, (byte)0x45,
				(byte)0x00, (byte)0x00
			};
			
			// The sound is built and then initialised again with the same tone data.
			topScoreSound = new Sound(midi, Sound.FORMAT_TONE);
			((Sound) topScoreSound).init(midi, Sound.FORMAT_TONE);
		}
		
		//Also load the top score canvas.
		topScoreCanvas = new BSCanvas(this, BSCanvas.BSCANVAS_TOP_SCORE, null);
		display.setCurrent(topScoreCanvas);
		
		System.gc();
	}
	
	public void drawTopScore(Graphics g)
	{
		//Draw a white background.
		g.setColor(0xFFFFFF);
		// The background covers the whole canvas before the text is drawn.
		g.fillRect(0, 0, topScoreCanvas.getWidth(), topScoreCanvas.getHeight());
		
		g.setColor(0x000000);
		
		g.setFont(topScoreFont);
		
		String[] lines = topScoreCanvas.wordWrap(words[31], topScoreFont, topScoreCanvas.getWidth());
		for (int counter = 0; counter < lines.length; counter++)
			g.drawString(lines[counter], topScoreCanvas.getWidth() / 2, topScoreFont.getHeight() * counter,
				Graphics.HCENTER | Graphics.TOP);
		
		// The score sits at the vertical centre unless the wrapped heading reaches lower. Example:
		// height 200, font height 20, two heading lines gives max(40, 90) = 90.
		g.drawString("" + topScore, topScoreCanvas.getWidth() / 2, Math.max(
			topScoreFont.getHeight() * lines.length, (topScoreCanvas.getHeight() - topScoreFont.getHeight()) / 2),
			Graphics.HCENTER | Graphics.TOP);
		
		g.setFont(pressAKeyFont);
		
		lines = topScoreCanvas.wordWrap(words[9], pressAKeyFont, topScoreCanvas.getWidth());
		// Lines are aligned to the right edge and stacked up from the bottom; the last line starts
		// at height minus one font height.
		for (int counter = 0; counter < lines.length; counter++)
			g.drawString(lines[counter], topScoreCanvas.getWidth(), topScoreCanvas.getHeight() - pressAKeyFont.getHeight() * (lines.length - counter),
				Graphics.RIGHT | Graphics.TOP);
	}
	
	public void unloadTopScoreCanvas()
	{
		if (topScoreCanvas != null)
		{
			topScoreCanvas.unloadContent();
			topScoreCanvas = null;
		}
		
		System.gc();
	}
	
	public void loadProgressBar(String text, int type)
	{
		progress = new Gauge(text, false, 100, 0);
		// words is null only during the startup load started from the constructor.
		progressForm = new Form(words == null ? "" : words[16], new Item[]{
			progress
		});
		
		progressBar = new BSCanvas(this, type, progress);
		display.setCurrent(progressForm);
		// callSerially runs the loader after the form has been made current, so the gauge is
		// visible while the work goes on.
		display.callSerially(progressBar);
		
		System.gc();
	}
	
	public void unloadProgressBar()
	{
		if (progressForm != null)
		{
			progressForm = null;
			progress = null;
			progressBar.unloadContent();
			progressBar = null;
		}
		
		System.gc();
	}
	
	public void loadInfoForm(String title, String text)
	{
		infoForm = new Form(title);
		infoForm.append(text);
		
		// The single OK command uses the CANCEL type and is labelled with words[9].
		infoFormOK = createRightCommand(words[9]);
		infoForm.addCommand(infoFormOK);
		infoForm.setCommandListener(this);
		
		display.setCurrent(infoForm);
		
		System.gc();
	}
	
	public void unloadInfoForm()
	{
		while (infoForm.size() > 0)
			infoForm.delete(0);
		infoForm.removeCommand(infoFormOK);
		infoFormOK = null;
		infoForm = null;
		
		System.gc();
	}
	
	public void loadInstructionsForm()
	{
		instructionsForm = new Form(
			
		words[6]);
		instructionsForm.append(instructionsFormStrings[instructionsPage]);
		
		// Next is only offered before the last page, so instructionsPage never goes past the end.
		if (instructionsPage < instructionsFormStrings.length - 1)
		{
			instructionsFormNext = createLeftCommand(words[8]);
			instructionsForm.addCommand(instructionsFormNext);
		}
		instructionsFormQuit = createRightCommand(words[19]);
		instructionsForm.addCommand(instructionsFormQuit);
		instructionsForm.setCommandListener(this);
		
		display.setCurrent(instructionsForm);
		
		System.gc();
	}
	
	public void unloadInstructionsForm()
	{
		while (instructionsForm.size() > 0)
			instructionsForm.delete(0);
		instructionsForm.removeCommand(instructionsFormNext);
		instructionsForm.removeCommand(instructionsFormQuit);
		instructionsFormNext = null;
		instructionsFormQuit = null;
		instructionsForm = null;
		
		System.gc();
	}
	
	public void loadDifficultyList()
	{
		difficultyList = new List(words[4], List.IMPLICIT, difficultyListStrings, null);
		// The saved difficulty must be a valid index into this list.
		difficultyList.setSelectedIndex(difficulty, true);
		
		// Cancel returns to the main menu through commandAction.
		difficultyListCancel = createRightCommand(words[0]);
		difficultyList.addCommand(difficultyListCancel);
		difficultyList.setCommandListener(this);
		
		display.setCurrent(difficultyList);
		
		System.gc();
	}
	
	public void unloadDifficultyList()
	{
		while (difficultyList.size() > 0)
			difficultyList.delete(0);
		difficultyList.removeCommand(difficultyListCancel);
		difficultyListCancel = null;
		difficultyList = null;
		
		System.gc();
	}
	
	public void loadInGameMenuList()
	{
		inGameMenuList = new List(words[10], List.IMPLICIT, inGameMenuListStrings, null);
		
		// Cancel returns straight to the game canvas without changing its paused state.
		inGameMenuListCancel = createRightCommand(words[0]);
		inGameMenuList.addCommand(inGameMenuListCancel);
		inGameMenuList.setCommandListener(this);
		
		display.setCurrent(inGameMenuList);
		
		System.gc();
	}
	
	public void unloadInGameMenuList()
	{
		if (inGameMenuList != null)
		{
			while (inGameMenuList.size() > 0)
				inGameMenuList.delete(0);
			inGameMenuList.removeCommand(inGameMenuListCancel);
			inGameMenuListCancel = null;
			
			inGameMenuList = null;
		}
		
		System.gc();
	}
}
