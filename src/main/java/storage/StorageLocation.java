/*
 * Returns true, meaning internal, when free internal space is at least the free external space, so
 * a tie chooses internal.
 */
package storage;

import android.content.Context;

import com.mellalor.syncpic.Helper;

/**
 * Where the app keeps its temporary files: internal memory unless a removable external one has
 * more room.
 */
public final class StorageLocation {
    public static boolean is_tmp_dir_internal(Context context) {
        return Helper.getAvailableInternalMemorySize() >= Helper.getAvailableExternalMemorySize();
    }
}
