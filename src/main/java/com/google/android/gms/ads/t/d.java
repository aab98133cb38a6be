package com.google.android.gms.ads.t;

/**
 * Eight callbacks; only a and b take an argument, the others none.
 */
public interface d {
    void a(b_2 value);

    void b(int code);

    void b0();

    void d0();

    void e0();

    void h0();

    void o();

    void p();
}
