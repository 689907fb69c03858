package com.gartanex.Utils;

import java.util.concurrent.ThreadLocalRandom;

public class ShortIdGenerator {

    public static long nextId() {
        long current = System.currentTimeMillis();

        // 对齐到整秒
        long alignedTimestamp = current / 1000L * 1000L;

        // 生成 0~999 的随机数
        int randomPart = ThreadLocalRandom.current().nextInt(1000);

        // Example: 1700000123456 aligns to 1700000123000, then adds 0–999. IDs made in the same
        // second can collide.
        return alignedTimestamp + randomPart;
    }

    // 测试
    public static void main(String[] args) {
        for (int i = 0; i < 10; i++) {
            System.out.println(nextId());
        }
    }
}
