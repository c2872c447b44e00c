/*
 * Reads and writes rank definitions and per-player data as YAML documents whose root holds a
 * "ranks" or "users" map. Loaders turn the parser's untyped tree into Rank and UserData objects
 * through lenient converters that fall back to defaults instead of failing. Savers rebuild ordered
 * plain maps and lists before dumping. Every method is static, and errors are logged rather than
 * thrown.
 */
package de.branotor.progressionranks.velocity.config;

import de.branotor.libs.snakeyaml.DumperOptions;
import de.branotor.libs.snakeyaml.Yaml;
import de.branotor.progressionranks.velocity.model.Rank;
import de.branotor.progressionranks.velocity.model.UserData;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public final class YamlStore {
    /**
     * Shared by all four load/save methods; block flow style with a two-space indent writes nested
     * key lines instead of inline braces.
     */
    private static final Yaml YAML;
    static {
        DumperOptions opt = new DumperOptions();
        opt.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opt.setIndent(2);
        opt.setPrettyFlow(true);
        YAML = new Yaml(opt);
    }

    private YamlStore() {}

    /**
     * Builds a three-level starter set, keyed by lower-case name as loadRanks does: admin inherits
     * vip, which inherits default, with weights 0, 10 and 100. The lists are ArrayList copies, so
     * callers can add to them.
     */
    public static Map<String, Rank> createDefaultRanks() {
        Map<String, Rank> out = new LinkedHashMap<>();

        Rank def = new Rank();
        def.name = "default";
        def.weight = 0;
        def.prefix = "&7[Spieler] ";
        def.suffix = "";
        def.inherits = new ArrayList<>();
        def.permissions = new ArrayList<>(List.of("essentials.spawn"));
        out.put("default", def);

        Rank vip = new Rank();
        vip.name = "vip";
        vip.weight = 10;
        vip.prefix = "&a[VIP] ";
        vip.suffix = "";
        vip.inherits = new ArrayList<>(List.of("default"));
        vip.permissions = new ArrayList<>(List.of("essentials.fly"));
        out.put("vip", vip);

        Rank admin = new Rank();
        admin.name = "admin";
        admin.weight = 100;
        admin.prefix = "&c[Admin] ";
        admin.suffix = "";
        admin.inherits = new ArrayList<>(List.of("vip"));
        admin.permissions = new ArrayList<>(List.of("*"));
        out.put("admin", admin);

        return out;
    }

    public static Map<String, Rank> loadRanks(Path file, Logger logger) {
        // A missing file, a root that is not a map, or an absent ranks map all give an empty
        // mutable map without logging; only exceptions are logged.
        if (!Files.exists(file)) return new LinkedHashMap<>();
        try (Reader r = Files.newBufferedReader(file)) {
            Object rootObj = YAML.load(r);
            if (!(rootObj instanceof Map<?, ?> root)) return new LinkedHashMap<>();
            Object ranksObj = root.get("ranks");
            if (!(ranksObj instanceof Map<?, ?> ranksMap)) return new LinkedHashMap<>();

            Map<String, Rank> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ranksMap.entrySet()) {
                String name = String.valueOf(e.getKey());
                // Entries whose value is not a map, such as a bare scalar, are skipped instead of
                // becoming an empty rank.
                if (!(e.getValue() instanceof Map<?, ?> m)) continue;
                Rank rank = new Rank();
                rank.name = name;
                rank.weight = intVal(m.get("weight"), 0);
                rank.prefix = strVal(m.get("prefix"), "");
                rank.suffix = strVal(m.get("suffix"), "");
                rank.inherits = strList(m.get("inherits"));
                rank.permissions = strList(m.get("permissions"));
                // The map key is lower-cased with Locale.ROOT while rank.name keeps the file's
                // casing, so "VIP" is stored under "vip" but saved back as "VIP"; a later key
                // differing only in case replaces the earlier one.
                out.put(name.toLowerCase(Locale.ROOT), rank);
            }
            return out;
        } catch (Exception ex) {
            logger.warn("[ProgressionRanks] Could not load ranks.yml", ex);
            return new LinkedHashMap<>();
        }
    }

    public static void saveRanks(Path file, Map<String, Rank> ranks, Logger logger) {
        try {
            Files.createDirectories(file.getParent());
            Map<String, Object> root = new LinkedHashMap<>();
            Map<String, Object> ranksNode = new LinkedHashMap<>();

            // Write in ascending order of weight
            List<Rank> sorted = new ArrayList<>(ranks.values());
            // List.sort is stable, so ranks with equal weight keep the input map's iteration
            // order: weights 10, 0, 10 become 0, 10, 10 with the two 10s in their original order.
            sorted.sort(Comparator.comparingInt((Rank r1) -> r1.weight));

            for (Rank r : sorted) {
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("weight", r.weight);
                node.put("prefix", nullToEmpty(r.prefix));
                node.put("suffix", nullToEmpty(r.suffix));
                // Null fields are written as empty strings and lists, matching the defaults
                // loadRanks applies on reload.
                node.put("inherits", r.inherits == null ? List.of() : r.inherits);
                node.put("permissions", r.permissions == null ? List.of() : r.permissions);
                ranksNode.put(r.name, node);
            }

            root.put("ranks", ranksNode);

            try (Writer w = Files.newBufferedWriter(file)) {
                YAML.dump(root, w);
            }
        } catch (Exception ex) {
            logger.warn("[ProgressionRanks] Could not save ranks.yml", ex);
        }
    }

    public static Map<UUID, UserData> loadUsers(Path file, Logger logger) {
        if (!Files.exists(file)) return new LinkedHashMap<>();
        try (Reader r = Files.newBufferedReader(file)) {
            Object rootObj = YAML.load(r);
            if (!(rootObj instanceof Map<?, ?> root)) return new LinkedHashMap<>();
            Object usersObj = root.get("users");
            if (!(usersObj instanceof Map<?, ?> usersMap)) return new LinkedHashMap<>();

            Map<UUID, UserData> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : usersMap.entrySet()) {
                UUID uuid;
                // Keys that do not parse as UUIDs are skipped one by one instead of aborting the
                // whole load.
                try { uuid = UUID.fromString(String.valueOf(e.getKey())); }
                catch (Exception ignore) { continue; }

                if (!(e.getValue() instanceof Map<?, ?> m)) continue;
                UserData u = new UserData();
                // A missing rank stays null rather than empty, matching saveUsers, which omits the
                // key when rank is null.
                u.rank = strVal(m.get("rank"), null);
                u.permissions = strList(m.get("permissions"));
                out.put(uuid, u);
            }
            return out;
        } catch (Exception ex) {
            logger.warn("[ProgressionRanks] Could not load users.yml", ex);
            return new LinkedHashMap<>();
        }
    }

    public static void saveUsers(Path file, Map<UUID, UserData> users, Logger logger) {
        try {
            Files.createDirectories(file.getParent());
            Map<String, Object> root = new LinkedHashMap<>();
            Map<String, Object> usersNode = new LinkedHashMap<>();

            for (Map.Entry<UUID, UserData> e : users.entrySet()) {
                Map<String, Object> node = new LinkedHashMap<>();
                UserData u = e.getValue();
                // A null UserData still writes an empty map node, so the UUID survives a round
                // trip: loadUsers reads it back with a null rank and an empty permission list.
                if (u != null) {
                    if (u.rank != null) node.put("rank", u.rank);
                    if (u.permissions != null && !u.permissions.isEmpty()) node.put("permissions", u.permissions);
                }
                usersNode.put(e.getKey().toString(), node);
            }

            root.put("users", usersNode);

            try (Writer w = Files.newBufferedWriter(file)) {
                YAML.dump(root, w);
            }
        } catch (Exception ex) {
            logger.warn("[ProgressionRanks] Could not save users.yml", ex);
        }
    }

    /**
     * Numbers are truncated (2.9 gives 2) and text is parsed ("15" gives 15); null becomes "null",
     * fails parsing and yields def, as "abc" does.
     */
    private static int intVal(Object o, int def) {
        if (o instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(o)); } catch (Exception ex) { return def; }
    }

    private static String strVal(Object o, String def) {
        if (o == null) return def;
        return String.valueOf(o);
    }

    /**
     * Anything but a list, including null or a single string, gives an empty list; elements are
     * trimmed and dropped when null or blank, so [" a ", "", null, 5] becomes ["a", "5"].
     */
    private static List<String> strList(Object o) {
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object x : list) {
                if (x == null) continue;
                String s = String.valueOf(x).trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }
        return new ArrayList<>();
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
