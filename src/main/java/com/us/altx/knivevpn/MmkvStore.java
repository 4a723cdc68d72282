/*
 * Lazily creates a single shared MMKV key-value store in multi-process mode, initializing the MMKV
 * library first; the class lock makes concurrent first calls create it only once.
 */
package com.us.altx.knivevpn;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import com.tencent.mmkv.MMKVLogLevel;

public class MmkvStore {

    static MMKV instance;

    public static MMKV getInstance(Context context) {
        synchronized (MmkvStore.class) {
            if (instance == null) {
                MMKV.initialize(context, MMKVLogLevel.LevelDebug);
                instance = MMKV.mmkvWithID("fofavpn", MMKV.MULTI_PROCESS_MODE);
                // Disables automatic key expiry, so stored values stay until they are removed or
                // overwritten.
                instance.enableAutoKeyExpire(MMKV.ExpireNever);
            }
        }
        return instance;
    }
}
