package com.elrorio.ftpapplet;

/** The marker type of ClipboardActionListener's second constructor (passed as null). */
final class ClipboardTextFieldAccess {
}
