package com.zenriza.engine.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A GreenMail server (SMTP, POP3, IMAP) on 127.0.0.1 for the tests and for trying
 * examples/mail.deliv, with the users alice/apw (alice@localhost) and bob/bpw (bob@localhost).
 */
public final class LocalMailServer {

	private LocalMailServer() {
	}

	/** Starts the server on these ports; 0 takes a free port. */
	public static GreenMail start(int smtp, int pop3, int imap) {
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(pop3, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		mail.start();
		mail.setUser("alice@localhost", "alice", "apw");
		mail.setUser("bob@localhost", "bob", "bpw");
		return mail;
	}

	/** Arguments: [smtp pop3 imap] ports (default 3025 3110 3143). Runs until stopped. */
	public static void main(String[] args) throws Exception {
		int[] p = args.length == 3 ? new int[] { Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]) }
				: new int[] { 3025, 3110, 3143 };
		GreenMail mail = start(p[0], p[1], p[2]);
		System.out.println("Mail server on 127.0.0.1: SMTP " + mail.getSmtp().getPort() + ", POP3 "
				+ mail.getPop3().getPort() + ", IMAP " + mail.getImap().getPort());
		Thread.currentThread().join();
	}
}
