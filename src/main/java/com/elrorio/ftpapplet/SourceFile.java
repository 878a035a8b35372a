package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.site.ConfigLocator;
import com.elrorio.ftpapplet.site.FileStream;
import com.elrorio.inet.ftp.FtpClient;
import com.elrorio.inet.ftp.FtpResponse;
import com.elrorio.inet.ftp.HttpRequest;
import com.elrorio.inet.ftp.NameValue;
import com.elrorio.inet.request.RequestSender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * A class representing the source file to be opened
 */
public class SourceFile {
    /** Indicates whether the file was loaded */
    private boolean loaded = false;

    /** The source file */
    private File file = null;

    /** The source URL or path of the file */
    private String source = null;

    /** The request parameters */
    private String params = null;

    /** Indicates that the file was downloaded from a URL */
    private boolean temporary = false;

    /** Indicates which request sender handles the source URL */
    private boolean ftpProtocol = false;

    public static SourceFile current = null;

    private static String actionName = decodeString(decodeChars(""));

    private static String loadAction = decodeString(decodeChars(""));

    private static String saveAction = decodeString(decodeChars(""));

    private static String requestMethod = decodeString(decodeChars(""));

    private static String contentName = decodeString(decodeChars(""));

    private static int bufferSize = 4096;

    public static AppContext2 context = null;

    private static final String[] labels = { decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    /**
     * Creates a new SourceFile class instance
     *
     * @param loaded
     *            Indicates whether the file was loaded
     * @param file
     *            The source file
     * @param source
     *            The source URL or path
     * @param ftpProtocol
     *            Specifies which request sender handles the URL
     * @param params
     *            A string of request parameters
     * @param temporary
     *            Specifies whether the file was downloaded from a URL
     */
    public SourceFile(boolean loaded, File file, String source,
            boolean ftpProtocol, String params, boolean temporary) {
        this.loaded = loaded;
        this.file = file;
        this.source = source;
        this.ftpProtocol = ftpProtocol;
        this.params = params;
        this.temporary = temporary;
    }

    /**
     * Determines whether the source file was found and is loaded
     *
     * @return See description
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Retrieves the source file
     *
     * @return See description
     */
    public File getFile() {
        return file;
    }

    /**
     * Retrieves the source URL or path
     *
     * @return See description
     */
    public String getSource() {
        return source;
    }

    /**
     * Retrieves the request parameters
     *
     * @return See description
     */
    public String getParams() {
        return params;
    }

    /**
     * Determines whether the file was downloaded from a URL
     *
     * @return See description
     */
    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Determines which request sender handles the source URL
     *
     * @return See description
     */
    public boolean isFtpProtocol() {
        return ftpProtocol;
    }

    /**
     * Loads the source file from a URL or a local path
     *
     * @param url
     *            The URL or local path
     * @param params
     *            The request parameters
     * @return The current source file
     */
    public static SourceFile load(String url, String params) {
        int guard = AppContext2.guard;
        try {
            long startTime = System.currentTimeMillis();
            URL parsedUrl = null;
            try {
                parsedUrl = new URL(url);
            } catch (Exception ignored) {
            }
            if (parsedUrl != null) {
                HttpRequest request = new HttpRequest(url, requestMethod);
                request.addEntry(new NameValue(actionName, loadAction));
                String directory = params;
                if (guard == 0) {
                    if (params != null) {
                        String[] pairs = params.split("");
                        for (int j = 0; pairs.length > j; j++) {
                            String[] pair = pairs[j].trim()
                                    .split("");
                            request.setParameter(pair[0],
                                    pair[1]);
                            if (guard != 0)
                                return current;
                        }
                    }
                    directory = System.getProperty("java.io.tmpdir");
                }
                File localFile = FileStream.siteFile(new File(directory
                        + ConfigLocator.fileName));
                if ((guard == 0)
                        && (localFile.exists()))
                    localFile.delete();
                BufferedWriter fileWriter = new BufferedWriter(
                        new FileWriter(localFile));
                FtpResponse response;
                boolean ftpProtocol = false;
                boolean matches = parsedUrl
                        .getProtocol().toLowerCase()
                        .equals("http");
                if ((guard == 0) && matches) {
                    response = new FtpClient().executeCommand(request);
                    fileWriter.write(response.getBody());
                } else {
                    if (guard == 0) {
                        matches = parsedUrl
                                .getProtocol().toLowerCase()
                                .equals("https");
                        if (!matches) {
                            fileWriter.flush();
                            fileWriter.close();
                            throw new Exception(labels[5]);
                        }
                        matches = true;
                    }
                    ftpProtocol = matches;
                    response = new RequestSender().send(request);
                    fileWriter.write(response.getBody());
                }
                fileWriter.flush();
                fileWriter.close();
                long elapsed = System.currentTimeMillis() - startTime;
                context.getLog().log(
                        labels[4] + new Long(elapsed).toString()
                                + labels[3]);
                current = new SourceFile(true, localFile, url, ftpProtocol,
                        params, true);
                context.getLog().log(
                        labels[0] + response.getStatus() + "");
            } else if (url != null) {
                File localFile = new File(url);
                current = new SourceFile(true, localFile,
                        localFile.getAbsolutePath(), false, params, false);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            JOptionPane
                    .showMessageDialog(
                            context.getParentFrame(),
                            context.getMessage(labels[2]),
                            context.getMessage(labels[8]),
                            2);
        }
        return current;
    }

    /**
     * Publishes the current source file to its source URL
     *
     * @param plainText
     *            The file holding the new content of the source file
     */
    public static void publish(File plainText) throws Exception {
        int guard = AppContext2.guard;
        try {
            long startTime = System.currentTimeMillis();
            SourceFile sourceFile = current;
            if ((guard == 0)
                    && (sourceFile == null))
                return;
            if (sourceFile.isTemporary()) {
                HttpRequest request = new HttpRequest(
                        sourceFile.getSource(), requestMethod);
                request.addEntry(new NameValue(actionName,
                        saveAction));
                request.addEntry(new NameValue(contentName,
                        readFile(plainText)));
                if ((guard != 0)
                        || (sourceFile.getParams() != null)) {
                    String[] pairs = sourceFile.getParams().split("");
                    for (int j = 0; pairs.length > j; j++) {
                        String[] pair = pairs[j]
                                .split("");
                        request.setParameter(pair[0],
                                pair[1]);
                        if (guard != 0)
                            return;
                    }
                }
                if (!sourceFile.isFtpProtocol())
                    new FtpClient().executeCommand(request);
                else
                    new RequestSender().send(request);
                long elapsed = System.currentTimeMillis() - startTime;
                context.getLog().log(
                        labels[9] + new Long(elapsed).toString()
                                + labels[3]);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }
    }

    /**
     * Read the current contents of a file into a StringWriter
     *
     * @param file
     *            The source file
     * @return The contents of the file
     */
    private static String readFile(File file) throws Exception {
        int guard = AppContext2.guard;
        FileReader fileReader = new FileReader(file);
        StringWriter writer = new StringWriter();
        char[] buffer = new char[bufferSize];
        int readCount = 0;
        while ((readCount = fileReader.read(buffer)) != -1) {
            writer.write(buffer, 0, readCount);
            if (guard != 0)
                return writer.toString();
        }
        writer.flush();
        writer.close();
        fileReader.close();
        return writer.toString();
    }

    private static char[] decodeChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'z';
        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 125
                    : i % 5 == 1 ? 78 : i % 5 == 2 ? 29 : i % 5 == 3 ? 105
                            : 122));
        }
        return new String(chars).intern();
    }
}
