/*
 * Holds the display name, photo URI string and contact id that ContactLookupTask reads for a
 * number, plus an avatar bitmap that callers attach later with setAvatar; only the name and the
 * avatar can be read back.
 */
package com.bravoria.call.contact;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ContactInfo implements Serializable {
    private String name;
    private String photoUri;
    private Bitmap avatar;
    private String contactId;

    public ContactInfo(String name, String photoUri, String contactId) {
        this.name = name;
        this.photoUri = photoUri;
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    @Override
    public String toString() {
        return "Not support ! Flurry will event leaks this";
    }
}
