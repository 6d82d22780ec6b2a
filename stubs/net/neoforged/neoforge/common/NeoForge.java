// Stand-in for NeoForge itself, which no registry serves: only its game event bus, built with the real
// bus library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds NeoForge's game event bus. */
public final class NeoForge {

    /** The bus on which mods post and receive game events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
