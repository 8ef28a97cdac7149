/*
 * Asks the user to confirm deleting a journal entry, reusing the join-community layout with its
 * two buttons relabelled CANCEL and DELETE. The two-argument constructor casts the owning activity
 * to AddNewJournalEntry or EditJournalEntry, according to the name passed in. DELETE calls
 * delete() on whichever of the two was set. CANCEL and the close icon only dismiss the dialog.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogDeleteClass extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public AddNewJournalEntry dialogActivityAdd = null;
    public EditJournalEntry dialogActivityEdit = null;
    public Dialog dialog;
    public TextView cancelButton;
    public TextView deleteButton;
    Typeface karla;
    private String intendedDestination;
    private String messageText;
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        message.setText(messageText);
    }



    public CustomDialogDeleteClass(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
    }

    public CustomDialogDeleteClass(Activity activity, String activityType) {
        super(activity);
        this.dialogActivity = activity;
        // The name must match the activity's real class, or the cast throws ClassCastException; a
        // null name throws NullPointerException from equals. Any other name, or the one-argument
        // constructor, leaves both typed references null, so DELETE only dismisses.
        if (activityType.equals("AddNewJournalEntry")) dialogActivityAdd = (AddNewJournalEntry) activity;
        else if (activityType.equals("EditJournalEntry")) dialogActivityEdit = (EditJournalEntry) activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_join_community);
        karla = Typeface.createFromAsset(getContext().getAssets(),"fonts/karla_regular.ttf");
        TextView cancelButton = (TextView) findViewById(R.id.listViewLogIn);
        cancelButton.setText("CANCEL");
        // Ids 1 and 2 override the layout ids; onClick only acts on 2.
        cancelButton.setId(1);
        cancelButton.setOnClickListener(this);
        TextView deleteButton = (TextView) findViewById(R.id.listViewSignUp);
        deleteButton.setText("DELETE");
        deleteButton.setId(2);
        deleteButton.setOnClickListener(this);
        ImageView exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);
        TextView forgotPasswordItSeemsYouTookText = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        forgotPasswordItSeemsYouTookText.setTypeface(karla);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1 || v.getId() == 2) {
            if (v.getId() == 2) {
                // The constructor sets at most one of the two references, so at most one delete()
                // runs.
                if (dialogActivityAdd != null) {
                    dialogActivityAdd.delete();
                } else if (dialogActivityEdit != null) {
                    dialogActivityEdit.delete();
                }
            }
        }
        // Reached on every click, and after delete() has returned when DELETE was pressed.
        dismiss();
    }

}
