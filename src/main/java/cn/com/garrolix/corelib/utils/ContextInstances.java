/*
 * Per-Context cache in which both the key and the value are weakly held, so get returns null once
 * either the Context or the instance has been collected. Callers must keep their own strong
 * reference to the instance.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 按 Context 缓存的实例：条目只在 Context 与实例仍被使用时保留，已结束的页面不会因此一直被引用。
 */
public class ContextInstances<T> {
    private final WeakHashMap<Context, WeakReference<T>> mInstances = new WeakHashMap<>();

    public T get(Context context) {
        WeakReference<T> instance = mInstances.get(context);
        return instance == null ? null : instance.get();
    }

    /**
     * @return 放入的实例
     */
    public T put(Context context, T instance) {
        mInstances.put(context, new WeakReference<>(instance));
        return instance;
    }
}
