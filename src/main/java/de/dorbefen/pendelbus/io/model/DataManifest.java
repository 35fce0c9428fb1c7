/*
 * Plain data holder for data file names, a minimum APK version and a format.
 */
package de.dorbefen.pendelbus.io.model;

public class DataManifest {
    public String[] data_files;
    public int minimumApkVersion;
    public String format;
}
