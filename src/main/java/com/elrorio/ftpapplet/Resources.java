package com.elrorio.ftpapplet;

/** The anchor of the program's icons and images (looked up beside this class). */
public class Resources {
}
