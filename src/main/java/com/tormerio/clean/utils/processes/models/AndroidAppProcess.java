/*
 * Holds a process name and pid, and derives the owning package from the name.
 */
package com.tormerio.clean.utils.processes.models;

/**
 * One running app process: its name and pid.
 */
public class AndroidAppProcess {
    /** The process id. */
    public int pid;
    /** The process name, for example "com.example" or "com.example:remote". */
    private final String name;

    /** A process with this name and pid. */
    public AndroidAppProcess(String name, int pid) {
        this.name = name;
        this.pid = pid;
    }

    /** The package the process belongs to: its name up to the first ':'. */
    public String getPackageName() {
        // Example: in "com.example:remote" the colon is at index 11, giving "com.example"; a name
        // with no colon is returned whole.
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }
}
