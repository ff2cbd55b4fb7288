/*
 * Drives the real MIDlet against the chat server to check ads, services, the announcements and a
 * chat's banner. It logs in, waits for the hub to have filed the services, the single banner and
 * the announcements row, then opens an ad, a paged service, a service category and a chat,
 * checking the room's lines, the URLs handed to platformRequest and the SMS the emulator records.
 * A second test checks that a message layout whose title is blank or empty is headed by its body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdsAndServicesTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	/**
	 * Only for rooms whose lines are MessageLayouts, as ads and services are; a chat room's lines
	 * are plain strings and would fail the cast.
	 */
	private static String title(ChatRoom room, int line) {
		return ((MessageLayout) room.lines.elementAt(line)).host.getAttribute("title");
	}

	@Test
	public void adsAndServicesListOpenAndFollowTheirItems() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.login("alice", "secret");
		Emulator.signIn();
		// All three are awaited together because the hub applies each reply separately; the banner
		// count of 1 holds because the hub appends one room per "v" reply.
		Emulator.waitFor("the services, banner and announcements", () -> Emulator.contact("VM", "s2") != null
				&& canvas.session.banners.length == 1 && canvas.contactRows.contains(">Annoucements"));
		assertEquals("The chat rooms are", canvas.session.announcements.bodyLines[0].trim());

		// an ad in the Friends group: its items, one with a link, one opening a sub-list
		ChatRoom ad = Emulator.open("a1", 15);
		Emulator.waitFor("the ad's items", () -> ad.lines.size() == 2);
		Emulator.key(-5);
		Emulator.waitForScreen(24);
		// The first item's link reaches platformRequest, which the emulator records and refuses.
		assertEquals("[http://ads.example/pizza]", Emulator.requestedUrls.toString());
		Emulator.key(-7);
		Emulator.keys(-2, -5);
		Emulator.waitFor("the sub-list", () -> ad.lines.size() == 4);
		Emulator.keys(-2, -2, -5);
		// The second test step opened a sub-list of two more lines; its second new item sends an
		// SMS, recorded by the emulator's SMS connection.
		Emulator.waitFor("the SMS", () -> !org.microemu.cldc.sms.Connection.sent.isEmpty());
		assertEquals("sms://+15550100|Call now", org.microemu.cldc.sms.Connection.sent.firstElement());

		// a service: its first page ends in "More...", which brings the next page
		Emulator.key(-4);
		Emulator.waitForScreen(5);
		ChatRoom news = Emulator.open("c1", 23);
		Emulator.waitFor("page 0", () -> news.lines.size() == 5);
		assertEquals(0, canvas.selectedLine);
		assertEquals("More...", title(news, 4));
		// Moves down at most ten times, so a page without "More..." ends in the timeout below
		// instead of a loop.
		for (int i = 0; i < 10 && !"More...".equals(title(news, canvas.selectedLine)); i++) {
			Emulator.key(-2);
		}
		Emulator.key(-5);
		Emulator.waitFor("page 1", () -> news.lines.size() == 2 && "Local".equals(title(news, 0)));
		// its first item opens
		Emulator.key(-5);
		Emulator.waitForScreen(24);
		assertEquals("Local", title(news, canvas.selectedLine));
		Emulator.key(-7);
		Emulator.waitForScreen(23);

		// a service category of kind 1
		Emulator.key(-4);
		Emulator.waitForScreen(5);
		ChatRoom sports = Emulator.selectContact("s2");
		Emulator.key(-5);
		Emulator.waitFor("the category", () -> sports.lines.size() == 2);

		// the banner of a chat: above the first line, a select opens it
		Emulator.key(-4);
		Emulator.waitForScreen(5);
		Emulator.open("bob", 6);
		Emulator.key(-1);
		// A cursor of -1 means the banner above the first line is selected.
		assertEquals(-1, canvas.selectedLine);
		Emulator.key(-5);
		// Two URLs: the ad's link from earlier, then the banner's page.
		Emulator.waitFor("the banner's page", () -> Emulator.requestedUrls.size() == 2);
	}

	@Test
	public void anItemWithABlankTitleIsHeadedByItsBody() {
		XmlElement item = new XmlElement();
		item.name = "VM";
		item.tag = "m";
		item.setAttribute("title", " ");
		item.setAttribute("bd", "Rain expected");
		assertEquals("Rain expected", new MessageLayout(item).titleLines[0].trim());
		item.setAttribute("title", "");
		assertEquals("Rain expected", new MessageLayout(item, 100).titleLines[0].trim());
	}
}
