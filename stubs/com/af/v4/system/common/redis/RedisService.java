/*
 * 替身（stub）：代替 Redis 服务 RedisService，数据保存在内存中。
 */
package com.af.v4.system.common.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * Keeps each key's value with its expiry time; reads drop expired entries, incr serialises its
 * updates on the instance monitor, and syncLock holds one lock per key.
 */
@Service
public class RedisService {

    private record Entry(Object value, long expireAt) {
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * 获取值，不存在或已过期时返回 null
     */
    public Object get(String key) {
        Entry entry = store.get(key);
        if (entry == null || entry.expireAt() <= System.currentTimeMillis()) {
            store.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    /**
     * 设置值及过期秒数
     */
    public void set(String key, Object value, long timeoutSeconds) {
        store.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000));
    }

    /**
     * 计数器自增：不存在时从 start 开始加一，超过 max 时回到 start 之后重新计数，并刷新过期秒数
     *
     * @return 自增后的值
     */
    public synchronized long incr(String key, long start, long max, long timeoutSeconds) {
        Object current = get(key);
        long value = (current == null ? start : (Long) current) + 1;
        if (value > max) {
            value = start + 1;
        }
        set(key, value, timeoutSeconds);
        return value;
    }

    /**
     * 在 key 对应的锁内执行 supplier，返回其结果
     */
    public <T> T syncLock(String key, Supplier<T> supplier) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }
}
