package net.garlelin.rpgmythos_sponge_compat;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Log4j2 filter that denies WARN messages containing both {@code "Ignoring slot transaction"} and
 * {@code "during EntityTickContext"}; everything else passes through as neutral.
 *
 * <h3>Lifecycle</h3>
 * {@link #install} attaches one filter instance to the root Log4j2 logger the first time
 * and re-arms it on subsequent calls. {@link #uninstall} disables it (flag only) without
 * removing it.
 */
public final class SlotTransactionSpamFilter extends AbstractFilter {

    private static final String PATTERN = "Ignoring slot transaction";
    private static final String CONTEXT = "during EntityTickContext";

    /** The one attached instance (never removed once set). */
    private static volatile SlotTransactionSpamFilter attached;

    /** Whether this instance is currently suppressing. */
    private volatile boolean enabled;

    private SlotTransactionSpamFilter() {
        // instances are created by install only
    }

    /**
     * Installs (or re-arms) the filter on the root Log4j2 logger. An already-attached instance is
     * re-enabled instead of adding a second filter.
     */
    public static void install(final Logger logger) {
        // The volatile field is read once into a local so the null check and the use see the same
        // instance.
        final SlotTransactionSpamFilter existing = attached;
        if (existing != null) {
            existing.enabled = true;
            logger.info("[RpgMythos Compat] Slot-transaction spam filter re-armed.");
            return;
        }
        try {
            final SlotTransactionSpamFilter filter = new SlotTransactionSpamFilter();
            // Enabled is set before addFilter so the filter is active from the moment log events
            // can reach it.
            filter.enabled = true;
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addFilter(filter);
            // Assigned only after addFilter succeeds, so a failed cast or add leaves attached null
            // and a later install retries.
            attached = filter;
            logger.info("[RpgMythos Compat] Slot-transaction spam filter installed.");
        } catch (Throwable t) {
            // Without the filter the messages are simply left unfiltered.
            logger.warn("[RpgMythos Compat] Could not install slot-transaction spam filter.", t);
        }
    }

    /** Disables the filter (the attached instance stays registered but stops suppressing). */
    public static void uninstall(final Logger logger) {
        final SlotTransactionSpamFilter filter = attached;
        if (filter != null) {
            filter.enabled = false;
            logger.info("[RpgMythos Compat] Slot-transaction spam filter disabled.");
        }
    }

    @Override
    public Result filter(final LogEvent event) {
        final Message message = event.getMessage();
        // The formatted text is matched, so a message built from placeholders still matches when
        // either phrase sits in an argument. A null message is passed through.
        if (enabled && event.getLevel() == Level.WARN && message != null && deny(message.getFormattedMessage())) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(final org.apache.logging.log4j.core.Logger logger, final Level level, final Marker marker,
            final String msg, final Object... params) {
        // This overload receives the raw pattern and arguments, so it formats them first to match
        // the same text the LogEvent path would see.
        if (enabled && level == Level.WARN && deny(new ParameterizedMessage(msg, params).getFormattedMessage())) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    /**
     * Both phrases must appear; for example, "Ignoring slot transaction" logged outside
     * EntityTickContext is kept.
     */
    private static boolean deny(final String formatted) {
        return formatted != null
                && formatted.contains(PATTERN)
                && formatted.contains(CONTEXT);
    }
}
