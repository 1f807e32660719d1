/*
 * Acts as the launch gate that picks the first real screen and holds it back until the database is
 * ready. A launcher start (ACTION_MAIN) goes to MainActivity and any other action goes to
 * NoficationActivity, carrying over the action and extras in a fresh task. The target starts at
 * once when the installer reports READY, and otherwise when the installer's listener reports
 * success; a failure is reported as a DataBaseError Parse object. While a database copy is
 * running, only a diagnostic line is logged and this screen stays open.
 */
package com.dalvevio.keepingquran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvevio.keepingquran.activity.NoficationActivity;
import com.dalvevio.keepingquran.data.database.DatabaseCopyTask;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.util.DiagnosticLog;
import com.parse.ParseObject;

public class MainBaseActivity extends Activity {
	private Intent targetIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_base);

		if(Intent.ACTION_MAIN.equals(getIntent().getAction())){
			targetIntent = new Intent(getApplicationContext(), MainActivity.class);
		}else{
			targetIntent = new Intent(getApplicationContext(), NoficationActivity.class);
		}
		targetIntent.setAction(getIntent().getAction());
		// Copies all extras of the incoming intent, such as the notification flag that MyReceiver
		// sets.
		targetIntent.putExtras(getIntent());
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		if (!DatabaseCopyTask.isCopying()) {
            DatabaseInstaller installer = new DatabaseInstaller(getApplicationContext());

            if (installer.getState() == DatabaseInstaller.InstallState.READY) {
                startActivity(targetIntent);
                MainBaseActivity.this.finish();
            }
            installer.setListener(new DatabaseInstaller.InstallListener() {
                @Override
                public void onInstallResult(boolean succes, Exception error) {
                    if (succes) {
                        startActivity(targetIntent);
                        MainBaseActivity.this.finish();
                    } else {
                        // saveEventually queues the report so that it is sent once the network can
                        // be reached.
                        ErrorReporter.addErrorDetails(error, "MainBaseActivity.complete", new ParseObject("DataBaseError")).saveEventually();
                    }
                }
            });
        }else {
			DiagnosticLog.log("BaseMainActivity:DatabaseSetupTask.itisWork and program con not open");
		}

	}

}
