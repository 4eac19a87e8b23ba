package unnamed;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Remembers, per observer class, whether it declares @OnEvent methods and which event each one
 * handles.
 */
public final class ObserverMethodCache {
    public static final ObserverMethodCache INSTANCE = new ObserverMethodCache();

    /** Keys are observer classes; FALSE once a class is known to declare no @OnEvent method. */
    public final HashMap hasLifecycleMethods = new HashMap();

    /** Keys are observer classes; values map each annotated method to its event. */
    private final HashMap handlerMethods = new HashMap();

    /**
     * Records the annotated methods among the given declared methods and marks the class as
     * having lifecycle methods.
     */
    public final void createInfo(Class klass, Method[] methods) {
        HashMap events = new HashMap();
        for (Method method : methods) {
            OnEvent annotation = method.getAnnotation(OnEvent.class);
            if (annotation != null) {
                method.setAccessible(true);
                events.put(method, annotation.value());
            }
        }
        handlerMethods.put(klass, events);
        hasLifecycleMethods.put(klass, Boolean.TRUE);
    }
}
