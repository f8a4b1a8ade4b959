/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * A mail the service would have sent; it is kept in the addressee's mailbox instead.
 */
package com.ralvadex.stubs;

/**
 * One mail: the verification code, password-reset code or guest invitation the service sends,
 * with the link the mail would carry ({@code ...?email=...&code=...}).
 */
public final class Mail {
    public final String to;
    public final String subject;
    public final String code;
    public final String link;
    public final long sentAt;

    Mail(String to, String subject, String code, String link) {
        this.to = to;
        this.subject = subject;
        this.code = code;
        this.link = link;
        this.sentAt = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "To: " + to + "\nSubject: " + subject + "\n\nYour code is " + code + ".\n" + link + "\n";
    }
}
