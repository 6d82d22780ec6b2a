// Stand-in for the Sponge server on NeoForge, which cannot run here: it does the host's part only.
package standin;

import com.google.inject.Guice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.garlelin.rpgmythos.TrackedActionExecutionEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.spongepowered.api.Game;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.CommandExecutor;
import org.spongepowered.api.command.parameter.CommandContext;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.CauseStackManager;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;

/** A console-driven stand-in for the Sponge server that hosts the plugin. */
public final class StandInServer {

    private final PrintStream out;
    private final List<String> permissions;
    /** The causes pushed by the plugin, newest first; the server sits below them all. */
    private final Deque<Object> causes = new ArrayDeque<>();
    private final Map<String, Object> commands = new HashMap<>();
    private final Server server = proxy(Server.class);
    private final CauseStackManager causeStack = proxy(CauseStackManager.class);
    private Object plugin;

    private StandInServer(final PrintStream out, final String... permissions) {
        this.out = out;
        this.permissions = List.of(permissions);
    }

    /** Runs the server on the console; the program arguments are the permissions the console holds. */
    public static void main(final String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)).lines(), System.out, args);
    }

    /** Loads and starts the plugin, runs each console line, and stops the server when the lines end. */
    public static void run(final Stream<String> lines, final PrintStream out, final String... permissions)
            throws Exception {
        Configurator.setRootLevel(Level.INFO);
        final StandInServer host = new StandInServer(out, permissions);
        host.load();
        host.post(ConstructPluginEvent.class);
        host.post(RegisterCommandEvent.class);
        host.post(StartingEngineEvent.class);
        for (final String line : (Iterable<String>) lines::iterator) {
            host.console(line.trim());
        }
        host.post(StoppingEngineEvent.class);
    }

    private void load() throws Exception {
        final PluginMetadata metadata;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/META-INF/sponge_plugins.json"))) {
            metadata = MetadataParser.read(reader).metadata().iterator().next();
        }
        final Logger logger = LogManager.getLogger(metadata.id());
        plugin = Guice.createInjector(binder -> {
            binder.bind(Game.class).toInstance(proxy(Game.class));
            binder.bind(PluginContainer.class).toInstance(proxy(PluginContainer.class));
            binder.bind(Logger.class).toInstance(logger);
            binder.requestStaticInjection(Sponge.class);
        }).getInstance(Class.forName(metadata.entrypoint()));
    }

    /** Posts the event to each of the plugin's listeners that takes its type. */
    private void post(final Class<?> type) throws Exception {
        final Object event = proxy(type);
        for (final Method method : plugin.getClass().getDeclaredMethods()) {
            // Listeners are found by reflection on the plugin class's own declared methods and
            // called in whatever order reflection gives, unlike Sponge, which registers them
            // through its event manager and honours each listener's order.
            if (method.isAnnotationPresent(Listener.class) && method.getParameterTypes()[0].isAssignableFrom(type)) {
                method.invoke(plugin, event);
            }
        }
    }

    private void console(final String line) throws Exception {
        final String[] words = line.split(" +");
        switch (words[0]) {
            case "log" -> LogManager.getLogger("Server").warn(line.substring(4));
            case "stop" -> post(StoppingEngineEvent.class);
            case "start" -> post(StartingEngineEvent.class);
            case "action" -> {
                final TrackedActionExecutionEvent event = new TrackedActionExecutionEvent(words[1], words[2],
                        () -> out.println("Action runs under " + Sponge.server().causeStackManager().currentCause().all()));
                NeoForge.EVENT_BUS.post(event);
                out.println("Event cancelled: " + event.isCanceled());
                // Nobody ran the action, so the other mod runs it itself.
                if (!event.isCanceled()) {
                    event.executeAction();
                }
            }
            default -> {
                final Object command = commands.get(words[0]);
                if (command == null) {
                    out.println("Unknown command: " + words[0]);
                    return;
                }
                final Map<Object, List<Object>> given = ((Host) Proxy.getInvocationHandler(command)).given;
                final List<Object> parameters = given.getOrDefault("addParameter", List.of());
                // The permission is checked against the console's fixed list from the program
                // arguments, where Sponge asks the subject of the command's cause.
                if (given.containsKey("permission") && !permissions.contains(given.get("permission").get(0))) {
                    out.println("You do not have permission to use this command.");
                } else if (words.length <= parameters.size()) {
                    out.println("Not enough arguments.");
                } else {
                    // The arguments, in order, are the values of the command's parameters.
                    final Map<Object, List<Object>> arguments = new HashMap<>();
                    for (int i = 0; i < parameters.size(); i++) {
                        arguments.put(parameters.get(i), List.of(words[i + 1]));
                    }
                    ((CommandExecutor) given.get("executor").get(0)).execute(proxy(CommandContext.class, arguments));
                }
            }
        }
    }

    private <T> T proxy(final Class<T> type) {
        return proxy(type, new HashMap<>());
    }

    private <T> T proxy(final Class<T> type, final Map<Object, List<Object>> given) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, new Host(given)));
    }

    /** Answers the calls on one proxy; a builder records what it is given, and what it builds shares that. */
    private final class Host implements InvocationHandler {

        private final Map<Object, List<Object>> given;
        /** How deep the cause stack was when this proxy, if a frame, was pushed. */
        private final int base = causes.size();

        Host(final Map<Object, List<Object>> given) {
            this.given = given;
        }

        @Override
        public Object invoke(final Object self, final Method method, final Object[] args) throws Throwable {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(self, method, args);
            }
            final Object arg = args == null ? null : args[0];
            final Class<?> type = method.getReturnType();
            return switch (method.getName()) {
                case "toString" -> self.getClass().getInterfaces()[0].getSimpleName();
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == arg;
                case "provide" -> proxy((Class<?>) arg);
                case "server" -> server;
                case "causeStackManager" -> causeStack;
                case "pushCauseFrame" -> proxy(CauseStackManager.StackFrame.class);
                case "pushCause" -> {
                    causes.push(arg);
                    yield self;
                }
                case "close" -> {
                    while (causes.size() > base) {
                        causes.pop();
                    }
                    yield null;
                }
                case "currentCause" -> {
                    final List<Object> all = new ArrayList<>(causes);
                    all.add(server);
                    // The cause this stub returns always has an empty context, so anything added
                    // with addContext is only recorded and never seen, unlike Sponge, where the
                    // current cause carries the stack's context.
                    yield Cause.of(EventContext.empty(), all);
                }
                case "register" -> {
                    commands.put((String) args[2], args[1]);
                    for (final String alias : (String[]) args[3]) {
                        commands.put(alias, args[1]);
                    }
                    yield proxy(type);
                }
                case "sendMessage" -> {
                    // Only the plain text of the component is printed, whoever the receiver is,
                    // unlike Sponge, which sends the styled component to that audience.
                    out.println(PlainTextComponentSerializer.plainText().serialize((Component) args[args.length - 1]));
                    yield null;
                }
                // A parameter with no value gives a NullPointerException here, unlike Sponge,
                // whose requireOne throws NoSuchElementException.
                case "requireOne" -> given.get(arg).get(0);
                default -> {
                    given.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(arg);
                    if (type.isInterface()) {
                        yield type.isInstance(self) ? self : proxy(type, given);
                    }
                    // An erased generic result (Object) is left null, as is any other class.
                    yield type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
                }
            };
        }
    }
}
