/*
 * Keeps a plugin's cached objects under string keys. Writes go out through apply, and every read
 * deserializes a new object, so changing a loaded object changes nothing stored until it is stored
 * again.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * A plugin's cache in the application's SharedPreferences. Values are kept as Base64 text of their
 * Java serialization, so they come back as the classes that were stored.
 */
public class FlareSDKStorage {
    private static final String LOG_TAG = "FlareSDKStorage";
    private final SharedPreferences preferences;

    public FlareSDKStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setCacheObjectForKey(String key, Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A value that isn't Serializable makes writeObject throw, and the caller gets an
        // IllegalArgumentException naming the key with nothing stored; a null value is stored and
        // reads back as null.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot store " + key, e);
        }
        // apply writes to disk in the background, yet a read right after already sees the new
        // string.
        preferences.edit().putString(key, Base64.getEncoder().encodeToString(bytes.toByteArray())).apply();
    }

    public <T> T getCacheObjectForKey(String key, Class<T> type) {
        // A missing key returns null before any decoding.
        String text = preferences.getString(key, null);
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // Unreadable bytes or a class no longer present log a warning and give null, while a
            // stored object of another class makes type.cast throw ClassCastException, which is
            // not caught here.
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            Log.w(LOG_TAG, "cannot read " + key, e);
            return null;
        }
    }
}
