/*
 * Runs the /pranks admin command on the Velocity proxy. execute lets any non-player source through
 * and requires player callers to have the pranks.admin permission or be on the plugin's admin
 * list, then dispatches on the first argument to reload, rank or user handling. Rank subcommands
 * edit the plugin's shared rank map in place, looking entries up by lowercased name, and call
 * saveRanks after each change. User subcommands resolve an online player, change that player's
 * data through the plugin, then call saveUsers and sendSync. Every reply is a string with
 * ampersand color codes passed through one legacy serializer.
 */
package de.branotor.progressionranks.velocity.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import de.branotor.progressionranks.velocity.ProgressionRanksVelocity;
import de.branotor.progressionranks.velocity.model.Rank;
import de.branotor.progressionranks.velocity.model.UserData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class PranksCommand implements SimpleCommand {

    private final ProgressionRanksVelocity plugin;
    /**
     * Turns strings with ampersand color codes such as "&c" or "&7" into Adventure components, so
     * every reply below can carry inline colors.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    public PranksCommand(ProgressionRanksVelocity plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource src = invocation.source();
        String[] args = invocation.arguments();

        // Immer erlauben wenn Permission:
        // - Velocity: "pranks.admin"
        // OR
        // - config.properties: admins=uuid,uuid,...
        if (src instanceof Player p) {
            // Either source of admin rights is enough: the proxy permission or the UUID list the
            // plugin reads from its config.
            boolean allowed = p.hasPermission("pranks.admin") || plugin.isAdmin(p.getUniqueId());
            if (!allowed) {
                src.sendMessage(legacy.deserialize("&cKeine Rechte. (&7pranks.admin&c oder admins=... in config.properties)"));
                return;
            }
        }

        if (args.length == 0) {
            help(src);
            return;
        }

        // Lowercasing with Locale.ROOT makes subcommands case-insensitive the same way on every
        // server locale, so "RELOAD" matches "reload". Any unknown first word falls back to help.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reload();
                src.sendMessage(legacy.deserialize("&aProgressionRanks reloaded."));
            }
            case "rank" -> rank(src, args);
            case "user" -> user(src, args);
            default -> help(src);
        }
    }

    /**
     * args[0] is "rank" and args[1] the subcommand. list, perm and inherit come first because
     * their arguments are laid out differently from the commands that take the rank name at
     * args[2].
     */
    private void rank(CommandSource src, String[] args) {
        if (args.length < 2) {
            src.sendMessage(legacy.deserialize("&7/pranks rank list"));
            src.sendMessage(legacy.deserialize("&7/pranks rank create <rank>"));
            src.sendMessage(legacy.deserialize("&7/pranks rank delete <rank>"));
            src.sendMessage(legacy.deserialize("&7/pranks rank setprefix <rank> <text...>"));
            src.sendMessage(legacy.deserialize("&7/pranks rank setsuffix <rank> <text...>"));
            src.sendMessage(legacy.deserialize("&7/pranks rank setweight <rank> <zahl>"));
            src.sendMessage(legacy.deserialize("&7/pranks rank inherit add|remove <rank> <parent>"));
            src.sendMessage(legacy.deserialize("&7/pranks rank perm add|remove <rank> <node>"));
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);

        if (sub.equals("list")) {
            // Copies the map values into a new list so that sorting does not touch the plugin's
            // map.
            List<Rank> list = new ArrayList<>(plugin.getRanks().values());
            // Highest weight is listed first, so ranks with weights 10, 0 and 5 print in the order
            // 10, 5, 0.
            list.sort(Comparator.comparingInt((Rank r) -> r.weight).reversed());
            src.sendMessage(legacy.deserialize("&aRanks:"));
            for (Rank r : list) {
                src.sendMessage(legacy.deserialize("&7- &f" + r.name + " &7(weight=" + r.weight + ")"));
            }
            return;
        }

        // rank perm add|remove <rank> <node>
        if (sub.equals("perm")) {
            // Needs five arguments: rank, perm, action, rank name and node. Anything after index 4
            // is ignored.
            if (args.length < 5) {
                src.sendMessage(legacy.deserialize("&7/pranks rank perm add|remove <rank> <node>"));
                return;
            }
            String action = args[2].toLowerCase(Locale.ROOT);
            String rankName = args[3];
            String node = args[4];

            // Map keys are lowercased names, so "VIP" finds the entry stored under "vip", while
            // r.name keeps the spelling used at creation for display.
            Rank r = plugin.getRanks().get(rankName.toLowerCase(Locale.ROOT));
            if (r == null) {
                src.sendMessage(legacy.deserialize("&cUnbekannter Rank."));
                return;
            }
            // The permissions list may be null here, so an empty list is created before add or
            // remove works on it.
            if (r.permissions == null) r.permissions = new ArrayList<>();

            if (action.equals("add")) {
                // Duplicates are compared ignoring case. Adding "Foo.Bar" when "foo.bar" already
                // exists leaves the list unchanged, but the ranks are still saved and success is
                // still reported.
                if (r.permissions.stream().noneMatch(x -> x.equalsIgnoreCase(node))) r.permissions.add(node);
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aPermission hinzugefügt."));
                return;
            }
            if (action.equals("remove")) {
                // Removes every entry that matches ignoring case. Removing a node that is not
                // present still saves and reports success.
                r.permissions.removeIf(x -> x.equalsIgnoreCase(node));
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aPermission entfernt."));
                return;
            }

            // An unknown action returns without saving. A list created just above stays in memory
            // only.
            src.sendMessage(legacy.deserialize("&cUnbekannte Aktion: add/remove"));
            return;
        }

        // rank inherit add|remove <rank> <parent>
        if (sub.equals("inherit")) {
            if (args.length < 5) {
                src.sendMessage(legacy.deserialize("&7/pranks rank inherit add|remove <rank> <parent>"));
                return;
            }
            String action = args[2].toLowerCase(Locale.ROOT);
            String rankName = args[3];
            String parent = args[4];

            Rank r = plugin.getRanks().get(rankName.toLowerCase(Locale.ROOT));
            if (r == null) {
                src.sendMessage(legacy.deserialize("&cUnbekannter Rank."));
                return;
            }
            if (r.inherits == null) r.inherits = new ArrayList<>();

            if (action.equals("add")) {
                // The parent is stored exactly as typed, with no lookup in the rank map. Like perm
                // add, it skips entries that match ignoring case.
                if (r.inherits.stream().noneMatch(x -> x.equalsIgnoreCase(parent))) r.inherits.add(parent);
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aInherit hinzugefügt."));
                return;
            }
            if (action.equals("remove")) {
                r.inherits.removeIf(x -> x.equalsIgnoreCase(parent));
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aInherit entfernt."));
                return;
            }

            src.sendMessage(legacy.deserialize("&cUnbekannte Aktion: add/remove"));
            return;
        }

        // alle anderen rank commands brauchen <rank>
        if (args.length < 3) {
            src.sendMessage(legacy.deserialize("&cFehlt: <rank>"));
            return;
        }

        String rankName = args[2];
        String key = rankName.toLowerCase(Locale.ROOT);

        switch (sub) {
            case "create" -> {
                // The check uses the lowercased key, so "VIP" cannot be created when "vip" already
                // exists.
                if (plugin.getRanks().containsKey(key)) {
                    src.sendMessage(legacy.deserialize("&cRank existiert schon."));
                    return;
                }
                // A new rank starts with weight 0, an empty prefix and suffix, and empty lists, so
                // later perm and inherit edits find non-null lists.
                Rank r = new Rank();
                r.name = rankName;
                r.weight = 0;
                r.prefix = "";
                r.suffix = "";
                r.inherits = new ArrayList<>();
                r.permissions = new ArrayList<>();
                plugin.getRanks().put(key, r);
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aRank erstellt: &f" + r.name));
            }
            case "delete" -> {
                // Only the map entry is removed. Other ranks whose inherits list names this rank
                // keep that name.
                Rank removed = plugin.getRanks().remove(key);
                if (removed == null) {
                    src.sendMessage(legacy.deserialize("&cUnbekannter Rank."));
                    return;
                }
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aRank gelöscht: &f" + removed.name));
            }
            case "setprefix" -> {
                if (args.length < 4) {
                    src.sendMessage(legacy.deserialize("&cFehlt: <text...>"));
                    return;
                }
                Rank r = plugin.getRanks().get(key);
                if (r == null) {
                    src.sendMessage(legacy.deserialize("&cUnbekannter Rank."));
                    return;
                }
                // The prefix is every argument from index 3 onward, joined with single spaces. For
                // example, "rank setprefix vip &6[VIP] Gold" stores "&6[VIP] Gold".
                r.prefix = join(args, 3);
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aPrefix gesetzt."));
            }
            case "setsuffix" -> {
                if (args.length < 4) {
                    src.sendMessage(legacy.deserialize("&cFehlt: <text...>"));
                    return;
                }
                Rank r = plugin.getRanks().get(key);
                if (r == null) {
                    src.sendMessage(legacy.deserialize("&cUnbekannter Rank."));
                    return;
                }
                r.suffix = join(args, 3);
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aSuffix gesetzt."));
            }
            case "setweight" -> {
                if (args.length < 4) {
                    src.sendMessage(legacy.deserialize("&cFehlt: <zahl>"));
                    return;
                }
                Rank r = plugin.getRanks().get(key);
                if (r == null) {
                    src.sendMessage(legacy.deserialize("&cUnbekannter Rank."));
                    return;
                }
                try {
                    // Non-numeric text, or a value outside the int range such as 3000000000,
                    // throws here. That keeps the old weight and skips saving. Negative numbers
                    // are accepted.
                    r.weight = Integer.parseInt(args[3]);
                } catch (Exception ex) {
                    src.sendMessage(legacy.deserialize("&cUngültige Zahl."));
                    return;
                }
                plugin.saveRanks();
                src.sendMessage(legacy.deserialize("&aWeight gesetzt."));
            }
            default -> src.sendMessage(legacy.deserialize("&cUnbekannter rank-subcommand."));
        }
    }

    /**
     * Every user subcommand looks the player up by name through the proxy, so only players who are
     * currently online can be targeted.
     */
    private void user(CommandSource src, String[] args) {
        if (args.length < 2) {
            src.sendMessage(legacy.deserialize("&7/pranks user get <player>"));
            src.sendMessage(legacy.deserialize("&7/pranks user set <player> <rank>"));
            src.sendMessage(legacy.deserialize("&7/pranks user perm add|remove <player> <node>"));
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);

        // user perm add|remove <player> <node>
        if (sub.equals("perm")) {
            // Needs five arguments: user, perm, action, player name and node.
            if (args.length < 5) {
                src.sendMessage(legacy.deserialize("&7/pranks user perm add|remove <player> <node>"));
                return;
            }
            String action = args[2].toLowerCase(Locale.ROOT);
            String playerName = args[3];
            String node = args[4];

            Optional<Player> opt = plugin.getProxy().getPlayer(playerName);
            if (opt.isEmpty()) {
                src.sendMessage(legacy.deserialize("&cSpieler muss online sein."));
                return;
            }

            Player p = opt.get();
            UUID uuid = p.getUniqueId();

            if (action.equals("add")) {
                // The change is made first, then written with saveUsers, then pushed with sendSync
                // for this player, so the synced state already includes the edit.
                plugin.addUserPerm(uuid, node);
                plugin.saveUsers();
                plugin.sendSync(p);
                src.sendMessage(legacy.deserialize("&aUser-Permission hinzugefügt."));
                return;
            }
            if (action.equals("remove")) {
                plugin.removeUserPerm(uuid, node);
                plugin.saveUsers();
                plugin.sendSync(p);
                src.sendMessage(legacy.deserialize("&aUser-Permission entfernt."));
                return;
            }

            src.sendMessage(legacy.deserialize("&cUnbekannte Aktion: add/remove"));
            return;
        }

        // user get/set <player>
        if (args.length < 3) {
            src.sendMessage(legacy.deserialize("&cFehlt: <player>"));
            return;
        }

        String playerName = args[2];
        Optional<Player> opt = plugin.getProxy().getPlayer(playerName);
        if (opt.isEmpty()) {
            src.sendMessage(legacy.deserialize("&cSpieler muss online sein."));
            return;
        }

        Player p = opt.get();
        UUID uuid = p.getUniqueId();

        switch (sub) {
            case "get" -> {
                UserData u = plugin.getUsers().get(uuid);
                // If there is no user entry, or the entry's rank is null or blank, the plugin's
                // default rank name is shown instead.
                String rank = (u != null && u.rank != null && !u.rank.isBlank()) ? u.rank : plugin.getDefaultRank();
                src.sendMessage(legacy.deserialize("&7" + p.getUsername() + " -> &f" + rank));
            }
            case "set" -> {
                if (args.length < 4) {
                    src.sendMessage(legacy.deserialize("&cFehlt: <rank>"));
                    return;
                }
                // The rank name goes to setUserRank as typed. This method does not look it up in
                // the rank map.
                String rank = args[3];
                plugin.setUserRank(uuid, rank);
                plugin.saveUsers();
                plugin.sendSync(p);
                src.sendMessage(legacy.deserialize("&aRank gesetzt."));
            }
            default -> src.sendMessage(legacy.deserialize("&cUnbekannter user-subcommand."));
        }
    }

    private void help(CommandSource src) {
        src.sendMessage(legacy.deserialize("&7/pranks reload"));
        src.sendMessage(legacy.deserialize("&7/pranks rank ..."));
        src.sendMessage(legacy.deserialize("&7/pranks user ..."));
    }

    /**
     * Joins the arguments from index start onward with single spaces and returns "" when start is
     * at or past the end. For example, join(["rank","setprefix","vip","&6[VIP]","Gold"], 3) gives
     * "&6[VIP] Gold".
     */
    private static String join(String[] args, int start) {
        if (args.length <= start) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }


    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        // Always offers the same three top-level words, whatever has already been typed. Deeper
        // arguments get no suggestions.
        return CompletableFuture.completedFuture(List.of("reload", "rank", "user"));
    }
}
