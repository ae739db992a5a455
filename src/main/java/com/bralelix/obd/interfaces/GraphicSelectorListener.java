/*
 * Callback asking the implementer to rebuild or redraw its main list.
 */
package com.bralelix.obd.interfaces;

public interface GraphicSelectorListener {
    public void refreshMainList();
}
