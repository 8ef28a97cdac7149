/*
 * Message dialog for a GenericUser screen, using the sign-in dialog layout. Any click on OK or the
 * close icon sets the static GenericUser.refreshing flag, starts a new GenericUser and finishes
 * the current one.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogFollowClass extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public GenericUser dialogActivityWithClass;
    public Dialog dialog;
    public TextView okButton;
    private ImageView exitIcon;
    private String messageText;
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.dialogMessage);
        message.setText(messageText);
    }



    public CustomDialogFollowClass(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
        // Because of this cast, the constructor throws ClassCastException for any activity that is
        // not a GenericUser.
        this.dialogActivityWithClass = (GenericUser) activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_sign_in);
        okButton = (TextView) findViewById(R.id.dialogOK);
        okButton.setOnClickListener(this);
        exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The static flag is set before the new GenericUser is started, so it is already true when
        // that instance starts.
        GenericUser.refreshing = true;
        Intent refresh = new Intent(dialogActivity, GenericUser.class);
        dialogActivity.startActivity(refresh);
        // dialogActivityWithClass is the same object as dialogActivity, so this finishes the
        // screen that opened the dialog.
        dialogActivityWithClass.finish();
        dismiss();
    }

}
