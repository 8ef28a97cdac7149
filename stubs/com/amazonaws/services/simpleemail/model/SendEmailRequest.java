// Stand-in for the AWS SDK's SES model class
// com.amazonaws.services.simpleemail.model.SendEmailRequest, which no registry serves for the
// Android SDK: one mail to send (sender, destination, message). Only the members the app and the
// stand-in client use.
package com.amazonaws.services.simpleemail.model;

public class SendEmailRequest {

	private String source;
	private Destination destination;
	private Message message;

	public SendEmailRequest(String source, Destination destination, Message message) {
		this.source = source;
		this.destination = destination;
		this.message = message;
	}

	public String getSource() {
		return source;
	}

	public Destination getDestination() {
		return destination;
	}

	public Message getMessage() {
		return message;
	}
}
