/*
 * Starts the application as a MIDlet. The constructor records the running instance, gets the
 * Display, and builds the shared ReaderCanvas, giving it the Index and Exit commands with this
 * object as listener. startApp makes the canvas current and starts it. commandAction matches each
 * command by identity against the fields here and forwards it to a ReaderCanvas method or a
 * not-available message. exitApp is static and acts on the stored instance, so it needs a
 * constructed, not-yet-exited midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDletStateChangeException;

public class QuranReaderArabicMK extends javax.microedition.midlet.MIDlet
		implements javax.microedition.lcdui.CommandListener {
	
	/**
	 * Set by the constructor and cleared by exitApp, which dereferences it and so needs it
	 * non-null.
	 */
	static QuranReaderArabicMK instance; // the running midlet
	
	public ReaderCanvas reader;
	public javax.microedition.lcdui.Display display;
	
	/**
	 * Priorities order commands of the same type in the device menu, lowest first, so Verse..
	 * comes before Save Bookmark. Only Index and Exit are attached in initialize; commandAction
	 * reaches any other command only if it is added to a screen that uses this listener.
	 */
	public final javax.microedition.lcdui.Command saveBookmarkCommand
			= new javax.microedition.lcdui.Command("Save Bookmark", Command.SCREEN, 2);
	public final javax.microedition.lcdui.Command gotoVerseCommand
			= new javax.microedition.lcdui.Command("Verse..", Command.SCREEN, 1);
	/**
	 * BACK type, so the device may place it on its own back key instead of in the screen menu.
	 */
	public javax.microedition.lcdui.Command indexCommand
			= new javax.microedition.lcdui.Command("Index", Command.BACK, 3);
	public final javax.microedition.lcdui.Command openSurahCommand
			= new javax.microedition.lcdui.Command("Open Surah", Command.SCREEN, 4);
	public final javax.microedition.lcdui.Command gotoBookmarkCommand
			= new javax.microedition.lcdui.Command("Goto Bookmark", Command.SCREEN, 5);
	public final javax.microedition.lcdui.Command gotoEndCommand
			= new javax.microedition.lcdui.Command("Goto End", Command.SCREEN, 6);
	public final javax.microedition.lcdui.Command gotoStartCommand
			= new javax.microedition.lcdui.Command("Goto Start", Command.SCREEN, 7);
	public javax.microedition.lcdui.Command aboutCommand
			= new javax.microedition.lcdui.Command("About", Command.SCREEN, 30);
	/**
	 * A SCREEN command at priority 99 sorts after every other screen command declared here, whose
	 * highest priority is 30.
	 */
	private javax.microedition.lcdui.Command exitCommand
			= new javax.microedition.lcdui.Command("Exit", Command.SCREEN, 99);
	public javax.microedition.lcdui.Command findInChapterCommand
			= new javax.microedition.lcdui.Command("Find in Chapter...", Command.SCREEN, 10);
	public javax.microedition.lcdui.Command findInAllCommand
			= new javax.microedition.lcdui.Command("Find in All Chapters", Command.SCREEN, 11);
	public javax.microedition.lcdui.Command lastResultsCommand
			= new javax.microedition.lcdui.Command("Show Last Results", Command.SCREEN, 12);
	public javax.microedition.lcdui.Command searchOptionsCommand
			= new javax.microedition.lcdui.Command("Search Options...", Command.SCREEN, 13);
	public javax.microedition.lcdui.Command jumpToChapterCommand
			= new javax.microedition.lcdui.Command("Jump to Chapter", Command.SCREEN, 14);
	public javax.microedition.lcdui.Command zoomInCommand
			= new javax.microedition.lcdui.Command("Zoom In", Command.SCREEN, 15);
	public javax.microedition.lcdui.Command zoomOutCommand
			= new javax.microedition.lcdui.Command("Zoom Out", Command.SCREEN, 16);
	public javax.microedition.lcdui.Command helpCommand
			= new javax.microedition.lcdui.Command("Help", Command.HELP, 17);
	public final javax.microedition.lcdui.Command readTafsirCommand
			= new javax.microedition.lcdui.Command("Read Tafsir", Command.SCREEN, 20);
	public final javax.microedition.lcdui.Command quranicDuaCommand
			= new javax.microedition.lcdui.Command("Quranic Dua's", Command.SCREEN, 21);
	/**
	 * Shares priority 21 with quranicDuaCommand, so the order of the two is left to the device.
	 */
	public final javax.microedition.lcdui.Command translationSettingsCommand
			= new javax.microedition.lcdui.Command("Translation Settings", Command.SCREEN, 21);
    
    public QuranReaderArabicMK() {
        instance = this;
        reader = null;
        initialize();
    }
    
    /**
     * Display.getDisplay needs this MIDlet, so the display and the canvas that receives it are
     * obtained after the instance exists.
     */
    private final void initialize() {
        display = javax.microedition.lcdui.Display.getDisplay(this);
        reader = new ReaderCanvas(display, this);
        reader.addCommand(indexCommand);
        reader.addCommand(exitCommand);
        reader.setCommandListener(this);
    }
    
    /**
     * MIDP calls this on first start and again on each resume after pauseApp, so reader.start()
     * runs on every activation.
     */
    public final void startApp() {
        display.setCurrent(reader);
        reader.start();
    }
    
    /**
     * Nothing is released on pause; the state stays in the ReaderCanvas.
     */
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
    }
    
    // Command actions for the Canvas
    public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable s) {

        // Exit is handled before the reader check. A MIDletStateChangeException from exitApp is
        // dropped, so an exit request never reports failure.
        if (c == exitCommand) {
            try {
                exitApp();
            } catch (MIDletStateChangeException e) {
            }
        } else {
            if (reader != null) {
                if (c == indexCommand) {
                    reader.showIndex();
                } else if (c == gotoStartCommand) {
                    reader.gotoStart();
                } else if (c == gotoEndCommand) {
                    reader.gotoEnd();
                } else if (c == gotoBookmarkCommand) {
                    reader.gotoBookmark();
                } else if (c == saveBookmarkCommand) {
                    reader.saveBookmark();
                } else if (c == aboutCommand) {
                    reader.showAbout();
                } else if (c == gotoVerseCommand) {
                    reader.gotoVerse();
                } else if (c == findInChapterCommand) {
                    // Every feature that isn't offered shows the same text with the title from
                    // Texts and type 2, which showMessage interprets.
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == jumpToChapterCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == findInAllCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == lastResultsCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == readTafsirCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == translationSettingsCommand) {
                    reader.showTranslationSettings();
                } else if (c == searchOptionsCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == zoomInCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == zoomOutCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == quranicDuaCommand) {
                    reader.showMessage("This feature is only available in QuranReader Pro\n Download from www.qsoft.example", Texts.FEATURE_NOT_AVAILABLE_TITLE, 2);
                } else if (c == helpCommand) {
                    reader.showHelp();
                } else if (c == openSurahCommand) {
                    reader.open();
                }
            }
        }
    }
    
    /**
     * destroyApp runs before notifyDestroyed, as MIDP expects when a midlet ends itself; clearing
     * instance afterwards drops the static reference.
     */
    public static void exitApp() throws MIDletStateChangeException {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;        
    }    
}
