// Stand-in for the event bus library the SDK was built with: a small bus of its own. Each public
// one-argument onEvent method of a registered object whose parameter type accepts the posted event
// is called in the posting thread.
package eventbus;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private static final String TAG = "EventBus";
    private static final EventBus defaultInstance = new EventBus();

    private final List<Object> subscribers = new ArrayList<Object>();
    private final Map<Class<?>, List<Method>> methodCache = new HashMap<Class<?>, List<Method>>();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    public synchronized void register(Object subscriber) {
        if (!isRegistered(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = 0; i < subscribers.size(); i++) {
            if (subscribers.get(i) == subscriber) {
                subscribers.remove(i);
                return;
            }
        }
    }

    public synchronized boolean isRegistered(Object subscriber) {
        for (Object s : subscribers) {
            if (s == subscriber) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasSubscriberForEvent(Class<?> eventClass) {
        for (Object s : subscribers) {
            for (Method m : methodsOf(s.getClass())) {
                if (m.getParameterTypes()[0].isAssignableFrom(eventClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void post(Object event) {
        Object[] snapshot;
        synchronized (this) {
            snapshot = subscribers.toArray();
        }
        for (Object subscriber : snapshot) {
            List<Method> methods;
            synchronized (this) {
                // skip one that an earlier subscriber unregistered during this post
                if (!isRegistered(subscriber)) {
                    continue;
                }
                methods = methodsOf(subscriber.getClass());
            }
            for (Method m : methods) {
                if (!m.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    m.invoke(subscriber, event);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Subscriber " + subscriber.getClass().getName() + " failed on " + event, e.getCause());
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Cannot call subscriber " + subscriber.getClass().getName(), e);
                }
            }
        }
    }

    private List<Method> methodsOf(Class<?> type) {
        List<Method> methods = methodCache.get(type);
        if (methods == null) {
            methods = new ArrayList<Method>();
            for (Method m : type.getMethods()) {
                if (m.getName().equals("onEvent") && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                    // anonymous and non-public classes declare public onEvent methods too
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
            methodCache.put(type, methods);
        }
        return methods;
    }
}
