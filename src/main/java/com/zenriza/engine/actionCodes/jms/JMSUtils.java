package com.zenriza.engine.actionCodes.jms;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class JMSUtils {

  /**
   * Transferts byte by byte un message Bytes vers un OutputStream.
   * @param input le message Bytes
   * @param output le stream de sortie
   * @throws IOException
   * @throws JMSException
   */
  public static void copyBytesMessageToOutputStream(final BytesMessage input, final OutputStream output)
      throws IOException, JMSException {
    final byte[] buffer = new byte[1024];
    int bytesRead;
    // readBytes returns -1 at the end of the body and reads from the current position, so a
    // message that was already read copies nothing unless reset first.
    while ((bytesRead = input.readBytes(buffer)) != -1) {
      output.write(buffer, 0, bytesRead);
    }
  }

  /**
   * Transferts byte by byte un message Stream vers un OutputStream.
   * @param input le message Stream
   * @param output le stream de sortie
   * @throws IOException
   * @throws JMSException
   * @return le nombre de bytes copiés
   */
  public static long copyStreamMessageToOutputStream(final StreamMessage input, final OutputStream output)
      throws IOException, JMSException {
    final byte[] buffer = new byte[1024];
    int bytesRead;
    long nb = 0;
    while ((bytesRead = input.readBytes(buffer)) != -1) {
      nb += bytesRead;
      output.write(buffer, 0, bytesRead);
    }
    return nb;
  }

  /**
   * Returns a byte count: body length for Bytes, encoded text length for Text, bytes copied for
   * Stream. Any other message type throws. reset only applies to Bytes and Stream bodies.
   */
  public static long messageToOutputStream(final Message message, final OutputStream out, final boolean reset)
      throws JMSException, IOException {
    if (message instanceof BytesMessage) {
      final BytesMessage byteMessage = (BytesMessage) message;
      if (reset)
        byteMessage.reset();
      copyBytesMessageToOutputStream(byteMessage, out);
      // getBodyLength is the whole body, so it can exceed what was copied when reset is false and
      // part of the body was already read.
      return ((BytesMessage) message).getBodyLength();
    }
    if (message instanceof TextMessage) {
      // getBytes uses the platform default charset, so the count is encoded bytes, not characters:
      // "é" encoded as UTF-8 counts 2.
      final byte[] b = ((TextMessage) message).getText().getBytes();
      out.write(b);
      return b.length;
    }
    if (message instanceof StreamMessage) {
      final StreamMessage byteMessage = (StreamMessage) message;
      if (reset)
        byteMessage.reset();
      return copyStreamMessageToOutputStream(byteMessage, out);
    }

    throw new JMSException(Messages.getString("JMSUtils.2") + message.getClass().getName() + Messages.getString("JMSUtils.3")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  }

  /**
   * Copies an InputStream to a message.
   * @param myStream
   * @param message
   * @throws JMSException
   * @throws IOException
   */
  public static void inputStreamToMessage(final InputStream myStream, final Message message)
      throws JMSException, IOException {
    // Closing the buffered stream also closes the caller's stream, even when the message type is
    // rejected.
    try (final BufferedInputStream bis = new BufferedInputStream(myStream);) {
      if (message instanceof BytesMessage) {
        int tmpChar = bis.read();
        final BytesMessage bmsg = (BytesMessage) message;
        // One byte per write call; read returns -1 at end of input, so an empty stream leaves the
        // body empty.
        while (tmpChar > -1) {
          bmsg.writeByte((byte) tmpChar);
          tmpChar = bis.read();
        }
        return;
      }
      if (message instanceof TextMessage) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IOUtils.copy(bis, baos);
        final String str = new String(baos.toByteArray()); // pas de charset !!!
        ((TextMessage) message).setText(str);
        return;
      }
      if (message instanceof StreamMessage) {
        int tmpChar = bis.read();
        final StreamMessage bmsg = (StreamMessage) message;
        while (tmpChar > -1) {
          bmsg.writeByte((byte) tmpChar);
          tmpChar = bis.read();
        }
        return;
      }
      throw new JMSException(
          Messages.getString("JMSUtils.4") + message.getClass().getName() + Messages.getString("JMSUtils.5")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

  }

  /**
   * Copies a file to a message.
   * @param file la source
   * @param message la destination
   * @throws JMSException
   * @throws IOException
   * @return le nombre de bytes transférés
   */
  public static long fileToMessage(final String file, final Message message) throws JMSException, IOException {
    final File f = new File(file);
    // Missing paths and directories are rejected before anything is read.
    if (!f.exists())
      throw new IOException(Messages.getString("JMSUtils.6") + file); //$NON-NLS-1$
    if (!f.isFile()) {
      throw new IOException(Messages.getString("JMSUtils.7") + file); //$NON-NLS-1$
    }
    try (final InputStream is = new FileInputStream(file);) {
      inputStreamToMessage(new FileInputStream(file), message);
      // This is the file size on disk, not a count of bytes written to the message.
      return f.length();
    }

  }

  /**
   * JMS message Id, covering that message. The JMS Provider must set the value of the JMSMessageID header field to contain a
   * unique identifier. This identifier is any valid JMSString Type but must begin with the prefix "ID:". This ensures that a
   * JMSMessageID value will not start with a numeric digit. (JMS 1.1, spec 3.4.3)
   * The characters that are not usable in a file name are replaced by "_".
   * @param message
   * @throws JMSException
   */
  public static String getJMSNormalizedMessageId(final Message message) throws JMSException {
    final String msgId = message.getJMSMessageID();
    // Replaces characters not allowed in file names with "_", e.g. "ID:q/1" becomes "ID_q_1".
    // Returns null when the message has no ID.
    if (msgId != null)
      return msgId.replace(":", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("?", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("/", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("\\", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("*", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("<", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace(">", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("|", "_") //$NON-NLS-1$ //$NON-NLS-2$
          .replace("\"", "_"); //$NON-NLS-1$ //$NON-NLS-2$
    return null;
  }
}
