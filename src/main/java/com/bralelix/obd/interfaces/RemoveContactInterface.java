/*
 * Callback that asks the implementer to remove the contact at a given list position.
 */
package com.bralelix.obd.interfaces;

public interface RemoveContactInterface {
    public void removeContact(final int pos);
}
