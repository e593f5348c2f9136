package com.garvirio.lrouter.router_api.interfaces;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Writes a module's state into a dump of its binder.
 */
public interface IDumpSys {

    void dump(FileDescriptor fd, PrintWriter pw, String[] args);
}
