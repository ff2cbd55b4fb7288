// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: what the server does with each client message.
package chatserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts on the clients' messages. One lock (this object) guards the accounts and every session's
 * login state, so the handlers can be plain code. New services get a case in dispatch().
 */
final class Dispatcher {
    private static final String[] PROFILE_FIELDS = {"fn", "ln", "g", "dob", "e", "mn", "sts"};

    private static final int STATUSES_PER_PAGE = 5, ITEMS_PER_PAGE = 4, POLL_TEXTS_KEPT = 6;

    private final Accounts accounts;
    private final Catalog catalog;
    private final List<String> feedback = new ArrayList<>();
    /** Stored pictures by id ("p1", "p2", ...), in upload order. */
    private final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /** Pictures being uploaded: Base64 text so far, by "SESSIONID NETWORK RECIPIENT". */
    private final Map<String, StringBuilder> uploads = new HashMap<>();
    private int pauses;

    Dispatcher(Accounts accounts, Catalog catalog) {
        this.accounts = accounts;
        this.catalog = catalog;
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
            case "1 rg": case "2 rg": break; // logged only: a sign-in is checked against the network's own accounts
            case "1 lin": case "2 lin": case "3 lin": signIn(s, n, body); break;
            case "1 lou": case "2 lou": case "3 lou": signOut(s, n); break;
            case "1 m": case "2 m": case "3 m":
                if (body.attrs.containsKey("im")) {
                    pictureChunk(s, n, body);
                } else {
                    chat(s, n, body);
                }
                break;
            case "1 ct": case "2 ct": case "3 ct": contact(s, n, body); break;
            case "4 m": adItems(s, body); break;
            case "5 ls": case "5 m": serviceItems(s, body); break;
            case "9 ls": case "10 ls": case "11 ls": categoryItems(s, n, body); break;
            case "6 rv": profile(s, body); break;
            case "6 rvu": updateProfile(s, body); break;
            case "6 ls": roomsAndPolls(s); break;
            case "6 lin": joinRoom(s, body); break;
            case "6 m": roomMessage(s, body); break;
            case "6 lou": leaveRoom(s, body.attr("ch")); break;
            case "7 m": setStatus(s, body); break;
            case "7 ls": statusPage(s, body); break;
            case "7 orq": ownStatus(s); break;
            case "8 m": storeFeedback(s, body); break;
            case "12 qa": vote(s, body); break;
            case "12 qp": pollStatistics(s, body); break;
            case "12 rq": break; // no effect
            default: ChatServer.log(s, "skip", "no handler for service " + n + " <" + body.tag + ">");
        }
    }

    /** The session's connection closed or its HTTP session ended. */
    synchronized void endSession(Session s) {
        endLogin(s);
        uploads.keySet().removeIf(key -> key.startsWith(s.id + " ")); // unfinished uploads
    }

    /** How many times MIDlets said they were paused (for tests). */
    synchronized int pauses() {
        return pauses;
    }

    /** The feedback so far, as "USER|TEXT|PHONE" (for tests). */
    synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The stored picture (a copy), or null (for tests and /pics?id=ID). */
    synchronized byte[] picture(String id) {
        byte[] data = pictures.get(id);
        return data == null ? null : data.clone();
    }

    synchronized List<String> pictureIds() {
        return new ArrayList<>(pictures.keySet());
    }

    /** Stores a picture under the next id ("p1", "p2", ...) and returns the id. */
    synchronized String storePicture(byte[] data) {
        String id = "p" + (pictures.size() + 1);
        pictures.put(id, data.clone());
        return id;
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
            sendOwnProfile(s, user);
            if (catalog.announcement != null) {
                s.send("0", "an", "title", catalog.announcement[0], "bd", catalog.announcement[1]);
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

    /** Signs out of every network, leaves every room and forgets the app user; the connection stays. */
    private void endLogin(Session s) {
        for (String network : new ArrayList<>(s.signedIn.keySet())) {
            signOut(s, network);
        }
        for (String room : catalog.rooms.keySet()) {
            leaveRoom(s, room);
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
        if (network.equals("3")) {
            sendCatalogRows(s);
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

    /**
     * `m to=C im=CHUNK imid=s|0|1|...|e`: a piece of a Base64 picture upload. At "e" the picture is
     * stored and sent to C if signed in: as binary to a socket session, as a link to an HTTP session.
     */
    private void pictureChunk(Session s, String network, Element m) {
        Accounts.Account from = s.signedIn.get(network);
        if (from == null) {
            ChatServer.log(s, "skip", "picture on network " + network + " without signing in");
            return;
        }
        String key = s.id + " " + network + " " + m.attr("to"), imid = m.attr("imid");
        StringBuilder base64 = imid.equals("s") ? new StringBuilder() : uploads.getOrDefault(key, new StringBuilder());
        base64.append(m.attr("im"));
        if (!imid.equals("e")) {
            uploads.put(key, base64);
            return;
        }
        uploads.remove(key);
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64.toString());
        } catch (IllegalArgumentException e) {
            ChatServer.log(s, "skip", "picture to " + m.attr("to") + " that is not Base64: " + e.getMessage());
            return;
        }
        String id = storePicture(data);
        Accounts.Account to = accounts.get(network, m.attr("to"));
        if (to == null || to.online == null) {
            ChatServer.log(s, "skip", "picture " + id + " to " + m.attr("to") + ", who is not signed in");
        } else if (to.online.http) {
            to.online.send(network, "im", "frm", from.id, "url", "http://server.example:8080/pics?id=" + id);
        } else {
            to.online.sendPicture(network, from.id, data);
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

    // ---- ads and services (4, 5, 9, 10, 11) ----

    /** After a `3 lin`: the ad rows, the service rows and the banners. */
    private void sendCatalogRows(Session s) {
        for (Catalog.Row ad : catalog.ads) {
            s.send("4", "usr", "id", ad.id, "n", ad.name, "gp", ad.group, "ser", ad.service);
        }
        for (Catalog.Row service : catalog.services) {
            if (service.kind == 0) {
                s.send("5", "usr", "id", service.id, "n", service.name, "gp", service.group, "ic", "0");
            } else {
                s.send(String.valueOf(8 + service.kind), "usr", "id", service.id, "n", service.name, "gp", service.group);
            }
        }
        for (String[] banner : catalog.banners) {
            s.send("4", "adv", "lk", banner[0], "n", banner[1]);
        }
    }

    /** `4 m to=AD`: bd="request" lists the ad's items, "close" does nothing, anything else names a sub-list. */
    private void adItems(Session s, Element m) {
        String ad = m.attr("to"), bd = m.attr("bd");
        if (bd.equals("close")) {
            return;
        }
        List<Catalog.Item> items = catalog.items.get(bd.equals("request") ? ad : bd);
        if (!catalog.items.containsKey(ad) || items == null) {
            ChatServer.log(s, "skip", "no ad " + ad + " or sub-list " + bd);
        } else {
            sendItems(s, "4", ad, items);
        }
    }

    /** `5 ls` / `5 m`: page pg of a kind-0 service's items, and a "More..." item if more pages follow. */
    private void serviceItems(Session s, Element request) {
        String id = request.attr("to").isEmpty() ? request.attr("cat") : request.attr("to");
        Catalog.Row service = catalog.service(id);
        if (service == null || service.kind != 0) {
            ChatServer.log(s, "skip", "no service " + id + " of kind 0");
            return;
        }
        List<Catalog.Item> items = catalog.items.get(id);
        int page = number(request.attr("pg")), from = Math.min(page * ITEMS_PER_PAGE, items.size());
        int to = Math.min(from + ITEMS_PER_PAGE, items.size());
        sendItems(s, "5", id, items.subList(from, to));
        if (to < items.size()) {
            s.send("5", "m", "frm", id, "title", "More...", "bd", "More...", "pg", String.valueOf(page + 1));
        }
    }

    /** `9|10|11 ls cat=X`: the items of the kind-1|2|3 service whose id is a letter and X. */
    private void categoryItems(Session s, String n, Element ls) {
        for (Catalog.Row service : catalog.services) {
            if (8 + service.kind == Integer.parseInt(n) && service.id.substring(1).equals(ls.attr("cat"))) {
                sendItems(s, n, service.id, catalog.items.get(service.id));
                return;
            }
        }
        ChatServer.log(s, "skip", "no service of kind " + (Integer.parseInt(n) - 8) + " for category " + ls.attr("cat"));
    }

    private static void sendItems(Session s, String n, String owner, List<Catalog.Item> items) {
        for (Catalog.Item item : items) {
            List<String> attrs = new ArrayList<>(Arrays.asList("frm", owner));
            attrs.addAll(item.attrs);
            s.send(n, item.tag, attrs.toArray(new String[0]));
        }
    }

    // ---- profiles, rooms and polls (6, 12) ----

    /** The rvo element: the user's stored profile; mn and pn are both the phone number. */
    private static void sendOwnProfile(Session s, Accounts.Account user) {
        String mn = field(user, "mn");
        s.send("6", "rvo", "fn", field(user, "fn"), "ln", field(user, "ln"), "g", field(user, "g"),
                "dob", field(user, "dob"), "e", field(user, "e"), "mn", mn, "pn", mn,
                "ctr", field(user, "ctr"), "cty", field(user, "cty"), "av", field(user, "av"));
    }

    /** A stored profile field, "" if missing ("0" for the avatar av). */
    private static String field(Accounts.Account user, String name) {
        String value = user.profile.get(name);
        return value != null && !value.isEmpty() ? value : name.equals("av") ? "0" : "";
    }

    private void profile(Session s, Element rv) {
        Accounts.Account user = accounts.get("3", rv.attr("n"));
        if (user == null) {
            ChatServer.log(s, "skip", "profile of unknown user " + rv.attr("n"));
            return;
        }
        s.send("6", "rv", "n", user.id, "fn", field(user, "fn"), "ln", field(user, "ln"), "g", field(user, "g"),
                "dob", field(user, "dob"), "cty", field(user, "cty"), "ctr", field(user, "ctr"), "e", field(user, "e"),
                "av", field(user, "av"));
    }

    /** `6 rvu`: stores the fields it carries (pn is the same phone number as mn) and replies rvo. */
    private void updateProfile(Session s, Element rvu) {
        Accounts.Account user = loggedIn(s, "profile update");
        if (user == null) {
            return;
        }
        for (String name : new String[] {"ctr", "cty", "av", "g", "dob", "fn", "ln", "e", "pn", "mn"}) {
            if (rvu.attrs.containsKey(name)) {
                user.profile.put(name.equals("pn") ? "mn" : name, rvu.attr(name)); // mn, stored after pn, wins
            }
        }
        sendOwnProfile(s, user);
    }

    /** `6 ls`: one ch row per room, one rq row per poll. */
    private void roomsAndPolls(Session s) {
        for (Catalog.Room room : catalog.rooms.values()) {
            s.send("6", "ch", "id", room.id, "ch", room.id, "n", room.name, "gp", "Chat Rooms", "sz", String.valueOf(room.members.size()));
        }
        Accounts.Account user = s.user == null ? null : accounts.get("3", s.user);
        for (Catalog.Poll poll : catalog.polls.values()) {
            String done = user != null && user.pollsAnswered.contains(poll.no) ? "1" : "0";
            s.send("6", "rq", "id", "q" + poll.no, "no", poll.no, "qt", String.valueOf(poll.qt()), "n", poll.question,
                    "qas", String.join("|", poll.answers), "done", done, "gp", "Questions");
        }
    }

    /** `6 lin ch=ROOM un=USER`: the joiner hears who is in the room, the others hear of the joiner. */
    private void joinRoom(Session s, Element lin) {
        Catalog.Room room = catalog.rooms.get(lin.attr("ch"));
        String name = lin.attr("un").isEmpty() ? s.user : lin.attr("un");
        if (room == null || name == null || room.members.containsKey(s)) {
            ChatServer.log(s, "skip", "join of room " + lin.attr("ch") + ": no such room, no name, or in it already");
            return;
        }
        for (Map.Entry<Session, String> member : room.members.entrySet()) {
            s.send("6", "c", "ch", room.id, "n", member.getValue(), "st", "1");
            member.getKey().send("6", "c", "ch", room.id, "n", name, "st", "1");
        }
        room.members.put(s, name);
    }

    private void roomMessage(Session s, Element m) {
        Catalog.Room room = catalog.rooms.get(m.attr("ch").isEmpty() ? m.attr("to") : m.attr("ch"));
        String name = room == null ? null : room.members.get(s);
        if (name == null) {
            ChatServer.log(s, "skip", "message to room " + m.attr("ch") + " without joining it");
            return;
        }
        for (Session other : room.members.keySet()) {
            if (other != s) {
                other.send("6", "m", "ch", room.id, "frm", name, "n", name, "bd", m.attr("bd"));
            }
        }
    }

    private void leaveRoom(Session s, String roomId) {
        Catalog.Room room = catalog.rooms.get(roomId);
        String name = room == null ? null : room.members.remove(s);
        if (name != null) {
            for (Session other : room.members.keySet()) {
                other.send("6", "c", "ch", room.id, "n", name, "st", "0");
            }
        }
    }

    /** `12 qa no= a=`: a vote for answer a (1..qt), or for a free-text poll (qt 1) the text a; one per user. */
    private void vote(Session s, Element qa) {
        Catalog.Poll poll = catalog.polls.get(qa.attr("no"));
        int answer = number(qa.attr("a"));
        Accounts.Account user = poll == null ? null : loggedIn(s, "vote");
        if (user == null) {
            return;
        } else if (user.pollsAnswered.contains(poll.no)) {
            ChatServer.log(s, "skip", "second answer to poll " + poll.no);
        } else if (poll.qt() == 1) {
            user.pollsAnswered.add(poll.no);
            poll.texts.add(new String[] {s.user, qa.attr("a")});
            if (poll.texts.size() > POLL_TEXTS_KEPT) {
                poll.texts.removeFirst();
            }
        } else if (answer >= 1 && answer <= poll.qt()) {
            user.pollsAnswered.add(poll.no);
            poll.votes[answer - 1]++;
        } else {
            ChatServer.log(s, "skip", "vote for answer " + qa.attr("a") + " of poll " + poll.no);
        }
    }

    private void pollStatistics(Session s, Element qp) {
        Catalog.Poll poll = catalog.polls.get(qp.attr("no"));
        if (poll == null) {
            ChatServer.log(s, "skip", "statistics of unknown poll " + qp.attr("no"));
        } else if (poll.qt() == 1) {
            for (int k = 0; k < poll.texts.size(); k++) {
                String[] text = poll.texts.get(k);
                s.send("12", "qp", "no", poll.no, "qt", "1", "id", String.valueOf(k), "ct", text[0], "a", text[1]);
            }
        } else {
            for (int i = 1; i <= poll.qt(); i++) {
                s.send("12", "qp", "no", poll.no, "qt", String.valueOf(poll.qt()), "qs", String.valueOf(i),
                        "qc", String.valueOf(poll.votes[i - 1]));
            }
        }
    }

    /** `8 m bd ph`: stored as "USER|TEXT|PHONE" (USER "" before an app login). */
    private void storeFeedback(Session s, Element m) {
        feedback.add((s.user == null ? "" : s.user) + "|" + m.attr("bd") + "|" + m.attr("ph"));
    }

    // ---- shout board (7) ----

    private void setStatus(Session s, Element m) {
        Accounts.Account user = loggedIn(s, "status");
        if (user != null) {
            user.status = m.attr("bd");
            user.statusTime = System.currentTimeMillis();
        }
    }

    /** `7 ls pg=N`: page N of all statuses, newest first. */
    private void statusPage(Session s, Element ls) {
        List<Accounts.Account> withStatus = new ArrayList<>();
        for (Accounts.Account user : accounts.all("3")) {
            if (user.status != null) {
                withStatus.add(user);
            }
        }
        withStatus.sort((a, b) -> Long.compare(b.statusTime, a.statusTime));
        int page = number(ls.attr("pg")), from = Math.min(page * STATUSES_PER_PAGE, withStatus.size());
        s.send("7", "ls", "pg", String.valueOf(page));
        for (Accounts.Account user : withStatus.subList(from, Math.min(from + STATUSES_PER_PAGE, withStatus.size()))) {
            sendStatus(s, user, "frm", user.id);
        }
    }

    private void ownStatus(Session s) {
        Accounts.Account user = loggedIn(s, "own status");
        if (user != null && user.status != null) {
            sendStatus(s, user, "own", "1", "frm", user.id);
        }
    }

    /** `<s n="7"><m .../></s>` with the status text and its age: sa seconds, mt minutes, jm hours or hr days. */
    private static void sendStatus(Session s, Accounts.Account user, String... first) {
        long seconds = Math.max(0, (System.currentTimeMillis() - user.statusTime) / 1000);
        String[] age = seconds < 60 ? new String[] {"sa", String.valueOf(seconds)}
                : seconds < 3600 ? new String[] {"mt", String.valueOf(seconds / 60)}
                : seconds < 86400 ? new String[] {"jm", String.valueOf(seconds / 3600)}
                : new String[] {"hr", String.valueOf(seconds / 86400)};
        List<String> attrs = new ArrayList<>(Arrays.asList(first));
        attrs.addAll(Arrays.asList("bd", user.status, age[0], age[1], "av", field(user, "av")));
        s.send("7", "m", attrs.toArray(new String[0]));
    }

    // ---- helpers ----

    /** The session's app user, or null (logged as skipped) if it has not logged in. */
    private Accounts.Account loggedIn(Session s, String what) {
        Accounts.Account user = s.user == null ? null : accounts.get("3", s.user);
        if (user == null) {
            ChatServer.log(s, "skip", what + " without an app login");
        }
        return user;
    }

    /** A non-negative number attribute; anything else is 0. */
    private static int number(String value) {
        return value.matches("\\d{1,9}") ? Integer.parseInt(value) : 0;
    }
}
