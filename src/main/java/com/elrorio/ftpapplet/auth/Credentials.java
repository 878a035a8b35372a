package com.elrorio.ftpapplet.auth;

public class Credentials {
    private String username = null;
    private String password = null;
    public static String stringOne =
        decode("");
    public static String stringTwo =
        decode("");

    /**
     * Reverses the XOR encoding of the string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Credentials constructor.
     * @param username Username used to login
     * @param password Password used to login
     */
    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Set the username field.
     * @param username Username used to login
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get the username field value.
     * @return The username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Set the password field.
     * @param password Password used to login
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get the password field value.
     * @return The password
     */
    public String getPassword() {
        return this.password;
    }
}
