// Stand-in for Star Micronics' command builder, which the served starioextension lacks.
package com.starmicronics.starioextension.commandbuilder;

/**
 * Makes command builders for a printer emulation.
 */
public final class SCBFactory {
    public enum Emulation {
        Star
    }

    private SCBFactory() {
    }

    public static ISCBBuilder createBuilder(Emulation emulation) {
        return new StarRasterBuilder();
    }
}
