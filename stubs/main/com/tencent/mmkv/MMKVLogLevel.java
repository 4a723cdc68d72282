/*
 * Stand-in for MMKV's MMKVLogLevel (MMKV's package loads a native library built for Android
 * devices only).
 */
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug
}
