/*
 * Shows the sign-in screen that explains emergency contacts. Its back button calls goBack. Its
 * continue button records ADD_EMERGENCY_CONTACTS as the sign-in progress, opens
 * EnterEmergencyContactsActivity and closes this screen.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Intent;
import android.os.Bundle;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Sign-in step that explains what emergency contacts are for, before they are entered.
 */
public class WhyEmergencyContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_why_emergency_contacts);

        TextViewPlus headerText = findViewById(R.id.tv_header_text);
        headerText.setText(getString(R.string.header_my_emergency_contacts));
        setHeaderColour();
        findViewById(R.id.ll_navigation_back).setOnClickListener(view -> goBack());

        findViewById(R.id.button_continue).setOnClickListener(view -> {
            // The progress is stored before the next screen starts, so it is already set when that
            // screen opens.
            SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.ADD_EMERGENCY_CONTACTS);
            startActivity(new Intent(this, EnterEmergencyContactsActivity.class));
            // finish removes this screen from the back stack, so pressing Back on the contacts
            // screen does not return here.
            finish();
        });
    }
}
