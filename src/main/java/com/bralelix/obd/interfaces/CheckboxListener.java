/*
 * Callback for a TermsAndConditionsFragment to report that its checkbox was accepted.
 */
package com.bralelix.obd.interfaces;

import com.bralelix.obd.dialogs.TermsAndConditionsFragment;

public interface CheckboxListener {
    void checkBoxAccepted(TermsAndConditionsFragment fragment);
}
