/*
 * Builds a mail message whose body holds a plain-text part, an HTML part and attachments read from
 * files or URLs. The setters only store the body strings and attachment sources. No attachment is
 * read until toByteArray runs, which adds every part to the inherited message and then hands
 * serialization to MailMessage. The body strings and the attachment table are read only at that
 * build step, so changes made after the first successful toByteArray call do not reach the output.
 */
package com.elrorio.inet.mail;

import com.elrorio.inet.encoding.MimeDocument;
import com.elrorio.inet.encoding.MimePart;
import com.elrorio.inet.encoding.ParameterizedHeader;
import com.elrorio.inet.encoding.HeaderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.MimetypesFileTypeMap;

public class FileAttachmentMessage extends MailMessage {
	/**
	 * Maps each attachment name to its source, a URL or a File; adding an existing name replaces
	 * the earlier source, and Hashtable throws NullPointerException on a null name or source.
	 */
	private Hashtable attachments = new Hashtable();

	private String textBody = "";

	private String htmlBody = "";

	/**
	 * Cleared only after every part has been added, so a toByteArray call that throws leaves it
	 * set and the next call runs the whole assembly again.
	 */
	private boolean needsBuild = true;
	private static final String[] tokens = { "", "", "", "", "", "", "" };

	public FileAttachmentMessage() throws HeaderException {
	}

	@Override
	public void parse(MimeDocument mimedocument) throws HeaderException {
		super.parse(mimedocument, false);
	}

	public void setTextBody(String text) {
		textBody = text;
	}

	public void setHtmlBody(String html) {
		htmlBody = html;
	}

	public void setHtmlBodyFromFile(File file) throws IOException {
		// Bytes are decoded with the platform default charset, as in setTextBodyFromFile.
		htmlBody = new String(readFileBytes(file));
	}

	public void setTextBodyFromFile(File file) throws IOException {
		textBody = new String(readFileBytes(file));
	}

	public void addUrlAttachment(URL url, String name) {
		attachments.put(name, url);
	}

	public void addFileAttachment(File file, String name) {
		attachments.put(name, file);
	}

	@Override
	public byte[] toByteArray() throws HeaderException {
		// Assembly happens only when MailSettings.mode is 0; otherwise the parent's serialization
		// is returned unchanged.
		int flag = MailSettings.mode;
		// The parts are assembled only once, on the first call.
		if (flag == 0 && needsBuild) {
			// Container for the two body parts; it is added to the message only after all
			// attachment parts.
			MimePart mimepart = new MimePart();
			mimepart.setContentId(tokens[2]);
			// A failure while building either body part is printed and skipped, so the message is
			// still produced without that part.
			try {
				MimePart mimepart1 = new MimePart();
				mimepart1.setContentId(tokens[1]);
				mimepart1.addHeader(new ParameterizedHeader(tokens[6], tokens[4]));
				mimepart1.setText(textBody);
				mimepart.addPart(mimepart1);
			} catch (Exception exception) {
				System.out.println(exception);
			}
			try {
				MimePart mimepart2 = new MimePart();
				mimepart2.setContentId(tokens[5]);
				mimepart2.addHeader(new ParameterizedHeader(tokens[6], tokens[4]));
				mimepart2.setText(htmlBody);
				mimepart.addPart(mimepart2);
			} catch (Exception exception1) {
				System.out.println(exception1);
			}
			try {
				// Hashtable keys come back in no guaranteed order, so the attachment order in the
				// message need not match the order of the add calls.
				Enumeration names = attachments.keys();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					String contentType = "";
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					InputStream inputstream = null;
					Object attachment = attachments.get(name);
					if (flag != 0) {
						break;
					}
					// URL sources take their content type from the server response, while file
					// sources get one guessed from the file name by MimetypesFileTypeMap.
					if (flag == 0 && attachment instanceof URL) {
						URL url = (URL) attachments.get(name);
						URLConnection urlconnection = url.openConnection();
						contentType = urlconnection.getContentType();
						inputstream = urlconnection.getInputStream();
					} else {
						if (flag == 0) {
							attachment = attachments.get(name);
						}
						File file = (File) attachment;
						inputstream = new FileInputStream(file);
						contentType = (new MimetypesFileTypeMap()).getContentType(file.getName());
					}
					int j = 0;
					while ((j = inputstream.read()) != -1) {
						bytearrayoutputstream.write(j);
						if (flag != 0) {
							break;
						}
					}
					inputstream.close();
					MimePart mimepart4 = new MimePart();
					if (flag == 0) {
						// URLConnection.getContentType returns null when the response carries no
						// type, so a fallback value is used instead.
						if (contentType == null) {
							contentType = tokens[0];
						}
						mimepart4.setContentId(contentType);
						mimepart4.setHeader(tokens[3], "" + name + "");
					}
					mimepart4.addHeader(new ParameterizedHeader(tokens[6], tokens[4]));
					mimepart4.setBytes(bytearrayoutputstream.toByteArray());
					// Each attachment goes straight into the message, so parts added before a
					// later failure stay in it.
					super.addPart(mimepart4);
					if (flag != 0) {
						break;
					}
				}
			} catch (Exception exception2) {
				// Any I/O or lookup failure on an attachment aborts the build and surfaces as a
				// HeaderException that carries the original cause.
				throw new HeaderException(exception2.getMessage(), exception2);
			}
			super.addPart(mimepart);
			needsBuild = false;
		}
		return super.toByteArray();
	}

	/**
	 * Reads the file fully into memory and closes the stream in the finally block even when a read
	 * throws; the loop repeats only while MailSettings.mode is 0.
	 */
	private byte[] readFileBytes(File file) throws IOException {
		int flag = MailSettings.mode;
		FileInputStream fileinputstream = null;
		ByteArrayOutputStream bytearrayoutputstream = null;
		try {
			fileinputstream = new FileInputStream(file);
			bytearrayoutputstream = new ByteArrayOutputStream();
			int j = 0;
			do {
				if ((j = fileinputstream.read()) == -1) {
					break;
				}
				bytearrayoutputstream.write(j);
			} while (flag == 0);
		} finally {
			if (fileinputstream != null) {
				fileinputstream.close();
			}
		}
		return bytearrayoutputstream.toByteArray();
	}
}
