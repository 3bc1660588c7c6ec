/*
 * Tests for the report mailer screen, which is opened with an HTML report body and a subject
 * passed as extras. The send helper fills the To and subject fields, presses send and waits for a
 * toast with the expected text; this is how both a delivered message and each validation refusal
 * are detected. The first test inspects the messages the stub mail server received and checks that
 * the To field survives a full teardown. The second goes through each refusal in turn and checks
 * that nothing was sent.
 */
package com.solravex.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.stubs.Backends;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportMailerTest extends AppTestCase {

    /** The mailer as the daily trip report opens it. */
    private static ActivityController<ReportMailerActivity> mailer() {
        // The subject ends in " : ", which is why the received subject is compared after trimming.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportMailerActivity.class)
                .putExtra("report_body", "<html><body><table><tr><td>Park Street</td></tr></table></body></html>")
                .putExtra("report_subject", "Pickup Route 1 trip report : ");
        // setup() runs the whole create, start and resume sequence, so the views are laid out and
        // can be clicked.
        return Robolectric.buildActivity(ReportMailerActivity.class, intent).setup();
    }

    private static void send(ReportMailerActivity mailer, String to, String subject, String toast) {
        ((TextView) mailer.findViewById(R.id.addressBarTo)).setText(to);
        ((TextView) mailer.findViewById(R.id.edtSubject)).setText(subject);
        mailer.findViewById(R.id.btnSend).performClick();
        // Sending happens off the main thread, so the test waits for the toast instead of
        // asserting at once. A stale toast with the same text would also satisfy the wait.
        await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportIsMailedAndTheToAddressKept() throws Exception {
        ActivityController<ReportMailerActivity> controller = mailer();
        ReportMailerActivity mailer = controller.get();
        // The Cc and Bcc fields are hidden until this button shows them.
        mailer.findViewById(R.id.btnCCBCC).performClick();
        assertEquals(View.VISIBLE, mailer.findViewById(R.id.addressBarBcc).getVisibility());
        ((TextView) mailer.findViewById(R.id.addressBarCc)).setText("priya@example.com");
        send(mailer, "Asha Iyer <asha@example.com>, ravi@example.com", "Pickup Route 1 trip report : ",
                "Message successfully sent");

        // reported once the server has the message, one copy per recipient
        MimeMessage[] received = Backends.mail().getReceivedMessages();
        // Three copies: two To addresses plus one Cc, because the server stores one message per
        // recipient.
        assertEquals(3, received.length);
        MimeMessage m = received[0];
        assertEquals("Pickup Route 1 trip report :", m.getSubject().trim());
        assertEquals(Backends.MAIL_USER, m.getFrom()[0].toString());
        // The recipients print as bare addresses, so the display name typed before the first
        // address is not carried into the header.
        assertEquals("[asha@example.com, ravi@example.com]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
        assertEquals("[priya@example.com]", Arrays.toString(m.getRecipients(Message.RecipientType.CC)));
        assertTrue(m.getContentType(), m.getContentType().startsWith("text/html"));
        assertTrue(m.getContent().toString().contains("<td>Park Street</td>"));
        // Once sending ends, the send button is enabled again with its label restored and the
        // progress view hidden.
        Button button = mailer.findViewById(R.id.btnSend);
        assertTrue(button.isEnabled());
        assertEquals("Send", button.getText().toString());
        assertEquals(View.GONE, mailer.findViewById(R.id.progressSending).getVisibility());

        // The controller is taken through a full teardown and a new instance is built. The To text
        // that reappears therefore has to be kept outside the activity instance.
        controller.pause().stop().destroy();
        ReportMailerActivity again = mailer().get();
        assertEquals("Asha Iyer <asha@example.com>, ravi@example.com",
                ((TextView) again.findViewById(R.id.addressBarTo)).getText().toString());
    }

    @Test
    public void invalidMailIsRefusedWithItsReason() {
        ReportMailerActivity mailer = mailer().get();
        // Each call leaves every field valid except one, so the toasts show the order of the
        // checks: no recipient, then no subject, then a malformed address.
        send(mailer, "", "Pickup Route 1 trip report : ", "Please specify at least one recipent");
        send(mailer, "ravi@example.com", "", "Please specify subject");
        send(mailer, "ravi@example.com, asha@", "Trip", "Invalid Recepient Adrress");
        mailer.findViewById(R.id.btnCCBCC).performClick();
        ((TextView) mailer.findViewById(R.id.addressBarBcc)).setText("priya example.com");
        // The toast text expected next matches the previous one, so the toasts are cleared first;
        // otherwise the wait would pass at once on the old toast.
        ShadowToast.reset();
        // To and subject are valid here, so the refusal can only come from the Bcc address, which
        // shows that Bcc is validated as well.
        send(mailer, "ravi@example.com", "Trip", "Invalid Recepient Adrress");
        assertEquals(0, Backends.mail().getReceivedMessages().length);
        // A refused send leaves the button enabled.
        assertTrue(mailer.findViewById(R.id.btnSend).isEnabled());
    }
}
