package com.elrorio.filetransfer;

/**
 * Specialized file event for cases when an error has occurred
 * during a file transfer.
 */
public class FileTransferErrorEvent
    
    extends FileTransferEvent
    
{
    // name of file that was transferred
    private final String fileName;
    // directory where file is transferred
    private final String directory;
    // path of file that was transferred.
    private final String path;
    // kind of error.
    private final int kind;

   /**
    * Creates a new <code>FileTransferErrorEvent</code> instance.
    * @param source The object on which the Event initially occurred.
    * @param fileName The name of the file transferred.
    * @param directory The directory name of the file transferred.
    * @param path The path of the file transferred.
    * @param kind The kind of error.
    */
    public FileTransferErrorEvent(Object source, String fileName, String directory, String path, int kind) {
        super(source);
        this.fileName = fileName;
        this.directory = directory;
        this.path = path;
        this.kind = kind;
    }
    
   /**
    * Retrieves the name of the file transferred.
    * @return the name of the file transferred.
    */
    public String getFileName() {
        return fileName;
    }
        
   /**
    * Retrieves the directory name of the file transferred.
    * @return the directory name of the file transferred.
    */
    public String getDirectory() {
        return directory;
    }
        
   /**
    * Retrieves the path of the file transferred.
    * @return the path of the file transferred.
    */
    public String getPath() {
        return path;
    }
    
   /**
    * Returns the kind of error.
    * @return the kind of error.
    */
    public long getKind() {
        return kind;
    }

   /**
    * Does nothing; this event is not dispatched through this method.
    * @param listener ignored
    */ 
    public void accept(FileTransferListener listener) {
    }

   /**
    * Returns the String representation of this file transfer 
    * event instance.
    * @return the String representation of this file transfer 
    * event instance.
    */
    public String toString() {
        return strings[1] + fileName + '\'' + 
                strings[3] + directory + '\'' + 
                strings[4] + path + '\'' + 
                strings[2] + kind + strings[0] + 
                super.toString();
    }
    
    private static final String[] strings;
    
    static {
        String[] t = new String[5];
        String tmp = "";
        char[] stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 7;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 106;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 48;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 69;
                    break;
                }
                default : stringChars[i] ^= 121;
            }
        }
        t[0] = new String(stringChars).intern();
        tmp = "";
        stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 7;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 106;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 48;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 69;
                    break;
                }
                default : stringChars[i] ^= 121;
            }
        }
        t[1] = new String(stringChars).intern();
        tmp = "";
        stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 7;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 106;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 48;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 69;
                    break;
                }
                default : stringChars[i] ^= 121;
            }
        }
        t[2] = new String(stringChars).intern();
        tmp = "";
        stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 7;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 106;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 48;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 69;
                    break;
                }
                default : stringChars[i] ^= 121;
            }
        }
        t[3] = new String(stringChars).intern();
        tmp = "";
        stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 7;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 106;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 48;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 69;
                    break;
                }
                default : stringChars[i] ^= 121;
            }
        }
        t[4] = new String(stringChars).intern();
        strings = t;
    }

}
