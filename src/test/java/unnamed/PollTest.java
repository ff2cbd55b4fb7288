/*
 * Tests polls end to end and on their own. Another client sets up polls on the server, and the app
 * votes in one and answers a free-text one. A room built straight from an element then checks how
 * wrapped answers are numbered and how counts turn into percentages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class PollTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void aPollTakesAVoteOrATextAndShowsTheCounts() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		bob.send("12", "qa", "no", "7", "qt", "3", "a", "1");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.waitFor("the polls", () -> Emulator.contact("IRC", "q8") != null);

		// a poll of three answers: key 2 votes, and the counts come back
		ChatRoom poll = Emulator.open("q7", 6);
		// Each answer line is a bar, the answer's number, a bar and its text, and the first answer
		// sits at index 1.
		assertEquals("|1|Margherita", poll.lines.elementAt(1));
		Emulator.key('2');
		// Each count line is a percent sign, the answer's number, a bar and its percentage; after
		// this vote, answers 1, 2 and 3 show 50, 50 and 0.
		Emulator.waitFor("the counts", () -> poll.lines.contains("%2|50"));
		assertTrue(poll.lines.contains("%1|50") && poll.lines.contains("%3|0"));
		// The poll's element is marked done once the vote is in.
		assertEquals("1", poll.owner.getAttribute("done"));

		// a free-text question: Write opens the box, and the answers come back as posts
		Emulator.key(-4);
		Emulator.waitForScreen(5);
		ChatRoom question = Emulator.open("q8", 6);
		Emulator.key(-5);
		Emulator.waitForShown(TextBox.class).setString("more rooms");
		Emulator.command("Send");
		Emulator.waitFor("the posts", () -> question.lines.contains("|Others Post") && question.lines.contains("|more rooms"));
	}

	@Test
	public void aWrappedAnswerIsStillOneAnswerAndAFifthAnswerIsCounted() {
		// A five-answer poll whose second answer is long enough to wrap over more than one line.
		XmlElement rq = new XmlElement();
		rq.name = "IRC";
		rq.tag = "rq";
		rq.setAttribute("n", "Q?");
		rq.setAttribute("qas", "Yes|a rather long answer that needs more than one line here|No|Maybe|Later");
		ChatRoom room = new ChatRoom(rq);
		XmlElement count = new XmlElement();
		count.setAttribute("qt", "3");
		count.setAttribute("qs", "2");
		count.setAttribute("qc", "1");
		room.updateStats(count);
		int numbered = 0;
		// Only the first line of a wrapped answer carries its number, so exactly one line starts
		// with |2|.
		for (Object line : room.lines) {
			numbered += String.valueOf(line).startsWith("|2|") ? 1 : 0;
		}
		assertEquals(1, numbered);
		assertTrue(room.lines.contains("%2|100"));

		XmlElement fifth = new XmlElement();
		fifth.setAttribute("qt", "3");
		fifth.setAttribute("qs", "5");
		fifth.setAttribute("qc", "1");
		// The fifth answer's count is kept too, so answers 2 and 5 now show 50 percent each.
		room.updateStats(fifth);
		assertTrue(room.lines.contains("%2|50") && room.lines.contains("%5|50"));
	}
}
