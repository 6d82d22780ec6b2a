package net.garlelin.rpgmythos_sponge_compat;

import net.garlelin.rpgmythos.TrackedActionExecutionEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.event.CauseStackManager;

/**
 * The NeoForge-to-Sponge bridge.
 *
 * <p>RpgMythos fires a {@link TrackedActionExecutionEvent} on the NeoForge event bus for its
 * tracked actions. This class listens for it and runs the action inside a Sponge cause frame
 * that carries the causing player and item, then cancels the event.
 */
public class RpgMythosSpongeBridge {

    private final Logger logger;

    public RpgMythosSpongeBridge(Logger logger) {
        this.logger = logger;
    }

    /** Registers this bridge on the NeoForge event bus. */
    public void register() {
        NeoForge.EVENT_BUS.register(this);
        logger.info("[RpgMythos Compat] Registered Tracked Action bridge on NeoForge event bus.");
    }

    /** Unregisters this bridge from the NeoForge event bus. */
    public void unregister() {
        NeoForge.EVENT_BUS.unregister(this);
    }

    @SubscribeEvent
    public void onTrackedActionExecution(TrackedActionExecutionEvent event) {
        // Sponge's cause stack is only reached through the running server, so this handler assumes
        // it fires while a server is up.
        // Push the player and item as causes in a frame that is always closed
        // by try-with-resources, and execute the action while it is open.
        try (CauseStackManager.StackFrame frame = Sponge.server().causeStackManager().pushCauseFrame()) {
            // The player is pushed before the item, so the item ends up on top of the cause stack
            // while the action runs.
            frame.pushCause(event.getPlayer());
            frame.pushCause(event.getPrimaryItem());

            // The action runs inside the frame so any Sponge events it fires see the player and
            // item as causes; once the try block exits, the frame is popped even if the action
            // throws.
            event.executeAction();
        }

        // The action has already been executed here; mark the event cancelled.
        event.setCanceled(true);
    }
}
