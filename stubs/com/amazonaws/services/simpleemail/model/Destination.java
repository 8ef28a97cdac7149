// Stand-in for the AWS SDK's SES model class com.amazonaws.services.simpleemail.model.Destination,
// which no registry serves for the Android SDK: the addresses a mail goes to. Only the members the
// app and the stand-in client use.
package com.amazonaws.services.simpleemail.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Destination {

	private List<String> toAddresses = new ArrayList<String>();

	public Destination() {
	}

	/**
	 * Adds the addresses to the To list and returns this destination, so calls can be chained.
	 */
	public Destination withToAddresses(String... toAddresses) {
		this.toAddresses.addAll(Arrays.asList(toAddresses));
		return this;
	}

	public List<String> getToAddresses() {
		return toAddresses;
	}
}
