/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package es.lorroto.publibike.ui;

/**
 * Automatic generated manifest
 */
public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "es.lorroto.publibike.ui.permission.C2D_MESSAGE";
    }
}
