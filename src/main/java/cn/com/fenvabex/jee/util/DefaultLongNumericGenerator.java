/*
 * Hands out increasing long IDs from an atomic counter shared by every caller of one instance,
 * starting at a chosen value and wrapping to zero after Long.MAX_VALUE.
 */
package cn.com.fenvabex.jee.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 长整形自增长ID
 */
public final class DefaultLongNumericGenerator implements LongNumericGenerator {
    
    private final AtomicLong count;
    
    public DefaultLongNumericGenerator() {
        this(0L);
    }
    
    public DefaultLongNumericGenerator(final long initialValue) {
        this.count = new AtomicLong(initialValue);
    }
    
    @Override
    public long getNextLong() {
        return getNextValue();
    }
    
    protected long getNextValue() {
        // When the counter holds Long.MAX_VALUE it is reset to 0 and MAX_VALUE is returned, so the
        // next call yields 0 instead of overflowing to Long.MIN_VALUE.
        if (!this.count.compareAndSet(Long.MAX_VALUE, 0L)) {
            return this.count.getAndIncrement();
        }
        return Long.MAX_VALUE;
    }
}
