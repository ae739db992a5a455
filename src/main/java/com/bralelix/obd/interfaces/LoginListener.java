/*
 * Callbacks for a login form: submit credentials, register with name, email, car make, model and
 * year, or cancel.
 */
package com.bralelix.obd.interfaces;

import com.bralelix.obd.models.Marca;
import com.bralelix.obd.models.Modelo;

public interface LoginListener {
    void loginAceptar(String user, String password);
    void registerAcept(String user, String email, String password, String name, Marca carMake, Modelo modelo, String year);
    void loginCancelar(String user);
}
