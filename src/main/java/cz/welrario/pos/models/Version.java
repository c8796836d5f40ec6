/*
 * Stores two integer version numbers, version and version_db, as an ActiveAndroid table row with
 * plain getters and setters; both read 0 until set.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Version")
public class Version extends Model {

    @Column(name = "version")
    private int version;

    @Column(name = "version_db")
    private int version_db;

    public int getVersion() {
        return version;
    }

    public int getVersionDb() {
        return version_db;
    }

    public void setVersionDb(int version_db) {
        this.version_db = version_db;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
