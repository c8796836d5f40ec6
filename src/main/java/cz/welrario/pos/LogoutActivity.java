package cz.welrario.pos;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signs the device out (remote reset, see MainActivity): forgets the token, sales channel, register
 * and logged employee, then opens LoginActivity as a new task.
 */
public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("pref_auth_token")
                .remove("pref_sales_channel")
                .remove("pref_user_id")
                .remove("pref_register_cloud_id")
                .remove("pref_register_cat_id")
                .remove("system_logged_employee")
                .commit();
        Constant.setAuthToken(null);
        MyApplication.setCurrentShift(null);

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
