/*
 * Sends one HTML email over SMTP on an SSL socket, logging in with credentials from string
 * resources, and reports each outcome through a SendListener. Callers set the listener, subject,
 * body and any of the to, cc or bcc lists, then call sendNow or sendAsync. sendNow validates the
 * fields, stores a new Session and MimeMessage in fields, and calls deliver, which reads them on a
 * new thread to connect, send and close the transport. The class passes itself to the Session as
 * its Authenticator.
 */
package com.solravex.emailcomponents;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solravex.adminconsole.R;
import com.solravex.connector.ValidationError;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

public class EmailSender extends Authenticator {

	private Session session;
	private MimeMessage message;
	/**
	 * Must be set before sendNow or sendAsync, since every validation and send outcome is reported
	 * through it.
	 */
	private SendListener listener = null;
	private String smtpHost;
	private String smtpPort;
	private String socketPort;
	private boolean started = false;
	private boolean debug;
	private boolean auth;
	private Context context;
	/**
	 * Any of the three recipient arrays may be null, but sendNow needs at least one of them to be
	 * non-empty.
	 */
	private String[] toAddresses;
	private String[] ccAddresses;
	private String[] bccAddresses;
	private String subject;
	private String body;
	private String username;
	private String password;
	private String fromAddress;

	public EmailSender(Context context) {
		this.context = context;
		// the SMTP login is a setting of the build (res/values), not part of the code
		this.username = context.getString(R.string.SmtpUser);
		this.password = context.getString(R.string.SmtpPassword);
		// Replaced by the username in configureServer, which the constructor calls last, so the
		// sender is always the SMTP login.
		this.fromAddress = "noreply@mailer.example";
		this.subject = "";
		this.debug = false;
		this.auth = true;
		// Register the content handlers the mail library needs on Android
		MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
	    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
	    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
	    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
	    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
	    mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
	    // The default CommandMap is static, so these handlers apply to every later Session in the
	    // process, and sendNow's text/html body depends on them.
	    CommandMap.setDefaultCommandMap(mc); 
		this.configureServer();
	}
	/**
	 * Port 465 together with the SSL socket factory in buildProperties opens an SSL connection
	 * from the start instead of upgrading a plain one.
	 */
	private void configureServer() {
		this.fromAddress = username;
		this.smtpHost = "smtp.mailer.example";
		this.smtpPort = "465";
		this.socketPort = "465";
	}
	/**
	 * Built fresh on each sendNow; fallback false turns a failed SSL socket into an error rather
	 * than a retry over a plain socket.
	 */
	private Properties buildProperties() {
		Properties props = new Properties();
		
		props.put( "mail.smtp.host", smtpHost);
		if (debug) {
			props.put("mail.debug", "true");
		}
		if (auth) {
			props.put( "mail.smtp.auth", "true");
		}
		props.put( "mail.smtp.port", smtpPort);
		props.put( "mail.smtp.socketFactory.port", socketPort);
		props.put( "mail.smtp.socketFactory.class", 
		"javax.net.ssl.SSLSocketFactory");
		props.put( "mail.smtp.socketFactory.fallback", "false");
		return props;
	}
	/**
	 * Must follow sendNow, which fills session and message; the new thread reads both from the
	 * fields.
	 */
	public void deliver() {
		Runnable delivery = new Runnable(){
			@Override
			public void run() {
				Transport transport;
				try {
					Log.v("transportEmail", "mSession: " + session);
					transport = session.getTransport("smtp");
					Log.v("transportEmail", "transport: " +transport);
					transport.addConnectionListener(new ConnectionListener(){
						@Override
						public void opened(ConnectionEvent arg0) {
							Log.v("", "Connection Opened = " + arg0);
						}
						@Override
						public void disconnected(ConnectionEvent arg0) {
							Log.v("", "Disconnected = " + arg0);
						}
						@Override
						public void closed(ConnectionEvent arg0) {
							Log.v("", "Connection Closed = " + arg0);
						}
					});
					
					try {
						// A failed login and any other mail failure (unreachable host included)
						// reach the listener; delivery stops in every case.
						transport.connect(smtpHost, username, password);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("transportEmail", "Connect Error: getMessage " + e.getMessage());
						Log.e("transportEmail", "Connect Error: getClass Name " + e.getClass().getName());
						// Matched by class name before the generic check, because
						// AuthenticationFailedException is itself a MessagingException and would
						// otherwise get the network message.
						if (e.getClass().getName().compareTo("javax.mail.AuthenticationFailedException")==0) {
							listener.onSendError(SendError.CONNECTION_ERROR, "Authentication Failed...");
						} else if (e instanceof MessagingException) {
							listener.onSendError(SendError.CONNECTION_ERROR, "Network Connection Error...");
						}
						// Returning here skips sending and closing, because the transport never
						// opened.
						return;
					}
					// Only a full delivery calls onSent; partial or failed deliveries are just
					// logged here, and a thrown error is reported by the sendMessage catch below.
					transport.addTransportListener(new TransportListener(){
						@Override
						public void messagePartiallyDelivered(TransportEvent arg0) {
							Log.v("", "messagePartiallyDelivered = " + arg0.getMessage());
						}
						@Override
						public void messageNotDelivered(TransportEvent arg0) {
							Log.v("", "messageNotDelivered = " + arg0.getMessage());
						}
						@Override
						public void messageDelivered(TransportEvent arg0) {
							listener.onSent();
						}
					});
					try {
						// getAllRecipients merges the to, cc and bcc lists that sendNow set into
						// the SMTP envelope.
						transport.sendMessage(message, message.getAllRecipients());
					} catch (MessagingException e) {
						e.printStackTrace();
						listener.onSendError(SendError.CONNECTION_ERROR, "Message Not Delivered...");
					}
					try {
						// Runs after both a successful and a failed send, so the connection is
						// closed either way.
						transport.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				
				
				} catch (NoSuchProviderException e1) {
					e1.printStackTrace();
				}
			}
		};
		// A plain thread, so sendNow returns at once, even inside sendAsync's background task.
		new Thread(delivery).start();
	}
	public void setListener(SendListener listener) {
		this.listener  = listener;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setToAddresses(String[] toAddresses) {
		this.toAddresses = toAddresses;
	}
	/**
	 * Runs sendNow on an AsyncTask worker, so callbacks from validation and message building run
	 * off the main thread.
	 */
	public void sendAsync() {
		new SendTask().execute("");
	}
	/**
	 * onPostExecute runs on the main thread once validation and message building end, not after
	 * delivery, and passes the empty result to the empty hook onSendFinished.
	 */
	class SendTask extends AsyncTask<String, Integer, String> {
	    @Override
		protected String doInBackground(String... params) {
	    	sendNow();
	    	return "";
		}
	    protected void onPostExecute(String result) {
	    	onSendFinished(result);
	     }
		protected void onSendFinished(String result) { }
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	public void setCcAddresses(String[] ccAddresses) {
		this.ccAddresses = ccAddresses;
	}
	/**
	 * Checks run in the order user, password, recipients, from, subject, and only the first
	 * failure is reported; for example, an empty subject with no recipients reports NO_RECEPIENT
	 * alone.
	 */
	public void sendNow() {
		Properties props = buildProperties();
		if (this.username.equals("")) {
			this.listener.onValidationError(ValidationError.NO_USER_ID);
			return;
		} else if (this.password.equals("")) {
			this.listener.onValidationError(ValidationError.NO_PASSWORD);
			return;
		} else if ((this.toAddresses==null || this.toAddresses.length==0)
				&& (this.ccAddresses==null || this.ccAddresses.length==0)
				&& (this.bccAddresses==null || this.bccAddresses.length==0)) {
			// Reached only when each array is null or empty; one non-empty array, such as a bcc
			// list with one entry, is enough to pass.
			this.listener.onValidationError(ValidationError.NO_RECEPIENT);
			return;
		} else if (this.fromAddress.equals("")) {
			this.listener.onValidationError(ValidationError.NO_FROM_ADDRESS);
			return;
		} else if (this.subject.equals("")) {
			this.listener.onValidationError(ValidationError.NO_SUBJECT);
			return;
		}
		// The same Session builds the message here and provides the transport later in deliver.
		session = Session.getInstance(props, this);
		message = new MimeMessage(session);
		try {
			message.setFrom(new InternetAddress(this.fromAddress));
		} catch (AddressException e2) {
			e2.printStackTrace();
			this.listener.onSendError(SendError.INVALID_FROM_ADDRESS, this.fromAddress);
		} catch (MessagingException e2) {
			e2.printStackTrace();
			this.listener.onSendError(SendError.INVALID_FROM_ADDRESS, this.fromAddress);
		}
		if (this.toAddresses!=null) {
			// An address that fails to parse is reported and nothing is sent.
			InternetAddress[] recipients = new InternetAddress[this.toAddresses.length];
			for (int c=0; c<this.toAddresses.length; c++) {
				try {
					recipients[c] = new InternetAddress(this.toAddresses[c]);
				} catch (AddressException e1) {
					this.listener.onSendError(SendError.INVALID_TO_ADDRESS, this.toAddresses[c]);
					e1.printStackTrace();
					return;
				}
			}
			try {
				message.setRecipients(MimeMessage.RecipientType.TO, recipients);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		if (this.ccAddresses!=null) {
			// The cc list and the bcc list below follow the to pattern: the first address that
			// fails to parse is reported with its own error and sendNow stops before delivery.
			InternetAddress[] recipients = new InternetAddress[this.ccAddresses.length];
			for (int c=0; c<this.ccAddresses.length; c++) {
				try {
					recipients[c] = new InternetAddress(this.ccAddresses[c]);
				} catch (AddressException e1) {
					this.listener.onSendError(SendError.INVALID_CC_ADDRESS, this.ccAddresses[c]);
					e1.printStackTrace();
					return;
				}
			}
			try {
				message.setRecipients(MimeMessage.RecipientType.CC, recipients);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		if (this.bccAddresses!=null) {
			InternetAddress[] recipients = new InternetAddress[this.bccAddresses.length];
			for (int c=0; c<this.bccAddresses.length; c++) {
				try {
					recipients[c] = new InternetAddress(this.bccAddresses[c]);
				} catch (AddressException e1) {
					this.listener.onSendError(SendError.INVALID_BCC_ADDRESS, this.bccAddresses[c]);
					e1.printStackTrace();
					return;
				}
			}
			try {
				message.setRecipients(MimeMessage.RecipientType.BCC, recipients);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		try {
			message.setSubject(this.subject);
		} catch (MessagingException e) {
			this.listener.onSendError(SendError.INVALID_SUBJECT, this.subject);
			e.printStackTrace();
		}
		try {
			message.setSentDate(new Date());
		} catch (MessagingException e2) {
			e2.printStackTrace();
		}
		try {
			// Setting a String with type text/html relies on the text_html handler that the
			// constructor registers.
			message.setContent(this.body, "text/html");
		} catch (MessagingException e1) {
			e1.printStackTrace();
		}
		try {
			// Updates the derived headers from the content set above, so it must come after every
			// setter.
			message.saveChanges();
		} catch (MessagingException e1) {
			e1.printStackTrace();
		}
		// Delivery runs on another thread; onSent follows once the server accepted the message.
		this.listener.onSending();
		deliver();
	}
	public void setBccAddresses(String[] bccAddresses) {
		this.bccAddresses = bccAddresses;
	}
}
