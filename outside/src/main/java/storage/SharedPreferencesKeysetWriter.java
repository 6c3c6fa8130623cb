/*
 * Stores a serialized keyset in Android SharedPreferences under one fixed key name. The
 * constructor resolves the preference file and creates a single editor, which both write overloads
 * reuse. Each write encodes the protobuf bytes with BinaryEncoder and commits synchronously.
 */
package storage;

import crypto.KeysetWriter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import proto.EncryptedKeyset;
import proto.Keyset;

import encoding.BinaryEncoder;

import java.io.IOException;

public final class SharedPreferencesKeysetWriter implements KeysetWriter {
  private final SharedPreferences.Editor editor;
  private final String keysetName;

  /**
   * A null preferenceFile selects the app's default preferences. A null keysetName is rejected
   * here rather than at write time.
   */
  public SharedPreferencesKeysetWriter(
      Context context, String keysetName, String preferenceFile) {
    if (keysetName == null) {
      throw new IllegalArgumentException("keysetName cannot be null");
    }
    this.keysetName = keysetName;
    // The application context is used rather than the passed one, so the writer does not hold on
    // to a shorter-lived context.
    Context applicationContext = context.getApplicationContext();
    if (preferenceFile == null) {
      editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
    } else {
      editor = applicationContext.getSharedPreferences(
          preferenceFile, Context.MODE_PRIVATE).edit();
    }
  }

  @Override
  public void write(EncryptedKeyset keyset) throws IOException {
    // Both overloads write to the same key, so the most recent write replaces any earlier keyset.
    // commit() returns false when persisting fails, and that result is turned into an IOException.
    if (!editor.putString(keysetName,
        BinaryEncoder.encode(keyset.toByteArray())).commit()) {
      throw new IOException("Failed to write to SharedPreferences");
    }
  }

  @Override
  public void write(Keyset keyset) throws IOException {
    if (!editor.putString(keysetName,
        BinaryEncoder.encode(keyset.toByteArray())).commit()) {
      throw new IOException("Failed to write to SharedPreferences");
    }
  }
}
