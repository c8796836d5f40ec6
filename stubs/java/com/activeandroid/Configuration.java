// Stand-in for the ActiveAndroid ORM, written from this app's callers: database name and version
// (manifest meta-data AA_DB_NAME / AA_DB_VERSION) and the model classes to create tables for.
package com.activeandroid;

import android.content.Context;

import com.activeandroid.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    final Context context;
    final String name;
    final int version;
    final List<Class<? extends Model>> models;

    private Configuration(Builder builder) {
        context = builder.context;
        models = builder.models;
        Object n = ReflectionUtils.getMetaData(context, "AA_DB_NAME");
        Object v = ReflectionUtils.getMetaData(context, "AA_DB_VERSION");
        name = n != null ? n.toString() : "Application.db";
        version = v instanceof Integer ? Math.max(1, (Integer) v) : 1;
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> models = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addModelClass(Class<? extends Model> type) {
            models.add(type);
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
