/*
 * Runs the plugin through StandInServer on scripted console lines and checks what it prints and
 * whether the root log4j configuration drops a slot warning. Each serve call plays one whole
 * server life and returns the captured output. Stream.peek acts just before each line runs,
 * because the server pulls the lines one at a time.
 */
package net.garlelin.rpgmythos_sponge_compat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.garlelin.rpgmythos.TrackedActionExecutionEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;

import standin.StandInServer;

/** One test a job, driving the plugin through the stand-in server. */
class PluginJobsTest {

    private static final String SLOT_WARNING = "Ignoring slot transaction 7 during EntityTickContext";

    private static String serve(final Stream<String> lines, final String... permissions) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer.run(lines, new PrintStream(out, true, UTF_8), permissions);
        return out.toString(UTF_8);
    }

    private static final LoggerConfig ROOT = LoggerContext.getContext(false).getConfiguration().getRootLogger();

    /**
     * The event has no logger name, so only its level and message text can decide the result.
     */
    private static boolean dropped(final Level level, final Message message) {
        return ROOT.isFiltered(Log4jLogEvent.newBuilder().setLevel(level).setMessage(message).build());
    }

    @Test
    void restartRearmsTheFilterOnceAndTheBridge() throws Exception {
        final List<Boolean> drops = new ArrayList<>();
        final String printed = serve(Stream.of("stop", "action Steve bow", "start", "action Steve bow")
                .peek(line -> drops.add(dropped(Level.WARN, new SimpleMessage(SLOT_WARNING)))));
        // Sampled before each line: running at first (true), stopped before the first action and
        // before start (false), running again before the last action (true).
        assertEquals(List.of(true, false, false, true), drops);
        // A second filter on the same config would show up as a CompositeFilter, so this checks
        // that the restart did not add it twice.
        assertInstanceOf(SlotTransactionSpamFilter.class, ROOT.getFilter());
        // While stopped, the bridge leaves the event alone and the other mod runs the action under
        // the server only. Once started, the action runs under item, then player, then server, and
        // the event comes back cancelled.
        assertEquals("Event cancelled: false%nAction runs under [Server]%n".formatted()
                + "Action runs under [bow, Steve, Server]%nEvent cancelled: true%n".formatted(), printed);
    }

    @Test
    void greetNeedsTheNameAndThePermission() throws Exception {
        // wave reaches the same command as greet, and a bare greet has no word for its one
        // parameter.
        assertEquals("Hello Alice!%nHello Bob!%nNot enough arguments.%n".formatted(),
                serve(Stream.of("greet Alice", "wave Bob", "greet"), "rpgmythos_sponge_compat.command.greet"));
        assertEquals("You do not have permission to use this command.%n".formatted(), serve(Stream.of("greet Alice")));
    }

    @Test
    void filterDropsOnlyTheSlotWarningWhileRunning() throws Exception {
        final List<List<Boolean>> drops = new ArrayList<>();
        serve(Stream.of("stop", "start").peek(line -> drops.add(List.of(
                dropped(Level.WARN, new SimpleMessage(SLOT_WARNING)),
                dropped(Level.WARN, new ParameterizedMessage("Ignoring slot transaction {}", "7 during EntityTickContext")),
                dropped(Level.WARN, new SimpleMessage("Ignoring slot transaction 8 in another context")),
                dropped(Level.WARN, new SimpleMessage("Slot 9 skipped during EntityTickContext")),
                dropped(Level.INFO, new SimpleMessage(SLOT_WARNING))))));
        // Only a WARN whose formatted text has both the slot phrase and the EntityTickContext part
        // is dropped, whether built as a plain or a parameterized message, and nothing is dropped
        // once stopped.
        assertEquals(List.of(List.of(true, true, false, false, false), List.of(false, false, false, false, false)),
                drops);
    }

    @Test
    void bridgeRunsTheActionUnderItemThenPlayerAndAlwaysPopsTheFrame() throws Exception {
        // Before the line runs, an event whose action throws is posted directly, and the exception
        // must reach the caller of post.
        final String printed = serve(Stream.of("action Steve diamond_sword").peek(line -> assertThrows(
                IllegalStateException.class, () -> NeoForge.EVENT_BUS.post(new TrackedActionExecutionEvent(
                        "Alex", "bow", () -> { throw new IllegalStateException("action failed"); })))));
        assertEquals("Action runs under [diamond_sword, Steve, Server]%nEvent cancelled: true%n".formatted(), printed);
        assertEquals(1, Sponge.server().causeStackManager().currentCause().all().size());
    }
}
