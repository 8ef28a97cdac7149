// Stand-in for the AWS SDK's SES model class com.amazonaws.services.simpleemail.model.Message,
// which no registry serves for the Android SDK: a mail's subject and body. Only the members the
// app and the stand-in client use.
package com.amazonaws.services.simpleemail.model;

public class Message {

	private Content subject;
	private Body body;

	public Message(Content subject, Body body) {
		this.subject = subject;
		this.body = body;
	}

	public Content getSubject() {
		return subject;
	}

	public Body getBody() {
		return body;
	}
}
