package com.gartanex.Utils;

import java.util.concurrent.ThreadLocalRandom;

public class ShortIdGenerator {
    private static long lastId;

    public static synchronized long nextId() {
        long current = System.currentTimeMillis();

        // 对齐到整秒
        long alignedTimestamp = current / 1000L * 1000L;

        // 生成 0~999 的随机数
        int randomPart = ThreadLocalRandom.current().nextInt(1000);

        // Example: 1700000123456 aligns to 1700000123000, then adds 0–999. An ID not above the
        // last one becomes the last one plus 1, so IDs rise and do not repeat.
        lastId = Math.max(alignedTimestamp + randomPart, lastId + 1);
        return lastId;
    }

    // 测试
    public static void main(String[] args) {
        for (int i = 0; i < 10; i++) {
            System.out.println(nextId());
        }
    }
}
