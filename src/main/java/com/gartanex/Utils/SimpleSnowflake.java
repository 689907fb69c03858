/*
 * Generates rising IDs from the current millisecond plus a 12-bit per-millisecond counter, under a
 * per-instance lock. Up to 4096 IDs share one millisecond. After that, nextId spins until the
 * clock moves on, and a clock that goes backwards makes nextId throw.
 */
package com.gartanex.Utils;

public class SimpleSnowflake {

    // 起始时间戳
    private final static long START_TIMESTAMP = 1577836800000L; // 2020-01-01 00:00:00 UTC

    // 最大序列号（12位）
    private final static long MAX_SEQUENCE = ~(-1L << 12);

    private final static long SEQUENCE_BITS = 12L;
    private final static long TIMESTAMP_SHIFT = SEQUENCE_BITS;

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public synchronized long nextId()
    {
        long currentTimestamp = currentTime();

        // 如果系统时钟回拨，拒绝生成ID
        if (currentTimestamp < lastTimestamp) {
            throw new RuntimeException("系统时钟回退，无法生成 ID");
        }

        if (currentTimestamp == lastTimestamp)
        {
            // 同一毫秒内，递增序列号
            sequence = (sequence + 1) & MAX_SEQUENCE;
            // A wrap to 0 means all 4096 sequence values were used this millisecond. The new
            // millisecond then starts again at sequence 0.
            if (sequence == 0)
            {
                // 当前毫秒的序列号用完，等待到下一毫秒
                currentTimestamp = waitNextMillis(lastTimestamp);
            }
        }
        else
        {
            // 新的毫秒，序列号重置为0
            sequence = 0L;
        }

        // Example: 5 ms past START_TIMESTAMP with sequence 3 gives 5 << 12 | 3 = 20480 + 3 =
        // 20483.
        lastTimestamp = currentTimestamp;

        // 组合ID : (当前时间戳 - 起始时间戳) << 位移 | 序列号
        return ((currentTimestamp - START_TIMESTAMP) << TIMESTAMP_SHIFT) | sequence;
    }

    private long waitNextMillis(long lastTimestamp) {
        long timestamp = currentTime();
        while (timestamp <= lastTimestamp) {
            timestamp = currentTime();
        }
        return timestamp;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }
}
