package oracle.sysman.emSDK.emd.dtd;

/**
 * Stand-in for the agent SDK's composite target reference: a composite (e.g. a cluster or a
 * cluster database) that a target is a member of, with the kind of membership. In targets.xml it
 * is a MemberOf element (format: see oracle.sysman.emSDK.conf.TargetInstaller).
 */
public class CompositeTarget
{
  String m_type;
  String m_name;
  String m_association;

  public CompositeTarget(String type, String name, String association)
  {
    m_type = type;
    m_name = name;
    m_association = association;
  }
}
