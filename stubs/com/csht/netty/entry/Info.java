package com.csht.netty.entry;

/** Stand-in for the ID-card reader SDK (not served): details of a read, which the app does not use. */
public class Info {
}
