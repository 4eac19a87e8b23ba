/*
 * Decides once per observer class whether its lifecycle callbacks go through generated adapter
 * constructors or through reflective method lookup, and caches that answer. getInfoType first
 * looks for a companion adapter class beside the observer. Failing that, it checks for @OnEvent
 * methods through ObserverMethodCache. Otherwise it merges the adapter constructors of
 * ObserverMarker superclasses and interfaces, recursing into each of them. getAdapterName supplies
 * the adapter's simple name.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public abstract class LifecycleInfoCache {
    /**
     * Type 1 means reflective lookup; it is also the fallback for classes with no canonical name
     * or no usable adapter.
     */
    private static final int REFLECTIVE_CALLBACK = 1;
    /**
     * Type 2 means callbackHandlers holds at least one adapter constructor for the class.
     */
    private static final int GENERATED_CALLBACK = 2;

    /**
     * Static maps shared by all callers: class to type, and class to its list of adapter
     * constructors, filled whenever the type is 2.
     */
    public static final HashMap callbackInfoCache = new HashMap();
    public static final HashMap callbackHandlers = new HashMap();

    /**
     * Instantiates the generated adapter for the given observer; the instance cannot be used here,
     * so a ClassCastException always follows.
     */
    public static void instantiate(Constructor constructor, Object instance) {
        try {
            constructor.newInstance(instance);
            throw new ClassCastException();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the name of the generated adapter: dots become underscores, followed by "_LifecycleAdapter".
     */
    public static final String getAdapterName(String className) {
        String name = className;
        int dotIndex = 0;
        // If indexOfDot returns the next dot's position, or a negative value when there is none,
        // then "Outer.Inner" gives pos 5, appends "Outer_", and resumes at 6; no further dot is
        // found, so "Inner" is appended, producing "Outer_Inner_LifecycleAdapter".
        int pos = TextUtil.indexOfDot(className, 0);

        if (pos >= 0) {
            StringBuilder underscored = new StringBuilder(className.length());

            do {
                underscored.append(className, dotIndex, pos).append("_");
                dotIndex = pos + 1;
                if (pos >= className.length()) {
                    break;
                }
                pos = TextUtil.indexOfDot(className, dotIndex);
            } while (pos > 0);

            name = underscored.append(className, dotIndex, className.length()).toString();
        }

        return name + "_LifecycleAdapter";
    }

    public static int getInfoType(Class klass) {
        // A cached answer returns at once, so each class is resolved only once, even when several
        // subclasses recurse into the same parent.
        Integer result = (Integer) callbackInfoCache.get(klass);
        if (result != null) {
            return result;
        }

        int type = REFLECTIVE_CALLBACK;
        // Anonymous and local classes have no canonical name, so no adapter class can be named for
        // them.
        if (klass.getCanonicalName() == null) {
            callbackInfoCache.put(klass, type);
            return type;
        }

        Constructor constructor = null;
        try {
            Package classPackage = klass.getPackage();
            String packageName = classPackage != null ? classPackage.getName() : "";
            String fullName = klass.getCanonicalName();
            if (packageName.length() != 0) {
                // For package "com.x" and canonical name "com.x.Outer.Inner", the package prefix
                // and its dot are removed, leaving "Outer.Inner", and the lookup becomes
                // "com.x.Outer_Inner_LifecycleAdapter".
                fullName = fullName.substring(packageName.length() + 1);
            }
            String adapterName = getAdapterName(fullName);

            Class adapterClass = Class.forName(
                    packageName.length() != 0
                            ? packageName + "." + adapterName
                            : adapterName);
            // The adapter must declare a constructor that takes the observer class; an adapter
            // found without one raises an error instead of falling back.
            constructor = adapterClass.getDeclaredConstructor(klass);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
        } catch (ClassNotFoundException e) {
            constructor = null;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        if (constructor != null) {
            // A single-element list keeps this entry the same shape as the merged lists built from
            // supertypes.
            callbackHandlers.put(klass, Collections.singletonList(constructor));
            type = GENERATED_CALLBACK;
        } else {

            ObserverMethodCache methodCache = ObserverMethodCache.INSTANCE;
            Boolean hasLifecycleMethods = (Boolean) methodCache.hasLifecycleMethods.get(klass);
            if (hasLifecycleMethods == null) {
                Method[] methods = null;
                try {
                    methods = klass.getDeclaredMethods();
                } catch (NoClassDefFoundError e) {
                    throw new IllegalArgumentException("The observer class has some methods that use "
                            + "newer APIs which are not available in the current OS version. Lifecycles "
                            + "cannot access even other methods so you should make sure that your "
                            + "observer classes only access framework classes that are available "
                            + "in your min API level OR use lifecycle:compiler annotation processor.", e);
                }

                // a class has lifecycle methods when any declared method carries @OnEvent
                hasLifecycleMethods = Boolean.FALSE;
                for (Method method : methods) {
                    if (method.getAnnotation(OnEvent.class) != null) {
                        // Finding @OnEvent leaves the type at 1, so the class is handled
                        // reflectively with the method info built from its declared methods.
                        methodCache.createInfo(klass, methods);
                        hasLifecycleMethods = Boolean.TRUE;
                        break;
                    }
                }
                // Only a false result is written to the method cache here.
                if (!hasLifecycleMethods) {
                    methodCache.hasLifecycleMethods.put(klass, Boolean.FALSE);
                }
            }

            if (!hasLifecycleMethods) {
                Class superclass = klass.getSuperclass();
                ArrayList handlers = null;
                if (superclass != null && ObserverMarker.class.isAssignableFrom(superclass)) {
                    // This recursion fills callbackHandlers for the superclass whenever it returns
                    // 2, so the read below always finds a list.
                    int superInfoType = getInfoType(superclass);
                    if (superInfoType == REFLECTIVE_CALLBACK) {
                        callbackInfoCache.put(klass, type);
                        return type;
                    }

                    // Copying keeps the interface constructors added later out of the superclass's
                    // own list.
                    handlers = new ArrayList((Collection) callbackHandlers.get(superclass));
                }

                Class[] interfaces = klass.getInterfaces();

                for (Class intf : interfaces) {
                    if (intf != null && ObserverMarker.class.isAssignableFrom(intf)) {
                        // One reflective interface is enough to make the whole class reflective,
                        // even if the superclass had adapters.
                        int interfaceInfoType = getInfoType(intf);
                        if (interfaceInfoType == REFLECTIVE_CALLBACK) {
                            callbackInfoCache.put(klass, type);
                            return type;
                        }
                        if (handlers == null) {
                            handlers = new ArrayList();
                        }
                        handlers.addAll((Collection) callbackHandlers.get(intf));
                    }
                }

                // handlers stays null when no supertype is an ObserverMarker, which leaves the
                // type at 1.
                if (handlers != null) {
                    callbackHandlers.put(klass, handlers);
                    type = GENERATED_CALLBACK;
                }
            }
        }
        callbackInfoCache.put(klass, type);
        return type;
    }
}
