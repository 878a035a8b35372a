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
	private Hashtable attachments = new Hashtable();

	private String textBody = "";

	private String htmlBody = "";

	private boolean needsBuild = true;
	private static final String[] tokens = { "", "", "", "", "", "", "" };

	public FileAttachmentMessage() throws HeaderException {
	}

	@Override
	public void parse(MimeDocument mimedocument) throws HeaderException {
		super.parse(mimedocument, false);
	}

	public void setTextBody(String s) {
		textBody = s;
	}

	public void setHtmlBody(String s) {
		htmlBody = s;
	}

	public void setHtmlBodyFromFile(File file) throws IOException {
		htmlBody = new String(readFileBytes(file));
	}

	public void setTextBodyFromFile(File file) throws IOException {
		textBody = new String(readFileBytes(file));
	}

	public void addUrlAttachment(URL url, String s) {
		attachments.put(s, url);
	}

	public void addFileAttachment(File file, String s) {
		attachments.put(s, file);
	}

	@Override
	public byte[] toByteArray() throws HeaderException {
		int flag = MailSettings.mode;
		// The parts are assembled only once, on the first call.
		if (flag == 0 && needsBuild) {
			MimePart mimepart = new MimePart();
			mimepart.setContentId(tokens[2]);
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
				Enumeration adminenumeration = attachments.keys();
				while (adminenumeration.hasMoreElements()) {
					String s = (String) adminenumeration.nextElement();
					String s1 = "";
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					InputStream inputstream = null;
					Object obj = attachments.get(s);
					if (flag != 0) {
						break;
					}
					if (flag == 0 && obj instanceof URL) {
						URL url = (URL) attachments.get(s);
						URLConnection urlconnection = url.openConnection();
						s1 = urlconnection.getContentType();
						inputstream = urlconnection.getInputStream();
					} else {
						if (flag == 0) {
							obj = attachments.get(s);
						}
						File file = (File) obj;
						inputstream = new FileInputStream(file);
						s1 = (new MimetypesFileTypeMap()).getContentType(file.getName());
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
						if (s1 == null) {
							s1 = tokens[0];
						}
						mimepart4.setContentId(s1);
						mimepart4.setHeader(tokens[3], "" + s + "");
					}
					mimepart4.addHeader(new ParameterizedHeader(tokens[6], tokens[4]));
					mimepart4.setBytes(bytearrayoutputstream.toByteArray());
					super.addPart(mimepart4);
					if (flag != 0) {
						break;
					}
				}
			} catch (Exception exception2) {
				exception2.printStackTrace();
			}
			super.addPart(mimepart);
			needsBuild = false;
		}
		return super.toByteArray();
	}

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
