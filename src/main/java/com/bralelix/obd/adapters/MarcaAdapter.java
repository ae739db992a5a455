package com.bralelix.obd.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bralelix.obd.models.Marca;

import java.util.List;

public class MarcaAdapter extends ArrayAdapter<Marca>{

    private List<Marca> marcas;

    public MarcaAdapter(Context context, int textViewResourceId, List<Marca> marcas){
        super(context, textViewResourceId, marcas);
        this.marcas = marcas;
    }

    @Override
    public Marca getItem(int position) {
        // Looks items up in the list kept here, which is also ArrayAdapter's own storage.
        return marcas.get(position);
    }
}
