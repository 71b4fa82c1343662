package app.diag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DependencyGraph {
    /**
     * Package dependency resolving, storing the resolve information relation 'A->B'
     *
     * <p>
     * 					依赖（depend）
     * applicationId --------------> applicationId target
     * 					被依赖（dependBy）
     * </p>
     *
     */
    public final HashMap<String, List<String>> dependsOn;
    /**
     * This is the reverse of dependsOn. Both maps are guarded by the dependsOn lock, so readers of
     * either must synchronize on dependsOn.
     */
    public final HashMap<String, List<String>> dependedBy;

    public DependencyGraph() {
        dependsOn = new HashMap<>();
        dependedBy = new HashMap<>();
    }

    /**
     * Add the dependsOn and dependsBy relation.<br/>
     * dependsOn: this package depends on target<br/>
     * dependsBy: target depends by this<br/>
     *
     * @param packageName must be the applicationId
     * @param target must be the applicationId
     */
    public final void addDependency(final String packageName, final String target) {
        // Duplicate edges are ignored. Example: addDependency("A", "B") gives dependsOn {A:[B]}
        // and dependedBy {B:[A]}.
        synchronized (dependsOn) {
            if (dependsOn.containsKey(packageName)) {
                List<String> targets = dependsOn.get(packageName);
                if (!targets.contains(target)) {
                    targets.add(target);
                }
            } else {
                ArrayList<String> targets = new ArrayList<>();
                targets.add(target);
                dependsOn.put(packageName, targets);
            }

            if (dependedBy.containsKey(target)) {
                List<String> packages = dependedBy.get(target);
                if (!packages.contains(packageName)) {
                    packages.add(packageName);
                }
            } else {
                ArrayList<String> packages = new ArrayList<>();
                packages.add(packageName);
                dependedBy.put(target, packages);
            }
        }
    }

    /**
     * Clear all the content in the dependency graph
     */
    public final void clear() {
        synchronized (dependsOn) {
            // Inner lists are emptied first, so lists a caller still holds from get() become empty
            // too.
            for (List<String> dependency : dependsOn.values()) {
                dependency.clear();
            }
            dependsOn.clear();
            for (List<String> dependency : dependedBy.values()) {
                dependency.clear();
            }
            dependedBy.clear();
        }
    }
}
