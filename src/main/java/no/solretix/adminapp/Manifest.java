/*
 * Holds the C2D_MESSAGE permission name as a string constant for code.
 */
package no.solretix.adminapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="no.solretix.adminapp.permission.C2D_MESSAGE";
  }
}
