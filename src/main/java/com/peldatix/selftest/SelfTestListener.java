package com.peldatix.selftest;

/**
 * Receives self-test progress. Id 0 carries the item list reported by the native library.
 */
public interface SelfTestListener {
    /**
     * 自侦测试结果反馈函数
     *
     * @param id     自侦ID号
     * @param data   自侦数据
     * @param result 自侦结果
     */
    void onSelfTestResult(int id, String data, boolean result);
}
