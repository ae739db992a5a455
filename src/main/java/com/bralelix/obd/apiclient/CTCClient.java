/*
 * Retrofit interface to a remote service for car makes and for the models of one make, both sent
 * with a token.
 */
package com.bralelix.obd.apiclient;

import com.bralelix.obd.models.Marcas;
import com.bralelix.obd.models.Modelos;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CTCClient {

    @GET("/api/car_makes")
    Call<Marcas> getMarcas(@Query("sec") String token);

    /**
     * The id fills the {id} path segment, and the token goes in the sec query parameter.
     */
    @GET("/api/car_makes/{id}/car_models")
    Call<Modelos> getModelos(@Path("id") String id, @Query("sec") String token);


}
