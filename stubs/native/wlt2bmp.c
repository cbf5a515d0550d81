/*
 * STAND-IN for libwlt2bmp.so, the second ID-card photo library that
 * com.example.libdecodewlt.RAW2BMP loads (System.loadLibrary("wlt2bmp")). Nothing is called in
 * it, so it only has to exist and load; the placeholder picture comes from the HSRAW2BMP stand-in.
 */
const char wlt2bmp_stand_in[] = "wlt2bmp stand-in: empty library";
