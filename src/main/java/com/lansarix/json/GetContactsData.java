/*
 * Carries the contact list as a call response, which BaseStatusResponse marks ok.
 */
package com.lansarix.json;

import java.util.List;

/**
 * The answer to getContacts.
 */
public class GetContactsData implements CallResponse {
    private final List<ContactData> contacts;

    public GetContactsData(List<ContactData> contacts) {
        this.contacts = contacts;
    }
}
