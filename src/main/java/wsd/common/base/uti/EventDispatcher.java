/*
 * Wraps the default greenrobot EventBus in a process-wide singleton, so callers can post, register
 * and unregister without holding a bus reference. A subscriber can also be filed under a Group.
 * Unregistering that group removes every filed subscriber from the bus and then forgets the group.
 */
package wsd.common.base.uti;

import de.greenrobot.event.EventBus;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();
    private static final String            TAG    = "EventDispatcher";
    private final EnumMap<Group, List<Object>> mGroups;
    private final EventBus mEventBus;

    private EventDispatcher() {
        mGroups = new EnumMap<Group, List<Object>>(Group.class);
        mEventBus = EventBus.getDefault();
    }

    public static void post(Object event) {
        instance.mEventBus.post(event);
    }

    /**
     * The isRegistered check turns a second register into a no-op rather than letting EventBus
     * reject the duplicate subscriber; unregister likewise ignores unknown objects.
     */
    public static synchronized void register(Object object) {
        if (!instance.mEventBus.isRegistered(object)) instance.mEventBus.register(object);
    }

    public static synchronized void unregister(Object object) {
        if (instance.mEventBus.isRegistered(object)) instance.mEventBus.unregister(object);
    }

    public static void register(Object object, Group group) {
        synchronized (instance.mGroups) {
            List<Object> subscribers;
            if (instance.mGroups.containsKey(group)) subscribers = instance.mGroups.get(group);
            else {
                subscribers = new LinkedList<Object>();
                instance.mGroups.put(group, subscribers);
            }
            // An object added twice is stored twice in the list, but the bus registration below
            // skips the repeat.
            subscribers.add(object);
        }
        // Bus registration happens after the group lock is released and takes the class lock
        // instead.
        register(object);
    }

    public static void unregister(Group group) {
        synchronized (instance.mGroups) {
            List<Object> subscribers = instance.mGroups.get(group);
            if (subscribers != null) {
                for (Object obj : subscribers)
                    unregister(obj);
                instance.mGroups.remove(group);
            }
        }
    }

    public enum Group {
        Main
    }
}
