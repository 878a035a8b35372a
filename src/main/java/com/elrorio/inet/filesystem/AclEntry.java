package com.elrorio.inet.filesystem;

/** An entry of a file's access control list (SFTP v4 ACE). */
public class AclEntry {
}
