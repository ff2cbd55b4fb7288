/*
 * Holds the content of one chat room: the display lines, post images, a target per line and, for
 * polls, the question text with live vote or other-post statistics. Content arrives through
 * addLine, addTargetedLine, addPost, addImage and updateStats, which all append to lines; most of
 * them also set changed. wrapText splits text to the room width. For a poll, the question and
 * numbered answers are kept in log, and every updateStats call rebuilds lines from log before it
 * appends the current statistics. clear empties the room.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ChatRoom {

	public XmlElement			owner				= new XmlElement();
	public Vector					images			= new Vector();

	/**
	 * Holds mixed element types: Strings whose prefix marks their kind, MessageLayout posts and
	 * decoded Images.
	 */
	public Vector					lines				= new Vector();

	/**
	 * Poll question and answer lines, kept apart from lines so that updateStats can restore them
	 * before it redraws the statistics.
	 */
	public Vector					log					= new Vector();

	/**
	 * Indexed by each answer's qs value; clear replaces it with a fresh five-slot array.
	 */
	public XmlElement[]		pollAnswers	= new XmlElement[5];

	public IconLoader			icon;
	public boolean				blinkOn			= false;
	/**
	 * Set by addPost, addImage and by lines of type 1 or 2; only clear resets it.
	 */
	public boolean				changed			= false;

	/**
	 * Filled only by addTargetedLine, with one entry for each line it adds and a null target
	 * stored as the string "null". Its indexes therefore match lines only while nothing else adds
	 * lines.
	 */
	public Vector					targets			= new Vector();
	public int						imageCount	= 0;
	/**
	 * One slot per other post, indexed by the post's id attribute.
	 */
	public XmlElement[]		otherPosts	= new XmlElement[6];

	public ChatRoom(XmlElement o) {
		owner=o;
		// Only IRC rooms get opening text: normally a welcome line, or the poll question and its
		// numbered answers when the tag is rq. Each poll line goes to both lines and log. Example:
		// n "Best?" and qas "Tea|Coffee" give "|Best? ", "|1|Tea" and "|2|Coffee".
		if (owner.name.equals("IRC")) {
			if (!owner.tag.equals("rq"))
				addTargetedLine("Welcome to ChatRoom!!!", ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont, (byte) 3, null);
			else {
				// The width is the screen width less 60 pixels, and the trailing newline forces a
				// break so the question ends its own part.
				String[] strs = wrapText((owner.getAttribute("n") + "\n").toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont);
				for (int i = 0; i < strs.length; i++) {
					String line = strs[i];
					lines.addElement("|" + line);
					log.addElement("|" + line);
				}
				String answers = owner.getAttribute("qas");
				// Each bar ends one answer, and the text after the last bar is the final answer,
				// handled after the loop. Continuation lines of a long answer get "| " instead of
				// a number.
				int bar = answers.indexOf("|");
				int number = 1;
				while (bar != -1) {
					strs = wrapText(answers.substring(0, bar).toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont);
					answers = answers.substring(bar + 1);
					for (int i = 0; i < strs.length; i++) {
						String line = strs[i];
						if (i == 0) {
							lines.addElement("|" + number + "|" + line);
							log.addElement("|" + number + "|" + line);
						}
						else {
							lines.addElement("| " + line);
							log.addElement("| " + line);
						}
					}
					number++;
					bar = answers.indexOf("|");
				}
				strs = wrapText(answers.substring(0).toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont);
				for (int i = 0; i < strs.length; i++) {
					String line = strs[i];
					if (i == 0) {
						lines.addElement("|" + number + "|" + line);
						log.addElement("|" + number + "|" + line);
					}
					else {
						lines.addElement("| " + line);
						log.addElement("| " + line);
					}
				}
			}
		}
		icon = new IconLoader(owner.getAttribute("icon"), 16, 1);
	}

	/**
	 * Create the polling Log
	 */
	private final void buildLog() {
		String[] strs = wrapText((owner.getAttribute("n") + "\n").toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont);
		for (int i = 0; i < strs.length; i++) {
			String line = strs[i];
			lines.addElement("|" + line);
			log.addElement("|" + line);
		}
		String answers = owner.getAttribute("qas");
		int bar = answers.indexOf("|");
		int number = 1;
		while (bar != -1) {
			strs = wrapText(answers.substring(0, bar).toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont);
			answers = answers.substring(bar + 1);
			for (int i = 0; i < strs.length; i++) {
				String line = strs[i];
				if (i == 0) {
					lines.addElement("|" + number + "|" + line);
					log.addElement("|" + number + "|" + line);
				}
				else {
					lines.addElement("| " + line);
					log.addElement("| " + line);
				}
			}
			number++;
			bar = answers.indexOf("|");
		}
		strs = wrapText(answers.substring(0).toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20, Fonts.plainFont);
		for (int i = 0; i < strs.length; i++) {
			String line = strs[i];
			if (i == 0) {
				lines.addElement("|" + number + "|" + line);
				log.addElement("|" + number + "|" + line);
			}
			else {
				lines.addElement("| " + line);
				log.addElement("| " + line);
			}
		}
	}

	/**
	 * Adds a wrapped line of the given type and records its target.
	 */

	public final void addTargetedLine(String line, int width, Font font, byte type, XmlElement target) {

		// In types 0 and 1, the first wrapped line gets a double marker and each continuation gets
		// a single marker plus a space. Type 2 and every other type are added unwrapped as one
		// line. Every line added here also gets a targets entry.
		switch (type) {
		case 0:
			String[] strs = wrapText(line.toCharArray(), width, font);
			for (int i = 0; i < strs.length; i++) {
				if (i == 0)
					lines.addElement("<< " + strs[i]);
				else
					lines.addElement("<  " + strs[i]);
				if (target == null)
					targets.addElement(target + "");
				else
					targets.addElement(target);
			}
			break;
		case 1:
			strs = wrapText(line.toCharArray(), width, font);
			for (int i = 0; i < strs.length; i++) {
				if (i == 0)
					lines.addElement(">> " + strs[i]);
				else
					lines.addElement(">  " + strs[i]);
				if (target == null)
					targets.addElement(target + "");
				else
					targets.addElement(target);
			}
			changed = true;
			break;
		case 2:
			line = "#> " + line;
			lines.addElement(line);
			if (target == null)
				targets.addElement(target + "");
			else
				targets.addElement(target);
			changed = true;
			break;
		default:
			line = "-> " + line;
			lines.addElement(line);
			if (target == null)
				targets.addElement(target + "");
			else
				targets.addElement(target);
			break;
		}

	}

	/**
	 * Adds a wrapped line of the given type.
	 */

	public final void addLine(String line, int width, Font font, byte type) {

		// Uses the same prefixes and changed rules as addTargetedLine but adds nothing to targets.
		switch (type) {
		case 0:
			String[] strs = wrapText(line.toCharArray(), width, font);
			for (int i = 0; i < strs.length; i++) {
				if (i == 0)
					lines.addElement("<< " + strs[i]);
				else
					lines.addElement("<  " + strs[i]);
			}
			break;
		case 1:
			strs = wrapText(line.toCharArray(), width, font);
			for (int i = 0; i < strs.length; i++) {
				if (i == 0)
					lines.addElement(">> " + strs[i]);
				else
					lines.addElement(">  " + strs[i]);
			}
			changed = true;
			break;
		case 2:
			line = "#> " + line;
			lines.addElement(line);
			changed = true;
			break;
		default:
			line = "-> " + line;
			lines.addElement(line);
			break;
		}

	}

	/**
	 * To display what users post
	 */
	public final void addPost(XmlElement post) {
		// The post and its image entry are added together. A missing or "null" img gets a
		// placeholder loader of size 1, so each post adds exactly one images entry.
		lines.addElement(new MessageLayout(post));
		if (post.getAttribute("img") != null) {
			String imgname = post.getAttribute("img");
			if (!imgname.equals("null")) {
				// Post images are sized to half the screen width less 10 pixels.
				images.addElement(new IconLoader(imgname, ChatCanvas.screenWidth / 2 - 10));
			}
			else
				images.addElement(new IconLoader(null, 1));
		}
		else
			images.addElement(new IconLoader(null, 1));
		changed = true;
	}

	/**
	 * Inserts a decoded image at the top of the lines.
	 */
	public final void addImage(byte[] b, byte fmt) {
		// Only format 1 is decoded, with Image.createImage, and it is placed at index 0 of lines;
		// other formats add nothing but still set changed.
		switch (fmt) {
		case 1:
			lines.insertElementAt(Image.createImage(b, 0, b.length), 0);
			break;
		default:
			break;
		}
		changed = true;
	}

	public final void addImageLink(String url) {
		// Entries are labelled "Image n@url" with n counted from 0; clear does not reset
		// imageCount, so numbering continues across clears.
		images.addElement("Image " + imageCount + "@" + url);
		imageCount++;
	}

	public final void clear() {
		IconLoader loader;
		// Sets each loader's thread reference to null before the list is dropped.
		for (int i = 0; i < images.size(); i++) {
			if (images.elementAt(i) instanceof IconLoader) {
				loader = (IconLoader) images.elementAt(i);
				loader.loaderThread = null;
			}
		}
		images.removeAllElements();
		images.trimToSize();

		lines.removeAllElements();
		lines.trimToSize();
		targets.removeAllElements();

		log.removeAllElements();
		log.trimToSize();
		changed = false;
		// otherPosts and imageCount keep their values.
		pollAnswers = new XmlElement[5];
	}

	/*
	 * split a string in to parts based on size and font
	 */
	public static String[] wrapText(char[] text, int width, Font font) {
		// Holds the exclusive end index of each part.
		int[] ends = new int[text.length];
		int lineCount = 0;
		int start = 0;
		int end = 0;
		int charWidth = 0;
		int lastSpace = 0;
		int lineWidth = 0;
		// Each pass fills one line: it adds glyph widths until the width is passed, then breaks
		// after the last space seen, or before the current character if the line has no space past
		// its start. Example with each glyph counted as 5 and width 20: "hi there" gives "hi ",
		// "ther" and "e".
		while (start < text.length) {
			lineWidth = 0;
			lastSpace = start;
			for (end = start; end < text.length;) {
				if (text[end] == '\n') {
					// The newline becomes a space in the caller's array and stays at the end of
					// its part.
					text[end] = ' ';
					ends[(lineCount++)] = (end + 1);
					start = end + 1;
					break;
				}
				// Each glyph is counted one pixel narrower than the font reports.
				charWidth = font.stringWidth(text[end] + "") - 1;
				lineWidth += charWidth;
				if (lineWidth > width) {
					if (lastSpace > start) {
						ends[(lineCount++)] = (lastSpace + 1);
						start = lastSpace + 1;
						break;
					}
					ends[(lineCount++)] = end;
					start = end;
					break;
				}
				if (text[end] == ' ')
					lastSpace = end;
				end++;

			}
			// The text ran out without a break, so the last part is added after the loop.
			if (end == text.length)
				break;
		}
		// Adds the last part unless the text ended exactly on a break, for example a closing
		// newline.
		if (start != text.length)
			ends[(lineCount++)] = text.length;
		String[] parts = new String[lineCount];
		int from = 0;
		for (int j = 0; j < lineCount; from = end) {
			end = ends[j];
			parts[j] = new String(text, from, end - from);
			j++;
		}
		return parts;
	}

	/**
	 * Method to add the stats for poll and other posts
	 */

	public final void updateStats(XmlElement q) {
		// log is built lazily on the first statistic.
		if (log.size() == 0)
			buildLog();
		// qt "1" holds an "other post" placed at slot id (0 to 5); anything else is a poll answer
		// placed at slot qs, and slots from 1 are counted. A poll of more than four answers gets
		// the slots it needs.
		if (!q.getAttribute("qt").equals("1")) {
			int index = Integer.parseInt(q.getAttribute("qs"));
			if (index >= pollAnswers.length) {
				XmlElement[] more = new XmlElement[index + 1];
				System.arraycopy(pollAnswers, 0, more, 0, pollAnswers.length);
				pollAnswers = more;
			}
			pollAnswers[index] = q;
			// lines is rebuilt from log each time, so each new statistics block replaces the
			// earlier one instead of stacking under it.
			lines.removeAllElements();
			lines.trimToSize();
			for (int i = 0; i < log.size(); i++)
				lines.addElement(log.elementAt(i));
			int total = 0;
			for (int i = 1; i < pollAnswers.length; i++)
				if (pollAnswers[i] != null)
					total += Integer.parseInt(pollAnswers[i].getAttribute("qc"));
			lines.addElement("| ");
			lines.addElement("|Statistic");
			lines.addElement("|---------- ");
			for (int i = 1; i < pollAnswers.length; i++) {
				if (pollAnswers[i] != null) {
					int votes = Integer.parseInt(pollAnswers[i].getAttribute("qc"));
					int percent = 0;
					// The integer percent of all counted votes, rounded down: counts 1 and 2 give
					// 33 and 66. A zero total gives 0.
					if (total != 0 && total >= votes)
						percent = (votes * 100) / total;
					// Statistic lines start with % and hold the answer's qs and its percent, for
					// example "%2|66".
					lines.addElement("%" + pollAnswers[i].getAttribute("qs") + "|" + percent);
				}
			}
			lines.addElement("| ");
		}
		else {
			int index = Integer.parseInt(q.getAttribute("id"));
			otherPosts[index] = q;
			lines.removeAllElements();
			lines.trimToSize();
			for (int i = 0; i < log.size(); i++)
				lines.addElement(log.elementAt(i));
			lines.addElement("| ");
			lines.addElement("|Others Post");
			lines.addElement("|---------- ");
			for (int i = 0; i < otherPosts.length; i++) {
				if (otherPosts[i] != null) {
					// Each post shows its ct text, a forced break and then its a text, followed by
					// a blank "| " line.
					String[] strs = wrapText((otherPosts[i].getAttribute("ct") + "\n" + otherPosts[i].getAttribute("a")).toCharArray(), ChatCanvas.screenWidth - 20 - 20 - 20,
							Fonts.plainFont);
					for (int j = 0; j < strs.length; j++) {
						String line = strs[j];
						lines.addElement("|" + line);
					}
					lines.addElement("| ");
				}
			}
		}
	}

	/**
	 * Delegates to owner.
	 */
	final public String toString() {
		return owner.toString();
	}

}
