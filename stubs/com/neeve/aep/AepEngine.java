// Stand-in for the messaging platform's engine and the host program that runs one application: it
// creates the application, injects its message sender, creates its one state, starts messaging and
// dispatches each message to the handler that takes the message's type. main() reads the messages
// from standard input, one line each, and writes the replies to standard output.
package com.neeve.aep;

import com.neeve.aep.annotations.EventHandler;
import com.neeve.aep.event.AepMessagingPrestartEvent;
import com.neeve.rog.IRogMessage;
import com.neeve.server.app.annotations.AppInjectionPoint;
import com.neeve.server.app.annotations.AppStateFactoryAccessor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class AepEngine {
    public enum HAPolicy { StateReplication }

    private final Object _app;
    private final Map<Class<?>, Method> _handlers = new HashMap<Class<?>, Method>();
    private Object _state;

    /**
     * Joins the application and starts messaging: the prestart event, then the first message it sets.
     */
    public AepEngine(final Object app, final PrintStream out) throws Exception {
        _app = app;
        for (Method method : app.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                _handlers.put(method.getParameterTypes()[0], method);
            }
        }
        for (Method method : app.getClass().getMethods()) {
            if (method.isAnnotationPresent(AppInjectionPoint.class)) {
                invoke(method, new AepMessageSender(out));
            }
            else if (method.isAnnotationPresent(AppStateFactoryAccessor.class)) {
                _state = ((IAepApplicationStateFactory) invoke(method)).createState(null);
            }
        }
        final AepMessagingPrestartEvent event = new AepMessagingPrestartEvent();
        dispatch(event);
        if (event.getFirstMessage() != null) dispatch(event.getFirstMessage());
    }

    private Object invoke(final Method method, final Object... args) throws Exception {
        try {
            return method.invoke(_app, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Calls the handler whose first parameter is the message's type, with the state where it takes one.
     */
    public void dispatch(final Object message) throws Exception {
        final Method handler = _handlers.get(message.getClass());
        if (handler == null) throw new IllegalArgumentException("no handler for " + message.getClass().getName());
        if (handler.getParameterCount() == 1) invoke(handler, message);
        else invoke(handler, message, _state);
    }

    public static void main(final String[] args) throws Exception {
        final AepEngine engine = new AepEngine(Class.forName(args.length > 0 ? args[0] : "com.nv.datafye.ohlc.historical.Main").getConstructor().newInstance(), System.out);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) continue;
            try {
                engine.dispatch(IRogMessage.fromLine(line));
            }
            catch (Exception e) {
                System.err.println("error: " + e + " [line: " + line + "]");
            }
        }
    }
}
