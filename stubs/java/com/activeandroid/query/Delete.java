// Stand-in for the ActiveAndroid ORM, written from this app's callers: starts a DELETE; execute()
// on the returned From deletes the matching rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, null, true);
    }
}
