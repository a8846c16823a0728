/*
 * Stores one contact's name and lists exactly as passed, with no copying or checks, so a caller
 * that changes its lists afterwards changes this contact too.
 */
package com.lansarix.json;

import java.util.List;

/**
 * One contact on the device with its e-mail addresses and phone numbers.
 */
public class ContactData {
    private final String name;
    private final List<String> emails;
    private final List<String> phoneNumbers;

    public ContactData(String name, List<String> emails, List<String> phoneNumbers) {
        this.name = name;
        this.emails = emails;
        this.phoneNumbers = phoneNumbers;
    }
}
