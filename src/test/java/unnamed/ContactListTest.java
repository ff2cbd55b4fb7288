package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactListTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	private static boolean listed(String id) {
		for (Object row : Emulator.canvas.contactRows) {
			if (row instanceof ChatRoom && id.equals(((ChatRoom) row).owner.getAttribute("id"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void groupsListTheirContactsAndCollapseAndExpand() throws Exception {
		Emulator.login("alice", "secret");
		Emulator.signIn();
		// The list is rebuilt by the network thread, so all three are awaited together.
		Emulator.waitFor("alice's friends under jab",
				() -> listed("bob") && listed("carol") && Emulator.canvas.contactRows.contains("jab"));

		Emulator.selectRow("@Friends (2)~jab");
		Emulator.key(-5);
		// read on the event thread, which rebuilds the list
		Emulator.waitFor("the group to collapse, the cursor on its header", () -> !listed("bob") && !listed("carol")
				&& "@Friends (2)~jab".equals(Emulator.canvas.contactRows.elementAt(Emulator.canvas.itemIndex)));

		Emulator.key(-5);
		Emulator.waitFor("the group to expand", () -> listed("bob") && listed("carol"));

		// with bob's chat open and the conversations shown below the announcements, collapsing
		// the group keeps bob's conversation row
		Emulator.open("bob", 6);
		Emulator.key(-4);
		Emulator.waitForScreen(5);
		Emulator.selectRow("#Conversation (1)");
		Emulator.key(-5);
		Emulator.selectRow("@Friends (2)~jab");
		Emulator.key(-5);
		Emulator.waitFor("the group to collapse around the conversation", () -> listed("bob") && !listed("carol")
				&& Emulator.canvas.contactRows.contains(">Annoucements"));
		// and so does collapsing the whole service
		Emulator.key(-5);
		Emulator.waitFor("the group to expand", () -> listed("carol"));
		Emulator.selectRow("jab");
		Emulator.key(-5);
		Emulator.waitFor("the service to collapse around the conversation", () -> listed("bob") && !listed("carol"));
	}
}
