/*
 * Plain message dialog with no title bar that uses the sign-in dialog layout. The caller shows it
 * and then sets its text through setMessageText, and both the OK text and the close icon simply
 * dismiss it.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogClass extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public Dialog dialog;
    public TextView okButton;
    private ImageView exitIcon;
    private String messageText;
    /**
     * Must be called after onCreate, because the message view comes from the layout that onCreate
     * sets; the text is also kept in messageText.
     */
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.dialogMessage);
        message.setText(messageText);
    }



    public CustomDialogClass(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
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
        dismiss();
    }

}
