/*
 * Builds the text of each notification and hands it, with an address, to one private send method,
 * which opens a new mail session from the current settings for every message. Task notices go to
 * each user with access to the task. CAPA notices go to the field user behind the responsible
 * deviation user, or to the given field user. Support messages go to the address in the
 * support.email setting. send also chooses between HTML and plain text and turns any sending
 * exception into a log entry, so a mail failure does not reach the caller.
 */
package ru.selreria.odgassist.service;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Notifications to users and to technical support, sent as e-mail through the SMTP server of the
 * settings. A missing address is skipped; a failed sending is logged.
 */
public class NotificationService {
    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);

    public void notifySupport(String message) {
        send(DefaultService.getSetting("support.email"), "Сообщение для технической поддержки", message);
    }

    public void notifySupport(String message, DivisionTask divisionTask, ProcessInstance processInstance) {
        StringBuilder text = new StringBuilder(message);
        if (divisionTask != null) {
            // The task line names the division and the task id; either line is left out when its
            // argument is null.
            text.append("\nЗадача: ").append(divisionTask.getDivision()).append(", id ").append(divisionTask.getId());
        }
        if (processInstance != null) {
            text.append("\nПроцесс: ").append(processInstance);
        }
        notifySupport(text.toString());
    }

    /**
     * Sends the text with the subject to one address; a text starting with "<html>" goes as HTML.
     */
    public void sendMessage(String body, String subject, String address) {
        send(address, subject, body);
    }

    public void capaReportRejected(Capa capa, String reason, String title) {
        // email() yields null when any link from the responsible user to a field user is missing;
        // send then only logs at debug level.
        send(email(capa.getResponsibleUserForDev()), title, "Действие " + capa.getId() + " (" + capa.getComments()
                + ") возвращено: " + reason);
    }

    public void capaEnabled(Capa capa) {
        send(email(capa.getResponsibleUserForDev()), "Действие активировано",
                "Действие " + capa.getId() + " (" + capa.getComments() + ") активировано");
    }

    public void capaFinished(Capa capa, FieldUser fieldUser) {
        // A null field user leaves the address null, so nothing is sent.
        send(fieldUser == null ? null : fieldUser.getEmail(), "Действие завершено",
                "Действие " + capa.getId() + " (" + capa.getComments() + ") завершено");
    }

    public void taskBeenDeclined(DivisionTask divisionTask) {
        notifyTaskUsers(divisionTask, "Задача возвращена");
    }

    public void taskNeedSecondCheck(DivisionTask divisionTask) {
        notifyTaskUsers(divisionTask, "Задача требует второй проверки");
    }

    public void taskEnds(DivisionTask divisionTask) {
        notifyTaskUsers(divisionTask, "Задача завершена");
    }

    private void notifyTaskUsers(DivisionTask divisionTask, String subject) {
        // The subject is repeated at the start of the body, followed by the division and the
        // process.
        String text = subject + ": " + divisionTask.getDivision() + ", процесс " + divisionTask.getProcess();
        // One message per user, each sent separately: a failure for one user is logged inside send
        // and the loop goes on to the next.
        for (FieldUser fieldUser : divisionTask.getAccessedUsers()) {
            send(fieldUser.getEmail(), subject, text);
        }
    }

    private static String email(UserForDev user) {
        // Walks from deviation user to account to field user; a break anywhere gives null instead
        // of an exception.
        if (user == null || user.getMasterUser() == null || user.getMasterUser().getAccessedUser() == null) {
            return null;
        }
        return user.getMasterUser().getAccessedUser().getEmail();
    }

    private void send(String address, String subject, String body) {
        // Blank addresses are treated like missing ones, so an empty e-mail field produces no
        // sending attempt.
        if (address == null || address.isBlank()) {
            logger.debug("No address for message {}", subject);
            return;
        }
        try {
            // Host, port and sender are read from the settings on every call, so a changed setting
            // applies to the next message.
            Properties properties = new Properties();
            properties.put("mail.smtp.host", DefaultService.getSetting("mail.smtp.host"));
            properties.put("mail.smtp.port", DefaultService.getSetting("mail.smtp.port"));
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(DefaultService.getSetting("mail.from")));
            // InternetAddress.parse accepts a comma-separated list, so one address string may name
            // several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
            message.setSubject(subject, "UTF-8");
            // The HTML check is a case-sensitive prefix test: a body starting with "<HTML>", or
            // with a space before "<html>", is sent as plain text.
            message.setText(body, "UTF-8", body.startsWith("<html>") ? "html" : "plain");
            Transport.send(message);
        } catch (Exception e) {
            // Only the exception's toString is logged, not its stack trace, and the message is not
            // tried again.
            logger.error("Message {} to {} not sent: {}", subject, address, e.toString());
        }
    }
}
