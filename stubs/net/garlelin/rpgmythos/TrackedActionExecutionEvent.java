// Stand-in for the other mod's event, which no registry serves: the members the bridge calls and a
// constructor.
package net.garlelin.rpgmythos;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on NeoForge's bus before a tracked action runs; a listener that runs it cancels the event. */
public class TrackedActionExecutionEvent extends Event implements ICancellableEvent {

    private final Object player;
    private final Object primaryItem;
    private final Runnable action;

    /** Makes the event for an action that the player performs with the item. */
    public TrackedActionExecutionEvent(final Object player, final Object primaryItem, final Runnable action) {
        this.player = player;
        this.primaryItem = primaryItem;
        this.action = action;
    }

    /** Returns the player who performs the action. */
    public Object getPlayer() {
        return player;
    }

    /** Returns the item the action is performed with. */
    public Object getPrimaryItem() {
        return primaryItem;
    }

    /** Runs the action. */
    public void executeAction() {
        action.run();
    }
}
