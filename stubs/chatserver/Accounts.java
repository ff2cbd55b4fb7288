// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: the accounts of the networks and the seed data.
package chatserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The accounts of networks "1" (Yahoo), "2" (MSN) and "3" (the app's own network). Network 3's
 * accounts are the app users: the app login checks them and registration adds to them.
 * Guarded by the Dispatcher's lock.
 */
final class Accounts {
    /** Where the data files are when they are not on the classpath, relative to the repository root. */
    static final String DATA_DIRECTORY = "stubs/chatserver/";

    static final class Account {
        final String id;
        String password;
        /** Contact list: group name -> contact ids, in seed order. */
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        /** Profile fields given at registration or by `6 rvu` (app users only). */
        final Map<String, String> profile = new LinkedHashMap<>();
        /** The shout board status (app users only; null: none) and when it was set (epoch ms). */
        String status;
        long statusTime;
        /** The session signed in to this account's network as this account, or null. */
        Session online;
        /** Pending friend requests to this account: requester id -> whether it has been sent here yet. */
        final Map<String, Boolean> requestsFrom = new LinkedHashMap<>();
        /** The numbers of the polls this app user has answered. */
        final Set<String> pollsAnswered = new HashSet<>();

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private final Map<String, Map<String, Account>> networks = new LinkedHashMap<>();
    /** The app's current version (null: none, no update prompt) and whether updating is mandatory. */
    String version;
    boolean versionMandatory;

    Accounts() {
        for (String network : new String[] {"1", "2", "3"}) {
            networks.put(network, new LinkedHashMap<String, Account>());
        }
    }

    Account get(String network, String id) {
        Map<String, Account> accounts = networks.get(network);
        return accounts == null ? null : accounts.get(id);
    }

    Collection<Account> all(String network) {
        return networks.get(network).values();
    }

    Account add(String network, String id, String password) {
        Account account = new Account(id, password);
        networks.get(network).put(id, account);
        return account;
    }

    /** Loads seed.txt (see readDataFile). */
    static Accounts loadSeed() {
        Accounts accounts = new Accounts();
        readDataFile("seed.txt", accounts::seed);
        return accounts;
    }

    /**
     * Reads the data file NAME from the classpath beside these classes, or else from
     * stubs/chatserver/NAME under the working directory, and hands each line without its '#'
     * comment, trimmed, to the handler with its line number. Empty lines are skipped.
     */
    static void readDataFile(String name, BiConsumer<String, Integer> handler) {
        InputStream in = Accounts.class.getResourceAsStream(name);
        try {
            if (in == null) {
                File file = new File(DATA_DIRECTORY + name);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getAbsolutePath() + " (start the server from the repository root)");
                }
                in = new FileInputStream(file);
            }
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                int number = 0;
                for (String line; (line = lines.readLine()) != null; ) {
                    number++;
                    line = line.replaceAll("#.*", "").trim();
                    if (!line.isEmpty()) {
                        handler.accept(line, number);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + name, e);
        }
    }

    /**
     * Applies one seed line: "account NETWORK ID PASSWORD", "contacts NETWORK OWNER GROUP CONTACT...",
     * "version VERSION optional|mandatory" or "status USER AGO TEXT..." (AGO: a number and s, m, h or d).
     */
    private void seed(String line, int number) {
        String[] w = line.split("\\s+");
        if (w[0].equals("account") && w.length == 4 && networks.containsKey(w[1])) {
            add(w[1], w[2], w[3]);
        } else if (w[0].equals("contacts") && w.length >= 5 && get(w[1], w[2]) != null) {
            get(w[1], w[2]).groups.put(w[3], new ArrayList<>(Arrays.asList(w).subList(4, w.length)));
        } else if (w[0].equals("version") && w.length == 3 && w[2].matches("optional|mandatory")) {
            version = w[1];
            versionMandatory = w[2].equals("mandatory");
        } else if (w[0].equals("status") && w.length >= 4 && get("3", w[1]) != null && w[2].matches("\\d+[smhd]")) {
            long unitSeconds = new long[] {1, 60, 3600, 86400}["smhd".indexOf(w[2].charAt(w[2].length() - 1))];
            long seconds = unitSeconds * Long.parseLong(w[2].substring(0, w[2].length() - 1));
            Account user = get("3", w[1]);
            user.status = String.join(" ", Arrays.asList(w).subList(3, w.length));
            user.statusTime = System.currentTimeMillis() - seconds * 1000;
        } else {
            throw new IllegalArgumentException("seed.txt line " + number + " not understood: " + line);
        }
    }
}
