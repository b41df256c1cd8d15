// Stand-in for the host's EventPublisher: delivers each event to the @EventListener methods that accept it.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener's failure is logged and does not stop the delivery to the others.
 */
public class HostEventPublisher implements EventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(HostEventPublisher.class);

    private final Map<Object, List<Method>> listeners = new LinkedHashMap<>();

    @Override
    public void publish(Object event) {
        List<Map.Entry<Object, List<Method>>> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners.entrySet());
        }

        // Every listener runs here on the publishing thread, while the host's publisher may
        // deliver @AsynchronousPreferred events on other threads.
        for (Map.Entry<Object, List<Method>> entry : snapshot) {
            for (Method method : entry.getValue()) {
                // A null event reaches no listener here, while the host's publisher rejects null.
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                        logger.error("Listener {} failed on {}", entry.getKey().getClass().getName(), event, cause);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        List<Method> methods = new ArrayList<>();
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                methods.add(method);
            }
        }
        synchronized (listeners) {
            listeners.put(listener, methods);
        }
    }

    @Override
    public void unregister(Object listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
