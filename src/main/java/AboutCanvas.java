/*
 * Shows a numbered menu of seven entries on a full-screen canvas: a heading, the entries, and a
 * selector image whose top is kept in scrollY. Key presses and pointer taps move the 1-based
 * selected index and scrollY together. showSection then builds a fresh Form for the chosen entry
 * and makes it current. This canvas is the listener for its own View and Back commands and for
 * every Form's Back command, so closing a section returns here, while Back from the menu returns
 * to the shared ReaderCanvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class AboutCanvas extends Canvas implements CommandListener {
	
	private ReaderCanvas reader;
	private Form form = null;
	
	/**
	 * Must match the length of items, because drawing, the DOWN limit and lastItemY all count
	 * entries with it.
	 */
	private final int itemCount = 7;
			
	private String[] items = {"About Us", "Legal Rights", "Earn $$", "More Softwares", "Promotion", "Support", "Suggestions/Bugs"};
	/**
	 * This is 1-based, so items[selected - 1] is the highlighted entry, and showSection switches
	 * on this value directly.
	 */
	private int selected = 1; //first item is selected by default
	// in the canvas, (x,y) = (0,0) means screen top-left
	private int scrollY = 0; // Starting y-position for the selector
	private int firstItemY = 0; // Starting y-position of the first item
	/**
	 * Selector top for the last entry, equal to itemY(itemCount): with lineHeight 16 it is 21 + 16
	 * * 6 = 117. pointerPressed also uses it to bound the area that can be tapped.
	 */
	int lastItemY = 0;
	
	String title = null;
	/**
	 * Screen size is copied once in the constructor, and paint uses these copies for clearing and
	 * centring.
	 */
	int height = 0;
	int width = 0;
	String heading = "About Section";
	/**
	 * Measured once in the constructor so paint can centre the heading without measuring it again.
	 */
	int headingWidth = 0;
	
	private final Command viewCommand = new Command("View", Command.SCREEN, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 2);
	
	/**
	 * Attached to each section Form. commandAction sends it back to this canvas, while backCommand
	 * leaves the menu for the reader.
	 */
	private final Command formBackCommand = new Command("Back", Command.BACK, 1);
	
	public AboutCanvas(ReaderCanvas reader) {
		this.reader = reader;
		height = reader.screenHeight;
		width = reader.screenWidth;
		// set the y-position for the items
		firstItemY = reader.lineHeight + 1;
		// Rows 0 to lineHeight hold the heading, so entries start one pixel below it. The selector
		// top sits half a line lower, less four pixels: with lineHeight 16, firstItemY is 17 and
		// scrollY is 17 + 8 - 4 = 21.
		scrollY = firstItemY + (reader.lineHeight >> 1) - 4;
		lastItemY = firstItemY + (reader.lineHeight >> 1) - 4 
		+ (reader.lineHeight * (itemCount - 1));
		
		headingWidth = reader.font.stringWidth(heading);
		
		addCommand(viewCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	protected void paint(Graphics g) {
		// clear screen
		g.setColor(0xFFFFFF);
		// Filling the whole canvas white erases the selector at its old position before anything
		// is redrawn.
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		
		drawItems(g);

		// render top-bar
		g.setColor(0x009910);
		g.setFont(reader.font);
		
		// Anchor 0 is taken by MIDP as top-left, so the heading is centred on row 0 in green. The
		// selector is drawn after it, on top of the entries.
		g.drawString(heading, (width - headingWidth) >> 1, 0, 0);
		
		// draw selector
		
		g.drawImage(reader.selectorImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
	}
		
	public void commandAction(Command c, Displayable s) {		
		// The same listener serves the menu and the section Forms; the commands are told apart by
		// identity, so they must remain distinct objects.
		if (c == backCommand) {
			reader.display.setCurrent(reader);
		} else if (c == viewCommand) {
			showSection();
		} else if (c == formBackCommand) {
			reader.display.setCurrent(this);
		}
	}
	
	private void drawItems(Graphics g) {
		// draw all the options
		int y = firstItemY;
		for (int i = 0; i < itemCount; i++) {
			// Entries are numbered from 1 (index 0 gives "1. About Us"), matching the values of
			// selected. Each is drawn at x 5, one lineHeight below the one before.
			String itemText = new StringBuffer().append(i + 1).append(". ").append(items[i]).toString();	
			g.drawString(itemText,5, y, 0);
			y += reader.lineHeight;
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Star and pound are kept as raw key codes so the switch can match them directly. Every
		// other key goes through getGameAction, so arrow or keypad keys become UP, DOWN or FIRE
		// according to the device mapping.
		int action = (keyCode == KEY_POUND || keyCode == KEY_STAR) ? keyCode : getGameAction(keyCode);
		
		// line feed, carriage return and the 5 key open the selected section
		if (keyCode != 10 && keyCode != 13 && keyCode != KEY_NUM5) {
			// UP stops at the first entry and DOWN stops at itemCount, so selected stays within
			// 1..7 and scrollY moves one lineHeight with it. Both repaint only when they actually
			// move.
			switch (action) {
			case Canvas.UP:
				if (scrollY - reader.lineHeight >= firstItemY + (reader.lineHeight >> 1) - 4
						&& selected - 1 >= 1) {
					scrollY -= reader.lineHeight;
					selected--;
					repaint();
				}
				return;
			case Canvas.DOWN:
				if (selected + 1 <= itemCount) {
					scrollY += reader.lineHeight;
					selected++;
					repaint();
				}
				return;
			case Canvas.FIRE:
			case KEY_POUND:
			case KEY_STAR:
				showSection();
				return;
			default:
				return;
			} // end switch
		}
		// Only key codes 10 and 13 and the 5 key reach here; they open the entry without looking
		// at the game action.
		showSection();
	}
	
	public final void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		
		// Only held UP or DOWN keys auto-repeat. keyPressed recomputes the action from the same
		// code, so each repeat event moves one entry.
		if (action == UP || action == DOWN) {
			keyPressed(keyCode);
		}
	}
	
	private int itemY(int itemNo) {
		// Gives the selector top for a 1-based entry: item 3 with lineHeight 16 lands at 21 + 32 =
		// 53.
		return firstItemY + (reader.lineHeight >> 1) - 4 + (reader.lineHeight * (itemNo - 1));
	}
	
	private int itemIndexAt(int x, int y) {
		int accY = 0; // accumulated y
		int itemNo = 1;
		// Walks lineHeight-tall bands down from the screen top and returns the 0-based index of
		// the band that holds y. Band 0 is the heading, so band n is entry n. With lineHeight 16
		// and y 40, the bands at 0 and 16 fail and 32..48 matches, so itemNo ends at 3 and 2 is
		// returned, the entry drawn at 33. Bands share their edges, so a y on an edge goes to the
		// upper band.
		while (accY <= lastItemY && !(y >= accY && y <= accY + reader.lineHeight)) {
			accY += reader.lineHeight;
			itemNo++;
		}
			
		return itemNo - 1;
	}
	
	public void pointerPressed(int x, int y) {
		// Taps above the first entry, such as on the heading, are ignored. A hit snaps the
		// selector straight to that entry's top.
		if (y >= firstItemY && y < lastItemY + reader.lineHeight) {
			selected = itemIndexAt(x, y);
			scrollY = itemY(selected);
			repaint();
		}
	}
	
	private final void showSection() {
		// Each call replaces form with a new Form filled for the current selected value, gives it
		// formBackCommand with this as listener, and shows it. A selected value without a case
		// leaves the display unchanged.
		switch (selected) {
		case 1:
			// 1. About us
			Image logo = null;
			// If the icon can't be read, the IOException is dropped, logo stays null, and the Form
			// is still built.
			try {
				logo = Image.createImage("/images/fileicon.png");
			} catch (IOException e) {
			}
			form = new Form("About Quran Reader Basic");
			ImageItem logoItem = new ImageItem("\u00A9 www.qsoft.example", logo,
					ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
			String s = new String(
						"Quran Reader Basic v" + Texts.VERSION + "\n" +
						"English Translation by M.Mohsin Khan\n" +
						"All rights reserved. Property of www.qsoft.example"
					);
			// The maximum sizes must be at least as long as the initial text, since the TextField
			// constructor rejects longer text. UNEDITABLE makes the fields display-only.
			TextField email = new TextField("Email:", "reader@qsoft.example", 22, TextField.EMAILADDR | TextField.UNEDITABLE);
			TextField url = new TextField("URL:", "www.qsoft.example/", 27, TextField.URL | TextField.UNEDITABLE);
			form.append(logoItem);
			form.append(s);
			form.append(email);
			form.append(url);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			reader.display.setCurrent(form);
			break;

		case 2:
			// 2. Legal Rights
			form = new Form("Legal Rights");
			// s and url are declared in case 1 but share the scope of the switch block, so later
			// cases reuse them. Each case assigns them before use, since case 1 may have been
			// skipped.
			s = new String(
					"Qsoft.example reserves ALL rights to this software.\n\n" +
					"By using this software you agree to abide by the End User Lisense Agreement (EULA).\n\n" +
					"You may distribute this software as is to others for free only.\n\n" +
					"For more information please write to: support@qsoft.example"
				);
			form.append(s);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			reader.display.setCurrent(form);	
			break;
		
		case 3:
			// 3. Earn $$			
			form = new Form("Earn $$");
			s = new String(
					"Become an Affiliate!\n" +
						"-------\n" +							
						"If you are interested in earning some quick $$ and wouldn't mind promoting our " +
						"products on your website, write to us at support@qsoft.example with details " +
						"about your website/company and the average volume of visitors you receive per week " +
						"and we'll provide you with more details. Your request will be considered and " +
						"you'll receive a response shortly thereafter.\n"
				);
			form.append(s);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			reader.display.setCurrent(form);
			break;
			
		case 4:
			// 4. More Islamic Software
			form = new Form("More Islamic Software");
			s = new String(
					"Do you enjoy using Quran Reader Basic? " +
						"Would you like to get the Pro version which has more translations and more features," +
						" such as searching in Arabic and other languages? Would also like to read " +
						"the Hadith (Sahih Bukhari) on your mobile phone? " +
						"To find out more about these softwares, goto:"
					);
			url = new TextField("URL:", "www.qsoft.example/buy", 30, TextField.URL | TextField.UNEDITABLE);
			String s2 = new String("With Hadith Reader Pro, you can read and search " +
					"through the complete collection of Sahih Bukhari on your mobile phone!");
			String s3 = new String("Also try out our Prayer Times for Mobiles software, giving" +
					" prayer timings and Qibla direction for thousands of cities.");
			form.append(s);
			form.append(url);
			form.append(s2);
			form.append(s3);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			reader.display.setCurrent(form);
			break;
			
		case 5:
			// 5. Promotion
			
			form = new Form("Promote Qsoft.example");
			s = new String(
				"Promote Quran Reader and other great products available at www.qsoft.example by " +
				"telling your friends and family about them. " +
				"You can use the 'Tell a Friend' feature from the main Menu to send a SMS message " +
				"to a friend about Quran Reader. Also please distribute Quran Reader Basic for free " +
				"to others to earn Ajr inshAllah"
			);
			form.append(s);
			form.addCommand(formBackCommand);		
			form.setCommandListener(this);
			reader.display.setCurrent(form);
			
			break;
				
		case 6:
			// 6. Support us
			
			form = new Form("Support Qsoft.example");
			s = new String(
				"There are two ways in which you can support Qsoft.example:\n" +
				"1. If you can afford to do so, buy the Pro version for 23$ only.\n" +
				"2. Please make sincere dua for the Qsoft.example team and remember us in your prayers."
			);
			form.append(s);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			reader.display.setCurrent(form);
			
			break;
				
		case 7:
			// 7. Suggestions
			
			form = new Form("Suggestions");
			s = new String(
				"If you have any suggestions or would like to report a bug, please send " +
				"an email to support@qsoft.example"
			);
			form.append(s);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			reader.display.setCurrent(form);
			break;
		
		} // end switch
	}
}
