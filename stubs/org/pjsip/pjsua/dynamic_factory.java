// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the dynamic_factory struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class dynamic_factory {
  pj_str_t shared_lib_path;
  pj_str_t init_factory_name;

  public dynamic_factory() {
  }

  public void setShared_lib_path(pj_str_t value) {
    shared_lib_path = value;
  }

  public void setInit_factory_name(pj_str_t value) {
    init_factory_name = value;
  }
}
