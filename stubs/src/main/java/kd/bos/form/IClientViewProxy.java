// Stand-in for the host platform's client view proxy type, used as a service token of a view.
package kd.bos.form;

public interface IClientViewProxy {
}
