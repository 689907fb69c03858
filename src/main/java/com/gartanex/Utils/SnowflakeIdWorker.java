/*
 * Generates rising snowflake-style IDs per instance. The high bits hold the milliseconds since
 * START_TIMESTAMP, the middle 10 bits hold the machine ID and the low 12 bits hold a
 * per-millisecond sequence. nextId is synchronized on the instance. It spins to the next
 * millisecond once 4096 IDs are used and throws if the clock goes backwards.
 */
package com.gartanex.Utils;

public class SnowflakeIdWorker {

    // 起始时间戳
    private final static long START_TIMESTAMP = 1577836800000L; // 2020-01-01 00:00:00 UTC

    private final static long MACHINE_BITS = 10L;
    private final static long SEQUENCE_BITS = 12L;
    private final static long MAX_MACHINE_ID = ~(-1L << MACHINE_BITS); // 最大机器ID
    private final static long MAX_SEQUENCE = ~(-1L << SEQUENCE_BITS);  // 最大序列号

    private final static long MACHINE_SHIFT = SEQUENCE_BITS;
    private final static long TIMESTAMP_SHIFT = SEQUENCE_BITS + MACHINE_BITS;

    private long machineId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdWorker(long machineId) {
        // The machine ID must fit in 10 bits, 0 to 1023. Any other value is rejected, since it
        // would spill into the timestamp bits or set the sign.
        if (machineId > MAX_MACHINE_ID || machineId < 0) {
            throw new IllegalArgumentException("Machine ID 不能大于 " + MAX_MACHINE_ID + " 或小于 0");
        }
        this.machineId = machineId;
    }

    public synchronized long nextId() {
        long currentTimestamp = currentTime();

        // 时钟回拨检测
        if (currentTimestamp < lastTimestamp) {
            throw new RuntimeException("系统时钟回退，无法生成 ID");
        }

        if (currentTimestamp == lastTimestamp) {
            // 同一毫秒内序列号递增
            sequence = (sequence + 1) & MAX_SEQUENCE;
            // The sequence wraps to 0 after 4095, and the new millisecond reached by
            // waitNextMillis starts again at 0.
            if (sequence == 0) {
                // 序列号溢出，等待下一毫秒
                currentTimestamp = waitNextMillis(lastTimestamp);
            }
        } else {
            // 新的毫秒，序列号重置
            sequence = 0L;
        }

        // Example: 10 ms past START_TIMESTAMP, machine 5 and sequence 2 give 10 << 22 | 5 << 12 |
        // 2 = 41943040 + 20480 + 2 = 41963522.
        lastTimestamp = currentTimestamp;

        // 生成ID
        return ((currentTimestamp - START_TIMESTAMP) << TIMESTAMP_SHIFT)
                | (machineId << MACHINE_SHIFT)
                | sequence;
    }

    // 阻塞到下一毫秒
    private long waitNextMillis(long lastTimestamp) {
        long timestamp = currentTime();
        while (timestamp <= lastTimestamp) {
            timestamp = currentTime();
        }
        return timestamp;
    }

    // 当前毫秒时间戳
    private long currentTime() {
        return System.currentTimeMillis();
    }
}
