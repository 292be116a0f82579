package oracle.sysman.oii.oiii;

/**
 * Stand-in for the installer's entry of a component read from a comps.xml stream; every entry the
 * stand-in inventory makes is of this kind, so it serves both entry types OUIInventoryUtil casts
 * to.
 */
public class OiiiInstallCompInvEntry extends OiiiCompInvEntry
{
  OiiiInstallCompInvEntry(String name, String version)
  {
    super(name, version);
  }
}
