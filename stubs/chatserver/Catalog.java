// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: the ads, services, banners, announcement, rooms and polls.
package chatserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What ads.txt describes, plus the rooms' members and the polls' votes. Guarded by the
 * Dispatcher's lock.
 */
final class Catalog {
    /** Optional attributes of an item, in the order they are sent. */
    private static final List<String> ITEM_KEYS = Arrays.asList("url", "link", "img", "smsbd");

    /** An ad row (service 4) or a service row (kind 0: service 5; kinds 1, 2, 3: services 9, 10, 11). */
    static final class Row {
        final String id, name, group, service;
        final int kind;

        Row(String id, String name, String group, String service, int kind) {
            this.id = id;
            this.name = name;
            this.group = group;
            this.service = service;
            this.kind = kind;
        }
    }

    /** One entry of a list: an item (tag m) or a sub-list entry (tag ch); attrs are sent after frm. */
    static final class Item {
        final String tag;
        final List<String> attrs;

        Item(String tag, List<String> attrs) {
            this.tag = tag;
            this.attrs = attrs;
        }
    }

    static final class Room {
        final String id, name;
        /** The sessions in the room and the name each joined as, in joining order. */
        final Map<Session, String> members = new LinkedHashMap<>();

        Room(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Poll {
        final String no, question;
        final List<String> answers;
        final int[] votes;
        /** Free-text answers, oldest first: {user, text}. */
        final LinkedList<String[]> texts = new LinkedList<>();

        Poll(String no, String question, List<String> answers) {
            this.no = no;
            this.question = question;
            this.answers = answers;
            this.votes = new int[answers.size()];
        }

        /** The qt attribute: the number of answers; 1 is a free-text question. */
        int qt() {
            return answers.isEmpty() ? 1 : answers.size();
        }
    }

    final List<Row> ads = new ArrayList<>();
    final List<Row> services = new ArrayList<>();
    /** Owner id (ad, service or sub-list) -> its list. */
    final Map<String, List<Item>> items = new HashMap<>();
    /** {link, text} per banner. */
    final List<String[]> banners = new ArrayList<>();
    /** {title, text}, or null. */
    String[] announcement;
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Poll> polls = new LinkedHashMap<>();

    /** Loads ads.txt (see Accounts.readDataFile). */
    static Catalog load() {
        Catalog catalog = new Catalog();
        Accounts.readDataFile("ads.txt", catalog::read);
        return catalog;
    }

    Row service(String id) {
        for (Row service : services) {
            if (service.id.equals(id)) {
                return service;
            }
        }
        return null;
    }

    /** Applies one line of ads.txt (the record types are described at its top). */
    private void read(String line, int number) {
        String keyword = line.split("\\s+")[0];
        String[] f = line.substring(keyword.length()).trim().split("\\s*\\|\\s*");
        if (keyword.equals("ad") && f.length == 4) {
            ads.add(new Row(f[0], f[1], f[2], f[3], -1));
            items.put(f[0], new ArrayList<Item>());
        } else if (keyword.equals("service") && f.length == 3 && f[2].matches("[0-3]")) {
            services.add(new Row(f[0], f[1], "Services", null, Integer.parseInt(f[2])));
            items.put(f[0], new ArrayList<Item>());
        } else if (keyword.equals("item") && f.length >= 3 && items.containsKey(f[0]) && itemKeysKnown(f)) {
            List<String> attrs = new ArrayList<>(Arrays.asList("title", f[1], "bd", f[2]));
            for (String key : ITEM_KEYS) {
                for (int i = 3; i < f.length; i++) {
                    if (f[i].startsWith(key + "=")) {
                        attrs.addAll(Arrays.asList(key, f[i].substring(key.length() + 1)));
                    }
                }
            }
            items.get(f[0]).add(new Item("m", attrs));
        } else if (keyword.equals("sublist") && f.length == 4 && items.containsKey(f[0]) && !items.containsKey(f[1])) {
            items.get(f[0]).add(new Item("ch", Arrays.asList("id", f[1], "title", f[2], "bd", f[3])));
            items.put(f[1], new ArrayList<Item>());
        } else if (keyword.equals("banner") && f.length == 2) {
            banners.add(f);
        } else if (keyword.equals("announcement") && f.length == 2) {
            announcement = f;
        } else if (keyword.equals("room") && f.length == 2) {
            rooms.put(f[0], new Room(f[0], f[1]));
        } else if (keyword.equals("poll") && (f.length == 2 || f.length >= 4)) {
            polls.put(f[0], new Poll(f[0], f[1], Arrays.asList(f).subList(2, f.length)));
        } else {
            throw new IllegalArgumentException("ads.txt line " + number + " not understood: " + line);
        }
    }

    private static boolean itemKeysKnown(String[] f) {
        for (int i = 3; i < f.length; i++) {
            if (!ITEM_KEYS.contains(f[i].replaceAll("=.*", ""))) {
                return false;
            }
        }
        return true;
    }
}
