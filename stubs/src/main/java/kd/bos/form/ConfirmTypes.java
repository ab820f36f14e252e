// Stand-in for the host platform's confirm dialog types.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
