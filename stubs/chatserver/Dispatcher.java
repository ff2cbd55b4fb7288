// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: what the server does with each client message.
package chatserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts on the clients' messages. One lock (this object) guards the accounts and every session's
 * login state, so the handlers can be plain code. New services get a case in dispatch().
 */
final class Dispatcher {
    private static final String[] PROFILE_FIELDS = {"fn", "ln", "g", "dob", "e", "mn", "sts"};

    private final Accounts accounts;
    private int pauses;

    Dispatcher(Accounts accounts) {
        this.accounts = accounts;
    }

    synchronized void dispatch(Session s, Element message) {
        if (message.tag.equals("p")) {
            if (!s.http) {
                s.sendRaw("<r/>"); // an HTTP ping is answered by the request's reply itself
            }
            return;
        }
        Element body = message.tag.equals("s") ? message.firstChild() : null;
        if (body == null) {
            if (!message.tag.equals("r")) {
                ChatServer.log(s, "skip", "not an envelope: " + message);
            }
            return;
        }
        String n = message.attr("n");
        switch (n + " " + body.tag) {
            case "0 lin": appLogin(s, body); break;
            case "0 rg": register(s, body); break;
            case "0 lou": case "0 switch": case "0 kill": endLogin(s); break;
            case "0 m": pause(s, body); break;
            case "1 rg": case "2 rg": storeGatewayAccount(n, body); break;
            case "1 lin": case "2 lin": case "3 lin": signIn(s, n, body); break;
            case "1 lou": case "2 lou": case "3 lou": signOut(s, n); break;
            case "1 m": case "2 m": case "3 m": chat(s, n, body); break;
            case "1 ct": case "2 ct": case "3 ct": contact(s, n, body); break;
            default: ChatServer.log(s, "skip", "no handler for service " + n + " <" + body.tag + ">");
        }
    }

    /** The session's connection closed or its HTTP session ended. */
    synchronized void endSession(Session s) {
        endLogin(s);
    }

    /** How many times MIDlets said they were paused (for tests). */
    synchronized int pauses() {
        return pauses;
    }

    /** Sets the app's current version; app logins with an older vm get the update prompt. */
    synchronized void setVersion(String version, boolean mandatory) {
        accounts.version = version;
        accounts.versionMandatory = mandatory;
    }

    private void appLogin(Session s, Element lin) {
        String un = lin.attr("un");
        Accounts.Account user = accounts.get("3", un);
        if (user != null && user.password.equals(lin.attr("pd"))) {
            s.user = un;
            if (isOlder(lin.attr("vm"), accounts.version)) {
                s.send("0", "lin", "un", un, "ok", "1", "up", accounts.versionMandatory ? "3" : "1",
                        "bd", "Version " + accounts.version + " is available");
            } else {
                s.send("0", "lin", "un", un, "ok", "1");
            }
        } else {
            s.send("0", "lin", "un", un, "ok", "0", "bd", "Wrong ID or password");
        }
    }

    /** Whether dot-separated version vm is older than current; a missing (or unreadable) one is not. */
    private static boolean isOlder(String vm, String current) {
        if (vm.isEmpty() || current == null) {
            return false;
        }
        String[] a = vm.split("\\."), b = current.split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y) {
                    return x < y;
                }
            }
        } catch (NumberFormatException e) {
            ChatServer.log("server", "skip", "version not understood: vm=" + vm + ", current " + current);
        }
        return false;
    }

    private void register(Session s, Element rg) {
        String un = rg.attr("un");
        if (un.isEmpty() || accounts.get("3", un) != null) {
            s.send("0", "rg", "un", un, "ok", "0", "bd", un.isEmpty() ? "ID must not be empty" : "ID already taken");
            return;
        }
        Accounts.Account user = accounts.add("3", un, rg.attr("pd"));
        for (String field : PROFILE_FIELDS) {
            user.profile.put(field, rg.attr(field));
        }
        s.send("0", "rg", "un", un, "ok", "1");
    }

    /** Signs out of every network and forgets the app user; the connection stays. */
    private void endLogin(Session s) {
        for (String network : new ArrayList<>(s.signedIn.keySet())) {
            signOut(s, network);
        }
        s.user = null;
    }

    private void pause(Session s, Element m) {
        if (m.attr("bd").equals("Pause")) {
            pauses++;
        } else {
            ChatServer.log(s, "skip", "service 0 <m> that is not a pause");
        }
    }

    /** `1 rg` / `2 rg`: creates the gateway account or sets its password. No reply. */
    private void storeGatewayAccount(String network, Element rg) {
        String un = rg.attr("un");
        Accounts.Account account = accounts.get(network, un);
        if (un.isEmpty()) {
            return;
        } else if (account == null) {
            accounts.add(network, un, rg.attr("pd"));
        } else {
            account.password = rg.attr("pd");
        }
    }

    private void signIn(Session s, String network, Element lin) {
        String un = lin.attr("un");
        Accounts.Account account = accounts.get(network, un);
        if (account == null || !account.password.equals(lin.attr("pd"))) {
            s.send(network, "lin", "un", un, "ok", "0", "bd", "Sign in failed");
            return;
        }
        if (s.signedIn.get(network) != account) {
            signOut(s, network); // one account per network and session
        }
        if (account.online != null && account.online != s) {
            account.online.signedIn.remove(network); // the newest sign-in takes the account over
        }
        account.online = s;
        s.signedIn.put(network, account);
        s.send(network, "lin", "un", un, "ok", "1");
        for (Map.Entry<String, List<String>> group : account.groups.entrySet()) {
            for (String id : group.getValue()) {
                Accounts.Account contact = accounts.get(network, id);
                String sts = contact != null && contact.online != null ? "1" : "0";
                s.send(network, "usr", "id", id, "n", id, "frm", id, "gp", group.getKey(), "sts", sts);
            }
        }
        for (Map.Entry<String, Boolean> request : account.requestsFrom.entrySet()) {
            if (!request.getValue()) {
                s.send(network, "ct", "t", "add", "frm", request.getKey());
                request.setValue(true);
            }
        }
        announce(network, un, "1");
    }

    private void signOut(Session s, String network) {
        Accounts.Account account = s.signedIn.remove(network);
        if (account != null && account.online == s) {
            account.online = null;
            announce(network, account.id, "0");
        }
    }

    /** Tells every signed-in account of the network that lists id as a contact that id's status is sts. */
    private void announce(String network, String id, String sts) {
        for (Accounts.Account watcher : accounts.all(network)) {
            if (watcher.online == null) {
                continue;
            }
            for (Map.Entry<String, List<String>> group : watcher.groups.entrySet()) {
                if (group.getValue().contains(id)) {
                    watcher.online.send(network, "usr", "id", id, "n", id, "frm", id, "gp", group.getKey(), "sts", sts);
                }
            }
        }
    }

    private void chat(Session s, String network, Element m) {
        Accounts.Account from = s.signedIn.get(network);
        Accounts.Account to = accounts.get(network, m.attr("to"));
        if (from == null) {
            ChatServer.log(s, "skip", "message on network " + network + " without signing in");
        } else if (to == null || to.online == null) {
            ChatServer.log(s, "skip", "message to " + m.attr("to") + ", who is not signed in");
        } else {
            to.online.send(network, "m", "frm", from.id, "bd", m.attr("bd"));
        }
    }

    /** `ct t="add"` (a friend request, or accepting one) and `ct t="delete"` (rejecting one, or dropping a contact). */
    private void contact(Session s, String network, Element ct) {
        Accounts.Account a = s.signedIn.get(network);
        String x = ct.attr("to");
        if (a == null) {
            ChatServer.log(s, "skip", "contact request on network " + network + " without signing in");
        } else if (ct.attr("t").equals("add")) {
            addContact(s, network, a, accounts.get(network, x));
        } else if (ct.attr("t").equals("delete")) {
            deleteContact(s, network, a, x);
        } else {
            ChatServer.log(s, "skip", "<ct> of unknown type " + ct.attr("t"));
        }
    }

    private void addContact(Session s, String network, Accounts.Account a, Accounts.Account x) {
        if (x == null || x == a || hasContact(a, x.id)) {
            return;
        }
        if (a.requestsFrom.remove(x.id) != null) {
            addToFriends(a, x.id);
            addToFriends(x, a.id);
            String sts = x.online != null ? "1" : "0";
            s.send(network, "usr", "id", x.id, "n", x.id, "frm", x.id, "gp", "Friends", "sts", sts);
            if (x.online != null) {
                x.online.send(network, "usr", "id", a.id, "n", a.id, "frm", a.id, "gp", "Friends", "sts", "1");
            }
        } else {
            x.requestsFrom.put(a.id, x.online != null); // not signed in: sent at x's next sign-in
            if (x.online != null) {
                x.online.send(network, "ct", "t", "add", "frm", a.id);
            }
        }
    }

    private void deleteContact(Session s, String network, Accounts.Account a, String x) {
        if (a.requestsFrom.remove(x) != null) {
            return; // a rejected x's request
        }
        for (List<String> group : a.groups.values()) {
            group.remove(x);
        }
        s.send(network, "ct", "t", "delete", "id", x);
        Accounts.Account other = accounts.get(network, x);
        if (other != null) {
            for (List<String> group : other.groups.values()) {
                group.remove(a.id);
            }
            if (other.online != null) {
                other.online.send(network, "ct", "t", "delete", "id", a.id);
            }
        }
    }

    private static boolean hasContact(Accounts.Account owner, String id) {
        for (List<String> group : owner.groups.values()) {
            if (group.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Adds id to the owner's group "Friends" (created if needed), unless the owner lists id already. */
    private static void addToFriends(Accounts.Account owner, String id) {
        if (!hasContact(owner, id)) {
            owner.groups.computeIfAbsent("Friends", g -> new ArrayList<>()).add(id);
        }
    }
}
