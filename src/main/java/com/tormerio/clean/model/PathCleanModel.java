/*
 * Holds two path lists that subclasses pass to their tasks or service filters. Its setters replace
 * a list's contents, and two helpers set both lists and then either start locally or connect
 * remotely.
 */
package com.tormerio.clean.model;

import java.util.ArrayList;
import java.util.List;

public abstract class PathCleanModel extends CleanModel {
    /**
     * These list objects stay the same for the model's lifetime; the setters change their
     * contents, not the reference.
     */
    protected List<String> primaryPaths = new ArrayList<String>();
    protected List<String> secondaryPaths = new ArrayList<String>();

    public void setPrimaryPaths(List<String> paths) {
        // Null or empty input leaves the previous paths in place, so a list that was set once
        // cannot be emptied through this setter.
        if (paths != null && paths.size() > 0) {
            primaryPaths.clear();
            primaryPaths.addAll(paths);
        }
    }

    public void setPathsAndStart(List<String> paths, List<String> excludedPaths) {
        setPrimaryPaths(paths);
        setSecondaryPaths(excludedPaths);
        start();
    }

    public void setSecondaryPaths(List<String> paths) {
        // Same rule as setPrimaryPaths: null or empty input keeps the earlier excluded paths.
        if (paths != null && paths.size() > 0) {
            secondaryPaths.clear();
            secondaryPaths.addAll(paths);
        }
    }

    public void setPathsAndConnect(List<String> primaryPaths, List<String> secondaryPaths) {
        setPrimaryPaths(primaryPaths);
        setSecondaryPaths(secondaryPaths);
        connect();
    }
}
