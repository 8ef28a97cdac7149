/*
 * Asks the user to log in or sign up, using the join-community layout with no title bar. Before
 * either screen starts, the destination given to the two-argument constructor is copied into
 * static intendedDestination fields on SignIn and SelectStageOfLife. Log in and sign up each start
 * their screen and finish the owning activity; the close icon only dismisses the dialog.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogCreateAccountClass extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public Dialog dialog;
    public TextView logInButton;
    public TextView signUpButton;
    Typeface karla;
    private String intendedDestination;
    private String messageText;
    /**
     * Writes to the same text view that onCreate gives the Karla font, so it only works after
     * onCreate has loaded the layout.
     */
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        message.setText(messageText);
    }



    public CustomDialogCreateAccountClass(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
    }

    /**
     * With the one-argument constructor, intendedDestination stays null, and onClick copies that
     * null into both static fields.
     */
    public CustomDialogCreateAccountClass(Activity activity, String intendedDestinationInput) {
        super(activity);
        this.dialogActivity = activity;
        intendedDestination = intendedDestinationInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_join_community);
        karla = Typeface.createFromAsset(getContext().getAssets(),"fonts/karla_regular.ttf");
        TextView logInButton = (TextView) findViewById(R.id.listViewLogIn);
        // Ids 1 and 2 replace the layout ids so that onClick can branch on them; the close icon
        // keeps its own id and only dismisses.
        logInButton.setId(1);
        logInButton.setOnClickListener(this);
        TextView signUpButton = (TextView) findViewById(R.id.listViewSignUp);
        signUpButton.setId(2);
        signUpButton.setOnClickListener(this);
        ImageView exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);
        TextView forgotPasswordItSeemsYouTookText = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        forgotPasswordItSeemsYouTookText.setTypeface(karla);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1 || v.getId() == 2) {
            // Both statics are set for either button, before the matching activity is started.
            SignIn.intendedDestination = intendedDestination;
            SelectStageOfLife.intendedDestination = intendedDestination;
            if (v.getId() == 1) {
                Intent rejoice = new Intent(dialogActivity, SignIn.class);
                dialogActivity.startActivity(rejoice);
                // Finishing the owner removes it from the back stack, so pressing back on the new
                // screen does not return to it.
                dialogActivity.finish();
            } else {
                Intent rejoice = new Intent(dialogActivity, CreateFreeAccount.class);
                dialogActivity.startActivity(rejoice);
                dialogActivity.finish();
            }
        }
        dismiss();
    }

}
