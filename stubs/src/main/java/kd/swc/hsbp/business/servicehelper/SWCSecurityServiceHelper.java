// Stand-in for the maker's security gate before a form opens: the stand-in host has no security flags, so it lets the form open.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.events.PreOpenFormEventArgs;

public class SWCSecurityServiceHelper {

    public static void checkSwcSecurityFlag(PreOpenFormEventArgs args) {
    }
}
