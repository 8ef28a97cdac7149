// Stand-in for the AWS SDK's SES client com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient,
// which no registry serves for the Android SDK. There is no mail service here: sending writes the
// mail as one text file into a mailbox folder, so a run can read what would have been mailed. The
// folder is the system property "ses.mailbox" (default "target/mailbox") and is created if needed.
package com.amazonaws.services.simpleemail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;

public class AmazonSimpleEmailServiceClient {

	public static final String MAILBOX_PROPERTY = "ses.mailbox";
	public static final String DEFAULT_MAILBOX = "target/mailbox";

	// Numbers the files written in this process, so two mails in the same millisecond keep apart.
	private static final AtomicInteger mailCounter = new AtomicInteger();

	/**
	 * The credentials are kept but never read here, whereas the AWS SDK client signs each request
	 * with them.
	 */
	private AWSCredentials credentials;

	public AmazonSimpleEmailServiceClient(AWSCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Writes the mail as "From:", "To:" and "Subject:" lines, an empty line and the body text, in
	 * UTF-8, to a new file mail-<epoch ms>-<n>.txt in the mailbox folder. A folder that cannot be
	 * made or a file that cannot be written gives an AmazonClientException.
	 */
	public void sendEmail(SendEmailRequest request) {
		// Returns nothing, unlike the SDK's sendEmail, which returns a SendEmailResult carrying
		// the message id.
		File mailbox = new File(System.getProperty(MAILBOX_PROPERTY, DEFAULT_MAILBOX));
		if (!mailbox.isDirectory() && !mailbox.mkdirs()) {
			throw new AmazonClientException("Unable to create the mailbox folder " + mailbox.getAbsolutePath());
		}

		StringBuilder to = new StringBuilder();
		for (String address : request.getDestination().getToAddresses()) {
			if (to.length() > 0) {
				to.append(", ");
			}
			to.append(address);
		}

		File mail = new File(mailbox, "mail-" + System.currentTimeMillis() + "-" + mailCounter.incrementAndGet() + ".txt");
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(mail), Charset.forName("UTF-8"));
			writer.write("From: " + request.getSource() + "\n");
			writer.write("To: " + to + "\n");
			writer.write("Subject: " + request.getMessage().getSubject().getData() + "\n");
			writer.write("\n");
			writer.write(request.getMessage().getBody().getText().getData() + "\n");
		} catch (IOException e) {
			throw new AmazonClientException("Unable to write the mail " + mail.getAbsolutePath(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
