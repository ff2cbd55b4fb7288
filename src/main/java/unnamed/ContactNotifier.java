/*
 * Sends one text message to every contact of a chosen network, either across all its groups or
 * within one group. The owner's accountsByService table maps a network key to a table of groups.
 * Each group maps keys to ChatRoom contacts. send stores the message first. Then one XmlElement is
 * built for each contact and passed to MessageHub.send.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ContactNotifier
{
  private final ChatCanvas owner;
  public String network = "";
  public String group = "";
  public String message = "";

  public ContactNotifier(ChatCanvas owner, String network, String group)
  {
    this.owner = owner;
    this.network = network;
    this.group = group;
  }

  public final void send(String message)
  {
    this.message = message;
    // An empty group string selects every group of the network; any other value is looked up as a
    // single group key.
    if (this.group.equals("")) {
      sendToAll();
      return;
    }
    sendToGroup();
  }

  private void sendToAll() {
    Hashtable groups = (Hashtable)this.owner.accountsByService.get(this.network);
    Enumeration groupKeys = groups.keys();
    while (groupKeys.hasMoreElements())
    {
      Hashtable contacts = (Hashtable)groups.get(groupKeys.nextElement());
      Enumeration contactKeys = contacts.keys();
      while (contactKeys.hasMoreElements())
      {
        ChatRoom contact = 
          (ChatRoom)contacts.get(contactKeys.nextElement());
        // Each contact is addressed by the "id" attribute of its owner element.
        sendToContact(contact.owner.getAttribute("id"));
      }
    }
  }
 
  private void sendToGroup() {
    Hashtable groups = (Hashtable)this.owner.accountsByService.get(this.network);
    // A group key that is absent from the table makes contacts null, so keys() throws
    // NullPointerException.
    Hashtable contacts = (Hashtable)groups.get(this.group);
    Enumeration contactKeys = contacts.keys();

    while (contactKeys.hasMoreElements()) {
      ChatRoom contact = 
        (ChatRoom)contacts.get(contactKeys.nextElement());
      sendToContact(contact.owner.getAttribute("id"));
    }
  }

  private void sendToContact(String contactId)
  {
    XmlElement element = new XmlElement();
    // numeric service code sent in the envelope
    if (this.network.equals("ym")) {
      element.name = "1";
    }
    if (this.network.equals("msn")) {
      element.name = "2";
    }
    if (this.network.equals("jab")) {
      element.name = "3";
    }
    if (this.network.equals("adv")) {
      element.name = "4";
    }
    // Matching is case-sensitive. A network key not listed leaves name null, which
    // XmlElement.toString writes as the text "null".
    if (this.network.equals("VM")) {
      element.name = "5";
    }
    element.setAttribute("bd", this.message);
    // With no text or children the element serializes as <s n="2"><m bd="..." to="..."/></s> for
    // "msn".
    element.tag = "m";
    element.setAttribute("to", contactId);
    MessageHub.send(element);
  }
}
