/*
 * Shares one AnimData per name among callers: acquire loads a name on first use and counts each
 * call, and release lowers the count and drops the entry when it reaches zero.
 */
package unnamed;

import java.util.Hashtable;

/** Reference-counted cache of animation data, keyed by name. */
final class ResourceCache {
    private static Hashtable entries = new Hashtable();
    private static Hashtable refCounts = new Hashtable();
    private static Hashtable pending = new Hashtable();

    /**
     * basePath is used only when the name is not cached yet; a later call with another path gets
     * the cached data.
     */
    static final AnimData acquire(String name, String basePath) {
        AnimData anim = null;
        if (entries.containsKey(name)) {
            anim = (AnimData) entries.get(name);
        } else {
            anim = AnimData.load(name, basePath);
            entries.put(name, anim);
        }
        Integer count = (Integer) refCounts.get(name);
        Integer newCount;
        if (count == null) {
            newCount = new Integer(1);
        } else {
            newCount = new Integer(count.intValue() + 1);
        }
        refCounts.put(name, newCount);
        return anim;
    }

    /**
     * Null and unknown names are ignored, so an extra release cannot push a count below zero.
     */
    static final void release(String name) {
        if (name == null) {
            return;
        }
        Integer count = (Integer) refCounts.get(name);
        if (count == null) {
            return;
        }
        Integer newCount = new Integer(count.intValue() - 1);
        if (newCount.intValue() == 0) {
            refCounts.remove(name);
            entries.remove(name);
        } else {
            refCounts.put(name, newCount);
        }
        pending.clear();
        pending = null;
        pending = new Hashtable();
    }
}
