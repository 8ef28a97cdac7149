// Stand-in for the AWS SDK's SES model class com.amazonaws.services.simpleemail.model.Content,
// which no registry serves for the Android SDK: a piece of mail text. Only the members the app
// and the stand-in client use.
package com.amazonaws.services.simpleemail.model;

public class Content {

	private String data;

	public Content(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
