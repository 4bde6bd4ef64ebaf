// Stand-in for Google Maps' OnMapReadyCallback (obfuscated name e): a(c_2) onMapReady.
package com.google.android.gms.maps;

public interface e {
    void a(c_2 map);
}
