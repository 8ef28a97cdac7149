// Stand-in for the AWS SDK's SES model class com.amazonaws.services.simpleemail.model.Body, which
// no registry serves for the Android SDK: the plain-text body of a mail. Only the members the app
// and the stand-in client use.
package com.amazonaws.services.simpleemail.model;

public class Body {

	private Content text;

	public Body(Content text) {
		this.text = text;
	}

	public Content getText() {
		return text;
	}
}
