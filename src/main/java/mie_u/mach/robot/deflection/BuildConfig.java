package mie_u.mach.robot.deflection;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
