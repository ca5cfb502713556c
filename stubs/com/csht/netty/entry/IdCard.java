package com.csht.netty.entry;

import android.graphics.Bitmap;

/** Stand-in for the ID-card reader SDK (not served): a read card. */
public class IdCard {
    public String name, sex, nation, birthday, address, id, issue, startDate, endDate;
    public Bitmap photo;
}
