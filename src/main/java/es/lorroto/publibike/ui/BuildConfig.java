package es.lorroto.publibike.ui;

/**
 * Automatic generated BuildConfig. 
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
