/*
 * Callbacks reporting whether a QuestionFragment was accepted or cancelled.
 */
package com.bralelix.obd.interfaces;

import com.bralelix.obd.dialogs.QuestionFragment;

public interface QuestionListener {
    void questionClickAcept(QuestionFragment dialog);
    void questionClickCancel(QuestionFragment dialog);
}
