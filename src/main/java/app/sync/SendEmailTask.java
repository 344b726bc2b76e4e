/*
 * Sends one plain-text email with optional file attachments over SMTP in the background and
 * reports the outcome with a toast. The constructor fixes the account: SMTP values from the
 * session's printer config when user, password and host are all non-empty, and otherwise, or when
 * the caller asks, the built-in account. doInBackground builds the JavaMail session and message
 * from those fields and records sent or errorMessage, which onPostExecute then reads on the UI
 * thread.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendEmailTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String recipient;
    private String subject;
    private String body;
    private String username;
    private String password;
    private String port;
    private String host;
    private boolean useSsl;
    private ArrayList<String> attachments;
    /**
     * True only when settings exist and user, password and host are all non-empty; the port is not
     * checked.
     */
    private boolean credentialsSet;
    private boolean sent;
    private String errorMessage;

    public SendEmailTask(Context ctx, String to, String title, String content, ArrayList<String> files, boolean useDefaultCredentials) {
        context = ctx;
        recipient = to;
        subject = title;
        body = content;
        attachments = files;

        // SMTP settings come from fields of the printer config. The phone field holds the user,
        // the email field (through ByteUtils.decodeBase64) the password, the city field the host, and
        // the regime field the port.
        CompanySettings settings = PosSession.getInstance(context).getPrinterConfig();
        if(settings != null) {
            username = settings.getPhone();
            password = ByteUtils.decodeBase64(settings.getEmail());
            host = settings.getCity();
            port = String.valueOf(settings.getRegime());

            credentialsSet = !username.isEmpty() && !password.isEmpty() && !host.isEmpty();
            // The SSL choice comes from the config even when the built-in account replaces its
            // credentials below.
            useSsl = settings.isActive();
        }

        // When a null config or an empty value left credentialsSet false, or the caller asks for
        // it, user, password, host and port are all replaced by the built-in account and port 587.
        if(useDefaultCredentials || !credentialsSet) {
            username = "sender@mail.example";
            password = "YOUR_SMTP_PASSWORD";
            host = "mail.example";
            port = "587";
        }
    }

    /**
     * Case-insensitive match against a fixed list of six public provider SMTP host names; any
     * other host depends on the useSsl flag alone.
     */
    private boolean requiresSsl(String host) {
        switch (host.toLowerCase()) {
            case "smtp.gmail.com":
            case "smtp.googlemail.com":
            case "smtp-mail.outlook.com":
            case "smtp.live.com":
            case "smtp.office365.com":
            case "smtp.mail.com":
                return true;
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.socketFactory.port", port);
        // Either condition switches on both the SSL socket factory and STARTTLS, on the same port.
        if(requiresSsl(host) || useSsl) {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.starttls.enable", "true");
        }
        // Authentication is always on; the Authenticator below answers with the username and
        // password fields.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", port);

        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                });

        try {
            MimeMessage message = new MimeMessage(session);
            // The login name is also the From address, so it must parse as an email address; a
            // parse failure is a MessagingException and is handled below.
            message.setFrom(new InternetAddress(username));
            message.addRecipient(Message.RecipientType.TO,new InternetAddress(recipient));
            message.setSubject(subject);

            MimeBodyPart messageBodyPart1 = new MimeBodyPart();
            messageBodyPart1.setText(body);

            // Create a multipart message
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart1);

            // Each path becomes its own part, named after the file name without its directory.
            if(attachments != null && attachments.size() > 0) {
                // Setup attachments
                for (String file : attachments) {
                    FileDataSource source = new FileDataSource(file);
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.setDataHandler(new DataHandler(source));
                    attachment.setFileName(source.getName());
                    multipart.addBodyPart(attachment);
                }
            }

            message.setContent(multipart);
            Transport.send(message);
            // Set only once Transport.send has returned without an exception.
            sent = true;

            LogFiles.writeLog(context, "SendEmail", String.format("%s sent to %s.", subject, recipient));
        } catch (MessagingException ex) {
            // String.valueOf turns a null message into the text "null", so errorMessage is
            // non-null after any MessagingException and an error toast always follows.
            errorMessage = String.valueOf(ex.getMessage());
            ex.printStackTrace();
            LogFiles.writeLog(context, "SendEmail", String.format("Error sending email %s to %s. %s", subject, recipient, ex.getMessage()));
            LogFiles.writeCrashLog(context, "SendEmail", ex.getMessage(), ex.getStackTrace());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground; success shows a short toast, a failure the
        // error text in a long one.
        if(sent) {
            ViewUtils.showToast(context, context.getResources().getString(R.string.stEmailSended), Toast.LENGTH_SHORT);
        } else if(errorMessage != null) {
            ViewUtils.showToast(context, errorMessage, Toast.LENGTH_LONG);
        }
    }
}
