package net.garlelin.rpgmythos_sponge_compat;

import com.google.inject.Inject;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.LinearComponents;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Server;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

/*
 * This is the main class — the entry point for the plugin.
 * The constructor parameters are injected by SpongeAPI.
 */
@Plugin("rpgmythos_sponge_compat")
public class Rpgmythos_sponge_compat {

    private final PluginContainer container;
    private final Logger logger;

    /** The NeoForge-to-Sponge bridge. Registered on NeoForge's bus only. */
    private RpgMythosSpongeBridge bridge;

    @Inject
    Rpgmythos_sponge_compat(final PluginContainer container, final Logger logger) {
        this.container = container;
        this.logger = logger;
    }

    @Listener
    public void onConstructPlugin(final ConstructPluginEvent event) {
        this.logger.info("Constructing rpgmythos_sponge_compat");
    }

    /** Installs the slot-transaction log filter and registers the bridge on the NeoForge event bus. */
    @Listener
    public void onServerStarting(final StartingEngineEvent<Server> event) {
        // Suppress the "Ignoring slot transaction ... during EntityTickContext" warnings.
        SlotTransactionSpamFilter.install(logger);

        // Register the RpgMythos bridge on the NeoForge bus.
        logger.info("[RpgMythos Compat] Initializing RpgMythos compatibility bridge...");
        // A fresh bridge is made on every start; the field holds only the latest one, which the
        // stop handler unregisters.
        bridge = new RpgMythosSpongeBridge(logger);
        bridge.register();
    }

    /** Disables the log filter and unregisters the bridge. */
    @Listener
    public void onServerStopping(final StoppingEngineEvent<Server> event) {
        // Disable the filter first so messages emitted while shutting down are untouched.
        SlotTransactionSpamFilter.uninstall(logger);

        // The bridge is null if stopping happens without a prior start, and then there is nothing
        // to unregister.
        if (bridge != null) {
            // This calls the bus directly rather than bridge.unregister(), with the same effect.
            // The field is not cleared, so a second stop would unregister the same instance again.
            NeoForge.EVENT_BUS.unregister(bridge);
            logger.info("[RpgMythos Compat] Unregistered RpgMythos compatibility bridge.");
        }
    }

    /**
     * Registers /greet with alias /wave; it needs the permission node below and one string
     * argument.
     */
    @Listener
    public void onRegisterCommands(final RegisterCommandEvent<Command.Parameterized> event) {
        final Parameter.Value<String> nameParam = Parameter.string()
                .key("name")
                .build();

        // /greet command
        event.register(this.container, Command.builder()
                .addParameter(nameParam)
                .permission("rpgmythos_sponge_compat.command.greet")
                .executor(ctx -> {
                    // requireOne is safe here because the parameter is not optional, so Sponge
                    // rejects the command before this point if the name is missing.
                    final String name = ctx.requireOne(nameParam);
                    // Identity.nil() sends the message without tying it to any sender identity.
                    ctx.sendMessage(Identity.nil(), LinearComponents.linear(
                            NamedTextColor.AQUA,
                            Component.text("Hello "), Component.text(name, Style.style(TextDecoration.BOLD)),
                            Component.text("!")
                    ));
                    return CommandResult.success();
                })
                .build(), "greet", "wave");
    }
}
