/*
 * Shows the splash layout, makes sure storage read and write access is held, then opens
 * MainActivity after one second. onCreate starts the check. When access is missing on API 23 or
 * later, it requests both permissions. The result handler either continues to init or shows a
 * dialog that asks again or closes the screen. init is the only path that leads to MainActivity.
 */
package rj.software.vidjetplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        // init runs only when both read and write are held. Below API 23 neither branch runs when a
        // permission is denied.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
            init();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 11);
        }
    }

    void init() {

        // The task runs on the timer's own thread, so starting the activity is handed to the UI
        // thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(()-> {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                });
                // The task runs once, so the timer's thread ends with it.
                timer.cancel();
            }
        };
        // The 1000 ms delay keeps the splash on screen for about a second.
        timer.schedule(task, 1000L);
    }

    private void showPermissionReqDialog() {
        // Below API 23 no dialog appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(this);
            permissionBuilder.setTitle("Please Allow permissions !");
            permissionBuilder.setMessage("In order to play videos in this app, please allow requested permissions.");
            permissionBuilder.setIcon(R.drawable.ic_error_black_24dp);
            // ALLOW asks again for read access alone, with request code 1, so the result comes
            // back to onRequestPermissionsResult.
            permissionBuilder.setPositiveButton("ALLOW", (dialogInterface, i) -> requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1));
            permissionBuilder.setNegativeButton("EXIT", (dialogInterface, i) -> finish());
            // The dialog cannot be cancelled, so the user must pick ALLOW or EXIT, and it returns
            // after each denial.
            permissionBuilder.setCancelable(false);
            permissionBuilder.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        }
        else {
            showPermissionReqDialog();
        }
    }
}
