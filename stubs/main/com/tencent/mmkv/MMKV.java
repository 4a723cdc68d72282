/*
 * Stand-in for MMKV (its package loads a native library built for Android devices only): a
 * key-value store kept in one properties file per id under the app's files folder. Every read
 * loads the file and every write stores it, so values written by one instance, or before a
 * restart, are read by another.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class MMKV {

    public static final int MULTI_PROCESS_MODE = 2;

    public static final int ExpireNever = 0;

    private static File rootDir;

    private final File file;

    private MMKV(File file) {
        this.file = file;
    }

    public static String initialize(Context context, MMKVLogLevel logLevel) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        return rootDir.getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("MMKV.initialize() must be called first");
        }
        return new MMKV(new File(rootDir, mmapID));
    }

    /**
     * ExpireNever keeps keys for ever, so nothing expires.
     */
    public boolean enableAutoKeyExpire(int expireDurationInSecond) {
        return expireDurationInSecond == ExpireNever;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String value = load().getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int decodeInt(String key) {
        String value = load().getProperty(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    /**
     * A null value removes the key.
     */
    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public void remove(String key) {
        put(key, null);
    }

    private Properties load() {
        synchronized (MMKV.class) {
            Properties properties = new Properties();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return properties;
        }
    }

    private boolean put(String key, String value) {
        synchronized (MMKV.class) {
            Properties properties = load();
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
