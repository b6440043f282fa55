/*
 * Shows the user's emergency contacts as five fixed lines, opens a contact for editing or an empty
 * line for adding, and deletes a contact after a long press and a confirmation. onCreate asks the
 * server for the list. The reply arrives in parse, which fills showEmergencyContacts and pads it
 * with placeholder entries to five. adaptContactLines then paints each screen line from the entry
 * at the same index. An edit coming back from AddContactActivity replaces one entry in place,
 * while an add clears the list and fetches it again. The onDialog*Set callbacks return shared
 * title, message and button fields, so each path that shows an alert sets those fields first.
 */
package za.co.melrilor.sos.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.AddContactActivity;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Acts as listener for server replies, clicks, long presses and its own alert dialogs, so every
 * callback below works on the same activity state.
 */
public class SettingsMyEmergencyContactsActivity extends BaseActivity implements ServerCaller.ServerResponseCallback,
        View.OnClickListener, AlertDialogFragment.AlertDialogListener, View.OnLongClickListener {

    final String TAG = SettingsMyEmergencyContactsActivity.class.getSimpleName();
    
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult: 1 marks an
     * add into an empty line and 0 an edit of an existing one.
     */
    private static final int REQUEST_CODE_ADD_EMERGENCY_CONTACT = 1;
    private static final int REQUEST_CODE_EDIT_EMERGENCY_CONTACT = 0;

    Context context;

    private RelativeLayout containerCallFailed;

    private TextViewPlus infoLine;

    /**
     * The three view lists are parallel: index i holds the container, text and status icon of
     * screen line i+1, and the same index selects the entry in showEmergencyContacts that
     * adaptContactLines paints there.
     */
    private ArrayList<LinearLayout> arrayOfContactLineContainers;
    private ArrayList<TextViewPlus> arrayOfContactLineTextViews;
    private ArrayList<ImageView> arrayOfContactLineImageViews;
    
    /**
     * Number of real contacts, sent to AddContactActivity as the counter extra; set from the
     * server list size, raised after an add and lowered after a confirmed delete.
     */
    private int contactsCounter;
    
    //Dialog stuff
    private boolean oneButton = true;
    /**
     * Title, message and button labels returned by the onDialog*Set callbacks; negativeButton
     * keeps the No label once a delete prompt has set it.
     */
    private String title;
    private String message;
    private String positiveButton = "OK";
    private String negativeButton = "CANCEL";
    
    /**
     * Server id and list index of the contact picked by the last long press, used by
     * onDialogPositive once the delete is confirmed; -1 means no line has been picked.
     */
    private int selectedContactId = 0;
    private int positionToDelete = -1;
    
    
    /**
     * One entry per screen line, in display order; after a successful fetch it holds the server
     * contacts followed by placeholders from emptyContact, five in all when the server sends five
     * or fewer.
     */
    private ArrayList<HashMap<String, Object>> showEmergencyContacts;
    
    /**
     * Replaced in onCreate with the manager of the created activity before any server call here
     * uses it.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();
    private AlertDialogFragment alert;

    /**
     * Names the request that last failed so the Try again button knows what to repeat; only the
     * contacts fetch sets it.
     */
    private String callFailed = "";

    
    @Override
  	public void onCreate(Bundle savedInstanceState) {
  	    // Window features must be requested before content is set, so this comes ahead of
  	    // setContentView.
  	    requestWindowFeature(Window.FEATURE_NO_TITLE);
  	    
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_my_emergency_contacts);
        context = this;
        fragmentManager = getSupportFragmentManager();

	    TextViewPlus headerText = (TextViewPlus) findViewById(R.id.tv_header_text); 
	    headerText.setText(getResources().getString(R.string.header_my_emergency_contacts));
		setHeaderColour();
		
		containerCallFailed = (RelativeLayout) findViewById(R.id.rl_call_failed);
        // The failure panel stays hidden until a fetch fails.
        containerCallFailed.setVisibility(View.GONE);
        RelativeLayout buttonTryAgain = (RelativeLayout) findViewById(R.id.rl_button_try_again);
        buttonTryAgain.setOnClickListener(this);

        LinearLayout buttonBack = (LinearLayout) findViewById(R.id.ll_navigation_back);
        buttonBack.setOnClickListener(this);
	    
        //Send analytics
    	HashMap<String, String> data = new HashMap<String, String>();
    	// Logs the screen view with an empty data map.
    	AnalyticsHelper.getInstance().logEvent(this, "VIEW_MY_EMERGENCY_CONTACTS", data);
		
        infoLine = (TextViewPlus) findViewById(R.id.tv_emergency_contact_info); 

        // The reply is delivered to parse as service get_emergency_contacts, which fills the list
        // created below and redraws the lines.
        ServiceCalls.getEmergencyContactsWithProgress(fragmentManager, this, this);
		
		//Initialize the add contact button area
    	showEmergencyContacts = new ArrayList<HashMap<String,Object>>();

		// Each of the five lines is clickable; onClick tells them apart by view id and by their
		// index in arrayOfContactLineContainers.
		LinearLayout llAddContact1 = (LinearLayout) findViewById(R.id.lin_container_contact_line_1);
		llAddContact1.setOnClickListener(this);
		LinearLayout llAddContact2 = (LinearLayout) findViewById(R.id.lin_container_contact_line_2);
		llAddContact2.setOnClickListener(this);
		LinearLayout llAddContact3 = (LinearLayout) findViewById(R.id.lin_container_contact_line_3);
		llAddContact3.setOnClickListener(this);
		LinearLayout llAddContact4 = (LinearLayout) findViewById(R.id.lin_container_contact_line_4);
		llAddContact4.setOnClickListener(this);
		LinearLayout llAddContact5 = (LinearLayout) findViewById(R.id.lin_container_contact_line_5);
		llAddContact5.setOnClickListener(this);
		
		arrayOfContactLineContainers = new ArrayList<LinearLayout>();
	    arrayOfContactLineContainers.add(llAddContact1);
	    arrayOfContactLineContainers.add(llAddContact2);
	    arrayOfContactLineContainers.add(llAddContact3);
	    arrayOfContactLineContainers.add(llAddContact4);
	    arrayOfContactLineContainers.add(llAddContact5);

	    TextViewPlus tvAddContact1 = (TextViewPlus) findViewById(R.id.tv_contact_line_1); 
	    TextViewPlus tvAddContact2 = (TextViewPlus) findViewById(R.id.tv_contact_line_2); 
	    TextViewPlus tvAddContact3 = (TextViewPlus) findViewById(R.id.tv_contact_line_3); 
	    TextViewPlus tvAddContact4 = (TextViewPlus) findViewById(R.id.tv_contact_line_4); 
	    TextViewPlus tvAddContact5 = (TextViewPlus) findViewById(R.id.tv_contact_line_5); 

	    arrayOfContactLineTextViews = new ArrayList<TextViewPlus>();
	    arrayOfContactLineTextViews.add(tvAddContact1);
	    arrayOfContactLineTextViews.add(tvAddContact2);
	    arrayOfContactLineTextViews.add(tvAddContact3);
	    arrayOfContactLineTextViews.add(tvAddContact4);
	    arrayOfContactLineTextViews.add(tvAddContact5);
	    
	    ImageView ivAddContact1 = (ImageView) findViewById(R.id.iv_contact_line_1);
	    ImageView ivAddContact2 = (ImageView) findViewById(R.id.iv_contact_line_2);
	    ImageView ivAddContact3 = (ImageView) findViewById(R.id.iv_contact_line_3);
	    ImageView ivAddContact4 = (ImageView) findViewById(R.id.iv_contact_line_4);
	    ImageView ivAddContact5 = (ImageView) findViewById(R.id.iv_contact_line_5);
	    
	    arrayOfContactLineImageViews = new ArrayList<ImageView>();
	    arrayOfContactLineImageViews.add(ivAddContact1);
	    arrayOfContactLineImageViews.add(ivAddContact2);
	    arrayOfContactLineImageViews.add(ivAddContact3);
	    arrayOfContactLineImageViews.add(ivAddContact4);
	    arrayOfContactLineImageViews.add(ivAddContact5);

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Only a successful return carrying both counter and action extras is handled; a cancelled
	    // or bare result leaves the list as it was.
	    if (resultCode == RESULT_OK) {
	    	if (data.hasExtra("counter") && data.hasExtra("action")) {
		    	switch (requestCode) {
					case REQUEST_CODE_EDIT_EMERGENCY_CONTACT:
				         // The edited values come back as extras and replace the entry at the
				         // returned position, so the line redraws without a server round trip;
				         // missing ints default to 0, which for position means the first line.
				         String firstName = data.getStringExtra("first_name");
				         String lastName = data.getStringExtra("last_name");
				         String mobileNumber = data.getStringExtra("mobile_number");
				         String email = data.getStringExtra("email");
				         int relationshipTypeId = data.getIntExtra("relationship_type_id", 0);
				         int verified = data.getIntExtra("verified", 0);
				         
				         HashMap<String, Object> newSos = new HashMap<String, Object>();
				         newSos.put("first_name", firstName);
				         newSos.put("last_name", lastName);
				         newSos.put("mobile_number", mobileNumber);
				         newSos.put("email", email);
				         newSos.put("relationship_type_id", relationshipTypeId);
				         newSos.put("verified", verified);
				         
				         int position = data.getIntExtra("position", 0);
				         newSos.put("id", data.getIntExtra("id", 0));
				         showEmergencyContacts.set(position, newSos);
				         adaptContactLines();
				         break;
					case REQUEST_CODE_ADD_EMERGENCY_CONTACT:
				         // The list is cleared before fetching again because
				         // parseGetEmergencyContacts appends to it; without the clear it would
				         // hold the old five entries followed by the new ones.
				         contactsCounter = contactsCounter + 1;
				         showEmergencyContacts.clear();
				         ServiceCalls.getEmergencyContactsWithProgress(fragmentManager, this, this);
				         break;
		    	}
	    	}
	    }
	    
	}
	
	/**
	 * Paints one screen line per list entry by index, choosing the style from verified: 1 shows a
	 * tick, -1 a cross and 0 a pending icon, while any other value, such as the 2 of a
	 * placeholder, hides the icon, uses the input box background and hint colour and drops the
	 * long-press listener so empty lines cannot be deleted.
	 */
	private void adaptContactLines() {
		for (int i = 0; i < showEmergencyContacts.size(); i++) {
			HashMap<String, Object> contactDetails = showEmergencyContacts.get(i);
			String firstName = (String) contactDetails.get("first_name");
			String lastName = (String) contactDetails.get("last_name");
			// A missing last name becomes a space so the line never reads null.
			if (lastName == null) {
				lastName = " ";
			}
			int verified = ServiceParser.castObjectToInteger(contactDetails.get("verified"));
			if (verified == 1) {
				arrayOfContactLineImageViews.get(i).setVisibility(View.VISIBLE);
				arrayOfContactLineImageViews.get(i).setImageResource(R.drawable.tick);
				arrayOfContactLineContainers.get(i).setBackgroundResource(R.drawable.xml_img_input_box_transparant);
				arrayOfContactLineTextViews.get(i).setTextColor(getResources().getColor(R.color.text_normal));
				arrayOfContactLineContainers.get(i).setOnLongClickListener(SettingsMyEmergencyContactsActivity.this);
			} else if (verified == -1) {
				arrayOfContactLineImageViews.get(i).setVisibility(View.VISIBLE);
				arrayOfContactLineImageViews.get(i).setImageResource(R.drawable.cross);				
				arrayOfContactLineContainers.get(i).setBackgroundResource(R.drawable.xml_img_input_box_transparant);
				arrayOfContactLineTextViews.get(i).setTextColor(getResources().getColor(R.color.text_normal));
				arrayOfContactLineContainers.get(i).setOnLongClickListener(SettingsMyEmergencyContactsActivity.this);
			} else if (verified == 0) {
				arrayOfContactLineImageViews.get(i).setVisibility(View.VISIBLE);
				arrayOfContactLineImageViews.get(i).setImageResource(R.drawable.pending);				
				arrayOfContactLineContainers.get(i).setBackgroundResource(R.drawable.xml_img_input_box_transparant);
				arrayOfContactLineTextViews.get(i).setTextColor(getResources().getColor(R.color.text_normal));
				arrayOfContactLineContainers.get(i).setOnLongClickListener(SettingsMyEmergencyContactsActivity.this);
			} else {
				arrayOfContactLineImageViews.get(i).setVisibility(View.GONE);
				arrayOfContactLineContainers.get(i).setBackgroundResource(R.drawable.xml_input_box);
				arrayOfContactLineTextViews.get(i).setTextColor(getResources().getColor(R.color.text_hint));
				arrayOfContactLineContainers.get(i).setOnLongClickListener(null);
			}
			// The text is first name, a space, then last name; for a placeholder that is the
			// new-contact text followed by one space.
			arrayOfContactLineTextViews.get(i).setText(firstName + " " + lastName);
		}
	}
	
	@Override
	public void parse(Context context, String service, Map<String, Object> map) {
		 // Routes each reply by service name; any other service is ignored.
		 if (service.equals("get_emergency_contacts")) {
			 parseGetEmergencyContacts(map);
		 } 
		 if (service.equals("delete_emergency_contact")) {
			 parseDeleteEmergencyContact(map);
		 }
	}
	
    @SuppressWarnings("unchecked")
	public void parseGetEmergencyContacts(Map<String, Object> map) {
        try {
            // On success the failure panel is hidden again, which matters after a retry.
            if (ServiceParser.getSuccess(map)) {
            	
            	Logger.v(TAG, "API call successful.");
	            containerCallFailed.setVisibility(View.GONE);

	            
                ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) map.get("emergency_contacts");
                // An empty server list shows the no-contacts info text and five placeholders, so
                // every line opens the add flow.
                if (arrayList.isEmpty()) {
                    //Set info line
                	infoLine.setText(getResources().getString(R.string.text_no_contacts));
                	//Add the empty contact lines
                	for (int i = 0; i < 5; i++) {
                	    showEmergencyContacts.add(emptyContact(SettingsMyEmergencyContactsActivity.this));
                	}
                } else {
                	// Contacts are copied as returned and then padded with placeholders; for
                	// example three contacts give real entries at 0 to 2 and empty ones at 3 and
                	// 4.
                	contactsCounter = arrayList.size();

                	//There is at least one contact. Now read the whole list
                	HashMap<String, Object> contact;
                    int contactCount = 0;
                    Iterator<HashMap<String, Object>> i = arrayList.iterator();
                    while (i.hasNext()) {
                    	contact = (HashMap<String, Object>) i.next();
                        showEmergencyContacts.add(contact);
                        contactCount += 1;
                    }
                	//Fill in the rest until there are 5 with blanks
                    for (int j = contactCount; j < 5; j++) {
                        showEmergencyContacts.add(emptyContact(SettingsMyEmergencyContactsActivity.this));
                    }
                    
                }
                
                adaptContactLines();
                
            } else {
                // Error code 902 replaces the server message with the validation errors, one per
                // line.
                int errorCode = ServiceParser.getErrorCode(map);
                
                message = ServiceParser.getErrorMessage(map);
                Logger.v(TAG, "API call failed: " + String.valueOf(errorCode) + " - " + message);
                if (errorCode == 902) {
                    message = TextUtils.join("\n", ServiceParser.getValidationErrors(map));
                    Logger.v(TAG, "Form validation errors: " + message);
                }
            	// Showing the panel and recording the failed call lets the Try again button repeat
            	// this fetch.
            	containerCallFailed.setVisibility(View.VISIBLE);
            	callFailed = "get_emergency_contacts";
            	
                // One-button error alert; its title, message and label come from the fields set
                // here through the onDialog*Set callbacks.
                title = getResources().getString(R.string.dialog_title_error);
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
    			
    			alert = new AlertDialogFragment();
    			alert.setParentFragment(false);
    			try {
    				alert.show(getSupportFragmentManager(), "GET EMERGENCY CONTACTS ERROR");
    			} catch (Exception e) {
    			    Logger.e(TAG, "Could not display alert.");
    				e.printStackTrace();
    			}
            }
        } catch (Exception e) {
            // Any exception while reading the reply, such as a null or non-list value under
            // emergency_contacts, is treated as a failed fetch and shows a generic contacts error.
            Logger.e(TAG, "Parsing problem.", e);
        	containerCallFailed.setVisibility(View.VISIBLE);
        	
        	callFailed = "get_emergency_contacts";

			alert = new AlertDialogFragment();
			alert.setParentFragment(false);
            title = getResources().getString(R.string.dialog_title_error);
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
            message = getResources().getString(R.string.dialog_message_error_contacts);
			try {
				alert.show(getSupportFragmentManager(), "GET EMERGENCY CONTACTS PARSE ERROR");
			} catch (Exception e1) {
			    Logger.e(TAG, "Could not display alert.");
				e1.printStackTrace();
			}
        }

    }

    /**
     * Builds the placeholder for an unused line: id -1, the new-contact text as first name, blank
     * strings, relationship type 1 and verified 2, which adaptContactLines styles as empty and
     * onClick treats as an add.
     */
    public static HashMap<String, Object> emptyContact(Context context) {
        HashMap<String, Object> emergencyContact = new HashMap<String, Object>();
        emergencyContact.put("id", -1);
        emergencyContact.put("first_name", context.getResources().getString(R.string.text_new_contact));
        emergencyContact.put("last_name", "");
        emergencyContact.put("email", "");
        emergencyContact.put("mobile_number", "");
        emergencyContact.put("relationship_type_id", 1);
        emergencyContact.put("verified", 2);
        return emergencyContact;
    }

	/**
	 * Handles the server reply to a delete; the entry was already removed locally in
	 * onDialogPositive, so success only redraws and lowers contactsCounter.
	 */
	public void parseDeleteEmergencyContact(Map<String, Object> map) {
		
        try {
            if (ServiceParser.getSuccess(map)) {
            	
            	Logger.v(TAG, "API call successful.");
	            
	            adaptContactLines();
	            contactsCounter = contactsCounter - 1;
            } else {
                // A failed delete only shows an error alert; it does not touch the list, the
                // failure panel or callFailed.
                int errorCode = ServiceParser.getErrorCode(map);
                
                message = ServiceParser.getErrorMessage(map);
                Logger.v(TAG, "API call failed: " + String.valueOf(errorCode) + " - " + message);
                if (errorCode == 902) {
                    message = TextUtils.join("\n", ServiceParser.getValidationErrors(map));
                    Logger.v(TAG, "Form validation errors: " + message);
                }
                title = getResources().getString(R.string.dialog_title_error);
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
    			
    			alert = new AlertDialogFragment();
    			alert.setParentFragment(false);
    			try {
    				alert.show(getSupportFragmentManager(), "UPDATE USER DETAILS ERROR");
    			} catch (Exception e) {
    			    Logger.e(TAG, "Could not display alert.");
    				e.printStackTrace();
    			}
            }
        } catch (Exception e) {
            // A reply that cannot be read gets a generic error alert.
            Logger.e(TAG, "Parsing problem.", e);
			alert = new AlertDialogFragment();
			alert.setParentFragment(false);
            title = getResources().getString(R.string.dialog_title_error);
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
            message = getResources().getString(R.string.dialog_message_error_updating_details);
			try {
				alert.show(getSupportFragmentManager(), "UPDATE USER DETAILS PARSE ERROR");
			} catch (Exception e1) {
			    Logger.e(TAG, "Could not display alert.");
				e1.printStackTrace();
			}
        }
    }

	/**
	 * The lifecycle overrides only pass through to the base class.
	 */
	@Override 
	protected void onStart() { 
		super.onStart();
	}
	   
	@Override 
	protected void onStop() { 
		super.onStop();
	}
	
	@Override 
	protected void onResume() {
		super.onResume();

	}
	    
	@Override 
	protected void onPause() { 
		super.onPause();
	}
	    
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back reports a cancelled result with an empty intent to the caller and closes the
		// screen.
		setResult(RESULT_CANCELED, new Intent());
		finish(); 
	}
	
	@Override
	public void onDialogPositive(DialogFragment dialog) {
		Logger.d(TAG, "Got positive from " + dialog.getTag());
		// Only the delete prompt triggers work here; other dialogs go straight to the dismiss
		// below.
		if (dialog.getTag().equalsIgnoreCase("DELETE CONTACT")) {
			try {
				dialog.dismiss();
				if (positionToDelete != -1) {
					// Removing the chosen entry and appending a fresh placeholder keeps five
					// entries and shifts later contacts up: deleting index 1 of A, B, C, empty,
					// empty gives A, C, empty, empty, empty. The screen is redrawn before the
					// server is asked to delete selectedContactId.
					showEmergencyContacts.remove(positionToDelete); 
					
					// Same values as emptyContact builds.
					HashMap<String, Object> newContact = new HashMap<String, Object>();
	                newContact.put("id", -1);
	                newContact.put("first_name", getResources().getString(R.string.text_new_contact));
	                newContact.put("last_name", "");
	                newContact.put("email", "");
	                newContact.put("mobile_number", "");
	                newContact.put("relationship_type_id", 1);
	                newContact.put("verified", 2);
	                
	                
					showEmergencyContacts.add(newContact);
					adaptContactLines();
					//delete from backend
					ServiceCalls.deleteEmergencyContactWithProgress(fragmentManager, this, selectedContactId, this);
				}
			} catch (Exception e) {}
			
		}
		
		
		try {
			// The delete prompt reaches this dismiss a second time; exceptions from dismissing are
			// swallowed here as in the other dialog callbacks.
			dialog.dismiss();
		} catch (Exception e) {}
		
	}
	
	@Override
	public void onDialogNegative(DialogFragment dialog) {
		Logger.d(TAG, "Got negative from " + dialog.getTag());
		
		try {
			dialog.dismiss();
		} catch (Exception e) {}
	}
	
	@Override
	public void onDialogNeutral(DialogFragment dialog) {
		Logger.d(TAG, "Got neutral from " + dialog.getTag());
		
		try {
			dialog.dismiss();
		} catch (Exception e) {}
	}
			
	@Override
	public void onDialogBackButton(DialogFragment dialog) {}

	
	@Override
	public boolean onDialogSetNeutral(DialogFragment dialog) {
		// True for the error alerts and false for the delete prompt, as set before each show.
		return oneButton;
	}
	
	@Override
	public String onDialogMessageSet(DialogFragment dialog) {
		return message;
	}
	
	@Override
	public String onDialogTitleSet(DialogFragment dialog) {
		return title;
	}
	
	@Override
	public String onDialogPositiveButtonSet(DialogFragment dialog) {
		return positiveButton;
	}
	
	@Override
	public String onDialogNegativeButtonSet(DialogFragment dialog) {
		return negativeButton;
	}
			
	/**
	 * No cancel or dismiss listener is supplied and no dialog is flagged bad.
	 */
	@Override
	public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {return null;}
	@Override
	public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {return null;}
	@Override
	public boolean onDialogSetBad(DialogFragment dialog) {return false;}
	
	@Override
	public void onClick(View v) {
		
		// Finds the tapped contact line by view id; the size check skips lines whose entry has not
		// arrived yet.
		for (int i = 0; i < arrayOfContactLineContainers.size(); i++) {
			if (v.getId() == arrayOfContactLineContainers.get(i).getId() && showEmergencyContacts.size() > i) {
				HashMap<String, Object> showProfile = showEmergencyContacts.get(i);
				String firstName = (String) showProfile.get("first_name");
				// An entry whose first name matches the new-contact text, ignoring case, counts as
				// an empty slot and opens the add flow with contactsCounter; any other entry opens
				// the edit flow with its position and fields, which onActivityResult uses to
				// replace that entry.
				if (!firstName.equalsIgnoreCase(getResources().getString(R.string.text_new_contact))) {
					int id = ServiceParser.castObjectToInteger(showProfile.get("id"));
					String lastName = (String) showProfile.get("last_name");
					String email = (String) showProfile.get("email");
					String mobileNumber = (String) showProfile.get("mobile_number");
					int relationshipTypeId = ServiceParser.castObjectToInteger(showProfile.get("relationship_type_id"));
					int verified = ServiceParser.castObjectToInteger(showProfile.get("verified"));
	
					Intent addEmergencyContactScreen = new Intent(context, AddContactActivity.class);
					addEmergencyContactScreen.putExtra("source", "settings");
					addEmergencyContactScreen.putExtra("action", "edit");
					addEmergencyContactScreen.putExtra("position", i);
					addEmergencyContactScreen.putExtra("id", id);
					addEmergencyContactScreen.putExtra("first_name", firstName);
					addEmergencyContactScreen.putExtra("last_name", lastName);
					addEmergencyContactScreen.putExtra("email", email);
					addEmergencyContactScreen.putExtra("mobile_number", mobileNumber);
					addEmergencyContactScreen.putExtra("relationship_type_id", relationshipTypeId);
					addEmergencyContactScreen.putExtra("verified", verified);
					startActivityForResult(addEmergencyContactScreen, REQUEST_CODE_EDIT_EMERGENCY_CONTACT);
				} else {
					Intent addEmergencyContactScreen = new Intent(context, AddContactActivity.class);
					addEmergencyContactScreen.putExtra("counter", contactsCounter);
					addEmergencyContactScreen.putExtra("source", "settings");
					addEmergencyContactScreen.putExtra("action", "add");
					startActivityForResult(addEmergencyContactScreen, REQUEST_CODE_ADD_EMERGENCY_CONTACT);
				}
			}
		}

		// Line taps also reach this switch and fall to default; back mirrors onBackPressed, and
		// Try again refetches only when the contacts fetch was the one that failed.
		switch (v.getId()) {
	        case R.id.ll_navigation_back: 
        		setResult(RESULT_CANCELED, new Intent());
				SettingsMyEmergencyContactsActivity.this.finish(); 
				break;
			case R.id.rl_button_try_again:
                if (callFailed.equalsIgnoreCase("get_emergency_contacts")) {
                	ServiceCalls.getEmergencyContactsWithProgress(fragmentManager, this, this);
                }
	        	break;
	        default:
	            break;
	    }
	}

	@Override
	public boolean onLongClick(View v) {

		// Long presses come only from lines that adaptContactLines gave a listener, the real
		// contacts; the id and index are stored for onDialogPositive and a two-button confirmation
		// opens.
		for (int i = 0; i < arrayOfContactLineContainers.size(); i++) {
			if (v.getId() == arrayOfContactLineContainers.get(i).getId() && showEmergencyContacts.size() > i) {
				HashMap<String, Object> deleteContact = showEmergencyContacts.get(i);
				selectedContactId = ServiceParser.castObjectToInteger(deleteContact.get("id"));
				String firstName = (String) deleteContact.get("first_name");
				String lastName = (String) deleteContact.get("last_name");
				positionToDelete = i;

				alert = new AlertDialogFragment();
				alert.setParentFragment(false);
				oneButton = false;
                title = getResources().getString(R.string.dialog_title_delete);
                
                // Server entries without "last_name" are treated like an empty last name, so
                // only the first name is shown.
                if (lastName != null && !lastName.trim().equalsIgnoreCase("")) {
                    message = getResources().getString(R.string.dialog_message_delete_contact_1) + firstName + " " + lastName + getResources().getString(R.string.dialog_message_delete_contact_2);
                } else {
                    message = getResources().getString(R.string.dialog_message_delete_contact_1) + firstName + getResources().getString(R.string.dialog_message_delete_contact_2);
                }
                positiveButton = getResources().getString(R.string.action_yes);
                negativeButton = getResources().getString(R.string.action_no);
				try {
					alert.show(getSupportFragmentManager(), "DELETE CONTACT");
				} catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
					e.printStackTrace();
				}
				// Returning true consumes the long press so it is not also handled as a click.
				return true;
			}
		}
	
		// False lets the view handle the event normally when no line matched.
		return false;
	}
	
}
