package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactListTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	private static boolean listed(String id) {
		for (Object row : Emulator.canvas.chatItems) {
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
		Emulator.waitFor("alice's friends", () -> listed("bob") && listed("carol"));
		assertTrue(Emulator.canvas.chatItems.contains("jab"));

		Emulator.selectRow("@Friends (2)~jab");
		Emulator.key(-5);
		Emulator.waitFor("the group to collapse", () -> !listed("bob"));
		assertFalse(listed("carol"));
		assertEquals("@Friends (2)~jab", Emulator.canvas.chatItems.elementAt(Emulator.canvas.itemIndex));

		Emulator.key(-5);
		Emulator.waitFor("the group to expand", () -> listed("bob") && listed("carol"));
	}
}
