/*
 * Keeps at most one permission attachment per player and replaces its contents on each sync. A "*"
 * node can grant op instead, and such grants are remembered so that clear revokes only op this
 * class gave.
 */
package de.branotor.progressionranks.perm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class PermissionApplier {

    private final Plugin plugin;
    private final boolean ignoreStar;
    /**
     * Filled by apply and emptied by clear, so a player has at most one attachment from this
     * plugin.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    /** Players this applier made op for "*"; only they lose op again, so ops given elsewhere stay. */
    private final Set<UUID> opped = new HashSet<>();

    public PermissionApplier(Plugin plugin, boolean ignoreStar) {
        this.plugin = plugin;
        this.ignoreStar = ignoreStar;
    }

    /**
     * A player with no stored attachment and no op granted here is left unchanged.
     */
    public void clear(Player p) {
        if (p == null) return;
        PermissionAttachment a = attachments.remove(p.getUniqueId());
        if (a != null) {
            try {
                p.removeAttachment(a);
            } catch (Exception ignored) {
            }
        }
        if (opped.remove(p.getUniqueId())) {
            p.setOp(false);
        }
    }

    /**
     * Replaces rather than merges: clear runs first, so only the nodes from this call remain.
     */
    public void apply(Player p, List<String> nodes) {
        if (p == null) return;

        clear(p);

        PermissionAttachment att = p.addAttachment(plugin);
        attachments.put(p.getUniqueId(), att);

        boolean makeOp = false;

        if (nodes != null) {
            // Example: [" essentials.fly ", "-worldedit.*", "!", "*"] sets essentials.fly true and
            // worldedit.* false, skips "!" once its sign is removed, and lets "*" decide op.
            for (String raw : nodes) {
                if (raw == null) continue;
                String s = raw.trim();
                if (s.isEmpty()) continue;

                // a leading "-" or "!" negates the node
                boolean value = true;
                if (s.startsWith("-") || s.startsWith("!")) {
                    value = false;
                    s = s.substring(1).trim();
                }
                if (s.isEmpty()) continue;

                // "*" grants op unless wildcards are ignored
                if (s.equals("*")) {
                    if (!ignoreStar) {
                        // The last "*" wins, so "*" followed by "-*" leaves makeOp false.
                        makeOp = value;
                    }
                    continue;
                }

                try {
                    att.setPermission(s, value);
                } catch (Exception ignored) {
                }
            }
        }

        // Op granted here is revoked by clear, so a later sync without "*" or a quit takes it away.
        if (!ignoreStar && makeOp && !p.isOp()) {
            // Players who are already op are never added to opped, so clear leaves their op in
            // place.
            try {
                p.setOp(true);
                opped.add(p.getUniqueId());
            } catch (Exception ignored) {
            }
        }

        // Makes the attachment and op changes take effect at once.
        p.recalculatePermissions();
    }
}
